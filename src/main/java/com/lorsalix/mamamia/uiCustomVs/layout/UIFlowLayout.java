/*
 * Arranges children left to right and wraps them into rows, building the children from a
 * FlowAdapter while measuring. onMeasure adds a view for each adapter position not yet in
 * loadedPositions, then computes the height with the same wrapping rule onLayout uses to place the
 * children. The adapter holds the layout weakly; setItems and notifyDataSetChanged, like
 * setAdapter, drop all children and positions and raise needsLayout, so the next measure pass
 * rebuilds every view.
 */
package com.lorsalix.mamamia.uiCustomVs.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class UIFlowLayout extends ViewGroup
{
    public static abstract class FlowAdapter<T> extends BaseAdapter
    {
        List<T>                     items;
        /**
         * Held weakly so the adapter does not keep the layout alive; once it is gone, getView
         * returns null and notifyDataSetChanged has nothing to reset.
         */
        WeakReference<UIFlowLayout> layoutRef;

        public FlowAdapter(UIFlowLayout layout) {
            items     = new ArrayList<>();
            layoutRef = new WeakReference<>(layout);
        }

        public void setItems(List<T> newItems) {
            // Keeps the caller's list itself rather than a copy.
            items = newItems;
            notifyDataSetChanged();
        }

        @Override public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            UIFlowLayout layout = layoutRef.get();
            if(layout != null) {
                layout.removeAllViews();
                layout.loadedPositions.clear();
                layout.needsLayout.set(true);
            }
        }

        @Override public int getCount() { return items.size();    }
        @Override public long getItemId(int position) { return position; }
        @Override public T getItem(int position) { return items.get(position); }
        public List<T> getItems() { return items; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UIFlowLayout layout = layoutRef.get();

            if (layout != null) {
                return createView(layout, position, convertView, parent);
            }

            return null;
        }

        public abstract View createView(UIFlowLayout layout, int position, View convertView, ViewGroup parent);
    }

    private static final int HORIZONTAL_SPACING = 12;
    private static final int VERTICAL_SPACING   = 24;

    FlowAdapter adapter;

    /**
     * Adapter positions that already have a child; onMeasure skips these, so each position gets
     * one view per data set.
     */
    private TreeSet<Integer> loadedPositions = new TreeSet<>();
    private AtomicBoolean needsLayout = new AtomicBoolean(true);
    private int contentHeight = 0;

    public UIFlowLayout(Context context) { super(context); }
    public UIFlowLayout(Context context, AttributeSet attrs) { super(context, attrs); }
    public UIFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if(adapter!=null)
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Measures only children added in earlier passes; views created below are measured one
            // by one.
            measureChildren(widthMeasureSpec, heightMeasureSpec);

            int count = adapter.getCount();

            for (int i=0; i<count; i++)
            {
                if(!loadedPositions.contains(i))
                {
                    View child = adapter.getView(i, null, null);
                    addView(child);
                    loadedPositions.add(i);

                    // A view not yet measured reports 0 for both sizes, and 0 as a MeasureSpec
                    // means UNSPECIFIED, so the child takes its own preferred size.
                    child.measure(child.getMeasuredWidth(), child.getMeasuredHeight());
                }
            }

            // The height is that of the rows onLayout makes of these children at this width.
            int x = 0;
            int y = 0;
            int rowHeight = 0;
            for (int i=0; i<getChildCount(); i++) {
                View child = getChildAt(i);
                // A child wraps when it plus one spacing would pass width minus another spacing:
                // at width 300, x 112 and a 150 px child fit since 274 is not over 288, while at x
                // 274 a 10 px child moves down.
                if (x + child.getMeasuredWidth() + HORIZONTAL_SPACING > width - HORIZONTAL_SPACING) {
                    x = 0;
                    y += rowHeight + VERTICAL_SPACING;
                    rowHeight = 0;
                }
                x += child.getMeasuredWidth() + HORIZONTAL_SPACING;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            // Rows plus a trailing VERTICAL_SPACING, matching the y onLayout ends with; no
            // children gives height 0.
            contentHeight = getChildCount() > 0 ? y + rowHeight + VERTICAL_SPACING : 0;
            // A measure pass, as after a child's requestLayout, lays the rows out again.
            needsLayout.set(true);
            setMeasuredDimension(width, contentHeight);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Rows are recomputed when bounds change, after a measure pass or when the adapter has
        // signalled new data.
        if(changed || needsLayout.get())
        {
            int childCount = getChildCount();
            int x = 0;
            int y = 0;
            int rowHeight = 0;

            for (int i=0; i<childCount; i++) {
                View child = getChildAt(i);
                int childHeight = child.getMeasuredHeight();
                int childWidth  = child.getMeasuredWidth();

                if (x + childWidth + HORIZONTAL_SPACING > getMeasuredWidth() - HORIZONTAL_SPACING) {
                    x = 0;
                    // The row step uses the tallest child on the previous row.
                    y += rowHeight + VERTICAL_SPACING;
                    rowHeight = 0;
                }

                child.layout(x, y, x + childWidth, y + childHeight);
                x += childWidth + HORIZONTAL_SPACING;
                rowHeight = Math.max(rowHeight, childHeight);

                // After the last child, the final row and its spacing are added, so y matches the
                // height onMeasure computed.
                if(i == childCount - 1) {
                    y += rowHeight + VERTICAL_SPACING;
                }
            }

            needsLayout.set(false);
            contentHeight = y;
        }
    }

    public FlowAdapter getAdapter() { return adapter;        }
    public void       setAdapter(FlowAdapter adapter) {
        this.adapter = adapter;
        // The new adapter's views are made at the next measure pass.
        removeAllViews();
        loadedPositions.clear();
        needsLayout.set(true);
    }
}
