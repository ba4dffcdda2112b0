/*
 * Content pane that, while its paired UIDragLayout is in any state other than Close, takes every
 * touch for itself instead of passing it to its children, and asks the drag layout to settle when
 * the finger lifts.
 */
package com.lorsalix.mamamia.uiCustomVs.view.slideLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class SlideContentLLayout extends RelativeLayout {

    /**
     * Must be set through setDragLayout before any touch arrives, because both touch methods read
     * it without a null check.
     */
    private UIDragLayout dragLayout;

    public SlideContentLLayout(Context context) {
        super(context);
    }

    public SlideContentLLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideContentLLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDragLayout(UIDragLayout dragLayout) {
        this.dragLayout = dragLayout;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragLayout.getStatus() != UIDragLayout.DragStatus.Close ?
                true : super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragLayout.getStatus() != UIDragLayout.DragStatus.Close) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                dragLayout.settle();
            }

            return true;
        }
        // Only when the drag layout is closed do the children and normal handling get the event.
        return super.onTouchEvent(event);
    }
}
