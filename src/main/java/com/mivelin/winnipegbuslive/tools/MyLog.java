/*
 * Static wrappers over android.util.Log, one per level, each passing the tag and message straight
 * through; the API logging interceptor and StopsActivity write through them.
 */
package com.mivelin.winnipegbuslive.tools;

import android.util.Log;

/**
 * The app's log, written through android.util.Log under the caller's tag.
 */
public abstract class MyLog {

    public static void v(final String tag, final String message) {
        Log.v(tag, message);
    }

    public static void d(final String tag, final String message) {
        Log.d(tag, message);
    }

    public static void i(final String tag, final String message) {
        Log.i(tag, message);
    }

    public static void w(final String tag, final String message) {
        Log.w(tag, message);
    }

    public static void e(final String tag, final String message) {
        Log.e(tag, message);
    }

    /**
     * Only the error level takes a throwable, which Log.e prints after the message.
     */
    public static void e(final String tag, final String message, final Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
