package com.lorsalix.mamamia.sync;

import android.content.Context;

import com.lorsalix.mamamia.Logger;

/**
 * Stand-in for the app's analytics service, which can't be had: every event is only handed to Logger.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * Every method here only writes a line through Logger; the context is used for nothing but its
     * class name.
     */
    public static void onEvent(Context context, String eventId) {
        Logger.error(TAG, "event " + eventId);
    }

    public static void onPageStart(String page) {
        Logger.error(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Logger.error(TAG, "page end " + page);
    }

    public static void onResume(Context context) {
        Logger.error(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Logger.error(TAG, "pause " + context.getClass().getSimpleName());
    }
}
