/*
 * Runs a background loop that calls SyncManager.runSync about every 30 seconds while sync is
 * enabled, or soon after setSyncPending(true). The loop lives in CloudSyncThread, which onCreate
 * starts and onDestroy stops. It reads static flags that callers set through setSyncEnabled and
 * setSyncPending, and isSyncing reports whether runSync is in progress. Before each run it needs
 * user data, a non-empty current user id equal to the stored current account, and no sync already
 * running in SyncManager. onCreate also registers a ConnectivityReceiver for connectivity changes.
 */
package com.lorsalix.mamamia.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.broadcast.ConnectivityReceiver;
import com.lorsalix.mamamia.sync.PriorityThread;
import com.lorsalix.mamamia.sync.SyncManager;

public class CloudSyncService extends ForegroundBaseService {
    /**
     * Used as an iteration count, not milliseconds: the wait loop sleeps 10 ms per iteration, so
     * 3000 iterations give about 30 s.
     */
    private static final int syncIntervalMillis = 3000; // 30s
    private static CloudSyncThread syncThread = null;
    /**
     * True only while runSync executes on the sync thread; setSyncPending reads it to decide
     * whether to store a request.
     */
    private static boolean syncing = false;
    private static boolean syncEnabled = true;
    /**
     * Starts true, so the first pass skips the 30 s wait and syncs as soon as the gate checks
     * pass.
     */
    private static boolean syncPending = true;
    private static ConnectivityReceiver connectivityReceiver = null;

    public CloudSyncService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder: the service is only started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Each onCreate replaces the static thread reference, and onDestroy stops the thread it
        // points to.
        syncThread = new CloudSyncThread("CloudSyncThread");
        syncThread.start();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();
        Context context = getApplicationContext();
        // Registered on the application context; onDestroy unregisters through the same context,
        // which Android requires to match.
        context.registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base class returns START_STICKY and asks its helper to put this service in the
        // foreground.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Asks the run loop to end, then blocks onDestroy until the thread ends.
        syncThread.requestStop();
        syncThread.awaitFinish();

        Context context = getApplicationContext();
        context.unregisterReceiver(connectivityReceiver);
    }

    public static void setSyncEnabled(boolean en) {
        syncEnabled = en;
    }

    /**
     * 正在同步时，忽略请求
     */
    public static void setSyncPending(boolean enable) {
        if (!syncing) {
            syncPending = enable;
        }
    }

    public static boolean isSyncing() {
        return syncing;
    }

    private class CloudSyncThread extends PriorityThread {

        private volatile boolean stopRequested = false;

        public CloudSyncThread(String name) {
            super(name);
        }

        public void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            super.run();

            while (!stopRequested) {

                // With sync off and nothing pending, the loop only polls once a second, so a
                // request or re-enable is noticed within that second.
                if (!syncEnabled && !syncPending) {
                    try
                    {
                        Thread.sleep(1000);
                        continue;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                try
                {
                    // Waits up to 3000 × 10 ms ≈ 30 s, ending early when a request arrives, sync
                    // is turned off or a stop is asked for.
                    for (int i = 0 ; i < syncIntervalMillis; ++i) {
                        if (syncPending || !syncEnabled || stopRequested) {
                            break;
                        }
                        Thread.sleep(10);
                    }
                    // A failed check skips this pass without clearing syncPending, so a pending
                    // request is kept until a signed-in user matching the stored account is
                    // present.
                    if (stopRequested || (!syncEnabled && !syncPending)
                        || !AppMain.getInstance().hasUserData()
                        || MamaMiaCommon.currentUserId == null
                        || MamaMiaCommon.currentUserId.isEmpty()
                        || !MamaMiaCommon.currentUserId.equals(PreferenceStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "")))
                    {
                        continue;
                    }

                    // A sync already running in SyncManager also skips the pass and keeps the
                    // pending flag.
                    if (SyncManager.getInstance().isSyncRunning()) {
                        continue;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    // With sync disabled, a pending request still gets one run here.
                    if (syncEnabled || syncPending)
                    {
                        if (!SyncManager.getInstance().isSyncRunning()) {
                            syncing = true;
                            SyncManager.getInstance().runSync();
                            syncing = false;
                        }
                    }

                    // Cleared after each attempt, whether runSync ran or SyncManager was found
                    // busy; requests made during runSync were already ignored by setSyncPending.
                    syncPending = false;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Joins the thread; if interrupted it calls itself again, so it returns only after the
         * thread has ended.
         */
        public void awaitFinish() {
            try
            {
                join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                awaitFinish();
            }
        }

    }
}
