/*
 * Tells parentScrollView to stop intercepting once a gesture moves mostly vertically past the
 * touch slop, while leaving interception itself to FrameLayout. Each down clears the earlier
 * decision and gives interception back to the parent, so setParentScrollableView must be called
 * before the first touch.
 */
package com.lorsalix.mamamia.uiCustomVs.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class UISwipeRefreshLayout extends FrameLayout
{
    private ViewGroup parentScrollView;
    boolean touching = false;
    boolean verticalScrolling = false;
    float accumulatedDeltaX = 0;
    float accumulatedDeltaY = 0;
    float downRawX = 0;
    float downRawY = 0;

    public UISwipeRefreshLayout(Context context)
    {
        super(context);
    }

    public UISwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setParentScrollableView(ViewGroup scrollView)
    {
        parentScrollView = scrollView;
    }

    public ViewGroup getParentScrollableView()
    {
        return parentScrollView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                setParentScrollAble(true);
                verticalScrolling = false;
                touching = false;
                accumulatedDeltaX = 0;
                accumulatedDeltaY = 0;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                touching = true;
            // A down falls through to this case with zero deltas, so accumulation starts from the
            // down point.
            case MotionEvent.ACTION_MOVE:
                touching = true;

                if(!verticalScrolling) {
                    // Adds each move's whole distance from the down point, not the step: moves 5
                    // px and then 10 px below it add up to 15.
                    accumulatedDeltaX += Math.abs(event.getRawX() - downRawX);
                    accumulatedDeltaY += Math.abs(event.getRawY() - downRawY);

                    if (accumulatedDeltaY > accumulatedDeltaX) {
                        // Once vertical movement leads and reaches the scaled touch slop, the
                        // decision holds until the next down.
                        if (accumulatedDeltaY >= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                            verticalScrolling = true;
                            setParentScrollAble(false);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Intercepts only when FrameLayout's own check does and a touch has begun.
        return super.onInterceptTouchEvent(event) && touching;
    }

    private void setParentScrollAble(boolean flag)
    {
        parentScrollView.requestDisallowInterceptTouchEvent(!flag);
    }
}
