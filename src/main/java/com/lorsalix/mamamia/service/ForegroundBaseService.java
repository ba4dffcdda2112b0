/*
 * Makes its subclasses sticky foreground services: onStartCommand records the service in a shared
 * static field and starts ForegroundHelperService, which calls startForeground on that recorded
 * service with notification id 1000. On API 18 and up, the helper also puts itself in the
 * foreground with the same id and then stops itself.
 */
package com.lorsalix.mamamia.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

/**
 * Foreground持续运行
 */

public abstract class ForegroundBaseService extends Service {
    /**
     * Shared by every subclass, so it holds whichever service last ran onStartCommand, and the
     * helper promotes that one.
     */
    private static ForegroundBaseService instance = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        Intent innerIntent = new Intent(this, ForegroundHelperService.class);
        startService(innerIntent);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    public static class ForegroundHelperService extends Service {
        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            promoteToForeground(instance, this);
            return super.onStartCommand(intent, flags, startId);
        }

        private void promoteToForeground(Service srcService, ForegroundHelperService dstService) {
            if (srcService != null) {
                if (Build.VERSION.SDK_INT < 18) {
                    srcService.startForeground(1000, new Notification());
                } else {
                    srcService.startForeground(1000, new Notification());
                    if (dstService != null) {
                        dstService.startForeground(1000, new Notification());
                        dstService.stopSelf();
                    }
                }
            }
        }
    }
}
