/*
 * A ListView that, while a finger is on it, tells a separately supplied parent view not to
 * intercept touches, and lets that parent intercept again when the finger lifts. The parent must
 * be set through setParentScrollableView before the first touch, because both down and up call
 * into it.
 */
package com.lorsalix.mamamia.uiCustomVs.view.absListV;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

public class ScrollLockListView extends ListView{
    boolean touchActive = false;

    /**
     * Outer scrolling view whose interception is switched off for the length of a touch on this
     * list.
     */
    private ViewGroup parentScrollView;

    public ScrollLockListView(Context context) {
        super(context);
    }

    public ScrollLockListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollLockListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setParentScrollableView(ViewGroup parentScrollView) {
        this.parentScrollView = parentScrollView;
    }

    public ViewGroup getParentScrollableView() {
        return this.parentScrollView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // There is no break here, so a down also runs the move branch; both branches set
            // touchActive to true.
            case MotionEvent.ACTION_DOWN:
                setParentScrollAble(false);
                touchActive = true;
            case MotionEvent.ACTION_MOVE:
                touchActive = true;
                break;
            case MotionEvent.ACTION_UP:
                setParentScrollAble(true);
                touchActive = false;
                break;
        }
        // Returns true only while a touch is in progress and the base ListView would also
        // intercept. After an up, touchActive is false, so this returns false.
        return (super.onInterceptTouchEvent(ev) && touchActive);
    }

    private void setParentScrollAble(boolean flag) {
        parentScrollView.requestDisallowInterceptTouchEvent(!flag);
    }
}
