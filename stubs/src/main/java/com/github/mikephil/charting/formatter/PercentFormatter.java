// Replacement for the chart library's PercentFormatter (not served by any registry we reach): shows a value as a percentage with one decimal.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;

import java.util.Locale;

public class PercentFormatter implements IValueFormatter
{
    @Override
    public String getFormattedValue(float value, Entry entry)
    {
        return String.format(Locale.getDefault(), "%.1f %%", value);
    }
}
