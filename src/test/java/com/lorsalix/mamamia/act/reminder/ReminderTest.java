package com.lorsalix.mamamia.act.reminder;

import static com.lorsalix.mamamia.Launcher.babyId;
import static com.lorsalix.mamamia.Launcher.db;
import static com.lorsalix.mamamia.Launcher.idle;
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
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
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
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The reminder jobs from the main screen's drawer; the app's own clock is Robolectric's (instrumented). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lorsalix.mamamia")
public class ReminderTest {

    private static final long WEEK = 7 * 24 * 3600 * 1000L;

    private Application app;
    private Activity main;
    private ReminderService service;

    @Before
    public void setUp() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the app is in front, so the alert opens straight into a new task
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainAct.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Launcher.serveBinds();
        main = Launcher.startMain();
        app.bindService(new Intent(app, ReminderService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((ReminderService.ReminderBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
    }

    @After
    public void tearDown() {
        for (CommonUtils.Reminder r : db().getReminders(babyId()))
            service.removeReminder(r.title);
        service.onDestroy();
    }

    private static void setClock(long millis) {
        SystemClock.setCurrentTimeMillis(millis);
    }

    /** Drawer → "Reminders". */
    private Activity openList() throws Exception {
        menuEntry(main, R.string.reminders).performClick();
        Activity list = Launcher.open(Launcher.nextStarted());
        idle();
        return list;
    }

    /** List "+" → record type grid (reminder mode) → editor: the repeat row, then apply; the time is the editor's default. */
    private CommonUtils.Reminder add(Activity list, int repeatLabel) throws Exception {
        list.findViewById(R.id.add).performClick();
        Intent types = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(0, types.getIntExtra("action", -1));
        Activity grid = Launcher.open(types);
        ((GridView) grid.findViewById(R.id.gridView)).performItemClick(null, 0, 0);
        Intent editIntent = shadowOf(grid).getNextStartedActivityForResult().intent;
        Activity edit = Launcher.open(editIntent);
        idle();
        ListView repeats = edit.findViewById(R.id.listView);
        for (int i = 0; i < repeats.getAdapter().getCount(); i++)
            if ((Integer) repeats.getAdapter().getItem(i) == repeatLabel)
                repeats.getAdapter().getView(i, null, repeats).performClick();
        edit.findViewById(R.id.rightLayout).performClick();
        String id = shadowOf(edit).getResultIntent().getStringExtra("objId");
        shadowOf(grid).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(list).receiveResult(types, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        while (Launcher.nextStarted() != null) ;
        CommonUtils.Reminder reminder = db().getReminder(id);
        assertNotNull(reminder);
        return reminder;
    }

    /** The next ReminderNotifyAct the service opens within ~5 s (its loop ticks every second), or null. */
    private static Intent awaitAlert() throws InterruptedException {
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
        for (int i = 0; i < 25 && !action1.getText().toString().equals(alert.getString(action1Text)); i++) {
            Thread.sleep(200);
            idle();
        }
        assertEquals(alert.getString(action1Text), action1.getText().toString());
        return alert;
    }

    @Test
    public void dailyReminderRingsOnceIsSnoozedAndRingsAgain() throws Exception {
        Activity list = openList();
        CommonUtils.Reminder r = add(list, R.string.reminders_repeat_every_day);
        assertEquals(CommonUtils.RepeatType.EVERY_DAY, r.repeat.getType());
        assertNull(awaitAlert());

        setClock(r.time + 1000);
        Intent alert = awaitAlert();
        assertNotNull(alert);
        assertEquals(r.title, ((CommonUtils.Reminder) alert.getSerializableExtra("reminder")).title);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertNull(awaitAlert()); // one at a time, once

        openAlert(alert, R.string.notify_snooze).findViewById(R.id.action1).performClick();
        idle();
        assertEquals(ReminderService.ReminderStatus.ON_SNOOZING, service.getStatus(r));
        assertNull(awaitAlert());

        setClock(ShadowSystem.currentTimeMillis() + ReminderPerformanceAct.DEFAULT_SNOOZE_MS);
        assertNotNull(awaitAlert());
    }

    @Test
    public void weeklyReminderDismissedMovesOnAWeek() throws Exception {
        CommonUtils.Reminder r = add(openList(), R.string.reminders_repeat_every_week);
        setClock(r.time + 1000);
        Activity alert = openAlert(awaitAlert(), R.string.notify_snooze);
        // the system keeps a receiver's identical filter once; Robolectric keeps each registration
        BroadcastReceiver receiver = null;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.intentFilter.hasAction(ReminderService.DISMISS_ACTION_PREFIX + r.title))
                receiver = w.broadcastReceiver;
        service.unregisterReceiver(receiver);
        service.registerReceiver(receiver, new IntentFilter(ReminderService.DISMISS_ACTION_PREFIX + r.title));
        alert.findViewById(R.id.action2).performClick();
        idle();
        assertEquals(r.time + WEEK, db().getReminder(r.title).time);
    }

    @Test
    public void reminderDeletedFromTheListNeverRings() throws Exception {
        Activity list = openList();
        CommonUtils.Reminder r = add(list, R.string.reminders_repeat_never);
        ListView rows = list.findViewById(R.id.listView);
        assertEquals(2, rows.getAdapter().getCount()); // the reminder and the filler row
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.delete).performClick();
        assertNull(db().getReminder(r.title));
        assertEquals(1, rows.getAdapter().getCount());

        setClock(r.time + 1000);
        assertNull(awaitAlert());
    }

    @Test
    public void missedAlertOpensAllReminders() throws Exception {
        CommonUtils.Reminder r = add(openList(), R.string.reminders_repeat_never);
        setClock(r.time + 1000);
        Intent intent = awaitAlert();
        setClock(r.time + ReminderPerformanceAct.DEFAULT_SILENCE_MS + 60000);
        openAlert(intent, R.string.reminders_view_all).findViewById(R.id.action1).performClick();
        idle();
        assertEquals(ReminderListAct.class.getName(), Launcher.nextStarted().getComponent().getClassName());
    }

    @Test
    public void settingsAreSaved() throws Exception {
        Activity list = openList();
        list.findViewById(R.id.rightLayout).performClick();
        Activity settings = Launcher.open(Launcher.nextStarted());
        idle();
        assertTrue(ReminderPerformanceAct.ReminderSettings.isVibrate());
        settings.findViewById(R.id.vibrateLayout).performClick();
        idle();
        assertFalse(ReminderPerformanceAct.ReminderSettings.isVibrate());
    }

    @Test
    public void newRingtonesOfferedByTheServerAreDownloadedIntoTheRingtoneList() throws Exception {
        CloudServer server = CloudServer.start(new File(app.getCacheDir(), "cloud"), MamaMiaCommon.SERVER_PORT, 0);
        try {
            openList().findViewById(R.id.rightLayout).performClick();
            Activity settings = Launcher.open(Launcher.nextStarted());
            Dialog offer = null;
            for (int i = 0; i < 50 && offer == null; i++) {
                Thread.sleep(100);
                idle();
                offer = ShadowDialog.getLatestDialog();
            }
            offer.findViewById(R.id.dialog_normal_yes).performClick();
            File chime = new File(MamaMiaCommon.ringtoneDir, "Chime.ogg");
            for (int i = 0; i < 50 && !chime.isFile(); i++) {
                Thread.sleep(100);
                idle();
            }
            assertTrue(chime.length() > 0);

            settings.findViewById(R.id.ringtoneLayout).performClick();
            idle();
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
        assertEquals(TimeTickerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ReminderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
