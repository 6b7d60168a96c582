/*
 * Static error-log entry point whose shown body ignores its tag and message.
 */
package com.syvotor.app.utils;

public class LogUtil {


    public static void e(String TAG, String msg) {
    }
}
