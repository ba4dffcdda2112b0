// Replacement for the chart library's PieDataSet (not served by any registry we reach): the pie's slices, their colours and the gap between them.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry>
{
    private float sliceSpace;

    public PieDataSet(List<PieEntry> values, String label) { super(values, label); }
    public void setSliceSpace(float space) { sliceSpace = space; }
    public float getSliceSpace() { return sliceSpace; }
    public void setSelectionShift(float shift) { }
}
