// Replacement for the chart library's ScatterData (not served by any registry we reach): the point sets of a ScatterChart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.List;

public class ScatterData extends ChartData<IScatterDataSet>
{
    public ScatterData(List<IScatterDataSet> dataSets) { super(dataSets); }
}
