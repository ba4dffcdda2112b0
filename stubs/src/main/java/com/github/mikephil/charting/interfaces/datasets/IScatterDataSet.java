// Replacement for the chart library's IScatterDataSet (not served by any registry we reach): what callers read from a scatter data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IScatterDataSet
{
    int getEntryCount();

    Entry getEntryForIndex(int index);
}
