// Replacement for android.support.v4.widget.ViewDragHelper (support library, not served by any registry we reach): drag helper that moves a child of a ViewGroup horizontally by touch and settles it with an OverScroller.
package android.support.v4.widget;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

public class ViewDragHelper
{
    /**
     * Decides which child may be dragged, how far, and what happens on release.
     */
    public static abstract class Callback
    {
        /** Whether the child may be captured for dragging by the pointer. */
        public abstract boolean tryCaptureView(View child, int pointerId);

        /** Clamps the proposed left edge of the dragged child; the default keeps it in place. */
        public int clampViewPositionHorizontal(View child, int left, int dx)
        {
            // Returns the current left edge, so by default nothing moves; the library's default
            // returns 0.
            return child.getLeft();
        }

        /** Horizontal drag range of the child in pixels; 0 means it can't be dragged sideways. */
        public int getViewHorizontalDragRange(View child)
        {
            return 0;
        }

        /** Called after the child moved, by drag or by settling. */
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy)
        {
        }

        /** Called when the dragged child is let go, with the fling velocity in px/s. */
        public void onViewReleased(View releasedChild, float xvel, float yvel)
        {
        }
    }

    private static final int STATE_IDLE     = 0;
    private static final int STATE_DRAGGING = 1;
    private static final int STATE_SETTLING = 2;
    private static final int INVALID_POINTER = -1;
    private static final int BASE_SETTLE_DURATION = 256;
    private static final int MAX_SETTLE_DURATION  = 600;

    private static final Interpolator QUINTIC_OUT = new Interpolator()
    {
        @Override
        public float getInterpolation(float t)
        {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    private final ViewGroup parent;
    private final Callback callback;
    private final OverScroller scroller;
    private final int touchSlop;
    private final float minVelocity;
    private final float maxVelocity;

    private int state = STATE_IDLE;
    private View capturedView;
    private int activePointerId = INVALID_POINTER;
    private float downX;
    private float downY;
    private float lastX;
    private View downChild;
    private VelocityTracker velocityTracker;

    private final Runnable setIdleRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            setState(STATE_IDLE);
        }
    };

    private ViewDragHelper(ViewGroup parent, Callback callback)
    {
        // Nulls are not checked: a null parent fails here with NullPointerException and a null
        // callback fails later, while the library's create throws IllegalArgumentException for
        // either.
        this.parent = parent;
        this.callback = callback;
        ViewConfiguration vc = ViewConfiguration.get(parent.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minVelocity = vc.getScaledMinimumFlingVelocity();
        maxVelocity = vc.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(parent.getContext(), QUINTIC_OUT);
    }

    /** Creates a helper for the children of parent. */
    public static ViewDragHelper create(ViewGroup parent, Callback callback)
    {
        return new ViewDragHelper(parent, callback);
    }

    /**
     * Starts settling child to the given position. Returns true while the settle is under way; the
     * parent then calls continueSettling(boolean) from computeScroll until it returns false.
     */
    public boolean smoothSlideViewTo(View child, int finalLeft, int finalTop)
    {
        capturedView = child;
        activePointerId = INVALID_POINTER;
        boolean moving = startSettle(finalLeft, finalTop);
        if (!moving && state == STATE_IDLE)
        {
            capturedView = null;
        }
        return moving;
    }

    /**
     * Moves the settling child to its next position. With deferCallbacks the switch to idle is
     * posted rather than made at once (it is called during computeScroll). Returns true while
     * settling continues.
     */
    public boolean continueSettling(boolean deferCallbacks)
    {
        if (state == STATE_SETTLING && capturedView != null)
        {
            boolean keepGoing = scroller.computeScrollOffset();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            int dx = x - capturedView.getLeft();
            int dy = y - capturedView.getTop();
            if (dx != 0)
            {
                capturedView.offsetLeftAndRight(dx);
            }
            if (dy != 0)
            {
                capturedView.offsetTopAndBottom(dy);
            }
            if (dx != 0 || dy != 0)
            {
                callback.onViewPositionChanged(capturedView, x, y, dx, dy);
            }
            if (keepGoing && x == scroller.getFinalX() && y == scroller.getFinalY())
            {
                scroller.abortAnimation();
                keepGoing = false;
            }
            if (!keepGoing)
            {
                if (deferCallbacks)
                {
                    parent.post(setIdleRunnable);
                }
                else
                {
                    setState(STATE_IDLE);
                }
            }
        }
        return state == STATE_SETTLING;
    }

    /** Forgets the current gesture: pointer and velocity tracking. */
    public void cancel()
    {
        activePointerId = INVALID_POINTER;
        downChild = null;
        if (velocityTracker != null)
        {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** To be called from onInterceptTouchEvent; true once a horizontal drag has started. */
    public boolean shouldInterceptTouchEvent(MotionEvent ev)
    {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
        {
            cancel();
        }
        trackVelocity(ev);

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                startGesture(ev, 0);
                // A child caught while settling is taken over at once.
                if (state == STATE_SETTLING && downChild != null && downChild == capturedView)
                {
                    scroller.abortAnimation();
                    tryCapture(downChild, activePointerId);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                if (activePointerId == INVALID_POINTER)
                {
                    startGesture(ev, ev.getActionIndex());
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                checkStartDrag(ev);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                if (ev.getPointerId(ev.getActionIndex()) == activePointerId)
                {
                    activePointerId = INVALID_POINTER;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                cancel();
                break;
            }
            default:
                break;
        }
        return state == STATE_DRAGGING;
    }

    /** To be called from onTouchEvent: drags the captured child and releases it at the end. */
    public void processTouchEvent(MotionEvent ev)
    {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
        {
            cancel();
        }
        trackVelocity(ev);

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                startGesture(ev, 0);
                if (downChild != null)
                {
                    if (state == STATE_SETTLING && downChild == capturedView)
                    {
                        scroller.abortAnimation();
                    }
                    tryCapture(downChild, activePointerId);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                if (activePointerId == INVALID_POINTER)
                {
                    startGesture(ev, ev.getActionIndex());
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (state == STATE_DRAGGING)
                {
                    int index = ev.findPointerIndex(activePointerId);
                    if (index < 0)
                    {
                        break;
                    }
                    float x = ev.getX(index);
                    int dx = (int) (x - lastX);
                    if (dx != 0)
                    {
                        dragTo(capturedView.getLeft() + dx, dx);
                        lastX += dx;
                    }
                }
                else
                {
                    checkStartDrag(ev);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                int pointerId = ev.getPointerId(ev.getActionIndex());
                if (pointerId == activePointerId)
                {
                    int other = -1;
                    for (int i = 0; i < ev.getPointerCount(); i++)
                    {
                        if (i != ev.getActionIndex())
                        {
                            other = i;
                            break;
                        }
                    }
                    // Any remaining pointer takes over; the library's helper hands the drag only
                    // to a pointer that lies over the captured view, and otherwise releases it.
                    if (state == STATE_DRAGGING && other >= 0)
                    {
                        // Another finger takes over the drag.
                        activePointerId = ev.getPointerId(other);
                        lastX = ev.getX(other);
                    }
                    else if (state == STATE_DRAGGING)
                    {
                        release();
                    }
                    else
                    {
                        activePointerId = INVALID_POINTER;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                if (state == STATE_DRAGGING)
                {
                    release();
                }
                cancel();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                if (state == STATE_DRAGGING)
                {
                    dispatchRelease(0, 0);
                }
                cancel();
                break;
            }
            default:
                break;
        }
    }

    private void startGesture(MotionEvent ev, int index)
    {
        activePointerId = ev.getPointerId(index);
        downX = ev.getX(index);
        downY = ev.getY(index);
        lastX = downX;
        downChild = findTopChildUnder((int) downX, (int) downY);
    }

    private void checkStartDrag(MotionEvent ev)
    {
        if (state == STATE_DRAGGING || activePointerId == INVALID_POINTER)
        {
            return;
        }
        int index = ev.findPointerIndex(activePointerId);
        if (index < 0)
        {
            return;
        }
        float x = ev.getX(index);
        float dx = x - downX;
        float dy = ev.getY(index) - downY;
        // Needs horizontal dominance as well as slop; the library checks only the horizontal slop
        // when just the horizontal range is set, and the squared distance when a vertical range is
        // set too, which this Callback has no method for.
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && downChild != null
                && callback.getViewHorizontalDragRange(downChild) > 0)
        {
            if (tryCapture(downChild, activePointerId))
            {
                lastX = x;
            }
        }
    }

    private boolean tryCapture(View child, int pointerId)
    {
        if (child == capturedView && state == STATE_DRAGGING && activePointerId == pointerId)
        {
            return true;
        }
        if (child != null && callback.tryCaptureView(child, pointerId))
        {
            // No onViewCaptured call is made here, while the library's helper makes one on each
            // capture.
            activePointerId = pointerId;
            capturedView = child;
            parent.removeCallbacks(setIdleRunnable);
            setState(STATE_DRAGGING);
            return true;
        }
        return false;
    }

    private void dragTo(int left, int dx)
    {
        int oldLeft = capturedView.getLeft();
        int clamped = callback.clampViewPositionHorizontal(capturedView, left, dx);
        int moved = clamped - oldLeft;
        // The callback fires only when the clamped position really changes; the library calls
        // onViewPositionChanged for every nonzero requested move, even when clamping cancels it.
        if (moved != 0)
        {
            capturedView.offsetLeftAndRight(moved);
            callback.onViewPositionChanged(capturedView, clamped, capturedView.getTop(), moved, 0);
        }
    }

    private void release()
    {
        float xvel = 0;
        float yvel = 0;
        if (velocityTracker != null)
        {
            velocityTracker.computeCurrentVelocity(1000, maxVelocity);
            xvel = clampVelocity(velocityTracker.getXVelocity(activePointerId));
            yvel = clampVelocity(velocityTracker.getYVelocity(activePointerId));
        }
        dispatchRelease(xvel, yvel);
    }

    private void dispatchRelease(float xvel, float yvel)
    {
        View released = capturedView;
        callback.onViewReleased(released, xvel, yvel);
        // The callback may have started a settle; otherwise the drag simply ends here.
        if (state == STATE_DRAGGING)
        {
            setState(STATE_IDLE);
        }
    }

    private float clampVelocity(float v)
    {
        float abs = Math.abs(v);
        if (abs < minVelocity)
        {
            return 0;
        }
        return abs > maxVelocity ? Math.signum(v) * maxVelocity : v;
    }

    private boolean startSettle(int finalLeft, int finalTop)
    {
        int startLeft = capturedView.getLeft();
        int startTop = capturedView.getTop();
        int dx = finalLeft - startLeft;
        int dy = finalTop - startTop;
        if (dx == 0 && dy == 0)
        {
            scroller.abortAnimation();
            setState(STATE_IDLE);
            return false;
        }
        int range = Math.max(callback.getViewHorizontalDragRange(capturedView), Math.max(parent.getWidth(), 1));
        float distance = Math.max(Math.abs(dx), Math.abs(dy));
        int duration = (int) ((distance / range + 1) * BASE_SETTLE_DURATION);
        scroller.startScroll(startLeft, startTop, dx, dy, Math.min(duration, MAX_SETTLE_DURATION));
        parent.removeCallbacks(setIdleRunnable);
        setState(STATE_SETTLING);
        return true;
    }

    private void setState(int newState)
    {
        if (state != newState)
        {
            // Nothing is told of the change; the library's helper calls onViewDragStateChanged on
            // its callback each time the state changes.
            state = newState;
            if (newState == STATE_IDLE)
            {
                capturedView = null;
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

    private View findTopChildUnder(int x, int y)
    {
        for (int i = parent.getChildCount() - 1; i >= 0; i--)
        {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom())
            {
                return child;
            }
        }
        return null;
    }
}
