/*
 * Draws a copy of the topmost visible group's row pinned over the top of an expandable list and
 * routes taps on that copy. updateHeader, run after each layout and scroll step, finds the first
 * row's group through StickyHeaderAdapter. It rebinds the copy with the adapter's getGroupView
 * when the group changed or a dirty flag is set, and computes how far the next group's row pushes
 * it up. dispatchDraw paints the copy after the rows, and dispatchTouchEvent follows a gesture
 * that starts on it to decide whether it is a tap. The header appears only when the adapter given
 * to setAdapter is a StickyHeaderAdapter.
 */
package com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Expandable list that keeps the header of the topmost visible group drawn at its top edge. The
 * next group's row pushes it up as it arrives. The header is drawn, not added as a child, so
 * getChildAt still returns only list rows. A tap on it clicks the header's view under the finger.
 */
public class UIStickyHeaderExpandableListView extends ExpandableListView {

    /**
     * Non-null only when setAdapter got a StickyHeaderAdapter; otherwise updateHeader shows
     * nothing.
     */
    private StickyHeaderAdapter stickyAdapter;
    /**
     * The caller's listener, called from internalScrollListener.
     */
    private OnScrollListener scrollListener;

    /**
     * Copy of the group row bound by the adapter and passed back to it as convertView on each
     * rebind; it is never added to the list as a child.
     */
    private View headerView;
    /**
     * Group shown in the header, or -1 when none is drawn.
     */
    private int headerGroup = -1;
    // 0, or negative while the next group's row pushes the header up.
    private int headerOffset;
    /**
     * Forces the next updateHeader to rebind even for the same group; set on data, expansion, size
     * and idle-scroll changes.
     */
    private boolean headerDirty;

    private final int touchSlop;
    /**
     * True from a DOWN on the header until the finger moves beyond the slop or the gesture ends.
     */
    private boolean headerTouch;
    private float downX, downY;

    /**
     * Only marks the header stale; the rebind happens at the next updateHeader, such as after the
     * layout that follows.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            headerDirty = true;
        }

        @Override
        public void onInvalidated() {
            headerDirty = true;
        }
    };

    /**
     * Installed on the base list in the constructor, so it survives calls to setOnScrollListener.
     */
    private final OnScrollListener internalScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(view, scrollState);
            }
            // The header copy is rebound when scrolling stops, after callers refreshed their rows.
            if (scrollState == SCROLL_STATE_IDLE) {
                headerDirty = true;
                updateHeader();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Runs before the caller's listener, so the header already matches the new scroll
            // position when that listener is called.
            updateHeader();
            if (scrollListener != null) {
                scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    public UIStickyHeaderExpandableListView(Context context) {
        this(context, null);
    }

    public UIStickyHeaderExpandableListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.expandableListViewStyle);
    }

    public UIStickyHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Must go to the base method, since the override below only stores the caller's listener.
        super.setOnScrollListener(internalScrollListener);
    }

    /**
     * The listener is called from the list's own scroll listener, which keeps the header in place.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The base list keeps internalScrollListener as its listener; passing null only stops the
        // forwarding.
        scrollListener = l;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        if (stickyAdapter != null) {
            // Detaches the old wrapper so it stops marking this list dirty and stops reading its
            // expansion state.
            stickyAdapter.unregisterDataSetObserver(dataObserver);
            stickyAdapter.setListView(null);
        }
        stickyAdapter = adapter instanceof StickyHeaderAdapter ? (StickyHeaderAdapter) adapter : null;
        if (stickyAdapter != null) {
            stickyAdapter.setListView(this);
            stickyAdapter.registerDataSetObserver(dataObserver);
        }
        // Drops the old header view so a view from the previous adapter is never passed back as
        // convertView.
        headerView = null;
        headerGroup = -1;
        super.setAdapter(adapter);
    }

    @Override
    public boolean expandGroup(int groupPos) {
        // Marked after the base call, so the next update sees the new expansion state in both the
        // row's look and the flat positions.
        boolean expanded = super.expandGroup(groupPos);
        headerDirty = true;
        return expanded;
    }

    @Override
    public boolean collapseGroup(int groupPos) {
        boolean collapsed = super.collapseGroup(groupPos);
        headerDirty = true;
        return collapsed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The header is measured to the list width, so a new size needs a new measure.
        headerDirty = true;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Rows are in place at this point, so the first visible row and the next group's top are
        // current.
        updateHeader();
    }

    /**
     * Binds the header to the group of the first visible row and works out how far the next
     * group's row pushes it up.
     */
    private void updateHeader() {
        // With no rows or no sticky adapter, nothing is drawn.
        if (stickyAdapter == null || getChildCount() == 0) {
            headerGroup = -1;
            return;
        }
        // Subtracting list header views makes the position match the adapter's flat count; it is
        // negative while such a header view is first, which hides the sticky header.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        int group = first < 0 ? -1 : stickyAdapter.getGroupForPosition(first);
        if (group < 0) {
            headerGroup = -1;
            // Redraws so a header drawn earlier disappears.
            invalidate();
            return;
        }
        if (group != headerGroup || headerDirty || headerView == null) {
            headerDirty = false;
            // Asks for the group row with its current expanded state, reusing the old copy.
            View view = stickyAdapter.getGroupView(group, isGroupExpanded(group), headerView, this);
            if (view == null) {
                headerGroup = -1;
                return;
            }
            headerView = view;
            headerGroup = group;
            measureHeader();
        }

        headerOffset = 0;
        // -1 for the last group, which is then never pushed.
        int next = stickyAdapter.getPositionForGroup(group + 1);
        if (next >= 0) {
            // Converts the next group's flat position to a child index; null when that row is not
            // on screen.
            View nextRow = getChildAt(next + getHeaderViewsCount() - getFirstVisiblePosition());
            if (nextRow != null && nextRow.getTop() < headerView.getMeasuredHeight()) {
                // Header height 60 and a next-row top of 40 give -20, so the header is drawn 20
                // pixels higher and its bottom meets the row.
                headerOffset = nextRow.getTop() - headerView.getMeasuredHeight();
            }
        }
        invalidate();
    }

    private void measureHeader() {
        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        // Width fills the list inside its padding; before the first layout this is 0 until
        // onSizeChanged marks a remeasure.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // A fixed positive height is used exactly; match_parent and wrap_content are measured
        // unbounded, at the content's own height.
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        // Laid out at the origin because dispatchDraw places it by translating the canvas.
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
    }

    private boolean isHeaderShown() {
        return headerView != null && headerGroup >= 0;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the rows so it covers them.
        super.dispatchDraw(canvas);
        if (isHeaderShown()) {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + headerOffset);
            // Limits drawing to the header's measured size at its translated place.
            canvas.clipRect(0, 0, headerView.getWidth(), headerView.getHeight());
            headerView.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * A tap on the header goes to the header's clickable view under the finger instead of the row
     * beneath it; scrolling that starts on the header still scrolls the list.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // A DOWN hits the header when its y below the top padding is above the header's
                // visible bottom, e.g. the first 40 pixels with offset -20 and height 60; x is not
                // checked. The DOWN still reaches the list so a scroll can start.
                headerTouch = isHeaderShown() && isEnabled()
                        && downY - getPaddingTop() < headerOffset + headerView.getHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                if (headerTouch && (Math.abs(ev.getX() - downX) > touchSlop
                        || Math.abs(ev.getY() - downY) > touchSlop)) {
                    // A drag ends the tap; the list, which saw every event, keeps scrolling.
                    headerTouch = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (headerTouch && isHeaderShown()) {
                    headerTouch = false;
                    // The list saw the DOWN, so it gets a cancel instead of this UP and does not
                    // click the row under the header.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    // Moves the finger position into header coordinates by undoing the padding and
                    // push translations.
                    View target = findClickable(headerView, (int) ev.getX() - getPaddingLeft(),
                            (int) ev.getY() - getPaddingTop() - headerOffset);
                    if (target != null) {
                        target.performClick();
                        // The click may have changed what the group row shows.
                        headerDirty = true;
                        updateHeader();
                    }
                    // The UP is consumed even when nothing clickable was hit.
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                headerTouch = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    // Deepest clickable view under (x, y), given in the coordinates of view.
    private static View findClickable(View view, int x, int y) {
        // Hidden or gone views and their children never catch the tap.
        if (view.getVisibility() != VISIBLE) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            Rect rect = new Rect();
            // Children are checked from last to first, the order in which they are drawn on top;
            // getHitRect uses the child's position in its parent.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                child.getHitRect(rect);
                if (rect.contains(x, y)) {
                    View found = findClickable(child, x - child.getLeft(), y - child.getTop());
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        // Falls back to this view when no child matched, and gives null if it isn't clickable
        // either.
        return view.isClickable() ? view : null;
    }
}
