/*
 * Starts the app's two background services again when one of a fixed set of system broadcasts
 * arrives. onReceive matches the action against the static wakeActions list. It then asks the
 * AppMain instance whether each service is running, by class name, and starts only those that are
 * not running.
 */
package com.lorsalix.mamamia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.service.TimeTickerService;

import java.util.ArrayList;

/**
 * 开机自启动广播接收者
 */
public class KeepLiveReceiver extends BroadcastReceiver {

	/**
	 * These are exact action strings checked with contains, so an unlisted action or a null action
	 * is ignored.
	 */
	private static ArrayList<String> wakeActions = new ArrayList<>();
	static {
		wakeActions.add("android.intent.action.BOOT_COMPLETED");	//开机启动完成
		wakeActions.add("android.intent.action.TIME_SET");	//系统时间发生更改
		wakeActions.add("android.intent.action.TIME_TICK");
		wakeActions.add("android.intent.action.DATE_CHANGED");
		wakeActions.add("android.intent.action.TIMEZONE_CHANGED");
		wakeActions.add("android.intent.action.BATTERY_CHANGED");
		wakeActions.add("android.intent.action.MEDIA_EJECT");
		wakeActions.add("android.intent.action.MEDIA_BUTTON");
		wakeActions.add("android.intent.action.SCREEN_ON");
		wakeActions.add("android.intent.action.SCREEN_OFF");
		wakeActions.add("android.intent.action.PACKAGE_ADDED");//安装了新程序的action
		wakeActions.add("android.intent.action.PACKAGE_REMOVED");
		wakeActions.add("android.intent.action.USER_PRESENT");//解锁后进入主界面
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		//拦截系统广播，启动未运行的服务
		if(wakeActions.contains(intent.getAction())){
			AppMain app = AppMain.getInstance();
			// The name checked here is a literal rather than TimeTickerService.class.getName(), so
			// it must keep naming the class started below for this check to match.
			if(!app.isServiceRunning("com.lorsalix.mamamia.service.TimeTickerService")){
				app.startService(new Intent(app, TimeTickerService.class));
			}
			// This is checked on its own, so one service can be started while the other is left
			// alone.
			if(!app.isServiceRunning("com.lorsalix.mamamia.service.ReminderService")){
				app.startService(new Intent(app, ReminderService.class));
			}
		}
	}

}
