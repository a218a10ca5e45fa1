/*
 * Static logging helpers over android.util.Log that use one fixed tag unless a tag is passed to
 * debug.
 */
package com.lordavia.core.ads;

import android.util.Log;

public class Logger {
    /**
     * Gates only debug output; warn and error log whatever this flag holds.
     */
    public static boolean enabled = true;

    public static void debug(String message) {
        debug("lordavia_tag", message);
    }

    public static void debug(String tag,String message) {
        if (enabled)
            Log.d(tag, message);
    }

    public static void warn(String message) {
        Log.w("lordavia_tag", message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e("lordavia_tag", message, throwable);
    }
}
