/*
 * Converts measurement values and formats them for display in the unit the user has chosen. Six
 * enums pair each unit with a small integer code, which is the value read from PreferenceStore
 * under the *_KEY names, and the ...FromId methods turn a stored code back into an enum.
 * formatRecordValue, formatRecordEntry and formatRecordRange take the record type's name resource
 * id, read the matching unit preference, convert with the arithmetic helpers and append a
 * localized unit label. Incoming values are taken as ml, cm, grams, degrees Celsius and kg: the
 * metric branches print them unchanged and the other branches convert from those units.
 * getChartMax and getChartStep return fixed per-type chart settings.
 */
package com.lorsalix.mamamia.util;

import android.content.Context;

import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;

/**
 * Utilities for units conversion
 */
public class MeasureUtils
{
    /**
     * Available units for heights
     */
    public enum HeightUnit
    {
        /**
         * The codes 0, 1 and 2 are what heightUnitFromId matches and what is read from preferences
         * under HEIGHT_KEY, so changing a code changes how existing stored choices are read back.
         */
        CM(0),
        INCH(1),
        FT_INCH(2);

        /**
         * getLabel switches on this int rather than on the enum constant, so each case label there
         * must match a code given here.
         */
        private int code;

        private HeightUnit(int id)
        {
            code = id;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * Resolves the localized label through the context's resources. A code with no case leaves
         * the empty string, which also happens in each sibling enum's getLabel.
         */
        public String getLabel(Context context)
        {
            String result = "";
            switch (code) {
                case 0:
                    result = context.getResources().getString(R.string.meas_unit_height_cm);
                    break;
                case 1:
                    result = context.getResources().getString(R.string.meas_unit_height_inch);
                    break;
                case 2:
                    result = context.getResources().getString(R.string.meas_unit_height_ft_inch);
                    break;
            }
            return result;
        }
    }

    /**
     * Available units for weights
     */
    public enum WeightUnit
    {
        /**
         * Codes 0 to 2 are persisted under WEIGHT_KEY and decoded by weightUnitFromId; keep them
         * stable.
         */
        KG(0),
        LBS(1),
        LBS_OZ(2);

        private int code;

        WeightUnit(int id)
        {
            code = id;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * Returns "" for any code without a case. The LBS_OZ label is not used by the combined
         * pound-and-ounce output in the format methods, which build that text from the separate
         * lbs and oz strings instead.
         */
        public String getLabel(Context context)
        {
            String result = "";
            switch (code) {
                case 0:
                    result = context.getResources().getString(R.string.meas_unit_weight_kg);
                    break;
                case 1:
                    result = context.getResources().getString(R.string.meas_unit_weight_lbs);
                    break;
                case 2:
                    result = context.getResources().getString(R.string.meas_unit_weight_lbs_oz);
                    break;
            }
            return result;
        }
    }

    /**
     * Available units for body circumference
     */
    public enum CircumferenceUnit
    {
        /**
         * Used for both chest and head sizes; codes persisted under CIRCUMFERENCE_KEY.
         */
        CM(0),
        INCH(1);

        private int code;

        CircumferenceUnit(int id)
        {
            code = id;
        }

        public int getCode()
        {
            return code;
        }

        public String getLabel(Context context)
        {
            String result = "";
            switch (code) {
                case 0:
                    result = context.getResources().getString(R.string.meas_unit_circumference_cm);
                    break;
                case 1:
                    result = context.getResources().getString(R.string.meas_unit_circumference_inch);
                    break;
            }
            return result;
        }
    }

    /**
     * Available units for liquid food
     */
    public enum LiquidFoodUnit
    {
        /**
         * Shared by bottle and pumping records; codes persisted under LIQUID_FOOD_KEY.
         */
        ML(0),
        OZ(1);

        private int code;

        LiquidFoodUnit(int id)
        {
            code = id;
        }

        public int getCode() {
            return code;
        }

        public String getLabel(Context context)
        {
            String result = "";
            switch (code) {
                case 0:
                    result = context.getResources().getString(R.string.meas_unit_liquid_food_ml);
                    break;
                case 1:
                    result = context.getResources().getString(R.string.meas_unit_liquid_food_oz);
                    break;
            }
            return result;
        }
    }

    /**
     * Available units for solid food
     */
    public enum SolidFoodUnit
    {
        /**
         * This OZ converts by weight (gramToOz), unlike LiquidFoodUnit.OZ, which uses mlToOz.
         */
        G(0),
        OZ(1);

        private int code;

        SolidFoodUnit(int id)
        {
            code = id;
        }

        public int getCode()
        {
            return code;
        }

        public String getLabel(Context context)
        {
            String result = "";
            switch (code) {
                case 0:
                    result = context.getResources().getString(R.string.meas_unit_solid_food_g);
                    break;
                case 1:
                    result = context.getResources().getString(R.string.meas_unit_solid_food_oz);
                    break;
            }
            return result;
        }
    }

    /**
     * Temperature units, with codes persisted under TEMPERATURE_KEY.
     */
    public enum TemperatureUnit
    {
        C(0),
        F(1);

        private int code;

        TemperatureUnit(int id)
        {
            code = id;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * Same pattern as the other enums: a code with no case yields an empty label.
         */
        public String getLabel(Context context)
        {
            String result = "";
            switch (code) {
                case 0:
                    result = context.getResources().getString(R.string.meas_unit_temp_c);
                    break;
                case 1:
                    result = context.getResources().getString(R.string.meas_unit_temp_f);
                    break;
            }
            return result;
        }
    }

    /**
     * Preference keys whose stored int is one of the enum codes above. The format methods read
     * them with a metric default (C, CM, KG, ML, G) when nothing is stored.
     */
    public final static String TEMPERATURE_KEY = "KEY_TEMPERATURE_MEAS";
    public final static String HEIGHT_KEY = "KEY_HEIGHT_MEAS";
    public final static String WEIGHT_KEY = "KEY_WEIGHT_MEAS";
    public final static String CIRCUMFERENCE_KEY = "KEY_CIRCUMFERENCE_MEAS";
    public final static String LIQUID_FOOD_KEY = "KEY_LIQUID_FOOD_MEAS";
    public final static String SOLID_FOOD_KEY = "KEY_SOLID_FOOD_MEAS";

    /**
     * Convert height ID to unit
     */
    public static HeightUnit heightUnitFromId(int unitId)
    {
        // Nested ternaries test each code in turn. A code that matches none, for example 7, falls
        // back to CM.
        return (unitId == HeightUnit.CM.getCode() ? HeightUnit.CM : (unitId == HeightUnit.INCH.getCode() ? HeightUnit.INCH : (unitId == HeightUnit.FT_INCH.getCode() ? HeightUnit.FT_INCH : HeightUnit.CM)));
    }

    /**
     * Convert weight ID to unit
     */
    public static WeightUnit weightUnitFromId(int unitId)
    {
        // Unmatched codes fall back to KG, the same unit the format methods pass as the default
        // preference value.
        return (unitId == WeightUnit.KG.getCode() ? WeightUnit.KG : (unitId == WeightUnit.LBS.getCode() ? WeightUnit.LBS : (unitId == WeightUnit.LBS_OZ.getCode() ? WeightUnit.LBS_OZ : WeightUnit.KG)));
    }

    /**
     * Convert body circumference ID to unit
     */
    public static CircumferenceUnit circumferenceUnitFromId(int unitId)
    {
        // 0 gives CM, 1 gives INCH, and any other value gives CM.
        return (unitId == CircumferenceUnit.CM.getCode() ? CircumferenceUnit.CM : (unitId == CircumferenceUnit.INCH.getCode() ? CircumferenceUnit.INCH : CircumferenceUnit.CM));
    }

    /**
     * Convert liquid food ID to unit
     */
    public static LiquidFoodUnit liquidUnitFromId(int unitId)
    {
        // 0 gives ML, 1 gives OZ, and any other value gives ML.
        return (unitId == LiquidFoodUnit.ML.getCode() ? LiquidFoodUnit.ML : (unitId == LiquidFoodUnit.OZ.getCode() ? LiquidFoodUnit.OZ : LiquidFoodUnit.ML));
    }

    /**
     * Convert solid food ID to unit
     */
    public static SolidFoodUnit solidUnitFromId(int unitId)
    {
        // 0 gives G, 1 gives OZ, and any other value gives G.
        return (unitId == SolidFoodUnit.G.getCode() ? SolidFoodUnit.G : (unitId == SolidFoodUnit.OZ.getCode() ? SolidFoodUnit.OZ : SolidFoodUnit.G));
    }

    /**
     * Convert temperature ID to unit
     */
    public static TemperatureUnit temperatureUnitFromId(int unitId)
    {
        // 0 gives C, and every other value, including unknown codes, gives F.
        return (unitId == TemperatureUnit.C.getCode() ? TemperatureUnit.C : (unitId == TemperatureUnit.F.getCode() ? TemperatureUnit.F : TemperatureUnit.F));
    }

    /**
     * Convert Inch to CM
     */
    public static float inchToCm(float inch)
    {
        // Multiplies by 2.54 cm per inch, so 10 in gives 25.4 cm.
        return inch * 2.54f;
    }

    /**
     * Convert feet and inches into CM
     */
    public static float feetInchesToCm(float[] f)
    {
        // Expects f[0] as feet and f[1] as inches, the same layout cmToFeetInches returns.
        // Example: {5, 3} gives 5*12*2.54 + 3*2.54 = 152.4 + 7.62 = 160.02 cm.
        return f[0] * 12f * 2.54f + f[1] * 2.54f;
    }

    /**
     * Convert CM to Inch
     */
    public static float cmToInch(float cm)
    {
        // Inverse of inchToCm: 25.4 cm gives 10 in.
        return cm / 2.54f;
    }

    /**
     * Convert CM to Feet and Inches
     */
    public static float[] cmToFeetInches(float cm)
    {
        // Works in fractional feet first: 160 cm / 2.54 = 62.99 in, / 12 = 5.249 ft.
        float f = cm / 2.54f / 12f;
        // intValue truncates toward zero, so 5.249 becomes 5 whole feet.
        int feetPart = Float.valueOf(f).intValue();
        // The fractional foot goes back to inches: 0.249 * 12 gives about 2.99. The array is
        // {feet, inches}, with feet held as a float.
        float inchPart = (f - feetPart) * 12;
        return new float[]{feetPart, inchPart};
    }

    /**
     * Convert Ounce (weight) to Gram
     */
    public static float ozToGram(float oz)
    {
        // Uses 28.35 g per ounce; ozToKg and lbToKg build on this, so changing the factor shifts
        // every pound and ounce conversion.
        return 28.35f * oz;
    }

    /**
     * Convert Gram to Ounce (weight)
     */
    public static float gramToOz(float gram)
    {
        return gram / 28.35f;
    }

    /**
     * Convert Fahrenheit to Celsius
     */
    public static float fahrenheitToCelsius(float f)
    {
        // Example: 98.6 F gives (66.6 * 5) / 9 = 37 C.
        return ((f - 32f) * 5f) / 9f;
    }

    /**
     * Convert Celsius to Fahrenheit
     */
    public static float celsiusToFahrenheit(float c)
    {
        // Example: 37 C gives 1.8 * 37 + 32 = 98.6 F.
        return (1.8f) * c + 32;
    }

    /**
     * Convert Ounce (fluid measure) to Milliliter
     */
    public static float ozToMl(float oz)
    {
        // Uses 28.41 ml per fluid ounce, so 4 oz gives 113.64 ml.
        return 28.41f * oz;
    }

    /**
     * Convert Milliliter to Ounce (fluid measure)
     */
    public static float mlToOz(float ml)
    {
        // Example: 113.64 ml gives 4 oz. mlToOz is the factor the liquid branches of the format
        // methods use.
        return ml / 28.41f;
    }

    /**
     * Convert Lbs and Ounces (weight) to KG
     */
    public static float lbsOzToKg(float[] f)
    {
        // Expects {pounds, ounces}, as kgToLbsOz returns. Example: {7, 11.46} gives 3.175 + 0.325
        // = about 3.5 kg.
        return lbToKg(f[0]) + ozToKg(f[1]);
    }

    /**
     * Convert Lb to KG (weight)
     */
    public static float lbToKg(float lb)
    {
        // Goes through ounces and grams: 1 lb = 16 oz = 453.6 g = 0.4536 kg.
        return ozToGram(16f * lb) / 1000f;
    }

    /**
     * Convert Ounce to KG (weight)
     */
    public static float ozToKg(float oz)
    {
        // Example: 16 oz gives 453.6 g / 1000 = 0.4536 kg.
        return ozToGram(oz) / 1000f;
    }

    /**
     * Convert KG to Lb (weight)
     */
    public static float kgToLbs(float kg)
    {
        // Reverses lbToKg through the same factors: 1 kg = 1000 g / 28.35 = 35.27 oz, / 16 =
        // 2.2046 lbs.
        return gramToOz(1000f * kg) / 16f;
    }

    /**
     * Convert Lb (weight) to Ounce
     */
    public static float lbToOz(float lb)
    {
        // 16 ounces per pound; kgToLbsOz uses this to turn the fractional pound into ounces.
        return 16f * lb;
    }

    /**
     * Convert KG to Lbs and Ounces (weight)
     */
    public static float[] kgToLbsOz(float f)
    {
        // Example: 3.5 kg gives 7.716 lbs.
        float pounds = kgToLbs(f);
        // Truncates to 7 whole pounds.
        int poundsInt = Float.valueOf(pounds).intValue();
        // The leftover 0.716 lb times 16 gives about 11.46 oz, so the result is {7, 11.46}.
        float ounces = lbToOz(pounds - poundsInt);
        return new float[]{poundsInt, ounces};
    }

    /**
     * Convert a record entry value to user settings units
     */
    public static String formatRecordValue(Context context, CommonUtils.RecordType type, float value)
    {
        // Stays empty when the type's name resource id matches no case below.
        String result = "";
        int typeId = type.getNameResId();
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        // Dispatch is on the name resource id, so a record type whose name id is not listed here
        // gets no text.
        switch (typeId) {
            case R.string.record_bottle:
            case R.string.record_pumping:
                // The stored code is decoded through liquidUnitFromId, so an unknown code behaves
                // as ML.
                LiquidFoodUnit unit = liquidUnitFromId(preferenceStore.getInt(LIQUID_FOOD_KEY, LiquidFoodUnit.ML.getCode()));
                switch (unit) {
                    case ML:
                        // Millilitres use 0 digits. The .replace(".0", "") removes a ".0" fragment
                        // from the formatted number so that, for example, "3.0" would show as "3".
                        result = CommonUtils.createDecimalFormatForDigits(0).format(value).replace(".0", "") + " " + unit.getLabel(context);
                        break;
                    case OZ:
                        // Converted ounces keep one digit: 120 ml gives 4.22 oz, formatted with
                        // one digit before the label.
                        result = CommonUtils.createDecimalFormatForDigits(1).format(mlToOz(value)).replace(".0", "") + " " + unit.getLabel(context);
                        break;
                }
                break;
            // Chest and head sizes share the circumference preference and both expect the value in
            // cm.
            case R.string.record_chest_size:
            case R.string.record_head_size:
                CircumferenceUnit circumferenceUnit = circumferenceUnitFromId(preferenceStore.getInt(CIRCUMFERENCE_KEY, CircumferenceUnit.CM.getCode()));
                switch (circumferenceUnit) {
                    case CM:
                        // Centimetres keep one digit; the INCH branch below divides by 2.54 first,
                        // so 45 cm shows as about 17.7 in.
                        result = CommonUtils.createDecimalFormatForDigits(1).format(value).replace(".0", "") + " " + circumferenceUnit.getLabel(context);
                        break;
                    case INCH:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(cmToInch(value)).replace(".0", "") + " " + circumferenceUnit.getLabel(context);
                        break;
                }
                break;
            case R.string.record_height:
                HeightUnit heightUnit = heightUnitFromId(preferenceStore.getInt(HEIGHT_KEY, HeightUnit.CM.getCode()));
                switch (heightUnit) {
                    case CM:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(value).replace(".0", "") + " " + heightUnit.getLabel(context);
                        break;
                    case INCH:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(cmToInch(value)).replace(".0", "") + " " + heightUnit.getLabel(context);
                        break;
                    // Feet and inches are formatted separately: feet with 0 digits, inches with 1
                    // digit.
                    case FT_INCH:
                        float[] feetInches = cmToFeetInches(value);
                        String inchesPart = CommonUtils.createDecimalFormatForDigits(1).format(feetInches[1]).replace(".0", "");
                        // Unlike the single-unit branches, this text uses the separate feet and
                        // inch labels rather than heightUnit.getLabel. Example: 160 cm gives feet
                        // 5 and inches about 2.99.
                        result = CommonUtils.createDecimalFormatForDigits(0).format(feetInches[0]) + " " + context.getResources().getString(R.string.meas_unit_height_ft) + " " + inchesPart + " " + context.getResources().getString(R.string.meas_unit_height_inch);
                        break;
                }
                break;
            case R.string.record_solid:
                SolidFoodUnit solidFoodUnit = solidUnitFromId(preferenceStore.getInt(SOLID_FOOD_KEY, SolidFoodUnit.G.getCode()));
                switch (solidFoodUnit) {
                    case G:
                        result = CommonUtils.createDecimalFormatForDigits(0).format(value).replace(".0", "") + " " + solidFoodUnit.getLabel(context);
                        break;
                    case OZ:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(gramToOz(value)).replace(".0", "") + " " + solidFoodUnit.getLabel(context);
                        break;
                }
                break;
            // The value is taken as Celsius; Fahrenheit is computed only for display.
            case R.string.record_temperature:
                TemperatureUnit temperatureUnit = temperatureUnitFromId(preferenceStore.getInt(TEMPERATURE_KEY, TemperatureUnit.C.getCode()));
                switch (temperatureUnit) {
                    case C:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(value).replace(".0", "") + " " + temperatureUnit.getLabel(context);
                        break;
                    case F:
                        // Example: 37.5 C is shown as 99.5 followed by the F label.
                        result = CommonUtils.createDecimalFormatForDigits(1).format(celsiusToFahrenheit(value)).replace(".0", "") + " " + temperatureUnit.getLabel(context);
                        break;
                }
                break;
            case R.string.record_weight:
                WeightUnit weightUnit = weightUnitFromId(preferenceStore.getInt(WEIGHT_KEY, WeightUnit.KG.getCode()));
                switch (weightUnit) {
                    case KG:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(value).replace(".0", "") + " " + weightUnit.getLabel(context);
                        break;
                    case LBS:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(kgToLbs(value)).replace(".0", "") + " " + weightUnit.getLabel(context);
                        break;
                    // Splits kg into whole pounds and remaining ounces: 3.5 kg gives 7 and about
                    // 11.46.
                    case LBS_OZ:
                        float[] lbsOz = kgToLbsOz(value);
                        String ouncesPart = CommonUtils.createDecimalFormatForDigits(1).format(lbsOz[1]).replace(".0", "");
                        // Builds "pounds lbs-label ounces oz-label" from separate resources, with
                        // pounds formatted with 0 digits.
                        result = CommonUtils.createDecimalFormatForDigits(0).format(lbsOz[0]) + " " + context.getResources().getString(R.string.meas_unit_weight_lbs) + " " + ouncesPart + " " + context.getResources().getString(R.string.meas_unit_weight_oz);
                        break;
                }
                break;
        }

        // Unknown types return "" here, while formatRecordRange falls back to "-".
        return result;
    }

    /**
     * Convert a record entry value to user settings units
     */
    public static String formatRecordEntry(Context context, CommonUtils.Record entry)
    {
        // Mirrors formatRecordValue case by case but reads type and value from the record, so any
        // change to one method's formatting must be made in the other to keep both displays the
        // same.
        String result = "";
        int typeId = entry.type.getNameResId();
        // The record's value is in the same base units that formatRecordValue expects (ml, cm, g,
        // C, kg).
        float value = entry.value;
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        // Same dispatch on the name resource id; types without a case return "".
        switch (typeId) {
            case R.string.record_bottle:
            case R.string.record_pumping:
                LiquidFoodUnit unit = liquidUnitFromId(preferenceStore.getInt(LIQUID_FOOD_KEY, LiquidFoodUnit.ML.getCode()));
                switch (unit) {
                    case ML:
                        result = CommonUtils.createDecimalFormatForDigits(0).format(value).replace(".0", "") + " " + unit.getLabel(context);
                        break;
                    case OZ:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(mlToOz(value)).replace(".0", "") + " " + unit.getLabel(context);
                        break;
                }
                break;
            case R.string.record_chest_size:
            case R.string.record_head_size:
                CircumferenceUnit circumferenceUnit = circumferenceUnitFromId(preferenceStore.getInt(CIRCUMFERENCE_KEY, CircumferenceUnit.CM.getCode()));
                switch (circumferenceUnit) {
                    case CM:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(value).replace(".0", "") + " " + circumferenceUnit.getLabel(context);
                        break;
                    case INCH:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(cmToInch(value)).replace(".0", "") + " " + circumferenceUnit.getLabel(context);
                        break;
                }
                break;
            case R.string.record_height:
                HeightUnit heightUnit = heightUnitFromId(preferenceStore.getInt(HEIGHT_KEY, HeightUnit.CM.getCode()));
                switch (heightUnit) {
                    case CM:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(value).replace(".0", "") + " " + heightUnit.getLabel(context);
                        break;
                    case INCH:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(cmToInch(value)).replace(".0", "") + " " + heightUnit.getLabel(context);
                        break;
                    case FT_INCH:
                        float[] feetInches = cmToFeetInches(value);
                        String inchesPart = CommonUtils.createDecimalFormatForDigits(1).format(feetInches[1]).replace(".0", "");
                        result = CommonUtils.createDecimalFormatForDigits(0).format(feetInches[0]) + " " + context.getResources().getString(R.string.meas_unit_height_ft) + " " + inchesPart + " " + context.getResources().getString(R.string.meas_unit_height_inch);
                        break;
                }
                break;
            case R.string.record_solid:
                SolidFoodUnit solidFoodUnit = solidUnitFromId(preferenceStore.getInt(SOLID_FOOD_KEY, SolidFoodUnit.G.getCode()));
                switch (solidFoodUnit) {
                    case G:
                        result = CommonUtils.createDecimalFormatForDigits(0).format(value).replace(".0", "") + " " + solidFoodUnit.getLabel(context);
                        break;
                    case OZ:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(gramToOz(value)).replace(".0", "") + " " + solidFoodUnit.getLabel(context);
                        break;
                }
                break;
            case R.string.record_temperature:
                TemperatureUnit temperatureUnit = temperatureUnitFromId(preferenceStore.getInt(TEMPERATURE_KEY, TemperatureUnit.C.getCode()));
                switch (temperatureUnit) {
                    case C:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(value).replace(".0", "") + " " + temperatureUnit.getLabel(context);
                        break;
                    case F:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(celsiusToFahrenheit(value)).replace(".0", "") + " " + temperatureUnit.getLabel(context);
                        break;
                }
                break;
            case R.string.record_weight:
                WeightUnit weightUnit = weightUnitFromId(preferenceStore.getInt(WEIGHT_KEY, WeightUnit.KG.getCode()));
                switch (weightUnit) {
                    case KG:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(value).replace(".0", "") + " " + weightUnit.getLabel(context);
                        break;
                    case LBS:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(kgToLbs(value)).replace(".0", "") + " " + weightUnit.getLabel(context);
                        break;
                    case LBS_OZ:
                        float[] lbsOz = kgToLbsOz(value);
                        String ouncesPart = CommonUtils.createDecimalFormatForDigits(1).format(lbsOz[1]).replace(".0", "");
                        result = CommonUtils.createDecimalFormatForDigits(0).format(lbsOz[0]) + " " + context.getResources().getString(R.string.meas_unit_weight_lbs) + " " + ouncesPart + " " + context.getResources().getString(R.string.meas_unit_weight_oz);
                        break;
                }
                break;
        }

        return result;
    }

    /**
     * Get a maximum chart view range
     */
    public static float getChartMax(int typeId)
    {
        // A type with no case below gets 0.
        float result = 0f;
        // These maxima are returned as constants and do not depend on the user's unit preference.
        switch (typeId) {
            case R.string.record_bottle:
            case R.string.record_pumping:
                result = 1000f;
                break;
            case R.string.record_chest_size:
            case R.string.record_head_size:
                result = 200.9f;
                break;
            case R.string.record_height:
                result = 200.9f;
                break;
            case R.string.record_solid:
                result = 500f;
                break;
            case R.string.record_temperature:
                result = 42f;
                break;
            case R.string.record_weight:
                result = 100.9f;
                break;
        }
        return result;
    }

    /**
     * Get a step for chart axis
     */
    public static float getChartStep(int typeId)
    {
        // Starts at 9, which every listed type keeps except height and weight; an unlisted type
        // also gets 9.
        float result = 9f;
        switch (typeId) {
            case R.string.record_bottle:
                break;
            case R.string.record_pumping:
                break;
            case R.string.record_chest_size:
                break;
            case R.string.record_head_size:
                break;
            case R.string.record_height:
                // Height uses a step of 11 instead of the default.
                result = 11f;
                break;
            case R.string.record_solid:
                break;
            case R.string.record_temperature:
                break;
            case R.string.record_weight:
                // Weight uses a step of 15 instead of the default.
                result = 15f;
                break;
        }
        return result;
    }

    /**
     * Format a range for a goal
     */
    public static String formatRecordRange(Context context, CommonUtils.RecordType type, float minVal, float maxVal, float regularVal)
    {
        // "-" is the result when the type matches no case, and also when the height check below
        // breaks out early.
        String result = "-";
        int typeId = type.getNameResId();
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        switch (typeId) {
            // Liquid and solid types show only minVal as a single amount; maxVal and regularVal
            // are not used in these branches.
            case R.string.record_bottle:
            case R.string.record_pumping:
                LiquidFoodUnit unit = liquidUnitFromId(preferenceStore.getInt(LIQUID_FOOD_KEY, LiquidFoodUnit.ML.getCode()));
                switch (unit) {
                    case ML:
                        // Same ml and oz formatting as formatRecordValue, applied to minVal.
                        result = CommonUtils.createDecimalFormatForDigits(0).format(minVal).replace(".0", "") + " " + unit.getLabel(context);
                        break;
                    case OZ:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(mlToOz(minVal)).replace(".0", "") + " " + unit.getLabel(context);
                        break;
                }
                break;
            case R.string.record_chest_size:
            case R.string.record_head_size:
                // Circumference, height, temperature and weight show maxVal, then " - ", then
                // regularVal; minVal is not used in those branches.
                CircumferenceUnit circumferenceUnit = circumferenceUnitFromId(preferenceStore.getInt(CIRCUMFERENCE_KEY, CircumferenceUnit.CM.getCode()));
                switch (circumferenceUnit) {
                    case CM:
                        // The unit label is appended directly after the second number, with no
                        // space before it.
                        result = CommonUtils.createDecimalFormatForDigits(1).format(maxVal).replace(".0", "") + " - " + CommonUtils.createDecimalFormatForDigits(1).format(regularVal).replace(".0", "") + circumferenceUnit.getLabel(context);
                        break;
                    case INCH:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(cmToInch(maxVal)).replace(".0", "") + " - " + CommonUtils.createDecimalFormatForDigits(1).format(cmToInch(regularVal)).replace(".0", "") + circumferenceUnit.getLabel(context);
                        break;
                }
                break;
            case R.string.record_height:
                // -1 in either value leaves the result at "-" before any preference is read.
                if (maxVal == -1 || regularVal == -1) {
                    break;
                }

                HeightUnit heightUnit = heightUnitFromId(preferenceStore.getInt(HEIGHT_KEY, HeightUnit.CM.getCode()));
                switch (heightUnit) {
                    case CM:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(maxVal).replace(".0", "") + " - " + CommonUtils.createDecimalFormatForDigits(1).format(regularVal).replace(".0", "") + heightUnit.getLabel(context);
                        break;
                    case INCH:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(cmToInch(maxVal)).replace(".0", "") + " - " + CommonUtils.createDecimalFormatForDigits(1).format(cmToInch(regularVal)).replace(".0", "") + heightUnit.getLabel(context);
                        break;
                    // Each end of the range is split into feet and inches on its own.
                    case FT_INCH:
                        float[] feetInchesCm = cmToFeetInches(maxVal);
                        String inchesPartCm = CommonUtils.createDecimalFormatForDigits(1).format(feetInchesCm[1]).replace(".0", "");
                        result = CommonUtils.createDecimalFormatForDigits(0).format(feetInchesCm[0]) + " " + context.getResources().getString(R.string.meas_unit_height_ft) + " " + inchesPartCm + " " + context.getResources().getString(R.string.meas_unit_height_inch);
                        // The newline puts the second value on its own line, since two
                        // feet-and-inch values are long.
                        result += " - \n";
                        float[] feetInchesInch = cmToFeetInches(regularVal);
                        String inchesPartInch = CommonUtils.createDecimalFormatForDigits(1).format(feetInchesInch[1]).replace(".0", "");
                        // Same feet-and-inch layout as the first half, but built from regularVal.
                        result += CommonUtils.createDecimalFormatForDigits(0).format(feetInchesInch[0]) + " " + context.getResources().getString(R.string.meas_unit_height_ft) + " " + inchesPartInch + " " + context.getResources().getString(R.string.meas_unit_height_inch);
                        break;
                }
                break;
            // Uses minVal only, as in the liquid branch, with grams at 0 digits and ounces at 1
            // digit.
            case R.string.record_solid:
                SolidFoodUnit solidFoodUnit = solidUnitFromId(preferenceStore.getInt(SOLID_FOOD_KEY, SolidFoodUnit.G.getCode()));
                switch (solidFoodUnit) {
                    case G:
                        result = CommonUtils.createDecimalFormatForDigits(0).format(minVal).replace(".0", "") + " " + solidFoodUnit.getLabel(context);
                        break;
                    case OZ:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(gramToOz(minVal)).replace(".0", "") + " " + solidFoodUnit.getLabel(context);
                        break;
                }
                break;
            case R.string.record_temperature:
                TemperatureUnit temperatureUnit = temperatureUnitFromId(preferenceStore.getInt(TEMPERATURE_KEY, TemperatureUnit.C.getCode()));
                switch (temperatureUnit) {
                    // Both ends are taken as Celsius; the F branch converts each end separately
                    // with celsiusToFahrenheit.
                    case C:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(maxVal).replace(".0", "") + " - " + CommonUtils.createDecimalFormatForDigits(1).format(regularVal).replace(".0", "") + temperatureUnit.getLabel(context);
                        break;
                    case F:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(celsiusToFahrenheit(maxVal)).replace(".0", "") + " - " + CommonUtils.createDecimalFormatForDigits(1).format(celsiusToFahrenheit(regularVal)).replace(".0", "") + temperatureUnit.getLabel(context);
                        break;
                }
                break;
            case R.string.record_weight:
                WeightUnit weightUnit = weightUnitFromId(preferenceStore.getInt(WEIGHT_KEY, WeightUnit.KG.getCode()));
                switch (weightUnit) {
                    case KG:
                        // Kilograms with one digit; the LBS branch converts each end with kgToLbs,
                        // for example 3.5 kg shows as about 7.7.
                        result = CommonUtils.createDecimalFormatForDigits(1).format(maxVal).replace(".0", "") + " - " + CommonUtils.createDecimalFormatForDigits(1).format(regularVal).replace(".0", "") + weightUnit.getLabel(context);
                        break;
                    case LBS:
                        result = CommonUtils.createDecimalFormatForDigits(1).format(kgToLbs(maxVal)).replace(".0", "") + " - " + CommonUtils.createDecimalFormatForDigits(1).format(kgToLbs(regularVal)).replace(".0", "") + weightUnit.getLabel(context);
                        break;
                    // Both ends go through kgToLbsOz, giving two pound-and-ounce pairs.
                    case LBS_OZ:
                        float[] lbsOzMax = kgToLbsOz(maxVal);
                        String ouncesPart = CommonUtils.createDecimalFormatForDigits(1).format(lbsOzMax[1]).replace(".0", "");
                        result = CommonUtils.createDecimalFormatForDigits(0).format(lbsOzMax[0]) + " " + context.getResources().getString(R.string.meas_unit_weight_lbs) + " " + ouncesPart + " " + context.getResources().getString(R.string.meas_unit_weight_oz);
                        // " -\n" breaks the range over two lines, matching the height
                        // feet-and-inch case.
                        result += " -\n";
                        float[] lbsOzReg = kgToLbsOz(regularVal);
                        String ouncesPart2 = CommonUtils.createDecimalFormatForDigits(1).format(lbsOzReg[1]).replace(".0", "");
                        result += CommonUtils.createDecimalFormatForDigits(0).format(lbsOzReg[0]) + " " + context.getResources().getString(R.string.meas_unit_weight_lbs) + " " + ouncesPart2 + " " + context.getResources().getString(R.string.meas_unit_weight_oz);
                        break;
                }
                break;
        }

        // Returns "-" unless a branch above replaced it.
        return result;
    }
}
