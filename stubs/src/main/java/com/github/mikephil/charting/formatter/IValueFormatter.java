// Replacement for the chart library's IValueFormatter (not served by any registry we reach): turns a drawn data value into its text.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;

public interface IValueFormatter
{
    String getFormattedValue(float value, Entry entry);
}
