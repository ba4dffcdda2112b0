/*
 * Calls its one TickListener on every broadcast, whatever the intent's action; the listener is
 * fixed at construction.
 */
package com.lorsalix.mamamia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 时间广播接收者, 每次收到广播(如每分钟的 ACTION_TIME_TICK)通知监听者
 */
public class BroadcastUtil extends BroadcastReceiver {

    public interface TickListener {
        void onTick();
    }

    private final TickListener listener;

    public BroadcastUtil(TickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener makes each receive do nothing.
        if (listener != null)
            listener.onTick();
    }
}
