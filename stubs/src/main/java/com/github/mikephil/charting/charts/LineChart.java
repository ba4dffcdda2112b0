// Replacement for the chart library's LineChart (not served by any registry we reach): draws each line set as a straight or smoothed line with circles, values, fill and the selected point.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LineChart extends AxisChart<LineData>
{
    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public LineData getLineData() { return data; }

    @Override
    protected void drawData(Canvas canvas)
    {
        for (int i = 0; i < data.getDataSetCount(); i++)
        {
            LineDataSet set = (LineDataSet) data.getSet(i);
            List<Entry> entries = new ArrayList<>(set.getValues());
            if (entries.isEmpty()) continue;
            // Sorts a copy of the entries by x, so unsorted entries still draw left to right; the
            // library does not sort and expects a set's entries already ordered by x.
            Collections.sort(entries, new Comparator<Entry>()
            {
                @Override
                public int compare(Entry a, Entry b)
                {
                    return Float.compare(a.getX(), b.getX());
                }
            });
            Path path = new Path();
            float lastX = px(entries.get(0).getX()), lastY = py(entries.get(0).getY());
            path.moveTo(lastX, lastY);
            for (int k = 1; k < entries.size(); k++)
            {
                float x = px(entries.get(k).getX()), y = py(entries.get(k).getY());
                if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER)
                {
                    // Both control points sit at the horizontal midpoint, not at the library's
                    // cubic-intensity points, so the smoothed curve has a different shape.
                    float mid = (lastX + x) / 2f;
                    path.cubicTo(mid, lastY, mid, y, x, y);
                }
                else path.lineTo(x, y);
                lastX = x;
                lastY = y;
            }
            if (set.isDrawFilledEnabled())
            {
                Path fill = new Path(path);
                fill.lineTo(lastX, contentBottom);
                fill.lineTo(px(entries.get(0).getX()), contentBottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(Math.min(85, Color.alpha(set.getFillColor())));
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor(0));
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(set.getValueTextSize()));
            float radius = set.isDrawCirclesEnabled() ? dp(set.getCircleRadius()) : 0;
            for (Entry e : entries)
            {
                if (radius > 0)
                {
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(px(e.getX()), py(e.getY()), radius, paint);
                    if (set.isDrawCircleHoleEnabled())
                    {
                        // The hole is always white and half the circle radius, where the library
                        // takes the hole colour and radius from the set.
                        paint.setColor(Color.WHITE);
                        canvas.drawCircle(px(e.getX()), py(e.getY()), radius / 2f, paint);
                    }
                }
                if (set.isDrawValuesEnabled() && entries.size() < maxVisibleValueCount)
                {
                    paint.setColor(set.getValueTextColor());
                    canvas.drawText(set.formatValue(e.getY(), e), px(e.getX()), py(e.getY()) - radius - dp(3), paint);
                }
            }
            if (highlight != null && highlight.getDataSetIndex() == i) drawHighlight(canvas, set);
        }
    }

    private void drawHighlight(Canvas canvas, LineDataSet set)
    {
        float x = px(highlight.getX()), y = py(highlight.getY());
        float[] dash = set.getHighlightDash();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(set.getHighLightColor());
        if (dash != null) paint.setPathEffect(new DashPathEffect(new float[] {dp(dash[0]), dp(dash[1])}, dash[2]));
        Path lines = new Path();
        lines.moveTo(x, contentTop);
        lines.lineTo(x, contentBottom);
        lines.moveTo(contentLeft, y);
        lines.lineTo(contentRight, y);
        canvas.drawPath(lines, paint);
        paint.setPathEffect(null);
    }
}
