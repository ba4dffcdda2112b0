// Replacement for com.github.barteksc.pdfviewer.PDFView (barteksc's PDF viewer library, not served by any registry we reach): shows the pages of a PDF file one under another; iText counts the pages, PdfRenderer draws them where the runtime has it.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.io.IOException;

/**
 * Shows the pages one under another in a plain ScrollView at the view's full width, so the
 * library's pinch zoom, double-tap zoom and page swiping are absent here. PdfRenderer draws each
 * page only as it is shown.
 */
public class PDFView extends FrameLayout
{
    private static final String TAG = "PDFView";
    /** Rendered pages kept at once; the ones farthest from the page drawn are dropped first. */
    private static final int MAX_CACHED_PAGES = 3;
    /** Height/width of an A4 page, used when a page size can't be read. */
    private static final float DEFAULT_RATIO = 842f / 595f;

    private final PageScrollView scrollView;
    private final LinearLayout pagesLayout;
    private final SparseArray<Bitmap> rendered = new SparseArray<>();
    private int lineHeight;
    private int pageCount;
    private int currentPage = -1;
    private OnPageChangeListener onPageChange;
    private DefaultScrollHandle scrollHandle;
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer renderer;

    public PDFView(Context context)
    {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        scrollView = new PageScrollView(context);
        pagesLayout = new LinearLayout(context);
        pagesLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pagesLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Space between pages in pixels. */
    public void setLineHeight(int lineHeight)
    {
        this.lineHeight = lineHeight;
    }

    /** Starts configuring the display of a PDF file; load() on the result loads it. */
    public Configurator fromFile(File file)
    {
        return new Configurator(file);
    }

    public class Configurator
    {
        private final File file;
        private int defaultPage;
        private OnPageChangeListener pageChangeListener;
        private OnLoadCompleteListener loadListener;
        private DefaultScrollHandle handle;

        private Configurator(File file)
        {
            this.file = file;
        }

        /** Page shown first (0-based). */
        public Configurator defaultPage(int page)
        {
            defaultPage = page;
            return this;
        }

        /** Listener for page changes. */
        public Configurator onPageChange(OnPageChangeListener listener)
        {
            pageChangeListener = listener;
            return this;
        }

        /** Whether annotations are drawn; PdfRenderer's display mode draws those it supports either way. */
        public Configurator enableAnnotationRendering(boolean enable)
        {
            // The flag is ignored here, while the library draws annotations only when it is set
            // and leaves them out by default.
            return this;
        }

        /** Listener told the page count once the file is open. */
        public Configurator onLoad(OnLoadCompleteListener listener)
        {
            loadListener = listener;
            return this;
        }

        /** Scroll handle showing the current page. */
        public Configurator scrollHandle(DefaultScrollHandle handle)
        {
            this.handle = handle;
            return this;
        }

        /** Opens the file and shows its pages. */
        public void load()
        {
            PDFView.this.load(this);
        }
    }

    /**
     * Reading, measuring and laying out the pages all happen on the calling thread before load()
     * returns; the library decodes the document in the background and calls its listeners later.
     */
    private void load(Configurator config)
    {
        recycle();
        onPageChange = config.pageChangeListener;

        float[] ratios = null;
        try
        {
            PdfReader reader = new PdfReader(config.file.getAbsolutePath());
            try
            {
                ratios = new float[reader.getNumberOfPages()];
                for (int i = 0; i < ratios.length; i++)
                {
                    Rectangle size = reader.getPageSizeWithRotation(i + 1);
                    ratios[i] = size.getWidth() > 0 ? size.getHeight() / size.getWidth() : DEFAULT_RATIO;
                }
            }
            finally
            {
                reader.close();
            }
        }
        catch (IOException e)
        {
            // A read failure is only logged. An unreadable file that PdfRenderer can't open either
            // ends with zero pages; the library reports load failures to an error listener, which
            // this configurator doesn't offer.
            Log.w(TAG, "Can't read " + config.file, e);
        }

        try
        {
            fileDescriptor = ParcelFileDescriptor.open(config.file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fileDescriptor);
            if (ratios == null)
            {
                ratios = new float[renderer.getPageCount()];
                for (int i = 0; i < ratios.length; i++)
                {
                    PdfRenderer.Page page = renderer.openPage(i);
                    ratios[i] = page.getWidth() > 0 ? page.getHeight() / (float) page.getWidth() : DEFAULT_RATIO;
                    page.close();
                }
            }
        }
        catch (Throwable t)
        {
            // No renderer in this runtime or an unreadable file: the pages are drawn as plain frames.
            Log.w(TAG, "PdfRenderer unavailable, drawing page frames", t);
            closeRenderer();
        }

        pageCount = ratios == null ? 0 : ratios.length;
        for (int i = 0; i < pageCount; i++)
        {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = i == 0 ? 0 : lineHeight;
            pagesLayout.addView(new PageView(getContext(), i, ratios[i]), lp);
        }

        scrollHandle = config.handle;
        if (scrollHandle != null)
        {
            if (scrollHandle.getParent() != null)
            {
                ((android.view.ViewGroup) scrollHandle.getParent()).removeView(scrollHandle);
            }
            addView(scrollHandle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }

        // loadComplete runs synchronously inside load(), before the first page is scrolled into
        // view, unlike the library's later callback.
        if (config.loadListener != null)
        {
            config.loadListener.loadComplete(pageCount);
        }

        final int firstPage = Math.max(0, Math.min(config.defaultPage, pageCount - 1));
        setCurrentPage(firstPage);
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (firstPage < pagesLayout.getChildCount())
                {
                    scrollView.scrollTo(0, pagesLayout.getChildAt(firstPage).getTop());
                }
            }
        });
    }

    private void setCurrentPage(int page)
    {
        if (pageCount == 0 || page == currentPage)
        {
            return;
        }
        currentPage = page;
        if (scrollHandle != null)
        {
            scrollHandle.setPage(page, pageCount);
        }
        if (onPageChange != null)
        {
            onPageChange.onPageChanged(page, pageCount);
        }
    }

    /** The page whose area covers the middle of the visible part. */
    private void updateCurrentPage()
    {
        int middle = scrollView.getScrollY() + scrollView.getHeight() / 2;
        int page = 0;
        for (int i = 0; i < pagesLayout.getChildCount(); i++)
        {
            if (pagesLayout.getChildAt(i).getTop() <= middle)
            {
                page = i;
            }
        }
        setCurrentPage(page);
    }

    /** The page rendered at the given size, or null where no renderer is available. */
    private Bitmap renderPage(int index, int width, int height)
    {
        Bitmap bitmap = rendered.get(index);
        if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height)
        {
            return bitmap;
        }
        if (renderer == null || width <= 0 || height <= 0)
        {
            return null;
        }
        try
        {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            PdfRenderer.Page page = renderer.openPage(index);
            try
            {
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
            finally
            {
                page.close();
            }
        }
        catch (Throwable t)
        {
            Log.w(TAG, "Can't render page " + index, t);
            return null;
        }
        rendered.put(index, bitmap);
        while (rendered.size() > MAX_CACHED_PAGES)
        {
            int farthest = 0;
            for (int i = 1; i < rendered.size(); i++)
            {
                if (Math.abs(rendered.keyAt(i) - index) > Math.abs(rendered.keyAt(farthest) - index))
                {
                    farthest = i;
                }
            }
            rendered.valueAt(farthest).recycle();
            rendered.removeAt(farthest);
        }
        return bitmap;
    }

    private void closeRenderer()
    {
        if (renderer != null)
        {
            try
            {
                renderer.close();
            }
            catch (Throwable ignored)
            {
            }
            renderer = null;
        }
        if (fileDescriptor != null)
        {
            try
            {
                fileDescriptor.close();
            }
            catch (IOException ignored)
            {
            }
            fileDescriptor = null;
        }
    }

    private void recycle()
    {
        closeRenderer();
        for (int i = 0; i < rendered.size(); i++)
        {
            rendered.valueAt(i).recycle();
        }
        rendered.clear();
        pagesLayout.removeAllViews();
        if (scrollHandle != null)
        {
            removeView(scrollHandle);
            scrollHandle = null;
        }
        pageCount = 0;
        currentPage = -1;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        closeRenderer();
        for (int i = 0; i < rendered.size(); i++)
        {
            rendered.valueAt(i).recycle();
        }
        rendered.clear();
    }

    private class PageScrollView extends ScrollView
    {
        PageScrollView(Context context)
        {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt)
        {
            super.onScrollChanged(l, t, oldl, oldt);
            updateCurrentPage();
        }
    }

    /** One page: white sheet with a frame, and the rendered content where there is a renderer. */
    private class PageView extends View
    {
        private final int index;
        private final float ratio;
        private final Paint framePaint = new Paint();
        private final Rect bounds = new Rect();

        PageView(Context context, int index, float ratio)
        {
            super(context);
            this.index = index;
            this.ratio = ratio;
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setColor(Color.GRAY);
            framePaint.setStrokeWidth(1);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, Math.round(width * ratio));
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            bounds.set(0, 0, getWidth(), getHeight());
            canvas.drawColor(Color.WHITE);
            Bitmap bitmap = renderPage(index, getWidth(), getHeight());
            if (bitmap != null && !bitmap.isRecycled())
            {
                canvas.drawBitmap(bitmap, null, bounds, null);
            }
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, framePaint);
        }
    }
}
