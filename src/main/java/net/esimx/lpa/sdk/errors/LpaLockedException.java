package net.esimx.lpa.sdk.errors;

/** The card's lock could not be taken in time. */
public class LpaLockedException extends Exception {
    public LpaLockedException(String message) {
        super(message);
    }
}
