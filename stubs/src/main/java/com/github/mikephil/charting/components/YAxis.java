// Replacement for the chart library's YAxis (not served by any registry we reach): a vertical axis, with headroom above the data and optional inversion.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase
{
    private float spaceTop = 10f;
    private boolean inverted;

    /** Room above the highest value, in percent of the value range. */
    public void setSpaceTop(float percent) { spaceTop = percent; }

    public float getSpaceTop() { return spaceTop; }
    public void setInverted(boolean inverted) { this.inverted = inverted; }
    public boolean isInverted() { return inverted; }
}
