// Replacement for the chart library's PieData (not served by any registry we reach): the one slice set of a PieChart, with value-text settings applied to it.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.Collections;

public class PieData extends ChartData<PieDataSet>
{
    public PieData(PieDataSet dataSet) { super(Collections.singletonList(dataSet)); }
    public PieDataSet getDataSet() { return getDataSets().get(0); }
    public void setValueFormatter(IValueFormatter formatter) { getDataSet().setValueFormatter(formatter); }
    public void setValueTextSize(float size) { getDataSet().setValueTextSize(size); }
    public void setValueTextColor(int color) { getDataSet().setValueTextColor(color); }
}
