/*
 * Counts pings in a row that got no pong and derives the wait before the next ping from that
 * count. All members share the count under the object's monitor.
 */
package push;

/** Counts the pings that got no pong and spaces the next ping by it. */
public class HeartbeatTracker {
    private static final int BASE_INTERVAL_MS = 120 * 1000;
    private static final int MISSED_INTERVAL_MS = 30 * 1000;

    private int misses;

    public synchronized void reset() {
        misses = 0;
    }

    public synchronized void record(boolean pongCameBack) {
        // A pong resets the count and each ping without one adds one: false, false gives 2, then
        // true gives 0.
        misses = pongCameBack ? 0 : misses + 1;
    }

    /** Misses since the last pong. */
    public synchronized int missCount() {
        return misses;
    }

    /** Milliseconds to the next ping: shorter while misses are counted. */
    public synchronized int nextInterval() {
        // For example, after one miss the next ping waits 30000 ms instead of 120000 ms.
        return misses > 0 ? MISSED_INTERVAL_MS : BASE_INTERVAL_MS;
    }
}
