/*
 * Wraps the platform's state machine, whose states handle the queued messages on the machine's own
 * thread, with short names for sending messages.
 */
package util;

/**
 * The platform's hierarchical state machine, running on its own thread, with short names for the
 * messages that carry only a code.
 */
public class StateMachine extends com.android.internal.util.StateMachine {
    public StateMachine(String name) {
        super(name);
    }

    public void sendWhat(int what) {
        sendMessage(what);
    }

    public void sendWhatDelayed(int what, long delayMillis) {
        // The message is queued now and handled after delayMillis.
        sendMessageDelayed(what, delayMillis);
    }

    public void sendWhatObj(int what, Object obj) {
        sendMessage(what, obj);
    }

    public void sendWhatObjDelayed(int what, Object obj, long delayMillis) {
        sendMessageDelayed(what, obj, delayMillis);
    }
}
