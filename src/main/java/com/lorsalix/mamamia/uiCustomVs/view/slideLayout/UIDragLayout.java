/*
 * Slides the second child sideways over the first to uncover it, either under the finger or by an
 * animated settle. A drag is detected in onInterceptTouchEvent, which takes the gesture from the
 * children, or in onTouchEvent, and each move shifts the content through setContentLeft. That
 * method clamps the offset, moves the view and sets status. On release, fling velocity or the
 * offset's side of the halfway mark picks open or close, and settleTo starts a Scroller that
 * computeScroll steps frame by frame back into setContentLeft. onLayout adds the stored offset
 * again because a layout pass puts the content back at its normal place.
 */
package com.lorsalix.mamamia.uiCustomVs.view.slideLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Drawer layout: the first child is the menu, the second the content above it. Dragging the
 * content to the right uncovers the menu; on release it goes fully open or back closed.
 */
public class UIDragLayout extends FrameLayout {

    /**
     * Close at offset 0, Open at the full open offset, Drag anywhere between; only setContentLeft
     * assigns it, so during an animated open it stays Drag until the last frame.
     */
    public enum DragStatus {
        Close, Open, Drag
    }

    // Share of the width the content moves right when open.
    private static final float OPEN_RATIO = 0.6f;
    /**
     * Length of each settle animation in milliseconds, whatever the distance.
     */
    private static final int SETTLE_DURATION = 250;

    /**
     * Drives the settle animation; computeScroll reads its current x each frame.
     */
    private final Scroller scroller;
    /**
     * Distance in pixels a finger must travel before a move counts as a drag.
     */
    private final int touchSlop;
    /**
     * Speed in pixels per second above which a release counts as a fling.
     */
    private final int minFlingVelocity;
    /**
     * Created on the first event onTouchEvent gets and recycled at up or cancel, so it holds a
     * single gesture.
     */
    private VelocityTracker velocityTracker;

    private DragStatus status = DragStatus.Close;
    /**
     * Current x offset of the content, kept between 0 and openLeft() by setContentLeft.
     */
    private int contentLeft;
    /**
     * True once the current gesture drags the content; while true, onInterceptTouchEvent takes the
     * touch from the children.
     */
    private boolean dragging;
    /**
     * Touch start point and the x of the last applied move, used for slop checks and per-move
     * deltas.
     */
    private float downX, downY, lastX;

    public UIDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    public DragStatus getStatus() {
        return status;
    }

    public void open() {
        settleTo(openLeft());
    }

    public void close() {
        settleTo(0);
    }

    /**
     * Ends a touch on the content: an open drawer closes, one half way goes to the nearer end.
     */
    public void settle() {
        // With a width of 1000 openLeft is 600, so an offset of 299 closes and 300 or more opens.
        if (status == DragStatus.Open || contentLeft < openLeft() / 2) {
            close();
        } else {
            open();
        }
    }

    /**
     * Truncates to whole pixels, e.g. a width of 1001 gives 600; before the first layout the width
     * is 0, so the open offset is 0 too.
     */
    private int openLeft() {
        return (int) (getWidth() * OPEN_RATIO);
    }

    /**
     * FrameLayout draws later children on top, so index 1 is the sliding content; with fewer than
     * two children this is null, and offsets are tracked but nothing moves.
     */
    private View content() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private void settleTo(int left) {
        // Stopping a running animation means computeScroll no longer follows the old target; the
        // new one starts from contentLeft, where the last frame left the content, e.g. from 200
        // toward 600 it moves 400 pixels over 250 ms.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        scroller.startScroll(contentLeft, 0, left - contentLeft, 0, SETTLE_DURATION);
        // Schedules a frame so computeScroll starts stepping the animation.
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // Called while drawing; each frame moves the content to the scroller's current x and asks
        // for one more frame until the animation ends.
        if (scroller.computeScrollOffset()) {
            setContentLeft(scroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    private void setContentLeft(int left) {
        View content = content();
        // With openLeft 600, a drag to 650 stays at 600 and one to -30 stays at 0.
        left = Math.max(0, Math.min(left, openLeft()));
        if (content != null) {
            // offsetLeftAndRight is relative, so moving by the gap to the current left places the
            // content at the absolute offset without a layout pass.
            content.offsetLeftAndRight(left - content.getLeft());
        }
        contentLeft = left;
        invalidate();

        status = left == 0 ? DragStatus.Close : left == openLeft() ? DragStatus.Open : DragStatus.Drag;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The base layout puts the content back at its normal place, so the saved offset is added
        // again afterwards.
        super.onLayout(changed, left, top, right, bottom);
        // An open drawer stays open across a new layout; the content keeps its offset.
        if (status == DragStatus.Open) {
            // Recomputed from the new width, e.g. a width going from 1000 to 1500 moves open
            // content from 600 to 900; a half-dragged offset is kept unchanged.
            contentLeft = openLeft();
        }
        View content = content();
        if (content != null) {
            content.offsetLeftAndRight(contentLeft);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN always passes on to the children; the start point is kept for the slop
                // checks that follow.
                downX = lastX = ev.getX();
                downY = ev.getY();
                // A finger landing during a settle stops it and claims the gesture at once, so the
                // content stays where the last frame put it and follows the finger from there.
                dragging = !scroller.isFinished();
                if (dragging) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Example with a slop of 16 on a closed drawer: dx 40 with dy 5 starts a drag,
                // while dx -40 leaves the gesture with the children.
                float dx = ev.getX() - downX;
                // A closed drawer only opens to the right; otherwise both ways drag.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
                        && (status != DragStatus.Close || dx > 0)) {
                    dragging = true;
                    // Restarting the delta here keeps the content from jumping by the slop
                    // distance on the first move.
                    lastX = ev.getX();
                    if (getParent() != null) {
                        // Keeps a scrolling parent from taking the gesture once the drag has
                        // started.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true sends the children a cancel and routes the rest of the gesture to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Events arrive here after interception or when no child took the DOWN, so the tracker may
        // first see a MOVE.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Unlike interception, this check ignores direction and vertical distance, since
                // no child claimed the gesture.
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                }
                if (dragging) {
                    // Moves by the change since the last event; the int cast drops fractions of a
                    // pixel.
                    setContentLeft((int) (contentLeft + ev.getX() - lastX));
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Units of 1000 give pixels per second, the same unit as minFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                // Recycled before deciding, so the next gesture gets a fresh tracker.
                velocityTracker.recycle();
                velocityTracker = null;
                if (dragging) {
                    dragging = false;
                    // A fling decides by direction alone; a slow release goes to the nearer end,
                    // e.g. with openLeft 600 a release at 350 opens and one at exactly 300 closes.
                    if (velocity > minFlingVelocity) {
                        open();
                    } else if (velocity < -minFlingVelocity) {
                        close();
                    } else if (contentLeft > openLeft() / 2) {
                        open();
                    } else {
                        close();
                    }
                }
                break;
        }
        // Always consumes, so this layout keeps receiving the whole gesture.
        return true;
    }
}
