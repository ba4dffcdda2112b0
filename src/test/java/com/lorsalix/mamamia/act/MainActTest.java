/*
 * Robolectric tests drive MainAct, the main screen, through its day-grouped timeline, header
 * buttons, drawer menu, running-timer strip, coach marks and cloud sync rounds. They check the
 * screens it starts, the stored preferences and the database rows. next() follows the latest
 * start-for-result into a new screen, pauses the caller and records the pair in callers. back()
 * later closes that screen, hands its result to the caller and resumes it, so each next() is
 * paired with one back() on a finishing screen. setUp fixes today at local midnight for record
 * times, and tearDown does its sync shutdown only when a test started a CloudServer.
 */
package com.lorsalix.mamamia.act;

import static com.lorsalix.mamamia.Launcher.api;
import static com.lorsalix.mamamia.Launcher.await;
import static com.lorsalix.mamamia.Launcher.db;
import static com.lorsalix.mamamia.Launcher.idle;
import static com.lorsalix.mamamia.Launcher.menuEntry;
import static com.lorsalix.mamamia.Launcher.saveBaby;
import static com.lorsalix.mamamia.Launcher.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils.Record;
import com.lorsalix.mamamia.CommonUtils.RecordType;
import com.lorsalix.mamamia.Launcher;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.allergic.AllergicListAct;
import com.lorsalix.mamamia.act.contact.ContactListAct;
import com.lorsalix.mamamia.act.dailyGraph.DailyGraphAct;
import com.lorsalix.mamamia.act.growth.GrowthGraphAct;
import com.lorsalix.mamamia.act.pdfReport.ReportRequestAct;
import com.lorsalix.mamamia.act.photo.PhotoListAct;
import com.lorsalix.mamamia.act.record.LatestUpdatesAct;
import com.lorsalix.mamamia.act.record.RecordEditAct;
import com.lorsalix.mamamia.act.record.RecordFilterAct;
import com.lorsalix.mamamia.act.record.RecordListAct;
import com.lorsalix.mamamia.act.reminder.ReminderListAct;
import com.lorsalix.mamamia.act.settings.SettingAboutAct;
import com.lorsalix.mamamia.act.settings.SettingsFeedbackAct;
import com.lorsalix.mamamia.act.settings.SettingsLanguageAct;
import com.lorsalix.mamamia.act.settings.SettingsMeasAct;
import com.lorsalix.mamamia.act.settings.SettingsTickRemindAct;
import com.lorsalix.mamamia.act.summaryChart.SummaryChartListAct;
import com.lorsalix.mamamia.act.teeth.TeethEditAct;
import com.lorsalix.mamamia.act.userInfo.AccountInfoAct;
import com.lorsalix.mamamia.act.userInfo.AccountLogInAct;
import com.lorsalix.mamamia.act.userInfo.AccountMngAct;
import com.lorsalix.mamamia.act.userInfo.RegisterInfoAct;
import com.lorsalix.mamamia.act.userInfo.RegisterListAct;
import com.lorsalix.mamamia.server.CloudServer;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.MergeInfoManager;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.uiCustomVs.view.other.UserGuideView;
import com.lorsalix.mamamia.util.TagManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {

    /**
     * One hour in milliseconds; record times are built as multiples of it from today or from the
     * wall clock.
     */
    private static final long HOUR = 3600000L;
    /**
     * Phone number used as the account name for code request, registration and both sign-ins in
     * the sync test.
     */
    private static final String PHONE = "13800000001";
    /**
     * Local midnight of the current day in ms, set in setUp. A record at today + 60000 falls in
     * today's group, and one at today - 3 * HOUR falls in yesterday's.
     */
    private long today;
    /** screen -> {the screen that started it for a result, the request} */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    /**
     * Set only by the sync test; tearDown reads null here as nothing to shut down.
     */
    private CloudServer server;

    /**
     * Gives the cloud server a fresh folder for each test, removed afterwards by JUnit.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Launcher.serveBinds();
        Calendar c = Calendar.getInstance();
        // The six-argument set keeps the date and zeroes hour, minute and second but leaves the
        // milliseconds, so they are cleared on the next line.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTimeInMillis();
    }

    @After
    public void tearDown() throws Exception {
        // Tests without a server skip the whole shutdown.
        if (server == null) return;
        // Sync is disabled first so no new round starts, then the wait lets a running round end
        // before the pending flag is cleared, user data released and the server stopped under it.
        CloudSyncService.setSyncEnabled(false);
        await("sync rounds end", new Callable<Boolean>() {
            public Boolean call() {
                return !SyncManager.getInstance().isSyncRunning();
            }
        });
        CloudSyncService.setSyncPending(false);
        AppMain.getInstance().releaseUserData();
        server.stop();
        Launcher.unwatchConsole();
    }

    /**
     * Inserts a record with end time 0 for the given baby id. Taggable types get the "tag not set
     * yet" id as a string, and the inserted object is returned so tests can change and update it.
     */
    private static Record record(String babyId, String id, RecordType type, long start) {
        Record record = new Record(babyId, id, type, start, 0);
        if (record.isTaggable)
            record.tag = String.valueOf(TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId());
        db().insertRecord(record);
        return record;
    }

    /** The timeline as "r3|r1,r2": record ids by day group. */
    private static String timeline(MainAct main) {
        // A "|" goes before every group but the first and a "," before every child but the first.
        // An empty list gives "", and a group with no children still adds its "|".
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.listView)).getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            text.append(g == 0 ? "" : "|");
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                text.append(c == 0 ? "" : ",").append(((Record) adapter.getChild(g, c)).recordId);
        }
        return text.toString();
    }

    private static View row(MainAct main, int group, int child) {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listView);
        // Builds a fresh child view from the adapter with no view to reuse, rather than the one on
        // screen. Clicks and swipes go to that view's own listeners.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** Drags the row left slowly until its menu shows, then taps the menu. */
    private static void swipeOpenAndTapMenu(View row) {
        // Measuring and laying the row out at 480x120 gives it a size, so the touch coordinates
        // below fall inside it.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 480, 120);
        long t = SystemClock.uptimeMillis();
        // Press at x=400, drag left to 330, 260 and 200 (200 px in all), release, then press and
        // release at x=470 near the right edge.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 330}, {MotionEvent.ACTION_MOVE, 260},
                {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}, {MotionEvent.ACTION_DOWN, 470}, {MotionEvent.ACTION_UP, 470}};
        for (int[] move : moves) {
            // Arguments evaluate left to right, so downTime is the old t and eventTime is t + 200.
            // Each event comes 200 ms after the previous one, at y=60, the middle of the row.
            row.dispatchTouchEvent(MotionEvent.obtain(t, t += 200, move[0], move[1], 60, 0));
            // After each release the main looper runs 500 ms so the row can settle; after other
            // events it runs 10 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(move[0] == MotionEvent.ACTION_UP ? 500 : 10));
        }
    }

    /** Opens the screen the activity started for a result, pausing the activity as the system does. */
    private Activity next(Activity from) throws Exception {
        ShadowActivity.IntentForResult request;
        // Consumes queued results until one has a component or none are left. Intents without a
        // component are passed over.
        do request = shadowOf(from).getNextStartedActivityForResult();
        while (request != null && request.intent.getComponent() == null);   // the permission request
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), request);
        // The caller is paused before the new screen opens, as the system does when a screen
        // covers another.
        new Instrumentation().callActivityOnPause(from);
        Activity screen = Launcher.open(request.intent);
        // Remembers the caller and the request intent, which back() needs to route the result.
        callers.put(screen, new Object[]{from, request.intent});
        idle();
        return screen;
    }

    /** Closes a finished screen and hands its result to the one that started it, which resumes. */
    private void back(Activity screen) {
        // Only a finishing screen can be closed here; otherwise the assert names the screen's
        // class.
        assertTrue(screen.getClass().getSimpleName() + " finishes", screen.isFinishing());
        Object[] caller = callers.remove(screen);
        Activity from = (Activity) caller[0];
        Launcher.close(screen);
        // The result goes back with the original request intent, so the caller receives it for the
        // request it made.
        shadowOf(from).receiveResult((Intent) caller[1], shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The caller resumes only after receiving the result, the order the system uses.
        new Instrumentation().callActivityOnResume(from);
        idle();
    }

    private static String started(Activity activity) {
        // Pops the next started activity, so repeated calls see later starts; gives null when
        // nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is searched, and a dismissed one yields null, so tests can poll
        // for a dialog to appear.
        return dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
    }

    @Test
    public void timelineGroupsByDayNewestFirstFiltersOpensAndDeletes() throws Exception {
        startMain();
        saveBaby();
        // r0 is 120 days back, r1 and r2 fall yesterday, r3 and r4 today, and r5 belongs to
        // another baby and never shows.
        record("b1", "r0", RecordType.RECORD_DIAPER, today - 120 * 24 * HOUR);
        record("b1", "r1", RecordType.RECORD_DIAPER, today - 3 * HOUR);
        record("b1", "r2", RecordType.RECORD_DIAPER, today - 5 * HOUR);
        record("b1", "r3", RecordType.RECORD_BOTTLE, today + 60000);
        record("b1", "r4", RecordType.RECORD_SLEEP, today + 120000);
        record("other", "r5", RecordType.RECORD_DIAPER, today + 180000);
        // Works on a copy of the stored set of shown types and drops sleep, so r4 is filtered out
        // of the first timeline.
        Set<String> types = new HashSet<>(PreferenceStore.getInstance().getStringSet(RecordFilterAct.selectedIdsKey, new HashSet<String>()));
        types.remove(String.valueOf(R.string.record_sleep));
        PreferenceStore.getInstance().putStringSet(RecordFilterAct.selectedIdsKey, types);

        // A second start makes the screen read the records and filter just written.
        MainAct main = startMain();
        // Today holds r3, yesterday holds r1 (-3 h) before r2 (-5 h), newest first, then r0. Sleep
        // r4 is filtered and r5 is another baby's.
        assertEquals("r3|r1,r2|r0", timeline(main));

        // Row (1, 0) is r1; its swipe menu asks for confirmation with a title naming the record.
        swipeOpenAndTapMenu(row(main, 1, 0));
        assertEquals(String.format(main.getString(R.string.record_delete_alert), main.getString(R.string.record_txt)),
                ((TextView) dialogView(R.id.title)).getText().toString());
        dialogView(R.id.dialog_normal_yes).performClick();
        idle();
        assertNull(db().getRecord("r1"));
        assertEquals("r3|r2|r0", timeline(main));

        // The record's own screen deletes it and hands "delete" back.
        row(main, 1, 0).findViewById(R.id.content_view).performClick();
        // After r1 went, row (1, 0) is r2, and its content view opens its editor with the record
        // as an extra.
        Activity edit = next(main);
        assertEquals("r2", ((Record) edit.getIntent().getSerializableExtra("record")).recordId);
        // rightLayout asks to delete, the dialog confirms, and back() delivers the editor's result
        // so the timeline drops r2.
        edit.findViewById(R.id.rightLayout).performClick();
        dialogView(R.id.dialog_normal_yes).performClick();
        back(edit);
        assertEquals("r3|r0", timeline(main));

        // The filter kept on its own switch returns its default range, three months up to today.
        main.findViewById(R.id.rightLayoutI).performClick();
        // rightLayoutI on the main screen opens the record filter.
        Activity filter = next(main);
        assertTrue(filter instanceof RecordFilterAct);
        Launcher.layout(filter);
        // Reset, then leftLayout closes the filter so it finishes and returns.
        filter.findViewById(R.id.reopenResetLayout).performClick();
        filter.findViewById(R.id.leftLayout).performClick();
        back(filter);
        // The range is stored as "start-end" in milliseconds; the second part is the end.
        String[] range = PreferenceStore.getInstance().getString("RECORD_FILTER_TIME", "-1").split("-");
        // The end is truncated to whole seconds and compared with the midnight after today.
        assertEquals(today + 24 * HOUR, Long.parseLong(range[1]) / 1000 * 1000);   // to the next midnight
        // r0, 120 days back, falls outside the three months, and sleep r4 shows again after the
        // reset.
        assertEquals("r4,r3", timeline(main));
    }

    @Test
    public void headerOpensBabyAddFilterAndFinishesRunningTimers() throws Exception {
        MainAct main = startMain();
        main.findViewById(R.id.babyLayout).performClick();
        // With no baby saved, the baby header starts the baby registration screen.
        assertEquals(RegisterInfoAct.class.getName(), started(main));

        saveBaby();
        // A sleep started an hour ago and marked not done, with sleep listed among the running
        // types, gives one entry in the ongoing strip.
        Record going = record("b1", "r1", RecordType.RECORD_SLEEP, System.currentTimeMillis() - HOUR);
        going.isDone = false;
        db().updateRecord(going);
        PreferenceStore.getInstance().putStringSet(RecordEditAct.GOING_RECORD_TYPE_KEY,
                new HashSet<>(Arrays.asList(main.getString(R.string.record_sleep))));
        main = startMain();
        // After saveBaby the header shows the baby's name, and the same tap now opens the baby
        // list instead.
        assertEquals("Mia", ((TextView) main.findViewById(R.id.babyName)).getText().toString());
        main.findViewById(R.id.babyLayout).performClick();
        assertEquals(RegisterListAct.class.getName(), started(main));
        main.findViewById(R.id.rightLayout).performClick();
        assertEquals(RecordListAct.class.getName(), started(main));
        main.findViewById(R.id.rightLayoutI).performClick();
        assertEquals(RecordFilterAct.class.getName(), started(main));

        ViewGroup ongoing = (ViewGroup) main.findViewById(R.id.ongoingLayout);
        assertEquals(View.VISIBLE, ongoing.getVisibility());
        assertEquals(1, ongoing.getChildCount());
        String shown = ((TextView) ongoing.getChildAt(0)).getText().toString();
        // Advances the looper two minutes and the wall clock over a second, then checks that the
        // running text changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Thread.sleep(1200);
        idle();
        assertFalse(shown.equals(((TextView) ongoing.getChildAt(0)).getText().toString()));
        // Tapping the running entry opens its editor with endTick true, to end the timer.
        ongoing.getChildAt(0).performClick();
        Intent finish = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordEditAct.class.getName(), finish.getComponent().getClassName());
        assertEquals("r1", ((Record) finish.getSerializableExtra("record")).recordId);
        assertTrue(finish.getBooleanExtra("endTick", false));
    }

    @Test
    public void drawerOpensEveryScreen() throws Exception {
        MainAct main = startMain();
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.menuList);
        boolean signIn = false;
        // Without an account, at least one drawer entry leads to sign-in. started() pops one start
        // per click, and entries that start nothing give null.
        for (int i = 0; i < menu.getChildCount(); i++) {
            menu.getChildAt(i).performClick();
            signIn |= AccountLogInAct.class.getName().equals(started(main));
        }
        assertTrue(signIn);

        // With an account set, a new start rebuilds the drawer with the signed-in entries.
        PreferenceStore.getInstance().putString("SETTING_KEY_CUR_ACCOUNT", "a@b.c");
        main = startMain();
        menu = (ViewGroup) main.findViewById(R.id.menuList);
        Set<String> opened = new HashSet<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            menu.getChildAt(i).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            // Entries that start nothing are skipped.
            if (intent == null) continue;
            opened.add(intent.getComponent().getClassName());
            // The daily graph must get a non-empty ids array, and latest updates must get its
            // records extra.
            if (intent.getComponent().getClassName().equals(DailyGraphAct.class.getName()))
                assertTrue(intent.getIntArrayExtra("ids").length > 0);
            if (intent.getComponent().getClassName().equals(LatestUpdatesAct.class.getName()))
                assertNotNull(intent.getSerializableExtra("records"));
        }
        // Each of these eighteen screens has to be started by some drawer entry.
        for (Class<?> screen : Arrays.asList(AccountInfoAct.class, AccountMngAct.class, AllergicListAct.class,
                ContactListAct.class, DailyGraphAct.class, GrowthGraphAct.class, LatestUpdatesAct.class, PhotoListAct.class,
                RegisterListAct.class, ReportRequestAct.class, ReminderListAct.class, SettingAboutAct.class,
                SettingsFeedbackAct.class, SettingsTickRemindAct.class, SettingsMeasAct.class, SettingsLanguageAct.class,
                SummaryChartListAct.class, TeethEditAct.class))
            assertTrue(screen.getSimpleName(), opened.contains(screen.getName()));

    }

    /** With the user data let go, as while an account changes, the contact and allergy lists still open. */
    @Test
    public void contactAndAllergyListsOpenWithoutUserData() throws Exception {
        // User data is released first, as during an account change. Each list must still have at
        // least one row once laid out.
        AppMain.getInstance().releaseUserData();
        for (Class<?> screen : Arrays.asList(ContactListAct.class, AllergicListAct.class)) {
            Activity list = Launcher.open(new Intent(RuntimeEnvironment.getApplication(), screen));
            Launcher.layout(list);
            assertTrue(screen.getSimpleName(), ((ListView) list.findViewById(R.id.listView)).getChildCount() > 0);
            Launcher.close(list);
        }
    }

    @Test
    public void savedRecordJoinsTheFilterAndChangedUnitsShowInTheRunningTimeline() throws Exception {
        startMain();
        saveBaby();
        // A bottle of 120 and a filter showing only bottles give a timeline of just r1.
        Record bottle = record("b1", "r1", RecordType.RECORD_BOTTLE, today + 60000);
        bottle.value = 120;
        db().updateRecord(bottle);
        PreferenceStore.getInstance().putStringSet(RecordFilterAct.selectedIdsKey,
                new HashSet<>(Arrays.asList(String.valueOf(R.string.record_bottle))));
        MainAct main = startMain();
        assertEquals("r1", timeline(main));

        // A diaper added through the record grid, though the filter hides diapers, joins the filter.
        main.findViewById(R.id.rightLayout).performClick();
        Activity grid = next(main);
        GridView cells = (GridView) grid.findViewById(R.id.gridView);
        for (int i = 0; i < cells.getAdapter().getCount(); i++)
            if (Integer.valueOf(R.string.record_diaper).equals(cells.getAdapter().getItem(i)))
                cells.performItemClick(null, i, i);
        Activity edit = next(grid);
        // leftLayout saves. The editor closes first and hands its result to the grid, which then
        // finishes and returns to main.
        edit.findViewById(R.id.leftLayout).performClick();
        back(edit);
        back(grid);
        // The new diaper is the newest record, so it is child (0, 0) of today's group.
        String added = ((Record) ((ExpandableListView) main.findViewById(R.id.listView)).getExpandableListAdapter().getChild(0, 0)).recordId;
        assertEquals(RecordType.RECORD_DIAPER, db().getRecord(added).type);
        assertEquals(added + ",r1", timeline(main));

        // The bottle row's description starts with its value in the first liquid unit.
        String ml = ((TextView) row(main, 0, 1).findViewById(R.id.desc)).getText().toString();
        // leftLayout opens the drawer, whose measurement entry opens the units screen.
        main.findViewById(R.id.leftLayout).performClick();
        menuEntry(main, R.string.settings_meas).performClick();
        Activity meas = next(main);
        Launcher.layout(meas);
        ListView units = (ListView) meas.findViewById(R.id.listView);
        // Finds the row whose label reads the liquid-food unit and picks its second radio button.
        for (int i = 0; i < units.getChildCount(); i++)
            for (TextView label : Launcher.views(units.getChildAt(i), TextView.class))
                if (label.getText().toString().equals(meas.getString(R.string.meas_liquid_food)))
                    units.getChildAt(i).findViewById(R.id.radioII).performClick();
        meas.findViewById(R.id.leftLayout).performClick();
        back(meas);
        String oz = ((TextView) row(main, 0, 1).findViewById(R.id.desc)).getText().toString();
        // The same running timeline now shows the bottle as 4.2 instead of 120.
        assertTrue(ml + " -> " + oz, ml.startsWith("120 ") && oz.startsWith("4.2 "));
    }

    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // Drains every started service, so a later call sees only services started since this one.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            names.add(intent.getComponent().getClassName());
        return names;
    }

    @Test
    public void startUpStartsServicesAndAsksPermissionAndAnAccountStartsTheSync() throws Exception {
        MainAct main = startMain();
        // The first start, without an account, starts the ticker and reminder services but not
        // cloud sync.
        List<String> services = startedServices();
        assertTrue(services.toString(), services.containsAll(Arrays.asList(TimeTickerService.class.getName(), ReminderService.class.getName())));
        assertFalse(services.contains(CloudSyncService.class.getName()));
        assertTrue(ReminderService.isReady());

        // The first permission asked for is external storage write.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        PreferenceStore.getInstance().putString("SETTING_KEY_CUR_ACCOUNT", "a@b.c");
        startMain();
        // The earlier services were drained, so this list holds only those started by the start
        // with an account.
        services = startedServices();
        assertTrue(services.toString(), services.containsAll(Arrays.asList(CloudSyncService.class.getName(), PictureSyncService.class.getName())));
    }

    /** Runs sync rounds until this device's journal is uploaded. */
    private static void uploaded() throws Exception {
        // Each poll sets sync pending to trigger another round. It ends when the merge journal
        // holds no records for this database.
        await("the journal uploaded", new Callable<Boolean>() {
            public Boolean call() {
                CloudSyncService.setSyncPending(true);
                return MergeInfoManager.getInstance().getRecordCount(db()) == 0;
            }
        });
    }

    /** The same account on another device: its own data folder. */
    private static void device(String dir) {
        // Releases the first device's data before pointing the user and photo folders at the new
        // one. db() is then called with the new folder in place, and its result is dropped.
        AppMain.getInstance().releaseUserData();
        MamaMiaCommon.currentUserDir = dir;
        MamaMiaCommon.babyPhotoDir = dir + "Photos/";
        db();
    }

    @Test
    public void syncRoundsReloadTheTimelineFlagAnotherScreenAndReportAnInvalidAccount() throws Exception {
        // Console watching started here is ended in tearDown.
        Launcher.watchConsole();
        // Sets the field tearDown checks, so the sync shutdown runs after this test.
        server = CloudServer.start(tmp.newFolder("cloud"), MamaMiaCommon.SERVER_PORT, CloudServer.DEFAULT_UDP_PORT);
        api("getauthenticationcode", "{\"phoneno\":\"" + PHONE + "\"}", null);
        // Registration with the code the server sent for this phone must answer 1000.
        assertEquals(1000, api("register", "{\"phoneno\":\"" + PHONE + "\",\"code\":\"" + Launcher.smsCode(PHONE)
                + "\",\"pwd\":\"secret1\"}", null).getInt("code"));
        Robolectric.buildService(CloudSyncService.class).create();
        final MainAct main = startMain();
        main.findViewById(R.id.leftLayout).performClick();
        menuEntry(main, R.string.account_sign_in).performClick();
        // The drawer's sign-in entry opens login. Typing both fields and tapping logIn must finish
        // it before back() can close it.
        final Activity login = next(main);
        Launcher.type(login, R.id.edit1, PHONE);
        Launcher.type(login, R.id.edit2, "secret1");
        login.findViewById(R.id.logIn).performClick();
        await("signed in", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        back(login);
        // Keeps the first device's folder so the test can return to it later.
        String first = MamaMiaCommon.currentUserDir;
        saveBaby();
        record("b1", "r1", RecordType.RECORD_DIAPER, System.currentTimeMillis());
        uploaded();

        // A second device with no data yet: pulling the empty timeline runs a round that brings r1.
        device(MamaMiaCommon.appDir + "device2/");
        // Waits for rounds started by the sign-in to end before pulling the timeline.
        await("rounds end", new Callable<Boolean>() {
            public Boolean call() {
                return !CloudSyncService.isSyncing();
            }
        });
        View list = main.findViewById(R.id.listView);
        long now = SystemClock.uptimeMillis();
        // A pull-down drag from y=10 to y=400 over 300 ms on the list; the loading view then shows
        // the sync text.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 50, 400, 0));
        assertEquals(main.getString(R.string.load_sync), loadingText(main));
        // Each poll triggers a round until r1 arrives; after that the loading view is hidden.
        await("r1 arrives", new Callable<Boolean>() {
            public Boolean call() {
                CloudSyncService.setSyncPending(true);
                return timeline(main).equals("r1");
            }
        });
        assertNull(loadingText(main));

        // r2 from the second device reaches the first while another screen is on top.
        record("b1", "r2", RecordType.RECORD_DIAPER, System.currentTimeMillis() + 1000);
        uploaded();
        // Back on the first device, About is opened so main is covered when r2 arrives.
        device(first);
        main.findViewById(R.id.leftLayout).performClick();
        menuEntry(main, R.string.main_menu_about).performClick();
        Activity about = next(main);
        // Rounds run until the cloudDataDifferent flag is set.
        await("the cloud data flagged", new Callable<Boolean>() {
            public Boolean call() {
                CloudSyncService.setSyncPending(true);
                return PreferenceStore.getInstance().getBoolean("cloudDataDifferent", false);
            }
        });
        idle();
        // main's timeline already shows r2 while About is on top; once main resumes, the flag is
        // cleared.
        assertEquals("r2,r1", timeline(main));
        about.finish();
        back(about);
        assertFalse(PreferenceStore.getInstance().getBoolean("cloudDataDifferent", false));

        // A token the server no longer takes fails the next round with the account dialog.
        PreferenceStore.getInstance().putString(PreferenceStore.getTokenKey(PHONE), "stale");
        await("the account dialog", new Callable<Boolean>() {
            public Boolean call() {
                CloudSyncService.setSyncPending(true);
                View title = dialogView(R.id.title);
                return title != null && ((TextView) title).getText().toString().equals(main.getString(R.string.account_invalid_alert));
            }
        });
        // Its sign-in offers the account that failed, whose password then signs in again.
        while (shadowOf(main).getNextStartedActivity() != null) ;
        dialogView(R.id.action).performClick();
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(PHONE, again.getStringExtra("validAccount"));
        // The sign-in screen is opened directly, not through next(), so it has no entry in
        // callers.
        final Activity relogin = Launcher.open(again);
        Launcher.type(relogin, R.id.edit1, PHONE);
        Launcher.type(relogin, R.id.edit2, "secret1");
        relogin.findViewById(R.id.logIn).performClick();
        await("signed in again", new Callable<Boolean>() {
            public Boolean call() {
                return relogin.isFinishing();
            }
        });
    }

    private static String loadingText(MainAct main) {
        // Reads the first TextView child of the loading view. Gives its text only while the view
        // is visible, and null when it is hidden or has no TextView.
        ViewGroup loading = (ViewGroup) main.findViewById(R.id.loadingView);
        for (int i = 0; i < loading.getChildCount(); i++)
            if (loading.getChildAt(i) instanceof TextView)
                return loading.getVisibility() == View.VISIBLE ? ((TextView) loading.getChildAt(i)).getText().toString() : null;
        return null;
    }

    @Test
    public void recordFromTheTickerPopupOpensItToBeEnded() throws Exception {
        MainAct main = startMain();
        saveBaby();
        Record going = record("b1", "r1", RecordType.RECORD_SLEEP, System.currentTimeMillis() - HOUR);
        // A MainAct opened with a record extra at once starts that record's editor, with endTick
        // and the sleep title.
        Activity again = Launcher.open(new Intent(main, MainAct.class).putExtra("record", going));
        Intent edit = shadowOf(again).getNextStartedActivity();
        assertEquals(RecordEditAct.class.getName(), edit.getComponent().getClassName());
        assertEquals("r1", ((Record) edit.getSerializableExtra("record")).recordId);
        assertTrue(edit.getBooleanExtra("endTick", false));
        assertEquals(R.string.record_sleep, edit.getIntExtra("titleStrId", -1));

        // A running main given the same extra through onNewIntent does the same and stays open.
        main.onNewIntent(new Intent(main, MainAct.class).putExtra("record", going));
        edit = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordEditAct.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("endTick", false));
        assertFalse(main.isFinishing());
    }

    /** The coach mark now on screen, or null. */
    private static UserGuideView guide(Activity activity) {
        // The looper runs two seconds first so marks shown after a delay appear. Only direct
        // children of the content view are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof UserGuideView)
                return (UserGuideView) content.getChildAt(i);
        return null;
    }

    private static void tapGuide(MainAct main, UserGuideView guide, int viewId) {
        // Taps the centre of the rect main reports for the view, with a 50 ms press, then lets the
        // looper run a second.
        android.graphics.Rect rect = main.getGuideRect(viewId);
        long now = SystemClock.uptimeMillis();
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void coachMarksShowOncePerView() throws Exception {
        MainAct main = startMain();
        // The first start shows the add-button mark. Tapping its target clears it and stores it as
        // shown.
        UserGuideView add = guide(main);
        assertNotNull(add);
        tapGuide(main, add, R.id.rightLayout);
        assertNull(guide(main));
        assertTrue(main.isGuideShown(main.buildGuideKey(R.id.rightLayout)));

        main = startMain();
        // The next start shows the menu mark instead, and a third start shows none.
        UserGuideView menu = guide(main);
        assertNotNull(menu);
        tapGuide(main, menu, R.id.leftLayout);
        assertTrue(main.isGuideShown(main.buildGuideKey(R.id.leftLayout)));

        assertNull(guide(startMain()));
    }
}
