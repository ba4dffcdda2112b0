// Replacement for the chart library's data set base (not served by any registry we reach): the entries, label, colours and value-text settings shared by line, scatter and pie sets.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry>
{
    private final List<T> values;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;
    private float valueTextSize = 9f;
    private int valueTextColor = Color.BLACK;
    private IValueFormatter valueFormatter;
    private boolean highlightEnabled = true;

    protected DataSet(List<T> values, String label)
    {
        this.values = values == null ? new ArrayList<T>() : values;
        this.label = label;
        colors.add(Color.rgb(64, 128, 200));
    }

    public List<T> getValues() { return values; }
    public int getEntryCount() { return values.size(); }
    public T getEntryForIndex(int index) { return values.get(index); }
    public String getLabel() { return label; }

    public void setColor(int color)
    {
        colors.clear();
        colors.add(color);
    }

    public void setColors(List<Integer> colors)
    {
        this.colors.clear();
        this.colors.addAll(colors);
    }

    public int getColor(int index) { return colors.isEmpty() ? Color.GRAY : colors.get(index % colors.size()); }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public float getValueTextSize() { return valueTextSize; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public int getValueTextColor() { return valueTextColor; }
    public void setValueFormatter(IValueFormatter formatter) { valueFormatter = formatter; }

    /** The value as text: through the set's formatter if one is given, else with at most two decimals. */
    public String formatValue(float value, Entry entry)
    {
        if (valueFormatter != null) return valueFormatter.getFormattedValue(value, entry);
        if (value == (int) value) return String.valueOf((int) value);
        return String.valueOf(Math.round(value * 100f) / 100f);
    }

    public void setHighlightEnabled(boolean enabled) { highlightEnabled = enabled; }
    public boolean isHighlightEnabled() { return highlightEnabled; }
}
