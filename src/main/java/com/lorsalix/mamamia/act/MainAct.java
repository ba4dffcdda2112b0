package com.lorsalix.mamamia.act;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.CommonUtils.Record;
import com.lorsalix.mamamia.Database;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PermissionHelper;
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
import com.lorsalix.mamamia.act.record.RecordOrderAct;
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
import com.lorsalix.mamamia.act.userInfo.AccountSignUpAct;
import com.lorsalix.mamamia.act.userInfo.RegisterInfoAct;
import com.lorsalix.mamamia.act.userInfo.RegisterListAct;
import com.lorsalix.mamamia.listener.ChangeListener;
import com.lorsalix.mamamia.listener.SyncFailureListener;
import com.lorsalix.mamamia.listener.SyncProgressListener;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.service.TickerRemindService;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.uiCustomVs.layout.SlideMenuLayout;
import com.lorsalix.mamamia.uiCustomVs.layout.UISwipeRefreshLayout;
import com.lorsalix.mamamia.uiCustomVs.view.absListV.SwipeCloseExpandableListView;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingView;
import com.lorsalix.mamamia.uiCustomVs.view.slideLayout.SlideContentLLayout;
import com.lorsalix.mamamia.uiCustomVs.view.slideLayout.UIDragLayout;
import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.StickyHeaderAdapter;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.ImageUtils;
import com.lorsalix.mamamia.util.MeasureUtils;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Home screen: the current baby, its running timers and its records grouped by day, newest first,
 * with a drawer that opens the other screens. It also starts the background services and, for a
 * signed-in account, the cloud and picture sync.
 */
public class MainAct extends UserGuideAct {

    public interface MainListener {
        void notifyRestart();
    }

    /**
     * Set while this activity exists; other screens call it when the data behind it changed.
     */
    public static MainListener mainListener;

    private static final int REQUEST_RECORD = 101;
    private static final int REQUEST_FILTER = 102;
    private static final int REQUEST_SUMMARY = 103;
    private static final int REQUEST_ACCOUNT = 104;
    private static final int REQUEST_OTHER = 105;
    private static final int REQUEST_PERMISSION = 106;
    private static final String SUMMARY_KEY = "MAIN_SUMMARY_RECORD_STR_ID";
    private static final String REFRESHER_KEY = "MainAct";
    private static final int LATEST_COUNT = 20;

    /**
     * Drawer entries in display order, caption and screen; the account entry opens the sign-in
     * when no account is stored, and the theme entry (no screen) opens the theme picker.
     */
    private static final Object[][] MENU = {
            {R.string.base_info_list, RegisterListAct.class}, {R.string.record_categories, RecordListAct.class},
            {R.string.reminders, ReminderListAct.class}, {R.string.act_graph_of_the_day, DailyGraphAct.class},
            {R.string.main_menu_summary_chart, SummaryChartListAct.class}, {R.string.act_growth_graph, GrowthGraphAct.class},
            {R.string.act_teeth, TeethEditAct.class}, {R.string.act_allergies, AllergicListAct.class},
            {R.string.act_contacts, ContactListAct.class}, {R.string.main_menu_photos, PhotoListAct.class},
            {R.string.record_latest_updates, LatestUpdatesAct.class}, {R.string.act_report, ReportRequestAct.class},
            {R.string.account_info, AccountInfoAct.class}, {R.string.settings_account_mng, AccountMngAct.class},
            {R.string.settings_meas, SettingsMeasAct.class}, {R.string.settings_language, SettingsLanguageAct.class},
            {R.string.settings_tick_remind, SettingsTickRemindAct.class}, {R.string.main_menu_theme, null},
            {R.string.settings_contact_us, SettingsFeedbackAct.class}, {R.string.main_menu_about, SettingAboutAct.class}
    };

    private UIDragLayout dragLayout;
    private SwipeCloseExpandableListView listView;
    private LoadingView loadingView;
    private LinearLayout ongoingLayout;
    private TimelineAdapter adapter;
    private String babyId = "-1";

    private final ArrayList<Long> days = new ArrayList<>();
    private final ArrayList<ArrayList<Record>> dayRecords = new ArrayList<>();
    private final ArrayList<Record> ongoing = new ArrayList<>();
    private final ArrayList<Record> latest = new ArrayList<>();

    private TimeTickerService tickerService;
    private ReminderService reminderService;
    private ServiceConnection tickerConnection;
    private ServiceConnection reminderConnection;

    private final CommonUtils.Callback reloadTask = new CommonUtils.Callback() {
        @Override
        public void onResult() {
            reload();
        }
    };

    private final ChangeListener syncCompleteListener = new ChangeListener() {
        @Override
        public void onChanged() {
            postTask(reloadTask);
        }
    };

    private final SyncFailureListener syncFailureListener = new SyncFailureListener() {
        @Override
        public void onFailure(final boolean passwordError) {
            // read before the lock callback's switchAccount removes the account
            final String account = PreferenceStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1");
            postTask(new CommonUtils.Callback() {
                @Override
                public void onResult() {
                    onSyncFailed(passwordError, account);
                }
            });
        }
    };

    private final SyncProgressListener syncProgressListener = new SyncProgressListener() {
        @Override
        public void onStepFinished(int step, final int code) {
            postLoadingState(code == 0 ? LoadingDialog.LoadingState.LOADING_SYNC : LoadingDialog.LoadingState.LOADING_FAILED);
        }

        @Override
        public void onPictureProgress(final int total, final int cur) {
            postTask(new CommonUtils.Callback() {
                @Override
                public void onResult() {
                    if (days.isEmpty() && total > 0) {
                        loadingView.setProgress(cur * 100 / total);
                    }
                }
            });
        }

        @Override
        public void onUploadStart() {
            postLoadingState(LoadingDialog.LoadingState.LOADING_SYNC);
        }
    };

    private final MainListener restartListener = new MainListener() {
        @Override
        public void notifyRestart() {
            postTask(reloadTask);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);

        mainListener = restartListener;

        ensureBaby();
        initTitleBar();
        initTimeline();
        startServices();
        bindServices();

        SyncManager.getInstance().addCompleteListener(syncCompleteListener);
        SyncManager.getInstance().addFailureListener(syncFailureListener);
        SyncManager.getInstance().setProgressListener(syncProgressListener);

        PermissionHelper.of(this).requestPermissions(REQUEST_PERMISSION,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});

        openRecordFromIntent(getIntent());
    }

    /**
     * RecordTickPopAct passes the overdue record; any other intent restarts as BaseAct does.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        if (newIntent.getSerializableExtra("record") != null) {
            setIntent(newIntent);
            openRecordFromIntent(newIntent);
        } else {
            super.onNewIntent(newIntent);
        }
    }

    private void openRecordFromIntent(Intent intent) {
        Record record = (Record) intent.getSerializableExtra("record");
        if (record == null) return;
        intent.removeExtra("record");
        Intent edit = new Intent(this, RecordEditAct.class);
        edit.putExtra("titleStrId", record.type.getNameResId());
        edit.putExtra("record", record);
        edit.putExtra("endTick", true);
        startActivityForResult(edit, REQUEST_RECORD);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) return;

        PreferenceStore pref = PreferenceStore.getInstance();
        if (pref.getBoolean("cloudDataDifferent", false)) {
            onCloudDataDifferent();
        } else {
            if (pref.getBoolean("accountInvalid", false)) {
                pref.remove("accountInvalid");
                ensureBaby();
            }
            reload();
        }

        // One coach mark at a time: the menu mark comes once the add mark was shown.
        if (!showUserGuide(getString(R.string.main_guide_add), 800L, R.id.rightLayout)) {
            showUserGuide(getString(R.string.main_guide_menu), 800L, R.id.leftLayout);
        }
    }

    @Override
    public void onBackPressed() {
        if (dragLayout.getStatus() != UIDragLayout.DragStatus.Close) {
            dragLayout.close();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SyncManager.getInstance().removeCompleteListener(syncCompleteListener);
        SyncManager.getInstance().removeFailureListener(syncFailureListener);
        // A restart creates the new instance before this one goes; its shared hooks stay.
        if (mainListener == restartListener) {
            mainListener = null;
            SyncManager.getInstance().clearProgressListener();
            if (tickerService != null) {
                tickerService.unregisterRefresher(REFRESHER_KEY);
            }
        }
        unbindService(tickerConnection);
        unbindService(reminderConnection);
    }

    /**
     * Called by BaseAct while this screen is on top; another screen leaves the flag instead.
     */
    public void onCloudDataDifferent() {
        PreferenceStore.getInstance().remove("cloudDataDifferent");
        ensureBaby();
        reload();
    }

    /**
     * UserGuideAct's switch: coach marks show only while the drawer is closed.
     */
    @Override
    public boolean canShowGuide() {
        return !isFinishing() && dragLayout.getStatus() == UIDragLayout.DragStatus.Close;
    }

    /**
     * Without any baby a default one is saved under MamaMiaCommon.launchTime, as RegisterListAct
     * does, so records can be kept before a profile exists; a missing current id takes the first
     * baby.
     */
    private void ensureBaby() {
        if (!AppMain.getInstance().hasUserData()) return;
        Database db = AppMain.getInstance().getUserData();
        PreferenceStore pref = PreferenceStore.getInstance();
        List<CommonUtils.Baby> babies = db.getBabies();
        if (babies.isEmpty()) {
            CommonUtils.Baby baby = new CommonUtils.Baby(MamaMiaCommon.launchTime, "", "",
                    CommonUtils.Gender.FEMALE, CommonUtils.BloodType.NOT_SET, 0L, getString(R.string.app_name));
            if (db.saveBaby(baby) == Database.SaveResult.SUCCESS) {
                pref.putString("CURRENT_BABY_ID", baby.id);
            }
        } else if (db.getBaby(pref.getString("CURRENT_BABY_ID", "-1")) == null) {
            pref.putString("CURRENT_BABY_ID", babies.get(0).id);
        }
    }

    private void startServices() {
        startIfIdle(TimeTickerService.class);
        startIfIdle(ReminderService.class);
        if (!PreferenceStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1").equals("-1")) {
            startIfIdle(CloudSyncService.class);
            startIfIdle(PictureSyncService.class);
        }
    }

    private void startIfIdle(Class<?> service) {
        AppMain app = AppMain.getInstance();
        if (!app.isServiceRunning(service.getName())) {
            app.startService(new Intent(app, service));
        }
    }

    private void bindServices() {
        tickerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                tickerService = ((TimeTickerService.TimeTickerBinder) service).getService();
                tickerService.registerRefresher(REFRESHER_KEY, new TimeTickerService.Refresher() {
                    @Override
                    public void refresh() {
                        postTask(new CommonUtils.Callback() {
                            @Override
                            public void onResult() {
                                updateOngoingTimes();
                            }
                        });
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                tickerService = null;
            }
        };
        bindService(new Intent(this, TimeTickerService.class), tickerConnection, BIND_AUTO_CREATE);

        reminderConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                reminderService = ((ReminderService.ReminderBinder) service).getService();
                // Reminders wait until the user data is there.
                if (AppMain.getInstance().isUserDataLoaded()) {
                    ReminderService.setReady(true);
                    reminderService.setPaused(false);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                reminderService = null;
            }
        };
        bindService(new Intent(this, ReminderService.class), reminderConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                AppDialogs.showPermissionDialog(this, new AppDialogs.ChoiceCallback() {
                    @Override
                    public void onPrimary() {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    }

                    @Override
                    public void onSecondary() {
                        finish();
                    }
                });
                return;
            }
        }
        startServices();
    }

    private void initTitleBar() {
        ((ImageView) findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_order_bar));
        ((ImageView) findViewById(R.id.rightIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_nav_add));
        ((ImageView) findViewById(R.id.rightIconI)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_filter_drop_down));
        findViewById(R.id.rightLayoutI).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.captionTitle)).setText(R.string.app_name);

        dragLayout = (UIDragLayout) findViewById(R.id.dragLayout);
        ((SlideContentLLayout) findViewById(R.id.contentLayout)).setDragLayout(dragLayout);

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.MainAct.Menu");
                        if (dragLayout.getStatus() == UIDragLayout.DragStatus.Close) dragLayout.open();
                        else dragLayout.close();
                        break;
                    case R.id.rightLayout: {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.MainAct.Add");
                        Analytics.onEvent(MainAct.this, "MainAct_Add");
                        Intent intent = new Intent(MainAct.this, RecordListAct.class);
                        intent.putExtra("action", RecordListAct.ACTION_RECORD);
                        startActivityForResult(intent, REQUEST_RECORD);
                        break;
                    }
                    case R.id.rightLayoutI:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.MainAct.Filter");
                        Analytics.onEvent(MainAct.this, "MainAct_Filter");
                        startActivityForResult(new Intent(MainAct.this, RecordFilterAct.class), REQUEST_FILTER);
                        break;
                    case R.id.babyLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.MainAct.Baby");
                        startActivityForResult(new Intent(MainAct.this,
                                hasCurrentBaby() ? RegisterListAct.class : RegisterInfoAct.class), REQUEST_OTHER);
                        break;
                    case R.id.summaryText:
                        startActivityForResult(new Intent(MainAct.this, SummaryChartListAct.class), REQUEST_SUMMARY);
                        break;
                }
            }
        };
        findViewById(R.id.leftLayout).setOnClickListener(click);
        findViewById(R.id.rightLayout).setOnClickListener(click);
        findViewById(R.id.rightLayoutI).setOnClickListener(click);
        findViewById(R.id.babyLayout).setOnClickListener(click);
        findViewById(R.id.summaryText).setOnClickListener(click);
        findViewById(R.id.babyLayout).setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), Color.TRANSPARENT));
        ongoingLayout = (LinearLayout) findViewById(R.id.ongoingLayout);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                CloudSyncService.setSyncPending(true);
            }
        });
    }

    private void initTimeline() {
        listView = (SwipeCloseExpandableListView) findViewById(R.id.listView);
        UISwipeRefreshLayout refreshLayout = (UISwipeRefreshLayout) findViewById(R.id.refreshLayout);
        // Horizontal drags belong to the rows and the drawer; the drawer is the parent to hold off.
        listView.setParentScrollView(dragLayout);
        refreshLayout.setParentScrollableView(dragLayout);
        listView.setGroupIndicator(null);
        adapter = new TimelineAdapter();
        listView.setAdapter(new StickyHeaderAdapter(adapter));
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        // Pull down at the top of the list asks CloudSyncService for a sync round.
        listView.setOnTouchListener(new View.OnTouchListener() {
            float downY = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downY = atTop() ? event.getY() : -1;
                } else if (event.getAction() == MotionEvent.ACTION_UP && downY >= 0
                        && event.getY() - downY > listView.getHeight() / 6 && atTop()) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.MainAct.Refresh");
                    CloudSyncService.setSyncPending(true);
                    if (days.isEmpty()) loadingView.setState(LoadingDialog.LoadingState.LOADING_SYNC);
                }
                return false;
            }
        });
    }

    private boolean atTop() {
        return listView.getFirstVisiblePosition() == 0
                && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0);
    }

    /**
     * Reads the current baby and its records again and refreshes every part of the screen.
     */
    private void reload() {
        PreferenceStore pref = PreferenceStore.getInstance();
        babyId = pref.getString("CURRENT_BABY_ID", "-1");
        days.clear();
        dayRecords.clear();
        ongoing.clear();
        latest.clear();

        List<Record> records = new ArrayList<>();
        if (AppMain.getInstance().hasUserData()) {
            records = new ArrayList<>(AppMain.getInstance().getUserData().getRecords(babyId));
        }
        Collections.sort(records);
        List<CommonUtils.RecordType> types = RecordFilterAct.loadSelectedBasic();
        Map<CommonUtils.RecordType, ArrayList<String>> tags = RecordFilterAct.loadSelectedAdvanced();
        // "start-end" with the end exclusive, as RecordFilterAct returns it.
        long start = Long.MIN_VALUE;
        long end = Long.MAX_VALUE;
        String filterTime = pref.getString("RECORD_FILTER_TIME", "-1");
        if (!filterTime.equals("-1")) {
            String[] times = filterTime.split("-");
            start = Long.parseLong(times[0]);
            end = Long.parseLong(times[1]);
        }
        Set<String> goingTypes = pref.getStringSet(RecordEditAct.GOING_RECORD_TYPE_KEY, new HashSet<String>());
        for (Record record : records) {
            if (!record.isDone && goingTypes.contains(getString(record.type.getNameResId()))) {
                ongoing.add(record);
            }
            if (!CommonUtils.shouldShowRecord(types, tags, babyId, record)
                    || record.startTime < start || record.startTime >= end) {
                continue;
            }
            long day = dayStart(record.startTime);
            if (days.isEmpty() || days.get(days.size() - 1) != day) {
                days.add(day);
                dayRecords.add(new ArrayList<Record>());
            }
            dayRecords.get(dayRecords.size() - 1).add(record);
        }
        latest.addAll(records);
        Collections.sort(latest, new Comparator<Record>() {
            @Override
            public int compare(Record a, Record b) {
                return Long.compare(b.localId, a.localId);
            }
        });
        while (latest.size() > LATEST_COUNT) latest.remove(latest.size() - 1);

        adapter.notifyDataSetChanged();
        for (int i = 0; i < days.size(); i++) {
            listView.expandGroup(i);
        }
        loadingView.setState(days.isEmpty() ? LoadingDialog.LoadingState.LOADING_EMPTY : LoadingDialog.LoadingState.GONE);

        showBaby();
        showOngoing();
        showSummary();
        buildMenu();
    }

    private static long dayStart(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private void showBaby() {
        TextView name = (TextView) findViewById(R.id.babyName);
        TextView age = (TextView) findViewById(R.id.babyAge);
        ImageView icon = (ImageView) findViewById(R.id.babyIcon);
        CommonUtils.Baby baby = hasCurrentBaby() && AppMain.getInstance().hasUserData()
                ? AppMain.getInstance().getUserData().getBaby(babyId) : null;
        Bitmap bmp = null;
        if (baby == null) {
            name.setText(R.string.main_add_baby);
            age.setText("");
        } else {
            name.setText(TextUtils.isEmpty(baby.remark) ? baby.name : baby.remark);
            age.setText(CommonUtils.formatAge(this, baby.birthday, System.currentTimeMillis()));
            if (!TextUtils.isEmpty(baby.avatarPath) && new File(baby.avatarPath).exists()) {
                bmp = ImageUtils.loadScaledBitmap(baby.avatarPath, 180, 1);
            }
        }
        if (bmp == null) bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        AppDialogs.setCircleBackground(icon, bmp, 48);
    }

    /**
     * One line per running timer of the current baby; a tap opens it to be finished.
     */
    private void showOngoing() {
        ongoingLayout.removeAllViews();
        for (final Record record : ongoing) {
            TextView line = new TextView(this);
            int pad = CommonUtils.dpToPx(this, 8);
            line.setPadding(pad * 2, pad, pad * 2, pad);
            line.setTextColor(ThemeDrawables.buildThemeTextColorList(false));
            line.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), Color.TRANSPARENT));
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.MainAct.Ongoing");
                    openRecord(record, true);
                }
            });
            ongoingLayout.addView(line);
        }
        ongoingLayout.setVisibility(ongoing.isEmpty() ? View.GONE : View.VISIBLE);
        updateOngoingTimes();
    }

    private void updateOngoingTimes() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < ongoing.size() && i < ongoingLayout.getChildCount(); i++) {
            Record record = ongoing.get(i);
            ((TextView) ongoingLayout.getChildAt(i)).setText(record.type.getLabel(this) + "  "
                    + getString(R.string.record_on_going) + "  "
                    + CommonUtils.formatShortDuration(this, Math.max(0, now - record.startTime)));
        }
    }

    /**
     * Today's count of the type picked in SummaryChartListAct; hidden until one is picked.
     */
    private void showSummary() {
        TextView summary = (TextView) findViewById(R.id.summaryText);
        int strId = PreferenceStore.getInstance().getInt(SUMMARY_KEY, -1);
        CommonUtils.RecordType type = strId == -1 ? null : CommonUtils.recordTypeFromStringId(strId);
        if (type == null) {
            summary.setVisibility(View.GONE);
            return;
        }
        int count = 0;
        for (CommonUtils.RecordSummary s : CommonUtils.queryRecords(babyId, dayStart(System.currentTimeMillis()), System.currentTimeMillis())) {
            if (s.recordType == type) count = s.count;
        }
        summary.setText(String.format(getString(R.string.main_summary_today_fmt), type.getLabel(this), count));
        summary.setVisibility(View.VISIBLE);
    }

    private void buildMenu() {
        LinearLayout menuList = (LinearLayout) findViewById(R.id.menuList);
        menuList.removeAllViews();
        boolean signedIn = !PreferenceStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1").equals("-1");
        for (Object[] entry : MENU) {
            final boolean signIn = entry[1] == AccountInfoAct.class && !signedIn;
            final int caption = signIn ? R.string.account_sign_in : (Integer) entry[0];
            final Class<?> target = signIn ? AccountLogInAct.class : (Class<?>) entry[1];
            TextView view = (TextView) LayoutInflater.from(this).inflate(R.layout.list_item_main_menu, menuList, false);
            view.setText(caption);
            view.setTextColor(ThemeDrawables.buildThemeTextColorList(false));
            view.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), Color.TRANSPARENT));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.MainAct.Menu." + getResources().getResourceEntryName(caption));
                    dragLayout.close();
                    onMenuClick(target);
                }
            });
            menuList.addView(view);
        }
    }

    private void onMenuClick(Class<?> target) {
        if (target == null) {
            AppDialogs.showThemePicker(this, new AppDialogs.IndexCallback() {
                @Override
                public void onIndexSelected(int themeId) {
                    if (themeId != -1 && themeId != getThemeId()) {
                        PreferenceStore.getInstance().putInt("THEME_ID", themeId);
                        recreate();
                    }
                }
            });
            return;
        }
        Intent intent = new Intent(this, target);
        int request = REQUEST_OTHER;
        if (target == RecordListAct.class) {
            intent.putExtra("action", RecordListAct.ACTION_RECORD);
            request = REQUEST_RECORD;
        } else if (target == DailyGraphAct.class) {
            // the types ticked in the graph; GuideAct writes the first-run selection
            Set<String> selected = PreferenceStore.getInstance().getStringSet(DailyGraphAct.SELECTED_FILTER_IDS_KEY, new HashSet<String>());
            int[] ids = new int[selected.size()];
            int i = 0;
            for (String id : selected) ids[i++] = Integer.parseInt(id);
            intent.putExtra("ids", ids);
        } else if (target == LatestUpdatesAct.class) {
            intent.putExtra("records", latest);
        } else if (target == SummaryChartListAct.class) {
            request = REQUEST_SUMMARY;
        } else if (target == AccountLogInAct.class || target == AccountMngAct.class) {
            request = REQUEST_ACCOUNT;
        }
        startActivityForResult(intent, request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen itself is reloaded in onResume, which follows.
        if (resultCode != RESULT_OK || data == null) return;
        PreferenceStore pref = PreferenceStore.getInstance();
        switch (requestCode) {
            case REQUEST_FILTER: {
                long[] time = data.getLongArrayExtra("filterTime");
                if (time != null && time.length == 2) {
                    pref.putString("RECORD_FILTER_TIME", time[0] + "-" + time[1]);
                }
                break;
            }
            case REQUEST_RECORD: {
                Record record = (Record) data.getSerializableExtra("record");
                if (record != null && data.getBooleanExtra("packRecordToFilter", false)) {
                    packRecordToFilter(record);
                }
                break;
            }
            case REQUEST_SUMMARY:
                pref.putInt(SUMMARY_KEY, data.getIntExtra("recordStrId", -1));
                break;
            case REQUEST_ACCOUNT:
                // "-1" from sign-up means the account was signed in already.
                if (data.getBooleanExtra(AccountLogInAct.RESULT_LOGIN_OK_KEY, false)
                        || data.getBooleanExtra(AccountSignUpAct.RESULT_KEY_SIGN_UP_OK, false)
                        || data.getStringExtra("account") != null) {
                    ensureBaby();
                    startServices();
                }
                break;
        }
    }

    /**
     * Makes a saved record that the filter hides visible again: its type joins the selected
     * types and, where tags of its type are selected, its tag joins them.
     */
    private void packRecordToFilter(Record record) {
        PreferenceStore pref = PreferenceStore.getInstance();
        int strId = record.type.getNameResId();
        Set<String> ids = new HashSet<>(pref.getStringSet(RecordFilterAct.selectedIdsKey, new HashSet<String>()));
        ids.add(String.valueOf(strId));
        pref.putStringSet(RecordFilterAct.selectedIdsKey, ids);
        for (int tagType : CommonUtils.recordTagNames) {
            if (tagType != strId) continue;
            String key = RecordFilterAct.advancedFilterKey(strId);
            Set<String> tags = new HashSet<>(pref.getStringSet(key, new HashSet<String>()));
            if (!tags.isEmpty()) {
                tags.add(record.tag);
                pref.putStringSet(key, tags);
            }
        }
    }

    private void openRecord(Record record, boolean endTick) {
        Intent intent = new Intent(this, RecordEditAct.class);
        intent.putExtra("titleStrId", record.type.getNameResId());
        intent.putExtra("record", record);
        if (endTick) intent.putExtra("endTick", true);
        startActivityForResult(intent, REQUEST_RECORD);
    }

    /**
     * Deletes as RecordEditAct does: a running record also leaves its ticker slot and reminder.
     */
    private void deleteRecord(final Record record) {
        AppDialogs.showNormalDialog(false, this, new AppDialogs.ChoiceCallback() {
            @Override
            public void onPrimary() {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.MainAct.Record.Del");
                if (!record.isDone) {
                    if (tickerService != null) tickerService.removeSlot(record.recordId);
                    PreferenceStore pref = PreferenceStore.getInstance();
                    Set<String> going = new HashSet<>(pref.getStringSet(RecordEditAct.GOING_RECORD_TYPE_KEY, new HashSet<String>()));
                    going.remove(getString(record.type.getNameResId()));
                    pref.putStringSet(RecordEditAct.GOING_RECORD_TYPE_KEY, going);
                    TickerRemindService.shownTypes.remove(record.type);
                }
                if (AppMain.getInstance().hasUserData()) {
                    TickerRemindService.clearNextTime(record.recordId);
                    AppMain.getInstance().getUserData().deleteRecord(record.recordId);
                }
                reload();
            }

            @Override
            public void onSecondary() {
            }
        }, String.format(getString(R.string.record_delete_alert), getString(record.isDone ? R.string.record_txt : R.string.record_task_txt)),
                new String[]{getString(R.string.delete), getString(R.string.cancel)});
    }

    private void onSyncFailed(boolean passwordError, final String account) {
        if (passwordError) {
            AppDialogs.showSingleActionDialog(this, new AppDialogs.ChoiceCallback() {
                @Override
                public void onPrimary() {
                    Intent intent = new Intent(MainAct.this, AccountLogInAct.class);
                    intent.putExtra("accountValid", 1);
                    intent.putExtra("validAccount", account);
                    startActivityForResult(intent, REQUEST_ACCOUNT);
                }

                @Override
                public void onSecondary() {
                }
            }, getString(R.string.account_invalid_alert), getString(R.string.account_sign_in));
        } else if (days.isEmpty()) {
            loadingView.setState(LoadingDialog.LoadingState.LOADING_FAILED);
        } else {
            Toast.makeText(this, R.string.account_sync_fail_alert1, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sync states show only over an empty timeline, so a periodic round does not cover the list.
     */
    private void postLoadingState(final LoadingDialog.LoadingState state) {
        postTask(new CommonUtils.Callback() {
            @Override
            public void onResult() {
                if (days.isEmpty()) loadingView.setState(state);
            }
        });
    }

    private class TimelineAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return days.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return dayRecords.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return days.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return dayRecords.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MainAct.this).inflate(R.layout.list_item_main_group, parent, false);
            }
            long day = days.get(groupPosition);
            ((TextView) convertView.findViewById(R.id.date)).setText(CommonUtils.formatDateYmd(MainAct.this, day)
                    + "  " + CommonUtils.getWeekdayNameById(MainAct.this, dayOfWeek(day)));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(MainAct.this).inflate(R.layout.list_item_main_record, parent, false);
                ((SlideMenuLayout) convertView.findViewById(R.id.swipeItem)).setParentScrollView(listView);
                ((TextView) convertView.findViewById(R.id.menu_view)).setTextColor(Color.WHITE);
            }
            final SlideMenuLayout swipeItem = (SlideMenuLayout) convertView.findViewById(R.id.swipeItem);
            swipeItem.closeImmediately();
            View menu = convertView.findViewById(R.id.menu_view);
            if (parent.getWidth() > 0) {
                // The row opens by a quarter of its width, so the menu takes that quarter.
                menu.getLayoutParams().width = parent.getWidth() / 4;
            }
            final Record record = dayRecords.get(groupPosition).get(childPosition);
            ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(record.type.getIcon(MainAct.this));
            ((TextView) convertView.findViewById(R.id.name)).setText(record.type.getLabel(MainAct.this));
            ((TextView) convertView.findViewById(R.id.time)).setText(CommonUtils.formatTimeHm(MainAct.this, record.startTime));
            ((TextView) convertView.findViewById(R.id.desc)).setText(describe(record));

            convertView.findViewById(R.id.content_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.closeOtherItems(swipeItem);
                    if (listView.isItemOpen()) return;
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.MainAct.Record");
                    openRecord(record, false);
                }
            });
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swipeItem.smoothClose();
                    deleteRecord(record);
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    private static int dayOfWeek(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Running, a duration for timed records, else the value in the user's units; the note
     * follows.
     */
    private String describe(Record record) {
        String text;
        if (!record.isDone) {
            text = getString(R.string.record_on_going);
        } else if (record.endTime > record.startTime) {
            text = CommonUtils.formatDurationBetween(this, record.startTime, record.endTime);
        } else if (record.value >= 0) {
            text = MeasureUtils.formatRecordEntry(this, record);
        } else {
            text = "";
        }
        if (!TextUtils.isEmpty(record.note)) {
            text = TextUtils.isEmpty(text) ? record.note : text + "  " + record.note;
        }
        return text;
    }
}
