// Replacement for com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener (barteksc's PDF viewer library, not served by any registry we reach): load-complete callback.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener
{
    /** Called once the document is open, with its page count. */
    void loadComplete(int pageCount);
}
