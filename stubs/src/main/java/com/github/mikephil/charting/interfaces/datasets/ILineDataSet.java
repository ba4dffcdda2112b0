// Replacement for the chart library's ILineDataSet (not served by any registry we reach): what callers read from a line data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet
{
    int getEntryCount();

    Entry getEntryForIndex(int index);
}
