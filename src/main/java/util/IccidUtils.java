/*
 * Normalizes ICCID text and checks its form.
 */
package util;

import java.util.Locale;

public class IccidUtils {
    /** Trimmed and upper-cased; null gives "". */
    public static String normalize(String s) {
        return s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
    }

    /** 19 or 20 characters after normalizing, all digits but for a last pad F. */
    public static boolean isValid(String s) {
        // For example " 8988000000000000002f " normalizes to 19 digits and a last F, and is valid;
        // 17 digits are not.
        return normalize(s).matches("\\d{18,19}[\\dF]");
    }
}
