// Replacement for the chart library's Legend (not served by any registry we reach): one coloured form and label per entry, laid out in rows at the chart's bottom.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase
{
    public enum LegendForm { CIRCLE, LINE }
    public enum LegendVerticalAlignment { BOTTOM }
    public enum LegendHorizontalAlignment { LEFT, CENTER }
    public enum LegendOrientation { HORIZONTAL }
    public enum LegendDirection { LEFT_TO_RIGHT }

    /**
     * Starts as CIRCLE, unlike MPAndroidChart's default SQUARE, which this stub lacks.
     */
    private LegendForm form = LegendForm.CIRCLE;
    private float formSize = 8f;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private boolean drawInside;
    private float xEntrySpace = 6f;
    private float yEntrySpace;
    private float yOffset = 3f;
    private boolean wordWrap;

    public void setForm(LegendForm form) { this.form = form; }
    public LegendForm getForm() { return form; }
    public void setFormSize(float size) { formSize = size; }
    public float getFormSize() { return formSize; }

    /** Only BOTTOM exists: the legend always sits below the chart. */
    public void setVerticalAlignment(LegendVerticalAlignment alignment) { }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) { horizontalAlignment = alignment; }
    public LegendHorizontalAlignment getHorizontalAlignment() { return horizontalAlignment; }

    /** Only HORIZONTAL exists: entries run in rows. */
    public void setOrientation(LegendOrientation orientation) { }

    /** Only LEFT_TO_RIGHT exists. */
    public void setDirection(LegendDirection direction) { }

    public void setDrawInside(boolean inside) { drawInside = inside; }
    public boolean isDrawInsideEnabled() { return drawInside; }
    public void setXEntrySpace(float space) { xEntrySpace = space; }
    public float getXEntrySpace() { return xEntrySpace; }
    public void setYEntrySpace(float space) { yEntrySpace = space; }
    public float getYEntrySpace() { return yEntrySpace; }
    public void setYOffset(float offset) { yOffset = offset; }
    public float getYOffset() { return yOffset; }
    public void setWordWrapEnabled(boolean enabled) { wordWrap = enabled; }
    public boolean isWordWrapEnabled() { return wordWrap; }
}
