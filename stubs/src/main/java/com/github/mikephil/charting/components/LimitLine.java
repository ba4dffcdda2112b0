// Replacement for the chart library's LimitLine (not served by any registry we reach): a guide line drawn across the chart at one axis value.
package com.github.mikephil.charting.components;

public class LimitLine
{
    private final float limit;

    public LimitLine(float limit) { this.limit = limit; }
    public float getLimit() { return limit; }
}
