/*
 * Shows a full-screen alert for one reminder passed in the "reminder" extra, styled by the
 * record's category, and lets the user act on it. onCreate fills the views from the reminder and
 * the matching baby, then binds ReminderService. Once connected, the activity shows the scheduled
 * time and registers a listener whose ticks rebuild the action buttons from the service's current
 * status. Button clicks and the back key send snooze or dismiss broadcasts, ask the service to
 * remove the reminder and finish. While alive it installs a default crash handler, and after
 * pausing it reopens the app's launcher activity if the app lost the foreground.
 */
package com.lorsalix.mamamia.act.reminder;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.ImageUtils;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReminderNotifyAct extends HandlerAct {

	/**
	 * Read from the intent: its title keys every broadcast and removeReminder call, its babyId
	 * picks the baby, and its recordType picks the colours, icon and label.
	 */
	private CommonUtils.Reminder reminder;

	/**
	 * Assigned only when a baby is found; onDestroy unbinds only when this is non-null, so an
	 * early finish never unbinds.
	 */
	private ServiceConnection connection = null;
	/**
	 * Null until onServiceConnected runs; the click handler and onBackPressed check it before use.
	 */
	private ReminderService service = null;

	/**
	 * The default handler in place before onCreate replaced it; crashHandler chains to it and
	 * onDestroy restores it.
	 */
	private Thread.UncaughtExceptionHandler previousHandler = null;
	private Thread.UncaughtExceptionHandler crashHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets the alert appear over the lock screen and wake the display.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		this.reminder = (CommonUtils.Reminder) getIntent().getSerializableExtra("reminder");
		// Without a reminder nothing is bound or installed, so onDestroy finds connection and
		// crashHandler null and does nothing.
		if (reminder == null) {
			finish();
		} else {
			this.setContentView(R.layout.act_reminder_notify);

			ImageView bgImg = (ImageView) findViewById(R.id.bgImg);
			// The daily-care style and background remain for any category the switch does not
			// name.
			int styleRes = R.style.ReminderNotifyStyleDailyCare;
			int bgRes = R.drawable.bg_notify_daily_care;

			switch (CommonUtils.getRecordCategory(reminder.recordType)) {
				case FOOD:
					bgRes = R.drawable.bg_notify_food;
					styleRes = R.style.ReminderNotifyStyleFood;
					break;
				case DAILY_MEASURE:
					bgRes = R.drawable.bg_notify_measurement;
					styleRes = R.style.ReminderNotifyStyleMeasurement;
					break;
				case HEALTH_FOCUS:
					bgRes = R.drawable.bg_notify_health;
					styleRes = R.style.ReminderNotifyStyleHealth;
					break;
			}

			// This replaces the process-wide handler until onDestroy, so an uncaught exception on
			// any thread relaunches this alert with its reminder and then reaches the previous
			// handler.
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			crashHandler = new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					Intent intent = new Intent(ReminderNotifyAct.this, ReminderNotifyAct.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("reminder", reminder);
					startActivity(intent);
					// Passing 0 for both animations suppresses the transition when the alert
					// relaunches.
					overridePendingTransition(0, 0);
					if (previousHandler != null) {
						previousHandler.uncaughtException(thread, ex);
					}
				}
			};
			Thread.setDefaultUncaughtExceptionHandler(crashHandler);

			bgImg.setBackgroundDrawable(getResources().getDrawable(bgRes));
			this.setTheme(styleRes);

			final Resources r = this.getResources();
			// Reads two colours from the chosen style's ReminderNotifyAttr: index 0 colours the
			// texts and icon, and index 1 becomes strokeColor at 0.8 alpha; a missing attribute
			// yields 0.
			TypedArray array = AppMain.getInstance().obtainStyledAttributes(styleRes, R.styleable.ReminderNotifyAttr);
			int themeColor = array.getColor(0, 0);
			final int strokeColor = ThemeDrawables.ThemeColors.withAlpha(array.getColor(1, 0), 0.8f);
			// recycle hands the TypedArray back, so it must come after both reads.
			array.recycle();

			// With no user data, or no baby for reminder.babyId, the views stay as laid out, the
			// service is never bound and updateActionButtons never runs, so the buttons get no
			// click handlers.
			if (AppMain.getInstance().hasUserData()) {
				final CommonUtils.Baby baby = AppMain.getInstance().getUserData().getBaby(reminder.babyId);
				if (baby != null) {
					TextView dataLabel = (TextView) findViewById(R.id.babyName);
					dataLabel.setText(baby.remark);

					ImageView header = (ImageView) findViewById(R.id.header);
					// baby.name is used as an image file path here; the header shows it as a
					// circle only when that file exists, otherwise the header is hidden.
					if (!TextUtils.isEmpty(baby.name) && new File(baby.name).exists()) {
						AppDialogs.setCircleBackground(header,
								ImageUtils.loadScaledBitmap(baby.name, 180, 1), 48);
					} else {
						header.setVisibility(View.GONE);
					}

					ImageView remindersImg = (ImageView) findViewById(R.id.alarmIcon);
					remindersImg.setImageDrawable(new ThemeDrawables.TintedBitmapDrawable(r, R.drawable.ic_reminders, themeColor));

					ImageView icon = (ImageView) findViewById(R.id.icon);
					icon.setImageDrawable(CommonUtils.recordTypeFromStringId(reminder.recordType.getNameResId()).getIcon(this));

					TextView name = (TextView) findViewById(R.id.name);
					name.setText(reminder.recordType.getLabel(this));

					// These are final so the layout listeners and the service callback below can
					// use them.
					final TextView time = (TextView) findViewById(R.id.time);
					final TextView timeAPM = (TextView) findViewById(R.id.timeAPM);

					name.setTextColor(themeColor);
					timeAPM.setTextColor(themeColor);
					time.setTextColor(themeColor);
					final TextView stats = (TextView) findViewById(R.id.stats);
					stats.setTextColor(themeColor);
					dataLabel.setTextColor(themeColor);

					final View imgLayout = findViewById(R.id.imgLayout);

					final TextView action1 = (TextView) findViewById(R.id.action1);
					final TextView action2 = (TextView) findViewById(R.id.action2);

					// Fill colour for one of each button's two shapes; the other is filled with
					// strokeColor.
					final int backgroundColor = ThemeDrawables.ThemeColors.getQuinaryColor();
					// Width and height are 0 until layout, so the shapes are built in a global
					// layout listener that removes itself first and so runs once; before Jelly
					// Bean the removal method has its older name.
					action1.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										action1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									} else {
										action1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									}
									// The size argument is a third of the button's shorter side: a
									// 300×90 button gives 30. d1 is filled with strokeColor, d2
									// with backgroundColor.
									Drawable d1 = ThemeDrawables.buildSolidShape(1, Math.min(action1.getWidth(), action1.getHeight()) / 3, strokeColor, strokeColor);
									Drawable d2 = ThemeDrawables.buildSolidShape(1, Math.min(action1.getWidth(), action1.getHeight()) / 3, strokeColor, backgroundColor);
									action1.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(d2, d1));
								}});

					// Same one-shot sizing as action1, using action2's own measurements.
					action2.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										action2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									} else {
										action2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									}
									Drawable d1 = ThemeDrawables.buildSolidShape(1, Math.min(action2.getWidth(), action2.getHeight()) / 3, strokeColor, strokeColor);
									Drawable d2 = ThemeDrawables.buildSolidShape(1, Math.min(action2.getWidth(), action2.getHeight()) / 3, strokeColor, backgroundColor);
									action2.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(d2, d1));
								}});

					imgLayout.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										imgLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									} else {
										imgLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									}
									// The image frame uses half the longer side, e.g. 120×100
									// gives 60, with a stroke width of 2 and a fill colour of 0.
									imgLayout.setBackgroundDrawable(ThemeDrawables.buildSolidShape(
											2, Math.max(imgLayout.getWidth(), imgLayout.getHeight()) / 2, strokeColor, 0));
								}});

					connection = new ServiceConnection() {
						@Override
						public void onServiceDisconnected(ComponentName name) {}

						@Override
						public void onServiceConnected(ComponentName name, IBinder service) {
							// The binder is cast directly to ReminderBinder to reach the service
							// object and its listener list.
							final ReminderService.ReminderBinder remindersBinder = (ReminderService.ReminderBinder) service;
							ReminderNotifyAct.this.service = remindersBinder.getService();

							// HH:mm is 24-hour, so 2:05 pm shows as "14:05", and the AM/PM label
							// is set separately.
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
							long[] times = ReminderNotifyAct.this.service.loadTimes(reminder);

							Date date;
							// When the service returns -1 in times[0], the shown time falls back
							// to reminder.time.
							if (times[0] == -1) {
								date = new Date(reminder.time);
							} else {
								date = new Date(times[0]);
							}

							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(times[0]);
							// Calendar.AM_PM is 0 for AM and 1 for PM; getAmPmText turns it into
							// the label.
							String createTimeAPM = CommonUtils.getAmPmText(cal.get(Calendar.AM_PM));

							time.setText(sdf.format(date));
							timeAPM.setText(createTimeAPM);

							// onTick arrives from the service. updateActionButtons is posted through
							// postTask, so the view updates run on this activity's handler.
							remindersBinder.addListener(new ReminderService.ReminderListener() {
								@Override
								public void onReminderChanged(String receiverId) {}

								@Override
								public void onTick() {
									postTask(new CommonUtils.Callback() {
										@Override
										public void onResult() {
											updateActionButtons();
										}
									});
								}
							});
						}
					};

					bindService(new Intent(this, ReminderService.class), connection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Rebuilds both buttons and the status text from the service's current status. It reads
	 * service directly; its only caller is the tick listener, which is registered after service is
	 * assigned.
	 */
	private void updateActionButtons() {
		final TextView action1 = (TextView) findViewById(R.id.action1);
		final TextView action2 = (TextView) findViewById(R.id.action2);
		final TextView stats = (TextView) findViewById(R.id.stats);

		final ReminderService.ReminderStatus status = service.getStatus(reminder);
		// ON_MISSED shows one button that opens the list, ON_GOING shows snooze and dismiss,
		// ON_SNOOZING shows only dismiss; any other status leaves the buttons as they were.
		if (status == ReminderService.ReminderStatus.ON_MISSED) {
			action1.setVisibility(View.VISIBLE);
			action2.setVisibility(View.GONE);
			action1.setText(this.getResources().getString(R.string.reminders_view_all));
		} else if (status == ReminderService.ReminderStatus.ON_GOING) {
			action1.setVisibility(View.VISIBLE);
			action1.setText(this.getResources().getString(R.string.notify_snooze));
			action2.setVisibility(View.VISIBLE);
			action2.setText(this.getResources().getString(R.string.notify_dismiss));
		} else if (status == ReminderService.ReminderStatus.ON_SNOOZING) {
			action1.setVisibility(View.VISIBLE);
			action1.setText(this.getResources().getString(R.string.notify_dismiss));
			action2.setVisibility(View.GONE);
		}

		// The status text is refreshed on every tick, whichever branch matched.
		stats.setText(status.getLabel());

		// The listener is replaced on each tick so that the status it captured matches what the
		// buttons now show.
		action1.setOnClickListener(null);
		action2.setOnClickListener(null);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whatever the path, the finally block removes the reminder from the service when
				// bound and finishes. The return in the catch still runs it, so an exception from
				// a broadcast or a stat call also closes the alert.
				try {
					switch (v.getId()) {
						case R.id.action1:
							if (status == ReminderService.ReminderStatus.ON_MISSED) {
								{
									String fun = "UI.Click.ReminderNotifyAct.AllAlarm";
									AppMain.getInstance().getStatDb().recordEvent(fun);
									Analytics.onEvent(ReminderNotifyAct.this, "ReminderNotifyAct_AllAlarm");
								}
								// Each action name ends with '#' and the reminder title, so every
								// reminder gets its own action string.
								sendBroadcast(new Intent("ReminderService.ReminderBroadcastReceiver.ACTION_DISMISS#" + reminder.title));
								startActivity(new Intent(ReminderNotifyAct.this, ReminderListAct.class));
							} else if (status == ReminderService.ReminderStatus.ON_GOING){
								{
									String fun = "UI.Click.ReminderNotifyAct.Snooze";
									AppMain.getInstance().getStatDb().recordEvent(fun);
									Analytics.onEvent(ReminderNotifyAct.this, "ReminderNotifyAct_Snooze");
								}
								sendBroadcast(new Intent("ReminderService.ReminderBroadcastReceiver.ACTION_SNOOZE#" + reminder.title));
							} else if (status == ReminderService.ReminderStatus.ON_SNOOZING) {
								{
									String fun = "UI.Click.ReminderNotifyAct.Snoozed";
									AppMain.getInstance().getStatDb().recordEvent(fun);
									Analytics.onEvent(ReminderNotifyAct.this, "ReminderNotifyAct_Snoozed");
								}
								sendBroadcast(new Intent("ReminderService.ReminderBroadcastReceiver.ACTION_DISMISS#" + reminder.title));
							}
							break;

						// action2 logs a cancel event in every status but only sends dismiss while
						// ON_GOING; in the other handled statuses it is hidden.
						case R.id.action2:
							{
								String fun = "UI.Click.ReminderNotifyAct.Cancel";
								AppMain.getInstance().getStatDb().recordEvent(fun);
								Analytics.onEvent(ReminderNotifyAct.this, "ReminderNotifyAct_Cancel");
							}
							if (status == ReminderService.ReminderStatus.ON_GOING) {
								sendBroadcast(new Intent("ReminderService.ReminderBroadcastReceiver.ACTION_DISMISS#" + reminder.title));
							}
							break;
					}
				} catch (Exception ex) {
					return;
				} finally {
					if (ReminderNotifyAct.this.service != null) {
						ReminderNotifyAct.this.service.removeReminder(reminder.title);
					}
					finish();
				}
			}
		};
		action1.setOnClickListener(onClickListener);
		action2.setOnClickListener(onClickListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Bring the app back to the front if it left the foreground
		postTaskDelayed(new CommonUtils.Callback() {
			@Override
			public void onResult() {
				if (!isAppInForeground()) {
					ReminderNotifyAct.openLauncher(ReminderNotifyAct.this, ReminderNotifyAct.this.getPackageName());
				}
			}
		}, 1000l);
	}

	/**
	 * Scans the running processes for one whose name equals the package name, the app's default
	 * process, and returns null when none matches.
	 */
	private ActivityManager.RunningAppProcessInfo findAppProcess() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo temp : procList) {
			if (temp.processName.equals(this.getPackageName())) {
				return temp;
			}
		}
		return null;
	}

	/**
	 * This only reports whether this app's process has foreground importance.
	 */
	private boolean isAppInForeground() {
		ActivityManager.RunningAppProcessInfo myProcess = this.findAppProcess();
		// A process that cannot be found counts as not in the foreground.
		return myProcess != null && ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == myProcess.importance;
	}

	/**
	 * Starts the package's first launcher activity. Any failure, such as an unknown package or no
	 * launcher match, where next() throws, is printed and ignored.
	 */
	public static void openLauncher(Context ctx, String packageName){
		try{
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);

			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(packageInfo.packageName);

			ResolveInfo resolveInfo = ctx.getPackageManager().queryIntentActivities(resolveIntent, 0).iterator().next();
			if (resolveInfo != null) {
				String activityPackage = resolveInfo.activityInfo.packageName;
				String className = resolveInfo.activityInfo.name;

				Intent startIntent = new Intent(Intent.ACTION_MAIN);
				startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// NEW_TASK lets a non-activity Context start it; with RESET_TASK_IF_NEEDED this
				// follows how a home-screen launch opens the app.
				startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				ComponentName component = new ComponentName(activityPackage, className);
				startIntent.setComponent(component);
				ctx.startActivity(startIntent);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only if onCreate got as far as binding.
		if (connection != null) {
			unbindService(connection);
		}
		// The previous handler is restored only while crashHandler is still the default, so a
		// handler installed later by other code is left in place.
		if (crashHandler != null && Thread.getDefaultUncaughtExceptionHandler() == crashHandler) {
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		}
	}

	@Override
	public void onBackPressed() {
		// Before the service connects, status is null and the back key just finishes.
		final ReminderService.ReminderStatus status = service != null ? service.getStatus(reminder) : null;
		if (status == ReminderService.ReminderStatus.ON_MISSED) {
			// Same pattern as the button handler: finish runs in finally, so the activity closes
			// even if the broadcast or the removal throws.
			try{
				sendBroadcast(new Intent("ReminderService.ReminderBroadcastReceiver.ACTION_DISMISS#" + reminder.title));
				if (service != null) {
					service.removeReminder(reminder.title);
				}
			} catch (Exception ex) {
				return;
			} finally {
				finish();
			}
		} else if (status == ReminderService.ReminderStatus.ON_GOING) {
			// A one-element array lets the cancel listener reach the dialog, which is only
			// assigned after both listeners are built.
			final Dialog[] dialogs = new Dialog[1];
			dialogs[0] = AppDialogs.showIosListDialog(this, new int[][]{{R.string.notify_snooze, R.string.notify_dismiss}, {R.string.cancel}}, new AdapterView.OnItemClickListener[]{
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							try {
								// Position 0 snoozes and any other position dismisses; either way
								// the reminder is removed and the activity finishes.
								if (position == 0) {
									{
										String fun = "UI.Click.Select.ReminderNotifyAct.Pop.Snooze";
										AppMain.getInstance().getStatDb().recordEvent(fun);
										Analytics.onEvent(ReminderNotifyAct.this, "ReminderNotifyAct_Pop_Snooze");
									}
									sendBroadcast(new Intent("ReminderService.ReminderBroadcastReceiver.ACTION_SNOOZE#" + reminder.title));
								} else {
									{
										String fun = "UI.Click.Select.ReminderNotifyAct.Pop.Close";
										AppMain.getInstance().getStatDb().recordEvent(fun);
										Analytics.onEvent(ReminderNotifyAct.this, "ReminderNotifyAct_Pop_Close");
									}
									sendBroadcast(new Intent("ReminderService.ReminderBroadcastReceiver.ACTION_DISMISS#" + reminder.title));
								}
								if (service != null) {
									service.removeReminder(reminder.title);
								}
							} catch (Exception ex) {
								return;
							} finally {
								finish();
							}
						}
					},
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							String fun = "UI.Click.Select.ReminderNotifyAct.Pop.Cancel";
							AppMain.getInstance().getStatDb().recordEvent(fun);
							Analytics.onEvent(ReminderNotifyAct.this, "ReminderNotifyAct_Pop_Cancel");

							// Cancel only closes the dialog, without any broadcast or removal, and
							// the alert stays open.
							dialogs[0].cancel();
						}
					}
			});
		} else {
			// Covers ON_SNOOZING, any other status and the unbound case: the alert closes without
			// a broadcast or removal.
			finish();
		}
	}
}
