/*
 * Helpers that drive the state machines on Robolectric's scheduled loopers. settle runs the main
 * looper and each machine's looper up to the current time, and advance moves the clock one second
 * at a time around settle. await polls a condition with short real sleeps, for work that finishes
 * on socket threads.
 */
package testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.android.internal.util.StateMachine;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/** Waits for work on other threads, and moves the clock that the state machines' delays run on. */
public final class Async {
    private Async() {
    }

    /** Waits up to 10 s of real time for the condition, delivering broadcasts meanwhile. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            // Idling the main looper each round delivers broadcasts that the condition may depend
            // on, and the 20 ms sleep gives socket threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a log line of the tag that starts with the text. */
    public static void awaitLog(String tag, String text) {
        await(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(text)));
    }

    /**
     * Moves the clock a second at a time, letting the machines handle what falls due each step and
     * the sockets carry what that sent.
     */
    public static void advance(int seconds, StateMachine... machines) {
        for (int i = 0; i < seconds; i++) {
            settle(machines);
            // Moving the main looper's clock makes the machines' delayed messages fall due, and
            // the second settle runs them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle(machines);
            pause();
        }
    }

    /** Delivers the broadcasts, then lets each running machine handle what is due now. */
    public static void settle(StateMachine... machines) {
        shadowOf(Looper.getMainLooper()).idle();
        for (StateMachine m : machines) {
            // A null machine, or one whose handler is gone after quitting, is skipped, so calls
            // after exit do nothing for it.
            Handler h = m == null ? null : m.getHandler();
            if (h != null) {
                shadowOf(h.getLooper()).idle();
            }
        }
    }
}
