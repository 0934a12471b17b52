/*
 * Offers Android-style logging methods whose bodies are all empty, so every logging call in this
 * package is discarded; LOG is fixed at false.
 */
package com.renmeren.stitch;

import android.support.annotation.Keep;

@Keep
public class Log {

    static final boolean LOG = false;

    public static void i(String tag, String string) {
    }

    public static void e(String tag, String string) {
    }

    public static void e(String tag, String string, Throwable tr) {
    }

    public static void d(String tag, String string) {
    }

    public static void v(String tag, String string) {
    }

    public static void w(String tag, String string) {
    }
}
