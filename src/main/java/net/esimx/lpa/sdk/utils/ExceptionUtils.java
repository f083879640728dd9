/*
 * Follows getCause to the end of a chain of wrapped exceptions.
 */
package net.esimx.lpa.sdk.utils;

public class ExceptionUtils {
    /** The message of the deepest cause. */
    public static String getRootMessage(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e.getMessage();
    }
}
