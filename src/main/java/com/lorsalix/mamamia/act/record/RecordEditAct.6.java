package com.lorsalix.mamamia.act.record;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.ThemeDrawables;
import java.util.HashSet;
import java.util.Set;

public class RecordEditAct extends ImageChooserAct {
    public static final String PUMPING_TICKER_PAUSED = "PUMPING_TICKER_PAUSED";

    private String recordId;
    private CommonUtils.Record rec;
    private long startTime;
    private long endTime = -1L;
    private boolean isNewRecord;
    private boolean measureChanged = false;

    private String currentDurations = "0#0";
    private int recordType;

    private TimeTickerService tickerService;
    private ServiceConnection connection;

    private Set<String> goingRecordTypes = PreferenceStore.getInstance().getStringSet("GOING_RECORD_TYPE", new HashSet<String>());

    // Sets up the left/right timer buttons, binds the ticker service and handles their clicks.
    private void setupTimerButtons() {
        // Index 0 holds the left-side total and index 1 the right-side total. The array is final
        // so the service and tick callbacks below can keep adding to the same totals.
        long oldDuration[] = { 0, 0 };
        long currentTime = System.currentTimeMillis();

        if (!isNewRecord) {
            // A pauseTime of "-1" marks a running timer, and any other value is the moment the
            // timer was paused.
            boolean isPause = !rec.pauseTime.equals("-1");

            // lrDuration is stored as "left#right" in milliseconds, for example "120000#45000". A
            // value without '#' would throw an ArrayIndexOutOfBoundsException here.
            String[] tempDurations = rec.lrDuration.split("#");
            oldDuration[0] = Long.valueOf(tempDurations[0]);
            oldDuration[1] = Long.valueOf(tempDurations[1]);

            // While the screen was closed, a running timer kept counting. The gap since the last
            // saved endTime is added to the side named by unitSide (0 is left, 1 is right). For
            // example, a 30000 ms gap on the left turns "120000#45000" into "150000#45000".
            long lastTime = currentTime - rec.endTime;
            if (!isPause) {
                if (rec.unitSide == 0) {
                    oldDuration[0] += lastTime;
                } else {
                    oldDuration[1] += lastTime;
                }
            }

            currentDurations = oldDuration[0] + "#" + oldDuration[1];
            rec.lrDuration = currentDurations;
        }

        // From here on, endTime marks the moment up to which the totals are counted. Each tick
        // measures from this point, so the same time is not added twice.
        rec.endTime = currentTime;

        updateRecordView(CommonUtils.RecordType.RECORD_NURSING);

        final Button leftButton   = (Button)findViewById(R.id.leftTimerBtn);
        final Button rightButton  = (Button)findViewById(R.id.rightTimerBtn);

        TypedArray ta = obtainStyledAttributes(PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple), new int[] { R.attr.btnBgColorSpecial, R.attr.themeColor });
        final int bgColor   = ta.getColor(0, 0);
        final int borderColor  = ta.getColor(1, 0);
        // Each is a one-element array so the layout callback can fill it in and later click and
        // service callbacks can read it. Both stay null until the left button's first layout pass.
        final Drawable[] drawableSelected = new Drawable[1];
        final Drawable[] drawableNormal   = new Drawable[1];
        ta.recycle();

        rightButton.setTextColor(bgColor);
        leftButton .setTextColor(bgColor);

        final Button stopButton = (Button)findViewById(R.id.stop);
        stopButton.setVisibility(View.INVISIBLE);
        stopButton.setTextColor(bgColor);
        stopButton.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The corner radius depends on the measured button height, so the backgrounds are built
        // after the first layout pass. The listener removes itself so it runs only once.
        leftButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    leftButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    leftButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The two shapes share a fill colour. The selected shape has a transparent border
                // and the normal shape has the theme-colour border.
                drawableSelected[0] = ThemeDrawables.buildSolidShape(2, leftButton.getHeight()/2, bgColor, Color.TRANSPARENT);
                drawableNormal[0]   = ThemeDrawables.buildSolidShape(2, leftButton.getHeight()/2, bgColor, borderColor);

                leftButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableNormal[0], drawableSelected[0]));

                // The service is bound only after the drawables exist, because the connection
                // callback sets backgrounds using them.
                connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName i_component, IBinder i_binder) {

                        // The ticker is attached for a new record (empty recordId) or for a record
                        // that is not done. A finished record binds but never registers a slot.
                        if (TextUtils.isEmpty(recordId)
                                || !rec.isDone) {
                            TimeTickerService.TickerBinder binder = (TimeTickerService.TickerBinder)i_binder;
                            tickerService = binder.getService();

                            TimeTickerService.Side slotSide = tickerService.getSlotSide(recordId);
                            if (slotSide == TimeTickerService.Side.LEFT) {
                                stopButton.setVisibility(View.VISIBLE);
                                // The service's saved slot state decides the label. Index 0 is the
                                // left slot and index 1 is the right slot. The enable or disable
                                // call restates that state for this recordId.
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
                            // Both time labels show the totals that already include the gap added
                            // at startup.
                            refreshTimeViews(TimeTickerService.Side.LEFT, oldDuration[0]);
                            refreshTimeViews(TimeTickerService.Side.RIGHT, oldDuration[1]);

                            TimeTickerService.SlotListener listener = new TimeTickerService.SlotListener() {
                                @Override
                                public void onSlotSelected(TimeTickerService.Slot slot) {
                                    dispatchCallback(new CommonUtils.Callback() {
                                        @Override
                                        public void onResult() {
                                            // Each tick adds the time since the last tick to the
                                            // active side, then moves endTime forward. The totals
                                            // therefore grow by the real time elapsed, not by a
                                            // fixed step. The work runs through dispatchCallback.
                                            long now = System.currentTimeMillis();
                                            long lastTime = now - rec.endTime;

                                            if (rec.unitSide == 0) {
                                                oldDuration[0] += lastTime;
                                            } else {
                                                oldDuration[1] += lastTime;
                                            }

                                            rec.endTime = now;
                                            endTime = now;

                                            if (slot.side == TimeTickerService.Side.LEFT) {
                                                refreshTimeViews(slot.side, oldDuration[0]);
                                            } else if (slot.side == TimeTickerService.Side.RIGHT) {
                                                refreshTimeViews(slot.side, oldDuration[1]);
                                            }

                                            currentDurations = oldDuration[0] + "#" + oldDuration[1];
                                            rec.lrDuration = currentDurations;

                                            String[] tempDurations = currentDurations.split("#");
                                            // This adds both side totals to startTime. For
                                            // example, a startTime of T plus "60000#30000" gives
                                            // T+90000, which is passed to checkTimeLimit.
                                            long usedTime = startTime + Long.parseLong(tempDurations[0]) + Long.parseLong(tempDurations[1]);
                                            checkTimeLimit(usedTime);
                                        }
                                    });
                                }
                            };

                            // The listener is registered last, once the labels and totals have
                            // been set up.
                            binder.registerSlot(recordId, true, listener);
                            updateRecordView(rec.type);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName i_component) {}
                };

                bindService(new Intent(RecordEditAct.this, TimeTickerService.class), connection, Context.BIND_AUTO_CREATE);
            }
        });

        // The right button waits for its own layout pass, but it reuses the drawables built by the
        // left listener. If the right pass ran first, both entries would still be null at this
        // point.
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

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the tap only cleared focus from the note field, it is consumed and no timer
                // state changes.
                if (clearNoteFocus()) {
                    return;
                }

                switch (view.getId()) {
                    case R.id.leftTimerBtn:
                    case R.id.rightTimerBtn:
                        // The first timer tap switches from the done or flow view back to the
                        // timer layout. It stops the time receiver and restarts startTime, endTime
                        // and rec.endTime from now.
                        if (findViewById(R.id.rightLayout).getVisibility() == View.INVISIBLE) {
                            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
                            findViewById(R.id.rightLayoutFlow).setVisibility(View.GONE);
                            unregisterTimeReceiver();

                            rec.endTime = endTime = startTime = System.currentTimeMillis();
                            ((TextView)findViewById(R.id.dateAndTimeI)).setText(CommonUtils.formatDateTime(RecordEditAct.this, startTime));
                        }

                        if (stopButton.getVisibility() == View.INVISIBLE) {
                            stopButton.setVisibility(View.VISIBLE);
                        }

                        // A tap before the service connects only changes the layout. No timer
                        // state or preference is written until tickerService is set.
                        if (tickerService != null) {
                            // This persists the record type as in progress so it can be found
                            // again. The Stop dialog removes it.
                            goingRecordTypes.add(getString(recordType));
                            PreferenceStore.getInstance().putStringSet("GOING_RECORD_TYPE", goingRecordTypes);

                            if (view.getId() == R.id.leftTimerBtn) {
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType)
                                                + ".LeftTicker");
                                Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_LeftTicker");

                                // Tapping the active side switches between pause and resume. While
                                // paused, pauseTime holds the pause moment, and it is reset to
                                // "-1" on resume.
                                if (tickerService.isSlotEnabled(recordId, TimeTickerService.Side.LEFT)) {
                                    rec.pauseTime = String.valueOf(System.currentTimeMillis());
                                    tickerService.disableSlot(recordId, TimeTickerService.Side.LEFT);
                                    leftButton.setText(getResources().getString(R.string.record_resume));
                                    leftButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableSelected[0], drawableNormal[0]));
                                } else {
                                    rec.pauseTime = "-1";
                                    tickerService.enableSlot(recordId, TimeTickerService.Side.LEFT);
                                    leftButton.setText(getResources().getString(R.string.record_pause));
                                    leftButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableSelected[0], drawableNormal[0]));
                                }

                                // Only one side runs at a time. Choosing the left side always
                                // disables the right slot and resets its label and background.
                                rec.unitSide = 0;
                                tickerService.disableSlot(recordId, TimeTickerService.Side.RIGHT);
                                rightButton.setText(getResources().getString(R.string.record_ticker_right));
                                rightButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableNormal[0], drawableSelected[0]));

                                saveLastNursingSide(0);

                                updateRecordView(CommonUtils.RecordType.RECORD_NURSING);
                                saveRecordDeferred();
                            } else {
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType)
                                                + ".RightTicker");
                                Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RightTicker");

                                // On the right branch, unitSide is set before the pause or resume
                                // toggle, while the left branch sets it afterwards. Either way,
                                // the next tick charges time to the chosen side.
                                rec.unitSide = 1;
                                if (tickerService.isSlotEnabled(recordId, TimeTickerService.Side.RIGHT)) {
                                    rec.pauseTime = String.valueOf(System.currentTimeMillis());
                                    tickerService.disableSlot(recordId, TimeTickerService.Side.RIGHT);
                                    rightButton.setText(getResources().getString(R.string.record_resume));
                                    rightButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableSelected[0], drawableNormal[0]));
                                } else {
                                    rec.pauseTime = "-1";
                                    tickerService.enableSlot(recordId, TimeTickerService.Side.RIGHT);
                                    rightButton.setText(getResources().getString(R.string.record_pause));
                                    rightButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableSelected[0], drawableNormal[0]));
                                }
                                tickerService.disableSlot(recordId, TimeTickerService.Side.LEFT);
                                leftButton.setText(getResources().getString(R.string.record_ticker_left));
                                leftButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(drawableNormal[0], drawableSelected[0]));

                                saveLastNursingSide(1);

                                updateRecordView(CommonUtils.RecordType.RECORD_NURSING);
                                saveRecordDeferred();
                            }
                        }
                        break;

                    case R.id.stop:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType)
                                        + ".Stop.Pop");
                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Stop_Pop");

                        // This uses a one-element holder so the item listeners can cancel the
                        // dialog, which is only assigned after showIosListDialog returns.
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

                                                // Stopping removes the type from the in-progress
                                                // set, then shows the done layout and saves.
                                                goingRecordTypes.remove(getString(recordType));
                                                PreferenceStore.getInstance().putStringSet("GOING_RECORD_TYPE", goingRecordTypes);

                                                showDoneLayout();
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

}
