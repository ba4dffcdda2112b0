// Replacement for com.github.barteksc.pdfviewer.listener.OnPageChangeListener (barteksc's PDF viewer library, not served by any registry we reach): page-change callback.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener
{
    /** Called when another page becomes the current one (0-based). */
    void onPageChanged(int page, int pageCount);
}
