/*
 * Entry screen that runs start-up checks and routes to the first real screen. It upgrades stored
 * settings, records the installed version, loads the local config while a background thread
 * downloads a newer one, and reconciles the saved record-type order. It then opens GuideAct on
 * first use or MainAct otherwise, and finishes.
 */
package com.lorsalix.mamamia.act;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.record.RecordOrderAct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoadingAct extends BaseAct
{
	private Thread initThread;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A launch that only brought an existing task to the front closes at once without running
		// start-up again.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
		{
			finish();
			return;
		}

		// Read before checkVersionAndConfig, which keeps this flag even when it clears other
		// settings.
		boolean appEverUsed = PreferenceStore.getInstance().getBoolean( "APP_EVER_USED", false);

		checkVersionAndConfig();
		syncRecordOrder();

		if( !appEverUsed )
		{
			// First use starts with the purple theme, which BaseAct reads from preferences when
			// GuideAct is created.
			PreferenceStore.getInstance().putInt("THEME_ID", R.style.AppThemePurple);
			startActivity(new Intent(LoadingAct.this, GuideAct.class));
		}
		else
			startActivity(new Intent(LoadingAct.this, MainAct.class));

		// checkVersionAndConfig always sets initThread, so this branch runs on every normal
		// launch. The config download goes on in its own thread while this activity closes.
		if (initThread != null)
		{
			initThread = null;
			finish();
		}
	}

	private void checkVersionAndConfig()
	{
		PreferenceStore pref = PreferenceStore.getInstance();
		int nowVersion = MamaMiaCommon.getVersionCode( this );
		int lastVersion = pref.getInt("APP_SAVED_VERSION_CODE", -1);
		// 从旧版本升级时清空设置,只保留使用标记和主题
		if( lastVersion < 18 ) {
			// Versions below 18, including -1 when no version was ever stored, clear the "setting"
			// preferences and then write back only the usage flag and the theme.
			boolean appEverUsed = PreferenceStore.getInstance().getBoolean( "APP_EVER_USED", false);
			int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
			SharedPreferences.Editor setting = getSharedPreferences("setting", MODE_PRIVATE).edit();
			setting.clear();
			setting.apply();
			pref.putBoolean("APP_EVER_USED", appEverUsed);
			pref.putInt("THEME_ID", themeId);
		}
		// Stored after the upgrade check, so the clearing happens once per upgrade.
		pref.putInt( "APP_SAVED_VERSION_CODE", nowVersion );

		CommonUtils.loadLocalConfig();
		initThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// 更新配置
				CommonUtils.downloadConfig();
			}
		});
		initThread.start();

		// firstUseAt is stored only on the first launch, from MamaMiaCommon.launchTime parsed as a
		// long. Later launches reuse it, and both paths set AppMain.processStartTime.
		long processStartTime = pref.getLong("firstUseAt", -1L);
		if ( processStartTime == -1L)
		{
			processStartTime = Long.parseLong(MamaMiaCommon.launchTime);
			pref.putLong("firstUseAt", processStartTime);
			AppMain.processStartTime = processStartTime;
		}
		else AppMain.processStartTime = processStartTime;
	}

	/**
	 * Reconciles the saved order with CommonUtils.recordNames. With no saved order, the default is
	 * stored. Otherwise, removed types are dropped and new ones appended at the end, keeping the
	 * user's relative order. Example: saved [5, 2, 9] with current [2, 5, 7] gives [5, 2, 7].
	 */
	public static void syncRecordOrder() {
		String str = PreferenceStore.getInstance().getString("KEY_RECORD_ORDER", null);
		if( str == null ) {
			RecordOrderAct.saveOrder(CommonUtils.recordNames);
		} else {
			List<Integer> last = new ArrayList<>();
			for (int id : RecordOrderAct.loadTypeOrder()) {
				last.add(id);
			}
			List<Integer> current = new ArrayList<>();
			for (int id : CommonUtils.recordNames) {
				current.add(id);
			}
			Iterator<Integer> iter = last.iterator();
			while (iter.hasNext()) {
				if (!current.contains(iter.next())) {
					iter.remove();
				}
			}
			for (Integer id : current) {
				if (!last.contains(id)) {
					last.add(id);
				}
			}
			int[] ids = new int[last.size()];
			for (int i = 0; i < last.size(); ++i) {
				ids[i] = last.get(i);
			}
			RecordOrderAct.saveOrder(ids);
		}
	}
}
