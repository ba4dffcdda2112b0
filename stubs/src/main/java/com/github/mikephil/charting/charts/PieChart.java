// Replacement for the chart library's PieChart (not served by any registry we reach): draws the slices with their labels and values (as percentages if asked) and the legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends Chart<PieData>
{
    private boolean usePercentValues;
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private boolean drawHole = true;
    private float rotationAngle = 270f;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;

    public PieChart(Context context) { super(context); }
    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }

    /** Extra room (dp) around the pie. */
    public void setExtraOffsets(float left, float top, float right, float bottom)
    {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }

    /** The pie does not spin by touch, so there is nothing to slow down. */
    public void setDragDecelerationFrictionCoef(float coefficient) { }

    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }

    /** No centre text is ever set, so there is nothing to switch. */
    public void setDrawCenterText(boolean enabled) { }

    /** Where the first slice starts, in degrees clockwise from three o'clock. */
    public void setRotationAngle(float angle) { rotationAngle = angle; }

    public void setEntryLabelColor(int color) { entryLabelColor = color; }
    public void setEntryLabelTextSize(float size) { entryLabelTextSize = size; }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors)
    {
        PieDataSet set = data.getDataSet();
        for (int i = 0; i < set.getEntryCount(); i++)
        {
            labels.add(set.getEntryForIndex(i).getLabel());
            colors.add(set.getColor(i));
        }
    }

    @Override
    protected void drawChart(Canvas canvas)
    {
        PieDataSet set = data.getDataSet();
        float total = 0;
        for (PieEntry e : set.getValues()) total += e.getY();
        float legendHeight = layoutLegend(canvas, getHeight());
        float left = dp(offsetLeft), top = dp(offsetTop);
        float right = getWidth() - dp(offsetRight), bottom = getHeight() - legendHeight - dp(offsetBottom);
        float radius = Math.min(right - left, bottom - top) / 2f;
        if (!(total > 0) || radius <= 0) return;
        float cx = (left + right) / 2f, cy = (top + bottom) / 2f;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.FILL);
        float angle = rotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++)
        {
            float sweep = set.getEntryForIndex(i).getY() / total * 360f;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        if (set.getSliceSpace() > 0 && set.getEntryCount() > 1)
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getSliceSpace()));
            // Slice gaps are painted as white spokes over the slices, whereas the library shrinks
            // each slice and leaves the space empty.
            paint.setColor(Color.WHITE);
            angle = rotationAngle;
            for (int i = 0; i < set.getEntryCount(); i++)
            {
                double rad = Math.toRadians(angle);
                canvas.drawLine(cx, cy, cx + radius * (float) Math.cos(rad), cy + radius * (float) Math.sin(rad), paint);
                angle += set.getEntryForIndex(i).getY() / total * 360f;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        if (drawHole)
        {
            // The hole is always white at half the radius, with no translucent ring; the library
            // takes both from its hole colour and hole radius settings and draws a transparent
            // circle around the hole by default.
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius / 2f, paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        angle = rotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++)
        {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = e.getY() / total * 360f;
            if (sweep > 0)
            {
                double rad = Math.toRadians(angle + sweep / 2f);
                float r = radius * (drawHole ? 0.75f : 0.6f);
                float x = cx + r * (float) Math.cos(rad), y = cy + r * (float) Math.sin(rad);
                if (set.isDrawValuesEnabled())
                {
                    paint.setColor(set.getValueTextColor());
                    paint.setTextSize(dp(set.getValueTextSize()));
                    float value = usePercentValues ? e.getY() / total * 100f : e.getY();
                    canvas.drawText(set.formatValue(value, e), x, y, paint);
                }
                if (e.getLabel() != null)
                {
                    paint.setColor(entryLabelColor);
                    paint.setTextSize(dp(entryLabelTextSize));
                    canvas.drawText(e.getLabel(), x, y + paint.getFontSpacing(), paint);
                }
            }
            angle += sweep;
        }
    }
}
