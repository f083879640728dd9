package util;

/**
 * A state of {@link StateMachine}: the platform's hierarchical state, with enter, exit and
 * processMessage.
 */
public class State extends com.android.internal.util.State {
}
