package com.calvirio.lecture.peldevo.reader.jni;

import android.util.Log;

/**
 * Log calls of the reader SDK side, passed on to android.util.Log with the same tag and message.
 */
public final class RMLog {

    private RMLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
