package com.lorsalix.mamamia.act.record;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils.Attachment;
import com.lorsalix.mamamia.CommonUtils.Baby;
import com.lorsalix.mamamia.CommonUtils.Callback;
import com.lorsalix.mamamia.CommonUtils.Record;
import com.lorsalix.mamamia.CommonUtils.RecordTag;
import com.lorsalix.mamamia.CommonUtils.RecordType;
import com.lorsalix.mamamia.CommonUtils.TagMapper;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.act.photo.PhotoPreViewAct;
import com.lorsalix.mamamia.broadcast.BroadcastUtil;
import com.lorsalix.mamamia.service.TickerRemindService;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.sync.FileUtils;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIRadioGroup;
import com.lorsalix.mamamia.uiCustomVs.view.other.UITagCheckTxtView;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.ImageUtils;
import com.lorsalix.mamamia.util.KeyboardHelper;
import com.lorsalix.mamamia.util.MeasureUtils.LiquidFoodUnit;
import com.lorsalix.mamamia.util.MeasureUtils.SolidFoodUnit;
import com.lorsalix.mamamia.util.MeasureUtils.TemperatureUnit;
import com.lorsalix.mamamia.util.MeasureUtils;
import com.lorsalix.mamamia.util.TagManager;
import com.lorsalix.mamamia.util.ThemeDrawables.ThemeColors;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Editor for a single record. The layout, the timers and the value pickers all depend on
 * recordType, which holds a string resource id (R.string.record_*), and on whether recordData.isDone
 * is set.
 *
 * Activity for editing one record; this part wires the left/right side selector and the per-side
 * duration and amount fields for nursing and pumping records.
 *
 * Activity that edits a single record. recordData holds the values being edited and recordCopy
 * holds a second Record. Whenever a default value is filled in, both are given the same value.
 * Timed records that are still running (not new, not done) are saved deferred on each edit instead
 * of waiting for an explicit save.
 */
public class RecordEditAct extends ImageChooserAct {

    /**
     * 1 = left value view, 2 = right value view
     * which amount field the liquid picker edits: 1 = left, 2 = right
     */
    static private byte pickTarget = 0;

    /**
     * Request code for the RecordTagAct launch in startIntents. onActivityResult reads the "tag"
     * and "tagArray" extras of that result under this code.
     */
    public static final int REQUEST_TAG = 1001;
    /**
     * Request code handled in onActivityResult: the "measureChanged" extra is read, the value
     * views are redrawn in the current unit, and the value picker is reopened by clicking its view
     * again.
     */
    public static final int REQUEST_MEASURE = 1002;
    public static final float DEFAULT_SIZE_A = 37.5f;
    public static final float DEFAULT_SIZE_B = 42.0f;
    public static final float DEFAULT_SIZE_C = 50.0f;
    public static final float DEFAULT_SIZE_D = 50.0f;
    public static final float DEFAULT_SIZE_E = 50.0f;
    public static final float SMALL_SIZE = 5.0f;
    /**
     * Fallback used when recordData.value is -1: setupHeightValue and setupCircumferenceValue use
     * it directly (50), and setupWeightValue uses a tenth of it (5.0).
     */
    public static final float DEFAULT_MEASURE = 50.0f;

    /**
     * Preference key names for the paused state of the nursing and pumping tickers.
     * 喂哺计时器暂停状态的键
     */
    public static final String NURSING_TICKER_PAUSED_KEY = "NURSING_TICKER_PAUSED";
    public static final String PUMPING_TICKER_PAUSED_KEY = "PUMPING_TICKER_PAUSED";
    /**
     * Preference key for the set of record-type titles whose timer is running. Several places in
     * this class write the same literal "GOING_RECORD_TYPE" instead of this constant, so both
     * spellings address one preference entry.
     */
    public static final String GOING_RECORD_TYPE_KEY = "GOING_RECORD_TYPE";

    /**
     * Simple class name, used as the tag for Logger.error calls in saveRecord and in the delete
     * handler.
     */
    private String className;
    /**
     * Baby ID
     */
    private String babyId;
    /**
     * 当前事件ID
     */
    private String recordId;
    /**
     * 新增加的事件类型
     */
    private int recordType;
    /**
     * 正在编辑的事件
     */
    private Record recordData;
    /**
     * 备份的事件数据，用以比对用户是否修改
     */
    private Record recordCopy;
    /**
     * 屏幕上显示的时间
     */
    private long startTime;
    /**
     * -1 means no end time has been set.
     * 结束时间
     */
    private long endTime = -1;
    /**
     * 用户选择的标签
     */
    private String recordTag;
    /**
     * Built in setupTagEditor before the background label load starts. refreshTagViews and
     * startIntents read its items and selected tag, so both need setupTagEditor to have run first.
     */
    private TagAdapter adapter;
    /**
     * 记录的备注
     */
    private String lastValue;
    /**
     * Durations for the left and right sides in milliseconds, stored as "left#right".
     * left and right durations in milliseconds, joined as "left#right"
     * Left and right durations in milliseconds, stored as "left#right"
     * These two fields hold two numbers joined by '#', starting at "0#0".
     * Left and right durations are kept in "left#right" form, starting with zero on both sides.
     */
    private String currentDurations = "0#0";
    /**
     * Both hold "left#right" pairs
     * left and right amounts, joined as "left#right"
     */
    private String amounts = "0#0";
    /**
     * Loaded once when the activity object is constructed. It holds getString(recordType) titles
     * of types with a running timer. Each add or remove below is followed by putStringSet so the
     * preference stays in step with this in-memory copy.
     */
    private Set<String> goingRecordTypes = PreferenceStore.getInstance().getStringSet(GOING_RECORD_TYPE_KEY, new HashSet<>());
    /**
     * Taken from the "endTick" intent extra. When true, onResume clicks the timer and stop buttons
     * once so the running timer goes to its stop confirmation.
     */
    private boolean endTickRequested;

    /**
     * 接收时间变化用
     */
    private BroadcastUtil broadcastReceiver;
    /**
     * 服务
     */
    private TimeTickerService tickerService;
    /**
     * 服务连接接口
     */
    private ServiceConnection serviceConnection;
    /**
     * Largest allowed span between start and end in milliseconds. It stays Long.MAX_VALUE for
     * untimed types, so setStartTime, setEndTime and showTimeLimitPop never exceed it for them.
     */
    private long limitMillis = Long.MAX_VALUE;
    /**
     * Becomes true once showTimeLimitPop opens the limit dialog. checkTimeLimit then returns at
     * once, so the dialog appears at most once per activity instance.
     */
    private boolean limitPopShown;
    /**
     * True when onCreate got no record extra. saveRecord clears it after the insert attempt (when
     * user data exists), so a later save in the same session updates instead of inserting again.
     */
    private boolean isNewRecord;
    /**
     * Keyboard listener returned by KeyboardHelper in onResume; onPause removes it from the decor
     * view's tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * The view that takes focus when the note field gives it up. adjustNoteLayout and
     * clearNoteFocus set it, and the keyboard listener focuses it when the keyboard hides.
     */
    private View focusView;
    /**
     * 测量单位是否有更改
     */
    private boolean measureChanged = false;
    /**
     * The current baby, looked up by babyId. onCreate inflates the content only when it is found,
     * and the date pickers in bindTimeRow compare picked times with its birthday.
     */
    private Baby baby;
    /**
     * Set by the delayed endTick task so that it runs only on the first onResume, not again after
     * the activity comes back to the foreground.
     */
    private boolean dirty = false;

    /**
     * Reads the intent, then builds recordData and recordCopy either as a fresh record seeded from
     * cached defaults or from the passed record. It sets the time limit, then inflates the content
     * when the baby is known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The string resource id of the record title picks the record type. The fallback
        // R.string.app_name matches no case in inflateContentLayout, so no type-specific content
        // is added in that case.
        recordType = getIntent().getIntExtra("titleStrId", R.string.app_name);
        // A null result means no record was passed, which is what selects the new-record branch
        // below.
        recordData = (Record) getIntent().getSerializableExtra("record");
        // Baby id of the current selection, with "baby" as the fallback when none has been stored.
        babyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "baby");
        className = getClass().getSimpleName();
        // Read once; onResume acts on it only while dirty is still false.
        endTickRequested = getIntent().getBooleanExtra("endTick", false);

        // 如果传入的是刚刚创建的Record
        // generate a recordId
        if (recordData == null) {
            // recordId stays empty for a new record. The ticker slots are keyed by this empty
            // string until finishTiming or onBackPressed assigns or renames it.
            isNewRecord = true;
            recordId = "";
            // The not-set tag id, as a string, is the marker for "no tag chosen" that
            // refreshTagViews, setupTagEditor and saveRecord test against.
            recordTag = String.valueOf(TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId());
            lastValue = "";

            // One generated id is shared by recordData and recordCopy, so the two records describe
            // the same entry.
            String id = CommonUtils.generateRandomId();
            // At this point startTime is still 0 and endTime -1 (the field defaults). startTime is
            // set to now only further down, and recordData picks it up later through isRecordEqual
            // or saveRecord.
            recordData = new Record(
                    babyId,                                             //宝贝标识
                    id,                                                 //记录标识
                    CommonUtils.recordTypeFromStringId(recordType),     //记录类型
                    startTime,                                          //开始时间
                    endTime                                             //结束时间
            );

            // Built with the same arguments as recordData, so an untouched new record compares
            // equal in isRecordEqual.
            recordCopy = new Record(
                    babyId,                                                //宝贝标识
                    id,                                                 //记录标识
                    CommonUtils.recordTypeFromStringId(recordType),         //记录类型
                    startTime,                                          //开始时间
                    endTime                                             //结束时间
            );
            // Untimed types start out finished; the four timed types start unfinished, which picks
            // their running layout in inflateContentLayout.
            recordData.isDone = recordCopy.isDone = !isTimedRecordType();

            // getTag returns the last tag saved for this record type, or "-1" when none has been
            // cached.
            String curTag = getTag(recordData.type.getCode());
            // The cached tag is reused only while it still appears among the baby's tag labels for
            // this type; otherwise recordTag keeps the not-set id.
            if (!curTag.equals("-1")) {
                List<RecordTag> tags = new ArrayList<>();
                if(AppMain.getInstance().hasUserData()) {
                    tags =  AppMain.getInstance().getUserData().getRecordTags(babyId, recordData.type.getCode());
                }
                for (RecordTag tag : tags) {
                    if (tag.label.equals(curTag)) {
                        recordData.tag = curTag;
                        recordTag = curTag;
                        break;
                    }
                }
            }

            // The last saved value for this type, or -1 when nothing is cached.
            float val = getRecordValue(recordData.type.getCode());
            // Pumping keeps per-side amounts. Without a cached "left#right" string, the single
            // cached value goes on the left: a cached 80 gives value 80 and lrValue "80.0#0".
            if (recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
                String lrl = getLeftRightValue(recordData.type.getCode());
                if (lrl.equals("")) {
                    if (val != -1.0f) {
                        recordData.value = val;
                    } else {
                        recordData.value = 0;
                    }

                    recordData.lrValue = recordData.value + "#0";
                } else {
                    recordData.lrValue = lrl;
                    String sides[] = recordData.lrValue.split("#");
                    float left = Float.parseFloat(sides[0]);
                    float right = Float.parseFloat(sides[1]);

                    recordData.value = left + right;
                }

                amounts = recordData.lrValue;
            } else if (val != -1.0f) {
                recordData.value = val;
            }

            // Taken after both records are built, so recordData.startTime and recordCopy.startTime
            // still differ from this field until the next isRecordEqual or saveRecord.
            startTime = System.currentTimeMillis();

        } else {
            // Editing a stored record: the editor fields are seeded from recordData.
            isNewRecord = false;
            // copyRecord fills the empty Record field by field, so later edits to recordData do
            // not touch this snapshot.
            recordCopy = new Record();
            copyRecord();
            recordId = recordData.recordId;
            startTime = recordData.startTime;
            endTime = recordData.endTime;
            lastValue = recordData.note;
            // Both strings use the "left#right" form that the timer and done views split on '#'.
            currentDurations = recordData.lrDuration;
            amounts = recordData.lrValue;

            // A pumping record with lrValue "0#0" but a positive value gets its value moved onto
            // its side: value 90 with unitSide 1 becomes "0#90.0".
            if (recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
                if (recordData.lrValue.equals("0#0")) {
                    if (recordData.unitSide == 0) {
                        if (recordData.value > 0) {
                            amounts = recordData.value + "#0";
                        }
                    } else {
                        if (recordData.value > 0) {
                            amounts = "0#" + recordData.value;
                        }
                    }

                    recordData.lrValue = amounts;
                }

                // Likewise, "0#0" durations are rebuilt from the time range on the saved side:
                // start 10:00 and end 10:15 with unitSide 0 give "900000#0".
                if (recordData.lrDuration.equals("0#0")) {
                    long interval = (recordData.endTime - recordData.startTime);

                    if (recordData.unitSide == 0) {
                        currentDurations = interval + "#0";
                    } else {
                        currentDurations = "0#" + interval;
                    }

                    recordData.lrDuration = currentDurations;
                }


            }

            // The attachments are reloaded from user data by record id. This happens after
            // copyRecord, so recordCopy holds the attachments that arrived with the intent extra.
            if (AppMain.getInstance().hasUserData()) {
                recordData.photoAttachments = AppMain.getInstance().getUserData().getRecordAttachments(recordId);
            } else {
                recordData.photoAttachments = null;
            }

            // An empty TreeMap takes the place of a null result, so later size() and iteration
            // calls have a map to work on.
            if (recordData.photoAttachments == null) {
                recordData.photoAttachments = new TreeMap<>();
            }

            // The stored tag id becomes the editor's tag selection.
            recordTag = recordData.tag;

        }

        // The content is skipped below when this lookup leaves baby null.
        if(AppMain.getInstance().hasUserData()) {
            baby = AppMain.getInstance().getUserData().getBaby(babyId);
        }

        // Nursing and pumping may span 2 hours (7,200,000 ms); sleep and activity 24 hours
        // (86,400,000 ms). Both products fit in an int before widening to long.
        if (recordType == R.string.record_pumping || recordType == R.string.record_nursing) {
            limitMillis = 1000 * 60 * 60 * 2;
        } else if (isTimedRecordType()) {
            limitMillis = 1000 * 60 * 60 * 24;
        }

        // The shared frame (caption, time row, tags, note) comes from this layout; the
        // type-specific body is added into its contentLayout later.
        setContentView(R.layout.act_record_edit);

        initCaption();

        // Without a baby record the editor shows only the caption set by initCaption.
        if (baby != null) {
            inflateContentLayout();
        }
    }

    /**
     * Copies every compared field into recordCopy. Attachment keys are rebuilt as new Attachment
     * objects carrying the same id and path, so the snapshot does not share key objects with
     * recordData.
     */
    private void copyRecord() {
        recordCopy.babyId = recordData.babyId;
        recordCopy.recordId = recordData.recordId;
        recordCopy.type = recordData.type;
        recordCopy.startTime = recordData.startTime;
        recordCopy.endTime = recordData.endTime;
        recordCopy.value = recordData.value;
        recordCopy.tag = recordData.tag;
        recordCopy.isDone = recordData.isDone;
        recordCopy.unitSide = recordData.unitSide;
        recordCopy.lrDuration = recordData.lrDuration;
        recordCopy.lrValue = recordData.lrValue;

        // Raw Map types are used here, so the entries are cast back to Attachment by hand.
        Iterator iterator = recordData.photoAttachments.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Attachment key = new Attachment();
            key.id =((Attachment) entry.getKey()).id;
            key.path =((Attachment) entry.getKey()).path;
            ((Map) recordCopy.photoAttachments).put(key, entry.getValue());
        }
        // Note and taggable flag are copied last; isRecordEqual compares the note, not isTaggable.
        recordCopy.note = recordData.note;
        recordCopy.isTaggable = recordData.isTaggable;
    }

    /**
     * Sets the static TickerRemindService.paused flag while the editor is in the foreground, and
     * runs the deferred endTick action and the time-limit check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TickerRemindService.paused = true;

        // Posted 200 ms later. It first sets dirty so the action runs once, then clicks whichever
        // of timerBtn and stop the current layout contains; a missing view is skipped. For a
        // running timer each click opens the stop confirmation.
        if (!dirty && endTickRequested) {
            postTaskDelayed(new CommonUtils.Callback() {
                @Override
                public void onResult() {
                    dirty = true;
                    View timerButton = findViewById(R.id.timerBtn);
                    View stopButton = findViewById(R.id.stop);
                    if (timerButton != null) {
                        timerButton.performClick();
                    }
                    if (stopButton != null) {
                        stopButton.performClick();
                    }

                    // Drops this type from TickerRemindService.shownTypes once the end-tick flow
                    // has run.
                    TickerRemindService.shownTypes.remove(recordData.type);
                }
            }, 200L);
        }

        // A saved, unfinished record whose type is marked as running is checked against the limit
        // again. Passing -1 makes checkTimeLimit work out the end from the stored durations.
        if (goingRecordTypes.contains(getString(recordType)) && !isNewRecord && !recordData.isDone) {
            checkTimeLimit(-1);
        }

        // When the keyboard opens and the note's top sits closer than 120 dp to it, the scroll
        // view moves by the shortfall. Example: screen 1920 px, keyboard 800 px, note at y 1000
        // leaves 120 px; at a 3x density 120 dp is 360 px, so it scrolls by 240 px.
        layoutListener = KeyboardHelper.addKeyboardListener(getWindow().getDecorView(), new KeyboardHelper.OnKeyboardChangeListener() {
            @Override
            public void onKeyboardChanged(boolean shown, int keyboardHeight) {
                // Hiding the keyboard moves focus to focusView so that the note field no longer
                // holds it.
                if (!shown) {
                    focusView.requestFocus();
                } else {
                    int[] coordinate = new int[2];
                    View noteV = findViewById(R.id.noteVL);
                    noteV.getLocationOnScreen(coordinate);

                    // TODO 要增加对状态栏和导航栏磨虐的处理
                    if (CommonUtils.getScreenHeight(RecordEditAct.this) - keyboardHeight - coordinate[1] < CommonUtils.dpToPx(RecordEditAct.this, 120)) {
                        ScrollView scrollView = ((ScrollView)findViewById(R.id.scrollRoot));
                        scrollView.smoothScrollBy(0, CommonUtils.dpToPx(RecordEditAct.this, 120) - (CommonUtils.getScreenHeight(RecordEditAct.this) - keyboardHeight - coordinate[1]));
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Clears the paused flag set in onResume and detaches the keyboard listener so it does not
        // outlive the visible period.
        super.onPause();
        TickerRemindService.paused = false;
        if (layoutListener != null) {
            // API 16 renamed the removal method; the older name is used below that level.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }

    /**
     * Shows the time-limit dialog when the span from startTime to endTime exceeds limitMillis. An
     * endTime of -1 for nursing or pumping means the end is worked out from the stored durations.
     */
    private void checkTimeLimit(long endTime) {
        // Once the dialog has been shown, later ticks and resumes leave it alone.
        if (!limitPopShown) {
            // The -1 path applies only to nursing and pumping, where time is counted per side
            // rather than by wall clock.
            if ((recordType == R.string.record_nursing || recordType == R.string.record_pumping) && endTime == -1) {

                // pauseTime other than "-1" means the timer is paused, so no time is added and the
                // check ends here.
                if (!recordData.pauseTime.equals("-1")) {
                    limitPopShown = false;
                    return;
                }

                // Time since the last tick (recordData.endTime) goes to the active side. Example:
                // left 30 min, right 50 min, 45 min since the last tick on the left gives left 75
                // min and an end 125 min after start, which passes the 120-minute limit.
                String[] values = recordData.lrDuration.split("#");
                long left = Long.valueOf(values[0]);
                long right = Long.valueOf(values[1]);

                if (recordData.unitSide == 0) {
                    left += System.currentTimeMillis() - recordData.endTime;
                } else {
                    right += System.currentTimeMillis() - recordData.endTime;
                }

                // The end used for the comparison is the start plus both sides, not the wall-clock
                // time.
                endTime = left + startTime + right;
            }

            // The callback runs when the user accepts the limit: it caps both sides at one hour,
            // finishes timing, and redraws the done labels with those capped values.
            limitPopShown = showTimeLimitPop(limitMillis, startTime, endTime, new AppDialogs.ActionCallback() {
                @Override
                public void onAction() {

                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Pop.LimitTime");
                    Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Pop_LimitTime");

                    // 3,600,000 ms per side; together the two sides equal the two-hour nursing and
                    // pumping limit.
                    recordData.lrDuration = (60 * 60 * 1000) + "#" + (60 * 60 * 1000);
                    currentDurations = (60 * 60 * 1000) + "#" + (60 * 60 * 1000);

                    // finishTiming inflates the done layout and runs setupContentViews, which
                    // reads currentDurations, so the capped values must be set before this call.
                    finishTiming();
                    // Re-applies the start so the time row is redrawn. For nursing this calls
                    // trimDurationsToRange, which may shorten the sides, and that is why they are
                    // set again below.
                    setStartTime(startTime);
                    goingRecordTypes.remove(getString(recordType));
                    PreferenceStore.getInstance().putStringSet(GOING_RECORD_TYPE_KEY, goingRecordTypes);

                    float left = 0;
                    float right = 0;

                    // The done labels are found only after finishTiming has added the done layout.
                    if (recordType == R.string.record_nursing) {
                        TextView doneLeft = (TextView) findViewById(R.id.done_left_fl_text);
                        TextView doneRight = (TextView) findViewById(R.id.done_right_fl_text);
                        TextView doneSum = (TextView) findViewById(R.id.done_time_sum);
                        // Set again after setStartTime because trimDurationsToRange may have
                        // trimmed them to fit the start-to-end range.
                        recordData.lrDuration = (60 * 60 * 1000) + "#" + (60 * 60 * 1000);
                        currentDurations = (60 * 60 * 1000) + "#" + (60 * 60 * 1000);

                        // 60 minutes per side; the sum label then shows 120.
                        long min = (60 * 60 * 1000) / (60 * 1000);

                        doneLeft.setText(String.format(getString(R.string.record_use_time_fmt),
                                String.valueOf(min), getString(R.string.time_plural_minute)));
                        doneRight.setText(String.format(getString(R.string.record_use_time_fmt),
                                String.valueOf(min), getString(R.string.time_plural_minute)));
                        doneSum.setText(String.format(getString(R.string.record_use_time_fmt),
                                String.valueOf(min + min), getString(R.string.time_plural_minute)));
                    } else if (recordType == R.string.record_pumping) {

                        // The amounts come from lrValue, or from value on the saved side when
                        // lrValue is still "0#0", the same rule onCreate applies.
                        if (recordData.lrValue.equals("0#0")) {
                            if (recordData.unitSide == 0) {
                                if (recordData.value > 0) {
                                    left = recordData.value;
                                }
                            } else {
                                if (recordData.value > 0) {
                                    right = recordData.value;
                                }
                            }
                        } else {
                            String sides[] = recordData.lrValue.split("#");
                            left = Float.parseFloat(sides[0]);
                            right = Float.parseFloat(sides[1]);
                        }

                        // The pumping done layout has separate time and amount fields for each
                        // side.
                        TextView doneLeftTime = (TextView) findViewById(R.id.done_left_fl_time);
                        TextView leftValue = (TextView) findViewById(R.id.done_left_fl_value);
                        TextView doneRightTime = (TextView) findViewById(R.id.done_right_fl_time);
                        TextView rightValue = (TextView) findViewById(R.id.done_right_fl_value);
                        TextView doneSum = (TextView) findViewById(R.id.done_time_sum);
                        recordData.lrDuration = (60 * 60 * 1000) + "#" + (60 * 60 * 1000);
                        currentDurations = (60 * 60 * 1000) + "#" + (60 * 60 * 1000);

                        // Amounts are formatted in the user's measure unit by MeasureUtils for
                        // each side and for the total.
                        String leftString = MeasureUtils.formatRecordValue(RecordEditAct.this, recordData.type, left);
                        String rightString = MeasureUtils.formatRecordValue(RecordEditAct.this, recordData.type, right);
                        String valueString = MeasureUtils.formatRecordValue(RecordEditAct.this, recordData.type, left + right);

                        long min = (60 * 60 * 1000) / (60 * 1000);

                        doneLeftTime.setText(String.format(getString(R.string.record_use_time_fmt),
                                String.valueOf(min), getString(R.string.time_plural_minute)));
                        leftValue.setText(leftString);
                        doneRightTime.setText(String.format(getString(R.string.record_use_time_fmt),
                                String.valueOf(min), getString(R.string.time_plural_minute)));
                        rightValue.setText(rightString);
                        // The sum label joins the total minutes and the total amount with a space.
                        doneSum.setText(String.format(getString(R.string.record_use_time_fmt),
                                String.valueOf(min + min), getString(R.string.time_plural_minute)) + " " + valueString);
                    }
                }
            });
        }
    }

    /**
     * Applies a picked start time and keeps the end consistent with it. If the start passes the
     * end, the end moves up to it; if the gap exceeds limitMillis, the end becomes start plus the
     * limit.
     */
    private void setStartTime(long time) {
        boolean exceeds = false;

        // endTime -1 means no end is set yet, so nothing is adjusted.
        if (endTime != -1) {
            // Both times are cut to whole minutes before subtracting, so seconds are ignored: a
            // start of 10:00:59 and an end of 10:00:01 give a difference of 0 and no change.
            long minuteDiff = (time / 60000) - (endTime / 60000);
            minuteDiff = 60000 * minuteDiff;
            exceeds = Math.abs(minuteDiff) > limitMillis;

            // A positive difference means the new start is after the end. Example with a 2-hour
            // limit and an end of 12:00: a new start of 9:00 gives -180 minutes, which exceeds the
            // limit, so the end becomes 11:00.
            if (minuteDiff > 0 || exceeds) {
                if (minuteDiff > 0) {
                    endTime = time;
                } else if (exceeds) {
                    endTime = time + limitMillis;
                }

                TextView tv = (TextView) findViewById(R.id.dateAndTimeII);
                tv.setText(CommonUtils.formatDateTime(RecordEditAct.this, endTime));
            }
        }

        // The start label is redrawn last, after any end adjustment, with the value passed in.
        TextView tv = (TextView) findViewById(R.id.dateAndTimeI);
        tv.setText(CommonUtils.formatDateTime(RecordEditAct.this, time));

        // The field is set after the end logic, which used the passed time rather than the old
        // start.
        startTime = time;

        // Nursing trims its per-side durations to the new range; the other timed types only redraw
        // the span in minutes.
        if (recordData.type == CommonUtils.RecordType.RECORD_NURSING) {
            trimDurationsToRange(startTime, endTime);
        } else if (isTimedRecordType()) {
            // Whole-minute difference: a start of 10:05:50 and an end of 10:07:10 give 607 − 605 =
            // 2 minutes, although only 80 seconds passed.
            int minutes = (int) (endTime / 60000 - startTime / 60000);
            TextView tvTs = (TextView) findViewById(R.id.done_time_sum);
            // More than 1 uses the plural unit, 1 the singular, and 0 or less the "less than" unit
            // with an empty count.
            String unit = getString(minutes > 1 ? R.string.time_plural_minute : (minutes == 1 ? R.string.time_minute : R.string.time_minute_less));
            tvTs.setText(String.format(getString(R.string.record_use_time_fmt),
                    (minutes == 0) ? "" : String.valueOf(minutes), unit));

        }
    }

    /**
     * Mirror of setStartTime for the end: an end before the start pulls the start down to it, and
     * a gap over the limit sets the start to end minus limitMillis.
     */
    private void setEndTime(long time) {
        boolean exceeds = false;

        // A positive value here means the new end lies before the start, again compared in whole
        // minutes.
        long minuteDiff = (startTime / 60000) - (time / 60000);
        minuteDiff = 60000 * minuteDiff;
        exceeds = Math.abs(minuteDiff) > limitMillis;

        // Example with a 24-hour limit and a start of Monday 08:00: an end on Tuesday 10:00 is 26
        // hours later, so the start moves to Monday 10:00.
        if (minuteDiff > 0 || exceeds) {
            if (minuteDiff > 0) {
                startTime = time;
            } else if (exceeds) {
                startTime = time - limitMillis;
            }

            TextView tv = (TextView) findViewById(R.id.dateAndTimeI);
            tv.setText(CommonUtils.formatDateTime(RecordEditAct.this, startTime));
        }

        // Unlike setStartTime, there is no -1 check: a start always exists when the end picker is
        // used.
        TextView tv = (TextView) findViewById(R.id.dateAndTimeII);
        tv.setText(CommonUtils.formatDateTime(RecordEditAct.this, time));

        // Stored after the comparison, which used the passed value.
        endTime = time;

        // Same follow-up as setStartTime: nursing trims its durations, the other timed types
        // redraw the minute total.
        if (recordData.type == CommonUtils.RecordType.RECORD_NURSING) {
            trimDurationsToRange(startTime, endTime);
        } else if (isTimedRecordType()) {
            int minutes = (int) (endTime / 60000 - startTime / 60000);
            TextView tvTs = (TextView) findViewById(R.id.done_time_sum);
            String unit = getString(minutes > 1 ? R.string.time_plural_minute : (minutes == 1 ? R.string.time_minute : R.string.time_minute_less));
            tvTs.setText(String.format(getString(R.string.record_use_time_fmt),
                    (minutes == 0) ? "" : String.valueOf(minutes), unit));

        }
    }

    /**
     * Returns true when it opened the limit dialog, which checkTimeLimit stores in limitPopShown.
     */
    private boolean showTimeLimitPop(long limit, long start, long end,
                                     AppDialogs.ActionCallback actionCallback) {

        // An end of -1 stands for "now".
        long time = end == -1 ? System.currentTimeMillis() : end;

        // The span is cut to whole seconds before the comparison: with a 7,200,000 ms limit,
        // 7,200,999 ms becomes 7,200,000 and passes, while 7,201,000 opens the dialog.
        time -= start;
        time /= 1000;
        time *= 1000;

        // The absolute value also catches an end that lies before the start by more than the
        // limit.
        if (Math.abs(time) > limit) {
            AppDialogs.showTimeLimitDialog(
                    limit, RecordEditAct.this, false, actionCallback);
            // The dialog gets the limit and the action callback; the caller's callback runs when
            // the user accepts.
            return true;
        }

        return false;
    }

    /**
     * Unbinds the ticker service, removes the slot of an unsaved timed record, and stops the
     * minute receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // serviceConnection exists only after one of the timer setup methods ran and bound the
        // service.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }

        // An empty recordId means the record was never saved or finished, so its slot under the
        // empty key is removed from the service.
        if (isTimedRecordType() && TextUtils.isEmpty(recordId)) {
            if (tickerService != null) {
                tickerService.removeSlot(recordId);
            }
        }

        // Safe to call when no receiver is registered.
        unregisterTimeReceiver();
    }

    /**
     * The four types with timers. The list is built on every call, and many checks in this class
     * call this method.
     */
    private boolean isTimedRecordType() {
        ArrayList<Integer> ls = new ArrayList<>();
        ls.add(R.string.record_nursing);
        ls.add(R.string.record_pumping);
        ls.add(R.string.record_activity);
        ls.add(R.string.record_sleep);

        return ls.contains(recordType);
    }

	/**
	 * Sets up the caption: the back arrow, a delete action on the right and the title. For a new
	 * timed record the delete area is made invisible and the flow text is shown in its place.
	 */
	private void initCaption() {

        final TextView right = (TextView) findViewById(R.id.rightText);
        ImageView rightIcon = (ImageView) findViewById(R.id.rightIcon);
        right.setVisibility(View.VISIBLE);
        rightIcon.setVisibility(View.VISIBLE);
        // Text and icon colors come from the current theme through ThemeDrawables.
        right.setTextColor(ThemeDrawables.buildThemeTextColorList(true));

        ImageView back = (ImageView) findViewById(R.id.leftIcon);
        back.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));

        rightIcon.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_delete_small));

        // rightLayout left INVISIBLE here is the marker that the timer click handlers test to
        // detect the first start of a new timed record.
        if(isTimedRecordType() && TextUtils.isEmpty(recordId)) {
            findViewById(R.id.rightLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.rightLayoutFlow).setVisibility(View.VISIBLE);
            TextView rightLayoutFlow = (TextView) findViewById(R.id.rightLayoutFlow).findViewById(R.id.rightTextFlow);
            rightLayoutFlow.setVisibility(View.VISIBLE);
            rightLayoutFlow.setTextColor(ThemeDrawables.buildThemeTextColorList(true));
        }

        // The first tap while the note has focus only dismisses the keyboard; the next tap goes
        // back.
        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The empty branch is intentional in effect: clearNoteFocus already did the work.
				if (clearNoteFocus()) {
				} else {
					AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Back.Normal");
					Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Back_RecEditBackType");
					onBackPressed();
				}
			}
		});

        // Delete asks for confirmation first. The primary action removes the timer slot and
        // running marker, deletes the stored record and returns a result with delete = true.
        findViewById(R.id.rightLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(clearNoteFocus()){
				}else {
                    // The statistics event is logged before the dialog opens; the choice inside
                    // logs its own event.
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Del");
					AppDialogs.showNormalDialog(false, RecordEditAct.this, new AppDialogs.ChoiceCallback() {
						
						@Override
						public void onSecondary() {
							AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Del.Pop.Cancel");
							Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Del_Pop_Cancel");
						}
						
						@Override
						public void onPrimary() {
							AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Del.Pop.Del");
							Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Del_Pop_Del");
							// Timer clean-up is needed only for timed types.
							if (isTimedRecordType()) {
								if (tickerService != null) {
									// The slot key is the empty string for a record that has not
									// been saved yet, and the stored id otherwise.
									if (TextUtils.isEmpty(recordId)) {
										tickerService.removeSlot(recordId);
									}
									else{
										tickerService.removeSlot(recordData.recordId);
									}
									// The type's running marker is removed so that a later new
									// record of this type does not get the "already running"
									// dialog.
									if (goingRecordTypes.size() > 0) {
										goingRecordTypes.remove(getString(recordType));
										PreferenceStore.getInstance().putStringSet("GOING_RECORD_TYPE", goingRecordTypes);
									}
								}
								// Also clears this type from the reminder service's shown set.
								TickerRemindService.shownTypes.remove(recordData.type);
							}
							try {
								// A record id of "-1" is not sent to deleteRecord; neither is
								// anything when no user data is loaded.
								if (recordData.recordId.compareTo("-1") != 0 && AppMain.getInstance().hasUserData()) {
                                    TickerRemindService.clearNextTime(recordData.recordId);
									// TickerRemindService.clearNextTime is called on the line
									// before, so no reminder stays queued for the deleted id.
									AppMain.getInstance().getUserData().deleteRecord(recordData.recordId).getErrorCode();
								}
							} catch (Exception e) {
								Logger.error(className, "Exception e: " + e.getMessage());
								return;
							} finally {
								// The finally block runs even after the catch block's return, so
								// the result with delete = true is set and the activity finishes
								// whether or not the deletion threw.
								Intent it = new Intent();
								it.putExtra("record", recordData);
								it.putExtra("delete", true);
								setResult(RESULT_OK, it);
								finish();
							}
						}
					}, String.format(getString(R.string.record_delete_alert), getString(recordData.isDone ? R.string.record_txt : R.string.record_task_txt)), null);
				}
			}
		});

		TextView tv = (TextView) findViewById(R.id.captionTitle);
		// The caption shows the record type's title string.
		tv.setText(recordType);
	}

	/**
	 * Copies the editor state into recordData, inserts or updates it, and on success caches tag,
	 * value and side amounts as defaults for the next new record of this type.
	 */
	private void saveRecord() {
		// The start always comes from the editor field.
		recordData.startTime = startTime;
		boolean isTimedRecord = false;
		// Only nursing and pumping records that are unfinished and have pauseTime "-1" count as
		// running timers here. Every other record keeps the endTime chosen in the editor.
		if ((recordType == R.string.record_nursing || recordType == R.string.record_pumping) && recordData.pauseTime.equals("-1") && !recordData.isDone) {
			// A running nursing or pumping timer ends at save time: its active side gets the time
			// since the last tick and the end becomes now.
			isTimedRecord = true;
		}
		// Every other record, including finished ones, keeps the end chosen in the editor.
		if (!isTimedRecord) {
			recordData.endTime = endTime;
		} else if (isTimedRecord) {
			// durations are kept as "left#right" in milliseconds; add the time elapsed on the active side
			long[] ts = {0L, 0L};
			long curTime2 = System.currentTimeMillis();
			String[] durations = currentDurations.split("#");
			ts[0] = Long.valueOf(durations[0]);
			ts[1] = Long.valueOf(durations[1]);

			// An end of -1 means no tick has been recorded yet, so nothing is added. Example:
			// "600000#0" on the left with the last tick 30 s ago becomes "630000#0".
			if (recordData.endTime != -1L) {
				if (recordData.unitSide == 0) {
					ts[0] += curTime2 - recordData.endTime;
				} else {
					ts[1] += curTime2 - recordData.endTime;
				}
			} else {
				if (recordData.unitSide == 0) {
					ts[0] += 0L;
				} else {
					ts[1] += 0L;
				}
			}
			// The new sums go to currentDurations, recordData.lrDuration and both end fields, so
			// the UI and the stored record agree.
			currentDurations = ts[0] + "#" + ts[1];
			recordData.lrDuration = currentDurations;
			recordData.endTime = curTime2;
			endTime = curTime2;
		}

        // Tag id, note text and durations come from the editor fields; the same durations are
        // written again here for the untimed branch.
        recordData.tag = recordTag;
        recordData.note = lastValue;
        recordData.lrDuration = currentDurations;

		try {
			boolean fSuccess = false;
			// An error code of 0 is treated as success for both insert and update.
			if (isNewRecord) {
				if (AppMain.getInstance().hasUserData()) {
					if (AppMain.getInstance().getUserData().insertRecord(recordData).getErrorCode() == 0) {
						fSuccess = true;
					}
					// Cleared after an insert attempt whenever user data exists, so the next save
					// goes to updateRecord.
					isNewRecord = false;
				}
			} else {
				// Existing records are updated in place by id.
				if (AppMain.getInstance().hasUserData()) {
					fSuccess = (AppMain.getInstance().getUserData().updateRecord(recordData).getErrorCode() == 0) ? true
							: false;
				}
				// reload the measure kept with the stored record
				if (fSuccess && AppMain.getInstance().hasUserData()) {
					CommonUtils.Record old = AppMain.getInstance().getUserData().getRecord(recordData.recordId);
					if (old != null)
						recordData.measure = old.measure;
				}
			}
			// The defaults below are cached only after a successful write.
			if (fSuccess) {
				// A not-set tag is not cached, so the next new record of this type does not
				// inherit an empty choice.
				if (!String.valueOf(TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId()).equals(recordData.tag)) {
					saveTag(recordData.type.getCode(), recordData.tag);
				}
				// Pumping also caches its "left#right" amounts, which onCreate reads back for the
				// next new pumping record.
				if (recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
					if (recordData.value != -1.0F) {
						saveRecordValue(recordData.type.getCode(), recordData.value);
					}
					saveLeftRightValue(recordData.type.getCode(), recordData.lrValue);
				} else {
					if (recordData.value != -1.0F) {
						saveRecordValue(recordData.type.getCode(), recordData.value);
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are logged and swallowed; onBackPressed carries on to finish even when
			// the save failed.
			Logger.error(className, "Exception e: " + e.getMessage());
		}
    }
	/**
	 * The save is run through postTask rather than inside the text callback itself.
	 */
	private void saveRecordDeferred() {
		// Each call queues its own saveRecord, which reads the editor fields when it runs rather
		// than when it was queued.
		postTask(new CommonUtils.Callback() {
			@Override
			public void onResult() {
				saveRecord();
			}
		});
	}

	/**
	 * Inflates the type-specific body into contentLayout, wires it, and for new timed records
	 * tracks the clock and warns if a timer of this type is already running.
	 */
	private void inflateContentLayout() {
		FrameLayout contentLayout = (FrameLayout) findViewById(R.id.contentLayout);
		// Placeholder used when recordType matches no case below, so the add call still gets a
		// view.
		View layout = new View(this);
		FrameLayout.LayoutParams sllp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		LayoutInflater li = LayoutInflater.from(this);
		// The running timed types have a separate layout for their done state; every other type
		// has one layout.
		switch (recordType) {
		case R.string.record_temperature:
			layout = li.inflate(R.layout.layout_edit_record_body_temperature, null);
			break;
		case R.string.record_weight:
			layout = li.inflate(R.layout.layout_edit_record_weight, null);
			break;
		case R.string.record_height:
			layout = li.inflate(R.layout.layout_edit_record_height, null);
			break;
		case R.string.record_chest_size:
			layout = li.inflate(R.layout.layout_edit_record_chest_circum, null);
			break;
		case R.string.record_head_size:
			layout = li.inflate(R.layout.layout_edit_record_head_circum, null);
			break;
		case R.string.record_sleep:
			// Sleep, nursing, pumping and activity pick their layout by isDone.
			if (!recordData.isDone) {
				layout = li.inflate(R.layout.layout_edit_record_sleeping, null);
			} else {
				layout = li.inflate(R.layout.layout_edit_record_sleeping_done, null);
			}
			break;
		case R.string.record_nursing:
			if (!recordData.isDone) {
				layout = li.inflate(R.layout.layout_edit_record_breast_feeding, null);
			} else {
				layout = li.inflate(R.layout.layout_edit_record_breast_feeding_done, null);
			}
			break;
		case R.string.record_pumping:
			if (!recordData.isDone) {
				layout = li.inflate(R.layout.layout_edit_record_pumping, null);
			} else {
				layout = li.inflate(R.layout.layout_edit_record_pumping_done, null);
			}
			break;
		case R.string.record_bottle:
			layout = li.inflate(R.layout.layout_edit_record_bottle_feeding, null);
			break;
		case R.string.record_solid:
			layout = li.inflate(R.layout.layout_edit_record_feeding, null);
			break;
		case R.string.record_diaper:
			layout = li.inflate(R.layout.layout_edit_record_diapering, null);
			break;
		case R.string.record_activity:
			if (!recordData.isDone) {
				layout = li.inflate(R.layout.layout_edit_record_playing, null);
			} else {
				layout = li.inflate(R.layout.layout_edit_record_playing_done, null);
			}
			break;
		case R.string.record_milestone_event:
			layout = li.inflate(R.layout.layout_edit_record_achievement, null);
			break;
		case R.string.record_edu:
			layout = li.inflate(R.layout.layout_edit_record_edu, null);
			break;
		case R.string.record_medicine:
			layout = li.inflate(R.layout.layout_edit_record_medicine, null);
			break;
		case R.string.record_vaccine:
			layout = li.inflate(R.layout.layout_edit_record_take_vaccine, null);
			break;
		case R.string.record_doctor_visit:
			layout = li.inflate(R.layout.layout_edit_record_see_a_doctor, null);
			break;
		case R.string.record_note:
			layout = li.inflate(R.layout.layout_edit_record_memorandum, null);
			break;
		case R.string.record_procedure:
			layout = li.inflate(R.layout.layout_edit_record_regular_attendance, null);
			break;
		case R.string.record_health:
			layout = li.inflate(R.layout.layout_edit_record_health_status, null);
			break;
		case R.string.record_usual_care:
			layout = li.inflate(R.layout.layout_edit_record_usual_care, null);
			break;
		case R.string.record_mood:
			layout = li.inflate(R.layout.layout_edit_record_emotion, null);
			break;
		}
		// The body fills the frame in both directions.
		layout.setLayoutParams(sllp);
		contentLayout.addView(layout);

		// Must follow addView, since the setup methods look up views that belong to the body just
		// added.
		setupContentViews();

		// A new timed record follows the clock until a timer starts: the minute-tick receiver
		// keeps updating startTime.
		if (isNewRecord) {
			if (isTimedRecordType()) {
				registerTimeReceiver();
			}
			// The type is marked as running elsewhere, so the user chooses between leaving and
			// starting fresh.
			if (goingRecordTypes.contains(getString(recordType))) {
				AppDialogs.showNormalDialog(false, this, new AppDialogs.ChoiceCallback() {
					
					@Override
					public void onSecondary() {
						// Cancel leaves the editor without saving.
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Pop.Cancel");
						finish();
					}
					
					@Override
					public void onPrimary() {
						// Apply restarts the minute receiver and resets the start to now.
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Pop.Apply");
						// Unregistering first keeps a single receiver registered, since
						// registerTimeReceiver replaces the field without checking it.
						unregisterTimeReceiver();
						registerTimeReceiver();
						// The start shown on screen is reset to the moment of the choice.
						startTime = System.currentTimeMillis();
						TextView dateAndTimeI = (TextView) findViewById(R.id.dateAndTimeI);
						dateAndTimeI.setText(CommonUtils.formatDateTime(RecordEditAct.this, startTime));
						// Refreshes the "last side" labels for nursing and pumping; other types
						// return at once in updateTimerViews.
						updateTimerViews(recordData.type);
					}
				}, null, null);
			}
		}

		// Touching the caption returns true when it cleared the note focus, which consumes that
		// touch.
		findViewById(R.id.caption).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {
				return clearNoteFocus();
			}
		});
	}

    /**
     * Handles results from the tag editor and the measure settings, then passes every result on to
     * the superclass too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The tag result carries the chosen label text and the updated label array.
            case REQUEST_TAG:
                if (resultCode == RESULT_OK) {
                    String strChoose = data.getStringExtra("tag");
                    // An empty choice leaves recordTag as it was; otherwise the label is mapped
                    // back to a tag id for this record type.
                    if (!TextUtils.isEmpty(strChoose))
                        recordTag = TagManager.getInstance().resolveTagId(recordData.type, strChoose);
                    // The returned intent is passed on so its "tagArray" extra can rebuild the
                    // chips.
                    refreshTagViews(new Intent[]{data});
                }
                break;


            // data is read without a null check in this branch.
            case REQUEST_MEASURE:

                // Remembered so that onBackPressed can report the unit change to the caller.
                measureChanged = data.getBooleanExtra("measureChanged", false);
                // Only pumping among the timed types shows amounts: updateDoneValues redraws the
                // done layout, updateTickerValues the running one.
                if (isTimedRecordType() && recordData.isDone) {
                    switch (recordType) {
                        case R.string.record_pumping:
                            updateDoneValues();
                            break;
                    }
                } else if (isTimedRecordType()) {
                    switch (recordType) {
                        case R.string.record_pumping:
                            updateTickerValues();
                            break;
                    }
                } else {
                    // Untimed value types rebind their value row, which reformats it in the new
                    // unit.
                    switch (recordType) {
                        case R.string.record_temperature:
                            // Title 0 and a default of 37.5 select the body-temperature title in
                            // bindTemperatureValue.
                            bindTemperatureValue(0, 37.5F);
                            break;
                        case R.string.record_weight:
                            setupWeightValue();
                            break;
                        case R.string.record_height:
                            setupHeightValue();
                            break;
                        case R.string.record_chest_size:
                            setupCircumferenceValue();
                            break;
                        case R.string.record_head_size:
                            setupCircumferenceValue();
                            break;
                        case R.string.record_bottle:
                            bindLiquidValue();
                            break;
                        case R.string.record_solid:
                            bindAppetiteValue();
                            break;
                    }
                }

                // callOnClick (API 15+) runs the click listener directly; performClick is the
                // fallback on older versions. Either way the picker that the user left reopens.
                if(Build.VERSION.SDK_INT>=15) {
                    // pickTarget, set when an amount picker opened, says which pumping side to
                    // reopen: 1 left, 2 right.
                    if (recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
                        if(recordData.isDone){
                            if(pickTarget==1){
                                findViewById(R.id.done_left_fl_value).callOnClick();
                            }else if(pickTarget==2){
                                findViewById(R.id.done_right_fl_value).callOnClick();
                            }
                        } else {
                            if(pickTarget==1)
                                findViewById(R.id.left_fl_value).callOnClick();
                            else if(pickTarget==2)
                                findViewById(R.id.right_fl_value).callOnClick();
                        }
                    } else {
                        // The value binders attach their listener to the first child of the value
                        // text's parent, so clicking that child reopens the picker.
                        ViewGroup tt = (ViewGroup) (findViewById(R.id.value).getParent());
                        tt.getChildAt(0).callOnClick();
                    }
                } else {
                    if (recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
                        if(recordData.isDone){
                            if(pickTarget==1){
                                findViewById(R.id.done_left_fl_value).performClick();
                            }else if(pickTarget==2){
                                findViewById(R.id.done_right_fl_value).performClick();
                            }
                        } else {
                            if(pickTarget==1)
                                findViewById(R.id.left_fl_value).performClick();
                            else if(pickTarget==2)
                                findViewById(R.id.right_fl_value).performClick();
                        }
                    } else {
                        ViewGroup tt = (ViewGroup) (findViewById(R.id.value).getParent());
                        tt.getChildAt(0).performClick();
                    }
                }


                break;
        }
        // The superclass receives every result after the cases above, including the tag and
        // measure ones.
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * No extra handling here; the activity passes configuration changes to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	/**
	 * Wires the content views every time a body layout is added: from inflateContentLayout at
	 * start and from finishTiming after the switch to a done layout.
	 */
	public void setupContentViews() {

	    //setup photo buttons.
	    setupPhotoButtons();

	    //setup time row.
        bindTimeRow();

	    //setup tag button.
	    setupTagEditor();

        // Finished timed records: nursing and pumping get editable per-side fields through
        // setupRecordViews.
        if (isTimedRecordType() && recordData.isDone) {

            switch (recordType) {
                case R.string.record_sleep: 
                    prepareTimerViews();
                    break;
                case R.string.record_nursing:
                    setupRecordViews();
                    break;
                case R.string.record_pumping:
                    setupRecordViews();
                    break;
                case R.string.record_activity:
                    prepareTimerViews();
                    break;
            }
        } else if (isTimedRecordType()) {
            
            // Running timed records: nursing and pumping use left/right timers, sleep and activity
            // one central timer.
            switch (recordType) {
                case R.string.record_sleep: 
                    setupCenterTimer();
                    break;
                case R.string.record_nursing:
                    setupTimerButtons();
                    break;
                case R.string.record_pumping:
                    restoreTimerState();
                    break;
                case R.string.record_activity:
                    setupCenterTimer();
                    break;
            }
            
            // The flow "edit" button ends a new running record without using the timer.
            setupEditButton();
            
        } else {
            // Untimed types with a numeric value get a picker row; the rest have no value row.
            switch (recordType) {
                case R.string.record_temperature:
                    bindTemperatureValue(0, 37.5F);
                    break;
                case R.string.record_weight:
                    setupWeightValue();
                    break;
                case R.string.record_height:
                    setupHeightValue();
                    break;
                case R.string.record_chest_size:
                    setupCircumferenceValue();
                    break;
                case R.string.record_head_size:
                    setupCircumferenceValue();
                    break;
                case R.string.record_bottle:
                    bindLiquidValue();
                    break;
                case R.string.record_solid:
                    bindAppetiteValue();
                    break;
            }

        }

		// bind note remark
		final EditText note = (EditText) findViewById(R.id.note);
		// Some types replace the note hint; the others keep the one from the layout.
		if (this.recordType == R.string.record_diaper) {
			note.setHint(R.string.record_remark_diaper);
		} else if (this.recordType == R.string.record_pumping) {
			note.setHint(R.string.record_remark_pumping);
		} else if (this.recordType == R.string.record_activity) {
			note.setHint(R.string.record_remark_activity);
		} else if (this.recordType == R.string.record_milestone_event) {
			note.setHint(R.string.record_remark_milestone_event);
		} 

		// bind note layout
		View vl = findViewById(R.id.noteVL);
		// Tapping the note container while editing drops focus and hides the keyboard.
		vl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearNoteFocus();
			}
		});
		
		// The note font size is matched to the begin-time label.
		TextView dti = (TextView) findViewById(R.id.dateAndTimeITxt);
		// getTextSize returns pixels and setTextSize expects sp, hence the pxToSp conversion.
		note.setTextSize(CommonUtils.pxToSp(this, dti.getTextSize()));
		if (!TextUtils.isEmpty(recordData.note))
			note.setText(recordData.note);

		// The note is tracked on every keystroke rather than when focus is lost.
		note.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// lastValue is what isRecordEqual and saveRecord copy into recordData.note.
				lastValue = note.getText().toString();
				// A saved timer that is still running is written back on each change, so the note
				// survives even if the screen closes without a back press.
				if(isTimedRecordType() && !isNewRecord && !recordData.isDone){
					saveRecordDeferred();
				}

			}
		});

		// Sizes the note area once layout is known.
		adjustNoteLayout();

		findViewById(R.id.scrollRoot).setVerticalScrollBarEnabled(false);
	}

    /**
     * Returns true when it took focus away from the note. Most click handlers call this first and
     * stop when it returns true, so the first tap while typing only closes the keyboard.
     */
    private boolean clearNoteFocus() {
        final EditText note = (EditText) findViewById(R.id.note);
        // Nothing happens when the note is not focused, and false lets the caller go on.
        if (note.isFocused()) {
            note.clearFocus();
            focusView = findViewById(R.id.focusV);
            focusView.requestFocus();
            KeyboardHelper.hideKeyboard(this);
            // true tells the caller that the tap was used up.
            return true;
        }
        // false lets the caller run its normal action.
        return false;
    }

    /**
     * After the first layout, stretches the note area to the bottom of the screen, then captures
     * the screen into AppMain.launchBitmap on the next draw.
     */
    private void adjustNoteLayout() {
        //  调整笔记的大小, 以便做到全屏显示
        final View editPic = findViewById(R.id.editPic);
        final View divider = findViewById(R.id.divider);
        // The listener removes itself on its first call, so the sizing runs once.
        ViewTreeObserver vto = editPic.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // API 16 renamed the removal method; older versions use the deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    editPic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    editPic.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The photo button's margins and height are subtracted from the available height.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editPic.getLayoutParams();
                View note = findViewById(R.id.noteVL);
                int[] pos = new int[2];
                divider.getLocationOnScreen(pos);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) note.getLayoutParams();
                int screen_h = CommonUtils.getScreenHeight(RecordEditAct.this);
                // Height = screen − photo block − note margins − bottom of the divider. Example:
                // screen 1920, photo 200 with margins 20 + 20, note margins 10 + 10, divider at
                // 880 with height 20 gives 1920 − 240 − 20 − 900 = 760.
                lp.height = screen_h - (params.topMargin + editPic.getHeight() + params.bottomMargin)
                        - (lp.topMargin + lp.bottomMargin) - (pos[1] + divider.getHeight());
                note.setLayoutParams(lp);

                // The capture waits for the next pre-draw so the resized note is part of it.
                final View decorView = getWindow().getDecorView();
                decorView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Removed first so the capture runs once; returning true lets the
                                // frame draw.
                                decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                                // The screenshot is stored in a static field of AppMain.
                                AppMain.launchBitmap = CommonUtils.captureScreen(RecordEditAct.this);
                                return true;
                            }
                        }
                );
            }
        });

        // focusView is set here so the keyboard listener has a target even before clearNoteFocus
        // runs.
        focusView = findViewById(R.id.focusV);
        // The note starts unfocused.
        findViewById(R.id.note).clearFocus();
    }

    /**
     * Shows the flow "edit" button for a new running record. Tapping it ends the record at once
     * without a timer and opens the done layout with editable times.
     */
    private void setupEditButton() {
        View rightLayout = findViewById(R.id.rightLayoutFlow);
        if (rightLayout != null) {
            // A record with an id already has a delete action, so the flow button is hidden.
            if (!TextUtils.isEmpty(recordId)) {
                rightLayout.setVisibility(View.GONE);
            } else {
                rightLayout.setVisibility(View.VISIBLE);
                TextView rightText = (TextView) rightLayout.findViewById(R.id.rightTextFlow);
                rightText.setText(getResources().getString(R.string.edit));
                // Stops the minute receiver, sets start to now, then finishTiming, which also sets
                // the end to now, so the record starts with a span of about zero.
                rightLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clearNoteFocus()) {
                            return;
                        }

                        AppMain.getInstance().getStatDb().recordEvent("UI.Click." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".EndTick");
                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_EndTick");

                        // Stopped first so a later minute tick does not overwrite startTime.
                        unregisterTimeReceiver();

                        // The begin label is updated together with the field.
                        startTime = System.currentTimeMillis();
                        TextView timeTV = (TextView) findViewById(R.id.dateAndTimeI);
                        timeTV.setText(CommonUtils.formatDateTime(RecordEditAct.this, startTime));

                        // Swaps in the done layout and marks recordData finished.
                        finishTiming();
                    }
                });
            }
        }
    }

    /**
     * Shows the first photo attachment as a round thumbnail, or the "new photo" text when there is
     * none, and wires both views to the photo menus.
     */
    private void setupPhotoButtons() {
        final ImageButton editPicButton = (ImageButton) findViewById(R.id.editPic);
        final TextView newPicView = (TextView) findViewById(R.id.newPic);
        // Layouts without the photo views skip the whole method.
        if (editPicButton == null || newPicView == null)
            return;

        // Drawing waits for the first layout, since setPicture sizes the circle from the button's
        // width and height.
        if (recordData.photoAttachments.size() > 0) {
            ViewTreeObserver vto = editPicButton.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        editPicButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        //noinspection deprecation
                        editPicButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // The loop breaks after the first entry, so only the first attachment in map
                    // order is displayed.
                    for (Map.Entry<CommonUtils.Attachment, Long> entry : recordData.photoAttachments.entrySet()) {
                        final String path = entry.getKey().path;
                        // A path whose file is missing on the device is fetched by file name
                        // through SyncManager; an existing file is decoded directly.
                        if (!TextUtils.isEmpty(path) && !(new File(path)).exists()) {
                            // The attachment's file is missing locally, so it is fetched by file
                            // name on a background thread. The result is applied through
                            // postTask.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    // One file name is requested; the first bitmap returned is
                                    // used.
                                    List<String> names = new ArrayList<>();
                                    names.add(FileUtils.getFileName(path));
                                    // This load runs on the new thread, away from the UI thread.
                                    final List<Bitmap> bitmaps = SyncManager.getInstance().loadPictureBitmaps(names);
                                    // When nothing comes back, nothing is drawn and the view keeps
                                    // its current state.
                                    if (bitmaps.size() > 0) {
                                        postTask(new CommonUtils.Callback() {
                                            @Override
                                            public void onResult() {
                                                if (AppMain.getInstance().hasUserData()) {
                                                    // The local copy entry is removed before the image
                                                    // is written back to the original path.
                                                    AppMain.getInstance().getUserData().removeLocalCopy(FileUtils.getFileName(path));

                                                    ImageUtils.saveAsJpeg(bitmaps.get(0), path);
                                                }

                                                // The thumbnail is scaled to 180 × 180 before
                                                // drawing.
                                                Bitmap displayBitmap = ImageUtils.scaleBitmap(bitmaps.get(0), 180, 180);
                                                setPicture(displayBitmap);
                                            }
                                        });
                                    }
                                    super.run();
                                }
                            };
                            thread.start();
                        } else {

                            // The local file is decoded to a 180-pixel thumbnail with normal
                            // orientation.
                            setPicture(ImageUtils.loadScaledBitmap(path, 180, ExifInterface.ORIENTATION_NORMAL));
                        }
                        break;
                    }
                }
            });
        } else {
            // No attachment: the thumbnail is hidden and the "new photo" text takes its place.
            editPicButton.setVisibility(android.view.View.INVISIBLE);
            editPicButton.setBackgroundDrawable(null);
            newPicView.setVisibility(android.view.View.VISIBLE);
        }

        // The attributes are read from the theme stored under "THEME_ID"; getColor indexes follow
        // this array's order.
        TypedArray ta = obtainStyledAttributes(
                PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple),
                new int[] {
                        R.attr.bottomAVColor,
                        R.attr.bottomAVHighlightColor,
                        R.attr.textAndIconColorHaveBg,
                        R.attr.textAndIconColorHighlightHaveBg,
                });
        // Index 0 bottom bar, 1 highlight, 2 text, 3 text highlight, with 0 as the fallback color.
        int bottomBarColor = ta.getColor(0, 0);
        int bottomBarHLColor = ta.getColor(1, 0);
        int textAndIconColor = ta.getColor(2, 0);
        int textAndIconHLColor = ta.getColor(3, 0);
        ta.recycle();

        // Pressed and normal colors for the "new photo" background and text.
        newPicView.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(bottomBarHLColor, bottomBarColor));
        newPicView.setTextColor(ThemeDrawables.buildStateColorList(textAndIconHLColor, textAndIconColor));

        // Both photo views share this listener; the view id chooses the menu.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clearNoteFocus()) {
                    return;
                }
                AppMain.getInstance().getStatDb().recordEvent("UI.Click." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop");
                Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop");
                // newPic offers take, choose and cancel; editPic adds preview and delete.
                switch (v.getId()) {
                case R.id.newPic: {
                    // The first row of labels is the action group, the second the cancel group;
                    // the listener array below follows the same order.
                    int labels[][] = {
                            {R.string.photo_take, R.string.photo_choose},
                            {R.string.cancel},
                    };

                    // A one-element array lets the anonymous listeners close the dialog that is
                    // only assigned after they are created.
                    final Dialog dialogs[] = new Dialog[1];
                    // Actions are matched by comparing the tapped text with the string resources,
                    // not by position.
                    AdapterView.OnItemClickListener itemClickListener[] = {
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    TextView textClicked = (TextView) view;
                                    //  1. 拍摄
                                    if (textClicked.getText().toString().compareTo(getResources().getString(R.string.photo_take)) == 0) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Take");
                                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Take");
                                        // captureImage reports the new image's path through the
                                        // listener.
                                        captureImage(new ImageResultListener() {
                                            @Override
                                            public void onImageResult(Bitmap bitmap, String path) {
                                                // With exactly one attachment present, its file is
                                                // deleted and the map cleared, so the new photo
                                                // replaces it.
                                                if (recordData.photoAttachments.size() == 1) {
                                                    for (Map.Entry<CommonUtils.Attachment, Long> entry : recordData.photoAttachments.entrySet()) {
                                                        if (!TextUtils.isEmpty(entry.getKey().path)) {
                                                            new File(entry.getKey().path).delete();
                                                        }
                                                    }
                                                    recordData.photoAttachments.clear();
                                                }
                                                // New attachments are stored with a value of -1L.
                                                recordData.photoAttachments.put(new CommonUtils.Attachment(path), -1L);
                                                Bitmap displayBitmap = ImageUtils.loadScaledBitmap(path, 180, ExifInterface.ORIENTATION_NORMAL);
                                                setPicture(displayBitmap);
                                            }
                                        });
                                    }
                                    //  从相册选择
                                    else if (textClicked.getText().toString().compareTo(getResources().getString(R.string.photo_choose)) == 0) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Choose");
                                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Choose");
                                        // pickImage is called with true as its second argument.
                                        pickImage(new ImageResultListener() {
                                            @Override
                                            public void onImageResult(Bitmap bitmap, String path) {
                                                // With exactly one attachment the map is cleared
                                                // before the picked image is added.
                                                if (recordData.photoAttachments.size() == 1) {
                                                    recordData.photoAttachments.clear();
                                                    for (Map.Entry<CommonUtils.Attachment, Long> entry : recordData.photoAttachments.entrySet()) {
                                                        if (!TextUtils.isEmpty(entry.getKey().path)) {
                                                            new File(entry.getKey().path).delete();
                                                        }
                                                    }
                                                }
                                                recordData.photoAttachments.put(new CommonUtils.Attachment(path), -1L);
                                                Bitmap displayBitmap = ImageUtils.loadScaledBitmap(path, 180, ExifInterface.ORIENTATION_NORMAL);
                                                setPicture(displayBitmap);
                                            }
                                        }, true);
                                    }

                                    // The menu closes after the chosen action has been started.
                                    dialogs[0].cancel();
                                }
                            },
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Cancel");
                                    Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Cancel");
                                    // Cancel logs the choice and closes the menu.
                                    dialogs[0].cancel();
                                }
                            },
                    };

                    dialogs[0] = AppDialogs.showIosListDialog(RecordEditAct.this, labels, itemClickListener);
                    break;
                }
                case R.id.editPic: {
                    // The edit menu adds preview and delete to the take and choose actions.
                    int labels[][] = {
                            {R.string.photo_preview, R.string.photo_take, R.string.photo_choose, R.string.photo_delete},
                            {R.string.cancel},
                    };
                    // Slot 0 holds the edit menu, slot 1 the delete confirmation opened from it.
                    final Dialog dialogs[] = new Dialog[2];
                    AdapterView.OnItemClickListener itemClickListener[] = {
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    TextView textClicked = (TextView) view;
                                    //  1. 拍摄
                                    if (textClicked.getText().toString().compareTo(getResources().getString(R.string.photo_take)) == 0) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Take");
                                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Take");
                                        captureImage(new ImageResultListener() {
                                            @Override
                                            public void onImageResult(Bitmap bitmap, String path) {
                                                // Here the single old entry is dropped from the map;
                                                // its file is not deleted in this branch.
                                                if (recordData.photoAttachments.size() == 1) {
                                                    recordData.photoAttachments.clear();
                                                }
                                                recordData.photoAttachments.put(new CommonUtils.Attachment(path), -1L);
                                                Bitmap displayBitmap = ImageUtils.loadScaledBitmap(path, 180, ExifInterface.ORIENTATION_NORMAL);
                                                setPicture(displayBitmap);
                                            }
                                        });
                                    }
                                    //  从相册选择
                                    else if (textClicked.getText().toString().compareTo(getResources().getString(R.string.photo_choose)) == 0) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Choose");
                                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Choose");
                                        pickImage(new ImageResultListener() {
                                            @Override
                                            public void onImageResult(Bitmap bitmap, String path) {
                                                if (recordData.photoAttachments.size() == 1) {
                                                    recordData.photoAttachments.clear();
                                                }
                                                recordData.photoAttachments.put(new CommonUtils.Attachment(path), -1L);
                                                Bitmap displayBitmap = ImageUtils.loadScaledBitmap(path, 180, ExifInterface.ORIENTATION_NORMAL);
                                                setPicture(displayBitmap);
                                            }
                                        }, true);
                                    }
                                    //预览
                                    else if (textClicked.getText().toString().compareTo(getResources().getString(R.string.photo_preview)) == 0) {
                                        // The preview opens with a fade and the path of the last
                                        // key in map order.
                                        Intent intent = new Intent(RecordEditAct.this, PhotoPreViewAct.class);
                                        String imagePath = "";
                                        // With one attachment this is its path; with several, the
                                        // last one the loop sees.
                                        for (CommonUtils.Attachment attach : recordData.photoAttachments.keySet()) {
                                            imagePath = attach.path;
                                        }
                                        intent.putExtra("imagePath", imagePath);
                                        startActivity(intent);
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    }
                                    //删除
                                    else if (textClicked.getText().toString().compareTo(getResources().getString(R.string.photo_delete)) == 0) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Delete");
                                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Delete");
                                        // The first non-null attachment path is the one considered
                                        // for deletion.
                                        String path = null;
                                        for (Map.Entry<CommonUtils.Attachment, Long> entry : recordData.photoAttachments.entrySet()) {
                                            path = entry.getKey().path;
                                            if (path != null) {
                                                break;
                                            }
                                        }

                                        // A file under both the app directory and the baby photo
                                        // directory is deleted only after a second confirmation;
                                        // any other path just drops the attachment and keeps the
                                        // file.
                                        if (!TextUtils.isEmpty(path)
                                                && path.contains(MamaMiaCommon.appDir)
                                                && path.contains(MamaMiaCommon.babyPhotoDir)) {
                                            // Copied into a final local so the confirmation
                                            // listener can use it.
                                            final String pathToDelete = path;
                                            int labels[][] = {
                                                    {R.string.photo_delete},
                                                    {R.string.cancel},
                                            };
                                            AdapterView.OnItemClickListener itemClickListener[] = {
                                                    new AdapterView.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Delete.Pop." + "Del");
                                                            // The file is deleted only if it still exists.
                                                            File file = new File(pathToDelete);
                                                            if (file.exists()) {
                                                                file.delete();
                                                            }

                                                            // Clearing the map hides the photo from the record;
                                                            // the save below writes that for a running record.
                                                            recordData.photoAttachments.clear();
                                                            // Saved at once only for a saved timed record that
                                                            // is still running; other records are saved on back.
                                                            if (isTimedRecordType()) {
                                                                if (!isNewRecord && !recordData.isDone) {
                                                                    saveRecordDeferred();
                                                                }
                                                            }

                                                            editPicButton.setBackgroundDrawable(null);
                                                            editPicButton.setVisibility(android.view.View.INVISIBLE);
                                                            newPicView.setVisibility(android.view.View.VISIBLE);
                                                            dialogs[1].cancel();
                                                        }
                                                    },
                                                    new AdapterView.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select." + "RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + "." + "Photo.Pop." + "Delete.Pop." + "Cancel");
                                                            dialogs[1].cancel();
                                                        }
                                                    },
                                            };
                                            // The confirmation opens while the edit menu is closed
                                            // below, so two dialogs are briefly in play.
                                            dialogs[1] = AppDialogs.showIosListDialog(RecordEditAct.this, labels, itemClickListener);
                                        } else {

                                            // Outside the photo directories nothing is deleted on
                                            // disk; only the record's link is removed.
                                            recordData.photoAttachments.clear();
                                            if (isTimedRecordType()) {
                                                if (!isNewRecord && !recordData.isDone) {
                                                    saveRecordDeferred();
                                                }
                                            }

                                            editPicButton.setBackgroundDrawable(null);
                                            editPicButton.setVisibility(android.view.View.INVISIBLE);
                                            newPicView.setVisibility(android.view.View.VISIBLE);
                                        }
                                    }
                                    // The edit menu closes after any item, the delete confirmation
                                    // stays open.
                                    dialogs[0].cancel();
                                }
                            },
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    dialogs[0].cancel();
                                }
                            },
                    };
                    // Shows the edit menu and keeps its handle for the listeners.
                    dialogs[0] = AppDialogs.showIosListDialog(RecordEditAct.this, labels, itemClickListener);
                    break;
                }
                }
            }
        };

        // Both views use the same listener, which branches on view id.
        newPicView.setOnClickListener(onClickListener);
        editPicButton.setOnClickListener(onClickListener);
    }

    /**
     * Brings the tag chips in line with recordTag and a label list. Chips for dropped labels are
     * removed, missing ones are inserted, and the current label ends up checked.
     */
    private void refreshTagViews( Intent... tag )
    {
        ImageView bt = (ImageView)findViewById(R.id.tagEdit);
        if( bt == null )
            return;

        // The chip container is the sibling bindLayout inside the edit button's parent.
        LinearLayout bindLayout = (LinearLayout)((View)bt.getParent()).findViewById(R.id.bindLayout);

        String currBindTag = "";
        // The id of TagNotSetYet.RECORD_TAG_NOT_SET_YET, turned into a string, marks a record with no tag
        // yet. Such a record shows the "choose tag" prompt instead of a tag name.
        if( recordTag.compareTo(String.valueOf(TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId())) == 0 )
            currBindTag         = getResources().getString( R.string.record_choose_tag );
        else
            currBindTag         = TagManager.getInstance().getTagText( recordData.type, recordTag );

        // When the adapter already shows the current label alone, nothing changes.
        if( this.adapter.getCount() == 1 && this.adapter.getItems()[0].compareTo(currBindTag) == 0 )
            return ;

        String[] tagArray = null;

        // Called with no intent, the labels come from TagManager; onActivityResult passes its
        // intent so the returned "tagArray" is used when present.
        if( tag.length == 0 )
            tagArray            = TagManager.getInstance().loadTagLabels( babyId, recordData.type, true );
        else{
            tagArray            = tag[0].getStringArrayExtra("tagArray");
            if( tagArray== null )
                tagArray        = TagManager.getInstance().loadTagLabels( babyId, recordData.type, true );
        }

        // Equal Arrays.hashCode values are treated as an unchanged list, and then only the check
        // state is updated.
        if( Arrays.hashCode(this.adapter.getItems()) == Arrays.hashCode(tagArray) )
        {
            applyTag( currBindTag );
            return ;
        }

        // Checks whether the current label is among the new labels.
        int found = 0;
        for( String it : tagArray )
        {
            if( it.compareTo( currBindTag ) == 0 )
            {
                found = 1;
                break;
            }
        }
        // A label that is not in the list makes it shrink to that label alone: labels ["A","B"]
        // with current "C" become ["C"].
        if( found == 0 )
        {
            tagArray        = new String[1];
            tagArray[0]     = currBindTag;
        }

        // The old array is kept to work out which chips to remove and which to add.
        String[] oldTagArray = this.adapter.getItems();

        // Remove views of tags that are no longer present
        List<View>  pResList = new ArrayList<View>();
        // Views to remove are collected first and removed afterwards, so child indexes stay valid
        // during the scan. Old ["A","B","C"] and new ["A","C","D"] remove the chip at index 1.
        for( int i = 0; i < oldTagArray.length; i++ )
        {
            found = 0;
            for( String it : tagArray )
            {
                if( it.compareTo( oldTagArray[i] ) == 0 )
                {
                    found = 1;
                    break;
                }
            }
            if( found == 0 )
            {
                pResList.add( bindLayout.getChildAt(i) );
            }
        }
        // Views are removed by reference, so index shifts during removal do not matter.
        for( View res : pResList )
        {
            bindLayout.removeView( res );
        }



        // Set before the additions so getView builds chips from the new labels and knows the
        // selected one.
        this.adapter.setItems( tagArray, currBindTag );

        // Add views for tags that were not shown before
        for( int i = 0; i < tagArray.length; i++ )
        {
            found = 0;
            for( String it : oldTagArray )
            {
                if( it.compareTo( tagArray[i] ) == 0 )
                {
                    found = 1;
                    break;
                }
            }
            // Only labels absent from the old list get a new chip; in the example above "D" is
            // inserted at index 2.
            if( found == 0 )
            {
                // A fresh view is created for each new label and inserted at its list position.
                View child = this.adapter.getView(i,null,null);
                bindLayout.addView( child, i );
            }
        }
        // Checks the chip for the current label and scrolls to it.
        applyTag( currBindTag );
    }

    /**
     * Sets the tag caption and the edit icon, and loads the baby's labels on a background thread.
     * The chips are added through postTask, and the edit button works only after that load.
     */
    private void setupTagEditor()
    {
        final ImageView bt = (ImageView)findViewById(R.id.tagEdit);
        if( bt == null )
            return ;

        {
            // The caption wording depends on the record type; the default leaves the layout's
            // text.
            switch( recordData.type )
            {
                default :
                    break;

                // These types label their tags as a status.
                case RECORD_DIAPER :
                case RECORD_ACTIVITY :
                case RECORD_MOOD :
                case RECORD_HEALTH :
                case RECORD_MILESTONE_EVENT : {
                    TextView tv = (TextView)findViewById(R.id.type);
                    tv.setText( getResources().getString( R.string.record_tag_type_status ) );
                    break;
                }

                // Medicine and vaccine label their tags as a name.
                case RECORD_MEDICINE :
                case RECORD_VACCINE : {
                    TextView tv = (TextView)findViewById(R.id.type);
                    tv.setText( getResources().getString( R.string.record_tag_type_name ) );
                    break;
                }

                // These types use the general tag wording.
                case RECORD_BOTTLE :
                case RECORD_SOLID :
                case RECORD_PROCEDURE :
                case RECORD_DOCTOR_VISIT :
                case RECORD_USUAL_CARE :
                case RECORD_EDU : {
                    TextView tv = (TextView)findViewById(R.id.type);
                    tv.setText( getResources().getString( R.string.record_tag_type_normal) );
                    break;
                }
            }
        }


        // Colors come from the theme stored in preferences, not from the activity's current theme.
        int themeId = PreferenceStore.getInstance().getInt( "THEME_ID", R.style.AppThemePurple );
        TypedArray themeAttrs = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs );
        // Indexes 9 and 8 of R.styleable.ThemeAttrs give the normal and pressed icon tint; 0 is
        // the fallback.
        int iconColor       = themeAttrs.getColor( 9, 0 );
        int iconPresColor   = themeAttrs.getColor( 8, 0 );
        themeAttrs.recycle();

        ThemeDrawables.TintedBitmapDrawable norm = new ThemeDrawables.TintedBitmapDrawable(
                getResources(), R.drawable.ic_mode_edit_white, iconColor );
        ThemeDrawables.TintedBitmapDrawable pres = new ThemeDrawables.TintedBitmapDrawable(
                getResources(), R.drawable.ic_mode_edit_white, iconPresColor );

        // The pressed drawable is passed first and the normal one second.
        bt.setImageDrawable( ThemeDrawables.buildStateDrawableFromPair(pres, norm) );

        // Set once the tag list has been loaded in the background
        final boolean[] enabled = {false};

        // Taps while typing only close the keyboard; taps before the labels have loaded do
        // nothing.
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( clearNoteFocus() )
                    return;

                // enabled[0] is set by the loader thread once the labels have been read.
                if( enabled[0] == false )
                    return ;

                {
                    AppMain.getInstance().getStatDb().recordEvent( "UI.Click.RecordEditAct." + TagMapper.getRecordCodeName(recordType) + ".Tag.Edit" );
                    Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Tag_Edit");
                }

                // Opens the tag editor with the current labels.
                startIntents();
            }
        });

        // Taps on the chip row's grandparent clear the note focus.
        final LinearLayout bindLayout = (LinearLayout)((View)bt.getParent()).findViewById(R.id.bindLayout);
        {
            // The container two levels above bindLayout gets the listener.
            View resView = (View)bindLayout.getParent().getParent();
            resView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    clearNoteFocus();
                }
            });
        }


        // Created on the UI thread before the loader starts, so the adapter exists (with no items)
        // while the load is in progress.
        adapter = new RecordEditAct.TagAdapter();

        // Loading tag labels happens off the UI thread; the adapter and views are only changed
        // inside postTask.
        new Thread("RecordEditAct::getEndTagsThd") {
            @Override
            public void run() {
                super.run();


                // Same label rule as refreshTagViews: the not-set id shows the "choose tag"
                // prompt.
                String currBindTag = "";
                if( recordTag.compareTo( String.valueOf(TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId()) ) == 0 )
                    currBindTag = getResources().getString( R.string.record_choose_tag );
                else
                    currBindTag = TagManager.getInstance().getTagText( recordData.type, recordTag );

                // The label list is read off the UI thread.
                final String[] tagArray = TagManager.getInstance().loadTagLabels( babyId, recordData.type, true );

                // Set before the chips are added, so the edit button works during the short gap
                // before postTask runs.
                enabled[0] = true;

                int found = 0;
                for( String it : tagArray )
                {
                    if( it.compareTo( currBindTag ) == 0 )
                    {
                        found = 1;
                        break;
                    }
                }

                // If the current label is missing from the list, only that label is shown.
                final String[] items = found == 0 ? new String[]{ currBindTag } : tagArray;
                final String selected = currBindTag;
                // The adapter and the chip views are changed through postTask, not on the loader
                // thread.
                postTask( new Callback() {
                    @Override
                    public void onResult() {
                        adapter.setItems( items, selected );

                        for( int i = 0; i < items.length; i++ ) {
                            View child = adapter.getView(i,null,null);
                            bindLayout.addView( child );
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Opens RecordTagAct for this record type with the current tags; the result comes back as
     * REQUEST_TAG.
     */
    private void startIntents()
    {
        // The tag editor gets the record title and the current tag id.
        Intent intent = new Intent( RecordEditAct.this, RecordTagAct.class );

        intent.putExtra( "titleStrId", recordType );
        intent.putExtra( "semiTag", recordTag );

        String[] tagArray;
        // When the adapter holds only the selected label, meaning that label was not among the
        // baby's labels, the full list is sent with that label appended: ["A","B"] plus "X" gives
        // ["A","B","X"].
        if( RecordEditAct.this.adapter.getCount() == 1 && RecordEditAct.this.adapter.getItems()[0].compareTo( RecordEditAct.this.adapter.getSelectedTag() ) == 0 )
        {
            tagArray = TagManager.getInstance().loadTagLabels( babyId, recordData.type, true );
            String[] newTagArray = new String[tagArray.length+1];
            for( int i = 0; i < newTagArray.length; i++ )
            {
                if( i != newTagArray.length - 1 )
                    newTagArray[i] = tagArray[i];
                else
                    newTagArray[i] = RecordEditAct.this.adapter.getSelectedTag();
            }
            // tagRemoved tells the editor that the last entry is the stray current label.
            intent.putExtra( "tagArray", newTagArray );
            intent.putExtra( "tagRemoved", true );
        }
        else{
            // Otherwise the labels on screen are sent as they are.
            tagArray = RecordEditAct.this.adapter.getItems();
            intent.putExtra( "tagArray", tagArray );
        }

        // The result comes back as REQUEST_TAG.
        startActivityForResult(intent, REQUEST_TAG);
    }

    /**
     * Shows one side label for nursing or pumping: "in progress" when that side's ticker slot is
     * enabled, else "last time". Other types return at once.
     */
    private void updateTimerViews( final RecordType type )
    {
        // Reads the last side from preferences, where -1 means none has been saved yet.
        int side = -1;
        if( type == RecordType.RECORD_PUMPING )
            side = getLastPumpingSide();
        else if( type == RecordType.RECORD_NURSING )
            side = getLastNursingSide();
        else
            return;

        TextView tvLeftTimerDesc    = (TextView)findViewById(R.id.leftTimerDesc);
        TextView tvRightTimerDesc   = (TextView)findViewById(R.id.rightTimerDesc);

        // -1 hides both labels, 0 shows the left, 1 the right.
        switch( side )
        {
            case -1: {
                tvLeftTimerDesc.setVisibility(View.INVISIBLE);
                tvRightTimerDesc.setVisibility(View.INVISIBLE);
                break;
            }

            case 0: {
                tvLeftTimerDesc.setVisibility(View.VISIBLE);
                tvRightTimerDesc.setVisibility(View.INVISIBLE);
                // A null tickerService, before the service connects, gives the "last time" text.
                if( tickerService != null && tickerService.isSlotEnabled( recordId, TimeTickerService.Side.LEFT ) )
                {
                    if( type == RecordType.RECORD_NURSING )
                        tvLeftTimerDesc.setText(getResources().getString(R.string.record_breast_feeding_in_left));
                    else
                        tvLeftTimerDesc.setText(getResources().getString(R.string.record_pumping_in_left));
                }
                else
                {
                    if( type == RecordType.RECORD_NURSING )
                        tvLeftTimerDesc.setText(getResources().getString(R.string.record_breast_feeding_last_time));
                    else
                        tvLeftTimerDesc.setText(getResources().getString(R.string.record_pumping_last_time));
                }
                break;
            }

            case 1: {
                tvLeftTimerDesc.setVisibility(View.INVISIBLE);
                tvRightTimerDesc.setVisibility(View.VISIBLE);
                if( tickerService != null && tickerService.isSlotEnabled( recordId, TimeTickerService.Side.RIGHT ) )
                {
                    if( type == RecordType.RECORD_NURSING )
                        tvRightTimerDesc.setText(getResources().getString(R.string.record_breast_feeding_in_right));
                    else
                        tvRightTimerDesc.setText(getResources().getString(R.string.record_pumping_in_right));
                }
                else
                {
                    if( type == RecordType.RECORD_NURSING )
                        tvRightTimerDesc.setText(getResources().getString(R.string.record_breast_feeding_last_time));
                    else
                        tvRightTimerDesc.setText(getResources().getString(R.string.record_pumping_last_time));
                }
                break;
            }

        }
    }

    /**
     * Redraws the running pumping amount buttons from amounts, e.g. after a unit change.
     */
    private void updateTickerValues()
    {
        TextView tvLeft             = (TextView)findViewById(R.id.left_fl_value);
        TextView tvRight            = (TextView)findViewById(R.id.right_fl_value);

        // amounts is "left#right" in stored units, and the formatting converts them for display.
        String[] amountStr      = amounts.split("#");
        float   leftAmt         = Float.parseFloat( amountStr[0] );
        float   rightAmt        = Float.parseFloat( amountStr[1] );

        tvLeft.setText( getResources().getString( R.string.record_ticker_left ) + " " + MeasureUtils.formatRecordValue(this, recordData.type, leftAmt ) );
        tvRight.setText( getResources().getString( R.string.record_ticker_right ) + " " + MeasureUtils.formatRecordValue(this, recordData.type, rightAmt ) );
    }

    /**
     * Redraws the done pumping fields: per-side amounts and a total of minutes plus the total
     * amount.
     */
    private void updateDoneValues()
    {
        TextView tvDoneLeft         = (TextView)findViewById(R.id.done_left_fl_value);
        TextView tvDoneRight        = (TextView)findViewById(R.id.done_right_fl_value);
        TextView tvDoneTime         = (TextView)findViewById(R.id.done_time_sum);

        String[] amountStr      = amounts.split("#");
        float   leftAmt         = Float.parseFloat( amountStr[0] );
        float   rightAmt        = Float.parseFloat( amountStr[1] );

        // Durations are in milliseconds; each side is converted to whole minutes
        String[] durationStr    = currentDurations.split("#");
        // Each side is cut to whole minutes before adding: "90000#90000" gives 1 + 1 = 2 minutes,
        // not 3. Integer.parseInt needs each side to fit in an int.
        int minute              = Integer.parseInt(durationStr[0]) / 60000 + Integer.parseInt(durationStr[1]) / 60000;

        // The total amount is the sum of both sides, formatted in the user's unit.
        String  amountS         = MeasureUtils.formatRecordValue(this, recordData.type, leftAmt + rightAmt );

        String strMin           = "";

        // Same unit wording rule as elsewhere: plural above 1, singular at 1, "less than" at 0.
        if( minute > 1 )
            strMin = getResources().getString( R.string.time_plural_minute );
        else if( minute == 1 )
            strMin = getResources().getString( R.string.time_minute );
        else
            strMin = getResources().getString( R.string.time_minute_less );

        tvDoneLeft.setText( MeasureUtils.formatRecordValue(this, recordData.type, leftAmt ) );
        tvDoneRight.setText( MeasureUtils.formatRecordValue(this, recordData.type, rightAmt ) );

        // A minute count of 0 prints an empty number before the "less than" unit.
        tvDoneTime.setText(
                String.format(
                        this.getString(R.string.record_use_time_fmt),
                        minute == 0 ? "" : String.valueOf(minute),
                        strMin ) + " " + amountS);
    }

    // Restores the left/right pumping timers and wires the ticker, stop and amount controls.
    private void restoreTimerState()
    {
        // A side whose amount is 0 when its timer is tapped gets this default, so a running side
        // always has a nonzero amount.
        final float defaultAmount = 50.0F;

        String[]    slotValueStr;
        long[]      durations   = { 0, 0 };
        float[]     fvals       = { 0, 0 };
        long        nowTime= System.currentTimeMillis();

        // For a saved record the durations are brought up to now before the timer views are drawn.
        if( !isNewRecord )
        {
            // State 0 is running (pauseTime "-1"), 1 is paused.
            int     state = recordData.pauseTime.equals("-1") ? 0 : 1;

            slotValueStr = recordData.lrDuration.split("#");
            durations[0] = Long.valueOf( slotValueStr[0] );
            durations[1] = Long.valueOf( slotValueStr[1] );

            // Example: "300000#0" on the left with the last tick two minutes ago becomes
            // "420000#0" while running; a paused record keeps its stored values.
            long addition   = nowTime-(long)recordData.endTime ;
            if( state==0 )
            {
                if( recordData.unitSide==0 )    durations[0]    += addition;
                else                            durations[1]    += addition;
            }

            // Both fields get the same string, so saveRecord and the views agree.
            currentDurations= recordData.lrDuration = durations[0] + "#" + durations[1];

            // Same legacy repair as onCreate: a positive value with lrValue "0#0" goes onto the
            // saved side.
            if( recordData.lrValue.equals("0#0") )
            {
                if (recordData.unitSide == 0) {
                    if( recordData.value>0 ) { amounts = recordData.value + "#" + "0"; }
                } else {
                    if( recordData.value>0 ) { amounts = "0" + "#" + recordData.value; }
                }
                recordData.lrValue  = amounts;
            }
        }

        // The amounts are parsed for the two amount buttons.
        slotValueStr    = amounts.split( "#" );
        fvals[0]    = Float.parseFloat( slotValueStr[0] );
        fvals[1]    = Float.parseFloat( slotValueStr[1] );

        // The last tick is moved to now, since the elapsed time was just added, so the next tick
        // does not count it again.
        recordData.endTime = nowTime;
        // Draws the side labels before the service connects; the connection handler calls this
        // again.
        updateTimerViews( CommonUtils.RecordType.RECORD_PUMPING );

        final Button    leftBtn = (Button)findViewById(R.id.leftTimerBtn);
        final Button    rightBtn= (Button)findViewById(R.id.rightTimerBtn);
        final TextView  fl      = (TextView)findViewById( R.id.left_fl_value );
        final TextView  fr      = (TextView)findViewById( R.id.right_fl_value );

        // Amount buttons get a pressed highlight in the theme color.
        fl.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(),0));
        fr.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(),0));
        fl.setText( getResources().getString(R.string.record_ticker_left) + " " + MeasureUtils.formatRecordValue(this,recordData.type,fvals[0]) );
        fr.setText( getResources().getString(R.string.record_ticker_right) + " " + MeasureUtils.formatRecordValue(this,recordData.type,fvals[1]) );

        int     themeId     = PreferenceStore.getInstance().getInt("THEME_ID",R.style.AppThemePurple);
        // Two theme colors: the button outline and the fill used for the selected state.
        TypedArray a        = obtainStyledAttributes(themeId, new int[] {R.attr.btnBgColorSpecial, R.attr.themeColor });
        final int   bgColor = a.getColor( 0, 0 );
        final int   fgColor = a.getColor( 1, 0 );
        final Drawable[]    bgFgSolid = new Drawable[1];
        final Drawable[]    fgBgSolid = new Drawable[1];
        a.recycle();
        rightBtn.setTextColor( bgColor );
        leftBtn.setTextColor( bgColor );

        // Stop is hidden until a slot side is active or a timer button is tapped.
        final Button  stopBtn= (Button)findViewById(R.id.stop);
        stopBtn.setVisibility(View.INVISIBLE);
        stopBtn.setTextColor(bgColor);
        stopBtn.setBackgroundDrawable(new ColorDrawable(0));

        // Binding waits for the left button's layout, because the round shapes need its height and
        // the connection handler uses those shapes.
        leftBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN )
                    leftBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    leftBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // The corner radius is half the button height, which gives pill shapes; one
                // outline-only and one filled.
                bgFgSolid[0] = ThemeDrawables.buildSolidShape(2, leftBtn.getHeight() / 2, bgColor,0);
                fgBgSolid[0] = ThemeDrawables.buildSolidShape(2, leftBtn.getHeight() / 2, bgColor,fgColor);
                leftBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(fgBgSolid[0], bgFgSolid[0]));

                // On connect, the running or paused state of the active side is restored from the
                // service, and a tick listener is registered.
                serviceConnection= new ServiceConnection()
                {
                    @Override
                    public void onServiceConnected( ComponentName name, IBinder service )
                    {
                        // A saved record that is already finished does not take a slot.
                        if( !TextUtils.isEmpty( recordId ) && recordData.isDone  )
                            return;

                        TimeTickerService.TimeTickerBinder binder= (TimeTickerService.TimeTickerBinder)service;
                        tickerService= binder.getService();

                        // The service reports which side this record's slot is on, if any.
                        TimeTickerService.Side  slotSide= tickerService.getSlotSide(recordId);
                        if( slotSide==TimeTickerService.Side.LEFT )
                        {
                            stopBtn.setVisibility(View.VISIBLE);

                            ArrayList<TimeTickerService.SlotState> list=tickerService.getSlots(recordId);
                            // Slot 0 is the left state; enabling or disabling it again applies the
                            // state it already has.
                            if( list.get(0).enabled )
                            {
                                tickerService.enableSlot(recordId, TimeTickerService.Side.LEFT);
                                leftBtn.setText(getResources().getString(R.string.record_pause));
                                leftBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(bgFgSolid[0], fgBgSolid[0]));
                            }
                            else
                            {
                                tickerService.disableSlot(recordId, TimeTickerService.Side.LEFT);
                                leftBtn.setText(getResources().getString(R.string.record_resume));
                                leftBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(bgFgSolid[0], fgBgSolid[0]));
                            }
                        }
                        else if( slotSide==TimeTickerService.Side.RIGHT )
                        {
                            stopBtn.setVisibility(View.VISIBLE);
                            ArrayList<TimeTickerService.SlotState> list=tickerService.getSlots(recordId);
                            if( list.get(1).enabled )
                            {
                                tickerService.enableSlot(recordId, TimeTickerService.Side.RIGHT);
                                rightBtn.setText(getResources().getString(R.string.record_pause));
                                rightBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(bgFgSolid[0], fgBgSolid[0]));
                            }
                            else
                            {
                                tickerService.disableSlot(recordId, TimeTickerService.Side.RIGHT);
                                rightBtn.setText(getResources().getString(R.string.record_resume));
                                rightBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(bgFgSolid[0], fgBgSolid[0]));
                            }
                        }

                        // Both sides are drawn with the durations brought up to date above.
                        refreshTimeViews( TimeTickerService.Side.LEFT, durations[0] );
                        refreshTimeViews( TimeTickerService.Side.RIGHT, durations[1] );

                        TimeTickerService.SlotListener  listener;
                        // Each tick posts to the UI: the time since the last tick goes to the
                        // active side, the end moves to now, the ticking side is redrawn and the
                        // limit is checked.
                        listener= new TimeTickerService.SlotListener()
                        {
                            @Override
                            public void onSlotSelected(final  TimeTickerService.SlotState state)
                            {
                                postTask(new CommonUtils.Callback()
                                {
                                    @Override
                                    public void onResult()
                                    {
                                        long    now     = System.currentTimeMillis();
                                        // Time is added by wall clock, so a delayed tick still
                                        // adds the full elapsed span.
                                        long    duration= now - recordData.endTime;
                                        if( recordData.unitSide==0 )    durations[0] += duration;
                                        else                            durations[1] += duration;

                                        // Both end fields move together, so saveRecord and
                                        // checkTimeLimit see the same last tick.
                                        recordData.endTime = now;
                                        endTime = now;

                                        // Only the side that ticked is redrawn.
                                        if( state.side==TimeTickerService.Side.LEFT )
                                        {
                                            refreshTimeViews(state.side, durations[0]);
                                        }
                                        else if( state.side==TimeTickerService.Side.RIGHT )
                                        {
                                            refreshTimeViews(state.side, durations[1]);
                                        }

                                        // Both durations are written to both fields on every tick.
                                        currentDurations = recordData.lrDuration = durations[0] + "#" + durations[1];
                                        String[]    slotValueStr= currentDurations.split("#");
                                        // The projected end is the start plus both sides, compared
                                        // against the two-hour limit.
                                        checkTimeLimit(startTime+Long.parseLong(slotValueStr[0])+Long.parseLong(slotValueStr[1]));
                                    }
                                });
                            }
                        };

                        // Registers this record's slot under recordId, the empty string for a new
                        // record.
                        binder.registerSlot( recordId, true, listener );

                        updateTimerViews(recordData.type);
                    }

                    @Override
                    public void onServiceDisconnected( ComponentName name )
                    {

                    }
                };

                // BIND_AUTO_CREATE starts the service if needed; onDestroy unbinds it.
                Intent intent = new Intent(RecordEditAct.this, TimeTickerService.class);
                bindService( intent, serviceConnection, BIND_AUTO_CREATE );
            }
        });

        // The right button gets its shapes after its own layout, using the arrays filled by the
        // left button's listener.
        rightBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN )
                    rightBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    rightBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                rightBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(fgBgSolid[0], bgFgSolid[0]));
            }
        });

        // One listener serves both timer buttons, stop, and both amount buttons.
        View.OnClickListener listener= new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // A tap while typing only closes the keyboard.
                if( clearNoteFocus() )
                    return;

                switch( v.getId() )
                {
                    case R.id.rightTimerBtn:
                    case R.id.leftTimerBtn:

                        // An INVISIBLE rightLayout marks a new record that has not started. The
                        // first tap shows delete, hides the flow button, stops the minute receiver
                        // and sets all three times to now.
                        if( findViewById( R.id.rightLayout ).getVisibility()== View.INVISIBLE )
                        {
                            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
                            findViewById(R.id.rightLayoutFlow).setVisibility(View.GONE);
                            unregisterTimeReceiver();
                            recordData.endTime= endTime =  startTime= System.currentTimeMillis();
                            TextView dateAndTime= (TextView)findViewById(R.id.dateAndTimeI);
                            dateAndTime.setText( CommonUtils.formatDateTime(RecordEditAct.this,startTime) );
                        }

                        // Stop becomes available once any timer has been tapped.
                        if( stopBtn.getVisibility() == View.INVISIBLE )
                            stopBtn.setVisibility(View.VISIBLE);

                        // Before the service connects, a tap only does the first-start work above.
                        if( tickerService != null )
                        {
                            // The type is marked as running in preferences before the toggle.
                            goingRecordTypes.add(getString(recordType));
                            PreferenceStore.getInstance().putStringSet("GOING_RECORD_TYPE",goingRecordTypes);

                            if( v.getId()==R.id.leftTimerBtn )
                            {
                                //奶量 左侧定时器
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".LeftTicker");
                                Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_LeftTicker");

                                // Tapping the running side pauses it; tapping a stopped side
                                // starts it.
                                if (tickerService.isSlotEnabled(recordId, TimeTickerService.Side.LEFT)) {
                                    // pauseTime holds the pause moment in ms; "-1" means running,
                                    // which checkTimeLimit, saveRecord and restoreTimerState test
                                    // for.
                                    recordData.pauseTime = String.valueOf(System.currentTimeMillis());
                                    tickerService.disableSlot(recordId, TimeTickerService.Side.LEFT);
                                    leftBtn.setText(getResources().getString(R.string.record_resume));
                                    leftBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(bgFgSolid[0], fgBgSolid[0]));
                                } else {
                                    // Resuming resets the marker so ticks count again.
                                    recordData.pauseTime = "-1";
                                    tickerService.enableSlot(recordId, TimeTickerService.Side.LEFT);
                                    leftBtn.setText(getResources().getString(R.string.record_pause));
                                    leftBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(bgFgSolid[0], fgBgSolid[0]));
                                }

                                // Left becomes the active side after the toggle, so the next tick
                                // adds to durations[0].
                                recordData.unitSide = 0;
                                float leftAmount = Float.valueOf(amounts.split("#")[0]);
                                float rightAmount = Float.valueOf(amounts.split("#")[1]);
                                // An empty left side gets the default: "0.0#30.0" becomes
                                // "50.0#30.0" with a total of 80.
                                if (leftAmount == 0) {
                                    amounts = defaultAmount + "#" + rightAmount;
                                    recordData.lrValue = amounts;
                                    recordData.value = defaultAmount + rightAmount;
                                    fl.setText(getResources().getString(R.string.record_ticker_left) + " " + MeasureUtils.formatRecordValue(RecordEditAct.this, recordData.type, defaultAmount));
                                }
                                // Pumping runs one side at a time, so the right slot is disabled
                                // and its button reset.
                                tickerService.disableSlot(recordId, TimeTickerService.Side.RIGHT);
                                rightBtn.setText(getResources().getString(R.string.record_ticker_right));
                                rightBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(fgBgSolid[0], bgFgSolid[0]));

                                // Saves the side for the labels, refreshes them, and queues a
                                // save.
                                saveLastPumpingSide(0);
                                updateTimerViews( CommonUtils.RecordType.RECORD_PUMPING );
                                // Queued after the fields changed, so the save sees the new side
                                // and amounts.
                                saveRecordDeferred();
                            }
                            else
                            {
                                //奶量 右侧定时器
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".RightTicker");
                                Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RightTicker");

                                // Here the side is set before the toggle; it is still in place
                                // before the next tick runs.
                                recordData.unitSide = 1;
                                if (tickerService.isSlotEnabled(recordId, TimeTickerService.Side.RIGHT)) {
                                    recordData.pauseTime = String.valueOf(System.currentTimeMillis());
                                    tickerService.disableSlot(recordId, TimeTickerService.Side.RIGHT);
                                    rightBtn.setText(getResources().getString(R.string.record_resume));
                                    rightBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(bgFgSolid[0], fgBgSolid[0]));
                                } else {
                                    recordData.pauseTime = "-1";
                                    tickerService.enableSlot(recordId, TimeTickerService.Side.RIGHT);
                                    rightBtn.setText(getResources().getString(R.string.record_pause));
                                    rightBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(bgFgSolid[0], fgBgSolid[0]));
                                }

                                float leftAmount = Float.valueOf(amounts.split("#")[0]);
                                float rightAmount = Float.valueOf(amounts.split("#")[1]);
                                // An empty right side gets the default the same way, and the left
                                // side is disabled.
                                if (rightAmount == 0) {
                                    amounts = leftAmount + "#" + defaultAmount;
                                    recordData.lrValue = amounts;
                                    recordData.value = defaultAmount + leftAmount;
                                    fr.setText(getResources().getString(R.string.record_ticker_right) + " " + MeasureUtils.formatRecordValue(RecordEditAct.this, recordData.type, defaultAmount));
                                }
                                tickerService.disableSlot(recordId, TimeTickerService.Side.LEFT);
                                leftBtn.setText(getResources().getString(R.string.record_ticker_left));
                                leftBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(fgBgSolid[0], bgFgSolid[0]));

                                saveLastPumpingSide(1);
                                updateTimerViews( CommonUtils.RecordType.RECORD_PUMPING );
                                saveRecordDeferred();
                            }
                        }
                        break;
                    // Stop asks for confirmation; confirming clears the running marker, finishes
                    // timing and saves.
                    case R.id.stop:
                        //奶量 停止按钮
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct."+ CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Stop.Pop" );
                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Stop_Pop");
                        // One-element array so the listeners can close the dialog.
                        final Dialog[] dialogs = new Dialog[1];
                        dialogs[0] = AppDialogs.showIosListDialog(RecordEditAct.this, new int[][]{{R.string.record_stop}, {R.string.cancel}},
                                new AdapterView.OnItemClickListener[]{new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Stop.Pop.Stop" );

                                        dialogs[0].cancel();

                                        // The marker is removed before finishTiming so this type
                                        // no longer counts as running.
                                        goingRecordTypes.remove(getString(recordType));
                                        PreferenceStore.getInstance().putStringSet("GOING_RECORD_TYPE",goingRecordTypes);

                                        // finishTiming sets isDone and the end time, and the save
                                        // after it stores them.
                                        finishTiming();
                                        saveRecordDeferred();
                                    }
                                }, new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType)+ ".Stop.Pop.Cancel" );
                                        dialogs[0].cancel();
                                    }
                                }});
                        break;
                    // The amount buttons open the liquid picker for their side; pickTarget
                    // remembers the side so the picker can be reopened.
                    case R.id.left_fl_value:
                    case R.id.right_fl_value:

                        float value=0;
                        if( v.getId()==R.id.left_fl_value )
                        {
                            pickTarget = 1;
                            //奶量 左侧 value
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType)+ ".LeftValue.Pop" );
                            Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_LeftValue_Pop");
                            value=Float.parseFloat( amounts.split("#")[0] );
                        }
                        else
                        {
                            pickTarget = 2;
                            //奶量 右侧 value
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType)+ ".RightValue.Pop" );
                            Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RightValue_Pop");
                            value=Float.parseFloat( amounts.split("#")[1] );
                        }

                        // The value shown is converted to ounces with one decimal when the user's
                        // liquid unit is OZ.
                        MeasureUtils.LiquidFoodUnit     unit    = MeasureUtils.liquidUnitFromId( PreferenceStore.getInstance().getInt("KEY_LIQUID_FOOD_MEAS",0) );
                        if( unit== MeasureUtils.LiquidFoodUnit.OZ )
                        {
                            DecimalFormat format= CommonUtils.createDecimalFormatForDigits(1);
                            value=Float.valueOf( format.format(MeasureUtils.mlToOz(value)) );
                        }

                        // The picked value is rounded to one decimal; above the chart maximum a
                        // toast appears and the same picker reopens. Otherwise that side is
                        // replaced and the total updated.
                        AppDialogs.showLiquidFoodPicker(RecordEditAct.this, unit, value, "UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType)+ ".Value.Pop.", recordType, new UIPickerView.OnFloatPickedListener()
                        {
                            @Override
                            public void onFloatPicked(float value)
                            {
                                DecimalFormat   format  = CommonUtils.createDecimalFormatForDigits(1);
                                String          temp    = format.format( value );
                                // Trailing ".0" is removed before parsing, so "12.0" becomes 12.
                                float roundedValue= Float.parseFloat( temp.replace(".0","") );

                                // The limit for this record type comes from
                                // MeasureUtils.getChartMax.
                                float maxValue = MeasureUtils.getChartMax(recordType);
                                // Reopening goes through performClick on the same amount button.
                                if (roundedValue - maxValue > 0) {
                                    String valueStr = MeasureUtils.formatRecordValue(RecordEditAct.this, recordData.type, maxValue);
                                    Toast.makeText(RecordEditAct.this, String.format(getString(R.string.meas_unit_limit_alert), valueStr), Toast.LENGTH_SHORT).show();
                                    if (pickTarget == 1) {
                                        findViewById(R.id.left_fl_value).performClick();
                                    } else if (pickTarget == 2) {
                                        findViewById(R.id.right_fl_value).performClick();
                                    }
                                    return;
                                }

                                // Example: "50.0#30.0" with the right side picked as 40 becomes
                                // "50.0#40.0" and a total of 90.
                                switch( v.getId() )
                                {
                                    case R.id.left_fl_value:
                                        float right= Float.parseFloat( amounts.split("#")[1] );
                                        amounts=value+"#"+right;
                                        recordData.lrValue  = amounts;
                                        recordData.value    = value + right;

                                        fl.setText(getResources().getString(R.string.record_ticker_left) + " " + MeasureUtils.formatRecordValue(RecordEditAct.this,recordData.type,value));
                                        break;
                                    case R.id.right_fl_value:
                                        float  left= Float.parseFloat( amounts.split("#")[0] );
                                        amounts=left+"#"+value;
                                        recordData.lrValue  = amounts;
                                        recordData.value    = value + left;
                                        fr.setText(getResources().getString(R.string.record_ticker_right) + " " + MeasureUtils.formatRecordValue(RecordEditAct.this,recordData.type,value));
                                        break;
                                }

                                // Queued after both amount fields and the label are updated.
                                saveRecordDeferred();
                            }
                        } );
                        break;
                    default:;
                }
            }
        };

        // All five controls share one listener.
        leftBtn.setOnClickListener( listener );
        rightBtn.setOnClickListener( listener );
        stopBtn.setOnClickListener( listener );
        fl.setOnClickListener( listener );
        fr.setOnClickListener( listener );
    }

    // Sets up the left/right timer buttons, binds the ticker service and handles their clicks.
    private void setupTimerButtons() {
        // The per-side totals live in this array, which the tick listener updates in place and
        // copies into currentDurations.
        long oldDuration[] = { 0, 0 };
        long currentTime = System.currentTimeMillis();

        // A saved record is brought up to now, as in restoreTimerState.
        if (!isNewRecord) {
            // A pauseTime other than "-1" means paused.
            boolean isPause = !recordData.pauseTime.equals("-1");

            String[] tempDurations = recordData.lrDuration.split("#");
            oldDuration[0] = Long.valueOf(tempDurations[0]);
            oldDuration[1] = Long.valueOf(tempDurations[1]);

            // The time since the last tick is added only while running: "600000#0" on the left
            // with a 3-minute gap becomes "780000#0".
            long lastTime = currentTime - recordData.endTime;
            if (!isPause) {
                if (recordData.unitSide == 0) {
                    oldDuration[0] += lastTime;
                } else {
                    oldDuration[1] += lastTime;
                }
            }

            currentDurations = oldDuration[0] + "#" + oldDuration[1];
            recordData.lrDuration = currentDurations;
        }

        // The last tick is set to now after the catch-up, so the gap is not counted twice.
        recordData.endTime = currentTime;

        // Draws the nursing side labels before the service connects.
        updateTimerViews(CommonUtils.RecordType.RECORD_NURSING);

        final Button leftButton   = (Button)findViewById(R.id.leftTimerBtn);
        final Button rightButton  = (Button)findViewById(R.id.rightTimerBtn);

        // Outline and fill colors for the two timer buttons.
        TypedArray ta = obtainStyledAttributes(PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple), new int[] { R.attr.btnBgColorSpecial, R.attr.themeColor });
        final int bgColor   = ta.getColor(0, 0);
        final int borderColor  = ta.getColor(1, 0);
        final Drawable[] drawableSelected = new Drawable[1];
        final Drawable[] drawableNormal   = new Drawable[1];
        ta.recycle();

        rightButton.setTextColor(bgColor);
        leftButton .setTextColor(bgColor);

        // Stop stays hidden until a side is active or tapped.
        final Button stopButton = (Button)findViewById(R.id.stop);
        stopButton.setVisibility(View.INVISIBLE);
        stopButton.setTextColor(bgColor);
        stopButton.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Binding waits for the left button's layout, since the shapes built here need its height.
        leftButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    leftButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    leftButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Selected shape: transparent fill; normal shape: filled with the theme color.
                drawableSelected[0] = ThemeDrawables.buildSolidShape(2, leftButton.getHeight()/2, bgColor, Color.TRANSPARENT);
                drawableNormal[0]   = ThemeDrawables.buildSolidShape(2, leftButton.getHeight()/2, bgColor, borderColor);

                leftButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableNormal[0], drawableSelected[0]));

                // On connect, the side state is restored, both times drawn, and a tick listener
                // registered.
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName i_component, IBinder i_binder) {

                        // New records and running records take a slot; a saved, finished record
                        // does not.
                        if (TextUtils.isEmpty(recordId)
                                || !recordData.isDone) {
                            TimeTickerService.TimeTickerBinder binder = (TimeTickerService.TimeTickerBinder)i_binder;
                            tickerService = binder.getService();

                            // The slot side tells which timer button shows pause or resume.
                            TimeTickerService.Side slotSide = tickerService.getSlotSide(recordId);
                            if (slotSide == TimeTickerService.Side.LEFT) {
                                stopButton.setVisibility(View.VISIBLE);
                                if (tickerService.getSlots(recordId).get(0).enabled) {
                                    tickerService.enableSlot(recordId, TimeTickerService.Side.LEFT);
                                    leftButton.setText(getResources().getString(R.string.record_pause));
                                    leftButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableSelected[0], drawableNormal[0]));
                                } else {
                                    tickerService.disableSlot(recordId, TimeTickerService.Side.LEFT);
                                    leftButton.setText(getResources().getString(R.string.record_resume));
                                    leftButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableSelected[0], drawableNormal[0]));
                                }
                            } else if (slotSide == TimeTickerService.Side.RIGHT) {
                                stopButton.setVisibility(View.VISIBLE);
                                if (tickerService.getSlots(recordId).get(1).enabled) {
                                    tickerService.enableSlot(recordId, TimeTickerService.Side.RIGHT);
                                    rightButton.setText(getResources().getString(R.string.record_pause));
                                    rightButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableSelected[0], drawableNormal[0]));
                                } else {
                                    tickerService.disableSlot(recordId, TimeTickerService.Side.RIGHT);
                                    rightButton.setText(getResources().getString(R.string.record_resume));
                                    rightButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableSelected[0], drawableNormal[0]));
                                }
                            }
                            // Both times are drawn once from the caught-up values.
                            refreshTimeViews(TimeTickerService.Side.LEFT, oldDuration[0]);
                            refreshTimeViews(TimeTickerService.Side.RIGHT, oldDuration[1]);

                            TimeTickerService.SlotListener listener = new TimeTickerService.SlotListener() {
                                @Override
                                public void onSlotSelected(TimeTickerService.SlotState slot) {
                                    postTask(new CommonUtils.Callback() {
                                        @Override
                                        public void onResult() {
                                            // Each tick adds the time since the last tick to the
                                            // active side, then moves endTime forward. The totals
                                            // therefore grow by the real time elapsed, not by a
                                            // fixed step. The work runs through postTask.
                                            long now = System.currentTimeMillis();
                                            long lastTime = now - recordData.endTime;

                                            if (recordData.unitSide == 0) {
                                                oldDuration[0] += lastTime;
                                            } else {
                                                oldDuration[1] += lastTime;
                                            }

                                            recordData.endTime = now;
                                            endTime = now;

                                            if (slot.side == TimeTickerService.Side.LEFT) {
                                                refreshTimeViews(slot.side, oldDuration[0]);
                                            } else if (slot.side == TimeTickerService.Side.RIGHT) {
                                                refreshTimeViews(slot.side, oldDuration[1]);
                                            }

                                            currentDurations = oldDuration[0] + "#" + oldDuration[1];
                                            recordData.lrDuration = currentDurations;

                                            String[] tempDurations = currentDurations.split("#");
                                            // The end used for the limit check is the start plus
                                            // both sides. Example: start 10:00 with 70 and 55
                                            // minutes gives 12:05, 125 minutes, which opens the
                                            // two-hour dialog.
                                            long usedTime = startTime + Long.parseLong(tempDurations[0]) + Long.parseLong(tempDurations[1]);
                                            checkTimeLimit(usedTime);
                                        }
                                    });
                                }
                            };

                            // The slot is keyed by recordId, the empty string until the record
                            // gets an id.
                            binder.registerSlot(recordId, true, listener);
                            updateTimerViews(recordData.type);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName i_component) {}
                };

                bindService(new Intent(RecordEditAct.this, TimeTickerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        });

        // The right button gets the normal and selected shapes after its own layout.
        rightButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rightButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rightButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                rightButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableNormal[0], drawableSelected[0]));
            }
        });

        // One listener for left, right and stop.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clearNoteFocus()) {
                    return;
                }

                switch (view.getId()) {
                    case R.id.leftTimerBtn:
                    case R.id.rightTimerBtn:
                        // The first timer tap switches from the done or flow view back to the
                        // timer layout. It stops the time receiver and restarts startTime, endTime
                        // and recordData.endTime from now.
                        if (findViewById(R.id.rightLayout).getVisibility() == View.INVISIBLE) {
                            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
                            findViewById(R.id.rightLayoutFlow).setVisibility(View.GONE);
                            unregisterTimeReceiver();

                            recordData.endTime = endTime = startTime = System.currentTimeMillis();
                            ((TextView)findViewById(R.id.dateAndTimeI)).setText(CommonUtils.formatDateTime(RecordEditAct.this, startTime));
                        }

                        if (stopButton.getVisibility() == View.INVISIBLE) {
                            stopButton.setVisibility(View.VISIBLE);
                        }

                        // Without the service, the tap only does the first-start step above.
                        if (tickerService != null) {
                            goingRecordTypes.add(getString(recordType));
                            PreferenceStore.getInstance().putStringSet("GOING_RECORD_TYPE", goingRecordTypes);

                            if (view.getId() == R.id.leftTimerBtn) {
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType)
                                                + ".LeftTicker");
                                Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_LeftTicker");

                                // A tap on the running side pauses it and stores the pause moment;
                                // otherwise the side resumes with pauseTime "-1".
                                if (tickerService.isSlotEnabled(recordId, TimeTickerService.Side.LEFT)) {
                                    recordData.pauseTime = String.valueOf(System.currentTimeMillis());
                                    tickerService.disableSlot(recordId, TimeTickerService.Side.LEFT);
                                    leftButton.setText(getResources().getString(R.string.record_resume));
                                    leftButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableSelected[0], drawableNormal[0]));
                                } else {
                                    recordData.pauseTime = "-1";
                                    tickerService.enableSlot(recordId, TimeTickerService.Side.LEFT);
                                    leftButton.setText(getResources().getString(R.string.record_pause));
                                    leftButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableSelected[0], drawableNormal[0]));
                                }

                                // Left becomes active and right is disabled: only one nursing side
                                // runs at a time.
                                recordData.unitSide = 0;
                                tickerService.disableSlot(recordId, TimeTickerService.Side.RIGHT);
                                rightButton.setText(getResources().getString(R.string.record_ticker_right));
                                rightButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableNormal[0], drawableSelected[0]));

                                // Saves the side read by updateTimerViews for its "last time"
                                // label.
                                saveLastNursingSide(0);

                                updateTimerViews(CommonUtils.RecordType.RECORD_NURSING);
                                saveRecordDeferred();
                            } else {
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType)
                                                + ".RightTicker");
                                Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RightTicker");

                                // Right side: the same steps mirrored, with unitSide set to 1
                                // before the toggle.
                                recordData.unitSide = 1;
                                if (tickerService.isSlotEnabled(recordId, TimeTickerService.Side.RIGHT)) {
                                    recordData.pauseTime = String.valueOf(System.currentTimeMillis());
                                    tickerService.disableSlot(recordId, TimeTickerService.Side.RIGHT);
                                    rightButton.setText(getResources().getString(R.string.record_resume));
                                    rightButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableSelected[0], drawableNormal[0]));
                                } else {
                                    recordData.pauseTime = "-1";
                                    tickerService.enableSlot(recordId, TimeTickerService.Side.RIGHT);
                                    rightButton.setText(getResources().getString(R.string.record_pause));
                                    rightButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableSelected[0], drawableNormal[0]));
                                }
                                tickerService.disableSlot(recordId, TimeTickerService.Side.LEFT);
                                leftButton.setText(getResources().getString(R.string.record_ticker_left));
                                leftButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableNormal[0], drawableSelected[0]));

                                saveLastNursingSide(1);

                                updateTimerViews(CommonUtils.RecordType.RECORD_NURSING);
                                saveRecordDeferred();
                            }
                        }
                        break;

                    // Stop asks for confirmation before finishing.
                    case R.id.stop:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType)
                                        + ".Stop.Pop");
                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Stop_Pop");

                        final Dialog[] dialogs = new Dialog[1];
                        dialogs[0] = AppDialogs.showIosListDialog(
                                RecordEditAct.this,
                                new int[][] { { R.string.record_stop, }, { R.string.cancel }, },
                                new AdapterView.OnItemClickListener[] {
                                        new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType)
                                                                + ".Stop.Pop.Stop");

                                                dialogs[0].cancel();

                                                // The running marker is cleared before finishTiming
                                                // replaces the layout.
                                                goingRecordTypes.remove(getString(recordType));
                                                PreferenceStore.getInstance().putStringSet("GOING_RECORD_TYPE", goingRecordTypes);

                                                finishTiming();
                                                saveRecordDeferred();
                                            }
                                        },

                                        new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType)
                                                                + ".Stop.Pop.Cancel");
                                                dialogs[0].cancel();
                                            }
                                        },
                                });
                        break;

                    default:
                        break;
                }
            }
        };

        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);
        stopButton.setOnClickListener(clickListener);
    }

    /**
     * Drives the single central timer for sleep and activity: shows hours:minutes:seconds since
     * start, and starts or stops the timer on tap.
     */
    private void setupCenterTimer()
    {
        // 初始化数据
        final long[] costTime = {0};

        // A saved record starts its display from the time since its stored start.
        if(!isNewRecord){
            costTime[0] = System.currentTimeMillis() - recordData.startTime;
        }

        final TextView timeView1 = (TextView) findViewById(R.id.cenTime1);
        final TextView timeView2 = (TextView) findViewById(R.id.cenTime2);
        final TextView timeView3 = (TextView) findViewById(R.id.cenTime3);

        final Button timerButton = (Button) findViewById(R.id.timerBtn);
        // The label starts as "start"; the connection handler switches it to "stop" when the slot
        // is running.
        timerButton.setText(getResources().getString(R.string.record_start));

        int themeResId = PreferenceStore.getInstance().getInt("THEME_ID",
                R.style.AppThemePurple);

        TypedArray ta = obtainStyledAttributes(themeResId, new int[]{R.attr.btnBgColorSpecial, R.attr.themeColor});
        final int specialBgColor = ta.getColor(0, 0);
        final int specialFgColor = ta.getColor(1, 0);
        final Drawable[] disableBg = new Drawable[1];
        final Drawable[] enableBg  = new Drawable[1];
        ta.recycle();

        timerButton.setTextColor(specialBgColor);
        // Binding waits for the button's layout, since the pill shapes use its height.
        timerButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= 16) {
                    timerButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    timerButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Both shapes use half the button height as the corner radius.
                disableBg[0] = ThemeDrawables.buildSolidShape(2, timerButton.getHeight() / 2, specialBgColor, Color.TRANSPARENT);
                enableBg[0]  = ThemeDrawables.buildSolidShape(2, timerButton.getHeight() / 2, specialBgColor, specialFgColor);
                timerButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(enableBg[0], disableBg[0]));

                // 绑定slot
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // New or running records register a slot; finished saved ones do not.
                        if(TextUtils.isEmpty(recordId)
                                || !recordData.isDone){
                            // 如果还在进行中 就注册
                            TimeTickerService.TimeTickerBinder timeTickerBinder =
                                    (TimeTickerService.TimeTickerBinder) service;
                            tickerService = timeTickerBinder.getService();

                            // A central slot already exists when this record's timer was started
                            // earlier.
                            TimeTickerService.Side side = tickerService.getSlotSide(recordId);
                            if (side == TimeTickerService.Side.CENTRAL) {
                                // Slot 0 carries the central state; enabling or disabling it again
                                // applies the state it already has.
                                if (tickerService.getSlots(recordId).get(0).enabled) {
                                    // 计时器此刻还在运行
                                    tickerService.enableSlot(recordId, TimeTickerService.Side.CENTRAL);
                                    timerButton.setText(getResources().getString(R.string.record_stop));
                                    timerButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(disableBg[0], enableBg[0]));
                                } else {
                                    tickerService.disableSlot(recordId, TimeTickerService.Side.CENTRAL);
                                    timerButton.setText(getResources().getString(R.string.record_start));
                                    timerButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(disableBg[0], enableBg[0]));
                                }

                                // 计时器此刻还在运行，或者停止之后计算本次计时累计额
                                String[] timeUIAdapt = splitTimeParts(costTime[0]);
                                timeView1.setText(timeUIAdapt[0]);
                                timeView2.setText(timeUIAdapt[1]);
                                timeView3.setText(timeUIAdapt[2]);
                            }

                            // center
                            final TimeTickerService.SlotListener centralListener = new TimeTickerService.SlotListener() {
                                @Override
                                public void onSlotSelected(final TimeTickerService.SlotState slotState) {
                                    postTask(new CommonUtils.Callback() {
                                        @Override
                                        public void onResult() {
                                            // Ticks from other sides are ignored.
                                            switch (slotState.side) {
                                                case CENTRAL:
                                                    long currentTimeMillis = System.currentTimeMillis();
                                                    String[] timeUIAdapt = splitTimeParts(currentTimeMillis - startTime);
                                                    timeView1.setText(timeUIAdapt[0]);
                                                    timeView2.setText(timeUIAdapt[1]);
                                                    timeView3.setText(timeUIAdapt[2]);

                                                    // Passing now, not -1, skips the nursing and pumping
                                                    // branch of checkTimeLimit.
                                                    checkTimeLimit(currentTimeMillis);
                                                    break;
                                            }
                                        }
                                    });
                                }
                            };

                            // 注册监听
                            timeTickerBinder.registerSlot(recordId, false, centralListener);
                        }
                    }
                    @Override
                    public void onServiceDisconnected(ComponentName name) { }
                };

                // BIND_AUTO_CREATE starts the service if it is not running; onDestroy unbinds.
                bindService(new Intent(RecordEditAct.this, TimeTickerService.class),
                        serviceConnection, Context.BIND_AUTO_CREATE);
            }
        });

        // 点击事件
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clearNoteFocus()){
                    return;
                }
                switch (v.getId()) {
                    case R.id.timerBtn:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct."
                                +CommonUtils.TagMapper.getRecordCodeName(recordType)+".CenterTicker");

                        Analytics.onEvent(RecordEditAct.this,
                                "RecordEditAct_RecType_CenterTicker");

                        // 开始计时 界面优化
                        if(findViewById(R.id.rightLayout).getVisibility() == View.INVISIBLE){
                            // The first tap on a new record shows delete and hides the flow
                            // button.
                            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
                            // 右边viewFlow
                            findViewById(R.id.rightLayoutFlow).setVisibility(View.GONE);

                            // 解注册时间变化监听器
                            unregisterTimeReceiver();

                            // The elapsed display counts from this reset start.
                            startTime = System.currentTimeMillis();
                            ((TextView) findViewById(R.id.dateAndTimeI)).setText(
                                    CommonUtils.formatDateTime(RecordEditAct.this, startTime));
                        }



                        // Before the service connects, only the first-start step runs.
                        if (tickerService != null) {
                            // A running slot leads to a stop confirmation instead of an immediate
                            // stop.
                            if (tickerService.isSlotEnabled(recordId, TimeTickerService.Side.CENTRAL)) {
                                final Dialog[] dialogs = new Dialog[1];
                                dialogs[0] = AppDialogs.showIosListDialog(RecordEditAct.this,
                                        new int[][]{{R.string.record_stop},
                                                {R.string.cancel}}, new AdapterView.OnItemClickListener[]{
                                                new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct."
                                                                +CommonUtils.TagMapper.getRecordCodeName(recordType)+".CenterTicker.Pop.Stop");

                                                        dialogs[0].cancel();

                                                        goingRecordTypes.remove(getString(recordType));
                                                        PreferenceStore.getInstance().putStringSet("GOING_RECORD_TYPE", goingRecordTypes);

                                                        // 停止计时 界面优化
                                                        finishTiming();

                                                        saveRecordDeferred();
                                                    }
                                                },
                                                new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct."
                                                                +CommonUtils.TagMapper.getRecordCodeName(recordType)+".CenterTicker.Pop.Cancel");

                                                        dialogs[0].cancel();
                                                    }
                                                }});
                            } else {
                                // Starting marks the type as running in preferences.
                                goingRecordTypes.add(getString(recordType));
                                PreferenceStore.getInstance().putStringSet("GOING_RECORD_TYPE", goingRecordTypes);

                                // Enables the central slot, which makes the service send ticks to
                                // the listener above.
                                tickerService.enableSlot(recordId, TimeTickerService.Side.CENTRAL);
                                timerButton.setText(getResources().getString(R.string.record_stop));
                                timerButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(disableBg[0], enableBg[0]));

                                // A save is queued so the start is stored.
                                saveRecordDeferred();
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Gives unchecked radio buttons an inset so the checked one looks larger.
     */
    private void updateRadioMargins() {
        // Unchecked buttons get a 3dp margin on every side; the checked one gets none.
        UIRadioGroup radioGroup = (UIRadioGroup) findViewById(R.id.radioGroup);
        // 3 dp converted to pixels for the current density.
        int insetPx = CommonUtils.dpToPx(this, 3.0f);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View childView = radioGroup.getChildAt(i);
            if (childView instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) childView;
                RadioGroup.LayoutParams layoutParams = (RadioGroup.LayoutParams) radioButton.getLayoutParams();
                // Only RadioButton children are changed; other children keep their params.
                if (!radioButton.isChecked()) {
                    layoutParams.setMargins(insetPx, insetPx, insetPx, insetPx);
                } else {
                    layoutParams.setMargins(0, 0, 0, 0);
                }
                radioButton.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Sets up the done views for nursing or pumping: a side radio, per-side editable minutes, and
     * for pumping per-side editable amounts with totals.
     */
    private void setupRecordViews() {
        UIRadioGroup radio = (UIRadioGroup)findViewById(R.id.radioGroup);

        // unitSide 0 checks the left radio, 1 the right.
        if (recordData.unitSide == 0) {
            radio.check(R.id.radioI);
        } else if (recordData.unitSide == 1) {
            radio.check(R.id.radioII);
        } else if(recordData.type == CommonUtils.RecordType.RECORD_NURSING || recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
            // Any other value, such as the -1 that finishTiming stores when the slot side is
            // invalid, becomes left for nursing and pumping.
            recordData.unitSide = 0;
            radio.check(R.id.radioI);
        } else {
            radio.setVisibility(View.INVISIBLE);
        }
        updateRadioMargins();

        // Choosing a side saves it as the last side for the type and updates unitSide.
        radio.setOnSelectionListener(new UIRadioGroup.OnSelectionListener() {
            @Override
            public void onSelected(int value) {
                switch (value) {
                    case R.id.radioI:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Left");
                        // The side is saved under the nursing or pumping key, matching the type.
                        if (recordData.type == CommonUtils.RecordType.RECORD_NURSING) {
                            saveLastNursingSide(0);
                        }
                        if (recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
                            saveLastPumpingSide(0);
                        }
                        recordData.unitSide = 0; break;
                    case R.id.radioII:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Right");
                        if (recordData.type == CommonUtils.RecordType.RECORD_NURSING) {
                            saveLastNursingSide(1);
                        }
                        if (recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
                            saveLastPumpingSide(1);
                        }
                        recordData.unitSide = 1; break;
                    default: break;
                }
                updateRadioMargins();
            }
        });

        // Nursing shows whole minutes per side and in total; tapping a side opens a number picker.
        if (recordData.type == CommonUtils.RecordType.RECORD_NURSING) {
            final TextView tvLeft = (TextView) findViewById(R.id.done_left_fl_text);
            final TextView tvRight = (TextView) findViewById(R.id.done_right_fl_text);
            final TextView tvSum = (TextView) findViewById(R.id.done_time_sum);
            ((View) tvLeft.getParent()).setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(),
                    Color.TRANSPARENT));
            ((View) tvRight.getParent()).setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(),
                    Color.TRANSPARENT));
            // Durations are parsed with Integer.parseInt, so each side must fit in an int of
            // milliseconds.
            String[] dur = currentDurations.split("#");
            // Each side is cut to whole minutes: 150000 ms shows as 2.
            int left = Integer.parseInt(dur[0]) / (60 * 1000);
            int right = Integer.parseInt(dur[1]) / (60 * 1000);
            String left_unit, right_unit, sum_unit;
            if (left > 1) {
                left_unit = getResources().getString(R.string.time_plural_minute);
            } else if (left == 1) {
                left_unit = getResources().getString(R.string.time_minute);
            } else {
                left_unit = getResources().getString(R.string.time_minute_less);
            }
            if (right > 1) {
                right_unit = getResources().getString(R.string.time_plural_minute);
            } else if (right == 1) {
                right_unit = getResources().getString(R.string.time_minute);
            } else {
                right_unit = getResources().getString(R.string.time_minute_less);
            }
            // The sum unit follows the sum of the whole minutes of both sides.
            if(left+right > 1) {
                sum_unit = getResources().getString(R.string.time_plural_minute);
            } else if(left+right == 1) {
                sum_unit = getResources().getString(R.string.time_minute);
            } else {
                sum_unit = getResources().getString(R.string.time_minute_less);
            }
            // A zero count prints an empty number before the "less than" unit.
            tvLeft.setText(String.format(getString(R.string.record_use_time_fmt), left == 0 ? "" : String.valueOf(left), left_unit));
            tvRight.setText(String.format(getString(R.string.record_use_time_fmt), right == 0 ? "" : String.valueOf(right), right_unit));
            tvSum.setText(String.format(getString(R.string.record_use_time_fmt), left+right == 0 ? "" : String.valueOf(left+right), sum_unit));

            // The current minute count is read back from the label text to preset the picker.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (clearNoteFocus()) {
                        return;
                    }
                    // A "less than" label means 0 minutes.
                    int value=0;
                    if(v.getId() == R.id.done_left_fl) {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Left.Pop");
                        String text = tvLeft.getText().toString();
                        // Labels containing "minute" have the number before the first space.
                        if (text.contains(getResources().getString(R.string.time_minute_less))) {
                            value = 0;
                        } else {
                            // Example: "25 minutes" gives 25.
                            if (text.contains("minute")) {
                                value = Integer.parseInt(text.split(" ")[0]);
                            } else {
                                // Otherwise the last two characters are treated as the unit and
                                // the rest as the number.
                                value = Integer.parseInt(text.substring(0, text.length() - 2));
                            }
                        }
                    } else {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Right.Pop");
                        String text = tvRight.getText().toString();
                        if (text.contains(getResources().getString(R.string.time_minute_less))) {
                            value = 0;
                        } else {
                            if (text.contains("minute")) {
                                value = Integer.parseInt(text.split(" ")[0]);
                            } else {
                                value = Integer.parseInt(text.substring(0, text.length() - 2));
                            }
                        }
                    }
                    // The picker's statistics prefix uses ".Right.Pop" for both sides.
                    AppDialogs.showNumberPicker(RecordEditAct.this, value,
                            "UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Right.Pop",
                            new UIPickerView.OnFloatPickedListener() {
                        @Override
                        public void onFloatPicked(float value) {
                            // Picked minutes become milliseconds, and the other side keeps its
                            // stored value: left 20 with right 600000 gives "1200000#600000" and a
                            // sum of 30 minutes.
                            int left=0, right=0;
                            switch (v.getId()) {
                                // The left side is replaced and recordData.lrDuration follows.
                                case R.id.done_left_fl:
                                    left = (int) value;
                                    left = left * 60 * 1000;
                                    // The other side is read from the current string.
                                    right = Integer.parseInt(currentDurations.split("#")[1]);
                                    currentDurations = left + "#" + right;
                                    recordData.lrDuration = currentDurations;
                                    String unit;
                                    if (((int) value) > 1) {
                                        unit = getResources().getString(R.string.time_plural_minute);
                                    } else if (((int) value) == 1) {
                                        unit = getResources().getString(R.string.time_minute);
                                    } else {
                                        unit = getResources().getString(R.string.time_minute_less);
                                    }
                                    tvLeft.setText(String.format(getString(R.string.record_use_time_fmt), ((int) value) == 0 ? "" : String.valueOf((int) value), unit));
                                    break;
                                case R.id.done_right_fl:
                                    left = Integer.parseInt(currentDurations.split("#")[0]);
                                    right = (int) value;
                                    right = right * 60 * 1000;
                                    currentDurations = left + "#" + right;
                                    recordData.lrDuration = currentDurations;
                                    if (((int) value) > 1) {
                                        unit = getResources().getString(R.string.time_plural_minute);
                                    } else if (((int) value) == 1) {
                                        unit = getResources().getString(R.string.time_minute);
                                    } else {
                                        unit = getResources().getString(R.string.time_minute_less);
                                    }
                                    tvRight.setText(String.format(getString(R.string.record_use_time_fmt), ((int) value) == 0 ? "" : String.valueOf((int) value), unit));
                                    break;
                            }
                            // The new total in minutes, floored.
                            int total = left + right;
                            int sum = total / (60 * 1000);
                            String sum_unit;
                            if (sum > 1) {
                                sum_unit = getResources().getString(R.string.time_plural_minute);
                            } else if (sum == 1) {
                                sum_unit = getResources().getString(R.string.time_minute);
                            } else {
                                sum_unit = getResources().getString(R.string.time_minute_less);
                            }
                            tvSum.setText(String.format(getString(R.string.record_use_time_fmt), sum == 0 ? "" : String.valueOf(sum), sum_unit));
                            // The start-to-end range is widened when the new durations no longer
                            // fit in it.
                            fitRangeToDurations(left, right);
                        }
                    });
                }
            };
            findViewById(R.id.done_left_fl).setOnClickListener(clickListener);
            findViewById(R.id.done_right_fl).setOnClickListener(clickListener);
        }
        // Pumping's done view also shows amounts per side.
        if (recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
            // amounts is refreshed from the record before display.
            this.amounts = recordData.lrValue;
            // Same legacy repair: a positive value with "0#0" goes onto the saved side.
            if (recordData.lrValue.equals("0#0")) {
                if (recordData.unitSide == 0) {
                    if (recordData.value > 0f) {
                        amounts = recordData.value + "#" + 0;
                    }
                } else {
                    if (recordData.value > 0f) {
                        amounts = 0 + "#" + recordData.value;
                    }
                }
                recordData.lrValue = amounts;
            }

            final TextView tvLeftTime = (TextView) findViewById(R.id.done_left_fl_time);
            final TextView tvLeftValue = (TextView) findViewById(R.id.done_left_fl_value);
            final TextView tvRightTime = (TextView) findViewById(R.id.done_right_fl_time);
            final TextView tvRightValue = (TextView) findViewById(R.id.done_right_fl_value);
            final TextView tvSum = (TextView) findViewById(R.id.done_time_sum);
            tvLeftTime.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(),
                    Color.TRANSPARENT));
            tvRightTime.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(),
                    Color.TRANSPARENT));
            tvLeftValue.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(),
                    Color.TRANSPARENT));
            tvRightValue.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(),
                    Color.TRANSPARENT));

            // Minutes per side are floored, as for nursing.
            String[] dur = currentDurations.split("#");
            int leftTime = Integer.parseInt(dur[0]) / (60 * 1000);
            int rightTime = Integer.parseInt(dur[1]) / (60 * 1000);
            // The amounts are split into left and right floats.
            String amountStr[] = amounts.split("#");
            float leftValue = Float.parseFloat(amountStr[0]);
            float rightValue = Float.parseFloat(amountStr[1]);

            String left_unit, right_unit, sum_unit;
            if (leftTime > 1) {
                left_unit = getResources().getString(R.string.time_plural_minute);
            } else if (leftTime == 1) {
                left_unit = getResources().getString(R.string.time_minute);
            } else {
                left_unit = getResources().getString(R.string.time_minute_less);
            }
            if (rightTime > 1) {
                right_unit = getResources().getString(R.string.time_plural_minute);
            } else if (rightTime == 1) {
                right_unit = getResources().getString(R.string.time_minute);
            } else {
                right_unit = getResources().getString(R.string.time_minute_less);
            }

            // Formatted once for the initial labels.
            final String leftValueStr, rightValueStr, totalStr;

            leftValueStr = MeasureUtils.formatRecordValue(this, recordData.type, leftValue);
            rightValueStr = MeasureUtils.formatRecordValue(this, recordData.type, rightValue);
            totalStr = MeasureUtils.formatRecordValue(this, recordData.type, leftValue+rightValue);

            // The sum unit carries four spaces and the total amount, so one format call prints
            // "minutes    amount".
            if(leftTime+rightTime > 1) {
                sum_unit = getResources().getString(R.string.time_plural_minute) + "    ";
            } else if(leftTime+rightTime == 1) {
                sum_unit = getResources().getString(R.string.time_minute) + "    ";
            } else {
                sum_unit = getResources().getString(R.string.time_minute_less) + "    ";
            }
            // Appended after the unit word, so it follows the minute count.
            sum_unit += totalStr;

            tvLeftTime.setText(String.format(getString(R.string.record_use_time_fmt), leftTime == 0 ? "" : String.valueOf(leftTime), left_unit));
            tvLeftValue.setText(leftValueStr);
            tvRightTime.setText(String.format(getString(R.string.record_use_time_fmt), rightTime == 0 ? "" : String.valueOf(rightTime), right_unit));
            tvRightValue.setText(rightValueStr);
            // A zero total minute count prints an empty number.
            tvSum.setText(String.format(getString(R.string.record_use_time_fmt), leftTime + rightTime == 0 ? "" : String.valueOf(leftTime + rightTime), sum_unit));

            // Time fields open a number picker; amount fields open the liquid picker.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(clearNoteFocus()) {
                        return;
                    }
                    int value=0;
                    // -1 marks a time field; the amount branches overwrite it with the stored
                    // amount.
                    float fValue = -1f;
                    // Time labels are parsed back to minutes with the same text rules as for
                    // nursing.
                    if(v.getId() == R.id.done_left_fl_time) {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".LeftTime.Pop");
                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_LeftTime_Pop");
                        String text = tvLeftTime.getText().toString();
                        if(text.contains(getResources().getString(R.string.time_minute_less))) {
                            value = 0;
                        } else if(text.contains("minute")) {
                            value = Integer.parseInt(text.split(" ")[0]);
                        } else {
                            value = Integer.parseInt(text.substring(0, text.length()-2));
                        }
                    } else if(v.getId() == R.id.done_left_fl_value) {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".LeftValue.Pop");
                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_LeftValue_Pop");
                        // The stored amounts are read in ml, the stored unit.
                        String amounts[] = RecordEditAct.this.amounts.split("#");
                        fValue = Float.parseFloat(amounts[0]); // in ml
                        pickTarget = 1;
                    } else if(v.getId() == R.id.done_right_fl_time) {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".RightTime.Pop");
                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RightTime_Pop");
                        String text = tvRightTime.getText().toString();
                        if(text.contains(getResources().getString(R.string.time_minute_less))) {
                            value = 0;
                        } else if(text.contains("minute")) {
                            value = Integer.parseInt(text.split(" ")[0]);
                        } else {
                            value = Integer.parseInt(text.substring(0, text.length()-2));
                        }
                    } else {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".RightValue.Pop");
                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RightValue_Pop");
                        String amounts[] = RecordEditAct.this.amounts.split("#");
                        fValue = Float.parseFloat(amounts[1]); // in ml
                        pickTarget = 2;
                    }
                    // Still -1 means a time field was tapped.
                    if(fValue == -1f) {
                        AppDialogs.showNumberPicker(RecordEditAct.this, value,
                                "UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Time.Pop",
                                new UIPickerView.OnFloatPickedListener() {
                                    @Override
                                    public void onFloatPicked(float value) {
                                        // Picked minutes replace one side; the other keeps its
                                        // stored value.
                                        int left=0, right=0;
                                        switch (v.getId()) {
                                            case R.id.done_left_fl_time:
                                                left = (int) value;
                                                left = left * 60 * 1000;
                                                right = Integer.parseInt(currentDurations.split("#")[1]);
                                                currentDurations = left + "#" + right;
                                                recordData.lrDuration = currentDurations;
                                                String unit;
                                                if (((int) value) > 1) {
                                                    unit = getResources().getString(R.string.time_plural_minute);
                                                } else if (((int) value) == 1) {
                                                    unit = getResources().getString(R.string.time_minute);
                                                } else {
                                                    unit = getResources().getString(R.string.time_minute_less);
                                                }
                                                tvLeftTime.setText(String.format(getString(R.string.record_use_time_fmt), ((int) value) == 0 ? "" : String.valueOf((int) value), unit));
                                                break;
                                            case R.id.done_right_fl_time:
                                                left = Integer.parseInt(currentDurations.split("#")[0]);
                                                right = (int) value;
                                                right = right * 60 * 1000;
                                                currentDurations = left + "#" + right;
                                                recordData.lrDuration = currentDurations;
                                                if (((int) value) > 1) {
                                                    unit = getResources().getString(R.string.time_plural_minute);
                                                } else if (((int) value) == 1) {
                                                    unit = getResources().getString(R.string.time_minute);
                                                } else {
                                                    unit = getResources().getString(R.string.time_minute_less);
                                                }
                                                tvRightTime.setText(String.format(getString(R.string.record_use_time_fmt), ((int) value) == 0 ? "" : String.valueOf((int) value), unit));
                                                break;
                                            default:
                                                break;
                                        }
                                        // The sum uses the two sides set in the switch.
                                        int sum = (left + right) / (60 * 1000);
                                        String sum_unit;
                                        if (sum > 1) {
                                            sum_unit = getResources().getString(R.string.time_plural_minute);
                                        } else if (sum == 1) {
                                            sum_unit = getResources().getString(R.string.time_minute);
                                        } else {
                                            sum_unit = getResources().getString(R.string.time_minute_less);
                                        }
                                        // Amounts do not change here; the total amount is redrawn
                                        // next to the new minutes.
                                        String amountstr[] = amounts.split("#");
                                        float left_value, right_value, value_sum;
                                        left_value = Float.parseFloat(amountstr[0]);
                                        right_value = Float.parseFloat(amountstr[1]);
                                        value_sum = left_value + right_value;
                                        String valueSumStr = MeasureUtils.formatRecordValue(RecordEditAct.this, recordData.type, value_sum);
                                        tvSum.setText(String.format(getString(R.string.record_use_time_fmt), sum == 0 ? "" : String.valueOf(sum), sum_unit) + "    " + valueSumStr);
                                        // The range is widened if the new durations exceed it.
                                        fitRangeToDurations(left, right);
                                    }
                                });
                    } else {
                        // Ounce users see the amount converted with one decimal.
                        MeasureUtils.LiquidFoodUnit unit = MeasureUtils.liquidUnitFromId(PreferenceStore.getInstance().getInt(
                                "KEY_LIQUID_FOOD_MEAS", 0));
                        if (unit == MeasureUtils.LiquidFoodUnit.OZ) {
                            DecimalFormat df = CommonUtils.createDecimalFormatForDigits(1);
                            String str = df.format(MeasureUtils.mlToOz(fValue));
                            Float f = Float.valueOf(str);
                            fValue = f;
                        }
                        // Same limit rule as the running picker: above the chart maximum a toast
                        // appears and the same field reopens, otherwise that side is replaced.
                        AppDialogs.showLiquidFoodPicker(RecordEditAct.this, unit, fValue,
                                "UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Value.Pop.",
                                recordType, new UIPickerView.OnFloatPickedListener() {
                                    @Override
                                    public void onFloatPicked(float value) {
                                        // Minutes are recomputed for the sum label, since this
                                        // callback changes only amounts.
                                        int left_time=0, right_time=0;
                                        float left=0, right=0;

                                        // One decimal, trailing ".0" removed, before comparing
                                        // with the limit.
                                        DecimalFormat df = CommonUtils.createDecimalFormatForDigits(1);
                                        String str = df.format(value).replace(".0", "");
                                        float newValue = Float.parseFloat(str);
                                        float range = MeasureUtils.getChartMax(recordType);
                                        // pickTarget tells which amount field to reopen.
                                        if(newValue-range > 0) {
                                            String hint = MeasureUtils.formatRecordValue(RecordEditAct.this, recordData.type, range);
                                            Toast.makeText(RecordEditAct.this, String.format(getString(R.string.meas_unit_limit_alert), hint), Toast.LENGTH_SHORT).show();
                                            // reopen the picker for the same field
                                            if (pickTarget == 1) {
                                                findViewById(R.id.done_left_fl_value).performClick();
                                            } else {
                                                if (pickTarget == 2) {
                                                    findViewById(R.id.done_right_fl_value).performClick();
                                                }
                                            }
                                        } else {
                                            // Example: "50.0#30.0" with the left side picked as 70
                                            // becomes "70.0#30.0" and a total of 100.
                                            switch (v.getId()) {
                                                case R.id.done_left_fl_value:
                                                    String strs[] = amounts.split("#");
                                                    right = Float.parseFloat(strs[1]);
                                                    // Floor minutes per side for the sum label.
                                                    left_time = Integer.parseInt(currentDurations.split("#")[0]) / (60 * 1000);
                                                    right_time = Integer.parseInt(currentDurations.split("#")[1]) / (60 * 1000);
                                                    left = value;
                                                    amounts = value + "#" + right;
                                                    recordData.lrValue = amounts;
                                                    recordData.value = left + right;
                                                    tvLeftValue.setText(MeasureUtils.formatRecordValue(
                                                            RecordEditAct.this, recordData.type, value));
                                                    break;
                                                case R.id.done_right_fl_value:
                                                    strs = amounts.split("#");
                                                    left = Float.parseFloat(strs[0]);
                                                    right = value;
                                                    left_time = Integer.parseInt(currentDurations.split("#")[0]) / (60 * 1000);
                                                    right_time = Integer.parseInt(currentDurations.split("#")[1]) / (60 * 1000);
                                                    amounts = left + "#" + value;
                                                    recordData.lrValue = amounts;
                                                    // The total is the sum of the two sides after the
                                                    // update.
                                                    recordData.value = left + right;
                                                    tvRightValue.setText(MeasureUtils.formatRecordValue(
                                                            RecordEditAct.this, recordData.type, value));
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Sum of the floored minutes.
                                            int sum = left_time + right_time;
                                            String sum_unit;
                                            if (sum > 1) {
                                                sum_unit = getResources().getString(R.string.time_plural_minute);
                                            } else if (sum == 1) {
                                                sum_unit = getResources().getString(R.string.time_minute);
                                            } else {
                                                sum_unit = getResources().getString(R.string.time_minute_less);
                                            }
                                            float value_sum = left + right;
                                            String valueSumStr = MeasureUtils.formatRecordValue(RecordEditAct.this, recordData.type, value_sum);
                                            tvSum.setText(String.format(getString(R.string.record_use_time_fmt), sum == 0 ? "" : String.valueOf(sum), sum_unit) + "    " + valueSumStr);
                                            // A save is queued only for a saved timed record that
                                            // is not finished.
                                            if (isTimedRecordType() && !isNewRecord && !recordData.isDone) {
                                                saveRecordDeferred();
                                            }
                                        }
                                    }
                                });
                    }
                }
            };
            // All four fields share the listener.
            findViewById(R.id.done_left_fl_time).setOnClickListener(clickListener);
            findViewById(R.id.done_left_fl_value).setOnClickListener(clickListener);
            findViewById(R.id.done_right_fl_time).setOnClickListener(clickListener);
            findViewById(R.id.done_right_fl_value).setOnClickListener(clickListener);
        } // end if RECORD_PUMPING
    }

    // Widens the time range so it can hold the summed durations; once the end reaches now, the start moves back
    private void fitRangeToDurations(int leftDuration, int rightDuration) {
        // Example: start 10:00, end 10:20, 30 minutes of durations and now 10:25 leave 10 missing
        // minutes with 5 available before now, so the end becomes 10:25 and the start 9:55.
        long durationMinutes = (leftDuration + rightDuration) / 60000;
        // Whole-minute range, floored on both ends.
        long rangeMinutes = endTime / 60000 - startTime / 60000;
        // Nothing changes when the range already holds the durations.
        if (rangeMinutes < durationMinutes) {
            long missingMinutes = durationMinutes - rangeMinutes;
            long now = System.currentTimeMillis();
            // The minutes the end can still move forward without passing now.
            long minutesUntilNow = now / 60000 - endTime / 60000;
            // If they suffice, only the end moves: with now at 11:00 in the example, the end
            // becomes 10:30.
            if (missingMinutes <= minutesUntilNow) {
                endTime = 60000 * missingMinutes + endTime;
                ((TextView) findViewById(R.id.dateAndTimeII)).setText(CommonUtils.formatDateTime(this, endTime));
            } else {
                // The end moves up to now only if now is later; otherwise just the start moves.
                if (minutesUntilNow > 0L) {
                    endTime = now;
                    ((TextView) findViewById(R.id.dateAndTimeII)).setText(CommonUtils.formatDateTime(this, now));
                }
                // The start takes up the rest of the missing minutes.
                startTime -= 60000 * (missingMinutes - minutesUntilNow);
                ((TextView) findViewById(R.id.dateAndTimeI)).setText(CommonUtils.formatDateTime(this, startTime));
            }
        }
    }

    // Shrinks the durations, the active side first, so they fit in the time range
    private void trimDurationsToRange(long start, long end) {
        // Example: range 20 minutes, left 15, right 10 on the left side: 5 excess minutes come off
        // the left, giving 10 and 10.
        long rangeMinutes = end / 60000L - start / 60000L;
        String[] parts = currentDurations.split("#");
        long leftDuration = Long.parseLong(parts[0]);
        long rightDuration = Long.parseLong(parts[1]);
        // Durations that already fit in the range are left alone.
        if (rangeMinutes < (leftDuration + rightDuration) / 60000L) {
            long excessMinutes = (leftDuration + rightDuration) / 60000L - rangeMinutes;
            // If the excess exceeds the active side, that side becomes 0 and the rest comes off
            // the other: excess 18 with left 15 leaves right 10 − 3 = 7.
            if (recordData.unitSide == 0) {
                if (excessMinutes <= leftDuration / 60000L) {
                    leftDuration -= excessMinutes * 60000L;
                } else {
                    // The other side is clamped at 0.
                    rightDuration = rightDuration - (excessMinutes - leftDuration / 60000L) * 60000L < 0L ? 0L
                            : rightDuration - (excessMinutes - leftDuration / 60000L) * 60000L;
                    leftDuration = 0L;
                }
            } else if (recordData.unitSide == 1) {
                // Right-side case mirrors the left.
                if (excessMinutes <= rightDuration / 60000L) {
                    rightDuration -= excessMinutes * 60000L;
                } else {
                    leftDuration = leftDuration - (excessMinutes - rightDuration / 60000L) * 60000L < 0L ? 0L
                            : leftDuration - (excessMinutes - rightDuration / 60000L) * 60000L;
                    rightDuration = 0L;
                }
            }
            // With unitSide neither 0 nor 1 the sides are unchanged but still written back and
            // redrawn.
            currentDurations = recordData.lrDuration = leftDuration + "#" + rightDuration;
            TextView leftText = (TextView) findViewById(R.id.done_left_fl_text);
            TextView rightText = (TextView) findViewById(R.id.done_right_fl_text);
            TextView sumText = (TextView) findViewById(R.id.done_time_sum);
            // The labels are redrawn from the trimmed durations in whole minutes.
            int leftMinutes = (int) (leftDuration / 60000L);
            int rightMinutes = (int) (rightDuration / 60000L);
            String leftUnit = leftMinutes > 1 ? getResources().getString(R.string.time_plural_minute)
                    : leftMinutes == 1 ? getResources().getString(R.string.time_minute)
                    : getResources().getString(R.string.time_minute_less);
            String rightUnit = rightMinutes > 1 ? getResources().getString(R.string.time_plural_minute)
                    : rightMinutes == 1 ? getResources().getString(R.string.time_minute)
                    : getResources().getString(R.string.time_minute_less);
            String sumUnit = leftMinutes + rightMinutes > 1 ? getResources().getString(R.string.time_plural_minute)
                    : leftMinutes + rightMinutes == 1 ? getResources().getString(R.string.time_minute)
                    : getResources().getString(R.string.time_minute_less);
            leftText.setText(String.format(getString(R.string.record_use_time_fmt), leftMinutes == 0 ? "" : String.valueOf(leftMinutes), leftUnit));
            rightText.setText(String.format(getString(R.string.record_use_time_fmt), rightMinutes == 0 ? "" : String.valueOf(rightMinutes), rightUnit));
            sumText.setText(String.format(getString(R.string.record_use_time_fmt),
                    leftMinutes + rightMinutes == 0 ? "" : String.valueOf(leftMinutes + rightMinutes), sumUnit));
        }
    }

    private void prepareTimerViews() {}

    /**
     * Ends timing: the active side is read from the ticker, the slot removed, the done layout
     * shown, and recordData marked finished with the end at now.
     */
    private void finishTiming() {
        // Without the service, the side and slot steps are skipped.
        if (tickerService != null) {
            // The ticker side is read under recordId, the empty string for an unsaved record.
            if (recordData.type == CommonUtils.RecordType.RECORD_NURSING || recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
                int side;
                // The ticker key is recordId ("" for a new record), both for reading the side
                // and for stopping.
                if (!TextUtils.isEmpty(recordId)) {
                    switch (tickerService.getSlotSide(recordId)) {
                        case LEFT:
                            side = 0;
                            break;
                        case RIGHT:
                            side = 1;
                            break;
                        case INVALID:
                            side = -1;
                            break;
                        default:
                            side = -1;
                            break;
                    }
                } else {
                    switch (tickerService.getSlotSide(recordId)) {
                        case LEFT:
                            side = 0;
                            break;
                        case RIGHT:
                            side = 1;
                            break;
                        case INVALID:
                            side = -1;
                            break;
                        default:
                            side = -1;
                            break;
                    }
                }
                // LEFT gives 0, RIGHT 1, anything else -1, which setupRecordViews turns into left.
                recordData.unitSide = side;
            }
            // The slot is removed under recordId in both cases.
            if (!TextUtils.isEmpty(recordId)) {
                tickerService.removeSlot(recordId);
            } else {
                tickerService.removeSlot(recordId);
            }
        }
        // From here recordId holds the real id, so onBackPressed skips the slot rename and delete
        // uses the stored id.
        recordId = recordData.recordId;
        // If the timer never started, the delete action replaces the flow button.
        if (findViewById(R.id.rightLayout).getVisibility() == View.INVISIBLE) {
            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.rightLayoutFlow).setVisibility(View.GONE);
        }
        FrameLayout layout = (FrameLayout) findViewById(R.id.contentLayout);
        // The running layout is removed before the done layout is added.
        layout.removeAllViews();
        View view;
        // Only the four timed types have a done layout here.
        switch (recordType) {
            case R.string.record_activity:
                view = LayoutInflater.from(this).inflate(R.layout.layout_edit_record_playing_done, null);
                break;
            case R.string.record_nursing:
                view = LayoutInflater.from(this).inflate(R.layout.layout_edit_record_breast_feeding_done, null);
                break;
            case R.string.record_pumping:
                view = LayoutInflater.from(this).inflate(R.layout.layout_edit_record_pumping_done, null);
                break;
            case R.string.record_sleep:
                view = LayoutInflater.from(this).inflate(R.layout.layout_edit_record_sleeping_done, null);
                break;
            default:
                // Other types get no view and are not marked finished.
                view = null;
                break;
        }
        // The done state and the end are set before setupContentViews, which reads them.
        if (view != null) {
            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            layout.addView(view);
            // Marks the record finished, which changes the layout choice and the saving rules.
            recordData.isDone = true;
            // The end is set to now, and bindTimeRow shows it when setupContentViews runs.
            recordData.endTime = endTime = System.currentTimeMillis();
            recordData.tag = recordTag;
            // Wires the done views again from scratch.
            setupContentViews();
        }
    }

    /**
     * Binds the height row: unit from preferences, a default of 50 when unset, a picker in cm or
     * inches, and a limit check against the chart maximum.
     */
    private void setupHeightValue() {
        MeasureUtils.HeightUnit meas = MeasureUtils.heightUnitFromId(PreferenceStore.getInstance().getInt("KEY_HEIGHT_MEAS", 0));

        // The one-element array lets the click handler read the latest value.
        final float[] amount = new float[]{recordData.value == -1f ? DEFAULT_MEASURE : recordData.value};
        // The default goes into recordCopy too, so an untouched default does not count as an edit
        // in isRecordEqual.
        if(recordData.value == -1f) {
            recordData.value = amount[0];
            recordCopy.value = amount[0];
        }

        final TextView valueText = (TextView) findViewById(R.id.value);

        if (valueText != null) {
            // The row shows the value formatted with its unit.
            valueText.setText(MeasureUtils.formatRecordEntry(this, recordData));
            ((ViewGroup)valueText.getParent()).getChildAt(0).setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), 0));
            ((ViewGroup)valueText.getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clearNoteFocus()) {
                        return;
                    }

                    // Report SA
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Value.Pop");
                    Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Value_Pop");

                    // Inch users see the value converted with one decimal.
                    float displayAmount = meas == MeasureUtils.HeightUnit.INCH ? Float.valueOf(CommonUtils.createDecimalFormatForDigits(1).format(MeasureUtils.cmToInch(amount[0]))) : amount[0];

                    // The picker gets the unit, the shown value and the record type.
                    AppDialogs.showHeightPicker(RecordEditAct.this, meas, displayAmount, "UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.OnFloatPickedListener() {
                        @Override
                        public void onFloatPicked(float amountP) {
                            // Rounded to one decimal for the limit check only; the stored value is
                            // the picked one.
                            float amountF = Float.parseFloat(CommonUtils.createDecimalFormatForDigits(1).format(amountP).replace(".0", ""));
                            float max = MeasureUtils.getChartMax(recordType);
                            // Above the limit: a toast shows the maximum and the picker reopens.
                            if(amountF - max > 0) {
                                // The value is briefly set to the maximum so formatRecordEntry
                                // prints it in the user's unit, then restored.
                                float tempValue = recordData.value;
                                recordData.value = max;
                                String amount = MeasureUtils.formatRecordEntry(RecordEditAct.this, recordData);
                                Toast.makeText(RecordEditAct.this, String.format(getString(R.string.meas_unit_limit_alert), amount), Toast.LENGTH_SHORT).show();
                                recordData.value = tempValue;
                                ((ViewGroup)valueText.getParent()).getChildAt(0).performClick();
                            } else {
                                // The array and recordData get the picked value.
                                recordData.value = amount[0] = amountP;
                                valueText.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this, recordData));
                            }
                        }
                    });
                }
            });

            // The row title is shown as height.
            TextView timeText = (TextView) findViewById(R.id.valueTitle);

            if(timeText != null) {
                timeText.setVisibility(View.VISIBLE);
                timeText.setText(getResources().getString(R.string.record_value_name_height));
            }


        }
    }

    /**
     * Weight works like height, with a default of 5.0 and pounds as the other unit.
     */
    private void setupWeightValue() {
        MeasureUtils.WeightUnit meas = MeasureUtils.weightUnitFromId(PreferenceStore.getInstance().getInt("KEY_WEIGHT_MEAS", 0));

        // DEFAULT_MEASURE / 10 = 5.0 is the weight default.
        final float[] amount = new float[]{recordData.value == -1f ? DEFAULT_MEASURE/10 : recordData.value};
        if(recordData.value == -1f) {
            recordData.value = amount[0];
            recordCopy.value = amount[0];
        }

        final TextView valueText = (TextView) findViewById(R.id.value);

        if (valueText != null) {
            valueText.setText(MeasureUtils.formatRecordEntry(this, recordData));
            ((ViewGroup)valueText.getParent()).getChildAt(0).setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), 0));
            ((ViewGroup)valueText.getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clearNoteFocus()) {
                        return;
                    }

                    // Report SA
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Value.Pop");
                    Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Value_Pop");

                    // Pound users see the value converted with one decimal.
                    float displayAmount = meas == MeasureUtils.WeightUnit.LBS ? Float.valueOf(CommonUtils.createDecimalFormatForDigits(1).format(MeasureUtils.kgToLbs(amount[0]))) : amount[0];

                    AppDialogs.showWeightPicker(RecordEditAct.this, meas, displayAmount, "UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.OnFloatPickedListener() {
                        @Override
                        public void onFloatPicked(float amountP) {
                            // Rounded to one decimal for the limit check.
                            float amountF = Float.parseFloat(CommonUtils.createDecimalFormatForDigits(1).format(amountP).replace(".0", ""));
                            float max = MeasureUtils.getChartMax(recordType);
                            if(amountF - max > 0) {
                                float tempValue = recordData.value;
                                recordData.value = max;
                                String amount = MeasureUtils.formatRecordEntry(RecordEditAct.this, recordData);
                                Toast.makeText(RecordEditAct.this, String.format(getString(R.string.meas_unit_limit_alert), amount), Toast.LENGTH_SHORT).show();
                                recordData.value = tempValue;
                                ((ViewGroup)valueText.getParent()).getChildAt(0).performClick();
                            } else {
                                // Stores the picked value and redraws the row.
                                recordData.value = amount[0] = amountP;
                                valueText.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this, recordData));
                            }
                        }
                    });
                }
            });

            TextView timeText = (TextView) findViewById(R.id.valueTitle);

            if(timeText != null) {
                timeText.setVisibility(View.VISIBLE);
                timeText.setText(getResources().getString(R.string.record_value_name_weight));
            }
        }
    }

    /**
     * Shared by chest and head circumference, with a default of 50 and cm or inches.
     */
    private void setupCircumferenceValue() {
        MeasureUtils.CircumferenceUnit meas = MeasureUtils.circumferenceUnitFromId(PreferenceStore.getInstance().getInt("KEY_CIRCUMFERENCE_MEAS", 0));

        // Same default rule as height.
        final float[] amount = new float[]{recordData.value == -1f ? DEFAULT_MEASURE : recordData.value};
        if(recordData.value == -1f) {
            recordData.value = amount[0];
            recordCopy.value = amount[0];
        }

        final TextView valueText = (TextView) findViewById(R.id.value);

        if (valueText != null) {
            valueText.setText(MeasureUtils.formatRecordEntry(this, recordData));
            ((ViewGroup)valueText.getParent()).getChildAt(0).setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), 0));
            ((ViewGroup)valueText.getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clearNoteFocus()) {
                        return;
                    }

                    // Report SA
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Value.Pop");
                    Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Value_Pop");

                    // Inch users see the value converted with one decimal.
                    float displayAmount = meas == MeasureUtils.CircumferenceUnit.INCH ? Float.valueOf(CommonUtils.createDecimalFormatForDigits(1).format(MeasureUtils.cmToInch(amount[0]))) : amount[0];

                    AppDialogs.showLengthPicker(RecordEditAct.this, meas, displayAmount, "UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.OnFloatPickedListener() {
                        @Override
                        public void onFloatPicked(float amountP) {
                            float amountF = Float.parseFloat(CommonUtils.createDecimalFormatForDigits(1).format(amountP).replace(".0", ""));
                            float max = MeasureUtils.getChartMax(recordType);
                            if(amountF - max > 0) {
                                float tempValue = recordData.value;
                                recordData.value = max;
                                String amount = MeasureUtils.formatRecordEntry(RecordEditAct.this, recordData);
                                Toast.makeText(RecordEditAct.this, String.format(getString(R.string.meas_unit_limit_alert), amount), Toast.LENGTH_SHORT).show();
                                recordData.value = tempValue;
                                ((ViewGroup)valueText.getParent()).getChildAt(0).performClick();
                            } else {
                                recordData.value = amount[0] = amountP;
                                valueText.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this, recordData));
                            }
                        }
                    });
                }
            });

            TextView timeText = (TextView) findViewById(R.id.valueTitle);

            if(timeText != null) {
                timeText.setVisibility(View.VISIBLE);
                timeText.setText(getResources().getString(R.string.record_value_name_cir));
            }
        }
    }

	/**
	 * Binds the temperature row. title goes to the picker, and defaultValue both fills an unset
	 * value and picks the row title.
	 */
	private void bindTemperatureValue(final int title, final float defaultValue)
	{
		// Celsius or Fahrenheit from preferences.
		final TemperatureUnit unit = MeasureUtils.temperatureUnitFromId(
			PreferenceStore.getInstance().getInt("KEY_TEMPERATURE_MEAS", 0));
		final float values[] = new float[1];
		// -1 is unset; the default also goes into recordCopy below.
		values[0] = recordData.value == -1 ? defaultValue : recordData.value;
		if (recordData.value == -1) {
			recordData.value = values[0];
			recordCopy.value = values[0];
		}
		
		final TextView tvValue = (TextView)findViewById(R.id.value);
		
		// Layouts without a value row skip the rest.
		if (tvValue!=null){
			tvValue.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData));
			((ViewGroup)tvValue.getParent()).getChildAt(0) //获取tvValue父容器布局的第一个view
					.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeColors.getQuinaryColor(), 0));
			((ViewGroup)tvValue.getParent()).getChildAt(0)
				.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if(clearNoteFocus())
							return;
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + TagMapper.getRecordCodeName(recordType) + ".Value.Pop");
						Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Value_Pop");
						// Fahrenheit users see the converted value with one decimal.
						float preciseValue = unit == TemperatureUnit.F ? 
								Float.valueOf(CommonUtils.createDecimalFormatForDigits(1).format(MeasureUtils.celsiusToFahrenheit(values[0]))): values[0];
						// The picker's statistics prefix ends in ".Value.Pop.".
						AppDialogs.showTemperaturePicker(RecordEditAct.this, title, unit , preciseValue,
								"UI.Click.Select.RecordEditAct." + TagMapper.getRecordCodeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.OnFloatPickedListener()
						{
							public void onFloatPicked(float valuePicked)
							{
								// One decimal, trailing ".0" removed, for the limit check.
								float f1 = Float.parseFloat(CommonUtils.createDecimalFormatForDigits(1).format(valuePicked).replace(".0", ""));
								float max = MeasureUtils.getChartMax(recordType);
								// Above the maximum, a toast shows it in the user's unit and the
								// picker reopens.
								if (f1-max > 0) {
									float lastValue = recordData.value;
									recordData.value = max;
									String limit = MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData);
									Toast.makeText(RecordEditAct.this, 
											String.format(getString(R.string.meas_unit_limit_alert), limit),
											Toast.LENGTH_SHORT).show();
									recordData.value = lastValue;
									((ViewGroup)tvValue.getParent()).getChildAt(0)
										.performClick();
								} else {
									// Stores the picked value.
									recordData.value = values[0] = valuePicked;
								
									tvValue.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData));
								
									// A save is queued under the same condition as the other
									// editors.
									if (isTimedRecordType() && !isNewRecord && !recordData.isDone)
										saveRecordDeferred();
								}
							}
						});
					}
				});
			// The title follows the default: 37.5 body temperature, 42.0 water temperature,
			// anything else keeps the layout text.
			TextView tvValueTitle = (TextView) findViewById(R.id.valueTitle);
			if (tvValueTitle != null) {
				tvValueTitle.setVisibility(View.VISIBLE);
				// Exact float comparison with the literals the callers pass.
				if (defaultValue == 37.5f) {
					tvValueTitle.setText(getResources().getString(R.string.record_value_name_body_temperature));
				} else if (defaultValue == 42.0f) {
					tvValueTitle.setText(getResources().getString(R.string.record_value_name_water_temperature));
				}
			}
		}
	}
	
	/**
	 * Binds the solid food amount with a default of 50 and grams or ounces.
	 */
	private void bindAppetiteValue()
	{
		final SolidFoodUnit unit = MeasureUtils.solidUnitFromId(
				PreferenceStore.getInstance().getInt("KEY_SOLID_FOOD_MEAS", 0));
		final float defaultValue = 50;
			
		final float values[] = new float[1];
		// Same unset rule: -1 takes the default, which also goes into recordCopy.
		values[0] = recordData.value == -1 ? defaultValue : recordData.value;
		if (recordData.value == -1) {
			recordData.value = values[0];
			recordCopy.value = values[0];
		}
		
		final TextView tvValue = (TextView)findViewById(R.id.value);
		if (tvValue!=null){
			tvValue.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData));
			((ViewGroup)tvValue.getParent()).getChildAt(0) //获取tvValue父容器布局的第一个view
					.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeColors.getQuinaryColor(), 0));
			((ViewGroup)tvValue.getParent()).getChildAt(0)
				.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if(clearNoteFocus())
							return;
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + TagMapper.getRecordCodeName(recordType) + ".Value.Pop");
						Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Value_Pop");
						//食物单位转换
						float preciseValue = unit == SolidFoodUnit.OZ ? 
								Float.valueOf(CommonUtils.createDecimalFormatForDigits(1).format(MeasureUtils.gramToOz(values[0]))): values[0];
						// Same limit flow: above the chart maximum a toast appears and the picker
						// reopens, otherwise the value is stored.
						AppDialogs.showSolidFoodPicker(RecordEditAct.this,unit, preciseValue,
								"UI.Click.Select.RecordEditAct." + TagMapper.getRecordCodeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.OnFloatPickedListener()
						{
							public void onFloatPicked(float valuePicked)
							{
								// Rounded to one decimal for the comparison.
								float f1 = Float.parseFloat(CommonUtils.createDecimalFormatForDigits(1).format(valuePicked).replace(".0", ""));
								float max = MeasureUtils.getChartMax(recordType);
								if (f1-max > 0) {
									float lastValue = recordData.value;
									recordData.value = max;
									String limit = MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData);
									Toast.makeText(RecordEditAct.this, 
											String.format(getString(R.string.meas_unit_limit_alert), limit),
											Toast.LENGTH_SHORT).show();
									recordData.value = lastValue;
									((ViewGroup)tvValue.getParent()).getChildAt(0)
										.performClick();
								} else {
									recordData.value = values[0] = valuePicked;
									
									tvValue.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData));
								}
							}
						});
					}
				});
			TextView tvValueTitle = (TextView) findViewById(R.id.valueTitle);
			if (tvValueTitle != null) {
				tvValueTitle.setVisibility(View.VISIBLE);
				tvValueTitle.setText(getResources().getString(R.string.record_value_name_appetite));
			}
		}
	}
	
	/**
	 * Binds the bottle amount with a default of 50, ml or ounces, and a title for bottle records.
	 */
	private void bindLiquidValue()
	{
		final LiquidFoodUnit unit = MeasureUtils.liquidUnitFromId(
				PreferenceStore.getInstance().getInt("KEY_LIQUID_FOOD_MEAS", 0));
		final float defaultValue = 50;
			
		final float values[] = new float[1];
		// -1 takes the default, which also goes into recordCopy.
		values[0] = recordData.value == -1 ? defaultValue : recordData.value;
		if (recordData.value == -1) {
			recordData.value = values[0];
			recordCopy.value = values[0];
		}
		
		final TextView tvValue = (TextView)findViewById(R.id.value);
		if (tvValue!=null){
			tvValue.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData));
			((ViewGroup)tvValue.getParent()).getChildAt(0) //获取tvValue父容器布局的第一个view
					.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeColors.getQuinaryColor(), 0));
			((ViewGroup)tvValue.getParent()).getChildAt(0)
				.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if(clearNoteFocus())
							return;
						AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + TagMapper.getRecordCodeName(recordType) + ".Value.Pop");
						Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Value_Pop");
						// Ounce users see the converted value with one decimal.
						float preciseValue = unit==LiquidFoodUnit.OZ ?
								Float.valueOf(CommonUtils.createDecimalFormatForDigits(1).format(MeasureUtils.mlToOz(values[0]))):values[0];
						AppDialogs.showLiquidFoodPicker(RecordEditAct.this, unit, preciseValue,
								"UI.Click.Select.RecordEditAct." + TagMapper.getRecordCodeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.OnFloatPickedListener()
						{
							public void onFloatPicked(float valuePicked)
							{
								float f1 = Float.parseFloat(CommonUtils.createDecimalFormatForDigits(1).format(valuePicked).replace(".0", ""));
								float max = MeasureUtils.getChartMax(recordType);
								if (f1-max > 0) {
									float lastValue = recordData.value;
									recordData.value = max;
									String limit = MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData);
									Toast.makeText(RecordEditAct.this, 
											String.format(getString(R.string.meas_unit_limit_alert), limit),
											Toast.LENGTH_SHORT).show();
									recordData.value = lastValue;
									((ViewGroup)tvValue.getParent()).getChildAt(0)
										.performClick();
								} else {
									// Stores the picked value.
									recordData.value = values[0] = valuePicked;
									
									tvValue.setText(MeasureUtils.formatRecordEntry(RecordEditAct.this,recordData));
									// A save is queued under the usual running-record condition.
									if (isTimedRecordType() && !isNewRecord && !recordData.isDone)
										saveRecordDeferred();
								}
							}
						});
					}
				});
			// The title is set only for bottle records.
			if (recordType == R.string.record_bottle) {
				TextView tvValueTitle = (TextView) findViewById(R.id.valueTitle);
				if (tvValueTitle != null) {
					tvValueTitle.setVisibility(View.VISIBLE);
					tvValueTitle.setText(getResources().getString(R.string.record_value_name_appetite));
				}
			}
		}		
	}
	
	/**
	 * Wires the start and end rows. Start is editable for untimed and finished records, end
	 * whenever it exists; both pickers reject times before the birth day or in the future.
	 */
	private void bindTimeRow()
	{
		final TextView tvBegin	= (TextView)findViewById(R.id.dateAndTimeI);
		TextView tvBeginTxt = (TextView)findViewById(R.id.dateAndTimeITxt);
		final TextView tvEnd	= (TextView)findViewById(R.id.dateAndTimeII);
		
		// Layouts without a start row skip it.
		if (tvBegin!=null)
		{
			// A running timer's start is not editable here.
			if (!isTimedRecordType() || recordData.isDone)
			{
 				((ViewGroup)tvBegin.getParent().getParent()).getChildAt(0) //取的是包含beginTime的总容器的第一个区域
					.setOnClickListener(new View.OnClickListener()					
					{
						public void onClick(View v)
						{
							if(clearNoteFocus())
								return;
							AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + TagMapper.getRecordCodeName(recordType) + ".StartTime.Pop");	
							Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_StartTime_Pop");
							// The picker opens at the current start.
							AppDialogs.showDateTimePicker(RecordEditAct.this, startTime, "UI.Click.Select.RecordEditAct." + TagMapper.getRecordCodeName(recordType) + ".StartTime.Pop.",false ,
									new UIPickerView.OnTimePickedListener()
							{
								// Comparison by day: picking the birth day itself is allowed at
								// any hour, only earlier days are rejected.
								public void onTimePicked(long timeStamp)
								{
									// 按UTC+8的自然日比较
									if((baby.birthday + 28800000L) / 86400000L >
										(28800000L + timeStamp) / 86400000L)
									{
										// Earlier days show a warning naming the start field and
										// reopen the picker.
										Toast.makeText(RecordEditAct.this, 
												String.format(getString(R.string.warning_tick_timer_fmt), RecordEditAct.this.getString(R.string.time_picker_begin)),
												Toast.LENGTH_SHORT).show();
										((ViewGroup)tvBegin.getParent().getParent()).getChildAt(0).performClick();
									}
									else if (timeStamp > System.currentTimeMillis())
									{
										// Future times show an alert and reopen the picker.
										Toast.makeText(RecordEditAct.this, getString(R.string.time_picker_alert), Toast.LENGTH_SHORT).show();
										((ViewGroup)tvBegin.getParent().getParent()).getChildAt(0).performClick();
									}
									else setStartTime(timeStamp);
								}
							});
						}
					});
				((ViewGroup)tvBegin.getParent().getParent()).getChildAt(0)
					.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeColors.getQuinaryColor(), 0));
			}
			
			// The start label is set whether or not the row is editable.
			tvBegin.setText(CommonUtils.formatDateTime(RecordEditAct.this,startTime));
		}
		
		// Layouts without an end row skip this block.
		if (tvEnd!=null)
		{
			((ViewGroup)tvEnd.getParent().getParent()).getChildAt(0)
					.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if(clearNoteFocus())
						return;
					AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + TagMapper.getRecordCodeName(recordType) + ".EndTime.Pop");	
					Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_EndTime_Pop");
					// The end picker opens at the current end.
					AppDialogs.showDateTimePicker(RecordEditAct.this, endTime, "UI.Click.Select.RecordEditAct." + TagMapper.getRecordCodeName(recordType) + ".EndTime.Pop.", false,
							new UIPickerView.OnTimePickedListener()
					{
						public void onTimePicked(long timeStamp)
						{
							// 按UTC+8的自然日比较
							if((baby.birthday + 28800000L) / 86400000L >
									(28800000L + timeStamp) / 86400000L)
							{
								Toast.makeText(RecordEditAct.this, 
										String.format(getString(R.string.warning_tick_timer_fmt), RecordEditAct.this.getString(R.string.time_picker_end)),
										Toast.LENGTH_SHORT).show();
								((ViewGroup)tvEnd.getParent().getParent()).getChildAt(0).performClick();
							}
							else if (timeStamp > System.currentTimeMillis())
							{
								Toast.makeText(RecordEditAct.this, getString(R.string.time_picker_alert), Toast.LENGTH_SHORT).show();
								((ViewGroup)tvEnd.getParent().getParent()).getChildAt(0).performClick();
							}
							else setEndTime(timeStamp);
						}
					});
				}
			});
			((ViewGroup)tvEnd.getParent().getParent()).getChildAt(0)
				.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeColors.getQuinaryColor(), 0));
			
			// An end of -1 becomes the start, so a new untimed record opens with a span of 0. This
			// runs on each setupContentViews call and picks up the end set by finishTiming.
			endTime = recordData == null || recordData.endTime == -1 ? startTime : recordData.endTime;
			tvEnd.setText(CommonUtils.formatDateTime(RecordEditAct.this,endTime));
			// 更新总时间
			int t = (int)(endTime/60000 - startTime/60000);
			TextView tvSum = (TextView)findViewById(R.id.done_time_sum);
			// Same unit wording rule: plural, singular, or "less than".
			String unit = getString(t>1 ? (R.string.time_plural_minute) : (t==1 ? R.string.time_minute : R.string.time_minute_less));
			StringBuilder	dur	= new StringBuilder();
			// A zero span prints an empty number.
			dur.append(t == 0 ? "" : t);
			tvSum.setText(String.format(getString(R.string.record_use_time_fmt), 
					dur, unit));
		}
		
		// Timed types label the first row as begin.
		if (isTimedRecordType())
		{
			tvBeginTxt.setText(R.string.record_begin);
		}
	}
	
	/**
	 * Shows the bitmap as a round thumbnail in the edit button, or shows the "new photo" text when
	 * the bitmap is null.
	 */
	public void setPicture(Bitmap bm)
	{
		ImageButton	bEdit = (ImageButton)findViewById(R.id.editPic);
		View		bNew = findViewById(R.id.newPic);
		// A null bitmap hides the thumbnail and shows the text view.
		if (bm!=null)
		{
			bEdit.setVisibility(View.VISIBLE);
			// Border width argument 4; the radius is the smaller of half the button's shorter side
			// and half the bitmap's shorter side.
			bEdit.setBackgroundDrawable(new BitmapDrawable(
					ImageUtils.toCircleWithBorder(bm, true, 4, 
							Math.min(Math.min(bEdit.getWidth(), bEdit.getHeight())/2, Math.min(bm.getWidth(), bm.getHeight())/2) )));

			bNew.setVisibility(View.INVISIBLE);
		}
		else
		{
			bEdit.setVisibility(View.INVISIBLE);
			bEdit.setBackgroundDrawable(null);
			bNew.setVisibility(View.VISIBLE);
		}
		
		// A saved running timed record is saved after a photo change.
		if (isTimedRecordType() && !isNewRecord && !recordData.isDone){
			saveRecordDeferred();
		}
	}

	/**
	 * Turns a label into recordTag, checks the matching chip, unchecks the others, and scrolls to
	 * the checked one.
	 */
	public void applyTag(String tag)
	{
		// The save is queued before recordTag changes; postTask runs it later.
		if (isTimedRecordType() && !isNewRecord && !recordData.isDone)
			saveRecordDeferred();
		// Label text is turned into a tag id for this record type.
		recordTag = TagManager.getInstance().resolveTagId(recordData.type,tag);
		LinearLayout bindLayout = (LinearLayout) ((View)findViewById(R.id.tagEdit).getParent())
				.findViewById(R.id.bindLayout);
		UITagCheckTxtView checkTxt = null;
		// Bracketed labels are shown as text plus '*', so "[abc]" is compared as "abc*", the form
		// getView gives them.
		if(tag.startsWith("[") && (tag.endsWith("]"))) {
			String preTag = tag.substring(1,tag.length() - 1);
			preTag += '*';
			tag = preTag;
		}
		
		// Chips are compared by their shown text.
		for(int i = 0;i < bindLayout.getChildCount();i++) {
			UITagCheckTxtView child = (UITagCheckTxtView) bindLayout.getChildAt(i);
			if(0== child.getText().toString().compareTo(tag)) {
				child.setChecked(true);
				checkTxt = child;
			} else 
				child.setChecked(false);
		}
		// No match: nothing is checked and nothing scrolls.
		if(checkTxt == null) return;
		// The layout is requested before the scroll reads the chip's position.
		checkTxt.requestLayout();
		((HorizontalScrollView)bindLayout.getParent()).smoothScrollTo((int)checkTxt.getX(), (int)checkTxt.getY());
	}

	/**
	 * Splits milliseconds into two-digit minutes and seconds; minutes are not capped at 59.
	 */
	private String[] splitMinutesSeconds(long timer)
	{
		// Example: 754000 ms is 754 s, giving "12" and "34".
		long totalSeconds	= timer / 1000;
		long minutes 		= totalSeconds / 60;
		long seconds 		= totalSeconds % 60;
			
		// Values below 10 get a leading zero.
		return new String[]{ (minutes < 10 ? "0" + minutes : String.valueOf(minutes)),
				(seconds < 10 ? "0" + seconds : String.valueOf(seconds)) };
	}

    /**
     * Draws one side's timer. The long parameter carries the elapsed milliseconds that the callers
     * pass in.
     */
    private void refreshTimeViews(TimeTickerService.Side side, long startTime)
    {
        TextView leftTime1 = (TextView) findViewById(R.id.leftTime1);
        TextView leftTime2 = (TextView) findViewById(R.id.leftTime2);
        TextView leftTime3 = (TextView) findViewById(R.id.leftTime3);

        TextView rightTime1 = (TextView) findViewById(R.id.rightTime1);
        TextView rightTime2 = (TextView) findViewById(R.id.rightTime2);
        TextView rightTime3 = (TextView) findViewById(R.id.rightTime3);

        TextView leftMark1 = (TextView) findViewById(R.id.leftMark1);
        TextView leftMark1_1 = (TextView) findViewById(R.id.leftMark1_1);
        TextView leftMark2 = (TextView) findViewById(R.id.leftMark2);
        TextView leftMark3 = (TextView) findViewById(R.id.leftMark3);

        TextView rightMark1 = (TextView) findViewById(R.id.rightMark1);
        TextView rightMark1_1 = (TextView) findViewById(R.id.rightMark1_1);
        TextView rightMark2 = (TextView) findViewById(R.id.rightMark2);
        TextView rightMark3 = (TextView) findViewById(R.id.rightMark3);


        // One hour or more shows hours, minutes and seconds; less shows minutes and seconds.
        String[] timeString;
        // 满一小时显示时、分、秒，否则只显示分、秒
        if (startTime / 1000 - 60 * 60 >= 0)
        {
            // Example: 3,725,000 ms shows "01", "02", "05".
            timeString = this.splitTimeParts(startTime);

            if (side == TimeTickerService.Side.LEFT)
            {
                leftTime1.setVisibility(View.VISIBLE);
                leftMark1.setVisibility(View.VISIBLE);
                leftMark2.setVisibility(View.VISIBLE);
                leftMark3.setVisibility(View.VISIBLE);
                // The hour layout sets size 30 for the digits and marks; the short layout does not
                // change the size.
                leftMark1.setTextSize(30);
                leftMark1_1.setTextSize(30);
                leftTime1.setTextSize(30);
                leftTime2.setTextSize(30);
                leftTime3.setTextSize(30);
                leftTime1.setText(timeString[0]);
                leftTime2.setText(timeString[1]);
                leftTime3.setText(timeString[2]);
            } else if (side == TimeTickerService.Side.RIGHT)
            {
                rightTime1.setVisibility(View.VISIBLE);
                rightMark1.setVisibility(View.VISIBLE);
                rightMark2.setVisibility(View.VISIBLE);
                rightMark3.setVisibility(View.VISIBLE);
                rightMark1.setTextSize(30);
                rightMark1_1.setTextSize(30);
                rightTime1.setTextSize(30);
                rightTime2.setTextSize(30);
                rightTime3.setTextSize(30);
                rightTime1.setText(timeString[0]);
                rightTime2.setText(timeString[1]);
                rightTime3.setText(timeString[2]);
            }
        } else
        {
            // Below one hour the hour field and its marks are hidden.
            timeString = splitMinutesSeconds(startTime);

            if (side == TimeTickerService.Side.LEFT)
            {
                // The two visible fields get minutes and seconds.
                leftTime1.setVisibility(View.GONE);
                leftMark1.setVisibility(View.GONE);
                leftMark2.setVisibility(View.GONE);
                leftMark3.setVisibility(View.GONE);
                leftTime2.setText(timeString[0]);
                leftTime3.setText(timeString[1]);
            } else if (side == TimeTickerService.Side.RIGHT)
            {
                rightTime1.setVisibility(View.GONE);
                rightMark1.setVisibility(View.GONE);
                rightMark2.setVisibility(View.GONE);
                rightMark3.setVisibility(View.GONE);
                rightTime2.setText(timeString[0]);
                rightTime3.setText(timeString[1]);
            }
        }

    }

    /**
     * Splits milliseconds into two-digit hours, minutes and seconds; hours are not capped at 23.
     */
    private String[] splitTimeParts(long startTime)
    {
        String[] parts = new String[3];
        // Example: 90,061,000 ms is 90,061 s, giving "25", "01", "01".
        long hour = startTime / 1000 / 60 / 60;
        long minutes = startTime / 1000 / 60 % 60;
        long seconds = startTime / 1000 % 60;
        // Values below 10 get a leading zero.
        parts[0] = (hour < 10) ? "0" + hour : String.valueOf(hour);
        parts[1] = (minutes < 10) ? "0" + minutes : String.valueOf(minutes);
        parts[2] = (seconds < 10) ? "0" + seconds : String.valueOf(seconds);
        return parts;
    }

    /**
     * 记录上一次喂哺侧
     *
     * @param side 侧
     */
    public void saveLastNursingSide(int side)
    {
        // Stores 0 for left or 1 for right; updateTimerViews reads it.
        PreferenceStore ps = PreferenceStore.getInstance();
        ps.putInt("LAST_NURSING_SIDE", side);
    }

    /**
     * 读取上一次喂哺侧
     *
     * @return 侧
     */
    public int getLastNursingSide()
    {
        // -1 means no side saved, which hides both side labels.
        PreferenceStore ps = PreferenceStore.getInstance();
        return ps.getInt("LAST_NURSING_SIDE", -1);
    }

    /**
     * 记录上一次吸奶侧
     *
     * @param side 侧
     */
    public void saveLastPumpingSide(int side)
    {
        // Same scheme as nursing, under a separate key.
        PreferenceStore ps = PreferenceStore.getInstance();
        ps.putInt("LAST_PUMPING_SIDE", side);
    }

    /**
     * 读取上一次吸奶侧
     *
     * @return 侧
     */
    public int getLastPumpingSide()
    {
        // -1 when no pumping side has been saved.
        PreferenceStore ps = PreferenceStore.getInstance();
        return ps.getInt("LAST_PUMPING_SIDE", -1);
    }

    /**
     * 监听返回键
     */
    @Override
    public void onBackPressed()
    {
        //没改东西直接返回即可
        if (isRecordEqual(recordCopy) && !(recordData.isDone && (!recordCopy.isDone || !recordData.lrDuration.equals(recordCopy.lrDuration))))
        {
            // No change to save: isRecordEqual matched, and the record was not just finished or
            // given new durations. The result only reports a unit change.
            Intent intent = new Intent();
            // Only set when the measure screen reported a change.
            if (measureChanged)
            {
                intent.putExtra("measureChanged", true);
            }
            setResult(RESULT_OK, intent);
            finish();
            // Unfinished records leave with the slide-down animation.
            if (!recordData.isDone)
            {
                overridePendingTransition(0, R.anim.out_from_bottom);
            }
        } else
        {
            // A visible flow button means a new timed record that never started, so it leaves
            // without saving.
            if (findViewById(R.id.rightLayoutFlow).getVisibility() == View.VISIBLE)
            {
                setResult(RESULT_OK, new Intent());
                finish();
            } else
            {
                // Filter choices are read before saving so the new record can be tested against
                // them.
                List<RecordType> filtResult = RecordFilterAct.loadSelectedBasic();
                Map<RecordType, ArrayList<String>> filtSelectedMap = RecordFilterAct.loadSelectedAdvanced();

                // Writes recordData; exceptions inside are logged, and leaving continues.
                saveRecord();

                Intent intent = new Intent();
                // A new timed record that is still running has its slot renamed from the empty key
                // to the real id, so the timer keeps going under the saved id.
                if (TextUtils.isEmpty(recordId) && isTimedRecordType())
                {
                    tickerService.renameSlot(recordId, recordData.recordId);
                }
                intent.putExtra("record", recordData);
                intent.putExtra("delete", false);
                intent.putExtra("recordType", recordData.type);

                // Finished in this session: usage time is recorded for statistics.
                if (recordCopy.isDone != recordData.isDone)
                {
                    // 状态改变，结算计时器时间
                    if (recordType == R.string.record_nursing || recordType == R.string.record_pumping)
                    {
                        // Nursing and pumping record each nonzero side separately.
                        String[] durations = recordData.lrDuration.split("#");
                        if (Long.parseLong(durations[0]) != 0)
                        {
                            AppMain.getInstance().getStatDb().recordDuration("UI.UsageTime." + TagMapper.getRecordCodeName(recordType) + ".Left", Long.parseLong(durations[0]));
                        }
                        if (Long.parseLong(durations[1]) != 0)
                        {
                            AppMain.getInstance().getStatDb().recordDuration("UI.UsageTime." + TagMapper.getRecordCodeName(recordType) + ".Right", Long.parseLong(durations[1]));
                        }
                    } else
                    {
                        // Other timed types record start-to-end time.
                        long duration = (recordData.endTime - recordData.startTime);
                        AppMain.getInstance().getStatDb().recordDuration("UI.UsageTime." + TagMapper.getRecordCodeName(recordType), duration);
                    }
                } else if (isTimedRecordType() && recordCopy.isDone)
                {
                    // 重新编辑了时间

                    if ((recordType == R.string.record_nursing || recordType == R.string.record_pumping)
                            && !recordCopy.lrDuration.equals(recordData.lrDuration))
                    {
                        // A finished record whose durations were edited records only the changed
                        // sides.
                        String[] newDurations = recordData.lrDuration.split("#");
                        String[] oldDurations = recordCopy.lrDuration.split("#");
                        if (!newDurations[0].equals(oldDurations[0]))
                        {
                            AppMain.getInstance().getStatDb().recordDuration("UI.UsageTime." + TagMapper.getRecordCodeName(recordType) + ".Left",
                                    Long.parseLong(newDurations[0]));
                        }
                        if (!newDurations[1].equals(oldDurations[1]))
                        {
                            AppMain.getInstance().getStatDb().recordDuration(("UI.UsageTime." + TagMapper.getRecordCodeName(recordType) + ".Right"),
                                    Long.parseLong(newDurations[1]));
                        }
                    } else
                    {
                        // For the others, a changed span is recorded.
                        long duration = (recordData.endTime - recordData.startTime);
                        long oldDuration = (recordCopy.endTime - recordCopy.startTime);
                        if (duration != oldDuration)
                        {
                            AppMain.getInstance().getStatDb().recordDuration("UI.UsageTime." + TagMapper.getRecordCodeName(recordType), duration);
                        }
                    }
                }

                // A record that the current filters would hide is returned with packRecordToFilter
                // so the caller can add it to the filter.
                if (!CommonUtils.shouldShowRecord(filtResult, filtSelectedMap, babyId, recordData))
                {
                    // 如果当前新增或编辑的事件没有被包含在显示的选项内部，则将其放入筛选标签中
                    intent.putExtra("packRecordToFilter", true);
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(0, 0);
                } else
                {
                    setResult(RESULT_OK, intent);
                    finish();
                    // Leaves with the slide-down animation when the record is not finished.
                    if (recordType == -1 || !recordData.isDone)
                    {
                        overridePendingTransition(0, R.anim.out_from_bottom);
                    }
                }
            }
        }
    }

    /**
     * 将界面数据写入正在编辑的事件，并与给定事件比较
     *
     * @param record 待比较的事件
     * @return 是否一致
     */
    private boolean isRecordEqual(Record record)
    {
        // Copies the editor fields into recordData before comparing, which has the side effect of
        // leaving recordData updated.
        recordData.startTime = startTime;
        recordData.endTime = endTime;
        recordData.tag = recordTag;
        recordData.note = lastValue;
        recordData.lrDuration = currentDurations;
        // Nursing ignores endTime; values within 0.001 count as equal, so 50.0004 equals 50.
        if (record.startTime == recordData.startTime
                && (recordData.type == RecordType.RECORD_NURSING || record.endTime == recordData.endTime)
                && Math.abs(record.value - recordData.value) < 1e-3
                && record.tag.equals(recordData.tag)
                && record.isDone == recordData.isDone
                && record.unitSide == recordData.unitSide
                && record.photoAttachments.size() == recordData.photoAttachments.size()
                && record.note.equals(recordData.note)
                && record.lrValue.equals(recordData.lrValue)
                )
        {
            if (record.photoAttachments.size() == recordData.photoAttachments.size())
            {
                boolean isMapEqual = true;
                // Attachments match when every key in the snapshot is in recordData, using
                // Attachment's own equality.
                for (Attachment attachment : record.photoAttachments.keySet())
                {
                    if (!recordData.photoAttachments.containsKey(attachment))
                    {
                        isMapEqual = false;
                        break;
                    }
                }
                // Sizes already match, so a full key match means the same set.
                return isMapEqual;

            }
        }
        // Any field that differs makes the records unequal.
        return false;
    }

    /**
     * 注册广播接收事件
     */
    private void registerTimeReceiver()
    {
        // While the record has not started, the start label follows the clock at each minute tick.
        broadcastReceiver = new BroadcastUtil(new BroadcastUtil.TickListener()
        {
            @Override
            public void onTick()
            {
                TextView textView = (TextView) findViewById(R.id.dateAndTimeI);
                if (textView != null)
                {
                    startTime = System.currentTimeMillis();
                    textView.setText(CommonUtils.formatDateTime(RecordEditAct.this, startTime));
                }
            }
        });
        // ACTION_TIME_TICK is a system broadcast sent once per minute.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * 移除事件广播接收事件
     */
    private void unregisterTimeReceiver()
    {
        // Safe when nothing is registered; clearing the field lets repeated calls be harmless.
        if (broadcastReceiver != null)
        {
            unregisterReceiver(broadcastReceiver);
            // Cleared so a later register creates a new receiver.
            broadcastReceiver = null;
        }
    }

    /**
     * 缓存事件数值
     *
     * @param eventId    事件ID
     * @param eventValue 事件数值
     */
    private void saveRecordValue(int eventId, float eventValue)
    {
        // Keyed by record type code; onCreate reads it back as the default for the next new
        // record.
        PreferenceStore pm = PreferenceStore.getInstance();
        pm.putFloat("CACHE_RECORD_VALUE_" + eventId, eventValue);
    }

    /**
     * 读取缓存的事件数值，必须为浮点型
     *
     * @param eventId 事件 ID
     * @return 事件数值
     */
    private float getRecordValue(int eventId)
    {
        // -1 means nothing cached, which onCreate and the binders treat as unset.
        PreferenceStore pm = PreferenceStore.getInstance();
        return pm.getFloat("CACHE_RECORD_VALUE_" + eventId, -1f);
    }

    /**
     * 缓存左右侧内容
     *
     * @param eventId    事件ID
     * @param eventValue 左右侧内容
     */
    private void saveLeftRightValue(int eventId, String eventValue)
    {
        // Pumping's "left#right" amounts, cached per type.
        PreferenceStore pm = PreferenceStore.getInstance();
        pm.putString("CACHE_RECORD_LEFT_RIGHT_VALUE_" + eventId, eventValue);
    }

    /**
     * 读取缓存的左右侧内容
     *
     * @param eventId 事件 ID
     * @return 左右侧内容
     */
    private String getLeftRightValue(int eventId)
    {
        // An empty string means nothing cached; onCreate then builds the pair from the cached
        // value.
        PreferenceStore pm = PreferenceStore.getInstance();
        return pm.getString("CACHE_RECORD_LEFT_RIGHT_VALUE_" + eventId, "");
    }

    /**
     * 保存记录标签
     *
     * @param eventId    事件ID
     * @param eventTag   事件标签
     */
    private void saveTag(int eventId, String eventTag)
    {
        // Caches the tag id per type; saveRecord skips this for the not-set tag.
        PreferenceStore pm = PreferenceStore.getInstance();
        pm.putString("CACHE_RECORD_TAG_" + eventId, eventTag);

    }

    /**
     * 读取记录标签用
     *
     * @param eventId   事件 ID
     * @return 事件标签字符串
     */
    private String getTag(int eventId)
    {
        // "-1" means no cached tag, which onCreate checks for.
        PreferenceStore pm = PreferenceStore.getInstance();
        return pm.getString("CACHE_RECORD_TAG_" + eventId, "-1");
    }

    /**
     * Holds tag labels and the selected label, and serves as a chip factory: callers call getView
     * themselves and add the views to bindLayout.
     */
    private class TagAdapter
            extends BaseAdapter
    {

        /**
         * 记录布局填充器，用以创建TextView时获取View的模板
         */
        final LayoutInflater inflater;

        /**
         * 标签选中颜色
         */
        final int checkedColor;

        /**
         * 标签未选中颜色
         */
        final int uncheckedColor;

        /**
         * Tag项间距
         */
        final int margin;

        /**
         * 选项标签文本
         */
        String[] items;

        /**
         * 当前选择的内容标签
         */
        String selectedTag;

        /**
         * 初始化成员变量
         */
        TagAdapter()
        {
            // Starts empty, so getCount is 0 until setItems runs.
            inflater = LayoutInflater.from(RecordEditAct.this);
            // 4 dp left margin between chips.
            margin = CommonUtils.dpToPx(RecordEditAct.this, 4.0f);
            // Accent color for checked chips, pressed accent for unchecked ones.
            checkedColor = ThemeDrawables.ThemeColors.getAccentColor();
            uncheckedColor = ThemeDrawables.ThemeColors.getAccentPressedColor();
            // An empty array, not null, so getItems and getCount work before loading.
            items = new String[0];
        }

        /**
         * 获取选项
         *
         * @param position 位置
         * @return 当前位置上的项
         */
        @Override
        public Object getItem(int position)
        {
            return getItemText(position);
        }

        /**
         * 设置标签内容，并确认哪一个被选择
         *
         * @param items       标签内容
         * @param selectedTag 当前被选中的标签
         */
        public void setItems(String[] items, String selectedTag)
        {
            // Keeps the given array as it is, without a copy.
            this.items = items;
            this.selectedTag = selectedTag;
            notifyDataSetChanged();
        }

        /**
         * 获取当前被选择的标签文本
         *
         * @return 标签文本
         */
        public String getSelectedTag()
        {
            return selectedTag;
        }

        /**
         * 获取当前全部标签数组
         *
         * @return 标签数组
         */
        public String[] getItems()
        {
            return items;
        }

        /**
         * 获取当前所有记录项目的总数量
         *
         * @return 总数量
         */
        @Override
        public int getCount()
        {
            return items.length;
        }

        public String getItemText(int position)
        {
            // Throws for a position outside the array.
            return items[position];
        }

        /**
         * 获取选项ID
         *
         * @param position 位置
         * @return 固定返回当前位置
         */
        @Override
        public long getItemId(final int position)
        {
            return position;
        }

        /**
         * 返回当前位置上需要展示的View，View被重用了，切记
         *
         * @param position    位置
         * @param convertView 待判断的View
         * @param parent      父容器
         * @return View
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Builds or reuses a chip for the label at position: sets its text and size, checks it
            // when it matches selectedTag, and wires a listener that keeps one chip checked and
            // updates recordTag.
            final UITagCheckTxtView check;
            final String tag = getItemText(position);

            // 1. 获取 UI 框架
            if (convertView == null)
            {
                // Callers pass a null parent, so no parent layout params apply until
                // setLayoutParams below.
                convertView = inflater.inflate(R.layout.widget_scroll_tag_check, parent, false);
                final UITagCheckTxtView inflatedCheck = (UITagCheckTxtView) convertView.findViewById(R.id.check1);
                // The touch listener can stop a tap from toggling the chip.
                inflatedCheck.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // A tap that ends while the note is focused only clears focus; a cancel
                        // event is sent so the chip does not toggle.
                        if (event.getAction() == MotionEvent.ACTION_UP && clearNoteFocus())
                        {
                            inflatedCheck.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                                    System.currentTimeMillis(),
                                    MotionEvent.ACTION_CANCEL,
                                    0.0f,
                                    0.0f, 0));
                            return true;
                        } else if (TagManager.getInstance().getTagText(
                                recordData.type, recordTag).compareTo(tag) == 0
                                        && tag.compareTo(getResources().getString(R.string.not_set_yet)) == 0)
                        {
                            // When the current tag is the "not set" label and this chip shows it,
                            // the touch is consumed, so that chip cannot be unchecked by tapping.
                            return true;
                        }
                        // 不消耗收到的事件
                        return false;
                    }
                });
                // 控件本身作为Tag保存，重用时直接取出
                convertView.setTag(inflatedCheck);
                // New views store their chip as the view tag.
                check = inflatedCheck;
            } else
            {
                // Reused views get their chip back from the view tag.
                check = (UITagCheckTxtView) convertView.getTag();
            }

            // The container is found through the edit button's parent, as in refreshTagViews.
            View tagEditParent = (View) findViewById(R.id.tagEdit).getParent();
            final LinearLayout bindLayout = (LinearLayout) tagEditParent.findViewById(R.id.bindLayout);

            // 2. UI创建完成，设置内容
            if (tag.endsWith("]") && tag.startsWith("["))
            {
                // Bracketed labels are shown as text plus '*', matching applyTag.
                check.setText(String.format("%1$s*", tag.substring(1, tag.length() - 1)));
            } else
            {
                check.setText(tag);
            }

            // Each chip is 32 dp high with the margin on its left.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    CommonUtils.dpToPx(RecordEditAct.this, 32.0f));
            params.leftMargin = margin;
            check.setLayoutParams(params);
            check.applyTheme();

            // 初始化选择事件
            if (tag.compareTo(selectedTag) == 0)
            {
                // The selected chip is checked and scrolled to 200 ms later, after the caller has
                // added it to bindLayout.
                check.setChecked(true);
                final View v = check;
                // The delay lets the chip get a position before the scroll reads it.
                postTaskDelayed(new CommonUtils.Callback()
                {
                    @Override
                    public void onResult()
                    {
                        HorizontalScrollView hsv = (HorizontalScrollView) bindLayout.getParent();
                        hsv.smoothScrollTo((int) v.getX(), (int) v.getY());
                    }
                }, 200L);
            }

            // The text color follows the check state.
            if (check.isChecked())
            {
                check.setTextColor(checkedColor);
            } else
            {
                check.setTextColor(uncheckedColor);
            }

            // 事件监听
            check.setOnCheckedChangeListenerEx(new UITagCheckTxtView.OnTagCheckListener()
            {
                @Override
                public void onCheckedChange(CompoundButton buttonView, boolean isChecked)
                {
                    // Checking a chip unchecks the others, applies its tag and logs the choice.
                    if (isChecked)
                    {
                        buttonView.setTextColor(checkedColor);
                        // Only CompoundButton children other than this chip are unchecked.
                        for (int i = 0; i < bindLayout.getChildCount(); ++i)
                        {
                            if (bindLayout.getChildAt(i) instanceof CompoundButton
                                    && bindLayout.getChildAt(i) != buttonView)
                            {
                                ((CompoundButton) bindLayout.getChildAt(i)).setChecked(false);
                            }
                        }
                        // applyTag also queues a save for a running record.
                        applyTag(tag);
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct."
                                + TagMapper.getRecordCodeName(recordType)
                                + "."
                                + TagMapper.getTagName(recordData.type,
                                 TagManager.getInstance().formatTag(recordData.type, tag)));
                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RecTag");
                    } else
                    {
                        buttonView.setTextColor(uncheckedColor);
                        // Unchecking the only chip resets the tag to not-set and opens the tag
                        // editor.
                        if (items.length == 1)
                        {
                            recordTag = String.valueOf(TagManager.TagEnums.TagNotSetYet.RECORD_TAG_NOT_SET_YET.getId());
                            recordData.tag = recordTag;
                            startIntents();
                        } else
                        {
                            // With several chips, finds out whether any is still checked.
                            boolean isAnyChecked = false;
                            for (int i = 0; i < bindLayout.getChildCount(); ++i)
                            {
                                if (bindLayout.getChildAt(i) instanceof CompoundButton)
                                {
                                    isAnyChecked = ((CompoundButton) bindLayout.getChildAt(i)).isChecked();
                                    if (isAnyChecked)
                                    {
                                        break;
                                    }
                                }
                            }
                            // When none is checked, the "not set" label is applied.
                            if (!isAnyChecked)
                            {
                                // 所有标签都没选中时，选择"未设定"
                                applyTag(getResources().getString(R.string.not_set_yet));
                            }
                        }
                    }
                }
            });
            // The caller adds this view to bindLayout.
            return convertView;
        }
    }

}
