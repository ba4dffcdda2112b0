/*
 * Draws a translucent overlay that darkens everything except a circular hole around a target
 * rectangle, rings the hole, and places a caption above or below it joined by a curved line.
 * setGuideTarget must be called before the first draw, since onDraw reads targetRect and text.
 * Each draw also adds a pulsing light-grey circle view to the parent, but only once, keyed by
 * R.id.guideAnimateV. A touch listener records the raw down and up points, and the click listener
 * checks both against the hole. Only a tap that begins and ends inside fades the overlay out,
 * reports true to the watcher and removes the pulse view and the overlay from the parent.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.UserGuideAct;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.Random;

public class UserGuideView extends FrameLayout {

    /**
     * Lower bound for the hole radius, so a small target still gets a circle large enough to tap.
     */
    private static final int MIN_RADIUS = CommonUtils.dpToPx(AppMain.getInstance(), 24.0f);

    /**
     * Pixels added to half the target's diagonal when sizing the hole.
     */
    private static final int PADDING = 16;

    private Rect targetRect;

    private String text;

    private Rect textRect;

    private int radius;

    private Path circlePath;

    private Paint paint;

    private Random random;

    /**
     * Control and end points of the cubic curve from the ring to the caption, as x,y pairs; filled
     * on the first draw and reused, so the random curve does not change on later redraws.
     */
    private float[] linePoints;

    private Path linePath;

    /**
     * Receives true when the fade-out starts; it must be set before the user can tap inside the
     * hole.
     */
    private UserGuideAct.UserGuideWatcher userGuideWatcher;

    /**
     * Endless pulse animation; cancelled when a new one replaces it and when the view leaves the
     * window.
     */
    private ValueAnimator animator;


    public UserGuideView(Context context) {
        super(context);
        init();
    }

    public UserGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePath = new Path();
        linePath = new Path();
        textRect = new Rect();

        random = new Random();
        setBackgroundColor(Color.TRANSPARENT);
        setAlpha(0.9f);

        // Shared by both listeners below: the touch listener writes them and the click listener
        // reads them.
        final PointF upPoint = new PointF();
        final PointF downPoint = new PointF();

        setOnTouchListener(new OnTouchListener() {
            final int statusBarHeight = CommonUtils.getStatusBarHeight();
            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Below API 19 the raw y is shifted up by the status bar height before it is
                    // compared with the hole.
                    if (Build.VERSION.SDK_INT < 19) {
                        upPoint.set(event.getRawX(), event.getRawY() - statusBarHeight);
                    } else {
                        upPoint.set(event.getRawX(), event.getRawY());
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Build.VERSION.SDK_INT < 19) {
                        downPoint.set(event.getRawX(), event.getRawY() - statusBarHeight);
                    } else {
                        downPoint.set(event.getRawX(), event.getRawY());
                    }
                }

                // Returning false leaves the event to normal handling, so the click listener still
                // fires after ACTION_UP.
                return false;
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both ends must be inside, so a drag that starts or ends outside the hole does
                // nothing.
                if (isInsideCircle(downPoint) && isInsideCircle(upPoint)) {

                    ObjectAnimator anim = ObjectAnimator.ofFloat(UserGuideView.this, "alpha", new float[]{1,0});
                    anim.setDuration(200);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The pulse view lives in the parent, not in this view, so it is
                            // removed separately before the overlay itself.
                            View guideAnimateV = (View) ((ViewGroup)getParent()).findViewById(R.id.guideAnimateV);
                            if(guideAnimateV != null) {
                                ((ViewGroup)getParent()).removeView(guideAnimateV);
                            }

                            ((ViewGroup)getParent()).removeView(UserGuideView.this);
                        }

                        @Override
                        public void onAnimationStart(Animator animator) {
                            // The watcher hears the result as soon as the fade begins, 200 ms
                            // before the views are removed.
                            userGuideWatcher.onGuideResult(true);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    anim.start();
                }
            }
        });
    }

    /**
     * 判断落点是否在引导按钮内
     */
    private boolean isInsideCircle(PointF p) {
        // The distance from the target centre, truncated to int, must be strictly below radius:
        // centre (100,100) and point (112,116) give 20, which is inside a radius of 24; a point
        // exactly on the edge counts as outside.
        return (int) Math.pow(Math.pow(targetRect.centerX() - p.x, 2) + Math.pow(targetRect.centerY() - p.y, 2), 0.5) < radius;
    }

    public void setGuideTarget(Rect r, String text) {

        // A null rect leaves the previous target, text and radius unchanged.
        if (r == null)
            return;

        targetRect = r;

        this.text = text;

        // Half the target's diagonal plus PADDING, but never below MIN_RADIUS: a 60x80 rect has a
        // diagonal of 100, giving 50+16=66.
        radius = Math.max((int) Math.pow(Math.pow(targetRect.width(), 2) + Math.pow(targetRect.height(), 2), 0.5) / 2 + PADDING, MIN_RADIUS);

        invalidate();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT < 19) {
            // On older platforms the XOR path clip below is drawn in a software layer.
            setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        }

        // 画圈
        circlePath.addCircle(targetRect.centerX(), targetRect.centerY(), radius, Path.Direction.CCW);
        canvas.save();
        // XOR with the circle turns the clip inside out, so the grey fill covers the whole view
        // except the hole.
        canvas.clipPath(circlePath, Region.Op.XOR);
        canvas.drawColor(Color.DKGRAY);
        canvas.restore();

        // 画圆环
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(targetRect.centerX(), targetRect.centerY(), radius, paint);

        // 画文字
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        paint.setColor(Color.WHITE);
        paint.setTextSize(CommonUtils.dpToPx(getContext(), 18.0f));
        paint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();

        // If the circle's bottom (top plus diameter) lies in the upper half, the caption goes
        // below the circle in the area down to the view's bottom; otherwise it goes in the area
        // above the target.
        if (targetRect.top + radius * 2 < getHeight() / 2) {
            textRect.set(0, targetRect.centerY() + radius, getWidth(), getHeight());

            // The curve starts 1.1 radii from the centre, just past the ring.
            linePath.moveTo(targetRect.centerX(), targetRect.centerY() + radius * 1.1f);

            if (linePoints == null) {
                linePoints = new float[6];
                // Control x values fall in [0.2*width, width): with a width of 1000, that is 200
                // plus nextInt(800).
                linePoints[0] = getWidth() * 0.2f + random.nextInt((int) (getWidth() - getWidth() * 0.2f));
                // Control y values lie a quarter to a half of the caption area's height below the
                // circle's bottom edge.
                linePoints[1] = targetRect.top + radius * 2 + textRect.height() * 0.25f + random.nextInt((int) (textRect.height() * 0.25f));
                linePoints[2] = getWidth() * 0.2f + random.nextInt((int) (getWidth() - getWidth() * 0.2f));
                linePoints[3] = targetRect.top + radius * 2 + textRect.height() * 0.25f + random.nextInt((int) (textRect.height() * 0.25f));
                linePoints[4] = getWidth() / 2;
                // Ends at the horizontal centre, one font height (bottom minus top) above the
                // caption area's centre.
                linePoints[5] = textRect.centerY() - fontMetrics.bottom + fontMetrics.top;
            }
        } else {
            textRect.set(0, 0, getWidth(), targetRect.top);

            linePath.moveTo(targetRect.centerX(), targetRect.centerY() - radius * 1.1f);

            if (linePoints == null) {
                linePoints = new float[6];
                linePoints[0] = getWidth() * 0.2f + random.nextInt((int) (getWidth() - getWidth() * 0.2f));
                // Mirrored case: control y values lie within a quarter of the caption area's
                // height above targetRect.top.
                linePoints[1] = targetRect.top - textRect.height() * 0.25f + random.nextInt((int) (textRect.height() * 0.25f));
                linePoints[2] = getWidth() * 0.2f + random.nextInt((int) (getWidth() - getWidth() * 0.2f));
                linePoints[3] = targetRect.top - textRect.height() * 0.25f + random.nextInt((int) (textRect.height() * 0.25f));
                linePoints[4] = getWidth()/2;
                // Ends half a font height below the caption area's centre.
                linePoints[5] = textRect.centerY() + (fontMetrics.bottom - fontMetrics.top) / 2;
            }
        }

        // Centres the text vertically in textRect: top 400, bottom 800, font top -20 and bottom 5
        // give (1200+20-5)/2 = 607.
        int baseline =  (textRect.top + textRect.bottom - fontMetrics.top - fontMetrics.bottom) / 2;
        canvas.drawText(text, textRect.centerX(), baseline, paint);

        linePath.cubicTo(linePoints[0], linePoints[1], linePoints[2], linePoints[3], linePoints[4], linePoints[5]);
        paint.setStrokeWidth(CommonUtils.dpToPx(getContext(), 1.5f));
        canvas.drawPath(linePath, paint);

        // Called on every draw, but a view is only added and an animation only started while no
        // view with the pulse id exists in the parent.
        showPulseView();
    }

    public void setUserGuideWatcher(UserGuideAct.UserGuideWatcher userGuideWatcher) {
        this.userGuideWatcher = userGuideWatcher;
    }

    private void showPulseView() {
        // Looks in the parent because the pulse circle is a sibling added beside this overlay, and
        // the parent must be a FrameLayout.
        View v = ((ViewGroup) getParent()).findViewById(R.id.guideAnimateV);
        if(v == null) {
            final LayoutParams params;
            final View aV = new View(getContext());
            // Slightly smaller than the hole, so at full scale the pulse stays inside the ring.
            final int radius =  (int)(0.89f * this.radius);
            aV.setAlpha(0.7f);
            aV.setId(R.id.guideAnimateV);

            // The margins place the square so that its centre matches the target's centre.
            params = new LayoutParams(radius * 2, radius * 2);
            params.leftMargin = targetRect.centerX() - radius;
            params.topMargin = targetRect.centerY() - radius;
            params.rightMargin = targetRect.centerX() + radius;
            params.bottomMargin = targetRect.centerY() + radius;

            aV.setLayoutParams(params);
            aV.setBackgroundDrawable(ThemeDrawables.buildSolidShape(0, radius, 0, Color.LTGRAY));

            ((FrameLayout) getParent()).addView(aV);

            if(animator != null) {
                animator.cancel();
                animator = null;
            }

            // Scales the pulse view between 55% and 100%, 750 ms each way, reversing forever.
            animator = ValueAnimator.ofFloat(new float[]{0.55f, 1.0f});
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // 刷新
                    if (targetRect != null) {
                        // Looks the view up again by id, so once it is removed from the parent the
                        // updates do nothing.
                        View v = (View) ((ViewGroup) getParent()).findViewById(R.id.guideAnimateV);
                        if (v != null) {
                            v.setScaleX((Float) valueAnimator.getAnimatedValue());
                            v.setScaleY((Float) valueAnimator.getAnimatedValue());
                        }
                    }
                }
            });
            animator.setDuration(750);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            // reverse on each repeat, repeat forever
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless pulse so it does not keep running after the overlay is gone.
        if(animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
