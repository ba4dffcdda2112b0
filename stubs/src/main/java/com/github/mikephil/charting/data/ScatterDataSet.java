// Replacement for the chart library's ScatterDataSet (not served by any registry we reach): scatter points drawn as shapes of one size in the set colour.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.util.List;

public class ScatterDataSet extends DataSet<Entry> implements IScatterDataSet
{
    private float shapeSize = 15f;

    public ScatterDataSet(List<Entry> values, String label) { super(values, label); }
    public void setScatterShapeSize(float size) { shapeSize = size; }
    public float getScatterShapeSize() { return shapeSize; }
    public void setScatterShape(ScatterChart.ScatterShape shape) { }
}
