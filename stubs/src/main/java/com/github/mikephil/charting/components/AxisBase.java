// Replacement for the chart library's AxisBase (not served by any registry we reach): an axis's range, label count and spacing, label formatter and limit lines.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase
{
    private int labelCount = 6;
    private float granularity;
    private IAxisValueFormatter valueFormatter;
    private Float axisMinimum;
    private Float axisMaximum;
    private boolean limitLinesBehindData;
    private final List<LimitLine> limitLines = new ArrayList<>();

    /**
     * Only the lower bound of 2 is enforced; MPAndroidChart also caps the count at 25.
     */
    public void setLabelCount(int count) { labelCount = Math.max(2, count); }

    /** force is accepted; labels always sit at a round step near range / count. */
    public void setLabelCount(int count, boolean force) { setLabelCount(count); }

    public void setGranularity(float granularity) { this.granularity = granularity; }
    public void setValueFormatter(IAxisValueFormatter formatter) { valueFormatter = formatter; }
    public void setAxisMinimum(float min) { axisMinimum = min; }
    public void setAxisMaximum(float max) { axisMaximum = max; }
    public Float getAxisMinimum() { return axisMinimum; }
    public Float getAxisMaximum() { return axisMaximum; }
    public void setDrawLimitLinesBehindData(boolean behind) { limitLinesBehindData = behind; }
    public boolean isDrawLimitLinesBehindData() { return limitLinesBehindData; }
    public void addLimitLine(LimitLine line) { limitLines.add(line); }
    public List<LimitLine> getLimitLines() { return limitLines; }

    /** Label positions over [min, max]: about labelCount of them, a round step, at least the granularity. */
    public List<Float> computeLabelValues(float min, float max)
    {
        List<Float> result = new ArrayList<>();
        double raw = (max - min) / (double) labelCount;
        if (!(raw > 0)) return result;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normal = raw / magnitude;
        double step = (normal <= 1 ? 1 : normal <= 2 ? 2 : normal <= 5 ? 5 : 10) * magnitude;
        if (granularity > 0) step = Math.max(step, granularity);
        double first = Math.ceil(min / step - 1e-6) * step;
        for (int k = 0; first + k * step <= max + step * 1e-6 && k < 200; k++) result.add((float) (first + k * step));
        return result;
    }

    public String getFormattedLabel(float value)
    {
        if (valueFormatter != null) return valueFormatter.getFormattedValue(value, this);
        if (Math.abs(value - Math.round(value)) < 1e-3f) return String.valueOf(Math.round(value));
        return String.valueOf(Math.round(value * 100f) / 100f);
    }
}
