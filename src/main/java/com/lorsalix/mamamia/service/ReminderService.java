/*
 * Runs a background service that checks reminders once a second and raises alarms for them. Each
 * tracked reminder is a SharedPreferences entry keyed by its title, holding "trigger#snooze" times
 * in milliseconds, and getStatus turns those times and the current minute into a ReminderStatus. A
 * daemon thread started in onCreate waits for setReady(true) and seeds the entries with
 * reloadReminders. It then loops: it classifies each stored entry, queues ON_GOING ones through
 * registerReminder, pops up one queued activity at a time, and drives ringtone, vibration and wake
 * lock from the number of ON_GOING reminders. Dismiss and snooze broadcasts carry the title after
 * a prefix; they advance or snooze the reminder and notify the listeners added through the binder.
 * The player, vibrator, wake lock, ready flag and popup maps are static, so they outlive one
 * service instance.
 */
package com.lorsalix.mamamia.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Database;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PermissionHelper;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.act.reminder.ReminderNotifyAct;
import com.lorsalix.mamamia.act.reminder.ReminderPerformanceAct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ReminderService extends ForegroundBaseService {

    /**
     * A dismiss action is this prefix followed by a reminder title. registerReminder adds one such
     * action for each ON_GOING title, and ReminderBroadcastReceiver strips the prefix to look the
     * title up in the database.
     */
    public static final String DISMISS_ACTION_PREFIX = "ReminderService.ReminderBroadcastReceiver.ACTION_DISMISS#";
    /**
     * Same scheme as the dismiss prefix: the prefix followed by the title routes the broadcast to
     * snoozeReminder.
     */
    public static final String SNOOZE_ACTION_PREFIX = "ReminderService.ReminderBroadcastReceiver.ACTION_SNOOZE#";

    /**
     * Outcome of classifying a stored reminder against the current minute. Each constant carries a
     * fixed integer code, and INVALID's code is -1.
     */
    public enum ReminderStatus {
        INVALID(-1),
        ON_MISSED(0),
        ON_GOING(1),
        ON_SNOOZING(2),
        ON_COMING(3);
        int code = -1;

        ReminderStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Resolves the text through the application's resources on each call. INVALID and the
         * default branch return fixed text instead of a resource string.
         */
        public String getLabel() {
            String label;
            switch (this) {
            case INVALID:
            default:
                label = "INVALID";
                break;
            case ON_MISSED:
                label = AppMain.getInstance().getResources().getString(R.string.reminders_stats_is_missed);
                break;
            case ON_GOING:
                label = AppMain.getInstance().getResources().getString(R.string.reminders_stats_is_going);
                break;
            case ON_SNOOZING:
                label = AppMain.getInstance().getResources().getString(R.string.reminders_stats_is_snoozing);
                break;
            case ON_COMING:
                label = AppMain.getInstance().getResources().getString(R.string.reminders_stats_upcoming);
                break;
            }
            return label;
        }
    }


    /**
     * Static so the looping ringtone survives service recreation. It is created in onCreate,
     * replaced in playRingtone, set to null when no ringtone URI is configured and released in
     * onDestroy, so callers test it for null first.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Fetched once and shared statically; onCreate cancels any vibration it left running.
     */
    private static Vibrator vibrator;

    /**
     * Screen-dim lock that turns the screen on when acquired. The notify loop acquires it while
     * the screen is off and posts a matching release three minutes later.
     */
    private static PowerManager.WakeLock wakeLock;


    /**
     * Guards the preference reads and writes in storeTimes, removeStored, clearSnooze, loadTimes,
     * pruneStoredReminders and the notify loop's scan. getStatus takes it again through loadTimes
     * while it is already held, which works because Java monitors are reentrant.
     */
    private static final Object dataLock = new Object();

    /**
     * Whether user data is available. Most paths that touch the database test it first, and the
     * notify thread blocks on readyCondition until it turns true.
     */
    private static boolean ready = false;

    /**
     * Lock and condition pair used only to hand the false-to-true change of ready over to the
     * waiting notify thread.
     */
    private static ReentrantLock signalLock = new ReentrantLock();

    private static Condition readyCondition = signalLock.newCondition();


    /**
     * Number of ON_GOING reminders found by the latest scan. It is reset to 0 at the start of each
     * pass and then decides whether the alarm sounds or is silenced.
     */
    private static int ongoingCount = 0;

    /**
     * Set once a repeating vibration has been started, so the loop does not call vibrate again
     * every second.
     */
    private static boolean vibrating = false;

    /**
     * Records whether the loop started ringtone playback. playRingtone reads it to decide whether
     * a newly loaded ringtone starts at once.
     */
    private static AtomicBoolean playing = new AtomicBoolean(false);


    public static boolean isReady() {
        return ready;
    }


    /**
     * Only the false-to-true change takes the lock and wakes waiters. A true-to-false change, or
     * setting the same value again, is a plain assignment with no signal.
     */
    public static void setReady(boolean stat) {
        if (ready == false && stat == true) {
            try {
                signalLock.lock();
                ready = stat;
                readyCondition.signalAll();
            } finally {
                signalLock.unlock();
            }
        }
        // On the false-to-true change the flag is set under the lock before the signal, so a woken
        // waiter reads true.
        ready = stat;
    }

    // internal listener
    public interface ReminderListener {
        /**
         * Receives the title taken from a dismiss or snooze action, after the reminder has been
         * updated or snoozed.
         */
        void onReminderChanged(String hash);

        /**
         * Called once per loop pass on the notify thread, after its one-second sleep.
         */
        void onTick();
    }

    private ReminderBinder binder = new ReminderBinder();

    /**
     * Copy-on-write, so the notify thread and the broadcast receiver can iterate while a bound
     * client adds a listener. No method here removes listeners.
     */
    private List<ReminderListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Returned by every onBind call; clients use it to reach the service instance and to register
     * listeners.
     */
    public class ReminderBinder extends Binder {
        public ReminderService getService() {
            return ReminderService.this;
        }

        public void addListener(ReminderListener listener) {
            listeners.add(listener);
        }
    }

    /**
     * Static lock held around changes to pendingIntents, notifiedMap and registeredTitles, and
     * around the database update in updateReminder.
     */
    private static final ReentrantLock listLock = new ReentrantLock();

    /**
     * Static store named "reminder": each key is a reminder title and each value the
     * "trigger#snooze" string written by storeTimes. It is opened when the class loads, so AppMain
     * must already exist at that point.
     */
    private static SharedPreferences prefs = AppMain.getInstance().getSharedPreferences("reminder", Context.MODE_PRIVATE);


    // delete the 'invalid' reminders, those who cannot be retreived from the database, or retreived and 'INVALID'
    public synchronized void pruneStoredReminders() {

        // Removes nothing without storage permission or before ready. An entry loses its place
        // when its reminder is missing from the database, including when there is no user data
        // yet, or when its status is INVALID. A trigger further ahead than the advance time is
        // INVALID, so it is dropped here and stored again later by reloadReminders.
        if (!PermissionHelper.of(this).requestPermissions(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}))
            return;

        synchronized (dataLock) {
            SharedPreferences.Editor editor = prefs.edit();

            if (ready) {
                for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                    CommonUtils.Reminder reminder = null;
                    if (AppMain.getInstance().hasUserData())
                        reminder = AppMain.getInstance().getUserData().getReminder(entry.getKey());
                    if (null == reminder
                            || getStatus(reminder) == ReminderStatus.INVALID) {
                        editor.remove(entry.getKey());
                        // apply() writes asynchronously; each removal is queued as soon as it is
                        // found.
                        editor.apply();
                    }
                }
            }
        }
    }

    // store trigger_time and snooze_time
    public void storeTimes(CommonUtils.Reminder reminder, long timeMsec, long snoozeMsec) {
        // format: "trigger_time#snooze_time"
        synchronized (dataLock) {
            // Example: trigger 90000 and snooze -1 are stored as "90000#-1". The title is the key,
            // so two reminders with the same title share one entry.
            String str = "" + String.valueOf(timeMsec);
            str += "#";
            str += String.valueOf(snoozeMsec);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(reminder.title, str);
            editor.apply();
        }
    }

    public void removeStored(CommonUtils.Reminder reminder) {
        synchronized (dataLock) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(reminder.title);
            editor.apply();
        }
    }

    /**
     * Only an existing entry is rewritten: the trigger becomes the next trigger time and the
     * snooze mark becomes -1, which getStatus reads as not snoozing.
     */
    public void clearSnooze(CommonUtils.Reminder reminder) {
        synchronized (dataLock) {
            if (prefs.contains(reminder.title))
                storeTimes(reminder, reminder.nextTriggerTime(), -1);
        }
    }

    /**
     * Splits the value at its first '#'. A value without '#' makes substring(0, -1) throw; that, a
     * non-numeric part or an absent key all yield [-1, -1].
     */
    public long[] loadTimes(CommonUtils.Reminder reminder) {
        // a [-1, -1] means an INVALID reminder (or one not in the prefs)
        synchronized (dataLock) {
            long[] times;
            if (hasStored(reminder)) {
                try {
                    String str = prefs.getString(reminder.title, "");
                    int div = str.indexOf("#");
                    times = new long[]{
                            Long.parseLong(str.substring(0, div)),
                            Long.parseLong(str.substring(div + 1))
                    };
                } catch (java.lang.Exception e) {
                    times = new long[]{-1, -1};
                }
            } else
                times = new long[]{-1, -1};
            return times;
        }
    }

    /**
     * Compares the stored trigger t and snooze mark s with the current time cut down to the whole
     * minute. Any exception gives INVALID, such as a null reminder passed from the database into
     * isDueSoon.
     */
    public ReminderStatus getStatus(CommonUtils.Reminder reminder) {
        ReminderStatus status;
        try {
            // An absent or unreadable entry loads as t = s = -1. Neither now < t nor now < t +
            // window holds, so such a reminder is classed ON_MISSED.
            long[] times = loadTimes(reminder);
            long t = times[0], s = times[1], now = 0;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            // 精确到分，而不是秒
            calendar.clear();
            // clear() first drops the seconds and milliseconds, so set() rebuilds the exact
            // minute: 10:07:45.300 becomes 10:07:00.000.
            calendar.set(year, month, day, hour, min);
            now = calendar.getTimeInMillis();
            // [RELY on OPTIONS] 1. trigger window length, 2. snooze-lasting-length
            long accessTime = ReminderPerformanceAct.ReminderSettings.isUseDefault()
                    ? 300000L
                    : ReminderPerformanceAct.ReminderSettings.getSilenceAfter();
            // The default snooze length is 600000 ms (10 minutes) and the default trigger window
            // is 300000 ms (5 minutes); otherwise both come from the user's settings.
            long snoozeLasting = ReminderPerformanceAct.ReminderSettings.isUseDefault()
                    ? 600000L
                    : ReminderPerformanceAct.ReminderSettings.getSnoozeLength();
            // With a snooze mark, the snooze window is tested before the trigger window.
            // snoozeReminder stores t = s + snooze length, so with defaults a snooze at 10:00
            // reads ON_SNOOZING until 10:10, ON_GOING from 10:10 until 10:15 and ON_MISSED after.
            // Without a mark, a future trigger is ON_COMING only with permission, ready set and
            // the reminder due soon; otherwise it is INVALID.
            if (s != -1)
                status = now >= s && now < s + snoozeLasting
                        ? ReminderStatus.ON_SNOOZING : now >= t && now < t + accessTime
                        ? ReminderStatus.ON_GOING : ReminderStatus.ON_MISSED;
            else
                status = now < t
                        ? (PermissionHelper.of(this).requestPermissions(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                        ? ready && isDueSoon(AppMain.getInstance().getUserData().getReminder(reminder.title)) ? ReminderStatus.ON_COMING : ReminderStatus.INVALID
                        : ReminderStatus.INVALID)
                        : now < t + accessTime
                        ? ReminderStatus.ON_GOING : ReminderStatus.ON_MISSED;
        } catch (java.lang.Exception e) {
            status = ReminderStatus.INVALID;
        }
        return status;
    }

    // if the OCCUR_TIME of the reminder is long ahead of now instead of already -1, the status would often return INVALID
    public ReminderStatus getStatusOrComing(CommonUtils.Reminder reminder) {
        // Re-checks INVALID and ON_MISSED against the reminder's own next trigger time. A future
        // time gives ON_COMING, -1 gives ON_MISSED, and any other past time gives INVALID.
        ReminderStatus status = getStatus(reminder);
        if (status == ReminderStatus.INVALID || status == ReminderStatus.ON_MISSED) { // consider the "ON_COMING" situation
            long time = reminder.nextTriggerTime();
            status = time > System.currentTimeMillis()
                    ? ReminderStatus.ON_COMING
                    : time == -1 ? ReminderStatus.ON_MISSED : ReminderStatus.INVALID;
        }
        return status;
    }

    boolean hasStored(CommonUtils.Reminder reminder) {
        // Reads without dataLock. It is true whenever the title has an entry, readable or not.
        return prefs.contains(reminder.title);
    }

    boolean isInTriggerWindow(CommonUtils.Reminder reminder) {
        // Uses the exact current time and includes the window's end, whereas getStatus rounds to
        // the minute and excludes it. An absent entry has trigger -1, so the test fails for any
        // clock reading past the window length.
        long pendingTime = loadTimes(reminder)[0];
        long now = System.currentTimeMillis();
        long accessTime = ReminderPerformanceAct.ReminderSettings.isUseDefault()
                ? 300000L
                : ReminderPerformanceAct.ReminderSettings.getSilenceAfter();
        return now >= pendingTime && now <= pendingTime + accessTime;
    }

    boolean isInSnoozeWindow(CommonUtils.Reminder reminder) {
        // When no snooze is recorded the mark is -1, and now <= -1 + snooze length fails, so the
        // result is false.
        long pendingTime = loadTimes(reminder)[1];
        long now = System.currentTimeMillis();
        long snoozeLen = ReminderPerformanceAct.ReminderSettings.isUseDefault()
                ? 600000L
                : ReminderPerformanceAct.ReminderSettings.getSnoozeLength();
        return now >= pendingTime && now <= pendingTime + snoozeLen;
    }

    @Override
    public
    @Nullable
    IBinder onBind(Intent intent) {
        return binder;
    }

    private void notifyReminderChanged(String hashKey) {
        // Listeners run on the caller's thread, which for dismiss and snooze is the thread
        // delivering the broadcast.
        for (ReminderListener listener : listeners)
            listener.onReminderChanged(hashKey);
    }

    private void notifyTick() {
        for (ReminderListener listener : listeners)
            listener.onTick();
    }

    public void snoozeReminder(CommonUtils.Reminder reminder) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        // 精确到分，而不是秒
        calendar.clear();
        calendar.set(year, month, day, hour, min);
        long now = calendar.getTimeInMillis();
        // [Rely on OPTIONS] snooze-lasting-length
        long snoozeLasting = ReminderPerformanceAct.ReminderSettings.isUseDefault()
                ? 600000L
                : ReminderPerformanceAct.ReminderSettings.getSnoozeLength();
        // Stores the current minute as the snooze mark and the snooze's end as the trigger. For
        // example, a 300000 ms snooze taken at 08:30 writes trigger 08:35 and mark 08:30.
        storeTimes(reminder, now + snoozeLasting, now);
    }

    /**
     * Drops the reminder's queued popup, then reads its status before deleting its preference
     * entry. A reminder that stays in the database gets a fresh entry on the next reloadReminders.
     */
    public void updateReminder(CommonUtils.Reminder reminder, boolean deleted) {
        // remove reminder
        removeReminder(reminder.title);

        // Without storage permission the reminder has left the popup queue, but its entry and its
        // database record are unchanged.
        if (!PermissionHelper.of(this).requestPermissions(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}))
            return;


        // Read before removeStored, because afterwards loadTimes would report [-1, -1].
        ReminderStatus storedStatus = getStatus(reminder);
        removeStored(reminder);
        try {
            // The database work runs under listLock. Any exception is swallowed, and finally
            // releases the lock.
            listLock.lock();
            if (ready) {
                Database database = AppMain.getInstance().getUserData();
                // get the status
                ReminderEntry entry = reminderStates.get(reminder.title);
                if (deleted)
                    database.deleteReminder(reminder.title);
                else {
                    // The status cached by the notify loop takes priority over the one just read
                    // from preferences.
                    ReminderStatus status = entry != null ? entry.status : storedStatus;

                    long occurTime = reminder.nextTriggerTime();
                    CommonUtils.RepeatType type = reminder.repeat.getType();


                    Calendar calendar = Calendar.getInstance();

                    int unit;
                    // NEVER reminders are deleted. Repeating ones move forward only while
                    // ON_GOING, so dismissing a snoozing or missed repeating reminder leaves its
                    // time as it was. Repeat types not listed pass through the switch untouched.
                    switch (type) {
                        case NEVER:
                            database.deleteReminder(reminder.title);
                            break;

                        case EVERY_DAY:
                        case EVERY_WEEK:
                        case EVERY_MONTH:
                        case EVERY_YEAR:
                        case EVERY_CUSTOM_TIME_HOUR:
                            if (status == ReminderStatus.ON_GOING) {
                                // update reminder for next time
                                unit = type == CommonUtils.RepeatType.EVERY_DAY
                                        ? Calendar.DAY_OF_YEAR : type == CommonUtils.RepeatType.EVERY_WEEK
                                        ? Calendar.WEEK_OF_YEAR : type == CommonUtils.RepeatType.EVERY_MONTH
                                        ? Calendar.MONTH : type == CommonUtils.RepeatType.EVERY_YEAR
                                        ? Calendar.YEAR : Calendar.HOUR_OF_DAY;
                                // Example: an EVERY_WEEK reminder whose next trigger is Monday
                                // 08:00 moves to the following Monday 08:00, and
                                // EVERY_CUSTOM_TIME_HOUR with 6 custom hours moves 08:00 to 14:00.
                                // The result goes into reminder.time and is saved.
                                calendar.clear();
                                calendar.setTimeInMillis(occurTime);
                                calendar.add(unit, type != CommonUtils.RepeatType.EVERY_CUSTOM_TIME_HOUR
                                        ? 1 : (int) reminder.repeat.getCustomHours());
                                reminder.time = calendar.getTimeInMillis();
                                database.updateReminder(reminder);
                            }
                            break;
                    }
                }
            }
        } catch (java.lang.Exception e) {
        } finally {
            listLock.unlock();
        }
    }

    /**
     * True only when the next trigger is strictly in the future and no further ahead than the
     * advance time, which is the default constant or the user's setting. A next trigger of -1
     * gives a negative difference and so false.
     */
    private static boolean isDueSoon(CommonUtils.Reminder reminder) {
        long diff = reminder.nextTriggerTime() - System.currentTimeMillis();
        long advanceTime = ReminderPerformanceAct.ReminderSettings.isUseDefault()
                ? ReminderPerformanceAct.DEFAULT_ACCESS_TIME_MS
                : ReminderPerformanceAct.ReminderSettings.getAccessTime();
        return diff > 0 && diff <= advanceTime;
    }

    // worker
    private ReminderBroadcastReceiver dismissReceiver;
    /**
     * Marks the running loop: the thread keeps looping only while this field refers to it, and
     * onDestroy sets the field to null to end the loop.
     */
    private Thread notifyThread;

    // data members (cache list)
    private List<CommonUtils.Baby> reminderGroups = new ArrayList<>();
    /**
     * Last status seen for each title by the notify loop. A title reaches registerReminder only
     * when it is new here or its status has changed, and reloadReminders clears the map.
     */
    private TreeMap<String, ReminderEntry> reminderStates = new TreeMap<>();

    /**
     * Starts paused, so the loop idles until reloadReminders is done, unless there are no groups or
     * the user data reports a change.
     */
    private AtomicBoolean paused = new AtomicBoolean(true);
    /**
     * Alternates between 0 and 1 on each loop pass; reloadReminders runs on the passes that leave
     * it at 1, so on every second pass.
     */
    private AtomicInteger tickCount = new AtomicInteger(0);


    /**
     * Rebuilds the preference entries from the user data, then unpauses the loop, and keeps the
     * previous group list when there is no user data. Each group's pass prunes entries and clears
     * reminderStates, so the next scan treats every title as new. registerReminder's duplicate
     * checks stop that from queuing a popup twice.
     */
    public void reloadReminders() {
        if (AppMain.getInstance().hasUserData())
            reminderGroups = AppMain.getInstance().getUserData().getBabies();
        if (reminderGroups.size() != 0) {
            for (CommonUtils.Baby baby : reminderGroups) {
                String groupId = baby.id;

                pruneStoredReminders();

                reminderStates.clear();

                List<CommonUtils.Reminder> reminders = new ArrayList<>();
                if (AppMain.getInstance().hasUserData())
                    reminders = AppMain.getInstance().getUserData().getReminders(groupId);
                for (CommonUtils.Reminder reminder : reminders) {

                    // A reminder about to fire gets a fresh entry (next trigger, no snooze) when
                    // it has none or is outside both windows. One that is already ringing or
                    // snoozing keeps its times.
                    if (isDueSoon(reminder)) {
                        if (!hasStored(reminder) || (!isInTriggerWindow(reminder) && !isInSnoozeWindow(reminder))) {
                            storeTimes(reminder, reminder.nextTriggerTime(), -1);
                            continue;
                        }
                    }
                    // Writing a missed entry back with its loaded times changes nothing when the
                    // value parses; an unreadable value is written back as "-1#-1".
                    if (isInTriggerWindow(reminder) || hasStored(reminder)) {
                        if (getStatusOrComing(reminder) == ReminderStatus.ON_MISSED) {
                            long[] times = loadTimes(reminder);
                            storeTimes(reminder, times[0], times[1]);
                        }
                    } else {
                        // jump ahead
                        long timestamp = reminder.nextTriggerTime();
                        // A reminder with no next trigger (-1) falls back to its time field.
                        timestamp = timestamp == -1 ? reminder.time : timestamp;
                        // save the new time as trigger_time, and set the snooze_time to -1
                        storeTimes(reminder, timestamp, -1);
                    }
                }
            }
        }
        // Unpauses even when there were no groups, so the loop can scan.
        paused.set(false);
    }


    /**
     * Reloads the configured ringtone into the player. Playback resumes at once only if the loop
     * had started it; otherwise the player waits prepared until the loop calls start. A missing
     * URI drops the player, and the loop then stays silent because it tests for null.
     */
    public void playRingtone() {
        Uri defaultRingtoneUri = ReminderPerformanceAct.ReminderSettings.getRingtoneUri();

        boolean isPlaying = playing.get();
        // A playing player is stopped and reset so its data source can be replaced; a player that
        // is not playing is replaced with a new one.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        } else
            mediaPlayer = new MediaPlayer();

        if (defaultRingtoneUri != null) {
            try {
                mediaPlayer.setDataSource(this, defaultRingtoneUri);
                mediaPlayer.prepare();
                mediaPlayer.setLooping(true);
                if (isPlaying)
                    mediaPlayer.start();
            } catch (IOException e) {
                // An IOException from setDataSource or prepare is only printed.
                e.printStackTrace();
            }
        } else {
            mediaPlayer = null;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The running check matches the fully qualified class name as a string, so it must follow
        // any rename of TimeTickerService.
        AppMain appMain = AppMain.getInstance();
        if (!appMain.isServiceRunning("com.lorsalix.mamamia.service.TimeTickerService")) {
            Intent timerServiceIntent = new Intent(appMain, TimeTickerService.class);
            appMain.startService(timerServiceIntent);
        }

        // The static player is built once across instances, and only when a ringtone URI is set.
        // MediaPlayer.create returns it already prepared.
        if (mediaPlayer == null) {
            Uri defaultRingtoneUri = ReminderPerformanceAct.ReminderSettings.getRingtoneUri();
            if (defaultRingtoneUri != null)
                mediaPlayer = MediaPlayer.create(this, defaultRingtoneUri);
        }

        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        vibrator.cancel();

        if (wakeLock == null) {
            // ACQUIRE_CAUSES_WAKEUP makes acquire turn the screen on. The lock is created once and
            // shared statically.
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "TAG");
        }

        // Copies the current music-stream volume into the reminder settings each time the service
        // is created.
        ReminderPerformanceAct.ReminderSettings
                .setVolume(
                        (int) ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));


        // Created on the thread running onCreate, so the delayed wake-lock releases run there
        // rather than on the notify thread.
        Handler sleepBreaker = new Handler();
        notifyThread = new Thread("ReminderService_NotifyThd:: ") {
            @Override
            public void run() {
                // When storage permission is missing, stop starts true and the loop polls once a
                // second until permission and ready are both present.
                super.run();
                
                /** Permission and Data prepare */
                boolean stop = !PermissionHelper.of(ReminderService.this).requestPermissions(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});

                // block to wait for the user data
                if (!stop && !ready) {
                    // Waits only when permission is held and ready is still false. An interrupt
                    // ends the wait early, and the thread then goes on to reloadReminders whatever
                    // ready is.
                    try {
                        signalLock.lock();
                        // Blocks until setReady(true) signals. The thread waits here only while
                        // ready is still false under the lock.
                        while (!ready)
                            readyCondition.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        signalLock.unlock();
                    }
                }
                if (!stop) {
                    // load a reminder sets
                    reloadReminders();
                }

                // register receiver
                try {
                    // The receiver first gets an "INIT" action filter; registerReminder later
                    // registers it again with each ON_GOING title's snooze and dismiss actions.
                    dismissReceiver = new ReminderBroadcastReceiver();
                    registerReceiver(dismissReceiver, new IntentFilter("INIT"));
                } catch (java.lang.Exception e) {
                }

                // Exits once onDestroy sets notifyThread to null or another thread replaces it.
                while (notifyThread == this) {
                    if (stop) {
                        try {
                            Thread.sleep(1000);
                            // storage may be granted after the service started: the reminders load then
                            stop = !ready || !PermissionHelper.of(ReminderService.this).requestPermissions(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                            if (!stop)
                                reloadReminders();
                            continue;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // While paused with at least one group, the scan is skipped unless ready is
                    // set and the user data reports a reminder change. With no groups the loop
                    // never idles here.
                    if (paused.get() && reminderGroups.size() > 0 && (!ready || !AppMain.getInstance().getUserData().isReminderChanged())) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    ongoingCount = 0;

                    synchronized (dataLock) {

                        // An exception ends this pass's scan silently, and ongoingCount keeps
                        // whatever was counted up to that point.
                        try {
                            // When ready, each preference key is treated as a reminder title. A
                            // key with no matching reminder counts as INVALID but leaves
                            // reminderStates untouched.
                            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {

                                if (ready) {
                                    CommonUtils.Reminder reminder = AppMain.getInstance().getUserData().getReminder(entry.getKey());

                                    ReminderStatus status = ReminderStatus.INVALID;
                                    if (reminder != null)
                                        status = getStatus(reminder);

                                    if (status == ReminderStatus.ON_GOING) /// statistics for ongoing reminder
                                        ongoingCount++;

                                    if (reminder != null) {
                                        ReminderEntry reminderEntry = new ReminderEntry(reminder);
                                        reminderEntry.hashKey = reminder.title.hashCode();
                                        reminderEntry.status = status;

                                        // An INVALID status is cached without registering. A title
                                        // that is new, or whose status changed, is cached and
                                        // passed to registerReminder, which acts only on ON_GOING.
                                        // So a reminder going from ON_SNOOZING to ON_GOING is
                                        // registered again.
                                        if (status == ReminderStatus.INVALID)
                                            reminderStates.put(reminder.title, reminderEntry);
                                        else if (!reminderStates.containsKey(reminder.title)) {
                                            // put it to reminderStates for monitoring
                                            reminderStates.put(reminder.title, reminderEntry);
                                            // new notif for a ONGOING reminder
                                            registerReminder(reminderEntry);  // currently, only register ON_GOING ones
                                        }
                                        // cached status is the same, then do nothing
                                        else {
                                            if (reminderStates.get(entry.getKey()).status == status)
                                                ;
                                            else {
                                                // put it back for later monitoring
                                                reminderStates.put(reminder.title, reminderEntry);
                                                // new notif for a ONGOING reminder
                                                registerReminder(reminderEntry);  // currently, only register ON_GOING ones
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (java.lang.Exception e) {
                        }
                    }

                    /** show notif */
                    showNextNotification();

                    // play ringtone & vibrator & wake-up
                    if (ongoingCount > 0) {
                        // Starts the player only when it is not already playing; playing records
                        // that the loop owns playback, for playRingtone.
                        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                            playing.set(true);
                        }
                        // Uses the standard pattern semantics: wait 1200 ms, vibrate 1000 ms,
                        // pause 1200 ms, vibrate 1000 ms, and repeat index 0 restarts from the
                        // start. It runs when the device can vibrate and defaults or the vibrate
                        // setting allow it; vibration that has been explicitly disabled is
                        // cancelled instead.
                        if (vibrator.hasVibrator()
                                && (ReminderPerformanceAct.ReminderSettings.isUseDefault() || ReminderPerformanceAct.ReminderSettings.isVibrate())
                                && !vibrating) {
                            vibrator.vibrate(new long[]{1200, 1000, 1200, 1000}, 0);
                            vibrating = true;
                        } else if (!ReminderPerformanceAct.ReminderSettings.isUseDefault() && !ReminderPerformanceAct.ReminderSettings.isVibrate()) {
                            vibrator.cancel();
                            vibrating = false;
                        }

                        // keeps the screen on for 3 minutes
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        // Each pass that finds the screen off acquires the lock and posts a
                        // matching release 3 * 60 * 1000 = 180000 ms later. A wake lock is
                        // reference-counted by default, so the screen stays lit until three
                        // minutes after the latest acquire.
                        if (!powerManager.isScreenOn()) {
                            wakeLock.acquire();
                            sleepBreaker.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    wakeLock.release();
                                }
                            }, 3 * 60 * 1000);
                        }
                    } else if (ongoingCount == 0) {
                        // With nothing ON_GOING, the player is paused rather than stopped, so the
                        // next start resumes it without preparing again.
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying())
                                mediaPlayer.pause();
                            playing.set(false);
                        }
                        // Cancels when a vibration was started, and also whenever the vibrate
                        // setting is off.
                        if (vibrating || !ReminderPerformanceAct.ReminderSettings.isVibrate()) {
                            vibrator.cancel();
                            vibrating = false;
                        }
                    }

                    // sleep
                    try {
                        // Listeners get onTick after each one-second sleep. Then tickCount moves 0
                        // to 1, and the reload runs; or it moves 1 to 0, and no reload runs.
                        Thread.sleep(1000);
                        notifyTick();
                        if (tickCount.get() == 1) {
                            tickCount.set(0);
                        } else
                            tickCount.incrementAndGet();
                        if (!stop && tickCount.get() == 1 && ready)
                            reloadReminders();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // A daemon thread does not keep the process alive on its own.
        notifyThread.setDaemon(true);
        notifyThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        AppMain appMain = AppMain.getInstance();
        // Makes sure TimeTickerService keeps running while this service stops.
        if (!appMain.isServiceRunning("com.lorsalix.mamamia.service.TimeTickerService")) {
            Intent timerServiceIntent = new Intent(appMain, TimeTickerService.class);
            appMain.startService(timerServiceIntent);
        }

        // Clearing the field makes the loop's while test fail, and interrupt cuts short its
        // current sleep.
        if (notifyThread != null) {
            notifyThread.interrupt();
            notifyThread = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrating = false;
        }
        // unregisterReceiver removes the single receiver object together with every filter
        // registerReminder added to it.
        if (dismissReceiver != null)
            unregisterReceiver(dismissReceiver);
        // The static player is released and set to null, so the next onCreate builds a new one.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /**
     * Reloads on request, on the caller's thread alongside the notify loop, and only with storage
     * permission and ready set.
     */
    public void refresh() {
        if (!PermissionHelper.of(this).requestPermissions(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            return;
        }
        if (ready)
            reloadReminders();
    }


    /**
     * Drops the preference entries of each reminder in the given group. It does nothing without
     * permission or before ready.
     */
    public void removeStoredForGroup(String groupId) {

        // WRITE_EXTERNAL_STORAGE
        if (!PermissionHelper.of(this).requestPermissions(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            return;
        }

        if (!ready)
            ;
        else {
            List<CommonUtils.Reminder> reminders = AppMain.getInstance().getUserData().getReminders(groupId);
            for (CommonUtils.Reminder reminder : reminders)
                removeStored(reminder);
        }
    }

    /**
     * Records, for each title, whether its popup has been started. Any true value blocks
     * showNextNotification until removeReminder drops that title.
     */
    private static TreeMap<String, Boolean> notifiedMap = new TreeMap<>();

    /**
     * Queued popup intents keyed by title in plain String order, so the alphabetically first title
     * is shown first, whatever its trigger time.
     */
    private static TreeMap<String, Intent> pendingIntents = new TreeMap<>(new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareKeys((String) o1, (String) o2);
        }

        public int compareKeys(String str1, String str2) {
            return str1.compareTo(str2);
        }
    });

    /**
     * Titles whose snooze and dismiss actions have already been added to dismissReceiver in this
     * service instance.
     */
    private final java.util.Set<String> registeredTitles = new java.util.HashSet<>();

    /**
     * Queues an ON_GOING reminder's popup and ignores other statuses. The activity intent carries
     * the reminder as the "reminder" extra, and a title already queued keeps its first intent and
     * flag.
     */
    private void registerReminder(ReminderEntry entry) {
        if (entry.status == ReminderStatus.ON_GOING) {
            try {
                listLock.lock();

                // filter
                IntentFilter filter = new IntentFilter();
                filter.addAction(SNOOZE_ACTION_PREFIX + entry.reminder.title);
                filter.addAction(DISMISS_ACTION_PREFIX + entry.reminder.title);
                // Adds the title's filter only the first time this instance sees the title.
                if (registeredTitles.add(entry.reminder.title))
                    registerReceiver(dismissReceiver, filter);
                // NotifyActivity
                Intent notifIntent = new Intent(ReminderService.this, ReminderNotifyAct.class);
                notifIntent.putExtra("reminder", entry.reminder);
                // enter pending list
                String key = entry.reminder.title;
                if (!pendingIntents.containsKey(key)) {
                    pendingIntents.put(key, notifIntent);
                    notifiedMap.put(key, false);
                }
            } finally {
                listLock.unlock();
            }
        }
    }

    /**
     * Shows at most one popup at a time: while any title is marked notified it returns at once.
     * Otherwise it starts the first queued intent and marks that title, which stays marked until
     * removeReminder drops it.
     */
    private void showNextNotification() {
        try {
            listLock.lock();

            boolean stop = false;
            for (Map.Entry<String, Boolean> entry : notifiedMap.entrySet())
                if (entry.getValue()) {
                    stop = true;
                    break;
                }
            if (stop)
                return;

            if (pendingIntents.size() > 0) {
                String key = pendingIntents.firstKey();
                if (pendingIntents.get(key) != null && !notifiedMap.get(key)) {
                    // access the top actv
                    ComponentName top = null;
                    Intent actvIntent = null;
                    actvIntent = pendingIntents.firstEntry().getValue();

                    List<ActivityManager.RunningTaskInfo> taskInfo = null;
                    taskInfo = MamaMiaCommon.getRunningTasks(this);
                    String packageName = getPackageName();
                    // Looks among the tasks returned by MamaMiaCommon.getRunningTasks for one
                    // whose top activity belongs to this app's package.
                    for (ActivityManager.RunningTaskInfo task : taskInfo) {
                        if (packageName.compareTo(task.topActivity.getPackageName()) == 0) {
                            top = task.topActivity;
                            break;
                        }
                    }
                    // top
                    if (top != null) {
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service
                        // context.
                        actvIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(actvIntent);
                    }
                    // bottom
                    else {
                        // With no task of this app, MainAct is placed beneath the popup, so
                        // leaving the popup lands on the main screen.
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                        stackBuilder.addNextIntent(new Intent(this, MainAct.class));
                        stackBuilder.addNextIntent(actvIntent);
                        stackBuilder.startActivities();
                    }
                    // finally
                    notifiedMap.put(key, true);
                }
            }
        } finally {
            listLock.unlock();
        }
    }

    /**
     * Takes a reminder title. Under listLock, both maps are rebuilt without that key and the
     * static references are swapped. The lock is released before showNextNotification, which takes
     * it again, so the next queued popup can appear.
     */
    public void removeReminder(String hashKey) {
        listLock.lock();

        TreeMap<String, Intent> newIntents = new TreeMap<>();
        for (Map.Entry<String, Intent> entry : pendingIntents.entrySet()) {
            if (entry.getKey().compareTo(hashKey) != 0)
                newIntents.put(entry.getKey(), entry.getValue());
        }
        TreeMap<String, Boolean> newNotify = new TreeMap<>();
        for (Map.Entry<String, Boolean> entry : notifiedMap.entrySet()) {
            if (entry.getKey().compareTo(hashKey) != 0)
                newNotify.put(entry.getKey(), entry.getValue());
        }

        pendingIntents.clear();
        notifiedMap.clear();

        pendingIntents = newIntents;
        notifiedMap = newNotify;

        listLock.unlock();

        // popup next one
        showNextNotification();
    }

    public int getPendingCount() {
        // Both maps gain and lose keys together in registerReminder and removeReminder, so this is
        // normally the length of the queue.
        return Math.min(notifiedMap.size(), pendingIntents.size());
    }

    /**
     * Pausing makes the loop idle once a second until reloadReminders unpauses it or the user data
     * reports a change.
     */
    public void setPaused(boolean paused) {
        this.paused.set(paused);
    }

    /**
     * Cache record for reminderStates, pairing a reminder with the status it had at its last scan.
     */
    private static class ReminderEntry {
        CommonUtils.Reminder reminder = null;
        ReminderStatus status = ReminderStatus.INVALID;
        int hashKey = -1;

        ReminderEntry(CommonUtils.Reminder entry, ReminderStatus status) {
            this.reminder = entry;
            this.status = status;
        }

        ReminderEntry(CommonUtils.Reminder entry) {
            this(entry, ReminderStatus.INVALID);
        }
    }


    // handles the dismiss and snooze actions
    public class ReminderBroadcastReceiver extends BroadcastReceiver {

        /**
         * Runs for actions matched by dismissReceiver's filters. It does nothing without storage
         * permission, before ready, or for other actions.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // WRITE_EXTERNAL_STORAGE
            if (!PermissionHelper.of(ReminderService.this).requestPermissions(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                return;
            }

            String uri = intent.getAction();
            String hashKey;
            if (!TextUtils.isEmpty(uri)
                    &&
                    (uri.startsWith(DISMISS_ACTION_PREFIX) || uri.startsWith(SNOOZE_ACTION_PREFIX))) {

                if (!ready)
                    ;

                else {

                    Database database = AppMain.getInstance().getUserData();

                    if (uri.startsWith(DISMISS_ACTION_PREFIX)) {
                        // The text after the prefix is the reminder title, which serves as the
                        // database key here. Dismiss goes through updateReminder, which drops the
                        // popup and then advances or deletes the reminder.
                        hashKey = uri.replace(DISMISS_ACTION_PREFIX, "");
                        CommonUtils.Reminder reminder = database.getReminder(hashKey);
                        if (reminder != null) {
                            updateReminder(reminder, false);
                            notifyReminderChanged(hashKey);
                        }
                    } else if (uri.startsWith(SNOOZE_ACTION_PREFIX)) {
                        hashKey = uri.replace(SNOOZE_ACTION_PREFIX, "");
                        CommonUtils.Reminder reminder = database.getReminder(hashKey);
                        if (reminder != null) {
                            // Snooze only rewrites the stored times through snoozeReminder; the
                            // title's entries in pendingIntents and notifiedMap are left as they
                            // were.
                            snoozeReminder(reminder);
                            notifyReminderChanged(hashKey);
                        }
                    }
                }
            }
        }
    }


}
