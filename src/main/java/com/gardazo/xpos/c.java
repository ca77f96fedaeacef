package com.gardazo.xpos;

import android.util.Log;

/**
 * The library's log: a writes a debug line, b an error line.
 */
public class c {
    public static void a(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void b(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void b(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
