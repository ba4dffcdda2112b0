/*
 * Reveals a menu at the right edge by sliding content_view left under a horizontal drag, then
 * animating it open or closed. offsetX is the shared position: moves clamp it between minus a
 * quarter of the width and zero, both animators write each frame back into it, and getState
 * derives OPEN, CLOSED or SCROLLING from it. Since every touch is intercepted, children get taps
 * only through the GestureDetector's performClick calls. The views with ids menu_view,
 * content_view and press_bg must exist, and setParentScrollView must be called before a drag
 * passes DRAG_THRESHOLD.
 */
package com.lorsalix.mamamia.uiCustomVs.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.util.ThemeDrawables;

public class SlideMenuLayout extends FrameLayout
{
    public enum MenuState
    {
        /**
         * menu 处于打开状态.
         */
        OPEN,
        /**
         * menu 处于滚动状态.
         */
        SCROLLING,
        /**
         * menu 处于关闭状态.
         */
        CLOSED
    }

    /**
     * Fraction of the menu width a slow release must pass to snap open: with a 400 px layout the
     * menu is 100 px, so offsetX below -50 opens and -50 or above closes.
     */
    private static final float SNAP_RATIO           = 0.5f;
    /**
     * Menu width as a fraction of the layout width; minus its product with getWidth() is both the
     * fully open offsetX and the drag clamp.
     */
    private static final float MENU_WIDTH_RATIO     = 0.25f;
    /**
     * Overshoot in pixels for fling animations, which pass this far beyond the end position before
     * coming back to it.
     */
    private static final int   FLING_OFFSET         = 50;
    /**
     * Pixels of offsetX before content_view starts moving; while dragging, the content trails
     * offsetX by this amount, and the settle adds it back so the animation starts from the drawn
     * position.
     */
    private static final int   DRAG_THRESHOLD       = 30;
    /**
     * Serves both as the units for computeCurrentVelocity, giving pixels per second, and as the
     * speed in pixels per second that separates a fling from a plain release.
     */
    private static final int   MAX_VELOCITY_UNITS   = 1000;

    /**
     * Quintic ease-out: with u = t - 1 it returns u^5 + 1, so 0 maps to 0, 1 to 1 and 0.5 already
     * to about 0.97, making the motion fast at first and slow at the end.
     */
    public static final Interpolator SETTLE_INTERPOLATOR = new Interpolator()
    {
        @Override
        public float getInterpolation(float t)
        {
            t -= 1.0f;
            return t * (t * t * t * t) + 1.0f;
        }
    };

    /**
     * Theme colours read once in init: menuColor and contentColor are the resting backgrounds
     * restored on release, pressColor and pressedMenuColor the highlights set on touch down.
     */
    private int contentColor;
    private int pressColor;
    private int menuColor;
    private int pressedMenuColor;

    private boolean     locked  = false;
    /**
     * Cache of the last value getState computed; every getState call overwrites it from offsetX.
     */
    private MenuState   state   = MenuState.CLOSED;

    private float       downX;
    private float       lastX;
    /**
     * Logical horizontal offset of the content; a drag clamps it between minus the menu width and
     * zero, while fling animations briefly carry it past either end.
     */
    private float       offsetX;
    private float       scrollStart;
    private float       scrollEnd;
    private float       downOffset;

    /**
     * Each start path cancels and drops the previous animator first, so two animations never write
     * offsetX together.
     */
    private ValueAnimator       animator;
    /**
     * Obtained lazily on the first down or move and recycled on up or cancel, so it is null
     * between gestures.
     */
    private VelocityTracker     velocityTracker;
    private GestureDetector     gestureDetector;
    /**
     * Set through setParentScrollView; asked to stop intercepting once a drag passes
     * DRAG_THRESHOLD.
     */
    private ViewGroup           parentScrollView;

    public SlideMenuLayout(Context context) {
        super(context);
        init();
    }

    public SlideMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlideMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        pressedMenuColor = ThemeDrawables.ThemeColors.getTertiaryColor();
        menuColor        = ThemeDrawables.ThemeColors.getPrimaryColor();
        pressColor       = ThemeDrawables.ThemeColors.getQuinaryColor();
        contentColor     = ThemeDrawables.ThemeColors.getSecondaryColor();

        gestureDetector  = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The state is read from offsetX when the tap completes, so a tap during an
                // animation counts as SCROLLING.
                MenuState state = getState();

                switch (state) {

                    case OPEN:
                        // When open, the menu covers the rightmost menu_view width; a tap left of
                        // it closes and a tap on it clicks the menu view. With width 400 and a 100
                        // px menu, x 250 closes and x 350 clicks.
                        if (e.getX() < getWidth() - findViewById(R.id.menu_view).getWidth()) {
                            smoothClose();
                        } else {
                            findViewById(R.id.menu_view).performClick();
                        }

                        break;

                    case SCROLLING:
                        // Returning false leaves handled false in onTouchEvent, so the release
                        // still runs the settle animation.
                        return false;

                    case CLOSED:
                        findViewById(R.id.content_view).performClick();

                        break;
                }

                // Returning true marks the up event handled, which skips the settle animation
                // after a tap.
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Fed first so handled tells whether this event completed a tap; that decides below
        // whether a release settles or a cancel closes.
        boolean handled = gestureDetector.onTouchEvent(event);

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:

                downX = event.getX();
                lastX = event.getX();

                // Highlights the menu when an open menu is pressed inside its area, otherwise
                // highlights press_bg and this layout.
                if (getState() == MenuState.OPEN && downX >= getWidth() - findViewById(R.id.menu_view).getWidth()) {
                    findViewById(R.id.menu_view).setBackgroundColor(pressedMenuColor);
                } else {
                    findViewById(R.id.press_bg).setBackgroundColor(pressColor);
                    setBackgroundColor(pressColor);
                }

                if (velocityTracker == null)
                {
                    velocityTracker = VelocityTracker.obtain();
                }

                velocityTracker.addMovement(event);
                break;

            case MotionEvent.ACTION_MOVE:

                // 计算位移值
                float offset = event.getX() - lastX;
                // Shrinks the step so offsetX stays between -width * MENU_WIDTH_RATIO and 0: with
                // width 400, offsetX -90 and a step of -20, the step becomes -10 and offsetX ends
                // at -100.
                if (offsetX + offset < -getWidth() * MENU_WIDTH_RATIO) {
                    offset = -getWidth() * MENU_WIDTH_RATIO - offsetX;
                } else if (offsetX + offset > 0) {
                    offset = 0 - offsetX;
                }
                offsetX += offset;
                lastX = event.getX();
                if (velocityTracker == null)
                {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(event);
                // Velocity is recomputed on each move so startSettleAnimation can read it on
                // release.
                velocityTracker.computeCurrentVelocity(MAX_VELOCITY_UNITS);

                // 超出一定距离才平移内容, 并禁止父控件拦截事件.
                float absOffset = Math.abs(offsetX);
                if (absOffset > DRAG_THRESHOLD)
                {
                    // The content moves only past DRAG_THRESHOLD and then trails offsetX by it:
                    // offsetX -100 draws at -70.
                    findViewById(R.id.content_view).setTranslationX(offsetX + DRAG_THRESHOLD);
                    setParentScrollAble(false);
                }
                break;

            case MotionEvent.ACTION_UP:

                findViewById(R.id.menu_view).setBackgroundColor(menuColor);
                findViewById(R.id.press_bg).setBackgroundColor(Color.TRANSPARENT);
                setBackgroundColor(contentColor);
                lastX = event.getX();
                // The settle runs before the tracker is recycled below, because it reads the
                // velocity and does nothing when the tracker is null.
                if (!handled)
                {
                    startSettleAnimation();
                }

                if (velocityTracker != null)
                {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                break;

            case MotionEvent.ACTION_CANCEL:

                findViewById(R.id.menu_view).setBackgroundColor(menuColor);
                findViewById(R.id.press_bg).setBackgroundColor(Color.TRANSPARENT);
                setBackgroundColor(contentColor);
                lastX = event.getX();
                // A cancelled gesture that was not a tap animates closed instead of settling by
                // position.
                if (!handled)
                {
                    smoothClose();
                }

                if (velocityTracker != null)
                {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                break;
        }

        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Intercepting every event from the first down routes whole gestures to onTouchEvent;
        // children get clicks only through performClick from the gesture detector.
        return true;
    }

    /**
     * 松手后按速度与位置播放归位动画.
     */
    private void startSettleAnimation()
    {
        if (animator != null)
        {
            animator.cancel();
            animator = null;
        }
        if (velocityTracker != null)
        {
            // Removes the drag lag so the animation starts where content_view is drawn: offsetX
            // -80 becomes -50.
            if (Math.abs(offsetX) > DRAG_THRESHOLD) {
                offsetX += DRAG_THRESHOLD;
            }
            /**
             * 如果水平方向的速度小于期望, 表示控件自然而然拖拽 任其自由滚动.
             */
            if (Math.abs(velocityTracker.getXVelocity()) < MAX_VELOCITY_UNITS)
            {
                // A slow release snaps by position: width 400 gives a boundary of -50, so offsetX
                // -50 closes and -51 opens.
                if (offsetX >= (-getWidth() * SNAP_RATIO * MENU_WIDTH_RATIO)) {
                    animator = ValueAnimator.ofFloat(new float[]{offsetX, 0.0f});  // 关闭
                } else {
                    animator = ValueAnimator.ofFloat(new float[]{offsetX, getWidth() * -MENU_WIDTH_RATIO}); // 打开
                }
            }
            else
            {
                /**
                 * 如果手在滑动或者抬手的时候的速度超出一定值, 则认为是fling操作 这时候需要判定当前的速度方向, 也就是用户想要关闭还是打开.
                 */
                if (velocityTracker.getXVelocity() > 0) { // 很快的向右滑动
                    // A fast rightward release closes, passing FLING_OFFSET pixels right of zero
                    // first; a fast leftward one opens, passing FLING_OFFSET beyond the open
                    // position first.
                    animator = ValueAnimator.ofFloat(new float[]{offsetX, FLING_OFFSET, 0.0f});
                } else { // 很快的向左滑动
                    animator = ValueAnimator.ofFloat(new float[]{offsetX, (getWidth() * -MENU_WIDTH_RATIO) - FLING_OFFSET,
                            (getWidth() * -MENU_WIDTH_RATIO)});
                }
            }
            // Each frame moves content_view and writes the value back into offsetX, so getState
            // and later drags see the animated position.
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    findViewById(R.id.content_view).setTranslationX(value);
                    offsetX = value;
                }
            });
            animator.setDuration(300L);
            animator.setInterpolator(SETTLE_INTERPOLATOR);
            animator.start();
        }
    }

    /**
     * 立即关闭, 不带动画.
     */
    public void closeImmediately()
    {
        if (animator != null)
        {
            animator.cancel();
            animator = null;
        }
        // Resetting offsetX along with the translation makes getState report CLOSED at once.
        offsetX = 0.0f;
        findViewById(R.id.content_view).setTranslationX(offsetX);
    }

    /**
     * 以动画关闭.
     */
    public void smoothClose()
    {
        if (animator != null)
        {
            animator.cancel();
            animator = null;
        }
        // Applies the same DRAG_THRESHOLD shift as startSettleAnimation before animating offsetX
        // to zero.
        if (Math.abs(offsetX) > DRAG_THRESHOLD) {
            offsetX += DRAG_THRESHOLD;
        }
        animator = ValueAnimator.ofFloat(new float[]{offsetX, 0.0f});
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                findViewById(R.id.content_view).setTranslationX(value);
                offsetX = value;
            }
        });
        animator.setDuration(300L);
        animator.setInterpolator(SETTLE_INTERPOLATOR);
        animator.start();
    }

    public void setParentScrollView(ViewGroup scrollView)
    {
        parentScrollView = scrollView;
    }

    public ViewGroup getParentScrollableView()
    {
        return parentScrollView;
    }

    /**
     * 设置父控件是否可拦截触摸事件.
     */
    private void setParentScrollAble(boolean flag)
    {
        // Disallowing interception on the parent keeps it from taking over the gesture;
        // parentScrollView must have been set.
        parentScrollView.requestDisallowInterceptTouchEvent(!flag);
    }

    /**
     * 获取当前状态.
     *
     * @return MenuState
     */
    public MenuState getState()
    {
        // Exact float comparisons: only an offsetX of exactly zero is CLOSED and exactly the menu
        // width in magnitude is OPEN; anything else, fling overshoot included, is SCROLLING.
        if (offsetX == 0) // 关闭状态
        {
            state = MenuState.CLOSED;
        }
        else if (Math.abs(offsetX) == MENU_WIDTH_RATIO * getWidth()) // 打开状态
        {
            state = MenuState.OPEN;
        }
        else
        // 滚动状态
        {
            state = MenuState.SCROLLING;
        }

        return state;
    }
}
