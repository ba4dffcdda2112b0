// Replacement for the chart library's Description (not served by any registry we reach): a short text drawn in the chart's lower right corner.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase
{
    /**
     * Starts empty, unlike the library's "Description Label".
     */
    private String text = "";

    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
}
