/*
 * Runs a background loop that calls SyncManager.syncPictures about every five minutes while
 * enabled, or soon after requestSync. The thread starts in onCreate and is stopped in onDestroy by
 * a flag plus an interrupt. Callers share state with it only through the static syncEnabled and
 * syncPending flags. A pass runs only when NetworkState does not report -1, user data exists, the
 * current user id is non-empty and matches the stored current account, the account prefix for that
 * id is non-empty, and no picture sync is already running.
 */
package com.lorsalix.mamamia.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.sync.AccountSyncManager;
import com.lorsalix.mamamia.sync.NetworkState;
import com.lorsalix.mamamia.sync.PriorityThread;
import com.lorsalix.mamamia.sync.SyncManager;

public class PictureSyncService extends ForegroundBaseService {
    private static PictureSyncThread syncThread = null;
    /**
     * An iteration count for the wait loop: 30000 × 10 ms gives about 300 s, or five minutes.
     */
    final int syncIntervalMillis = 30000;
    private static boolean syncEnabled = true;
    /**
     * Starts true, so the first pass does not wait the five minutes.
     */
    private static boolean syncPending = true;

    private Context context = null;

    public PictureSyncService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before the thread starts, because the run loop passes it to NetworkState.
        context = this;
        syncThread = new PictureSyncThread("PictureSyncThread");
        syncThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        syncThread.stopped = true;
        // The wait loop does not check the stop flag, so the interrupt breaks its sleep; the
        // exception is caught in the loop, and the while condition then sees stopped.
        syncThread.interrupt();
        syncThread.awaitFinish();
    }

    public static void requestSync() {
        // Sets the flag without any check; the wait loop notices it within one 10 ms step.
        syncPending = true;
    }

    public static void setSyncEnabled(boolean en) {
        syncEnabled = en;
    }

    public static boolean isSyncEnabled() {
        return syncEnabled;
    }

    private class PictureSyncThread extends PriorityThread {

        private volatile boolean stopped = false;

        private PictureSyncThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            super.run();

            while (!stopped) {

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
                    for (int i = 0 ; i < syncIntervalMillis; ++i) {
                        if (syncPending || !syncEnabled) {
                            break;
                        }
                        Thread.sleep(10);
                    }
                    if ((!syncEnabled && !syncPending)
                        || NetworkState.getNetworkType(context) == -1
                        || !AppMain.getInstance().hasUserData()
                        || MamaMiaCommon.currentUserId == null
                        || MamaMiaCommon.currentUserId.isEmpty()
                        || !MamaMiaCommon.currentUserId.equals(PreferenceStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", ""))
                        || TextUtils.isEmpty(AccountSyncManager.getAccountPrefix(MamaMiaCommon.currentUserId)))
                    {
                        // A failed check keeps syncPending set, so the request waits for a later
                        // pass.
                        continue;
                    }

                    if (syncEnabled || syncPending)
                    {
                        if (!SyncManager.getInstance().isPictureSyncRunning()) {
                            SyncManager.getInstance().syncPictures();
                        }
                    }

                    // Cleared after each completed pass, whether syncPictures ran or a picture
                    // sync was already running.
                    syncPending = false;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Retries the join after an interrupt, returning only once the thread has ended.
         */
        private void awaitFinish() {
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
