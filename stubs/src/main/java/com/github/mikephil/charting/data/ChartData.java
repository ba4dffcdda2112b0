// Replacement for the chart library's chart data base (not served by any registry we reach): the list of data sets a chart shows.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T>
{
    private final List<T> dataSets;

    protected ChartData(List<T> dataSets) { this.dataSets = dataSets == null ? new ArrayList<T>() : dataSets; }
    public List<T> getDataSets() { return dataSets; }

    public T getDataSetByIndex(int index)
    {
        return index < 0 || index >= dataSets.size() ? null : dataSets.get(index);
    }

    public int getDataSetCount() { return dataSets.size(); }

    /** The set at index with its drawing settings; every set type here extends DataSet. */
    public DataSet<? extends Entry> getSet(int index) { return (DataSet<? extends Entry>) dataSets.get(index); }
}
