/*
 * Exposes util.StateMachine under other method names, each forwarding to one method with the same
 * arguments.
 */
package ug;

import android.os.Message;

/** The same machine as util.StateMachine, under the names that PushManager calls. */
public class StateMachine extends util.StateMachine {
    public StateMachine(String name) {
        super(name);
    }

    public void addRootState(State state) {
        // addState with no parent adds the state at the top of the hierarchy.
        addState(state);
    }

    public void sendEmptyMessage(int what) {
        sendWhat(what);
    }

    public void sendEmptyMessageDelayed(int what, long delayMillis) {
        sendWhatDelayed(what, delayMillis);
    }

    public void sendObjectMessage(int what, Object obj) {
        sendWhatObj(what, obj);
    }

    public Message obtainObjectMessage(int what, int arg1, int arg2, Object obj) {
        // The message is only obtained, not sent; the caller must still send it.
        return obtainMessage(what, arg1, arg2, obj);
    }
}
