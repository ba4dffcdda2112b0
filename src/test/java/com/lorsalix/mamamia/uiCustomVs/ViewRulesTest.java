/*
 * Robolectric tests that drive three custom views inside a real Activity and check what they
 * produce. Each test builds the view, attaches an adapter and idles the main looper so that queued
 * measure, layout and long-press work runs before the asserts. The drag grid test sends synthetic
 * touches at the centres of cells. The sticky header test reads the row-to-group mapping from the
 * adapter while groups expand and collapse. The flow layout test checks child positions and its
 * own height after an item changes and after an adapter swap.
 */
package com.lorsalix.mamamia.uiCustomVs;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.uiCustomVs.layout.UIFlowLayout;
import com.lorsalix.mamamia.uiCustomVs.view.absListV.UIDragGridView;
import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.StickyHeaderAdapter;
import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.UIStickyHeaderExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric uses the plain framework Application rather than any application class declared in
 * the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewRulesTest {

    /**
     * Builds a touch event at the centre of cell, in its parent's coordinates, with down time
     * equal to event time; a cell spanning left 0 to right 100 gives x = 50.
     */
    private static MotionEvent event(int action, View cell) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, (cell.getLeft() + cell.getRight()) / 2f,
                (cell.getTop() + cell.getBottom()) / 2f, 0);
    }

    @Test
    public void dragGridMovesLongPressedItemAndKeepsPaddingLast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UIDragGridView grid = new UIDragGridView(activity, null);
        // With three columns, six items make two rows of three; at 100 px rows all six fit in the
        // 300x300 grid, so child 5 exists.
        grid.setNumColumns(3);
        UIDragGridView.DragGridAdapter adapter = new UIDragGridView.DragGridAdapter() {
            @Override
            protected View getItemView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled view when one is passed in.
                TextView view = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                view.setText(String.valueOf(getItem(position)));
                return view;
            }
        };
        grid.setAdapter(adapter);
        // The two trailing nulls are the padding cells; the list is a mutable ArrayList, not the
        // fixed-size Arrays.asList view.
        adapter.setItems(new ArrayList<Object>(Arrays.<Object>asList(1, 2, 3, 4, null, null)));
        // A one-element array lets the lambda count releases, since captured locals must be
        // effectively final.
        final int[] released = {0};
        grid.setOnDragReleasedListener(() -> released[0]++);
        activity.setContentView(grid, new ViewGroup.LayoutParams(300, 300));
        // Runs pending layout so children have positions before touches are aimed at them.
        shadowOf(Looper.getMainLooper()).idle();

        // Long-press item 1, then drop it on the last padding cell: it lands after the real items.
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, grid.getChildAt(0)));
        // Advances the clock past the long-press timeout so the grid's long press fires before the
        // move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, grid.getChildAt(5)));
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_UP, grid.getChildAt(5)));

        // Item 1 leaves index 0 and lands after 4 but ahead of the padding: [1,2,3,4,null,null]
        // becomes [2,3,4,1,null,null].
        assertEquals(Arrays.<Object>asList(2, 3, 4, 1, null, null), adapter.getItems());
        // The listener fires once for the one drop.
        assertEquals(1, released[0]);
    }

    @Test
    public void stickyAdapterMapsRowsToGroupsAsTheListExpands() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UIStickyHeaderExpandableListView list = new UIStickyHeaderExpandableListView(activity);
        // Child counts per group: group 0 has 2, group 1 has none, group 2 has 3.
        final int[] children = {2, 0, 3};
        // The wrapped adapter returns bare TextViews, because only positions are checked.
        StickyHeaderAdapter adapter = new StickyHeaderAdapter(new BaseExpandableListAdapter() {
            public int getGroupCount() { return children.length; }
            public int getChildrenCount(int g) { return children[g]; }
            public Object getGroup(int g) { return g; }
            public Object getChild(int g, int c) { return c; }
            public long getGroupId(int g) { return g; }
            public long getChildId(int g, int c) { return c; }
            public boolean hasStableIds() { return true; }
            public View getGroupView(int g, boolean e, View v, ViewGroup p) { return new TextView(p.getContext()); }
            public View getChildView(int g, int c, boolean l, View v, ViewGroup p) { return new TextView(p.getContext()); }
            public boolean isChildSelectable(int g, int c) { return true; }
        });
        list.setAdapter(adapter);
        list.expandGroup(0);
        list.expandGroup(2);

        // Rows: g0, g0c0, g0c1, g1, g2, g2c0, g2c1, g2c2.
        assertEquals(Arrays.asList(0, 0, 0, 1, 2, 2, 2, 2, -1), groupsOfRows(adapter, 9));
        // Group 2's header follows g0, its two children and g1, so it sits at row 4; row 8 lies
        // past the eight rows, hence the expected -1.
        assertEquals(4, adapter.getPositionForGroup(2));

        // Collapsing group 0 hides its two child rows, leaving seven rows, so row 7 now gives -1.
        list.collapseGroup(0);
        assertEquals(Arrays.asList(0, 1, 2, 2, 2, 2, -1), groupsOfRows(adapter, 7));
    }

    /** Flow layout children of 100 px width and the height their item gives, rows of two at 300 px. */
    private static UIFlowLayout.FlowAdapter<int[]> flowAdapter(UIFlowLayout flow) {
        // A new view is made on every call; convertView is ignored.
        return new UIFlowLayout.FlowAdapter<int[]>(flow) {
            @Override
            public View createView(UIFlowLayout layout, final int position, View convertView, ViewGroup parent) {
                return new View(layout.getContext()) {
                    @Override
                    protected void onMeasure(int widthSpec, int heightSpec) {
                        // Ignores the specs: width is always 100, and height is read from the item
                        // at measure time, so editing the array changes the next measure.
                        setMeasuredDimension(100, getItem(position)[0]);
                    }
                };
            }
        };
    }

    @Test
    public void flowLayoutRowsClearTheTallestChildAndFollowChanges() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UIFlowLayout flow = new UIFlowLayout(activity);
        FrameLayout root = new FrameLayout(activity);
        // Exact 300 px width but wrap_content height, so the flow's height comes from its own
        // measure.
        root.addView(flow, new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        // measured before it has an adapter
        shadowOf(Looper.getMainLooper()).idle();

        UIFlowLayout.FlowAdapter<int[]> adapter = flowAdapter(flow);
        flow.setAdapter(adapter);
        // Heights 40, 100, 40, 40: children 0 and 1 share the first row, children 2 and 3 the
        // second.
        adapter.setItems(Arrays.asList(new int[]{40}, new int[]{100}, new int[]{40}, new int[]{40}));
        // The second row is expected at 100 + 24 because the 100 px child, not the 40 px one, sets
        // the first row's height.
        shadowOf(Looper.getMainLooper()).idle();
        // the second row starts below the taller child of the first, and the layout is as tall as its rows
        assertEquals(100 + 24, flow.getChildAt(2).getTop());
        // The layout ends 24 px below the last row's bottom, the same gap as between rows.
        assertEquals(flow.getChildAt(3).getBottom() + 24, flow.getHeight());

        // a child grows within its row: the layout keeps its size, the child is laid out again
        adapter.getItem(0)[0] = 60;
        // Changing the array alone triggers nothing; the request makes the child measure again.
        flow.getChildAt(0).requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // 60 is still below the row's tallest child of 100.
        assertEquals(60, flow.getChildAt(0).getHeight());

        // another adapter's views take the place of the first one's
        UIFlowLayout.FlowAdapter<int[]> other = flowAdapter(flow);
        // The item goes in through getItems() directly, before the adapter is attached.
        other.getItems().add(new int[]{30});
        flow.setAdapter(other);
        shadowOf(Looper.getMainLooper()).idle();
        // Only one child is left, so the four views from the first adapter were removed.
        assertEquals(1, flow.getChildCount());
        assertEquals(30, flow.getChildAt(0).getHeight());
        // One 30 px row plus the same 24 px below it.
        assertEquals(30 + 24, flow.getHeight());
    }

    /**
     * Collects getGroupForPosition for rows 0 to rows - 1; callers pass one row past the end to
     * check the out-of-range value.
     */
    private static List<Integer> groupsOfRows(StickyHeaderAdapter adapter, int rows) {
        List<Integer> groups = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            groups.add(adapter.getGroupForPosition(row));
        }
        return groups;
    }
}
