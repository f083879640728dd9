/*
 * Null-safe string checks.
 */
package util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        // Only null and "" count as empty; " " does not.
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Null-safe and letter case ignored: an ICCID's spelling on the card may differ in case. */
    public static boolean same(String a, String b) {
        // For example null with null gives true, null with "x" false, and "...002f" with "...002F"
        // true.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
