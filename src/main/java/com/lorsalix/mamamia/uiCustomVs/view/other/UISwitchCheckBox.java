/*
 * Turns a CheckBox into a sliding switch: the rounded track is set as the background and a thumb
 * circle is drawn in onDraw, and both are colored by blending theme colors with a progress value
 * from 0 (off) to 1 (on). A one-shot global layout listener measures the thumb and its travel
 * range and sets progress from the current checked state. Only after that does it install the
 * checked-change listener that animates progress over 180 ms and notifies the registered
 * ToggleListeners. A lock is held while the layout and animation callbacks update progress, thumb
 * position and background together.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.util.ThemeDrawables;
import com.lorsalix.mamamia.util.ThemeDrawables.ThemeColors;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class UISwitchCheckBox extends CheckBox
{
    /**
     * One dp in pixels, computed once from the application instance; it is the gap between the
     * thumb and the track's edges.
     */
    private static final int inset = CommonUtils.dpToPx(AppMain.getInstance(), 1);

    private int trackOnColor;
    private int trackOffColor;
    private int trackOnEdgeColor;
    private int trackOffEdgeColor;
    private int thumbOnColor;
    private int thumbOffColor;

    /**
     * Drives the thumb's x position and all three blended colors; it stays within 0..1 because
     * every animation runs toward 0 or 1.
     */
    private float progress = 0f;
    private float thumbCenterX, travelRange, thumbRadius;

    private Paint paint;
    private ArrayList<ToggleListener> checkListeners = new ArrayList<>();
    private ReentrantLock lock = new ReentrantLock();


    public UISwitchCheckBox(Context context) {
        super(context);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackOnColor = ThemeColors.getPrimaryColor();
        trackOffColor = ThemeColors.getQuaternaryColor();
        trackOnEdgeColor = ThemeColors.getPrimaryColor();
        trackOffEdgeColor = ThemeColors.getQuinaryColor();
        thumbOnColor = ThemeColors.getSecondaryColor();
        thumbOffColor = ThemeColors.getQuaternaryColor();

        setupLayoutListener();
    }

    public UISwitchCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackOnColor = ThemeColors.getPrimaryColor();
        trackOffColor = ThemeColors.getQuaternaryColor();
        trackOnEdgeColor = ThemeColors.getPrimaryColor();
        trackOffEdgeColor = ThemeColors.getQuinaryColor();
        thumbOnColor = ThemeColors.getSecondaryColor();
        thumbOffColor = ThemeColors.getQuaternaryColor();

        setupLayoutListener();
    }

    public UISwitchCheckBox(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackOnColor = ThemeColors.getPrimaryColor();
        trackOffColor = ThemeColors.getQuaternaryColor();
        trackOnEdgeColor = ThemeColors.getPrimaryColor();
        trackOffEdgeColor = ThemeColors.getQuinaryColor();
        thumbOnColor = ThemeColors.getSecondaryColor();
        thumbOffColor = ThemeColors.getQuaternaryColor();

        setupLayoutListener();
    }

    /**
     * Until this listener has run, toggling the box neither animates nor notifies listeners; when
     * it runs, it replaces any OnCheckedChangeListener set earlier, and a listener set later
     * replaces the animation.
     */
    private void setupLayoutListener()
    {
        final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);

                final int w = getWidth();
                final int h = getHeight();
                // The thumb's diameter fills the height minus one inset at the top and one at the
                // bottom; for example, h=30 px with a 1 px inset gives a radius of 14.
                thumbRadius = (h - inset * 2) / 2f;
                thumbCenterX = thumbRadius + thumbRadius;
                // This is the distance the thumb centre moves between off and on; for example,
                // w=60 gives 60-2-28 = 30 px.
                travelRange = w - inset * 2 - thumbRadius * 2;

                lock.lock();
                if (isChecked()) {
                    progress = 1;
                    // The checked thumb rests against the right edge, at 60-1-14 = 45 in the
                    // example above, while the unchecked thumb sits at 1+14 = 15, and 15+30 = 45
                    // matches the formula used during animation.
                    thumbCenterX = w - inset - thumbRadius;
                }
                else {
                    progress = 0;
                    thumbCenterX = inset + thumbRadius;
                }
                setBg(h);

                invalidate();
                lock.unlock();

                setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each animation starts from the current progress, so toggling again
                        // mid-animation reverses from where the thumb is instead of jumping to an
                        // end.
                        ValueAnimator va;
                        if (isChecked)
                            va = ValueAnimator.ofFloat(new float[]{progress, 1f});
                        else
                            va = ValueAnimator.ofFloat(new float[]{progress, 0f});

                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator va)
                            {
                                lock.lock();
                                progress = (Float) va.getAnimatedValue();

                                // Uses the height captured at the first layout, so the track's
                                // corner radius does not follow later size changes.
                                setBg(h);

                                // For example, progress 0.5 gives 30*0.5+1+14 = 30, the midpoint
                                // between 15 and 45.
                                thumbCenterX = travelRange * progress + inset + thumbRadius;
                                invalidate();
                                lock.unlock();
                            }
                        });
                        va.setDuration(180L);
                        va.setInterpolator(new LinearInterpolator());
                        va.start();
                        // Listeners are notified as the animation starts, not when it ends.
                        notifyListeners(isChecked);
                    }
                });
            }
        };

        getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * Builds a new background drawable on every call, so each animation frame allocates one; a
     * corner radius of h/2 makes the track's ends semicircles.
     */
    private void setBg(int h)
    {
        int edgeColor = ThemeColors.blendColor(trackOffEdgeColor, trackOnEdgeColor, progress);
        int fillColor = ThemeColors.blendColor(trackOffColor, trackOnColor, progress);
        Drawable background = ThemeDrawables.buildSolidShape(ThemeDrawables.strokeWidth, h / 2.0f, fillColor, edgeColor);
        setBackgroundDrawable(background);
    }

    /**
     * Does not call super.onDraw, so the CheckBox's own button and text are never drawn; only the
     * thumb is painted over the background.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        int circleColor = ThemeColors.blendColor(thumbOffColor, thumbOnColor, progress);
        paint.setColor(circleColor);
        canvas.drawCircle(thumbCenterX, getHeight()/2f, thumbRadius, paint);
    }

    public interface ToggleListener {
        void onToggled(boolean on);
    }

    /**
     * The listener list has no removal method, and adding the same listener twice makes it
     * notified twice per toggle.
     */
    public void addListener(ToggleListener listener) {
        checkListeners.add(listener);
    }

    private void notifyListeners(boolean on) {
        for (ToggleListener listener : checkListeners)
            listener.onToggled(on);
    }
}
