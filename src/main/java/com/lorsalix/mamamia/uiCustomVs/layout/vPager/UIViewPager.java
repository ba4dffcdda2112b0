/*
 * Lays every child out as a full-size page, side by side, and moves between pages by scrolling its
 * own content one width per page. Touches are taken from children once a horizontal move passes
 * the touch slop and beats the vertical move. The drag scrolls directly; on release the pager
 * snaps with a Scroller animation that computeScroll advances frame by frame. currentPage is the
 * snap target and changes only through selectPage, which clamps it and tells the listener.
 */
package com.lorsalix.mamamia.uiCustomVs.layout.vPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: every child is a full-size page, laid out side by side. A swipe moves to the
 * next or previous page, and the page-change listener is told of every new page.
 */
public class UIViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageSelected(int page);
    }

    /**
     * Length of a snap animation in milliseconds.
     */
    private static final int SNAP_DURATION = 300;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private OnPageChangeListener pageChangeListener;

    private int currentPage;
    private boolean dragging;
    private float downX, downY, lastX;

    public UIViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public int getSelection() {
        return currentPage;
    }

    /**
     * Shows the page at once; out-of-range values go to the first or last page.
     */
    public void setSelection(int page) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        selectPage(page);
        // Needs a laid-out width: before layout getWidth is 0, and onLayout later scrolls to the
        // selected page.
        scrollTo(currentPage * getWidth(), 0);
    }

    private void selectPage(int page) {
        // Clamps to the child range; with no children, min gives -1 and max lifts it to 0, so the
        // page is 0.
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        // Re-selecting the current page sends no notification.
        boolean changed = page != currentPage;
        currentPage = page;
        if (changed && pageChangeListener != null) {
            pageChangeListener.onPageSelected(page);
        }
    }

    private void snapToPage(int page) {
        selectPage(page);
        // The animation runs from wherever the content sits now, so a release between pages covers
        // only the remaining distance.
        int dx = currentPage * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            // Page i spans x from i*width to (i+1)*width, so scrollX = page*width shows that page.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Re-aligns the scroll after a size change, but not during a snap or drag, which would
        // otherwise jump.
        if (scroller.isFinished() && !dragging) {
            scrollTo(currentPage * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // Keeps requesting frames until the Scroller reports the animation done.
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // A touch during the snap catches the page where it is.
                dragging = !scroller.isFinished();
                if (dragging) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                // Only a mostly horizontal move beyond the slop is taken, and it also stops
                // ancestors from intercepting the rest of the gesture.
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    lastX = ev.getX();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Once true, later events go to onTouchEvent instead of the child.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                downX = lastX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                }
                if (dragging) {
                    int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
                    // Content moves opposite to the finger: a 30px move left raises scrollX by 30,
                    // clamped between the first and last page.
                    int x = (int) (getScrollX() + lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, maxX)), 0);
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second; a negative value means the finger moved left.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                // Without a fling the nearest page wins: with width 1000, scrollX 1400 gives page
                // 1 and 1600 gives page 2.
                int page = getWidth() == 0 ? currentPage
                        : (getScrollX() + getWidth() / 2) / getWidth();
                if (dragging && Math.abs(velocity) > minFlingVelocity) {
                    // A fling turns one page in its direction from the page it started on.
                    page = velocity < 0 ? currentPage + 1 : currentPage - 1;
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                // snapToPage clamps, so a fling beyond the first or last page stays there.
                snapToPage(page);
                break;
        }
        // All events are consumed, including a down that no child took.
        return true;
    }
}
