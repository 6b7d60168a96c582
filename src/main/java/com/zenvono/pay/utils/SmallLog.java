/*
 * Wraps android.util.Log with static v, d, i, w and e methods, each in three forms: message,
 * throwable, or both. A call does nothing unless logEnabled is true. Otherwise it prefixes the tag
 * and passes the message through buildMessage, which adds the current thread id and the calling
 * class and method. The throwable-only forms log an empty message, so their line shows just the
 * thread and the caller.
 */
package com.zenvono.pay.utils;

import android.util.Log;

import java.util.Locale;

public class SmallLog {

    /**
     * Prepended to every tag, so tag "Pay" is logged as "Small**Pay".
     */
    private static String prefix="Small**";
    /**
     * Each public method checks this first; while it is false, nothing is formatted or logged.
     */
    private static boolean logEnabled=false;

    private static String buildMessage(String subLog){
        // These stay empty if the stack has fewer than three frames, which gives "#" as the
        // caller.
        String method = "";
        String cls = "";
        // Frame 0 is buildMessage and frame 1 the public log method, so the scan starts at frame
        // 2, the code that called SmallLog.
        StackTraceElement[] elements = new Throwable().fillInStackTrace().getStackTrace();
        for (int i = 2; i < elements.length; i++) {
            if (elements[i].getClass().equals(SmallLog.class)) {
                continue;
            }

            method = elements[i].getMethodName();
            cls = elements[i].getClassName();
            break;
        }

        // Locale.US keeps the thread id in ASCII digits whatever the device locale. A call from
        // com.example.Foo.bar on thread 1 with "hi" gives "call thread id:[1] ,call
        // method:com.example.Foo#bar: hi".
        return String.format(Locale.US,
                "call thread id:[%d] ,call method:%s: %s",Thread.currentThread().getId(),
                cls+"#"+method,subLog);
    }

    public static void v(String tag, String msg) {
        if (logEnabled) {
            Log.v(prefix + tag, buildMessage(msg));
        }
    }

    public static void v(String tag, Throwable e) {
        if (logEnabled) {
            Log.v(prefix + tag, buildMessage(""), e);
        }
    }

    public static void v(String tag, String msg, Throwable e) {
        if (logEnabled) {
            Log.v(prefix + tag, buildMessage(msg), e);
        }
    }

    public static void d(String tag, String msg) {
        if (logEnabled) {
            Log.d(prefix + tag, buildMessage(msg));
        }
    }

    public static void d(String tag, Throwable e) {
        if (logEnabled) {
            Log.d(prefix + tag, buildMessage(""), e);
        }
    }

    public static void d(String tag, String msg, Throwable e) {
        if (logEnabled) {
            Log.d(prefix + tag, buildMessage(msg), e);
        }
    }

    public static void i(String tag, String msg) {
        if (logEnabled) {
            Log.i(prefix + tag, buildMessage(msg));
        }
    }

    public static void i(String tag, Throwable e) {
        if (logEnabled) {
            Log.i(prefix + tag, buildMessage(""), e);
        }
    }

    public static void i(String tag, String msg, Throwable e) {
        if (logEnabled) {
            Log.i(prefix + tag, buildMessage(msg), e);
        }
    }
    public static void w(String tag, String msg) {
        if (logEnabled) {
            Log.w(prefix + tag, buildMessage(msg));
        }
    }

    public static void w(String tag, Throwable e) {
        if (logEnabled) {
            Log.w(prefix + tag, buildMessage(""), e);
        }
    }
    public static void w(String tag, String msg, Throwable e) {
        if (logEnabled) {
            Log.w(prefix + tag, buildMessage(msg), e);
        }
    }
    public static void e(String tag, String msg) {
        if (logEnabled) {
            Log.e(prefix + tag, buildMessage(msg));
        }
    }

    public static void e(String tag, Throwable e) {
        if (logEnabled) {
            Log.e(prefix + tag, buildMessage(""), e);
        }
    }
    public static void e(String tag, String msg, Throwable e) {
        if (logEnabled) {
            Log.e(prefix + tag, buildMessage(msg), e);
        }
    }



}
