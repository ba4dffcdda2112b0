package com.lorsalix.mamamia.act.record;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.util.ThemeDrawables;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIRadioGroup;
import java.util.HashSet;
import java.util.Set;

public class RecordEditAct extends ImageChooserAct {

    public static final String PUMPING_TICKER_PAUSED_KEY = "PUMPING_TICKER_PAUSED";

    private TimeTickerService tickerService;
    private ServiceConnection serviceConnection;
    private long startTime;

    private String       recordId;
    private CommonUtils.Record  recordData;
    private int          recordType;
    private boolean      isNewRecord;
    private boolean      endTickRequested;
    private boolean      dirty = false;

    private Set<String> mGoingRecordTypes = PreferenceStore.getInstance().getStringSet("GOING_RECORD_TYPE", new HashSet<String>());

    private void setupCenterTimer()
    {
        // 初始化数据
        final long[] costTime = {0};

        // For an existing record the elapsed time is counted from its saved start; a new record
        // shows zero until the ticker starts.
        if(!isNewRecord){
            costTime[0] = System.currentTimeMillis() - recordData.startTime;
        }

        final TextView timeView1 = (TextView) findViewById(R.id.cenTime1);
        final TextView timeView2 = (TextView) findViewById(R.id.cenTime2);
        final TextView timeView3 = (TextView) findViewById(R.id.cenTime3);

        final Button timerButton = (Button) findViewById(R.id.timerBtn);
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
        // The shape's corner radius is half the button height, which is only known after layout;
        // the listener removes itself so drawables and the service binding happen once.
        timerButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older releases only have
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16) {
                    timerButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    timerButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Both drawables share the border colour and differ only in fill, so disableBg is
                // outlined and enableBg is filled with the theme colour.
                disableBg[0] = ThemeDrawables.buildSolidShape(2, timerButton.getHeight() / 2, specialBgColor, Color.TRANSPARENT);
                enableBg[0]  = ThemeDrawables.buildSolidShape(2, timerButton.getHeight() / 2, specialBgColor, specialFgColor);
                timerButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(enableBg[0], disableBg[0]));

                // 绑定slot
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // A slot is registered for an empty recordId (a new record) or an
                        // unfinished record; a finished record never gets a ticker listener.
                        if(TextUtils.isEmpty(recordId)
                                || !recordData.isDone){
                            // 如果还在进行中 就注册
                            TimeTickerService.TimeTickerBinder timeTickerBinder =
                                    (TimeTickerService.TimeTickerBinder) service;
                            tickerService = timeTickerBinder.getService();

                            // The slot state restored here comes from the service, so the button
                            // reflects a timer that kept running while the screen was closed.
                            TimeTickerService.Side side = tickerService.getSlotSide(recordId);
                            if (side == TimeTickerService.Side.CENTRAL) {
                                // Only the first slot of the record is checked for whether the
                                // timer is running.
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
                                    // Slot callbacks are handed to postTask before the TextViews
                                    // are touched.
                                    postTask(new CommonUtils.Callback() {
                                        @Override
                                        public void onResult() {
                                            switch (slotState.side) {
                                                case CENTRAL:
                                                    long currentTimeMillis = System.currentTimeMillis();
                                                    // The label shows the time since startTime, which
                                                    // the first button press sets to the current time.
                                                    String[] timeUIAdapt = splitTimeParts(currentTimeMillis - startTime);
                                                    timeView1.setText(timeUIAdapt[0]);
                                                    timeView2.setText(timeUIAdapt[1]);
                                                    timeView3.setText(timeUIAdapt[2]);

                                                    // The limit check is given the same timestamp as the
                                                    // display so both use one reading.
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

                bindService(new Intent(RecordEditAct.this, TimeTickerService.class),
                        serviceConnection, Context.BIND_AUTO_CREATE);
            }
        });

        // 点击事件
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that only clears focus from the note field is consumed and does not toggle
                // the timer.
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
                            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
                            // 右边viewFlow
                            findViewById(R.id.rightLayoutFlow).setVisibility(View.GONE);

                            // 解注册时间变化监听器
                            unregisterTimeReceiver();

                            startTime = System.currentTimeMillis();
                            ((TextView) findViewById(R.id.dateAndTimeI)).setText(
                                    CommonUtils.formatDateTime(RecordEditAct.this, startTime));
                        }



                        // Taps before the service connects do nothing beyond the layout change
                        // above.
                        if (tickerService != null) {
                            // Stopping a running timer asks for confirmation; starting one does
                            // not.
                            if (tickerService.isSlotEnabled(recordId, TimeTickerService.Side.CENTRAL)) {
                                // The dialog is held in an array so its own item listeners can
                                // cancel it.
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

                                                        // The running record types are kept as string
                                                        // resources of recordType in preferences, removed on
                                                        // stop and added on start, and the whole set is
                                                        // written back each time.
                                                        mGoingRecordTypes.remove(getString(recordType));
                                                        PreferenceStore.getInstance().putStringSet("GOING_RECORD_TYPE", mGoingRecordTypes);

                                                        // 停止计时 界面优化
                                                        showDoneLayout();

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
                                // The type is marked as running before the slot is enabled.
                                mGoingRecordTypes.add(getString(recordType));
                                PreferenceStore.getInstance().putStringSet("GOING_RECORD_TYPE", mGoingRecordTypes);

                                tickerService.enableSlot(recordId, TimeTickerService.Side.CENTRAL);
                                timerButton.setText(getResources().getString(R.string.record_stop));
                                timerButton.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(disableBg[0], enableBg[0]));

                                // Both start and stop save through saveRecordDeferred after the UI
                                // has been updated.
                                saveRecordDeferred();
                            }
                        }
                        break;
                }
            }
        });
    }

    private void updateRadioMargins() {
        // Unchecked buttons get a 3dp margin on every side; the checked one gets none.
        UIRadioGroup radioGroup = (UIRadioGroup) findViewById(R.id.radioGroup);
        // A 3dp inset is converted to pixels for the current screen density.
        int insetPx = CommonUtils.dpToPx(this, 3.0f);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View childView = radioGroup.getChildAt(i);
            // Only RadioButton children are adjusted; other children of the group are left as they
            // are.
            if (childView instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) childView;
                RadioGroup.LayoutParams layoutParams = (RadioGroup.LayoutParams) radioButton.getLayoutParams();
                if (!radioButton.isChecked()) {
                    layoutParams.setMargins(insetPx, insetPx, insetPx, insetPx);
                } else {
                    layoutParams.setMargins(0, 0, 0, 0);
                }
                // Setting the layout params again is what makes the changed margins take effect.
                radioButton.setLayoutParams(layoutParams);
            }
        }
    }
}
