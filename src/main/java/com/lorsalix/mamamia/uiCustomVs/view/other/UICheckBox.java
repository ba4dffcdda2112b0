/*
 * A check box whose background is an outlined shape that blends between two theme colours over a
 * short animation each time the box is toggled. It forwards the new state to callbacks registered
 * for a matching target object. The colours come from the saved theme, and the first draw waits
 * for the first layout so the radius can use the real size. A callback fires only when its target
 * is the same object as animationTarget at the moment of the change.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class UICheckBox extends CheckBox
{
    private int      fromColor = 0;
    private int      toColor = 0;

    /**
     * Callers set this before toggling to choose which callbacks hear the change; it is cleared
     * after any callback fires.
     */
    public  Object   animationTarget = null;

    public abstract static class CheckStateCallback
    {
        /**
         * Compared by identity, not equals, in dispatchCheckChanged; a null target matches when
         * animationTarget is null.
         */
        Object  target;
        public CheckStateCallback(Object obj)
        {
            target = obj;
        }
        public abstract void onChanged(boolean checked);
    }
    private ArrayList<CheckStateCallback> listeners = new ArrayList<>();

    private ReentrantLock    lock = new ReentrantLock();

    public UICheckBox(Context context)
    {
        super(context);
        initStyle();
    }

    public UICheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initStyle();
    }

    public UICheckBox(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initStyle();
    }

    private void initStyle()
    {
        // The theme id saved under THEME_ID picks the style whose attributes at indices 13 and 2
        // become the two outline colours.
        int styleId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
        TypedArray a = getContext().obtainStyledAttributes(styleId, R.styleable.ThemeAttrs);

        int myTextClr = a.getColor(13, 0);
        int otherTextClr = a.getColor(2, 0);
        fromColor = myTextClr;
        toColor = otherTextClr;
        a.recycle();

        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle starts its own 180 ms linear run from 0 to 1. Callbacks are
                // dispatched right away, not when the animation ends.
                ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        lock.lock();
                        float percent = (float) animation.getAnimatedValue();
                        updateBackground(fromColor, toColor, percent);
                        lock.unlock();
                    }
                });
                animator.setDuration(180);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
                dispatchCheckChanged(isChecked, animationTarget);
            }
        });
        // Width and height are zero until the first layout, so the first background is drawn then,
        // at its finished state (percent 1). The listener removes itself so it runs only once; API
        // 16 renamed the removal method.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= 16)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateBackground(UICheckBox.this.fromColor, UICheckBox.this.toColor, 1);
            }
        });
    }

    /**
     * Stores the colours it is given, so later animations reuse them. The radius is half the
     * longer side, so an 80 x 40 view gets 40. The checked and unchecked branches swap the two
     * colour arguments and the flag passed to the shape builder.
     */
    public void updateBackground(int bgClr, int txtClr, float percent) {
        this.fromColor = bgClr;
        this.toColor = txtClr;
        if(isChecked()) {
            float radius = Math.max(getWidth(),getHeight())/2.0f;
            Drawable dw = ThemeDrawables.buildOutlinedShape(true,txtClr,bgClr,percent,radius);
            setBackgroundDrawable(dw);
        } else {
            float radius = Math.max(getWidth(),getHeight())/2.0f;
            Drawable dw = ThemeDrawables.buildOutlinedShape(false,bgClr,txtClr,percent,radius);
            setBackgroundDrawable(dw);
        }
    }

    public void addListener(CheckStateCallback listener)
    {
        listeners.add(listener);
    }

    private void dispatchCheckChanged(boolean checked, Object animationTarget)
    {
        for(CheckStateCallback listener : listeners)
        {
            // The field is cleared, but the loop keeps comparing against the parameter, so every
            // callback with the same target is still called.
            if(listener.target == animationTarget)
            {
                listener.onChanged(checked);
                this.animationTarget = null;
            }
        }
    }

}
