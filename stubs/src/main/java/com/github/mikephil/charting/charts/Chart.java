// Replacement for the chart library's Chart base view (not served by any registry we reach): holds the data, legend, description and selection, and draws them on a Canvas.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View
{
    protected T data;
    protected Highlight highlight;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private Description description = new Description();
    private String noDataText = "No data";
    private int noDataTextColor = Color.GRAY;
    private OnChartValueSelectedListener listener;

    public Chart(Context context) { super(context); }
    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setData(T data)
    {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public void clear()
    {
        data = null;
        highlight = null;
        invalidate();
    }

    public Legend getLegend() { return legend; }
    public Description getDescription() { return description; }

    /** null hides the description. */
    public void setDescription(Description description) { this.description = description; }

    public void setNoDataText(String text) { noDataText = text; }
    public void setNoDataTextColor(int color) { noDataTextColor = color; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) { this.listener = listener; }

    /** The chart is drawn at once; the durations are accepted without an animation. */
    public void animateXY(int durationMillisX, int durationMillisY) { invalidate(); }

    /** Selects the entry of the given set at x (the one nearest y if several), tells the listener. */
    public void highlightValue(float x, float y, int dataSetIndex)
    {
        Entry found = null;
        if (data != null && dataSetIndex >= 0 && dataSetIndex < data.getDataSetCount())
        {
            for (Entry e : data.getSet(dataSetIndex).getValues())
            {
                if (e.getX() == x && (found == null || Math.abs(e.getY() - y) < Math.abs(found.getY() - y))) found = e;
            }
        }
        select(found, dataSetIndex);
    }

    /** Sets the selection without telling the listener; null or empty clears it. */
    public void highlightValues(Highlight[] highlights)
    {
        // Only the first highlight is kept, so at most one point shows as selected; the library
        // keeps the whole array and draws every highlight in it.
        highlight = highlights == null || highlights.length == 0 ? null : highlights[0];
        invalidate();
    }

    protected void select(Entry entry, int dataSetIndex)
    {
        highlight = entry == null ? null : new Highlight(entry.getX(), entry.getY(), dataSetIndex);
        invalidate();
        if (listener == null) return;
        if (entry == null) listener.onNothingSelected();
        else listener.onValueSelected(entry, highlight);
    }

    protected float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        if (data == null)
        {
            paint.setColor(noDataTextColor);
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText == null ? "" : noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        drawChart(canvas);
        if (description != null && description.isEnabled() && description.getText() != null)
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(description.getTextColor());
            paint.setTextSize(dp(description.getTextSize()));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - dp(4), getHeight() - dp(4), paint);
        }
    }

    protected abstract void drawChart(Canvas canvas);

    /** Adds one label and colour per legend entry. */
    protected void collectLegend(List<String> labels, List<Integer> colors)
    {
        // Each set gives one legend entry in its first colour, whereas the library adds one form
        // per colour of a multi-colour set and labels only the last of them.
        for (int i = 0; i < data.getDataSetCount(); i++)
        {
            labels.add(data.getSet(i).getLabel());
            colors.add(data.getSet(i).getColor(0));
        }
    }

    /**
     * Lays the legend out in rows (wrapping when word wrap is on) above bottom, draws it if canvas
     * is not null, and returns the height it takes; 0 when it is off or drawn inside the chart.
     */
    protected float layoutLegend(Canvas canvas, float bottom)
    {
        if (!legend.isEnabled()) return 0;
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectLegend(labels, colors);
        for (int i = labels.size() - 1; i >= 0; i--)
        {
            if (labels.get(i) == null || labels.get(i).isEmpty())
            {
                labels.remove(i);
                colors.remove(i);
            }
        }
        if (labels.isEmpty()) return 0;
        paint.setTextSize(dp(legend.getTextSize()));
        paint.setTextAlign(Paint.Align.LEFT);
        float form = dp(legend.getFormSize());
        float gap = dp(4);
        float space = dp(legend.getXEntrySpace());
        float lineHeight = Math.max(form, paint.getFontSpacing()) + dp(legend.getYEntrySpace());
        float maxWidth = getWidth() - dp(8);
        List<Integer> rowStarts = new ArrayList<>();
        List<Float> rowWidths = new ArrayList<>();
        float rowWidth = 0;
        for (int i = 0; i < labels.size(); i++)
        {
            float w = form + gap + paint.measureText(labels.get(i));
            if (i == 0 || (legend.isWordWrapEnabled() && rowWidth + space + w > maxWidth))
            {
                if (i > 0) rowWidths.add(rowWidth);
                rowStarts.add(i);
                rowWidth = w;
            }
            else rowWidth += space + w;
        }
        rowWidths.add(rowWidth);
        float height = rowStarts.size() * lineHeight + dp(legend.getYOffset());
        if (canvas != null)
        {
            float top = bottom - height;
            for (int r = 0; r < rowStarts.size(); r++)
            {
                int end = r + 1 < rowStarts.size() ? rowStarts.get(r + 1) : labels.size();
                float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER
                        ? (getWidth() - rowWidths.get(r)) / 2f : dp(4);
                float mid = top + r * lineHeight + lineHeight / 2f;
                for (int i = rowStarts.get(r); i < end; i++)
                {
                    paint.setColor(colors.get(i));
                    if (legend.getForm() == Legend.LegendForm.LINE)
                    {
                        paint.setStrokeWidth(dp(2));
                        canvas.drawLine(x, mid, x + form, mid, paint);
                    }
                    else canvas.drawCircle(x + form / 2f, mid, form / 2f, paint);
                    paint.setColor(legend.getTextColor());
                    canvas.drawText(labels.get(i), x + form + gap, mid - (paint.ascent() + paint.descent()) / 2f, paint);
                    x += form + gap + paint.measureText(labels.get(i)) + space;
                }
            }
        }
        return legend.isDrawInsideEnabled() ? 0 : height;
    }
}
