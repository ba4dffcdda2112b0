// Replacement for the chart library's Entry (not served by any registry we reach): one point of a data set, x and y (attached data is not kept).
package com.github.mikephil.charting.data;

public class Entry
{
    private final float x;
    private final float y;

    public Entry(float x, float y) { this(x, y, null); }

    public Entry(float x, float y, Object data)
    {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }
    public float getY() { return y; }
}
