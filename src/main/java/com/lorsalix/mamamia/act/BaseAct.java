/*
 * Common base for the app's activities. On creation it applies the saved theme and display
 * language, and on every resume it checks both again and restarts the activity when either no
 * longer matches. It registers with the SyncManager lock listeners only between onResume and
 * onPause, so sync callbacks reach it only while it is resumed. Those callbacks become message
 * codes posted to a handler on the main thread. An account switch does its cleanup on a worker
 * thread that ends by posting another code, which opens the login screen. Static fields shared by
 * all subclasses track when any activity last paused and whether the stack must unwind back to
 * MainAct.
 */
package com.lorsalix.mamamia.act;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.LockManager;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.photo.PhotoViewAct;
import com.lorsalix.mamamia.act.settings.SettingsLanguageAct;
import com.lorsalix.mamamia.act.userInfo.AccountLogInAct;
import com.lorsalix.mamamia.act.userInfo.AccountMngAct;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.AccountSyncManager;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class BaseAct extends Activity implements LockManager.SyncCallback, LockManager.ChangeListener
{
    /* 并不保存本次启动的时间，而是上一次活动的时间 */
    private static AtomicLong sLastActiveAt = new AtomicLong(System.currentTimeMillis());

	/* 仅供Activity统计使用 */
    protected long resumeTime                   = -1;
    /**
     * Set on each resume and compared with the shared sLastActiveAt. A gap of more than 30000 ms
     * (30 s) since any activity last paused triggers reportDeviceJoin.
     */
    private   long resumedAt;
    
    /**
     * Stays -1 until applyThemeAndLanguage runs. onResume compares it with the stored THEME_ID to
     * detect a theme change made while this activity was in the background.
     */
    private   int  themeId                      = -1;
    /**
     * Language code applied at creation: the stored LANGUAGE value, or the normalised system code
     * when that value is "system". onResume restarts the activity when its freshly computed code
     * differs.
     */
    private   String savedLanguage;

    /**
     * Static and shared by every subclass. Once it is set, each activity other than MainAct
     * finishes as soon as it resumes, so the back stack unwinds until MainAct resumes and clears
     * the flag.
     */
    protected static boolean sRestartPending;
    /**
     * Created in the field initializer, so it binds to the looper of the thread that constructs
     * the activity, which is the main thread. Worker threads post codes here to get back onto it.
     */
    private          ActivityHandler handler       = new ActivityHandler(this);
    /**
     * Written by the switchAccount worker before the account is removed. It is passed as
     * "validAccount" to the login screen when the handler receives code 1.
     */
    private          String          lastAccountId = "";

    /**
     * Message codes: 3 means cloud data differs; 2 and -2 start an account switch for a valid or
     * invalid account; any other code (1 or 0, as sent by refreshCurrentBaby) opens the login
     * screen. The weak reference stops a pending message from keeping a finished activity in
     * memory.
     */
    private static class ActivityHandler extends Handler
    {
        WeakReference<BaseAct> activityRef;

        ActivityHandler( BaseAct act )
        {
            activityRef   = new WeakReference<>( act );
        }

        @Override
        public void handleMessage( Message msg )
        {
            BaseAct act = activityRef.get();
            // Drops the message if the activity has been collected or, on API 17 and later where
            // isDestroyed exists, has already been destroyed.
            if( act == null ) return;
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && act.isDestroyed() ) return;

            if( msg.what == 3 )
            {
                Logger.error("TAG", "数据差异回调");
                if (act instanceof MainAct)
                {
                    Logger.error("TAG", "curr Act isMainAct");
                    ((MainAct) act).onCloudDataDifferent();
                }
                else
				{
                    Logger.error("TAG", "curr Act not is MainAct");
                    // Outside MainAct, the difference is stored as a preference flag and the
                    // restart flag is raised, so MainAct can handle it once the stack unwinds back
                    // to it.
                    PreferenceStore pref = PreferenceStore.getInstance();
                    pref.putBoolean("cloudDataDifferent", true);
                    sRestartPending = true;
                    if (MainAct.mainListener != null)
                        MainAct.mainListener.notifyRestart();
                }
            }
            else if (Math.abs(msg.what) == 2) // 切换账号
            {
                if (MainAct.mainListener != null)
                    MainAct.mainListener.notifyRestart();
                // Example: onCallBack(false) posts -2, whose absolute value is 2, so
                // switchAccount(false) runs. Its worker later posts 0 through refreshCurrentBaby,
                // which lands in the branch below.
                act.switchAccount(msg.what == 2);
            }
            else
            {
                // 账号失效
                ReminderService.setReady(true);
                // Reached with code 1 or 0 after switchAccount's cleanup. The toast shows even
                // when the login screen is already in front, but no second login screen is started
                // then.
                Toast.makeText(act,
                        act.getString(R.string.account_invalid_alert),
                        Toast.LENGTH_SHORT).show();
                Logger.error("TAG", "3 判断是否跳转- -");
                if (act instanceof AccountLogInAct)
                    return;
                PreferenceStore pref = PreferenceStore.getInstance();
                Intent i = new Intent(act, AccountLogInAct.class);
                i.putExtra("accountValid", msg.what);
                // Only code 1, meaning the account had been valid, passes the removed account id
                // on to the login screen.
                if (msg.what == 1)
                    i.putExtra("validAccount", act.lastAccountId);    // 保存有效的账号
                Logger.error("TAG", "4 跳转到登录界面- -");
                pref.putBoolean("accountInvalid", true);
                act.startActivity(i);
                super.handleMessage(msg);
            }
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Runs before the theme is applied. If it starts LoadingAct and calls finish, the rest of
		// onCreate still runs.
		checkRunningTask();

        applyThemeAndLanguage();
	}

	/**
	 * This persistable variant applies theme and language but skips the running-task check done by
	 * the one-argument onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState)
	{
		super.onCreate(savedInstanceState, persistentState);

		applyThemeAndLanguage();
	}

	/**
	 * Backgrounds are applied right after inflation so that findViewById can reach the side
	 * panels. Only this layout-id overload of setContentView does it.
	 */
	@Override
	public void setContentView(@LayoutRes int layoutResID)
	{
		super.setContentView(layoutResID);

		applyBackgrounds();
	}

	/**
	 * Gives the left panel, and whichever right-side panels exist in the layout, a state drawable
	 * over the theme's quinary colour; PhotoViewAct uses a fixed colour instead. Each view gets
	 * its own newly built drawable, and ids missing from the layout are skipped.
	 */
	private void applyBackgrounds() {
		View sideView = findViewById(R.id.leftLayout);
		int bgColor = ThemeDrawables.ThemeColors.getQuinaryColor();
		if ( this instanceof PhotoViewAct ) bgColor = 0x33CCCCCC;
		if (sideView != null) {
			sideView.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(bgColor, Color.TRANSPARENT));
		}
		View blank1 = findViewById(R.id.rightLayout);
		View blank2 = findViewById(R.id.rightLayoutI);
		View blank3 = findViewById(R.id.rightLayoutII);
		View blank4 = findViewById(R.id.rightLayoutIII);
		View blank5 = findViewById(R.id.rightLayoutFlow);
		if (blank1 != null) blank1.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(bgColor, Color.TRANSPARENT));
		if (blank2 != null) blank2.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(bgColor, Color.TRANSPARENT));
		if (blank3 != null) blank3.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(bgColor, Color.TRANSPARENT));
		if (blank4 != null) blank4.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(bgColor, Color.TRANSPARENT));
		if (blank5 != null) blank5.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(bgColor, Color.TRANSPARENT));
	}

	/**
	 * Looks for a running task whose top activity belongs to this package and whose activity count
	 * differs from its running count. The first such task makes this activity restart the app from
	 * LoadingAct in a fresh task (NEW_TASK with CLEAR_TASK) and finish itself.
	 */
	private void checkRunningTask()
	{
		// 当应用程序被清理后,系统将自动启动其最后活动的Activity
		// 而这里我们不想直接显示之前活动的Activity
		List<ActivityManager.RunningTaskInfo> tasks = MamaMiaCommon.getRunningTasks(this);
		String myPkg = this.getPackageName();
		for (ActivityManager.RunningTaskInfo info : tasks)
		{
			int retval = myPkg.compareTo(info.topActivity.getPackageName());
			if (retval == 0)
			{
				// Tasks with every activity running are skipped; only a mismatch leads to the
				// restart.
				if (info.numActivities == info.numRunning)
					continue;

				Intent intent = new Intent(this, LoadingAct.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
				startActivity(intent);
				finish();
				break;
			}
		}
	}

    /**
     * Stamps the shared timestamp, which starts at class-load time. onPause calls this so the next
     * onResume of any activity can measure how long the app was away.
     */
    public static void markActive() {
        sLastActiveAt.set(System.currentTimeMillis());
    }
	
    @Override
	protected void onPause()
	{
		super.onPause();

        if( AppMain.isDebugMode ) {
            Analytics.onPageEnd( this.getClass().getSimpleName() );
            Analytics.onPause( this );
        }

		SyncManager.getInstance().unregisterLockListener((LockManager.SyncCallback) BaseAct.this);
		SyncManager.getInstance().unregisterLockListener((LockManager.ChangeListener) BaseAct.this);
        markActive();

        // Stats
        if( resumeTime != -1 ) {
            // resumeTime is -1 unless onResume has run since the last pause, so one duration is
            // recorded per resume. Example: resumed at 1000 ms and paused at 4000 ms records 3000
            // ms under "UI.UsageTime." plus the class's simple name.
            long pauseTime = System.currentTimeMillis();
            long passed = pauseTime - resumeTime;
            resumeTime = -1;
            AppMain.getInstance().getStatDb().recordDuration("UI.UsageTime." + this.getClass().getSimpleName(), passed);
        }
	}

	@Override
	protected void onResume()
	{
		super.onResume();

        if( AppMain.isDebugMode ) {
            Analytics.onPageStart( this.getClass().getSimpleName() );
            Analytics.onResume( this );
        }

        // While a restart is pending, every other activity finishes before registering listeners
        // or touching theme and language. Only MainAct reaches the reset below.
        if( sRestartPending && !(this instanceof MainAct) ) {
            finish();
            return;
        }
        sRestartPending = false;

		SyncManager.getInstance().registerLockListener((LockManager.SyncCallback) BaseAct.this);
		SyncManager.getInstance().registerLockListener((LockManager.ChangeListener) BaseAct.this);

        int savedThemeId = PreferenceStore.getInstance().getInt("THEME_ID", -1);

        /* 记录当前时间用于统计 */
        resumeTime = System.currentTimeMillis();

		/* 主题已更换时,以保存的主题重新启动 */
		if (themeId != savedThemeId) {
			// A new theme only takes effect in a new instance, so the activity starts itself again
			// with CLEAR_TOP and no animation. The code then carries on into the language check
			// instead of returning.
			setTheme(savedThemeId);
			PreferenceStore.getInstance().putInt("THEME_ID", savedThemeId);
			// 重新启动Activity
			Intent intent = new Intent(BaseAct.this, getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}

		//changeLanguage
		String currentLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
		// The system language becomes "en" or "zh" when it contains either code. Any other code,
		// such as "fr", is kept as is and later maps to the default locale in applyLocale.
		if (currentLanguage.contains("en"))
			currentLanguage = "en";
		else if (currentLanguage.contains("zh"))
			currentLanguage = "zh";

		String userLanguage = PreferenceStore.getInstance().getString("LANGUAGE", "system");
		if(!userLanguage.equals("system"))
			currentLanguage = userLanguage;

		// The locale is applied on every resume, before the comparison, so resources read after
		// this point use the chosen language even when no restart follows.
		applyLocale(currentLanguage);

		if(!currentLanguage.equals(savedLanguage))
		{
            // SettingsLanguageAct is not restarted while its languageChanged flag is set. This
            // return also skips the active-time check below.
            if (this instanceof SettingsLanguageAct && ((SettingsLanguageAct) this).languageChanged)
                return;
            Intent intent = new Intent(BaseAct.this, getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
		}

		resumedAt = System.currentTimeMillis();
        // Example: one activity pauses at 10000 ms and the next resumes at 45000 ms. The gap of
        // 35000 is over 30000, so the device join is reported.
        if( resumedAt - sLastActiveAt.get() > 30000 ) {
            AppMain.getInstance().reportDeviceJoin();
        }
	}

	/**
	 * Maps "en" and "zh" to fixed locales and any other code to Locale.getDefault(), then writes
	 * the change into this activity's Resources configuration in place.
	 */
	private void applyLocale(String languageCode)
	{
		Resources systemRes = this.getResources();
		Configuration configuration = systemRes.getConfiguration();

		switch (languageCode)
		{
			case "en":
				configuration.locale = Locale.ENGLISH;
				break;
			case "zh":
				configuration.locale = Locale.SIMPLIFIED_CHINESE;
				break;
			default:
				configuration.locale = Locale.getDefault();
				break;
		}
		systemRes.updateConfiguration(configuration, systemRes.getDisplayMetrics());
	}

	/**
	 * The theme comes from the launching intent's THEME_ID extra when present, and that value is
	 * also stored as the new default. Otherwise it comes from the stored value, and setTheme is
	 * not called when neither exists. This runs from onCreate, so it happens before a subclass
	 * inflates its layout after super.onCreate.
	 */
	private void applyThemeAndLanguage()
	{
		// 如果是由其它Activity启动的,尝试从Intent中取出主题皮肤的设置,有问题就直接从保存的地方取
		Intent intent = getIntent();
		int containedThemeId = intent.getIntExtra("THEME_ID", -1);
		if (containedThemeId != -1)
		{
			setTheme(containedThemeId);
			themeId = containedThemeId;
			PreferenceStore.getInstance().putInt("THEME_ID", themeId);
		}
		else
		{
			themeId = PreferenceStore.getInstance().getInt("THEME_ID", -1);
			if (themeId != -1)
				setTheme(themeId);
		}

		//changeLanguage
		String currentLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
		if (currentLanguage.contains("en"))
			currentLanguage = "en";
		else if (currentLanguage.contains("zh"))
			currentLanguage = "zh";

		// A stored "system" is replaced by the same normalised system code that onResume computes,
		// so the two paths agree and onResume restarts only after a real change.
		savedLanguage = PreferenceStore.getInstance().getString("LANGUAGE", "system");
		if(savedLanguage.equals("system"))
			savedLanguage = currentLanguage;

		applyLocale(savedLanguage);
	}

	/**
	 * Only an intent without an action restarts this activity as a fresh instance. Intents that
	 * carry an action are ignored, and getIntent keeps returning the original one.
	 */
	@Override
	protected void onNewIntent(Intent newIntent)
	{
		if (newIntent.getAction() == null)
		{
            finish();
			startActivity(new Intent(this, getClass()));
		}
	}

	// 公共模块 Public

	public boolean hasCurrentBaby()
	{
		// Starts at 1 and keeps its last value if reading user data throws; 0 means no usable
		// baby.
		int flag = 1;
		try
		{
			int babyCount = AppMain.getInstance().hasUserData() ? AppMain.getInstance().getUserData().getBabyCount() : 0;
			flag = babyCount  == 0 ? 0 : 1;
			// A single baby whose id equals MamaMiaCommon.launchTime does not count. With only
			// that baby, the method returns false even when CURRENT_BABY_ID is set.
			if (babyCount == 1)
			{
                List<CommonUtils.Baby> babys = new ArrayList<>();
                if ( AppMain.getInstance().hasUserData() ) {
                    babys = AppMain.getInstance().getUserData().getBabies();
                }
				if (babys.size() > 0 && babys.get(0).id.equals(MamaMiaCommon.launchTime))
				{
					flag = 0;
				}
			}
		}
		catch (Exception e)
		{
			Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
		}
		PreferenceStore pre = PreferenceStore.getInstance();
		// Both checks must pass: at least one counted baby, and a stored CURRENT_BABY_ID other
		// than "-1".
		if (flag == 0 || pre.getString("CURRENT_BABY_ID", "-1").compareTo("-1") == 0)
			return false;
		return true;
	}

    public int getThemeId() {
        return themeId;
    }

	/**
	 * Runs on the switchAccount worker after user data is released. The first baby in the list
	 * becomes current, or "-1" when there is none, and its stored role (default "Mother") is
	 * applied. Then 1 or 0 is posted so the handler opens the login screen.
	 */
	private void refreshCurrentBaby(boolean accountValid)
	{
		// 设置当前宝宝
		PreferenceStore pre = PreferenceStore.getInstance();

		List<CommonUtils.Baby> babys = new ArrayList<>();
        if( AppMain.getInstance().hasUserData() )
            babys = AppMain.getInstance().getUserData().getBabies( );
        String curBabyId = "-1";
		if( babys != null && babys.size()>0 ) {
			curBabyId = babys.get(0).id;
		}
		pre.putString("CURRENT_BABY_ID", curBabyId);

		// 切换用户之后，处理用户对应的身份
		if (!curBabyId.equals("-1") && AppMain.getInstance().hasUserData()) {
			String role = pre.getString(PreferenceStore.getBabyRoleTypeKey(curBabyId), "Mother");
            AppMain.getInstance().getUserData().setRole(role);
		}

       handler.sendEmptyMessage( accountValid?1:0 );
	}

	@Override
	public void onCallBack(final boolean accountValid)
	{
		Logger.error("TAG", "callBack - - ");
        // Posting 2 or -2 carries the validity flag through the handler into switchAccount.
        handler.sendEmptyMessage( accountValid ? 2 : -2 );
	}

	@Override
	public void onDataDifferent()
	{
        handler.sendEmptyMessage(3);
	}

	// 切换用户
	private void switchAccount(final boolean accountValid)
	{
		// 需要看一看是否还在同步
		new Thread()
		{
			@Override
			public void run()
			{
				Logger.error("TAG", "1 收到账号失效回调 - -");
				PreferenceStore pre = PreferenceStore.getInstance();
				// The id is captured before the account is removed. lastAccountId keeps it for the
				// login screen, and the final copy is used later by the sync callback.
				final String currentAccountId = pre.getString("SETTING_KEY_CUR_ACCOUNT", "-1");
                lastAccountId = currentAccountId;
				AccountMngAct.removeAccount(currentAccountId);
				pre.remove("SETTING_KEY_CUR_ACCOUNT");

				// Picture sync and reminders are stopped before deciding how to end cloud sync.
				PictureSyncService.setSyncEnabled( false );
				SyncManager.getInstance().setPictureSyncAllowed( false );
                ReminderService.setReady(false);
				// A running sync is cancelled and the cleanup is deferred to its onSyncFinished
				// callback, which is installed before cancelSync so the finish event reaches it.
				// Otherwise the same cleanup runs at once. Either way, refreshCurrentBaby comes
				// last.
				if (SyncManager.getInstance().isSyncRunning())
				{
					SyncManager.getInstance().setSyncCallback(new SyncManager.SyncCallback()
					{
						@Override
						public void onSyncFinished(boolean success, int resultCode)
						{
							AppMain.getInstance().releaseUserData();
							AccountSyncManager.resetAccount(currentAccountId);
							Logger.error("TAG", "2 切换账号 停止同步- -");
							refreshCurrentBaby(accountValid);
						}
					});
					CloudSyncService.setSyncEnabled( false );
					SyncManager.getInstance().cancelSync();
				}
				else
				{
					CloudSyncService.setSyncEnabled( false );
					AppMain.getInstance().releaseUserData();
                    AccountSyncManager.resetAccount(currentAccountId);
					Logger.error("TAG", "2 切换账号 停止同步- -");
					refreshCurrentBaby(accountValid);
				}
				super.run();
			}
		}.start();
	}
}
