package com.lorsalix.mamamia;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地使用统计: 按事件名计数, 按键累计时长(毫秒)
 */
public class UsageStats {

    public static final String PREFS_NAME = "usage_stats";
    public static final String COUNT_PREFIX = "count:";
    public static final String DURATION_PREFIX = "duration:";

    private final SharedPreferences prefs;

    public UsageStats(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 事件计数加一
     */
    public synchronized void recordEvent(String key) {
        String name = COUNT_PREFIX + key;
        prefs.edit().putLong(name, prefs.getLong(name, 0) + 1).apply();
    }

    /**
     * 累计事件时长
     */
    public synchronized void recordDuration(String key, long ms) {
        String name = DURATION_PREFIX + key;
        prefs.edit().putLong(name, prefs.getLong(name, 0) + ms).apply();
    }
}
