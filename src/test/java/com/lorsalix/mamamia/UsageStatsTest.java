/*
 * Records usage from several threads into one UsageStats and checks the totals it stores in its
 * SharedPreferences. Four threads each record 50 click events and 50 durations of 10, so any
 * update lost to a race would show up as a smaller total. One more event recorded on another key
 * must stay separate.
 */
package com.lorsalix.mamamia;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsTest {

    @Test
    public void countsEventsAndAddsDurationsFromSeveralThreads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final UsageStats stats = new UsageStats(context);
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                @Override
                public void run() {
                    for (int i = 0; i < 50; i++) {
                        stats.recordEvent("UI.Click.Test.Button");
                        stats.recordDuration("UI.UsageTime.Test", 10);
                    }
                }
            };
            threads[t].start();
        }
        // Joins every thread before reading, so all 200 updates of each kind have finished.
        for (Thread thread : threads) thread.join();
        stats.recordEvent("UI.Click.Test.Other");

        SharedPreferences prefs = context.getSharedPreferences(UsageStats.PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals(200, prefs.getLong(UsageStats.COUNT_PREFIX + "UI.Click.Test.Button", 0));
        assertEquals(1, prefs.getLong(UsageStats.COUNT_PREFIX + "UI.Click.Test.Other", 0));
        // 4 threads × 50 calls × 10 gives 2000.
        assertEquals(2000, prefs.getLong(UsageStats.DURATION_PREFIX + "UI.UsageTime.Test", 0));
    }
}
