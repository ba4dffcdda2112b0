/*
 * Shows the reminders for the baby id stored in preferences in a swipeable list, sorted by status
 * and then by time, with a floating add button that slides away while scrolling. onCreate only
 * binds ReminderService; loading the reminders, wiring the title bar and building the list all
 * wait for onServiceConnected, so every adapter path can call the service. Service change events
 * reload the list from user data, and tick events refresh the status and countdown texts of rows
 * that are on screen and closed. Swiped-open rows are tracked in openLayouts and closed before
 * most other touches take effect. Results from the editor and record screens trigger a reload.
 */
package com.lorsalix.mamamia.act.reminder;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.CommonUtils.Reminder;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.act.record.RecordListAct;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.ThemeDrawables;
import com.lorsalix.mamamia.uiCustomVs.layout.UISwipeListLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * State is split between the reminders list, which backs the adapter and is re-sorted on every
 * notify, and remindersByKey, which lets tick refreshes find a row's reminder from the title
 * stored as its layout tag.
 */
public class ReminderListAct extends HandlerAct
{
    /**
     * Set when the add button launches the record screen; onBackPressed then returns RESULT_OK
     * with an empty Intent instead of null data.
     */
    boolean recordPending								= false;
    /**
     * Request code used for every screen this activity starts, so onActivityResult handles all of
     * them in one case.
     */
    private static final int DEFAULT_FLAG				= 0;

    /**
     * Read once, when the activity instance is created; the default "-1" is passed to getReminders
     * as is when no id is stored.
     */
    private String babyId								= PreferenceStore.getInstance().getString("CURRENT_BABY_ID","-1"); // 当前选中的宝宝

    /**
     * Kept so onDestroy can unbind the same connection that onCreate bound.
     */
    private ServiceConnection reminderConnection;
    /**
     * Null until onServiceConnected runs.
     */
    private ReminderService reminderService;

    /**
     * Held around each write of addButtonTranslationY in the slide animation's update listener.
     */
    private ReentrantLock translationLock				= new ReentrantLock();
    /**
     * Current vertical offset of the add button: 0 when shown, the hiddenY value from
     * showAddButton when hidden; showAddButton compares against it to skip a slide that is already
     * at its target.
     */
    private float addButtonTranslationY;
    private float addButtonBaseY;
    private ValueAnimator addButtonAnimator;

    /**
     * Backs the adapter: position i shows reminders.get(i), and the order is whatever the last
     * notifyDataSetChanged sort produced.
     */
    private ArrayList<CommonUtils.Reminder> reminders	= new ArrayList<CommonUtils.Reminder>();
    /**
     * Keyed by reminder title; with duplicate titles the later reminder overwrites the earlier
     * one, so tick refreshes of those rows read only that reminder.
     */
    private TreeMap<String,CommonUtils.Reminder> remindersByKey
                                                        = new TreeMap<String,CommonUtils.Reminder>();

    /**
     * Recreated each time scrolling goes idle; the previous one is cancelled first, so only the
     * latest idle period brings the add button back.
     */
    private CountDownTimer scrollIdleTimer;
    /**
     * Guard flag for the row tap that opens the editor from the content view.
     */
    private AtomicBoolean itemClickBusy = new AtomicBoolean(false);
    /**
     * True during touch scroll or fling; tick refreshes skip their work while it is set, so rows
     * are not rewritten mid-scroll.
     */
    private boolean scrolling			= false;
    /**
     * Created at most once, either after the opening scale animation ends or on a cancelled
     * result, to toggle the empty-state hint.
     */
    private DataSetObserver emptyStateObserver;

    private Object openedItemTag = null; // 记录现在打开了哪个SwipListView
    private ArrayList<UISwipeListLayout> openLayouts = new ArrayList<UISwipeListLayout>(); // 记录打开的UISwipeListViews，通常都是只有一个

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_alarm_list);

        // The connection drives all loading: nothing from user data is shown until the service
        // binds.
        reminderConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // Every use of reminderService in this class (sorting, row binding, tick refresh)
                // happens after this assignment. That holds because loadReminders(), which
                // creates the adapter, runs only from this callback.
                reminderService      = ((ReminderService.ReminderBinder)service).getService();
                ((ReminderService.ReminderBinder)service).addListener(new ReminderService.ReminderListener()
                {
                    @Override
                    public void onReminderChanged(String key)
                    {
                        // The reload rebuilds reminders and remindersByKey and notifies the
                        // adapter, which re-sorts the rows.
                        postTask(new CommonUtils.Callback() {
                            @Override
                            public void onResult() {
                                reloadReminders();
                            }
                        });
                    }

                    @Override
                    public void onTick() {
                        // Early exit, so no refresh task is queued at all while the list is
                        // moving.
                        if (scrolling) {
                            return;
                        }
                        postTask(new CommonUtils.Callback() {
                            @Override
                            public void onResult() {
                                // Only rows currently attached to the ListView are touched;
                                // off-screen rows get fresh text from getView when they are bound
                                // again.
                                ListView listView = (ListView) findViewById(R.id.listView);
                                int childCount    = listView.getChildCount();

                                for (int i=0; i<childCount; i++) {
                                    View child = listView.getChildAt(i);
                                    final UISwipeListLayout layout = (UISwipeListLayout)child.findViewById(R.id.slideRoot);
                                    // A row whose swipe layout was never bound to a reminder has
                                    // no tag and is skipped.
                                    if (layout.getTag()==null) {
                                        continue;
                                    }
                                    Object tag = layout.getTag();
                                    // A tag can outlive its reminder after a reload, for example
                                    // the row of a deleted reminder still on screen; such rows are
                                    // left alone.
                                    if (!remindersByKey.containsKey(tag)) {
                                        continue;
                                    }
                                    // Open rows are skipped, and scrolling is read again for each
                                    // row because it can change after this task was queued.
                                    if (!layout.isClosed()) {
                                        continue;
                                    }
                                    if (scrolling) {
                                        continue;
                                    }
                                    final Reminder reminder = remindersByKey.get(tag);
                                    // times[0] is -1 when the service has no time for this
                                    // reminder; the check below then falls back.
                                    long[] times    = reminderService.loadTimes(reminder);
                                    long time       = times[0];
                                    ReminderService.ReminderStatus status = reminderService.getStatusOrComing(reminder);
                                    String stats    = status.getLabel();


                                    TextView statsTv = (TextView)layout.findViewById(R.id.stats);
                                    if (stats.compareTo(statsTv.getText().toString()) != 0) {
                                        statsTv.setText(stats);
                                    }

                                    // Same fallback chain as in getView and the comparator:
                                    // service time, else nextTriggerTime, else reminder.time, each
                                    // -1 moving on to the next.
                                    if (time==-1) {
                                        time = reminder.nextTriggerTime();
                                        if (time==-1) {
                                            time = reminder.time;
                                        }
                                    }
                                    // The countdown is built against the current clock on every
                                    // tick, so it advances without a reload.
                                    String remaind  = getResources().getString(R.string.reminders_count_timer) + " "
                                                        + CommonUtils.formatElapsedTime(ReminderListAct.this, System.currentTimeMillis(), time, true);

                                    TextView remaindTv  = (TextView)layout.findViewById(R.id.countDownTime);
                                    if (remaind.compareTo(remaindTv.getText().toString()) != 0) {
                                        remaindTv.setText(remaind);
                                    }
                                }
                            }
                        });
                    }
                });
                // Runs only here, after reminderService is assigned, which is what lets the
                // adapter call the service freely.
                loadReminders();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };

        Intent intent = new Intent(this, ReminderService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the screen fills in once
        // onServiceConnected fires.
        bindService(intent, reminderConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        // The connection is assigned in onCreate before binding, so this unbinds whenever onCreate
        // ran.
        if (reminderConnection!=null) {
            unbindService(reminderConnection);
        }
        super.onDestroy();
    }

    /**
     * First fill: copies the reminders for babyId into both collections, then builds the title bar
     * and the list. Without user data the list stays empty. An exception while reading is logged
     * and leaves whatever was added so far, and the list is still built.
     */
    private void loadReminders()
    {
        List<CommonUtils.Reminder> remInList = new ArrayList<>();
        try {
            // Both collections are cleared together so neither mixes old and new reminders.
            reminders.clear();
            remindersByKey.clear();
            remInList = AppMain.getInstance().hasUserData()
                            ? AppMain.getInstance().getUserData().getReminders(babyId)
                            : remInList;
            for(CommonUtils.Reminder reminder : remInList) {
                reminders.add(reminder);
                remindersByKey.put(reminder.title, reminder);
            }
        }
        catch (Exception e) {
            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
        }

        // This wires the title bar buttons and caption. It must run before the
        // list is built.
        initTitleBar();

        initListView();
    }

    /**
     * Sets tinted back and edit icons, click handlers that log the tap and then go back or open
     * ReminderPerformanceAct, and touch handlers that close open swipe rows first.
     */
    private void initTitleBar()
    {
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this,R.drawable.ic_back));
        ((ImageView)findViewById(R.id.rightIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this,R.drawable.ic_edit_info));

        View.OnClickListener  onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId())
                {
                    case R.id.leftLayout:
                    {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderListAct.Back");
                        Analytics.onEvent(ReminderListAct.this, "ReminderListAct_Back");
                        onBackPressed();
                    }break;
                    case R.id.rightLayout:
                    {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderListAct.Edit");
                        Analytics.onEvent(ReminderListAct.this, "ReminderListAct_Edit");
                        Intent intent = new Intent(ReminderListAct.this,ReminderPerformanceAct.class);
                        startActivity(intent);
                    }break;
                    default:
                        break;
                }
            }
        };


        // A press on either title button while any swipe row is open only closes the rows;
        // returning true consumes the touch so the click does not fire.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch(view.getId())
                {
                    case R.id.leftLayout:
                    case R.id.rightLayout:
                    {
                        if (event.getAction()==MotionEvent.ACTION_DOWN && openLayouts.size()>0) {
                            ReminderListAct.this.closeOpenLayouts(null);
                            return true;
                        }
                    }break;
                    default:
                        break;
                }

                return false;
            }
        };

// 设置回调事件
        findViewById(R.id.leftLayout).setOnClickListener(onClickListener);
        findViewById(R.id.rightLayout).setOnClickListener(onClickListener);

        findViewById(R.id.leftLayout).setOnTouchListener(onTouchListener);
        findViewById(R.id.rightLayout).setOnTouchListener(onTouchListener);

// 设置标题
        ((TextView)(findViewById(R.id.captionTitle))).setText(R.string.reminders);
    }

    /**
     * Builds the adapter, the scroll handling and the add button behaviour, then plays the add
     * button's scale-in. The first sort and the empty-state observer wait for that animation to
     * end.
     */
    private void initListView()
    {
        final ListView						listView = (ListView)findViewById(R.id.listView);
        final BaseAdapter				    adapter = new BaseAdapter() {

            // Every notify re-sorts reminders in place before the views refresh, so callers only
            // need to change the list and then notify.
            @Override
            public void notifyDataSetChanged()
            {
                Collections.sort(reminders, new Comparator<CommonUtils.Reminder>() {
                    @Override
                    public int compare(Reminder l, Reminder r) {
                        // Different statuses order by their code, lower code first; the comparator
                        // relies on reminderService being bound.
                        ReminderService.ReminderStatus statL    = reminderService.getStatusOrComing(l);
                        ReminderService.ReminderStatus statR    = reminderService.getStatusOrComing(r);
                        if (statL!=statR) {
                            return statL.getCode() - statR.getCode() <= 0 ? -1 : 1;
                        }

                        // When statuses match, the effective time decides with the same -1
                        // fallback as elsewhere: earlier first, e.g. 1000 before 2000, and equal
                        // times return 0.
                        long timeL  = reminderService.loadTimes(l)[0];
                        long timeR  = reminderService.loadTimes(r)[0];
                        if (timeL==-1) {
                            timeL = l.nextTriggerTime();
                        }
                        if (timeL==-1) {
                            timeL = l.time;
                        }
                        if (timeR==-1) {
                            timeR = r.nextTriggerTime();
                        }
                        if (timeR==-1) {
                            timeR = r.time;
                        }
                        return timeL >= timeR ? timeL > timeR ? 1 : 0 : -1;
                    }
                });
                super.notifyDataSetChanged();
            }

            @Override
            public int getCount()
            {
                // One extra slot for a trailing placeholder row, so an empty list still has count
                // 1, which the empty-state observer relies on.
                return reminders.size()+1;
            }

            @Override
            public Object getItem(int i)
            {
                // The position past the last reminder is the placeholder and returns null.
                if (i<reminders.size()) {
                    return reminders.get(i);
                }
                else {
                    return null;
                }
            }

            @Override
            public long getItemId(int i) {
                // The id is just the position, so it changes whenever a re-sort moves a reminder.
                return i;
            }

            @Override
            public View getView(final int position, View itemView, ViewGroup viewGroup)
            {
                ViewHolder holder;

                // New rows are inflated and themed once; the ViewHolder caches their child views
                // so recycled rows skip those lookups.
                if (itemView==null)
                {
                    LayoutInflater inflater = LayoutInflater.from(ReminderListAct.this);
                    itemView = inflater.inflate(R.layout.list_item_alarm, viewGroup, false);
                    itemView.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(),0));

                    holder              = new ViewHolder();
                    holder.icon         = (ImageView)itemView.findViewById(R.id.icon);
                    holder.time         = (TextView)itemView.findViewById(R.id.time);
                    holder.date         = (TextView)itemView.findViewById(R.id.date);
                    holder.name         = (TextView)itemView.findViewById(R.id.name);
                    holder.stats        = (TextView)itemView.findViewById(R.id.stats);
                    holder.countDownTime= (TextView)itemView.findViewById(R.id.countDownTime);
                    holder.gap          = itemView.findViewById(R.id.gap);
                    holder.markIcon     = (ImageView)itemView.findViewById(R.id.mark);

                    itemView.findViewById(R.id.content_view).setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), 0));

                    int[] primaryGradient = ThemeDrawables.ThemeColors.getPrimaryGradient();
                    itemView.findViewById(R.id.edit).setBackgroundDrawable(ThemeDrawables.buildStateDrawable(primaryGradient[0],primaryGradient[1]));

                    int[] secondaryGradient = ThemeDrawables.ThemeColors.getSecondaryGradient();
                    itemView.findViewById(R.id.delete).setBackgroundDrawable(ThemeDrawables.buildStateDrawable(secondaryGradient[0],secondaryGradient[1]));

                    itemView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) itemView.getTag();
                }

                final Reminder item = (Reminder) getItem(position);
                // The placeholder row is kept invisible rather than removed, so it still takes
                // space at the end of the list.
                if(item == null) {
                    itemView.setVisibility(View.INVISIBLE);
                } else {
                    itemView.setVisibility(View.VISIBLE);

                    // Listeners are attached again on every bind because the view may be recycled
                    // from another reminder; the title tag is how tick refresh and the open-row
                    // checks identify this row.
                    final UISwipeListLayout layout = (UISwipeListLayout)itemView.findViewById(R.id.slideRoot);
                    layout.setParentScrollView(listView);
                    layout.setTag(item.title);
                    layout.setOnSwipeStatusListener(new UISwipeListLayout.OnSwipeStatusListener() {
                        @Override
                        public void onOpenStart() {
                        }

                        @Override
                        public void onCloseStart() {
                        }

                        @Override
                        public void onStatusChanged(UISwipeListLayout.SwipeStatus status) {
                            // Opening a row closes every other open row first, then records this
                            // one, so openLayouts normally holds just one layout.
                            if (status==UISwipeListLayout.SwipeStatus.Open) {
                                ReminderListAct.this.closeOpenLayouts(layout);
                                openLayouts.add(layout);
                                openedItemTag = layout.getTag();
                            }
                            else if (status==UISwipeListLayout.SwipeStatus.Close) {
                                openLayouts.remove(layout);
                                openedItemTag = null;
                            }
                        }

                        @Override
                        public void onTouchRelease() {
                        }

                        @Override
                        public void onTouchDown() {
                        }
                    });

                    // For the clock and date labels a -1 time falls back straight to item.time;
                    // only the countdown below goes through nextTriggerTime as well.
                    long[] times    = reminderService.loadTimes(item);
                    long time       = times[0];

                    holder.name.setText(item.recordType.getLabel(ReminderListAct.this) + "  (" + item.repeat.describe(ReminderListAct.this, true) + ")");
                    holder.icon.setImageDrawable(item.recordType.getIcon(ReminderListAct.this));

                    // Formatters are created per bind; Locale.US keeps the digits and separators
                    // the same whatever the device locale.
                    SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.US);
                    Date d2 = null;
                    if (time==-1) {
                        d2 = new Date(item.time);
                    }
                    else {
                        d2 = new Date(time);
                    }
                    holder.time.setText(timeFmt.format(d2));

                    SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy/ M/ d", Locale.US);
                    holder.date.setText(dateFmt.format(d2));

                    String stats    = reminderService.getStatusOrComing(item).getLabel();
                    holder.stats.setText(stats);

                    if (time==-1) {
                        time = item.nextTriggerTime();
                        if (time==-1) {
                            time = item.time;
                        }
                    }
                    String remaind  = ReminderListAct.this.getResources().getString(R.string.reminders_count_timer) + " "
                                        + CommonUtils.formatElapsedTime(ReminderListAct.this,System.currentTimeMillis(),time,true);
                    holder.countDownTime.setText(remaind);

                    // Marks the last real reminder, which is at count-2 because of the
                    // placeholder: 3 reminders give count 4, so the gap shows on position 2.
                    if (position==getCount()-2) {
                        holder.gap.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.gap.setVisibility(View.INVISIBLE);
                    }

                    holder.markIcon.setImageDrawable(new ThemeDrawables.TintedBitmapDrawable(ReminderListAct.this.getResources(),R.drawable.ic_reminders,ThemeDrawables.ThemeColors.getBaseColor()));

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderListAct.AlarmItem");
                            Analytics.onEvent(ReminderListAct.this, "ReminderListAct_AlarmItem");
                            Intent intent = new Intent(ReminderListAct.this, ReminderEditAct.class);
                            intent.putExtra("data", item);
                            startActivityForResult(intent, DEFAULT_FLAG);
                        }
                    });

                    itemView.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderListAct.AlarmItem.Edit");
                            Analytics.onEvent(ReminderListAct.this, "ReminderListAct_AlarmItem_Edit");
                            Intent intent = new Intent(ReminderListAct.this, ReminderEditAct.class);
                            intent.putExtra("data", item);
                            startActivityForResult(intent, DEFAULT_FLAG);
                        }
                    });

                    // The row root is captured so deleteItem can find its swipe layout; position
                    // is the one this row was bound with.
                    final View itemRoot = itemView;
                    itemView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteItem(itemRoot, position);
                        }
                    });

                    // On a press, if another row is open and this one is not, the press only
                    // closes the open rows and is consumed, so this row neither swipes nor clicks.
                    itemView.findViewById(R.id.content_view).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction()==MotionEvent.ACTION_DOWN && layout.getStatus()!= UISwipeListLayout.SwipeStatus.Open
                                    && layout.getTag()!=openedItemTag && openedItemTag!=null) {
                                closeOpenLayouts(null);
                                return true;
                            }
                            return false;
                        }
                    });

                    itemView.findViewById(R.id.content_view).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap on an open row closes it; a tap while a different row is open
                            // closes that one; only with nothing open does the tap open the
                            // editor.
                            if (layout.getStatus()==UISwipeListLayout.SwipeStatus.Open) {
                                layout.setStatus(UISwipeListLayout.SwipeStatus.Close,true);
                                openedItemTag = null;
                            }
                            else if (layout.getTag()!=openedItemTag && openedItemTag!=null) {
                                ReminderListAct.this.closeOpenLayouts(layout);
                            }
                            else {
                                // The flag is set before the editor is launched and cleared again
                                // before the block exits, all while holding the ListView's
                                // monitor.
                                synchronized (listView) {
                                    if (itemClickBusy.get() == false) {
                                        itemClickBusy.set(true);

                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderListAct.AlarmItem");
                                        Analytics.onEvent(ReminderListAct.this, "ReminderListAct_AlarmItem");
                                        Intent intent = new Intent(ReminderListAct.this, ReminderEditAct.class);
                                        intent.putExtra("data", item);
                                        startActivityForResult(intent, DEFAULT_FLAG);

                                        itemClickBusy.set(false);
                                    }
                                }
                            }
                        }
                    });
                }

                return itemView;
            }

            // Deletes through the service: updateReminder with true, pause, and a service reload,
            // then the local list is rebuilt and re-sorted. The row's swipe layout is closed
            // without animation and dropped from openLayouts, so it is not still counted as open
            // after the rows shift.
            private void deleteItem(View view, int position) {
                Reminder reminder       = (Reminder)getItem(position);
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderListAct.AlarmItem.Delete");
                Analytics.onEvent(ReminderListAct.this, "ReminderListAct_AlarmItem_Delete");
                reminderService.updateReminder(reminder, true);
                reminderService.setPaused(true);
                reminderService.reloadReminders();
                reloadReminders();

                View bind = view.findViewById(R.id.slideRoot);
                ((UISwipeListLayout) bind).setStatus(UISwipeListLayout.SwipeStatus.Close, false);
                openLayouts.remove(bind);
            }

            class ViewHolder
            {
                ImageView               icon;
                TextView                time;
                TextView                date;
                TextView                name;
                View				    gap;
                TextView				stats;
                TextView				countDownTime;
                ImageView				markIcon;
            }

        };

        listView.setAdapter(adapter);


        final ImageView addButton   = (ImageView)findViewById(R.id.add);
        addButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Same as the title buttons: the first press with a row open only closes it and is
                // consumed.
                if (event.getAction()==MotionEvent.ACTION_DOWN && openLayouts.size()>0) {
                    closeOpenLayouts(null);
                    return true;
                }
                return false;
            }
        });

        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.ReminderListAct.Add");
                Analytics.onEvent(ReminderListAct.this,"ReminderListAct_Add");
                Intent intent = new Intent(ReminderListAct.this, RecordListAct.class);
                intent.putExtra("action", 0);
                startActivityForResult(intent, DEFAULT_FLAG);
                // Remembered so back returns RESULT_OK with data.
                recordPending   = true;
            }
        });

        addButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // removeGlobalOnLayoutListener is the older name of the same call below API 16;
                // removing the listener makes this body run only after the first layout pass.
                if (Build.VERSION.SDK_INT >= 16) {
                    addButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else {
                    addButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The width is known only after layout, so the round background sized to it is
                // built here.
                int diameter = addButton.getWidth();
                Drawable drawable = ThemeDrawables.buildThemeStateDrawable(diameter);

                addButton.setBackgroundDrawable(drawable);

                // addButtonBaseY stays 0 until this has run. showAddButton uses it to work
                // out how far down to slide the button.
                addButtonBaseY  = addButton.getY();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            // 上一次的首个可见项，用于判断滚动方向
            private int previousFirstVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // State 0 is SCROLL_STATE_IDLE: after 960 ms of idle the add button slides back
                // in; the 16 ms tick does nothing.
                if(scrollState == 0){
                    if(scrollIdleTimer != null) {
                        scrollIdleTimer.cancel();
                    }
                    scrollIdleTimer = new CountDownTimer(960, 16) {
                        @Override
                        public void onTick(long millisUntilFinished) {}

                        @Override
                        public void onFinish() {
                            showAddButton(true);
                        }
                    };
                    scrollIdleTimer.start();
                    scrolling = false;
                }
                else if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        ||scrollState==AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    scrolling = true;
                    ReminderListAct.this.closeOpenLayouts(null); // 滚动过程中就关闭打开的slideView
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Moving down the list (first visible index grows) hides the add button, moving up
                // shows it, and an unchanged index does nothing.
                if (firstVisibleItem>previousFirstVisibleItem) {
                    showAddButton(false);
                }
                else if (firstVisibleItem < previousFirstVisibleItem) {
                    showAddButton(true);
                }
                previousFirstVisibleItem = firstVisibleItem;
            }
        });

        // 按钮从0.2倍放大到原尺寸的动画
        ValueAnimator	scaleAnimator = ValueAnimator.ofFloat(new float[]{0.2f,1.0f});
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float scale		= (float)animation.getAnimatedValue();
                addButton.setScaleX(scale);
                addButton.setScaleY(scale);
            }
        });
        scaleAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The first sort and empty-hint check happen only here, after the button reaches
                // full size; setAdapter did not call the overridden notify, so until then rows are
                // in load order.
                registerEmptyStateObserver();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        scaleAnimator.setInterpolator(new AccelerateInterpolator());
        scaleAnimator.start();
    }

    /**
     * Closes, with animation, every tracked row except one whose tag is the same object as bind's;
     * a null bind closes all. The list is cleared in both cases, so a caller keeping bind must add
     * it back, as onStatusChanged does.
     */
    private void closeOpenLayouts(UISwipeListLayout bind) {
        ListIterator<UISwipeListLayout> iter = openLayouts.listIterator();
        while (iter.hasNext()) {
            UISwipeListLayout layout = iter.next();
            if (bind==null || layout.getTag()!=bind.getTag()) {
                layout.setStatus(UISwipeListLayout.SwipeStatus.Close,true);
            }
        }
        openLayouts.clear();
        openedItemTag = null;
    }

    /**
     * hiddenY puts the button below the window bottom: decor height 1920 and addButtonBaseY 1700
     * give 10 + 220 = 230 px. The method returns early when the button is already at its target;
     * otherwise it cancels any running slide and starts from the current offset, so a reversal
     * mid-slide begins where the button is.
     */
    private void showAddButton(boolean show)
    {
        float height = getWindow().getDecorView().getHeight();
        float hiddenY = 10 + (height - addButtonBaseY);
        if (!show&&addButtonTranslationY==hiddenY) {
            return;
        }
        if (show&&addButtonTranslationY==0) {
            return;
        }

        final ImageView addButton  = (ImageView)findViewById(R.id.add);

        if (addButtonAnimator!=null) {
            addButtonAnimator.cancel();
        }

        if (!show) {
            addButtonAnimator = ValueAnimator.ofFloat(new float[]{addButtonTranslationY,
                                                        hiddenY});
        }
        else {
            addButtonAnimator = ValueAnimator.ofFloat(new float[]{addButtonTranslationY,
                                                        0});
        }
        addButtonAnimator.setDuration(300);
        // Ease-out curve 1 + (t-1)^5: at t = 0.5 it gives 1 - 0.03125 = 0.96875, so most of the
        // travel happens early in the 300 ms.
        addButtonAnimator.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                input--;
                return input * (input * input * input * input) + 1;
            }
        });

        addButtonAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                translationLock.lock();
                float position      = (float)animation.getAnimatedValue();
                addButton.setTranslationY(position);
                addButtonTranslationY = position;
                translationLock.unlock();
            }
        });

        addButtonAnimator.start();
    }

    /**
     * Builds the observer only once, against the ListView's current adapter; with no adapter yet
     * it returns, and a later call can register it.
     */
    private void registerEmptyStateObserver()
    {
        if (emptyStateObserver==null) {
            final ListView listView     = (ListView)ReminderListAct.this.findViewById(R.id.listView);
            final BaseAdapter adapter   = (BaseAdapter)listView.getAdapter();
            if (adapter==null) {
                return;
            }
            emptyStateObserver = new DataSetObserver() {
                @Override
                public void onChanged()
                {
                    super.onChanged();
                    // Count 1 means only the placeholder row, so there are no reminders.
                    if (adapter.getCount()==1) {
                        TextView tv     = (TextView)ReminderListAct.this.findViewById(R.id.emptyV);
                        tv.setVisibility(View.VISIBLE);
                        tv.setTextSize(13.f);

                        String s1   = ReminderListAct.this.getResources().getString(R.string.reminders_none_reminder_tip_1);
                        String s2   = ReminderListAct.this.getResources().getString(R.string.reminders_none_reminder_tip_2);
                                       // The hint is tip 1 followed by tip 2, so tip 1 always
                                       // starts at index 0; that part is enlarged 1.2x and drawn
                                       // with the text colour's alpha doubled, e.g. alpha 100
                                       // becomes 200.
                                       s2   = s1 + s2;
                        SpannableString ss = new SpannableString(s2);
                        ss.setSpan(new RelativeSizeSpan(1.2f), s2.indexOf(s1), s2.indexOf(s1) + s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        int color = tv.getCurrentTextColor();
                        int alpha = Color.alpha(color);
                        int red = Color.red(color);
                        int green = Color.green(color);
                        int blue = Color.blue(color);
                        ForegroundColorSpan span = new ForegroundColorSpan(Color.argb(alpha*2,red,green,blue));
                        ss.setSpan(span,s2.indexOf(s1),s2.indexOf(s1)+s1.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        tv.setText(ss);
                    }
                    else {
                        ReminderListAct.this.findViewById(R.id.emptyV).setVisibility(View.INVISIBLE);
                    }
                }
            };
            adapter.registerDataSetObserver(emptyStateObserver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every launch uses DEFAULT_FLAG. OK just reloads; a cancel first registers the
        // empty-state observer, which returns early if it already exists, so it is in place for
        // this reload's notify. Other result codes do nothing.
        switch(requestCode)
        {
            case DEFAULT_FLAG:
            {
                if(resultCode == Activity.RESULT_OK) {
                    reloadReminders();
                }
                else if(resultCode == Activity.RESULT_CANCELED) {
                    registerEmptyStateObserver();
                    reloadReminders();
                }
            }break;
            default:break;
        }
    }

    /**
     * Rebuilds both collections from user data and notifies the adapter, which re-sorts and
     * reaches the empty-state observer if it is registered. The adapter is null only before
     * initListView has run, and then nothing is notified.
     */
    private void reloadReminders()
    {

        reminders.clear();
        remindersByKey.clear();
        List<Reminder> tmpRemindList = new ArrayList<Reminder>();
        tmpRemindList = AppMain.getInstance().hasUserData() ? AppMain.getInstance().getUserData().getReminders(babyId) : tmpRemindList;
        for(CommonUtils.Reminder reminder: tmpRemindList) {
            reminders.add(reminder);
            remindersByKey.put(reminder.title, reminder);
        }
        final ListView  listView = (ListView)findViewById(R.id.listView);
        BaseAdapter adapter      = (BaseAdapter)listView.getAdapter();
        if (adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes any open swipe rows; only a back press with none open leaves the
        // screen.
        if (openLayouts.size()>0) {
            closeOpenLayouts(null);
        }
        else {
            Intent data = null;
            // The result data is an empty Intent after the add button was used, otherwise null.
            setResult(Activity.RESULT_OK,recordPending ? new Intent() : data);
            finish();
        }
    }
}
