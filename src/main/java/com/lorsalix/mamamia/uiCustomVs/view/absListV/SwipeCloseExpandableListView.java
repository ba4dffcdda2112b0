/*
 * An expandable list with sticky headers that keeps swipe-open row menus tidy and passes
 * touch-interception requests on to an outer scrolling view. When a child asks this list not to
 * intercept, the same flag is sent to the view given through setParentScrollView. closeOtherItems
 * closes every visible row menu except the given one. The result is kept in hasOpenItem, which
 * isItemOpen reports. setParentScrollView must be called before any child makes such a request.
 */
package com.lorsalix.mamamia.uiCustomVs.view.absListV;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.uiCustomVs.layout.SlideMenuLayout;
import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.UIStickyHeaderExpandableListView;

// 可关闭已滑开菜单项的可展开列表
public class SwipeCloseExpandableListView extends UIStickyHeaderExpandableListView {
    private ViewGroup parentScrollView;

    // 是否有item项滑动出现菜单了
    private boolean hasOpenItem;

    public SwipeCloseExpandableListView(Context context) {
        super(context);
    }

    public SwipeCloseExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeCloseExpandableListView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * setParentScrollAble negates its argument and then negates it again when it calls the parent.
     * The parent therefore receives exactly the disallowIntercept value that this list received.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        setParentScrollAble(!disallowIntercept);
    }

    public boolean isItemOpen() {
        return hasOpenItem;
    }

    /**
     * Only rows that are currently attached as children are scanned; rows scrolled out of view are
     * not touched. Rows without a SlideMenuLayout under R.id.swipeItem are skipped.
     */
    public void closeOtherItems(SlideMenuLayout menuLayout) {
        boolean hasOpen	= false;
        for(int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);

            if(item == null) {
                continue;
            }

            View smCurItem = item.findViewById(R.id.swipeItem);
            if(!(smCurItem instanceof SlideMenuLayout)) {
                continue;
            }

            SlideMenuLayout smlItem = (SlideMenuLayout)item
                    .findViewById(R.id.swipeItem);

            // For example, if two other rows are open, both start closing and hasOpenItem becomes
            // true. If none are open, it becomes false, whatever state menuLayout itself is in.
            if(menuLayout != smlItem && smlItem.getState() != SlideMenuLayout.MenuState.CLOSED) {
                hasOpen	= true;
                smlItem.smoothClose();
            }
        }

        // This is overwritten on every call. It reflects whether another menu was open at the time
        // of this scan, not whether any menu is open now.
        hasOpenItem	= hasOpen;
    }

    public void setParentScrollView(ViewGroup parentScrollView) {
        this.parentScrollView = parentScrollView;
    }

    public ViewGroup getParentScrollableView() {
        return this.parentScrollView;
    }

    private void setParentScrollAble(boolean flag) {
        parentScrollView.requestDisallowInterceptTouchEvent(!flag);
    }
}
