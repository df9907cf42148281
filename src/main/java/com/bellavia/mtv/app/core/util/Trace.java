/*
 * Logging wrappers that tag each message "MobileTV" and prefix it with the caller's source file
 * and line, as in "[File.java 42] message". Each method creates an Exception only to read its
 * stack trace. Index 1 is the frame that called the wrapper, because index 0 is the wrapper
 * itself. A call routed through another helper therefore reports that helper's location.
 */
package com.bellavia.mtv.app.core.util;

import android.util.Log;

public class Trace {
    public static void e(final String message) {
        Exception e = new Exception();
        // When debug information is missing, getLineNumber returns a negative value and
        // getFileName may be null, and both are printed as they are.
        StackTraceElement ste = e.getStackTrace()[1];

        Log.e("MobileTV", String.format("[%s %s] %s", ste.getFileName(), ste.getLineNumber(), message));
    }

    public static void w(final String message) {
        Exception e = new Exception();
        StackTraceElement ste = e.getStackTrace()[1];

        Log.w("MobileTV", String.format("[%s %s] %s", ste.getFileName(), ste.getLineNumber(), message));
    }

    public static void i(final String message) {
        Exception e = new Exception();
        StackTraceElement ste = e.getStackTrace()[1];

        Log.i("MobileTV", String.format("[%s %s] %s", ste.getFileName(), ste.getLineNumber(), message));
    }

    public static void d(final String message) {
        Exception e = new Exception();
        StackTraceElement ste = e.getStackTrace()[1];

        Log.d("MobileTV", String.format("[%s %s] %s", ste.getFileName(), ste.getLineNumber(), message));
    }

    public static void v(final String message) {
        Exception e = new Exception();
        StackTraceElement ste = e.getStackTrace()[1];

        Log.v("MobileTV", String.format("[%s %s] %s", ste.getFileName(), ste.getLineNumber(), message));
    }
}
