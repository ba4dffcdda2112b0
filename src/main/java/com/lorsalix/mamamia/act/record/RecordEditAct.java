package com.lorsalix.mamamia.act.record;

import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.CommonUtils.Attachment;
import com.lorsalix.mamamia.CommonUtils.Baby;
import com.lorsalix.mamamia.CommonUtils.Record;
import com.lorsalix.mamamia.CommonUtils.RecordTag;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.broadcast.BroadcastUtil;
import com.lorsalix.mamamia.service.TickerRemindService;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.KeyboardHelper;
import com.lorsalix.mamamia.util.MeasureUtils;
import com.lorsalix.mamamia.util.TagManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class RecordEditAct extends ImageChooserAct {

    static private byte reservedByte = 0;

    public static final int REQUEST_CODE_ONE = 1001;
    public static final int REQUEST_CODE_TWO = 1002;
    public static final float DEFAULT_SIZE_A = 37.5f;
    public static final float DEFAULT_SIZE_B = 42.0f;
    public static final float DEFAULT_SIZE_C = 50.0f;
    public static final float DEFAULT_SIZE_D = 50.0f;
    public static final float DEFAULT_SIZE_E = 50.0f;
    public static final float SMALL_SIZE = 5.0f;
    public static final float DEFAULT_MEASURE = 50.0f;

    public static final String NURSING_TICKER_PAUSED_KEY = "NURSING_TICKER_PAUSED";
    public static final String PUMPING_TICKER_PAUSED_KEY = "PUMPING_TICKER_PAUSED";
    public static final String GOING_RECORD_TYPE_KEY = "GOING_RECORD_TYPE";

    private String className;
    private String babyId;
    private String recordId;
    private int recordType;
    private Record recordData;
    private Record recordCopy;
    private long startTime;
    private long endTime = -1;
    private String recordTag;
    private TagAdapter adapter;
    private String lastValue;
    private String currentDurations = "0#0";
    private String amounts = "0#0";
    private Set<String> goingRecordTypes = PreferenceStore.getInstance().getStringSet(GOING_RECORD_TYPE_KEY, new HashSet<>());
    private boolean endTickRequested;

    private BroadcastUtil broadcastReceiver;
    private TimeTickerService tickerService;
    private ServiceConnection serviceConnection;
    private long limitMillis = Long.MAX_VALUE;
    private boolean limitPopShown;
    private boolean isNewRecord;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View focusView;
    private boolean measureChanged = false;
    private Baby baby;
    private boolean dirty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recordType = getIntent().getIntExtra("titleStrId", R.string.app_name);
        recordData = (Record) getIntent().getSerializableExtra("record");
        babyId = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "baby");
        className = getClass().getSimpleName();
        endTickRequested = getIntent().getBooleanExtra("endTick", false);

        // 如果传入的是刚刚创建的Record
        // generate a recordId
        if (recordData == null) {
            isNewRecord = true;
            recordId = "";
            recordTag = String.valueOf(TagManager.TagEnums.TagType.RECORD_TAG_NOT_SET_YET.getId());
            lastValue = "";

            String id = CommonUtils.generateRandomId();
            recordData = new Record(
                    babyId,                                             //宝贝标识
                    id,                                                 //记录标识
                    CommonUtils.recordTypeFromStringId(recordType),     //记录类型
                    startTime,                                          //开始时间
                    endTime                                             //结束时间
            );

            recordCopy = new Record(
                    babyId,                                                //宝贝标识
                    id,                                                 //记录标识
                    CommonUtils.recordTypeFromStringId(recordType),         //记录类型
                    startTime,                                          //开始时间
                    endTime                                             //结束时间
            );

            String curTag = getTag(recordData.type.getCode());
            // "-1" means no remembered tag; a remembered tag is only applied if it still exists
            // among this baby's tags for the record type.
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

            // -1.0 is read as no remembered value; pumping then falls back to 0, other types keep
            // the constructor default.
            float val = getRecordValue(recordData.type.getCode());
            if (recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
                String lrl = getLeftRightValue(recordData.type.getCode());
                if (lrl.equals("")) {
                    if (val != -1.0f) {
                        recordData.value = val;
                    } else {
                        recordData.value = 0;
                    }

                    // With no stored left/right amounts the whole value is put on the left side,
                    // e.g. 80.0 becomes "80.0#0".
                    recordData.lrValue = recordData.value + "#0";
                } else {
                    recordData.lrValue = lrl;
                    // The stored split is "left#right" and the total value is the sum of both
                    // sides.
                    String sides[] = recordData.lrValue.split("#");
                    float left = Float.parseFloat(sides[0]);
                    float right = Float.parseFloat(sides[1]);

                    recordData.value = left + right;
                }

                amounts = recordData.lrValue;
            } else if (val != -1.0f) {
                recordData.value = val;
            }

            // startTime is still 0 when the two Record objects above are built, so their start
            // times are not the one set here.
            startTime = System.currentTimeMillis();

        } else {
            isNewRecord = false;
            recordCopy = new Record();
            copyRecord();
            recordId = recordData.recordId;
            startTime = recordData.startTime;
            endTime = recordData.endTime;
            lastValue = recordData.note;
            currentDurations = recordData.lrDuration;
            amounts = recordData.lrValue;

            if (recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
                // Records saved with only a single value and "0#0" splits get their amount and
                // duration moved to the side given by unitSide, 0 meaning left, so the two-sided
                // views have data.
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

                if (recordData.lrDuration.equals("0#0")) {
                    // Without a stored split the whole span from start to end is used as the
                    // duration of one side.
                    long interval = (recordData.endTime - recordData.startTime);

                    if (recordData.unitSide == 0) {
                        currentDurations = interval + "#0";
                    } else {
                        currentDurations = "0#" + interval;
                    }

                    recordData.lrDuration = currentDurations;
                }


            }

            if (AppMain.getInstance().hasUserData()) {
                recordData.photoAttachments = AppMain.getInstance().getUserData().getRecordAttachments(recordId);
            } else {
                recordData.photoAttachments = null;
            }

            // Attachments are never left null after this point, so later code can iterate them
            // directly.
            if (recordData.photoAttachments == null) {
                recordData.photoAttachments = new TreeMap<>();
            }

            recordTag = recordData.tag;

        }

        if(AppMain.getInstance().hasUserData()) {
            baby = AppMain.getInstance().getUserData().getBaby(babyId);
        }

        if (recordType == R.string.record_pumping || recordType == R.string.record_nursing) {
            // Nursing and pumping are limited to two hours, 7 200 000 ms; the other timed types to
            // 24 hours, 86 400 000 ms; everything else keeps Long.MAX_VALUE, which no span can
            // exceed.
            limitMillis = 1000 * 60 * 60 * 2;
        } else if (isTimedRecordType()) {
            limitMillis = 1000 * 60 * 60 * 24;
        }

        setContentView(R.layout.act_record_edit);

        setupTitleBar();

        // The content layout is only built when the current baby is found in the user data.
        if (baby != null) {
            inflateContentLayout();
        }
    }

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

        // Attachment keys are copied into new objects so the copy does not share key instances
        // with the edited record.
        Iterator iterator = recordData.photoAttachments.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Attachment key = new Attachment();
            key.id =((Attachment) entry.getKey()).id;
            key.path =((Attachment) entry.getKey()).path;
            ((Map) recordCopy.photoAttachments).put(key, entry.getValue());
        }
        recordCopy.note = recordData.note;
        recordCopy.isTaggable = recordData.isTaggable;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While this screen is in front the remind service is flagged as paused; onPause clears
        // the flag again.
        TickerRemindService.paused = true;

        // The 200 ms delay lets the layout be built before the timer and stop buttons are clicked;
        // dirty makes this run only once even if the screen resumes again.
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

                    // Removing the type lets the remind service show its reminder again for this
                    // record type.
                    TickerRemindService.shownTypes.remove(recordData.type);
                }
            }, 200L);
        }

        // Only a saved, unfinished record whose type is in the running set is checked against the
        // time limit on resume.
        if (goingRecordTypes.contains(getString(recordType)) && !isNewRecord && !recordData.isDone) {
            checkTimeLimit(-1);
        }

        layoutListener = KeyboardHelper.addKeyboardListener(getWindow().getDecorView(), new KeyboardHelper.OnKeyboardChangeListener() {
            @Override
            public void onKeyboardChanged(boolean shown, int keyboardHeight) {
                // When the keyboard hides, focus moves back to focusView.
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
        super.onPause();
        TickerRemindService.paused = false;
        if (layoutListener != null) {
            // removeOnGlobalLayoutListener exists from API 16; older versions only have the
            // earlier method name.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }

    private void checkTimeLimit(long endTime) {
        if (!limitPopShown) {
            if ((recordType == R.string.record_nursing || recordType == R.string.record_pumping) && endTime == -1) {

                // A pause time other than "-1" means the ticker is paused, so no limit check runs
                // and the flag stays false, letting a later resume check again.
                if (!recordData.pauseTime.equals("-1")) {
                    limitPopShown = false;
                    return;
                }

                String[] values = recordData.lrDuration.split("#");
                long left = Long.valueOf(values[0]);
                long right = Long.valueOf(values[1]);

                if (recordData.unitSide == 0) {
                    left += System.currentTimeMillis() - recordData.endTime;
                } else {
                    right += System.currentTimeMillis() - recordData.endTime;
                }

                // For a running nursing or pumping record the side durations plus the time since
                // the last recorded end give an effective end time, e.g. left 600 000, right 300
                // 000 and 120 000 ms since endTime on side 0 give startTime + 1 020 000.
                endTime = left + startTime + right;
            }

            limitPopShown = showTimeLimitPop(limitMillis, startTime, endTime, new AppDialogs.ActionCallback() {
                @Override
                public void onAction() {

                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Pop.LimitTime");
                    Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Pop_LimitTime");

                    // When the limit dialog is confirmed, each side is set to one hour, 3 600 000
                    // ms, so the total shown is 60 + 60 minutes.
                    recordData.lrDuration = (60 * 60 * 1000) + "#" + (60 * 60 * 1000);
                    currentDurations = (60 * 60 * 1000) + "#" + (60 * 60 * 1000);

                    showDoneLayout();
                    setStartTime(startTime);
                    goingRecordTypes.remove(getString(recordType));
                    PreferenceStore.getInstance().putStringSet(GOING_RECORD_TYPE_KEY, goingRecordTypes);

                    float left = 0;
                    float right = 0;

                    if (recordType == R.string.record_nursing) {
                        TextView doneLeft = (TextView) findViewById(R.id.done_left_fl_text);
                        TextView doneRight = (TextView) findViewById(R.id.done_right_fl_text);
                        TextView doneSum = (TextView) findViewById(R.id.done_time_sum);
                        recordData.lrDuration = (60 * 60 * 1000) + "#" + (60 * 60 * 1000);
                        currentDurations = (60 * 60 * 1000) + "#" + (60 * 60 * 1000);

                        // 3 600 000 / 60 000 gives 60 minutes per side.
                        long min = (60 * 60 * 1000) / (60 * 1000);

                        doneLeft.setText(String.format(getString(R.string.record_use_time_fmt),
                                String.valueOf(min), getString(R.string.time_plural_minute)));
                        doneRight.setText(String.format(getString(R.string.record_use_time_fmt),
                                String.valueOf(min), getString(R.string.time_plural_minute)));
                        doneSum.setText(String.format(getString(R.string.record_use_time_fmt),
                                String.valueOf(min + min), getString(R.string.time_plural_minute)));
                    } else if (recordType == R.string.record_pumping) {

                        // A "0#0" split means no per-side amount was stored, so the single value
                        // goes to the side named by unitSide and the other side stays 0.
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

                        TextView doneLeftTime = (TextView) findViewById(R.id.done_left_fl_time);
                        TextView leftValue = (TextView) findViewById(R.id.done_left_fl_value);
                        TextView doneRightTime = (TextView) findViewById(R.id.done_right_fl_time);
                        TextView rightValue = (TextView) findViewById(R.id.done_right_fl_value);
                        TextView doneSum = (TextView) findViewById(R.id.done_time_sum);
                        recordData.lrDuration = (60 * 60 * 1000) + "#" + (60 * 60 * 1000);
                        currentDurations = (60 * 60 * 1000) + "#" + (60 * 60 * 1000);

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
                        doneSum.setText(String.format(getString(R.string.record_use_time_fmt),
                                String.valueOf(min + min), getString(R.string.time_plural_minute)) + " " + valueString);
                    }
                }
            });
        }
    }

    private void setStartTime(long time) {
        boolean exceeds = false;

        // An end of -1 means no end is set yet, so only the start changes.
        if (endTime != -1) {
            // Both times are cut to whole minutes before subtracting, so seconds never decide the
            // comparison, and the difference is scaled back to milliseconds to compare with
            // limitMillis.
            long minuteDiff = (time / 60000) - (endTime / 60000);
            minuteDiff = 60000 * minuteDiff;
            exceeds = Math.abs(minuteDiff) > limitMillis;

            // A start after the end pulls the end up to the start; a start more than the limit
            // before the end moves the end to start plus the limit, keeping the span within
            // limitMillis.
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

        TextView tv = (TextView) findViewById(R.id.dateAndTimeI);
        tv.setText(CommonUtils.formatDateTime(RecordEditAct.this, time));

        startTime = time;

        if (recordData.type == CommonUtils.RecordType.RECORD_NURSING) {
            adjustUseTimes(startTime, endTime);
        } else if (isTimedRecordType()) {
            // Minutes come from minute-truncated times, e.g. 10:00:59 to 10:02:01 counts as 2;
            // zero minutes shows no number, with the "less than a minute" unit.
            int minutes = (int) (endTime / 60000 - startTime / 60000);
            TextView tvTs = (TextView) findViewById(R.id.done_time_sum);
            String unit = getString(minutes > 1 ? R.string.time_plural_minute : (minutes == 1 ? R.string.time_minute : R.string.time_minute_less));
            tvTs.setText(String.format(getString(R.string.record_use_time_fmt),
                    (minutes == 0) ? "" : String.valueOf(minutes), unit));

        }
    }

    private void setEndTime(long time) {
        boolean exceeds = false;

        // Mirrors setStartTime: an end before the start moves the start to the end, and a span
        // longer than the limit moves the start to end minus the limit.
        long minuteDiff = (startTime / 60000) - (time / 60000);
        minuteDiff = 60000 * minuteDiff;
        exceeds = Math.abs(minuteDiff) > limitMillis;

        if (minuteDiff > 0 || exceeds) {
            if (minuteDiff > 0) {
                startTime = time;
            } else if (exceeds) {
                startTime = time - limitMillis;
            }

            TextView tv = (TextView) findViewById(R.id.dateAndTimeI);
            tv.setText(CommonUtils.formatDateTime(RecordEditAct.this, startTime));
        }

        TextView tv = (TextView) findViewById(R.id.dateAndTimeII);
        tv.setText(CommonUtils.formatDateTime(RecordEditAct.this, time));

        endTime = time;

        if (recordData.type == CommonUtils.RecordType.RECORD_NURSING) {
            adjustUseTimes(startTime, endTime);
        } else if (isTimedRecordType()) {
            int minutes = (int) (endTime / 60000 - startTime / 60000);
            TextView tvTs = (TextView) findViewById(R.id.done_time_sum);
            String unit = getString(minutes > 1 ? R.string.time_plural_minute : (minutes == 1 ? R.string.time_minute : R.string.time_minute_less));
            tvTs.setText(String.format(getString(R.string.record_use_time_fmt),
                    (minutes == 0) ? "" : String.valueOf(minutes), unit));

        }
    }

    private boolean showTimeLimitPop(long limit, long start, long end,
                                     AppDialogs.ActionCallback actionCallback) {

        // A negative end means the record is still running, so elapsed time is measured up to now;
        // the difference is truncated to whole seconds, e.g. 7 200 999 ms becomes 7 200 000 ms,
        // which does not exceed a two-hour limit.
        long time = end == -1 ? System.currentTimeMillis() : end;

        time -= start;
        time /= 1000;
        time *= 1000;

        // The absolute value is used, so a start placed after the end is also caught when the gap
        // is larger than the limit; the return value tells the caller whether the dialog was
        // shown.
        if (Math.abs(time) > limit) {
            AppDialogs.showTimeLimitDialog(
                    limit, RecordEditAct.this, false, actionCallback);
            return true;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }

        // The ticker slot is only removed when recordId is empty, which is the case for a new
        // record.
        if (isTimedRecordType() && TextUtils.isEmpty(recordId)) {
            if (tickerService != null) {
                tickerService.removeSlot(recordId);
            }
        }

        unregisterTimeReceiver();
    }

    /**
     * Nursing, pumping, activity and sleep are the record types that have a start and an end time.
     */
    private boolean isTimedRecordType() {
        ArrayList<Integer> ls = new ArrayList<>();
        ls.add(R.string.record_nursing);
        ls.add(R.string.record_pumping);
        ls.add(R.string.record_activity);
        ls.add(R.string.record_sleep);

        return ls.contains(recordType);
    }

}
