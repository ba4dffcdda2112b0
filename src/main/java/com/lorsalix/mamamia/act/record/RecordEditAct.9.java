package com.lorsalix.mamamia.act.record;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.broadcast.BroadcastUtil;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.MeasureUtils;
import com.lorsalix.mamamia.util.ThemeDrawables;

public class RecordEditAct

        extends ImageChooserAct

{

    public static final String  NURSING_TICKER_PAUSED_KEY = "NURSING_TICKER_PAUSED";

    private int                 recordType              ;
    private String              recordId                ;
    private CommonUtils.Record  recordData              ;
    private CommonUtils.Record  recordCopy              ;
    private CommonUtils.Baby    baby                    ;
    private String              recordTag               ;
    private String              tickerRecordId          ;

    private long                startTime               ;
    private long                endTime                 = -1L;

    // Left and right durations in milliseconds, stored as "left#right"
    private String              currentDurations        = "0#0";


    private TimeTickerService   tickerService           ;


    private BroadcastUtil       broadcastReceiver       ;


    public static final float DEFAULT_MEASURE = 50.0f;

    // Widens the time range so it can hold the summed durations; once the end reaches now, the start moves back
    private void fitRangeToDurations(int leftDuration, int rightDuration) {
        // Both durations are in milliseconds; integer division drops any partial minute, so 90000
        // ms counts as 1.
        long durationMinutes = (leftDuration + rightDuration) / 60000;
        long rangeMinutes = endTime / 60000 - startTime / 60000;
        if (rangeMinutes < durationMinutes) {
            long missingMinutes = durationMinutes - rangeMinutes;
            long now = System.currentTimeMillis();
            long minutesUntilNow = now / 60000 - endTime / 60000;
            // The end only moves forward up to the current minute, so the range never ends after
            // now.
            if (missingMinutes <= minutesUntilNow) {
                endTime = 60000 * missingMinutes + endTime;
                ((TextView) findViewById(R.id.dateAndTimeII)).setText(CommonUtils.formatDateTime(this, endTime));
            } else {
                // When now is not past the end minute, the end stays put and the start absorbs the
                // whole gap.
                if (minutesUntilNow > 0L) {
                    endTime = now;
                    ((TextView) findViewById(R.id.dateAndTimeII)).setText(CommonUtils.formatDateTime(this, now));
                }
                // Whatever the end could not absorb is taken off the start, in whole minutes.
                startTime -= 60000 * (missingMinutes - minutesUntilNow);
                ((TextView) findViewById(R.id.dateAndTimeI)).setText(CommonUtils.formatDateTime(this, startTime));
            }
        }
    }

    // Shrinks the durations, the active side first, so they fit in the time range
    private void trimDurationsToRange(long start, long end) {
        // Range and durations are both truncated to whole minutes before comparing, matching
        // fitRangeToDurations.
        long rangeMinutes = end / 60000L - start / 60000L;
        // currentDurations must hold exactly two '#'-separated millisecond longs, or the parse
        // throws.
        String[] parts = currentDurations.split("#");
        long leftDuration = Long.parseLong(parts[0]);
        long rightDuration = Long.parseLong(parts[1]);
        if (rangeMinutes < (leftDuration + rightDuration) / 60000L) {
            long excessMinutes = (leftDuration + rightDuration) / 60000L - rangeMinutes;
            // For a side value other than 0 or 1, neither duration is trimmed, but the values are
            // still written back and shown below.
            if (recordData.side == 0) {
                // The whole excess fits in the left side, so only the left side shrinks.
                if (excessMinutes <= leftDuration / 60000L) {
                    leftDuration -= excessMinutes * 60000L;
                } else {
                    // The left side is emptied and the rest comes off the right side, never going
                    // below 0.
                    rightDuration = rightDuration - (excessMinutes - leftDuration / 60000L) * 60000L < 0L ? 0L
                            : rightDuration - (excessMinutes - leftDuration / 60000L) * 60000L;
                    leftDuration = 0L;
                }
            } else if (recordData.side == 1) {
                if (excessMinutes <= rightDuration / 60000L) {
                    rightDuration -= excessMinutes * 60000L;
                } else {
                    leftDuration = leftDuration - (excessMinutes - rightDuration / 60000L) * 60000L < 0L ? 0L
                            : leftDuration - (excessMinutes - rightDuration / 60000L) * 60000L;
                    rightDuration = 0L;
                }
            }
            // The field and the record are kept equal so later reads of either see the trimmed
            // values.
            currentDurations = recordData.durations = leftDuration + "#" + rightDuration;
            TextView leftText = (TextView) findViewById(R.id.done_left_fl_text);
            TextView rightText = (TextView) findViewById(R.id.done_right_fl_text);
            TextView sumText = (TextView) findViewById(R.id.done_time_sum);
            // The shown minutes are truncated, so a side under one minute shows 0.
            int leftMinutes = (int) (leftDuration / 60000L);
            int rightMinutes = (int) (rightDuration / 60000L);
            // More than 1 minute takes the plural unit, exactly 1 the singular, and 0 the
            // less-than-a-minute unit.
            String leftUnit = leftMinutes > 1 ? getResources().getString(R.string.time_plural_minute)
                    : leftMinutes == 1 ? getResources().getString(R.string.time_minute)
                    : getResources().getString(R.string.time_minute_less);
            String rightUnit = rightMinutes > 1 ? getResources().getString(R.string.time_plural_minute)
                    : rightMinutes == 1 ? getResources().getString(R.string.time_minute)
                    : getResources().getString(R.string.time_minute_less);
            String sumUnit = leftMinutes + rightMinutes > 1 ? getResources().getString(R.string.time_plural_minute)
                    : leftMinutes + rightMinutes == 1 ? getResources().getString(R.string.time_minute)
                    : getResources().getString(R.string.time_minute_less);
            // A zero count is shown as an empty number, so only the less-than-a-minute unit
            // appears.
            leftText.setText(String.format(getString(R.string.record_use_time_fmt), leftMinutes == 0 ? "" : String.valueOf(leftMinutes), leftUnit));
            rightText.setText(String.format(getString(R.string.record_use_time_fmt), rightMinutes == 0 ? "" : String.valueOf(rightMinutes), rightUnit));
            sumText.setText(String.format(getString(R.string.record_use_time_fmt),
                    leftMinutes + rightMinutes == 0 ? "" : String.valueOf(leftMinutes + rightMinutes), sumUnit));
        }
    }

    private void prepareTimerViews() {}

    /**
     * Stops the running ticker, records which side was active, swaps in the finished layout for
     * the record type and stamps the end time as now.
     */
    private void finishTiming() {
        if (tickerService != null) {
            // Only nursing and pumping track a side: LEFT maps to 0, RIGHT to 1, and anything else
            // to -1.
            if (recordData.type == CommonUtils.RecordType.RECORD_NURSING || recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
                int side;
                // A non-empty tickerRecordId takes precedence over recordData.id as the ticker
                // key, both for reading the side and for stopping.
                if (!TextUtils.isEmpty(tickerRecordId)) {
                    switch (tickerService.getSide(tickerRecordId)) {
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
                    switch (tickerService.getSide(recordData.id)) {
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
                // The side has to be read before stop is called below, while the ticker for this
                // id is still held.
                recordData.side = side;
            }
            if (!TextUtils.isEmpty(tickerRecordId)) {
                tickerService.stop(tickerRecordId);
            } else {
                tickerService.stop(recordData.id);
            }
        }
        // Later calls then key the ticker by this record's id.
        tickerRecordId = recordData.id;
        // The right layout is shown and its flow variant hidden only when the right layout was
        // INVISIBLE, and not when it was GONE.
        if (findViewById(R.id.rightLayout).getVisibility() == View.INVISIBLE) {
            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.rightLayoutFlow).setVisibility(View.GONE);
        }
        FrameLayout layout = (FrameLayout) findViewById(R.id.contentLayout);
        layout.removeAllViews();
        View view;
        switch (recordType) {
            case R.string.record_activity:
                view = LayoutInflater.from(this).inflate(R.layout.layout_edit_record_timer_normal_tag_done, null);
                break;
            case R.string.record_nursing:
                view = LayoutInflater.from(this).inflate(R.layout.layout_edit_record_timer_side_nursing_done, null);
                break;
            case R.string.record_pumping:
                view = LayoutInflater.from(this).inflate(R.layout.layout_edit_record_timer_side_pumping_done, null);
                break;
            case R.string.record_sleep:
                view = LayoutInflater.from(this).inflate(R.layout.layout_edit_record_timer_normal_done, null);
                break;
            // Types without a finished layout leave the content empty, and the record is not
            // marked finished.
            default:
                view = null;
                break;
        }
        if (view != null) {
            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            layout.addView(view);
            recordData.finished = true;
            // The field and the record share the same end timestamp, taken once.
            recordData.endTime = endTime = System.currentTimeMillis();
            recordData.tag = recordTag;
            // Content is refreshed only after finished, endTime and tag are set, so it renders the
            // completed record.
            refreshContent();
        }
    }

    private void setupHeightValue() {
        MeasureUtils.HeightUnit meas = MeasureUtils.heightUnitFromId(PreferenceStore.getInstance().getInt("KEY_HEIGHT_MEAS", 0));

        // A value of -1 means no value has been set yet; it is replaced with the default of 50.
        // The one-element array lets the listeners below update the value they start from.
        final float[] amount = new float[]{recordData.value == -1f ? DEFAULT_MEASURE : recordData.value};
        // recordData and recordCopy both receive the default, so the two stay equal until the user
        // picks a value.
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
                    // A click that only clears note focus does not open the picker.
                    if (clearNoteFocus()) {
                        return;
                    }

                    // Report SA
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Value.Pop");
                    Analytics.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Value_Pop");

                    // The stored amount is in centimetres; for INCH it is converted and rounded to
                    // one decimal before it seeds the picker.
                    float displayAmount = meas == MeasureUtils.HeightUnit.INCH ? Float.valueOf(CommonUtils.createDecimalFormatForDigits(1).format(MeasureUtils.cmToInch(amount[0]))) : amount[0];

                    AppDialogs.showHeightPicker(RecordEditAct.this, meas, displayAmount, "UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.OnFloatPickedListener() {
                        @Override
                        public void onPicked(float amountP) {
                            // The pick is rounded to one decimal and a trailing ".0" is removed
                            // before comparing with the chart maximum for this record type.
                            float amountF = Float.parseFloat(CommonUtils.createDecimalFormatForDigits(1).format(amountP).replace(".0", ""));
                            float max = MeasureUtils.getChartMax(recordType);
                            if(amountF - max > 0) {
                                // The maximum is swapped into the record only to format the alert
                                // text, then the previous value is restored.
                                float tempValue = recordData.value;
                                recordData.value = max;
                                String amount = MeasureUtils.formatRecordEntry(RecordEditAct.this, recordData);
                                Toast.makeText(RecordEditAct.this, String.format(getString(R.string.meas_unit_limit_alert), amount), Toast.LENGTH_SHORT).show();
                                recordData.value = tempValue;
                                ((ViewGroup)valueText.getParent()).getChildAt(0).performClick();
                            } else {
                                // On success, both the record and the amount used by the next
                                // picker opening take the picked value.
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
                timeText.setText(getResources().getString(R.string.record_value_name_height));
            }


        }
    }

    private void setupWeightValue() {
        MeasureUtils.WeightUnit meas = MeasureUtils.weightUnitFromId(PreferenceStore.getInstance().getInt("KEY_WEIGHT_MEAS", 0));

        // For weight the default is DEFAULT_MEASURE / 10, so an unset value becomes 5.0.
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

                    // The stored amount is in kilograms; for LBS it is converted and rounded to
                    // one decimal before it seeds the picker.
                    float displayAmount = meas == MeasureUtils.WeightUnit.LBS ? Float.valueOf(CommonUtils.createDecimalFormatForDigits(1).format(MeasureUtils.kgToLbs(amount[0]))) : amount[0];

                    AppDialogs.showWeightPicker(RecordEditAct.this, meas, displayAmount, "UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.OnFloatPickedListener() {
                        @Override
                        public void onPicked(float amountP) {
                            float amountF = Float.parseFloat(CommonUtils.createDecimalFormatForDigits(1).format(amountP).replace(".0", ""));
                            float max = MeasureUtils.getChartMax(recordType);
                            // Above the chart maximum, an alert shows the limit and the picker is
                            // reopened by clicking its row again; the record keeps its earlier
                            // value.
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
                timeText.setText(getResources().getString(R.string.record_value_name_weight));
            }
        }
    }

    private void setupCircumferenceValue() {
        MeasureUtils.CircumferenceUnit meas = MeasureUtils.circumferenceUnitFromId(PreferenceStore.getInstance().getInt("KEY_CIRCUMFERENCE_MEAS", 0));

        // For circumference an unset value of -1 defaults to 50, the same as height.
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

                    // The stored amount is in centimetres; for INCH it is converted and rounded to
                    // one decimal before it seeds the picker.
                    float displayAmount = meas == MeasureUtils.CircumferenceUnit.INCH ? Float.valueOf(CommonUtils.createDecimalFormatForDigits(1).format(MeasureUtils.cmToInch(amount[0]))) : amount[0];

                    AppDialogs.showLengthPicker(RecordEditAct.this, meas, displayAmount, "UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.OnFloatPickedListener() {
                        @Override
                        public void onPicked(float amountP) {
                            float amountF = Float.parseFloat(CommonUtils.createDecimalFormatForDigits(1).format(amountP).replace(".0", ""));
                            float max = MeasureUtils.getChartMax(recordType);
                            // Above the chart maximum, an alert shows the limit and the picker is
                            // reopened, leaving the record unchanged.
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
}
