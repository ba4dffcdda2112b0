/*
 * These Robolectric tests drive the reminder feature through its screens. They open the reminder
 * list from the main screen's drawer, add reminders through the type grid and the editor, then
 * move the app clock so the bound ReminderService opens ReminderNotifyAct alerts. setUp resets the
 * services' static state, starts the main screen and binds the service to keep a handle; tearDown
 * removes every stored reminder through that handle and destroys the service. The helpers chain as
 * openList, then add (using repeat and pick), then awaitAlert and openAlert. Activity results are
 * passed back by hand with receiveResult, from the innermost screen outward.
 */
package com.lorsalix.mamamia.act.reminder;

import static com.lorsalix.mamamia.Launcher.babyId;
import static com.lorsalix.mamamia.Launcher.db;
import static com.lorsalix.mamamia.Launcher.idle;
import static com.lorsalix.mamamia.Launcher.layout;
import static com.lorsalix.mamamia.Launcher.menuEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Launcher;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.server.CloudServer;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.uiCustomVs.layout.UISwipeListLayout;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The reminder jobs from the main screen's drawer; the app's own clock is Robolectric's (instrumented). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lorsalix.mamamia")
public class ReminderTest {

    /**
     * 3,600,000 ms; the custom-repeat test expects the due time to move by 51 * HOUR.
     */
    private static final long HOUR = 3600 * 1000L;

    private Application app;
    private Activity main;
    /**
     * Set only by the bind callback in setUp; tearDown calls it, so the bind must have completed
     * by then.
     */
    private ReminderService service;
    /**
     * Every MediaPlayer shadow the app creates, in creation order; the first test keeps the ones
     * in STARTED state to see what is ringing.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Starts the test clock at real wall time; setClock later jumps it forward, and the
        // instrumented app reads the same clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app = RuntimeEnvironment.getApplication();
        // Granted by default; the first-run test denies it to see the service wait for storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the app is in front, so the alert opens straight into a new task
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainAct.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // the ringtone is playable; the services' static state (wake lock, player, queue) is made anew, as in a fresh process
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring()), new ShadowMediaPlayer.MediaInfo(86400000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The reset runs before the activity and services start, so they begin from fresh static
        // state.
        Launcher.resetServiceState();
        Launcher.serveBinds();
        main = Launcher.startMain();
        // With BIND_AUTO_CREATE the service is created if needed; the binder is cast to
        // ReminderBinder to reach the service instance.
        app.bindService(new Intent(app, ReminderService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((ReminderService.ReminderBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the queued main-looper work so the bind callback has set service before any test
        // uses it.
        idle();
    }

    @After
    public void tearDown() {
        // Deletes each reminder of the current baby by title through the service, so no reminder
        // is left for the next test.
        for (CommonUtils.Reminder r : db().getReminders(babyId()))
            service.removeReminder(r.title);
        service.onDestroy();
    }

    private Uri ring() {
        // This same URI is registered with ShadowMediaPlayer in setUp and compared with the
        // started player's data source.
        return Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ringinternal);
    }

    private static void setClock(long millis) {
        SystemClock.setCurrentTimeMillis(millis);
    }

    /** Drawer → "Reminders". */
    private Activity openList() throws Exception {
        menuEntry(main, R.string.reminders).performClick();
        // The drawer tap starts the list; Launcher.open turns that queued intent into a running
        // activity.
        Activity list = Launcher.open(Launcher.nextStarted());
        idle();
        return list;
    }

    /**
     * List "+" → record type grid (reminder mode) → editor: the time wheel's minutes dragged two rows from
     * the default (an hour ahead; round to the hour's end in its first two minutes) and saved as shown, the repeat row (custom: its days and hours), then apply.
     */
    private CommonUtils.Reminder add(Activity list, int repeatLabel, String... custom) throws Exception {
        list.findViewById(R.id.add).performClick();
        Intent types = shadowOf(list).getNextStartedActivityForResult().intent;
        // The default of -1 makes a missing "action" extra fail, as well as any mode other than 0.
        assertEquals(0, types.getIntExtra("action", -1));
        Activity grid = Launcher.open(types);
        ((GridView) grid.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        Intent editIntent = shadowOf(grid).getNextStartedActivityForResult().intent;
        Activity edit = Launcher.open(editIntent);
        layout(edit);
        UIPickerView wheel = (UIPickerView) edit.findViewById(R.id.pickView);
        long offered = wheel.getPickedTimeMillis();
        // Drags column 5 (minutes) down by two rows; the assert below fails if the wheel did not
        // move.
        Launcher.dragDown(wheel, 5, 2);
        long picked = wheel.getPickedTimeMillis();
        assertTrue(picked != offered);
        repeat(edit, repeatLabel, custom);
        edit.findViewById(R.id.rightLayout).performClick();
        // The new reminder's id is read from the editor's result before the results travel back.
        String id = shadowOf(edit).getResultIntent().getStringExtra("objId");
        // Editor result goes to the grid, then the grid's result goes to the list, each with the
        // intent that started it, as a real back stack would.
        shadowOf(grid).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(list).receiveResult(types, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        while (Launcher.nextStarted() != null) ;
        CommonUtils.Reminder reminder = db().getReminder(id);
        // Stored time is the picked time truncated to the minute: a pick of 10:28:45.300 leaves
        // 45,300 ms as the remainder, so 10:28:00.000 is stored.
        assertEquals(picked - picked % 60000, reminder.time);
        return reminder;
    }

    /** Taps the editor's repeat row; the custom row's dialog gets the days and hours. */
    private static void repeat(Activity edit, int label, String... custom) {
        ListView repeats = edit.findViewById(R.id.listView);
        for (int i = 0; i < repeats.getAdapter().getCount(); i++)
            if ((Integer) repeats.getAdapter().getItem(i) == label) {
                // Scrolls the row into view and lays it out; getChildAt counts only visible
                // children, hence the offset by the first visible position.
                repeats.setSelection(i);
                layout(edit);
                repeats.getChildAt(i - repeats.getFirstVisiblePosition()).performClick();
            }
        // The custom row is the only one followed by a dialog, so pick runs only when values are
        // given.
        if (custom.length > 0)
            pick(custom);
    }

    /** Picks the values in the picker dialog shown last and applies them. */
    private static void pick(String... values) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Runs pending work so the dialog is ready before its wheel is set; the boolean array
        // gives one false flag per value.
        idle();
        ((UIPickerView) dialog.findViewById(R.id.pickView)).selectValues(values, new boolean[values.length]);
        dialog.findViewById(R.id.apply).performClick();
        idle();
    }

    /** Taps the first row the list shows; returns the editor it opens. */
    private static Activity tapRow(Activity list) throws Exception {
        layout(list);
        ((ListView) list.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.content_view).performClick();
        // peek rather than get, so the request intent stays queued for returnTo to take out.
        Activity edit = Launcher.open(shadowOf(list).peekNextStartedActivityForResult().intent);
        idle();
        return edit;
    }

    /** Hands the editor's result back to the list. */
    private static void returnTo(Activity list, Activity edit) {
        // The queued request is paired with the editor's result code and intent, so the list
        // handles it as its own returned request.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The next ReminderNotifyAct the service opens within ~5 s (its loop ticks every second), or null. */
    private static Intent awaitAlert() throws InterruptedException {
        // 25 rounds of 200 ms give about 5 s; intents for other activities are taken off the queue
        // and dropped while scanning.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(200);
            idle();
            Intent next;
            while ((next = Launcher.nextStarted()) != null)
                if (next.getComponent().getClassName().equals(ReminderNotifyAct.class.getName()))
                    return next;
        }
        return null;
    }

    /** Opens the alert and waits for its buttons (set on the service's tick). */
    private static Activity openAlert(Intent intent, int action1Text) throws Exception {
        Activity alert = Launcher.open(intent);
        TextView action1 = alert.findViewById(R.id.action1);
        // Polls up to about 5 s for the first button's label; the assert after it reports the text
        // actually shown if it never arrives.
        for (int i = 0; i < 25 && !action1.getText().toString().equals(alert.getString(action1Text)); i++) {
            Thread.sleep(200);
            idle();
        }
        assertEquals(alert.getString(action1Text), action1.getText().toString());
        return alert;
    }

    @Test
    public void dailyReminderRingsOnceIsSnoozedForTheSetLengthAndRingsAgain() throws Exception {
        Activity list = openList();
        // The list's right header button opens the reminder settings, where the snooze length is
        // set to 2 minutes.
        list.findViewById(R.id.rightLayout).performClick();
        Activity settings = Launcher.open(Launcher.nextStarted());
        idle();
        settings.findViewById(R.id.snoozeLenLayout).performClick();
        pick("2 " + app.getString(R.string.time_plural_minute));
        CommonUtils.Reminder r = add(list, R.string.reminders_repeat_every_day);
        assertEquals(CommonUtils.RepeatType.EVERY_DAY, r.repeat.getType());
        // Before the due time nothing may ring.
        assertNull(awaitAlert());

        // The device reports a non-interactive screen; the clock then moves one second past the
        // due time.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        setClock(r.time + 1000);
        Intent alert = awaitAlert();
        assertNotNull(alert);
        // The alert intent carries the serialized reminder under "reminder".
        assertEquals(r.title, ((CommonUtils.Reminder) alert.getSerializableExtra("reminder")).title);
        // after opening the alert, the ring loop starts the ringtone, the vibration, then the wake lock
        Launcher.await("vibration and wake lock", () -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating()
                && ShadowPowerManager.getLatestWakeLock().isHeld());
        List<DataSource> ringing = new ArrayList<>();
        for (ShadowMediaPlayer player : players)
            if (player.getState() == ShadowMediaPlayer.State.STARTED)
                ringing.add(player.getDataSource());
        // Exactly one player is in STARTED state, and it plays the app's raw ringtone.
        assertEquals(Collections.singletonList(DataSource.toDataSource(app, ring())), ringing);
        assertNull(awaitAlert()); // one at a time, once

        // On a fresh alert action1 is the snooze button; pressing it puts the reminder in
        // ON_SNOOZING with no alert until the snooze ends.
        openAlert(alert, R.string.notify_snooze).findViewById(R.id.action1).performClick();
        idle();
        assertEquals(ReminderService.ReminderStatus.ON_SNOOZING, service.getStatus(r));
        assertNull(awaitAlert());

        // Moves the clock by the 2 minutes picked in the settings, which must bring the alert
        // back.
        setClock(ShadowSystem.currentTimeMillis() + 2 * 60000L);
        assertNotNull(awaitAlert());
    }

    /** Scrolling the month after the minute keeps the picked hour and minute. */
    @Test
    public void monthScrolledAfterTheMinuteKeepsThePickedTime() throws Exception {
        // 10 March of a common year: 10 February falls on the same weekday, so the weekday wheel stays put
        Calendar now = Calendar.getInstance();
        // 2027 is not a leap year. The default pick is an hour ahead (10:30). Dragging minutes
        // down two rows gives 10:28, and dragging the month column (0) down one row gives
        // February, which Calendar numbers as 1.
        now.set(2027, Calendar.MARCH, 10, 9, 30);
        setClock(now.getTimeInMillis());
        Activity list = openList();
        list.findViewById(R.id.add).performClick();
        Activity grid = Launcher.open(shadowOf(list).getNextStartedActivityForResult().intent);
        ((GridView) grid.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        Activity edit = Launcher.open(shadowOf(grid).getNextStartedActivityForResult().intent);
        layout(edit);
        UIPickerView wheel = (UIPickerView) edit.findViewById(R.id.pickView);
        Launcher.dragDown(wheel, 5, 2);
        Launcher.dragDown(wheel, 0, 1);
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(wheel.getPickedTimeMillis());
        assertEquals("1/10 10:28", picked.get(Calendar.MONTH) + "/" + picked.get(Calendar.DAY_OF_MONTH) + " "
                + picked.get(Calendar.HOUR_OF_DAY) + ":" + picked.get(Calendar.MINUTE));
    }

    @Test
    public void customRepeatMovesOnByItsDaysAndHoursAndTheReminderIsEditedAndDeletedFromTheList() throws Exception {
        Activity list = openList();
        // Custom repeat of 2 days and 3 hours: 2 * 24 + 3 = 51, the interval in hours checked
        // below.
        CommonUtils.Reminder r = add(list, R.string.reminders_repeat_every_custom,
                "2 " + app.getString(R.string.time_plural_day), "3 " + app.getString(R.string.time_plural_hour));
        assertEquals(CommonUtils.RepeatType.EVERY_CUSTOM_TIME_HOUR, r.repeat.getType());
        assertEquals(51, r.repeat.getInterval());
        setClock(r.time + 1000);
        // Pressing action2 on the alert moves the stored due time forward by one interval, 51
        // hours.
        openAlert(awaitAlert(), R.string.notify_snooze).findViewById(R.id.action2).performClick();
        idle();
        assertEquals(r.time + 51 * HOUR, db().getReminder(r.title).time);

        Activity edit = tapRow(list);
        repeat(edit, R.string.reminders_repeat_every_day);
        edit.findViewById(R.id.rightLayout).performClick();
        returnTo(list, edit);
        // The edit updates the reminder in place: still one row, now repeating every day.
        assertEquals(1, db().getReminders(babyId()).size());
        assertEquals(CommonUtils.RepeatType.EVERY_DAY, db().getReminder(r.title).repeat.getType());

        edit = tapRow(list);
        edit.findViewById(R.id.delete).performClick();
        // Delete asks for confirmation in a dialog; its list's first item is clicked.
        Launcher.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0).performItemClick(null, 0, 0);
        returnTo(list, edit);
        assertNull(db().getReminder(r.title));
        assertEquals(1, ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount()); // the filler row
    }

    @Test
    public void reminderSwipedAwayFromTheListNeverRings() throws Exception {
        Activity list = openList();
        CommonUtils.Reminder r = add(list, R.string.reminders_repeat_never);
        // 30 minutes and one second before due; the row refreshes on its own, so the loop re-lays
        // out the list until the countdown reads 30 minutes.
        setClock(r.time - 30 * 60000L - 1000);
        ListView rows = list.findViewById(R.id.listView);
        String due = list.getString(R.string.reminders_count_timer) + " 30 " + list.getString(R.string.time_plural_minute);
        for (int i = 0; i < 25 && !due.equals(text(rows.getChildAt(0), R.id.countDownTime)); i++) {
            Thread.sleep(200);
            layout(list);
        }
        assertEquals(due, text(rows.getChildAt(0), R.id.countDownTime));
        assertEquals(list.getString(R.string.reminders_stats_upcoming), text(rows.getChildAt(0), R.id.stats));

        View row = rows.getChildAt(0);
        int w = row.getWidth(), y = row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // Each pair is an action and an x: a drag from 10 px inside the right edge leftward to 240
        // px, 230 px in all, at the row's vertical middle.
        int[][] moves = {{MotionEvent.ACTION_DOWN, w - 10}, {MotionEvent.ACTION_MOVE, w - 40}, {MotionEvent.ACTION_MOVE, w - 120},
                {MotionEvent.ACTION_MOVE, w - 240}, {MotionEvent.ACTION_UP, w - 240}};
        for (int[] move : moves) {
            // Each event is 100 ms after the last; after the up event the looper runs 500 ms so
            // the row can settle in its open state.
            rows.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, move[0], move[1], row.getTop() + y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(move[0] == MotionEvent.ACTION_UP ? 500 : 10));
        }
        assertEquals(UISwipeListLayout.SwipeStatus.Open, ((UISwipeListLayout) row.findViewById(R.id.slideRoot)).getStatus());
        row.findViewById(R.id.delete).performClick();
        assertNull(db().getReminder(r.title));
        assertEquals(1, rows.getAdapter().getCount());

        // Even after the clock moves past the old due time, no alert opens for the deleted
        // reminder.
        setClock(r.time + 1000);
        assertNull(awaitAlert());
    }

    @Test
    public void missedAlertOpensAllReminders() throws Exception {
        CommonUtils.Reminder r = add(openList(), R.string.reminders_repeat_never);
        setClock(r.time + 1000);
        Intent intent = awaitAlert();
        // The alert is opened only after the silence period and one more minute, so it shows the
        // missed form, where action1 reads "view all".
        setClock(r.time + ReminderPerformanceAct.DEFAULT_SILENCE_MS + 60000);
        openAlert(intent, R.string.reminders_view_all).findViewById(R.id.action1).performClick();
        idle();
        assertEquals(ReminderListAct.class.getName(), Launcher.nextStarted().getComponent().getClassName());
    }

    /** A first run: the service starts before storage is allowed; once allowed, a reminder rings. */
    @Test
    public void reminderRingsWhenStorageIsAllowedAfterTheServiceStarted() throws Exception {
        // Replaces the bound service with a new one created while storage is denied; tearDown then
        // uses this new instance.
        service.onDestroy();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(ReminderService.class).create().get();
        // Real time passes so the new service's loop runs once with storage refused before the
        // grant.
        Thread.sleep(500); // its loop has found storage refused
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CommonUtils.Reminder r = add(openList(), R.string.reminders_repeat_never);
        setClock(r.time + 1000);
        assertNotNull(awaitAlert());
    }

    @Test
    public void settingsAreSaved() throws Exception {
        Activity list = openList();
        list.findViewById(R.id.rightLayout).performClick();
        Activity settings = Launcher.open(Launcher.nextStarted());
        idle();
        // Vibration is on by default, and one tap on its row turns it off in the stored settings.
        assertTrue(ReminderPerformanceAct.ReminderSettings.isVibrate());
        settings.findViewById(R.id.vibrateLayout).performClick();
        idle();
        assertFalse(ReminderPerformanceAct.ReminderSettings.isVibrate());
    }

    @Test
    public void newRingtonesOfferedByTheServerAreDownloadedIntoTheRingtoneList() throws Exception {
        // Starts a local CloudServer on the app's server port, with its files under the cache dir;
        // the finally block stops it even when an assert fails.
        CloudServer server = CloudServer.start(new File(app.getCacheDir(), "cloud"), MamaMiaCommon.SERVER_PORT, 0);
        try {
            openList().findViewById(R.id.rightLayout).performClick();
            Activity settings = Launcher.open(Launcher.nextStarted());
            Dialog offer = null;
            // Waits up to about 5 s for the settings screen to show the server's download offer,
            // then accepts it.
            for (int i = 0; i < 50 && offer == null; i++) {
                Thread.sleep(100);
                idle();
                offer = ShadowDialog.getLatestDialog();
            }
            offer.findViewById(R.id.dialog_normal_yes).performClick();
            File chime = new File(MamaMiaCommon.ringtoneDir, "Chime.ogg");
            // Polls until the downloaded file exists in the ringtone dir; a missing or empty file
            // fails the length check.
            for (int i = 0; i < 50 && !chime.isFile(); i++) {
                Thread.sleep(100);
                idle();
            }
            assertTrue(chime.length() > 0);

            settings.findViewById(R.id.ringtoneLayout).performClick();
            idle();
            // The picker's first child is the list of ringtone names, which must now include the
            // name without its extension.
            ListView wheel = (ListView) ((UIPickerView) ShadowDialog.getLatestDialog().findViewById(R.id.pickView)).getChildAt(0);
            List<Object> names = new ArrayList<>();
            for (int i = 0; i < wheel.getAdapter().getCount(); i++)
                names.add(wheel.getAdapter().getItem(i));
            assertTrue(names.toString(), names.contains("Chime"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void keepLiveRestartsTheServicesOnBoot() {
        while (shadowOf(app).getNextStartedService() != null) ;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        // The boot receiver starts TimeTickerService first, then ReminderService.
        assertEquals(TimeTickerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ReminderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
