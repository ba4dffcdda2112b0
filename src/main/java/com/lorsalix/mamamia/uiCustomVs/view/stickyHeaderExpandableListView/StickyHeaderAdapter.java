/*
 * Passes every adapter call straight to a wrapped expandable adapter and adds two lookups between
 * flat row positions and group positions. The lookups count one row per group, plus its children
 * when the attached list reports the group expanded, so they rely on setListView having been
 * called; without a list, every group counts as one row. Data observers are registered on the
 * wrapped adapter itself, so its change notifications reach the list directly.
 */
package com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Wraps an expandable adapter for UIStickyHeaderExpandableListView and maps the list's flat
 * positions (group rows and the child rows of expanded groups) to group positions.
 */
public class StickyHeaderAdapter extends BaseExpandableListAdapter {

    /**
     * The wrapped adapter that supplies all data and views.
     */
    private final BaseExpandableListAdapter adapter;
    /**
     * The list whose expansion state the position lookups read; null before attaching.
     */
    private ExpandableListView listView;

    public StickyHeaderAdapter(BaseExpandableListAdapter adapter) {
        this.adapter = adapter;
    }

    // Set by the list when this adapter is attached; expansion state is read from it.
    void setListView(ExpandableListView listView) {
        this.listView = listView;
    }

    private boolean isExpanded(int groupPosition) {
        // Without a list, groups count as collapsed.
        return listView != null && listView.isGroupExpanded(groupPosition);
    }

    /**
     * Returns the group that the row at the flat position belongs to, or -1 past the last row.
     */
    public int getGroupForPosition(int flatPosition) {
        int position = 0;
        // Walks the groups, summing their rows until the position falls inside one: with group 0
        // expanded with 2 children and group 1 collapsed, rows 0 to 2 map to 0, row 3 to 1 and row
        // 4 to -1. A negative position skips the loop and gives -1, and the cost grows with the
        // group index.
        for (int group = 0; group < getGroupCount() && position <= flatPosition; group++) {
            int rows = 1 + (isExpanded(group) ? getChildrenCount(group) : 0);
            if (flatPosition < position + rows) {
                return group;
            }
            position += rows;
        }
        return -1;
    }

    /**
     * Returns the flat position of the group's own row, or -1 for a group that doesn't exist.
     */
    public int getPositionForGroup(int groupPosition) {
        // The group count itself also gives -1, which the sticky list uses to tell that the last
        // group has no group after it.
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            return -1;
        }
        int position = 0;
        // Sums the rows of all earlier groups; with the groups in the example above, group 1
        // starts at 3.
        for (int group = 0; group < groupPosition; group++) {
            position += 1 + (isExpanded(group) ? getChildrenCount(group) : 0);
        }
        return position;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go to the wrapped adapter, so its notifyDataSetChanged reaches them without
        // passing through this wrapper.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getGroupCount() {
        return adapter.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return adapter.getChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return adapter.getGroup(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return adapter.getChild(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return adapter.getGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return adapter.getChildId(groupPosition, childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return adapter.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        return adapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return adapter.isChildSelectable(groupPosition, childPosition);
    }

    @Override
    public int getGroupTypeCount() {
        return adapter.getGroupTypeCount();
    }

    @Override
    public int getGroupType(int groupPosition) {
        return adapter.getGroupType(groupPosition);
    }

    @Override
    public int getChildTypeCount() {
        return adapter.getChildTypeCount();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return adapter.getChildType(groupPosition, childPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        adapter.onGroupExpanded(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        adapter.onGroupCollapsed(groupPosition);
    }
}
