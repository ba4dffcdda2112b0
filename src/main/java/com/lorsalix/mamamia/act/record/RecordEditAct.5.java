package com.lorsalix.mamamia.act.record;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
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
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.MeasureUtils;
import com.lorsalix.mamamia.util.ThemeDrawables;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RecordEditAct extends ImageChooserAct {
    public static final String PUMPING_TICKER_PAUSED_KEY    = "PUMPING_TICKER_PAUSED";
    public static final String NURSING_TICKER_PAUSED_KEY    = "NURSING_TICKER_PAUSED";

    private Set<String>         goingRecordTypes = PreferenceStore.getInstance().getStringSet("GOING_RECORD_TYPE",new HashSet<String>());

    private String              recordId;
    private int                 recordType;
    private CommonUtils.Record  recordData;
    private boolean             isNewRecord;
    private TimeTickerService   tickerService;
    private long                startTime;
    private long                endTime=-1;

    private static byte         pickTarget;
    private String              currentDurations    = "0#0";
    private String              amounts             = "0#0";

    private ServiceConnection   serviceConnection;

    // Restores the left/right pumping timers and wires the ticker, stop and amount controls.
    private void restoreTimerState()
    {
        final float defaultAmount = 50.0F;

        String[]    slotValueStr;
        long[]      durations   = { 0, 0 };
        float[]     fvals       = { 0, 0 };
        long        nowTime= System.currentTimeMillis();

        if( !isNewRecord )
        {
            // A pauseTime of "-1" marks a timer that was still running when the record was last
            // saved. Any other value means it was paused, so no time is added for the gap.
            int     state = recordData.pauseTime.equals("-1") ? 0 : 1;

            slotValueStr = recordData.lrDuration.split("#");
            durations[0] = Long.valueOf( slotValueStr[0] );
            durations[1] = Long.valueOf( slotValueStr[1] );

            // This is the time since the record was last written. It is credited only to the
            // active side, and only when the timer was running. Example: endTime 10:00:00, now
            // 10:00:30, unitSide 0, lrDuration "60000#0" becomes "90000#0".
            long addition   = nowTime-(long)recordData.endTime ;
            if( state==0 )
            {
                if( recordData.unitSide==0 )    durations[0]    += addition;
                else                            durations[1]    += addition;
            }

            // This stores the catch-up total back into the record as well as the working copy. A
            // later save then starts from the updated durations rather than the stale ones.
            currentDurations= recordData.lrDuration = durations[0] + "#" + durations[1];

            // Older records may hold a single total in value and no per-side split. This moves
            // that total onto the side in unitSide, so the left/right labels show it. Example:
            // value 80 on side 1 gives "0#80".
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

        slotValueStr    = amounts.split( "#" );
        fvals[0]    = Float.parseFloat( slotValueStr[0] );
        fvals[1]    = Float.parseFloat( slotValueStr[1] );

        // endTime becomes the reference point for the next tick's elapsed time. It must be set
        // after the catch-up above, or that gap would be counted twice.
        recordData.endTime = nowTime;
        setRecordType( CommonUtils.RecordType.RECORD_PUMPING );

        final Button    leftBtn = (Button)findViewById(R.id.leftTimerBtn);
        final Button    rightBtn= (Button)findViewById(R.id.rightTimerBtn);
        final TextView  fl      = (TextView)findViewById( R.id.left_fl_value );
        final TextView  fr      = (TextView)findViewById( R.id.right_fl_value );

        fl.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(),0));
        fr.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(),0));
        fl.setText( getResources().getString(R.string.record_ticker_left) + " " + MeasureUtils.formatRecordValue(this,recordData.type,fvals[0]) );
        fr.setText( getResources().getString(R.string.record_ticker_right) + " " + MeasureUtils.formatRecordValue(this,recordData.type,fvals[1]) );

        int     themeId     = PreferenceStore.getInstance().getInt("THEME_ID",R.style.AppThemePurple);
        TypedArray a        = obtainStyledAttributes(themeId, new int[] {R.attr.btnBgColorSpecial, R.attr.themeColor });
        final int   bgColor = a.getColor( 0, 0 );
        final int   fgColor = a.getColor( 1, 0 );
        // These are single-element arrays so the layout callback can fill them and the click and
        // service callbacks can read them later. A pause or resume before the left button's first
        // layout would read them as null.
        final Drawable[]    bgFgSolid = new Drawable[1];
        final Drawable[]    fgBgSolid = new Drawable[1];
        a.recycle();
        rightBtn.setTextColor( bgColor );
        leftBtn.setTextColor( bgColor );

        final Button  stopBtn= (Button)findViewById(R.id.stop);
        stopBtn.setVisibility(View.INVISIBLE);
        stopBtn.setTextColor(bgColor);
        stopBtn.setBackgroundDrawable(new ColorDrawable(0));

        // Shape corner radii depend on the measured button height. The drawables, the service
        // binding and the ticker registration are therefore all delayed until the first layout
        // pass.
        leftBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener is removed on the first call so the shapes are built and the
                // service is bound only once, even though layout passes repeat.
                if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN )
                    leftBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    leftBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                bgFgSolid[0] = ThemeDrawables.buildSolidShape(2, leftBtn.getHeight() / 2, bgColor,0);
                fgBgSolid[0] = ThemeDrawables.buildSolidShape(2, leftBtn.getHeight() / 2, bgColor,fgColor);
                leftBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(fgBgSolid[0], bgFgSolid[0]));

                serviceConnection= new ServiceConnection()
                {
                    @Override
                    public void onServiceConnected( ComponentName name, IBinder service )
                    {
                        // A finished record that already has an id is not reattached to the
                        // ticker. Its durations stay as loaded and no listener is registered.
                        if( !TextUtils.isEmpty( recordId ) && recordData.isDone  )
                            return;

                        TimeTickerService.TimeTickerBinder binder= (TimeTickerService.TimeTickerBinder)service;
                        tickerService= binder.getService();

                        // The service reports which side, if any, already has a slot for this
                        // record. The button text and the stop button are restored from that state
                        // instead of from the record.
                        TimeTickerService.Side  slotSide= tickerService.getSlotSide(recordId);
                        if( slotSide==TimeTickerService.Side.LEFT )
                        {
                            stopBtn.setVisibility(View.VISIBLE);

                            ArrayList<TimeTickerService.SlotState> list=tickerService.getSlots(recordId);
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

                        refreshTimeViews( TimeTickerService.Side.LEFT, durations[0] );
                        refreshTimeViews( TimeTickerService.Side.RIGHT, durations[1] );

                        TimeTickerService.SlotListener  listener;
                        listener= new TimeTickerService.SlotListener()
                        {
                            @Override
                            public void onSlotSelected(final  TimeTickerService.SlotState state)
                            {
                                // Ticks are delivered by the service. The update is posted so that
                                // durations, endTime and the views are changed through postTask.
                                postTask(new CommonUtils.Callback()
                                {
                                    @Override
                                    public void onResult()
                                    {
                                        long    now     = System.currentTimeMillis();
                                        // Each tick adds only the time since the previous tick or
                                        // save to the side in unitSide, then moves endTime
                                        // forward. The total therefore grows by the real elapsed
                                        // time no matter how often ticks arrive.
                                        long    duration= now - recordData.endTime;
                                        if( recordData.unitSide==0 )    durations[0] += duration;
                                        else                            durations[1] += duration;

                                        recordData.endTime = now;
                                        endTime = now;

                                        if( state.side==TimeTickerService.Side.LEFT )
                                        {
                                            refreshTimeViews(state.side, durations[0]);
                                        }
                                        else if( state.side==TimeTickerService.Side.RIGHT )
                                        {
                                            refreshTimeViews(state.side, durations[1]);
                                        }

                                        // This keeps lrDuration in the same "left#right"
                                        // millisecond format that restoreTimerState parses on the
                                        // next open.
                                        currentDurations = recordData.lrDuration = durations[0] + "#" + durations[1];
                                        String[]    slotValueStr= currentDurations.split("#");
                                        checkTimeLimit(startTime+Long.parseLong(slotValueStr[0])+Long.parseLong(slotValueStr[1]));
                                    }
                                });
                            }
                        };

                        // The listener is registered under recordId, so slots and ticks are keyed
                        // per record.
                        binder.registerSlot( recordId, true, listener );

                        checkTimeLimit(recordData.type);
                    }

                    @Override
                    public void onServiceDisconnected( ComponentName name )
                    {

                    }
                };

                Intent intent = new Intent(RecordEditAct.this, TimeTickerService.class);
                bindService( intent, serviceConnection, BIND_AUTO_CREATE );
            }
        });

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

        View.OnClickListener listener= new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if( clearNoteFocus() )
                    return;

                switch( v.getId() )
                {
                    case R.id.rightTimerBtn:
                    case R.id.leftTimerBtn:

                        // The first timer press on a record whose input area is still hidden
                        // switches to the timer layout and drops the time receiver. It also resets
                        // start, end and the reference time to now, so time before the press is
                        // not counted.
                        if( findViewById( R.id.rightLayout ).getVisibility()== View.INVISIBLE )
                        {
                            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
                            findViewById(R.id.rightLayoutFlow).setVisibility(View.GONE);
                            unregisterTimeReceiver();
                            recordData.endTime= endTime =  startTime= System.currentTimeMillis();
                            TextView dateAndTime= (TextView)findViewById(R.id.dateAndTimeI);
                            dateAndTime.setText( CommonUtils.formatDateTime(RecordEditAct.this,startTime) );
                        }

                        if( stopBtn.getVisibility() == View.INVISIBLE )
                            stopBtn.setVisibility(View.VISIBLE);

                        // Until the service is connected, a press only changes the layout. No slot
                        // is toggled and nothing is saved.
                        if( tickerService != null )
                        {
                            // The record type's string is kept in a persisted set of records whose
                            // timer is running. Stop removes it again.
                            goingRecordTypes.add(getString(recordType));
                            PreferenceStore.getInstance().putStringSet("GOING_RECORD_TYPE",goingRecordTypes);

                            if( v.getId()==R.id.leftTimerBtn )
                            {
                                //奶量 左侧定时器
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".LeftTicker");
                                Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_LeftTicker");

                                // Pausing stores the pause moment, and resuming stores "-1".
                                // restoreTimerState reads this to decide whether to add the time
                                // the screen was closed.
                                if (tickerService.isSlotEnabled(recordId, TimeTickerService.Side.LEFT)) {
                                    recordData.pauseTime = String.valueOf(System.currentTimeMillis());
                                    tickerService.disableSlot(recordId, TimeTickerService.Side.LEFT);
                                    leftBtn.setText(getResources().getString(R.string.record_resume));
                                    leftBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(bgFgSolid[0], fgBgSolid[0]));
                                } else {
                                    recordData.pauseTime = "-1";
                                    tickerService.enableSlot(recordId, TimeTickerService.Side.LEFT);
                                    leftBtn.setText(getResources().getString(R.string.record_pause));
                                    leftBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(bgFgSolid[0], fgBgSolid[0]));
                                }

                                // unitSide decides which side later ticks and the reopen catch-up
                                // credit time to.
                                recordData.unitSide = 0;
                                float leftAmount = Float.valueOf(amounts.split("#")[0]);
                                float rightAmount = Float.valueOf(amounts.split("#")[1]);
                                // A side with no amount yet is given the default of 50. The total
                                // stays the sum of both sides. Example: right 30 gives "50.0#30.0"
                                // and a value of 80.
                                if (leftAmount == 0) {
                                    amounts = defaultAmount + "#" + rightAmount;
                                    recordData.lrValue = amounts;
                                    recordData.value = defaultAmount + rightAmount;
                                    fl.setText(getResources().getString(R.string.record_ticker_left) + " " + MeasureUtils.formatRecordValue(RecordEditAct.this, recordData.type, defaultAmount));
                                }
                                // Only one side runs at a time. Starting or toggling the left side
                                // always disables the right slot and resets its label.
                                tickerService.disableSlot(recordId, TimeTickerService.Side.RIGHT);
                                rightBtn.setText(getResources().getString(R.string.record_ticker_right));
                                rightBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(fgBgSolid[0], bgFgSolid[0]));

                                saveLastPumpingSide(0);
                                setRecordType( CommonUtils.RecordType.RECORD_PUMPING );
                                saveRecordDeferred();
                            }
                            else
                            {
                                //奶量 右侧定时器
                                AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".RightTicker");
                                Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RightTicker");

                                // Here unitSide is set before the toggle, while the left branch
                                // sets it after. Both end with the same value before saving.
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
                                if (rightAmount == 0) {
                                    amounts = leftAmount + "#" + defaultAmount;
                                    recordData.lrValue = amounts;
                                    recordData.value = defaultAmount + leftAmount;
                                    fr.setText(getResources().getString(R.string.record_ticker_right) + " " + MeasureUtils.formatRecordValue(RecordEditAct.this, recordData.type, defaultAmount));
                                }
                                // This mirrors the left branch: the right side being active always
                                // disables the left slot.
                                tickerService.disableSlot(recordId, TimeTickerService.Side.LEFT);
                                leftBtn.setText(getResources().getString(R.string.record_ticker_left));
                                leftBtn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(fgBgSolid[0], bgFgSolid[0]));

                                saveLastPumpingSide(1);
                                setRecordType( CommonUtils.RecordType.RECORD_PUMPING );
                                saveRecordDeferred();
                            }
                        }
                        break;
                    case R.id.stop:
                        //奶量 停止按钮
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct."+ CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Stop.Pop" );
                        Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Stop_Pop");
                        // The dialog is held in an array so its own item listeners can cancel it
                        // once it has been created.
                        final Dialog[] dialogs = new Dialog[1];
                        dialogs[0] = AppDialogs.showIosListDialog(RecordEditAct.this, new int[][]{{R.string.record_stop}, {R.string.cancel}},
                                new AdapterView.OnItemClickListener[]{new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Stop.Pop.Stop" );

                                        dialogs[0].cancel();

                                        // Stopping removes this type from the running set before
                                        // the done layout is shown and the record is saved.
                                        goingRecordTypes.remove(getString(recordType));
                                        PreferenceStore.getInstance().putStringSet("GOING_RECORD_TYPE",goingRecordTypes);

                                        showDoneLayout();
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
                    case R.id.left_fl_value:
                    case R.id.right_fl_value:

                        float value=0;
                        if( v.getId()==R.id.left_fl_value )
                        {
                            // pickTarget records which side opened the picker. This lets the
                            // over-limit path reopen the same side. It is static, so it is shared
                            // by all instances.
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

                        // Amounts are kept in millilitres. The picker starts from the ounce value,
                        // rounded to one decimal, when the liquid unit preference is OZ.
                        MeasureUtils.LiquidFoodUnit     unit    = MeasureUtils.liquidUnitFromId( PreferenceStore.getInstance().getInt("KEY_LIQUID_FOOD_MEAS",0) );
                        if( unit== MeasureUtils.LiquidFoodUnit.OZ )
                        {
                            DecimalFormat format= CommonUtils.createDecimalFormatForDigits(1);
                            value=Float.valueOf( format.format(MeasureUtils.mlToOz(value)) );
                        }

                        AppDialogs.showLiquidPicker(RecordEditAct.this, unit, value, "UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType)+ ".Value.Pop.", recordType, new UIPickerView.OnFloatPickedListener()
                        {
                            @Override
                            public void onFloatPicked(float value)
                            {
                                DecimalFormat   format  = CommonUtils.createDecimalFormatForDigits(1);
                                String          temp    = format.format( value );
                                // The picked value is rounded to one decimal and a trailing ".0"
                                // is dropped before it is compared with the chart maximum.
                                float roundedValue= Float.parseFloat( temp.replace(".0","") );

                                float maxValue = MeasureUtils.getChartMax(recordType);
                                // A value above the maximum shows the limit toast and reopens the
                                // picker for the same side, and nothing is stored.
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

                                // v is the view captured from the click that opened this picker,
                                // so the side chosen here matches that click.
                                switch( v.getId() )
                                {
                                    case R.id.left_fl_value:
                                        float right= Float.parseFloat( amounts.split("#")[1] );
                                        // Only the picked side changes. The other side is read
                                        // back from amounts, and value stays the sum of both.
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

                                // Every accepted pick is saved, whether or not a timer is running.
                                saveRecordDeferred();
                            }
                        } );
                        break;
                    default:;
                }
            }
        };

        leftBtn.setOnClickListener( listener );
        rightBtn.setOnClickListener( listener );
        stopBtn.setOnClickListener( listener );
        fl.setOnClickListener( listener );
        fr.setOnClickListener( listener );
    }

}
