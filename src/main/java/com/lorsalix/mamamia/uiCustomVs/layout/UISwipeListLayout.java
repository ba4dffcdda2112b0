/*
 * Slides a front view left with ViewDragHelper to reveal a back view behind its right edge. Child
 * 0 is the front and child 1 the back; the back moves by the same dx as the front and is placed by
 * layoutForStatus on every layout pass. A release opens or closes by velocity and position, open
 * and close record status and notify the OnSwipeStatusListener, and computeScroll drives the
 * settle. Once a drag covers more than 15 px, parentScrollView is told to stop intercepting, and
 * it is released again when the drag ends.
 */
package com.lorsalix.mamamia.uiCustomVs.layout;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class UISwipeListLayout extends FrameLayout
{
    /**
     * Height of the front view, read in onSizeChanged and used as the height of both children.
     */
    private int                 height;
    public static final String  TAG           = "UISwipeListLayout";

    private View                backView;
    private View                frontView;
    private SwipeStatus         status        = SwipeStatus.Close;
    private int                 backWidth;
    private int                 backHeight;
    private int                 frontWidth;
    private OnSwipeStatusListener swipeListener;
    private boolean             smooth        = true;
    /**
     * Sum of absolute horizontal steps since the last release; past 15 px it blocks parent
     * interception.
     */
    private int                 dragDistance;
    /**
     * Set by drag clamping, layoutForStatus, open and close, and returned by isClosed.
     */
    private boolean             isClosedState;

    public enum SwipeStatus
    {
        Open, Close
    }

    public interface OnSwipeStatusListener
    {
        public void              onStatusChanged(SwipeStatus status);
        public void              onCloseStart();
        public void              onOpenStart();
        public void              onTouchDown();
        public void              onTouchRelease();
    }

    ViewDragHelper.Callback dragCallback  = new ViewDragHelper.Callback()
    {
        // 对哪一个view有效
        public boolean tryCaptureView(View child, int pointerId)
        {
            // Only the front view is draggable; the back view follows through
            // onViewPositionChanged.
            return child == frontView;
        };

        // 处理横向拖拽效果
        public int clampViewPositionHorizontal(View child, int left, int dx)
        {
            int curLeft = 0;
            if (child == frontView)
            {
                dragDistance = dragDistance + Math.abs(dx);
                isClosedState = left >= 0;

                // 拖动距离超过阈值后, 禁止父控件拦截事件.
                if (dragDistance > 15)
                {
                    setParentScrollAble(false);
                }

                // Keeps the front view between -backWidth and 0: with backWidth 120, a left of
                // -150 becomes -120 and any positive left becomes 0.
                if (left <= 0)
                {
                    // 限定innerview不能超最大左边距
                    curLeft = Math.max(left, -backWidth);
                }
                else
                {
                    curLeft = 0;
                }
            }
            else
            {
                curLeft = frontView.getLeft();
            }
            return curLeft;
        };

        public int getViewHorizontalDragRange(View child)
        {
            // A nonzero range lets ViewDragHelper treat horizontal movement past the touch slop as
            // a drag, even over clickable children.
            return backWidth;
        };

        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy)
        {
            if (frontView == changedView)
            {
                // Shifting the back view by the same dx keeps it against the front view's right
                // edge.
                backView.offsetLeftAndRight(dx);
            }
            invalidate();
        }

        public void onViewReleased(View releasedChild, float xvel, float yvel)
        {
            if (releasedChild == frontView)
            {
                // 根据释放速度和位置决定打开或关闭
                if (xvel == 0 && Math.abs(frontView.getLeft()) > backWidth / 2f)
                {
                    open(smooth);
                }
                else if (xvel < 0)
                {
                    open(smooth);
                }
                else
                {
                    close(smooth);
                }
            }
            dragDistance = 0;
            // Interception goes back to the parent on every release, so parentScrollView must be
            // set before a drag ends.
            setParentScrollAble(true);
        };
    };
    private SwipeStatus          previousStatus;
    private ViewDragHelper       dragHelper;
    private ViewGroup            parentScrollView;

    public UISwipeListLayout(Context context)
    {
        this(context, null);
    }

    public UISwipeListLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        previousStatus = SwipeStatus.Close;
        isClosedState = true;
        dragHelper = ViewDragHelper.create(this, dragCallback);
    }

    public void setStatus(SwipeStatus status, boolean isSmoothScroll)
    {
        if (status == SwipeStatus.Open)
        {
            open(isSmoothScroll);
        }
        else if (status == SwipeStatus.Close)
        {
            close(isSmoothScroll);
            // Only a close resets the accumulated drag distance.
            dragDistance = 0;
        }
    }

    public void setOnSwipeStatusListener(OnSwipeStatusListener swipeListener)
    {
        this.swipeListener = swipeListener;
    }

    public void setSmooth(boolean smooth)
    {
        this.smooth = smooth;
    }

    // 关闭的时候将位置恢复
    private void close(boolean isSmooth)
    {
        // previousStatus lets the listener hear onStatusChanged only when the status actually
        // changes.
        previousStatus = status;
        status = SwipeStatus.Close;
        if (isSmooth)
        {
            // smoothSlideViewTo returns false when the front view already sits at the target, so
            // onCloseStart fires only when a settle starts; computeScroll then advances it.
            if (dragHelper.smoothSlideViewTo(frontView, 0, 0))
            {
                if (swipeListener != null)
                    swipeListener.onCloseStart();
                postInvalidateOnAnimation();
            }
        } else
        {
            layoutForStatus(status);
        }

        if (swipeListener != null && previousStatus != SwipeStatus.Close)
            swipeListener.onStatusChanged(status);

        isClosedState = true;
    }

    // 按状态直接布局子控件
    private void layoutForStatus(SwipeStatus status)
    {
        // Closed: the front fills 0 to frontWidth and the back sits just past its right edge.
        // Open: both are shifted left by backWidth.
        if (status == SwipeStatus.Close)
        {
            backView.layout(frontWidth, 0, frontWidth + backWidth, height);
            frontView.layout(0, 0, frontWidth, height);

            isClosedState = true;
        } else
        {
            backView.layout(frontWidth - backWidth, 0, frontWidth, height);
            frontView.layout(-backWidth, 0, frontWidth - backWidth, height);
            isClosedState = false;
        }
    }

    // 打开, 可选平滑滚动
    private void open(boolean isSmooth)
    {
        previousStatus = status;
        status = SwipeStatus.Open;
        if (isSmooth)
        {
            if (dragHelper.smoothSlideViewTo(frontView, -backWidth, 0))
            {
                if (swipeListener != null)
                    swipeListener.onOpenStart();
                postInvalidateOnAnimation();
            }
        } else
        {
            layoutForStatus(status);
        }
        if (swipeListener != null && previousStatus != SwipeStatus.Open)
            swipeListener.onStatusChanged(status);

        isClosedState = false;
    }

    @Override
    public void computeScroll()
    {
        super.computeScroll();
        // Each call moves the front view one step of the settle, and the loop reposts until
        // continueSettling reports it has ended.
        if (dragHelper.continueSettling(true))
        {
            postInvalidateOnAnimation();
        }
    }

    // 在用户事件被innerView处理前处理一下事件
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        int action = event.getAction();

        // Down and release notifications come from interception, so they are sent only while
        // events still pass through it.
        if (action == MotionEvent.ACTION_DOWN) {
            if (swipeListener != null)
                swipeListener.onTouchDown();
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (swipeListener != null)
                swipeListener.onTouchRelease();
        }

        boolean result = false;
        // A cancel aborts any drag in progress and never intercepts.
        if (action == MotionEvent.ACTION_CANCEL) {
            dragHelper.cancel();
            result  = false;
        } else {
            result = dragHelper.shouldInterceptTouchEvent(event);
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here for ViewDragHelper.
        return true;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Child order is fixed: the first child is the front view and the second the back view.
        backView = getChildAt(1);
        frontView = getChildAt(0);
    }

    // 获取frontview和backview宽高
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes come from the children's measured sizes, which layoutForStatus uses on each layout
        // pass.
        frontWidth = frontView.getMeasuredWidth();
        height = frontView.getMeasuredHeight();
        backWidth = backView.getMeasuredWidth();
        backHeight = backView.getMeasuredHeight();
    }

    public SwipeStatus getStatus() {
        return status;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {

        // Every layout pass places the children according to the current status.
        layoutForStatus(status);
        isClosedState = status == SwipeStatus.Close;
    }

    public void setParentScrollView(ViewGroup parentScrollView)
    {
        this.parentScrollView = parentScrollView;
    }

    public ViewGroup getParentScrollableView()
    {
        return parentScrollView;
    }

    private void setParentScrollAble(boolean flag)
    {
        parentScrollView.requestDisallowInterceptTouchEvent(!flag);
    }

    public boolean isClosed()
    {
        return isClosedState;
    }
}
