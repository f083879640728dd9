/*
 * Forwards each log level to util.Log under the same tag; exception logs at error level with the
 * throwable.
 */
package ug;

import util.Log;

public class Logger {
    public static void debug(String tag, String msg) {
        Log.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.error(tag, msg);
    }

    public static void exception(String tag, String msg, Throwable e) {
        Log.error(tag, msg, e);
    }
}
