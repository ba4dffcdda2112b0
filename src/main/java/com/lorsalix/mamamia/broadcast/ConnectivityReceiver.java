/*
 * Turns system connectivity-change broadcasts into a callback: onReceive asks NetworkState for the
 * current network type and hands it to a single static listener. That listener is shared by every
 * receiver instance, and setListener replaces it.
 */
package com.lorsalix.mamamia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorsalix.mamamia.sync.NetworkState;

/**
 * 监听网络状态变化的广播
 */
public class ConnectivityReceiver extends BroadcastReceiver {
	public static ConnectivityListener listener = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		//检测网络信息的变化
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				int networkType = NetworkState.getNetworkType(context);
				// With no listener set, the broadcast is dropped after the network type has
				// already been computed.
				if (listener != null){
					listener.onNetworkChanged(networkType);
				}
			}
		}
	}

	public static void setListener(ConnectivityListener listener){
		ConnectivityReceiver.listener = listener;
	}

	public interface ConnectivityListener{
		/**
		 * 网络状态改变时的回调事件
		 */
		void onNetworkChanged(int networkState);
	}
}
