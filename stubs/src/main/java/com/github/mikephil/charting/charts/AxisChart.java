// Replacement for the chart library's axis-based chart base (not served by any registry we reach): X axis, left/right Y axes, grid, limit lines and tap selection for line and scatter charts.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * Draws the whole data range with no zoom or panning. The ranges come from the data or from fixed
 * limits on the left axis only; the right axis reuses the left axis's range, labels and inversion,
 * whereas MPAndroidChart gives each Y axis its own.
 */
public abstract class AxisChart<T extends ChartData<?>> extends Chart<T>
{
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    protected int maxVisibleValueCount = 100;
    protected float xMin, xMax, yMin, yMax;
    protected float contentLeft, contentTop, contentRight, contentBottom;

    public AxisChart(Context context) { super(context); }
    public AxisChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }

    /** Values are drawn only for sets with fewer entries than this. */
    public void setMaxVisibleValueCount(int count) { maxVisibleValueCount = count; }

    // The chart always shows its whole range: no zooming, so these settings are accepted as they are.
    public void setDrawGridBackground(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setScaleXEnabled(boolean enabled) { }
    public void setScaleYEnabled(boolean enabled) { }
    public void setDoubleTapToZoomEnabled(boolean enabled) { }
    public void setVisibleXRangeMinimum(float range) { }
    protected float px(float x) { return contentLeft + (x - xMin) / (xMax - xMin) * (contentRight - contentLeft); }

    protected float py(float y)
    {
        float f = (y - yMin) / (yMax - yMin) * (contentBottom - contentTop);
        return axisLeft.isInverted() ? contentTop + f : contentBottom - f;
    }

    private void computeRanges()
    {
        float dxMin = Float.MAX_VALUE, dxMax = -Float.MAX_VALUE, dyMin = Float.MAX_VALUE, dyMax = -Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++)
        {
            for (Entry e : data.getSet(i).getValues())
            {
                dxMin = Math.min(dxMin, e.getX());
                dxMax = Math.max(dxMax, e.getX());
                dyMin = Math.min(dyMin, e.getY());
                dyMax = Math.max(dyMax, e.getY());
            }
        }
        if (dxMin > dxMax)
        {
            dxMin = dyMin = 0;
            dxMax = dyMax = 1;
        }
        float yRange = dyMax - dyMin > 0 ? dyMax - dyMin : Math.max(1f, Math.abs(dyMax));
        xMin = xAxis.getAxisMinimum() != null ? xAxis.getAxisMinimum() : dxMin;
        xMax = xAxis.getAxisMaximum() != null ? xAxis.getAxisMaximum() : dxMax;
        // The bottom margin is fixed at 10% of the data range, whereas the library takes it from
        // the axis's space-bottom setting.
        yMin = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : dyMin - yRange * 0.1f;
        yMax = axisLeft.getAxisMaximum() != null ? axisLeft.getAxisMaximum()
                                                 : dyMax + yRange * axisLeft.getSpaceTop() / 100f;
        if (!(xMax > xMin)) xMax = xMin + 1;
        if (!(yMax > yMin)) yMax = yMin + 1;
    }

    private float widestLabel(YAxis axis, List<Float> values)
    {
        paint.setTextSize(dp(axis.getTextSize()));
        float w = 0;
        for (float v : values) w = Math.max(w, paint.measureText(axis.getFormattedLabel(v)));
        return w;
    }

    @Override
    protected void drawChart(Canvas canvas)
    {
        computeRanges();
        List<Float> xLabels = xAxis.computeLabelValues(xMin, xMax);
        List<Float> yLabels = axisLeft.computeLabelValues(yMin, yMax);
        float pad = dp(6);
        paint.setTextSize(dp(xAxis.getTextSize()));
        float xLabelHeight = xAxis.isEnabled() ? paint.getFontSpacing() + pad : 0;
        float legendHeight = layoutLegend(null, 0);
        contentLeft = pad + (axisLeft.isEnabled() ? widestLabel(axisLeft, yLabels) + pad : 0);
        contentRight = getWidth() - pad - (axisRight.isEnabled() ? widestLabel(axisRight, yLabels) + pad : 0);
        contentTop = pad + (xAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED ? xLabelHeight : dp(4));
        contentBottom = getHeight() - pad - xLabelHeight - legendHeight;
        if (contentRight <= contentLeft || contentBottom <= contentTop) return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        // Grid lines are drawn at every label in one fixed colour, whatever the axes' grid
        // settings, unlike the library, which honours each axis's grid flags and colour.
        paint.setColor(0x22000000);
        for (float v : xLabels) canvas.drawLine(px(v), contentTop, px(v), contentBottom, paint);
        for (float v : yLabels) canvas.drawLine(contentLeft, py(v), contentRight, py(v), paint);

        if (xAxis.isDrawLimitLinesBehindData()) drawLimitLines(canvas);
        canvas.save();
        canvas.clipRect(contentLeft - dp(8), contentTop - dp(8), contentRight + dp(8), contentBottom + dp(8));
        drawData(canvas);
        canvas.restore();
        if (!xAxis.isDrawLimitLinesBehindData()) drawLimitLines(canvas);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setPathEffect(null);
        if (xAxis.isEnabled())
        {
            paint.setColor(xAxis.getTextColor());
            canvas.drawLine(contentLeft, contentBottom, contentRight, contentBottom, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(dp(xAxis.getTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            for (float v : xLabels)
            {
                // Labels go below the content for any position except BOTH_SIDED, so the library's
                // default TOP position puts them at the bottom here.
                drawXLabel(canvas, v, contentBottom + pad - paint.ascent());
                if (xAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED) drawXLabel(canvas, v, contentTop - pad - paint.descent());
            }
        }
        drawYAxis(canvas, axisLeft, yLabels, contentLeft, -pad);
        drawYAxis(canvas, axisRight, yLabels, contentRight, pad);
        layoutLegend(canvas, getHeight());
    }

    private void drawXLabel(Canvas canvas, float value, float baseline)
    {
        String text = xAxis.getFormattedLabel(value);
        if (text == null || text.isEmpty()) return;
        canvas.save();
        canvas.rotate(xAxis.getLabelRotationAngle(), px(value), baseline);
        canvas.drawText(text, px(value), baseline, paint);
        canvas.restore();
    }

    private void drawYAxis(Canvas canvas, YAxis axis, List<Float> values, float x, float offset)
    {
        if (!axis.isEnabled()) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(axis.getTextColor());
        canvas.drawLine(x, contentTop, x, contentBottom, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(axis.getTextSize()));
        paint.setTextAlign(offset < 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (float v : values)
        {
            canvas.drawText(axis.getFormattedLabel(v), x + offset, py(v) - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    private void drawLimitLines(Canvas canvas)
    {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        // Only X-axis limit lines are drawn, all light grey and unlabelled. The library draws
        // limit lines on every axis with their own colour, width and label.
        paint.setColor(Color.LTGRAY);
        for (LimitLine line : xAxis.getLimitLines())
        {
            float x = px(line.getLimit());
            if (x >= contentLeft && x <= contentRight) canvas.drawLine(x, contentTop, x, contentBottom, paint);
        }
    }

    /** Draws the data sets inside the content area, using px/py to place values. */
    protected abstract void drawData(Canvas canvas);

    /** A tap selects the nearest point of a set that allows highlighting, or clears the selection. */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean selectable = false;
        for (int i = 0; data != null && i < data.getDataSetCount(); i++) selectable |= data.getSet(i).isHighlightEnabled();
        if (!selectable || contentRight <= contentLeft) return super.onTouchEvent(event);
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        Entry best = null;
        int bestSet = -1;
        float bestDistance = dp(24) * dp(24);
        for (int i = 0; i < data.getDataSetCount(); i++)
        {
            DataSet<? extends Entry> set = data.getSet(i);
            if (!set.isHighlightEnabled()) continue;
            for (Entry e : set.getValues())
            {
                float dx = px(e.getX()) - event.getX(), dy = py(e.getY()) - event.getY();
                if (dx * dx + dy * dy < bestDistance)
                {
                    bestDistance = dx * dx + dy * dy;
                    best = e;
                    bestSet = i;
                }
            }
        }
        select(best, bestSet);
        performClick();
        return true;
    }
}
