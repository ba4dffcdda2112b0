package com.lorsalix.mamamia.act;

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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorsalix.mamamia.CommonUtils.Record;
import com.lorsalix.mamamia.CommonUtils.RecordType;
import com.lorsalix.mamamia.Launcher;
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
import com.lorsalix.mamamia.listener.SyncProgressListener;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.uiCustomVs.view.other.UserGuideView;
import com.lorsalix.mamamia.util.TagManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {

    private static final long HOUR = 3600000L;
    private long today;

    @Before
    public void setUp() {
        Launcher.serveBinds();
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTimeInMillis();
    }

    private static Record record(String babyId, String id, RecordType type, long start) {
        Record record = new Record(babyId, id, type, start, 0);
        if (record.isTaggable)
            record.tag = String.valueOf(TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId());
        db().insertRecord(record);
        return record;
    }

    /** The timeline as "r3|r1,r2": record ids by day group. */
    private static String timeline(MainAct main) {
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
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** Drags the row left slowly until its menu shows, then taps the menu. */
    private static void swipeOpenAndTapMenu(View row) {
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 480, 120);
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 330}, {MotionEvent.ACTION_MOVE, 260},
                {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}, {MotionEvent.ACTION_DOWN, 470}, {MotionEvent.ACTION_UP, 470}};
        for (int[] move : moves) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t += 200, move[0], move[1], 60, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(move[0] == MotionEvent.ACTION_UP ? 500 : 10));
        }
    }

    /** Hands the started screen's result back, then resumes MainAct as the system does. */
    private static Intent answer(MainAct main, int resultCode, Intent data) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        main.onPause();
        shadowOf(main).receiveResult(request, resultCode, data);
        main.onResume();
        idle();
        return request;
    }

    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
    }

    @Test
    public void timelineGroupsByDayNewestFirstFiltersOpensAndSwipeDeletes() throws Exception {
        startMain();
        saveBaby();
        record("b1", "r1", RecordType.RECORD_DIAPER, today - 3 * HOUR);
        record("b1", "r2", RecordType.RECORD_DIAPER, today - 5 * HOUR);
        record("b1", "r3", RecordType.RECORD_BOTTLE, today + 60000);
        record("b1", "r4", RecordType.RECORD_SLEEP, today + 120000);
        record("other", "r5", RecordType.RECORD_DIAPER, today + 180000);
        Set<String> types = new HashSet<>(PreferenceStore.getInstance().getStringSet(RecordFilterAct.selectedIdsKey, new HashSet<String>()));
        types.remove(String.valueOf(R.string.record_sleep));
        PreferenceStore.getInstance().putStringSet(RecordFilterAct.selectedIdsKey, types);

        MainAct main = startMain();
        assertEquals("r3|r1,r2", timeline(main));

        row(main, 1, 0).findViewById(R.id.content_view).performClick();
        Intent edit = answer(main, Activity.RESULT_CANCELED, null);
        assertEquals(RecordEditAct.class.getName(), edit.getComponent().getClassName());
        assertEquals("r1", ((Record) edit.getSerializableExtra("record")).recordId);

        swipeOpenAndTapMenu(row(main, 1, 1));
        dialogView(R.id.dialog_normal_yes).performClick();
        idle();
        assertNull(db().getRecord("r2"));
        assertEquals("r3|r1", timeline(main));

        main.findViewById(R.id.rightLayoutI).performClick();
        Intent filter = answer(main, Activity.RESULT_OK, new Intent().putExtra("filterTime", new long[]{today - 24 * HOUR, today}));
        assertEquals(RecordFilterAct.class.getName(), filter.getComponent().getClassName());
        assertEquals("r1", timeline(main));
    }

    @Test
    public void headerOpensBabyAddFilterAndFinishesRunningTimers() throws Exception {
        MainAct main = startMain();
        main.findViewById(R.id.babyLayout).performClick();
        assertEquals(RegisterInfoAct.class.getName(), started(main));

        saveBaby();
        Record going = record("b1", "r1", RecordType.RECORD_SLEEP, System.currentTimeMillis() - HOUR);
        going.isDone = false;
        db().updateRecord(going);
        PreferenceStore.getInstance().putStringSet(RecordEditAct.GOING_RECORD_TYPE_KEY,
                new HashSet<>(Arrays.asList(main.getString(R.string.record_sleep))));
        main = startMain();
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Thread.sleep(1200);
        idle();
        assertFalse(shown.equals(((TextView) ongoing.getChildAt(0)).getText().toString()));
        ongoing.getChildAt(0).performClick();
        Intent finish = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordEditAct.class.getName(), finish.getComponent().getClassName());
        assertEquals("r1", ((Record) finish.getSerializableExtra("record")).recordId);
        assertTrue(finish.getBooleanExtra("endTick", false));
    }

    @Test
    public void drawerOpensEveryScreenAndThePickedThemeRestarts() throws Exception {
        MainAct main = startMain();
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.menuList);
        boolean signIn = false;
        for (int i = 0; i < menu.getChildCount(); i++) {
            menu.getChildAt(i).performClick();
            signIn |= AccountLogInAct.class.getName().equals(started(main));
        }
        assertTrue(signIn);

        PreferenceStore.getInstance().putString("SETTING_KEY_CUR_ACCOUNT", "a@b.c");
        main = startMain();
        menu = (ViewGroup) main.findViewById(R.id.menuList);
        Set<String> opened = new HashSet<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            menu.getChildAt(i).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            if (intent == null) continue;
            opened.add(intent.getComponent().getClassName());
            if (intent.getComponent().getClassName().equals(DailyGraphAct.class.getName()))
                assertTrue(intent.getIntArrayExtra("ids").length > 0);
            if (intent.getComponent().getClassName().equals(LatestUpdatesAct.class.getName()))
                assertNotNull(intent.getSerializableExtra("records"));
        }
        for (Class<?> screen : Arrays.asList(AccountInfoAct.class, AccountMngAct.class, AllergicListAct.class,
                ContactListAct.class, DailyGraphAct.class, GrowthGraphAct.class, LatestUpdatesAct.class, PhotoListAct.class,
                RegisterListAct.class, ReportRequestAct.class, ReminderListAct.class, SettingAboutAct.class,
                SettingsFeedbackAct.class, SettingsTickRemindAct.class, SettingsMeasAct.class, SettingsLanguageAct.class,
                SummaryChartListAct.class, TeethEditAct.class))
            assertTrue(screen.getSimpleName(), opened.contains(screen.getName()));

        // The one entry that opens no screen shows the theme picker.
        ((RadioGroup) dialogView(R.id.themeGroup)).check(R.id.themeBlue);
        idle();
        assertEquals(R.style.AppThemeBlue, PreferenceStore.getInstance().getInt("THEME_ID", -1));
        assertTrue(main.isChangingConfigurations());
    }

    @Test
    public void resultsOfRecordSummaryAndAccountScreensUpdateTheScreen() throws Exception {
        MainAct main = startMain();
        saveBaby();
        PreferenceStore.getInstance().putStringSet(RecordFilterAct.selectedIdsKey, new HashSet<String>());
        main = startMain();

        main.findViewById(R.id.rightLayout).performClick();
        Record saved = record("b1", "r1", RecordType.RECORD_DIAPER, System.currentTimeMillis());
        answer(main, Activity.RESULT_OK, new Intent().putExtra("record", saved).putExtra("delete", false)
                .putExtra("recordType", saved.type).putExtra("packRecordToFilter", true));
        assertEquals("r1", timeline(main));

        main.findViewById(R.id.leftLayout).performClick();
        menuEntry(main, R.string.main_menu_summary_chart).performClick();
        answer(main, Activity.RESULT_OK, new Intent().putExtra("recordStrId", R.string.record_diaper));
        TextView summary = (TextView) main.findViewById(R.id.summaryText);
        assertEquals(View.VISIBLE, summary.getVisibility());
        assertEquals(String.format(main.getString(R.string.main_summary_today_fmt), RecordType.RECORD_DIAPER.getLabel(main), 1),
                summary.getText().toString());

        menuEntry(main, R.string.account_sign_in).performClick();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        PreferenceStore.getInstance().putString("SETTING_KEY_CUR_ACCOUNT", "a@b.c");
        answer(main, Activity.RESULT_OK, new Intent().putExtra(AccountLogInAct.RESULT_LOGIN_OK_KEY, true).putExtra("account", "a@b.c"));
        assertTrue(startedServices().contains(CloudSyncService.class.getName()));
    }

    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            names.add(intent.getComponent().getClassName());
        return names;
    }

    @Test
    public void startUpStartsServicesAsksPermissionAndWiresSyncForAnAccount() throws Exception {
        MainAct main = startMain();
        List<String> services = startedServices();
        assertTrue(services.toString(), services.containsAll(Arrays.asList(TimeTickerService.class.getName(), ReminderService.class.getName())));
        assertFalse(services.contains(CloudSyncService.class.getName()));
        assertTrue(ReminderService.isReady());

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(dialogView(R.id.setting));

        saveBaby();
        PreferenceStore.getInstance().putString("SETTING_KEY_CUR_ACCOUNT", "a@b.c");
        main = startMain();
        services = startedServices();
        assertTrue(services.toString(), services.containsAll(Arrays.asList(CloudSyncService.class.getName(), PictureSyncService.class.getName())));

        assertEquals(main.getString(R.string.load_empty), loadingText(main));
        View list = main.findViewById(R.id.listView);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 50, 400, 0));
        assertEquals(main.getString(R.string.load_sync), loadingText(main));
        Field progress = SyncManager.class.getDeclaredField("progressListener");
        progress.setAccessible(true);
        ((SyncProgressListener) progress.get(SyncManager.getInstance())).onStepFinished(1, 2);
        idle();
        assertEquals(main.getString(R.string.load_failed), loadingText(main));

        record("b1", "r1", RecordType.RECORD_DIAPER, System.currentTimeMillis());
        sync("notifyComplete");
        assertEquals("r1", timeline(main));
        sync("notifyFailure", true);
        TextView title = (TextView) dialogView(R.id.title);
        assertNotNull(title);
        assertEquals(main.getString(R.string.account_invalid_alert), title.getText().toString());
    }

    private static String loadingText(MainAct main) {
        ViewGroup loading = (ViewGroup) main.findViewById(R.id.loadingView);
        for (int i = 0; i < loading.getChildCount(); i++)
            if (loading.getChildAt(i) instanceof TextView)
                return loading.getVisibility() == View.VISIBLE ? ((TextView) loading.getChildAt(i)).getText().toString() : null;
        return null;
    }

    private static void sync(String event, Object... args) throws Exception {
        Class<?>[] types = args.length == 0 ? new Class<?>[0] : new Class<?>[]{boolean.class};
        Method method = SyncManager.class.getDeclaredMethod(event, types);
        method.setAccessible(true);
        method.invoke(SyncManager.getInstance(), args);
        idle();
    }

    @Test
    public void restartNoticeAndCloudDataDifferenceReloadAndClearTheFlag() throws Exception {
        MainAct main = startMain();
        saveBaby();
        record("b1", "r1", RecordType.RECORD_DIAPER, System.currentTimeMillis());
        MainAct.mainListener.notifyRestart();
        idle();
        assertEquals("r1", timeline(main));

        record("b1", "r2", RecordType.RECORD_DIAPER, System.currentTimeMillis() + 1000);
        PreferenceStore.getInstance().putBoolean("cloudDataDifferent", true);
        main.onDataDifferent();
        idle();
        assertEquals("r2,r1", timeline(main));
        assertFalse(PreferenceStore.getInstance().getBoolean("cloudDataDifferent", false));

        record("b1", "r3", RecordType.RECORD_DIAPER, System.currentTimeMillis() + 2000);
        PreferenceStore.getInstance().putBoolean("cloudDataDifferent", true);
        main.onPause();
        main.onResume();
        idle();
        assertEquals("r3,r2,r1", timeline(main));
        assertFalse(PreferenceStore.getInstance().getBoolean("cloudDataDifferent", false));

        // The ticker notification's plain intent restarts MainAct; the old instance goes last.
        main.onNewIntent(new Intent(main, MainAct.class));
        MainAct fresh = (MainAct) Launcher.open(shadowOf(main).getNextStartedActivity());
        main.onDestroy();
        record("b1", "r4", RecordType.RECORD_DIAPER, System.currentTimeMillis() + 3000);
        MainAct.mainListener.notifyRestart();
        idle();
        assertEquals("r4,r3,r2,r1", timeline(fresh));
    }

    @Test
    public void recordFromTheTickerPopupOpensItToBeEnded() throws Exception {
        MainAct main = startMain();
        saveBaby();
        Record going = record("b1", "r1", RecordType.RECORD_SLEEP, System.currentTimeMillis() - HOUR);
        Activity again = Launcher.open(new Intent(main, MainAct.class).putExtra("record", going));
        Intent edit = shadowOf(again).getNextStartedActivity();
        assertEquals(RecordEditAct.class.getName(), edit.getComponent().getClassName());
        assertEquals("r1", ((Record) edit.getSerializableExtra("record")).recordId);
        assertTrue(edit.getBooleanExtra("endTick", false));
        assertEquals(R.string.record_sleep, edit.getIntExtra("titleStrId", -1));

        main.onNewIntent(new Intent(main, MainAct.class).putExtra("record", going));
        edit = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordEditAct.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("endTick", false));
        assertFalse(main.isFinishing());
    }

    /** The coach mark now on screen, or null. */
    private static UserGuideView guide(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof UserGuideView)
                return (UserGuideView) content.getChildAt(i);
        return null;
    }

    private static void tapGuide(MainAct main, UserGuideView guide, int viewId) {
        android.graphics.Rect rect = main.getGuideRect(viewId);
        long now = SystemClock.uptimeMillis();
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void coachMarksShowOncePerView() throws Exception {
        MainAct main = startMain();
        UserGuideView add = guide(main);
        assertNotNull(add);
        tapGuide(main, add, R.id.rightLayout);
        assertNull(guide(main));
        assertTrue(main.applyLocale(main.buildGuideKey(R.id.rightLayout)));

        main = startMain();
        UserGuideView menu = guide(main);
        assertNotNull(menu);
        tapGuide(main, menu, R.id.leftLayout);
        assertTrue(main.applyLocale(main.buildGuideKey(R.id.leftLayout)));

        assertNull(guide(startMain()));
    }
}
