// Replacement for android.support.v4.view.ViewPager (support library, not served by any registry we reach): a simple horizontal pager that pages by swipe or setCurrentItem.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewPager extends ViewGroup
{
    public interface OnPageChangeListener
    {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams
    {
        public LayoutParams()
        {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }
    }

    private static class ItemInfo
    {
        Object object;
        int    position;
    }

    private static final int SCROLL_STATE_IDLE     = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;
    private static final int MAX_SETTLE_DURATION   = 600;

    private final ArrayList<ItemInfo>             items     = new ArrayList<>();
    private final List<OnPageChangeListener>      listeners = new ArrayList<>();
    private final DataSetObserver                 observer  = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            dataSetChanged();
        }
    };
    private PagerAdapter    adapter;
    private int             curItem;
    private int             scrollState = SCROLL_STATE_IDLE;
    private Scroller        scroller;
    private VelocityTracker velocityTracker;
    private int             touchSlop;
    private int             minFlingVelocity;
    private int             maxFlingVelocity;
    private boolean         beingDragged;
    private float           downX;
    private float           downY;
    private float           lastX;

    public ViewPager(Context context)
    {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        scroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledPagingTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(PagerAdapter newAdapter)
    {
        if (adapter != null)
        {
            adapter.unregisterObserver(observer);
            for (ItemInfo ii : items)
            {
                adapter.destroyItem(this, ii.position, ii.object);
            }
            items.clear();
            removeAllViews();
        }
        scroller.abortAnimation();
        curItem = 0;
        scrollTo(0, 0);
        adapter = newAdapter;
        if (adapter != null)
        {
            adapter.registerObserver(observer);
            populate();
        }
        requestLayout();
    }

    public void setCurrentItem(int item)
    {
        setCurrentItemInternal(item, getWidth() > 0);
    }

    /** setCurrentItem with a choice of smooth scrolling. */
    public void setCurrentItem(int item, boolean smoothScroll)
    {
        setCurrentItemInternal(item, smoothScroll);
    }

    /** Adds a page change listener. */
    public void addOnPageChangeListener(OnPageChangeListener listener)
    {
        listeners.add(listener);
    }

    private int pageCount()
    {
        return adapter == null ? 0 : adapter.getCount();
    }

    private void setCurrentItemInternal(int item, boolean smooth)
    {
        int count = pageCount();
        if (count == 0)
        {
            return;
        }
        item = Math.max(0, Math.min(item, count - 1));
        boolean changed = item != curItem;
        curItem = item;
        populate();
        int destX = item * getWidth();
        if (smooth && getWidth() > 0)
        {
            smoothScrollTo(destX);
        }
        else
        {
            scroller.abortAnimation();
            scrollTo(destX, 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
        if (changed)
        {
            for (OnPageChangeListener l : new ArrayList<>(listeners))
            {
                l.onPageSelected(item);
            }
        }
    }

    private void dataSetChanged()
    {
        // Existing pages are kept as they are, and only those now outside the current page and its
        // neighbours are destroyed; the support library's ViewPager asks the adapter's
        // getItemPosition for each page to keep, move or recreate it.
        int count = pageCount();
        if (curItem >= count)
        {
            curItem = Math.max(0, count - 1);
        }
        populate();
        scroller.abortAnimation();
        scrollTo(curItem * getWidth(), 0);
        requestLayout();
    }

    /** Keeps the current page and its neighbours instantiated, and tells the adapter the current one. */
    private void populate()
    {
        if (adapter == null)
        {
            return;
        }
        int count = adapter.getCount();
        int start = Math.max(0, curItem - 1);
        int end = Math.min(count - 1, curItem + 1);
        // These changes are not bracketed by startUpdate and finishUpdate calls, unlike the
        // library's populate, so the adapter is never told when a batch of page changes ends.
        for (int i = items.size() - 1; i >= 0; i--)
        {
            ItemInfo ii = items.get(i);
            if (ii.position < start || ii.position > end)
            {
                items.remove(i);
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int p = start; p <= end; p++)
        {
            if (infoForPosition(p) == null)
            {
                ItemInfo ii = new ItemInfo();
                ii.position = p;
                ii.object = adapter.instantiateItem(this, p);
                items.add(ii);
            }
        }
        Collections.sort(items, new Comparator<ItemInfo>()
        {
            @Override
            public int compare(ItemInfo a, ItemInfo b)
            {
                return a.position - b.position;
            }
        });
        ItemInfo current = infoForPosition(curItem);
        if (current != null)
        {
            adapter.setPrimaryItem(this, curItem, current.object);
        }
    }

    private ItemInfo infoForPosition(int position)
    {
        for (ItemInfo ii : items)
        {
            if (ii.position == position)
            {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child)
    {
        for (ItemInfo ii : items)
        {
            if (adapter.isViewFromObject(child, ii.object))
            {
                return ii;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int childHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        int ws = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE)
            {
                child.measure(ws, hs);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            ItemInfo ii = adapter == null ? null : infoForChild(child);
            if (child.getVisibility() == GONE || ii == null)
            {
                continue;
            }
            int left = ii.position * width + getPaddingLeft();
            int top = getPaddingTop();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw)
        {
            scroller.abortAnimation();
            scrollTo(curItem * w, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if (width <= 0 || listeners.isEmpty())
        {
            return;
        }
        int position = l / width;
        int offsetPixels = l - position * width;
        for (OnPageChangeListener listener : new ArrayList<>(listeners))
        {
            listener.onPageScrolled(position, offsetPixels / (float) width, offsetPixels);
        }
    }

    @Override
    public void computeScroll()
    {
        if (scroller.computeScrollOffset())
        {
            scrollTo(scroller.getCurrX(), 0);
            if (scroller.isFinished())
            {
                setScrollState(SCROLL_STATE_IDLE);
            }
            else
            {
                postInvalidateOnAnimation();
            }
        }
    }

    private void smoothScrollTo(int destX)
    {
        int dx = destX - getScrollX();
        if (dx == 0)
        {
            scroller.abortAnimation();
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        int duration = Math.min(MAX_SETTLE_DURATION, 150 + Math.abs(dx) * 400 / Math.max(1, getWidth()));
        scroller.startScroll(getScrollX(), 0, dx, 0, duration);
        setScrollState(SCROLL_STATE_SETTLING);
        postInvalidateOnAnimation();
    }

    private void setScrollState(int state)
    {
        if (scrollState != state)
        {
            scrollState = state;
            for (OnPageChangeListener l : new ArrayList<>(listeners))
            {
                l.onPageScrollStateChanged(state);
            }
        }
    }

    private void trackVelocity(MotionEvent ev)
    {
        if (velocityTracker == null)
        {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void endDrag()
    {
        beingDragged = false;
        if (velocityTracker != null)
        {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private boolean checkStartDrag(float x, float y)
    {
        float dx = x - downX;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(y - downY))
        {
            beingDragged = true;
            lastX = x;
            setScrollState(SCROLL_STATE_DRAGGING);
            if (getParent() != null)
            {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return beingDragged;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (pageCount() == 0)
        {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                beingDragged = false;
                if (!scroller.isFinished())
                {
                    // A settling pager is caught by the finger.
                    scroller.abortAnimation();
                    beingDragged = true;
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged)
                {
                    // No check is made whether a child under the touch can itself scroll
                    // horizontally; the library's ViewPager lets such a child keep the gesture
                    // rather than starting a drag.
                    checkStartDrag(ev.getX(), ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged)
                {
                    setCurrentItemInternal(curItem, true);
                }
                endDrag();
                break;
            default:
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        int count = pageCount();
        if (count == 0)
        {
            return false;
        }
        trackVelocity(ev);
        int width = getWidth();
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                downX = lastX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && !checkStartDrag(ev.getX(), ev.getY()))
                {
                    break;
                }
                float x = ev.getX();
                // Only the current page and its neighbours exist, so the drag stays within them.
                int minX = Math.max(0, curItem - 1) * width;
                int maxX = Math.min(count - 1, curItem + 1) * width;
                int newX = (int) (getScrollX() + lastX - x);
                // At the first and last page the drag stops hard at the bound, with none of the
                // edge glow the library draws there.
                scrollTo(Math.max(minX, Math.min(maxX, newX)), 0);
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
                if (beingDragged && width > 0)
                {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocity = velocityTracker.getXVelocity();
                    float pageOffset = getScrollX() / (float) width;
                    int page = (int) pageOffset;
                    int target;
                    // The fling distance threshold here is the touch slop; the library's ViewPager
                    // uses its own, larger minimum fling distance.
                    if (Math.abs(velocity) > minFlingVelocity && Math.abs(ev.getX() - downX) > touchSlop)
                    {
                        target = velocity > 0 ? page : page + 1;
                    }
                    else
                    {
                        // Rounds at the half-page mark, so an offset of 1.4 pages settles on page
                        // 1 and 1.5 on page 2; the library instead needs about 0.6 of a page in
                        // either direction to leave the current item.
                        target = Math.round(pageOffset);
                    }
                    setCurrentItemInternal(target, true);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged)
                {
                    setCurrentItemInternal(curItem, true);
                }
                endDrag();
                break;
            // Secondary pointers are not followed; the library's ViewPager handles
            // ACTION_POINTER_DOWN and ACTION_POINTER_UP to hand the drag to another finger.
            default:
                break;
        }
        return true;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        LayoutParams lp = new LayoutParams();
        lp.width = p.width;
        lp.height = p.height;
        return lp;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        return p instanceof LayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new LayoutParams(getContext(), attrs);
    }
}
