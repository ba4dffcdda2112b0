// Replacement for the chart library's ScatterChart (not served by any registry we reach): draws each point of each set as a shape in the set colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;

public class ScatterChart extends AxisChart<ScatterData>
{
    public enum ScatterShape { CIRCLE }
    public ScatterChart(Context context) { super(context); }
    public ScatterChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void drawData(Canvas canvas)
    {
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < data.getDataSetCount(); i++)
        {
            ScatterDataSet set = (ScatterDataSet) data.getSet(i);
            float radius = dp(set.getScatterShapeSize()) / 2f;
            paint.setColor(set.getColor(0));
            // Every point is a circle; MPAndroidChart's default shape is a square.
            for (Entry e : set.getValues()) canvas.drawCircle(px(e.getX()), py(e.getY()), radius, paint);
        }
    }
}
