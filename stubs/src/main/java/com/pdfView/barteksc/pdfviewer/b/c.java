// Replacement for com.pdfView.barteksc.pdfviewer.b.c (obfuscated PDF viewer library, not served by any registry we reach): load-complete callback.
package com.pdfView.barteksc.pdfviewer.b;

public interface c
{
    /** Called once the document is open, with its page count. */
    void a(int pageCount);
}
