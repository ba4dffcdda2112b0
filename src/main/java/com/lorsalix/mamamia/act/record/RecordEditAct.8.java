package com.lorsalix.mamamia.act.record;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.ImageChooserAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIRadioGroup;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import com.lorsalix.mamamia.util.AppDialogs;
import com.lorsalix.mamamia.util.MeasureUtils;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.text.DecimalFormat;

/**
 * Activity for editing one record; this part wires the left/right side selector and the per-side
 * duration and amount fields for nursing and pumping records.
 */
public class RecordEditAct extends ImageChooserAct {

    /**
     * dirty starts false; isNewRecord has no initializer and so defaults to false until set.
     */
    private boolean                     isNewRecord, dirty = false;
    private int                         recordType;
    // left and right durations in milliseconds, joined as "left#right"
    private String                      currentDurations = "0#0";
    // left and right amounts, joined as "left#right"
    private String                      amounts = "0#0";
    private CommonUtils.Baby            baby;
    private CommonUtils.Record          recordData;
    private TagAdapter                  adapter;

    /**
     * Preference key names for the paused state of the nursing and pumping tickers.
     */
    public static final String NURSING_TICKER_PAUSED_KEY = "NURSING_TICKER_PAUSED";
    public static final String PUMPING_TICKER_PAUSED_KEY = "PUMPING_TICKER_PAUSED";

    // which amount field the liquid picker edits: 1 = left, 2 = right
    private static byte pickTarget;

    /**
     * Builds the side selector and, for nursing or pumping records, the per-side duration views
     * and their pickers. Reads currentDurations and amounts, so both must hold a "left#right" pair
     * before this runs.
     */
    private void setupRecordViews() {
        UIRadioGroup radio = (UIRadioGroup)findViewById(R.id.radioGroup);

        // unitSide 0 selects the left option and 1 the right option. Any other value on a nursing
        // or pumping record falls back to left and writes 0 back into the record. Other record
        // types hide the selector but keep its space in the layout.
        if (recordData.unitSide == 0) {
            radio.check(R.id.radioI);
        } else if (recordData.unitSide == 1) {
            radio.check(R.id.radioII);
        } else if(recordData.type == CommonUtils.RecordType.RECORD_NURSING || recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
            recordData.unitSide = 0;
            radio.check(R.id.radioI);
        } else {
            radio.setVisibility(View.INVISIBLE);
        }
        // Margins are refreshed here and again after every selection, so the layout always matches
        // the checked option.
        updateRadioMargins();

        radio.setOnSelectionListener(new UIRadioGroup.OnSelectionListener() {
            @Override
            public void onSelected(int value) {
                // Each choice is logged. For nursing and pumping it is also remembered as the last
                // used side, and then it is stored on the record. Unknown ids change nothing apart
                // from the margin refresh.
                switch (value) {
                    case R.id.radioI:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Left");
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

        if (recordData.type == CommonUtils.RecordType.RECORD_NURSING) {
            final TextView tvLeft = (TextView) findViewById(R.id.done_left_fl_text);
            final TextView tvRight = (TextView) findViewById(R.id.done_right_fl_text);
            final TextView tvSum = (TextView) findViewById(R.id.done_time_sum);
            ((View) tvLeft.getParent()).setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(),
                    Color.TRANSPARENT));
            ((View) tvRight.getParent()).setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(),
                    Color.TRANSPARENT));
            // Durations are stored in milliseconds and shown in whole minutes by integer division,
            // so 150000 ms shows as 2 and anything under 60000 ms shows as 0.
            String[] dur = currentDurations.split("#");
            int left = Integer.parseInt(dur[0]) / (60 * 1000);
            int right = Integer.parseInt(dur[1]) / (60 * 1000);
            String left_unit, right_unit, sum_unit;
            // The unit text has three forms: plural above 1, singular at exactly 1, and the
            // less-than-a-minute string at 0.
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
            // The total is the sum of the already truncated minutes. For example, 90 s plus 90 s
            // gives 1 + 1 = 2, not 3.
            if(left+right > 1) {
                sum_unit = getResources().getString(R.string.time_plural_minute);
            } else if(left+right == 1) {
                sum_unit = getResources().getString(R.string.time_minute);
            } else {
                sum_unit = getResources().getString(R.string.time_minute_less);
            }
            // A zero count is shown as an empty number, so only the less-than-a-minute unit
            // appears.
            tvLeft.setText(String.format(getString(R.string.record_use_time_fmt), left == 0 ? "" : String.valueOf(left), left_unit));
            tvRight.setText(String.format(getString(R.string.record_use_time_fmt), right == 0 ? "" : String.valueOf(right), right_unit));
            tvSum.setText(String.format(getString(R.string.record_use_time_fmt), left+right == 0 ? "" : String.valueOf(left+right), sum_unit));

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A tap that only clears focus from the note is consumed and does not open a
                    // picker.
                    if (clearNoteFocus()) {
                        return;
                    }
                    // The picker's starting value is parsed back from the label text rather than
                    // from currentDurations.
                    int value=0;
                    if(v.getId() == R.id.done_left_fl) {
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Left.Pop");
                        String text = tvLeft.getText().toString();
                        // Parsing has three paths. Text containing the less-than-a-minute string
                        // gives 0. Text containing "minute" gives the first space-separated token.
                        // Any other text has its last two characters dropped before parsing.
                        if (text.contains(getResources().getString(R.string.time_minute_less))) {
                            value = 0;
                        } else {
                            if (text.contains("minute")) {
                                value = Integer.parseInt(text.split(" ")[0]);
                            } else {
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
                    // The same statistics tag is passed for both the left and the right field.
                    AppDialogs.showNumberPicker(RecordEditAct.this, value,
                            "UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Right.Pop",
                            new UIPickerView.OnFloatPickedListener() {
                        @Override
                        public void onPicked(float value) {
                            // Whichever side was not picked keeps its stored millisecond value
                            // from currentDurations.
                            int left=0, right=0;
                            switch (v.getId()) {
                                case R.id.done_left_fl:
                                    // Picked minutes become milliseconds, so 5 becomes 300000. The
                                    // record's lrDuration is kept identical to currentDurations.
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
                            // Both sides are in milliseconds here. The total is converted to
                            // minutes once, so it can differ from adding the two displayed minute
                            // counts.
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
                            // Receives the new left and right durations in milliseconds after both
                            // fields and the total label are updated.
                            extendEndTime(left, right);
                        }
                    });
                }
            };
            findViewById(R.id.done_left_fl).setOnClickListener(clickListener);
            findViewById(R.id.done_right_fl).setOnClickListener(clickListener);
        }
        if (recordData.type == CommonUtils.RecordType.RECORD_PUMPING) {
            // Pumping amounts start from the record's stored "left#right" pair.
            this.amounts = recordData.lrValue;
            // An empty pair together with a positive single value is moved onto the chosen side.
            // For example, value 60 on the right side gives "0#60.0". The result is written back
            // so lrValue and amounts agree.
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

            // Minutes are truncated exactly as in the nursing branch. Amounts are parsed as floats
            // and formatted per record type.
            String[] dur = currentDurations.split("#");
            int leftTime = Integer.parseInt(dur[0]) / (60 * 1000);
            int rightTime = Integer.parseInt(dur[1]) / (60 * 1000);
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

            final String leftValueStr, rightValueStr, totalStr;

            leftValueStr = MeasureUtils.formatRecordValue(this, recordData.type, leftValue);
            rightValueStr = MeasureUtils.formatRecordValue(this, recordData.type, rightValue);
            totalStr = MeasureUtils.formatRecordValue(this, recordData.type, leftValue+rightValue);

            if(leftTime+rightTime > 1) {
                // Four spaces separate the time part from the total amount. The sum label
                // therefore shows both time and amount, for example "<minutes> <unit>
                // <amount>".
                sum_unit = getResources().getString(R.string.time_plural_minute) + "    ";
            } else if(leftTime+rightTime == 1) {
                sum_unit = getResources().getString(R.string.time_minute) + "    ";
            } else {
                sum_unit = getResources().getString(R.string.time_minute_less) + "    ";
            }
            sum_unit += totalStr;

            tvLeftTime.setText(String.format(getString(R.string.record_use_time_fmt), leftTime == 0 ? "" : String.valueOf(leftTime), left_unit));
            tvLeftValue.setText(leftValueStr);
            tvRightTime.setText(String.format(getString(R.string.record_use_time_fmt), rightTime == 0 ? "" : String.valueOf(rightTime), right_unit));
            tvRightValue.setText(rightValueStr);
            tvSum.setText(String.format(getString(R.string.record_use_time_fmt), leftTime + rightTime == 0 ? "" : String.valueOf(leftTime + rightTime), sum_unit));

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(clearNoteFocus()) {
                        return;
                    }
                    int value=0;
                    // -1 marks that a time field was tapped. Amount taps overwrite it with the
                    // parsed amount, which then selects the liquid picker below.
                    float fValue = -1f;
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
                        // This local array hides the field of the same name, so the field is read
                        // explicitly.
                        String amounts[] = RecordEditAct.this.amounts.split("#");
                        fValue = Float.parseFloat(amounts[0]); // in ml
                        // Remembers which amount field is being edited so a rejected value can
                        // reopen the same picker.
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
                    if(fValue == -1f) {
                        AppDialogs.showNumberPicker(RecordEditAct.this, value,
                                "UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Time.Pop",
                                new UIPickerView.OnFloatPickedListener() {
                                    @Override
                                    public void onPicked(float value) {
                                        // Only the tapped time side is replaced. Both stay 0 for
                                        // any other id, and the total then shows as zero.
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
                                        int sum = (left + right) / (60 * 1000);
                                        String sum_unit;
                                        if (sum > 1) {
                                            sum_unit = getResources().getString(R.string.time_plural_minute);
                                        } else if (sum == 1) {
                                            sum_unit = getResources().getString(R.string.time_minute);
                                        } else {
                                            sum_unit = getResources().getString(R.string.time_minute_less);
                                        }
                                        // The amount total is recomputed from the current amounts
                                        // pair so the combined sum label keeps its amount part
                                        // after a time change.
                                        String amountstr[] = amounts.split("#");
                                        float left_value, right_value, value_sum;
                                        left_value = Float.parseFloat(amountstr[0]);
                                        right_value = Float.parseFloat(amountstr[1]);
                                        value_sum = left_value + right_value;
                                        String valueSumStr = MeasureUtils.formatRecordValue(RecordEditAct.this, recordData.type, value_sum);
                                        tvSum.setText(String.format(getString(R.string.record_use_time_fmt), sum == 0 ? "" : String.valueOf(sum), sum_unit) + "    " + valueSumStr);
                                        extendEndTime(left, right);
                                    }
                                });
                    } else {
                        // Stored amounts are treated as millilitres. When the preferred unit is
                        // ounces, the starting value is converted and rounded to one decimal so
                        // the picker opens at a value it can show.
                        MeasureUtils.LiquidFoodUnit unit = MeasureUtils.liquidUnitFromId(PreferenceStore.getInstance().getInt(
                                "KEY_LIQUID_FOOD_MEAS", 0));
                        if (unit == MeasureUtils.LiquidFoodUnit.OZ) {
                            DecimalFormat df = CommonUtils.createDecimalFormatForDigits(1);
                            String str = df.format(MeasureUtils.mlToOz(fValue));
                            Float f = Float.valueOf(str);
                            fValue = f;
                        }
                        AppDialogs.showLiquidPicker(RecordEditAct.this, unit, fValue,
                                "UI.Click.Select.RecordEditAct." + CommonUtils.TagMapper.getRecordCodeName(recordType) + ".Value.Pop.",
                                recordType, new UIPickerView.OnFloatPickedListener() {
                                    @Override
                                    public void onPicked(float value) {
                                        int left_time=0, right_time=0;
                                        float left=0, right=0;

                                        // The picked value is rounded to one decimal and a
                                        // trailing ".0" is removed before the limit check. For
                                        // example, 12.04 becomes "12" and then 12.
                                        DecimalFormat df = CommonUtils.createDecimalFormatForDigits(1);
                                        String str = df.format(value).replace(".0", "");
                                        float newValue = Float.parseFloat(str);
                                        // Values above the chart maximum for this record type are
                                        // rejected with a toast. Tapping the same field
                                        // programmatically opens a fresh picker, and amounts stay
                                        // unchanged.
                                        float range = MeasureUtils.getChartMax(recordType);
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
                                            // The branch is chosen from the tapped view, not from
                                            // pickTarget. The other side's amount and both
                                            // durations are read from the current state.
                                            switch (v.getId()) {
                                                case R.id.done_left_fl_value:
                                                    String strs[] = amounts.split("#");
                                                    right = Float.parseFloat(strs[1]);
                                                    left_time = Integer.parseInt(currentDurations.split("#")[0]) / (60 * 1000);
                                                    right_time = Integer.parseInt(currentDurations.split("#")[1]) / (60 * 1000);
                                                    left = value;
                                                    // The unrounded picked value is what gets stored.
                                                    // The record's value is kept as the left plus right
                                                    // total so single-value readers stay consistent.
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
                                                    recordData.value = left + right;
                                                    tvRightValue.setText(MeasureUtils.formatRecordValue(
                                                            RecordEditAct.this, recordData.type, value));
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Both durations are truncated to minutes before
                                            // adding, as in the initial display.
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
                                            // Only existing, unfinished timed records are saved in
                                            // the background after an amount change. New and
                                            // finished records are left for an explicit save.
                                            if (isTimedRecordType() && !isNewRecord && !recordData.isDone) {
                                                saveRecordDeferred();
                                            }
                                        }
                                    }
                                });
                    }
                }
            };
            // All four pumping fields share one listener, which tells them apart by view id. Any
            // id other than the three checked ones is treated as the right amount field.
            findViewById(R.id.done_left_fl_time).setOnClickListener(clickListener);
            findViewById(R.id.done_left_fl_value).setOnClickListener(clickListener);
            findViewById(R.id.done_right_fl_time).setOnClickListener(clickListener);
            findViewById(R.id.done_right_fl_value).setOnClickListener(clickListener);
        } // end if RECORD_PUMPING
    }

}
