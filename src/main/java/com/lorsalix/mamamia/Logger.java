/*
 * Logs errors through Android's Log.e, writing a null message as "null".
 */
package com.lorsalix.mamamia;

import android.util.Log;

/**
 * 日志输出
 */
public class Logger {

    public static void error(String tag, String msg) {
        Log.e(tag, msg == null ? "null" : msg);
    }
}
