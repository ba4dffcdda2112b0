// Replacement for the chart library's OnChartValueSelectedListener (not served by any registry we reach): told when a point is selected or the selection is cleared.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener
{
    void onValueSelected(Entry entry, Highlight highlight);

    void onNothingSelected();
}
