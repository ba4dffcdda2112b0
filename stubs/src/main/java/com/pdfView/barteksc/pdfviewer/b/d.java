// Replacement for com.pdfView.barteksc.pdfviewer.b.d (obfuscated PDF viewer library, not served by any registry we reach): page-change callback.
package com.pdfView.barteksc.pdfviewer.b;

public interface d
{
    /** Called when another page becomes the current one (0-based). */
    void a(int page, int pageCount);
}
