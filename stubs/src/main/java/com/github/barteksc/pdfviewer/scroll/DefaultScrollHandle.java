// Replacement for com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle (barteksc's PDF viewer library, not served by any registry we reach): scroll handle showing the current page number.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Unlike the library's handle, this one is plain text and can't be dragged.
 */
public class DefaultScrollHandle extends TextView
{
    public DefaultScrollHandle(Context context)
    {
        super(context);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        setPadding(pad * 2, pad, pad * 2, pad);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setBackgroundColor(0x99000000);
    }

    /** Shows "page / count" for the 0-based page; hidden while there are no pages. */
    public void setPage(int page, int pageCount)
    {
        setText((page + 1) + " / " + pageCount);
        setVisibility(pageCount > 0 ? VISIBLE : GONE);
    }
}
