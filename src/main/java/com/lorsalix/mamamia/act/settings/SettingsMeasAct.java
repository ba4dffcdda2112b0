/*
 * Shows six measurement categories, each as a radio group of two or three units, and stores the
 * picked unit index for each under its own preference key as soon as it is tapped. onCreate loads
 * the six stored indexes into both initialUnits and selectedUnits; each selection listener updates
 * one slot of selectedUnits and writes the matching preference. Leaving through the hardware back
 * key or the title bar's back control compares the two arrays and returns RESULT_OK with a boolean
 * measureChanged extra. Rows are sized to the list height divided by ROW_HEIGHT_RATIO, deferred
 * until the list has been laid out when its height is still 0.
 */
package com.lorsalix.mamamia.act.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIRadioGroup;
import com.lorsalix.mamamia.util.MeasureUtils;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.Arrays;

public class SettingsMeasAct extends BaseAct {
    /**
     * Divisor for the whole row height: a 750 px list gives (int)(750 / 7.5) = 100 px rows, so
     * about seven and a half rows fill the list.
     */
    private static final float ROW_HEIGHT_RATIO = 7.5f;

    /**
     * Row order of the list. Slot i of selectedUnits and initialUnits belongs to entry i here, and
     * onCreate and each selection listener hard-code these slots (0 solid food through 5
     * circumference), so reordering this array means renumbering all of them.
     */
    private final int[] measLabels = new int[]{
            R.string.meas_solid_food,
            R.string.meas_liquid_food,
            R.string.meas_temperature,
            R.string.meas_weight,
            R.string.meas_height,
            R.string.meas_circumference,
    };

    /**
     * Current unit index per category, updated by the selection listeners; Java zero-fills it
     * until onCreate loads the stored values.
     */
    private int[] selectedUnits = new int[measLabels.length]; // 选择的计量单位
    /**
     * Unit index per category as loaded in onCreate, kept unchanged as the baseline for
     * onBackPressed.
     */
    private int[] initialUnits = new int[measLabels.length];  // 初始的计量单位

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings_meas);

        // Each key is read once into both arrays, so they start equal and a later difference comes
        // only from taps on this screen. A missing key reads as 0, the first unit.
        initialUnits[0] = selectedUnits[0] = PreferenceStore.getInstance().getInt("KEY_SOLID_FOOD_MEAS", 0);  // 固体食物单位，0-克；1-盎司（OZ）
        initialUnits[1] = selectedUnits[1] = PreferenceStore.getInstance().getInt("KEY_LIQUID_FOOD_MEAS", 0); // 液体食物单位，0-毫升；1-盎司（OZ）
        initialUnits[2] = selectedUnits[2] = PreferenceStore.getInstance().getInt("KEY_TEMPERATURE_MEAS", 0);  // 温度单位，0-摄氏（℃）；1-华氏（℉）
        initialUnits[3] = selectedUnits[3] = PreferenceStore.getInstance().getInt("KEY_WEIGHT_MEAS", 0);  // 体重单位，0-千克（kg）；1-磅（lbs）；2-磅盎司（lbs oz）
        initialUnits[4] = selectedUnits[4] = PreferenceStore.getInstance().getInt("KEY_HEIGHT_MEAS", 0);  // 身高单位，0-公分（cm）；1-英寸（inch）；2-英尺英寸（ft in）
        initialUnits[5] = selectedUnits[5] = PreferenceStore.getInstance().getInt("KEY_CIRCUMFERENCE_MEAS", 0);  // 头围、胸围单位，0-公分（cm）；1-英寸 （inch）

        initTitleBar();
        initListView();
    }

    @Override
    public void onBackPressed(){
        Intent intent = new Intent();

        // Arrays.equals compares slot by slot, so only the net change counts: switching weight
        // from 0 to 1 and back to 0 leaves the arrays equal and reports false. The preferences
        // were already written by the listeners; the extra only reports whether any changed.
        if ( !Arrays.equals(initialUnits, selectedUnits) ){
            intent.putExtra("measureChanged", true);
        }else {
            intent.putExtra("measureChanged", false);
        }
        // RESULT_OK is returned in both branches; the caller tells the cases apart by the extra.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void initTitleBar() {
        ImageView leftIcon = (ImageView) findViewById(R.id.leftIcon);
        leftIcon.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));

        View leftLayout = findViewById(R.id.leftLayout);
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.SettingsMeasAct.Back");
                Analytics.onEvent(SettingsMeasAct.this, "SettingsMeasAct_Back");

                // Routes through onBackPressed so the title-bar back control returns the same
                // result as the hardware back key.
                onBackPressed();
            }
        });

        TextView captionTitle = (TextView) findViewById(R.id.captionTitle);
        captionTitle.setText(getResources().getString(R.string.settings_meas));
    }

    /**
     * This only attaches the measurement adapter to the list.
     */
    private void initListView() {
        ListView listView = (ListView) findViewById(R.id.listView);
        // getView looks this same list up by id to read its height, so the adapter must stay
        // attached to R.id.listView.
        listView.setAdapter(new MeasAdapter());
    }

    /**
     * Serves measLabels: getItem returns the string id boxed as Integer, which getView unboxes to
     * pick the category, and getItemId returns the position.
     */
    private class MeasAdapter extends BaseAdapter {
        class MeasViewHolder {
            TextView label;
            View topLine;
            View bottomLine;
            View cutLine;
            UIRadioGroup radioGroup;
        }

        LayoutInflater inflater = LayoutInflater.from(SettingsMeasAct.this);

        @Override
        public int getCount() {
            return measLabels.length;
        }

        @Override
        public Object getItem(int position) {
            return measLabels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final MeasViewHolder holder;

            // Only a fresh row is inflated and sized; a recycled row keeps its height and holder,
            // while text, separators, checked unit and listener are reapplied below on every bind.
            // Unlike the language screen, the whole row is sized here, so its params are
            // AbsListView.LayoutParams, the type a ListView child carries.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_measurement, null);
                // The one-element array and the final alias item let the deferred listener assign
                // params to this row, since an anonymous class may only capture effectively final
                // locals.
                final AbsListView.LayoutParams layoutParams[] =  new AbsListView.LayoutParams[1];
                final ListView listView = (ListView) findViewById(R.id.listView);
                final View item = convertView;

                // A height of 0 means the list has not been laid out yet; the row is then resized
                // by a listener on the first global layout, which removes itself first (the
                // removal method was renamed at API level 16).
                if (listView.getHeight() != 0){
                    if (convertView.getLayoutParams() != null ){
                        layoutParams[0] = (AbsListView.LayoutParams)convertView.getLayoutParams();
                        layoutParams[0].height = (int)(listView.getHeight() / ROW_HEIGHT_RATIO);
                    } else {
                        layoutParams[0] = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(listView.getHeight() / ROW_HEIGHT_RATIO));
                    }
                    convertView.setLayoutParams(layoutParams[0]);
                } else {
                    listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if(Build.VERSION.SDK_INT >= 16) {
                                listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                //noinspection deprecation
                                listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            if (item.getLayoutParams() != null ){
                                layoutParams[0] = (AbsListView.LayoutParams)item.getLayoutParams();
                                layoutParams[0].height = (int)(listView.getHeight() / ROW_HEIGHT_RATIO);
                            } else {
                                layoutParams[0] = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(listView.getHeight() / ROW_HEIGHT_RATIO));
                            }
                            item.setLayoutParams(layoutParams[0]);
                        }
                    });
                }

                holder = new MeasViewHolder();

                holder.label = (TextView) convertView.findViewById(R.id.name);
                holder.topLine = (View) convertView.findViewById(R.id.topLine);
                holder.bottomLine = (View) convertView.findViewById(R.id.bottomLine);
                holder.cutLine = (View) convertView.findViewById(R.id.cutLine);
                holder.radioGroup = (UIRadioGroup) convertView.findViewById(R.id.radioGroup);

                convertView.setTag(holder);
            } else {
                holder = (MeasViewHolder) convertView.getTag();
            }

            holder.label.setText((int)measLabels[position]);
            if ( position == measLabels.length - 1){
                holder.bottomLine.setVisibility(View.GONE);
                holder.cutLine.setVisibility(View.VISIBLE);
            }else{
                holder.bottomLine.setVisibility(View.VISIBLE);
                holder.cutLine.setVisibility(View.GONE);
            }

            // Only the first row shows the top separator; the others hide it because a recycled
            // row may have been first.
            if (position == 0){
                holder.topLine.setVisibility(View.VISIBLE);
            }else{
                holder.topLine.setVisibility(View.GONE);
            }

            // Each case sets how many options the group offers, checks the stored unit, labels the
            // buttons by child index and installs a listener that stores the new unit. Button
            // labels go by child order while selections go by the ids radioI, radioII and
            // radioIII, so the layout must keep its first children in that same order.
            switch ((Integer)getItem(position)){
                case R.string.meas_height:{
                    // Height and weight offer three units, the other four categories two; children
                    // 0 to 2 are read as Buttons below.
                    holder.radioGroup.setOptionalCount(3);

                    // The checked option comes from the stored preference, which the listener
                    // keeps equal to selectedUnits[4]. A stored value outside 0..2 checks nothing,
                    // so the group keeps whatever check it showed for the row it was last bound
                    // to.
                    switch ( PreferenceStore.getInstance().getInt("KEY_HEIGHT_MEAS", 0)) {
                        case 0:{
                            holder.radioGroup.check(R.id.radioI);
                            break;
                        }
                        case 1:{
                            holder.radioGroup.check(R.id.radioII);
                            break;
                        }
                        case 2:{
                            holder.radioGroup.check(R.id.radioIII);
                            break;
                        }
                    }

                    Button button1 = (Button) holder.radioGroup.getChildAt(0);
                    Button button2 = (Button) holder.radioGroup.getChildAt(1);
                    Button button3 = (Button) holder.radioGroup.getChildAt(2);

                    button1.setText(MeasureUtils.HeightUnit.CM.getLabel(SettingsMeasAct.this));
                    button2.setText(MeasureUtils.HeightUnit.INCH.getLabel(SettingsMeasAct.this));
                    button3.setText(MeasureUtils.HeightUnit.FT_INCH.getLabel(SettingsMeasAct.this));

                    // Replaces the group's previous listener on each bind. The value passed is
                    // compared against the radio view ids, not positions: radioII, for example,
                    // records an event, sets selectedUnits[4] to 1 and stores 1 under
                    // KEY_HEIGHT_MEAS.
                    holder.radioGroup.setOnSelectionListener(new UIRadioGroup.OnSelectionListener() {
                        @Override
                        public void onSelected(int selectedIndex) {
                            switch (selectedIndex) {
                                case R.id.radioI: {
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsMeasAct.Height.CM");
                                    selectedUnits[4] = 0;
                                    break;
                                }

                                case R.id.radioII: {
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsMeasAct.Height.INCH");
                                    selectedUnits[4] = 1;
                                    break;
                                }
                                case R.id.radioIII: {
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsMeasAct.Height.FT_INCH");
                                    selectedUnits[4] = 2;
                                    break;
                                }
                            }
                            // Stored right away, so the new unit is saved however the screen is
                            // left; an id matching no case stores the slot's unchanged value.
                            PreferenceStore.getInstance().putInt("KEY_HEIGHT_MEAS", selectedUnits[4]);
                        }
                    });
                    break;
                }

                case R.string.meas_weight:{
                    holder.radioGroup.setOptionalCount(3);

                    // Weight uses slot 3 with the same three-option pattern as height: radioI to
                    // radioIII map to 0 KG, 1 LBS and 2 LBS_OZ.
                    switch ( PreferenceStore.getInstance().getInt("KEY_WEIGHT_MEAS", 0)) {
                        case 0:{
                            holder.radioGroup.check(R.id.radioI);
                            break;
                        }
                        case 1:{
                            holder.radioGroup.check(R.id.radioII);
                            break;
                        }
                        case 2:{
                            holder.radioGroup.check(R.id.radioIII);
                            break;
                        }
                    }

                    Button button1 = (Button) holder.radioGroup.getChildAt(0);
                    Button button2 = (Button) holder.radioGroup.getChildAt(1);
                    Button button3 = (Button) holder.radioGroup.getChildAt(2);

                    button1.setText(MeasureUtils.WeightUnit.KG.getLabel(SettingsMeasAct.this));
                    button2.setText(MeasureUtils.WeightUnit.LBS.getLabel(SettingsMeasAct.this));
                    button3.setText(MeasureUtils.WeightUnit.LBS_OZ.getLabel(SettingsMeasAct.this));

                    holder.radioGroup.setOnSelectionListener(new UIRadioGroup.OnSelectionListener() {
                        @Override
                        public void onSelected(int selectedIndex) {
                            switch (selectedIndex) {
                                case R.id.radioI: {
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsMeasAct.Weight.KG");
                                    selectedUnits[3] = 0;
                                    break;
                                }

                                case R.id.radioII: {
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsMeasAct.Weight.LBS");
                                    selectedUnits[3] = 1;
                                    break;
                                }
                                case R.id.radioIII: {
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsMeasAct.Weight.LBS_OZ");
                                    selectedUnits[3] = 2;
                                    break;
                                }
                            }
                            // Written immediately like height; onBackPressed later sees the change
                            // as selectedUnits[3] differing from initialUnits[3].
                            PreferenceStore.getInstance().putInt("KEY_WEIGHT_MEAS", selectedUnits[3]);
                        }
                    });
                    break;
                }

                case R.string.meas_temperature:{
                    // Temperature offers two units and uses slot 2: radioI maps to 0 (C) and
                    // radioII to 1 (F).
                    holder.radioGroup.setOptionalCount(2);

                    // A stored value other than 0 or 1 checks nothing here, leaving the group's
                    // previous check in place.
                    switch ( PreferenceStore.getInstance().getInt("KEY_TEMPERATURE_MEAS", 0)) {
                        case 0:{
                            holder.radioGroup.check(R.id.radioI);
                            break;
                        }
                        case 1:{
                            holder.radioGroup.check(R.id.radioII);
                            break;
                        }
                    }

                    Button button1 = (Button) holder.radioGroup.getChildAt(0);
                    Button button2 = (Button) holder.radioGroup.getChildAt(1);

                    button1.setText(MeasureUtils.TemperatureUnit.C.getLabel(SettingsMeasAct.this));
                    button2.setText(MeasureUtils.TemperatureUnit.F.getLabel(SettingsMeasAct.this));

                    holder.radioGroup.setOnSelectionListener(new UIRadioGroup.OnSelectionListener() {
                        @Override
                        public void onSelected(int selectedIndex) {
                            switch (selectedIndex){
                                case R.id.radioI:{
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsMeasAct.Temperature.C");
                                    selectedUnits[2] = 0;
                                    break;
                                }

                                case R.id.radioII:{
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsMeasAct.Temperature.F");
                                    selectedUnits[2] = 1;
                                    break;
                                }
                            }
                            PreferenceStore.getInstance().putInt("KEY_TEMPERATURE_MEAS", selectedUnits[2]);
                        }
                    });
                    break;
                }
                case R.string.meas_liquid_food:{
                    // Liquid food uses slot 1: radioI maps to 0 (ML) and radioII to 1 (OZ).
                    holder.radioGroup.setOptionalCount(2);

                    switch ( PreferenceStore.getInstance().getInt("KEY_LIQUID_FOOD_MEAS", 0)) {
                        case 0:{
                            holder.radioGroup.check(R.id.radioI);
                            break;
                        }
                        case 1:{
                            holder.radioGroup.check(R.id.radioII);
                            break;
                        }
                    }

                    Button button1 = (Button) holder.radioGroup.getChildAt(0);
                    Button button2 = (Button) holder.radioGroup.getChildAt(1);

                    button1.setText(MeasureUtils.LiquidFoodUnit.ML.getLabel(SettingsMeasAct.this));
                    button2.setText(MeasureUtils.LiquidFoodUnit.OZ.getLabel(SettingsMeasAct.this));

                    holder.radioGroup.setOnSelectionListener(new UIRadioGroup.OnSelectionListener() {
                        @Override
                        public void onSelected(int selectedIndex) {
                            switch (selectedIndex){
                                case R.id.radioI:{
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsMeasAct.LiquidFood.ML");
                                    selectedUnits[1] = 0;
                                    break;
                                }

                                case R.id.radioII:{
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsMeasAct.LiquidFood.OZ");
                                    selectedUnits[1] = 1;
                                    break;
                                }
                            }
                            PreferenceStore.getInstance().putInt("KEY_LIQUID_FOOD_MEAS", selectedUnits[1]);
                        }
                    });
                    break;
                }

                case R.string.meas_solid_food:{
                    // Solid food uses slot 0: radioI maps to 0 (G) and radioII to 1 (OZ).
                    holder.radioGroup.setOptionalCount(2);

                    switch (PreferenceStore.getInstance().getInt("KEY_SOLID_FOOD_MEAS", 0)) {
                        case 0:{
                            holder.radioGroup.check(R.id.radioI);
                            break;
                        }
                        case 1:{
                            holder.radioGroup.check(R.id.radioII);
                            break;
                        }
                    }

                    Button button1 = (Button) holder.radioGroup.getChildAt(0);
                    Button button2 = (Button) holder.radioGroup.getChildAt(1);

                    button1.setText(MeasureUtils.SolidFoodUnit.G.getLabel(SettingsMeasAct.this));
                    button2.setText(MeasureUtils.SolidFoodUnit.OZ.getLabel(SettingsMeasAct.this));

                    holder.radioGroup.setOnSelectionListener(new UIRadioGroup.OnSelectionListener() {
                        @Override
                        public void onSelected(int selectedIndex) {
                            switch (selectedIndex){
                                case R.id.radioI:{
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsMeasAct.SolidFood.G");
                                    selectedUnits[0] = 0;
                                    break;
                                }

                                case R.id.radioII:{
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsMeasAct.SolidFood.OZ");
                                    selectedUnits[0] = 1;
                                    break;
                                }
                            }
                            PreferenceStore.getInstance().putInt("KEY_SOLID_FOOD_MEAS", selectedUnits[0]);
                        }
                    });
                    break;
                }

                case R.string.meas_circumference:{
                    // Circumference uses slot 5 and records its events under Head_Chest: radioI
                    // maps to 0 (CM) and radioII to 1 (INCH).
                    holder.radioGroup.setOptionalCount(2);

                    switch (PreferenceStore.getInstance().getInt("KEY_CIRCUMFERENCE_MEAS", 0)) {
                        case 0:{
                            holder.radioGroup.check(R.id.radioI);
                            break;
                        }
                        case 1:{
                            holder.radioGroup.check(R.id.radioII);
                            break;
                        }
                    }

                    Button button1 = (Button) holder.radioGroup.getChildAt(0);
                    Button button2 = (Button) holder.radioGroup.getChildAt(1);

                    button1.setText(MeasureUtils.CircumferenceUnit.CM.getLabel(SettingsMeasAct.this));
                    button2.setText(MeasureUtils.CircumferenceUnit.INCH.getLabel(SettingsMeasAct.this));

                    holder.radioGroup.setOnSelectionListener(new UIRadioGroup.OnSelectionListener() {
                        @Override
                        public void onSelected(int selectedIndex) {
                            switch (selectedIndex){
                                case R.id.radioI:{
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsMeasAct.Head_Chest.CM");
                                    selectedUnits[5] = 0;
                                    break;
                                }

                                case R.id.radioII:{
                                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsMeasAct.Head_Chest.INCH");
                                    selectedUnits[5] = 1;
                                    break;
                                }
                            }
                            // Stores the circumference unit right away; as in the other listeners,
                            // an id matching neither case stores the slot's unchanged value.
                            PreferenceStore.getInstance().putInt("KEY_CIRCUMFERENCE_MEAS", selectedUnits[5]);
                        }
                    });
                    break;
                }
            }
            return convertView;
        }
    }
}
