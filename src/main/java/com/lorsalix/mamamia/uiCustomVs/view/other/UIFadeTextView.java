/*
 * Cross-fades text changes using two centred TextViews stacked on each other. On each setText the
 * previous text moves to the back view and the new text to the front, and one animator blends
 * their colours in opposite directions between the attribute text colour and a theme colour. Each
 * animation frame calls applyFraction, which recolours both views, and the back view is emptied
 * when the run ends. Calling setText during a run replaces the animator, so the fade continues
 * from where it was.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.util.ThemeDrawables;

public class UIFadeTextView extends FrameLayout {

    private int textColor;
    private float textSize;
    private int otherTextColor;
    private TextView oldView;
    private TextView newView;
    private int typefaceStyle = Typeface.NORMAL;
    /**
     * Null until the first setText; applyFraction reads it, so applyFraction must only run from
     * this animator's updates.
     */
    private ValueAnimator animator = null;
    private String oldText = "";
    private String newText = "";

    /**
     * This constructor builds the child views with default attributes.
     */
    public UIFadeTextView(Context context) {
        super(context);
        init(context, null);
    }

    public UIFadeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UIFadeTextView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        final TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.UIFadeTextView);
        this.textColor = a.getColor(0, 0);
        // Text colour defaults to 0 and size to 12; TextView.setTextSize(float) treats the size as
        // sp.
        this.textSize = a.getFloat(1, 12);
        a.recycle();

        int themeId = PreferenceStore.getInstance().getInt("THEME_ID",R.style.AppThemeBlue);
        TypedArray themeArray = context.obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        // Theme attribute 36, from the style saved under THEME_ID, is the colour the text fades
        // from and to.
        this.otherTextColor = themeArray.getColor(36, 0);
        themeArray.recycle();

        oldView = new TextView(getContext());
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        oldView.setLayoutParams(params);
        // Both views fill the width and are centred; the back view is added first, so the front
        // view is drawn over it.
        addView(oldView);

        newView = new TextView(getContext());
        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        newView.setLayoutParams(params);
        addView(newView);

        oldView.setTextSize(textSize);
        newView.setTextSize(textSize);
        oldView.setTypeface(null,typefaceStyle);
        newView.setTypeface(null,typefaceStyle);
    }

    /**
     * Also reloads the theme colour, so a theme changed since construction is picked up; the new
     * colours show from the next animation frame.
     */
    public void setTxtClr(int txtClr) {
        this.textColor = txtClr;
        int themeId = PreferenceStore.getInstance().getInt("THEME_ID",R.style.AppThemeBlue);
        TypedArray themeArray = getContext().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        this.otherTextColor = themeArray.getColor(36, 0);
        themeArray.recycle();
    }

    public void setTextSize(float txtSize) {
        this.textSize = txtSize;
    }

    private void applyFraction() {
        float fraction = this.animator.getAnimatedFraction();
        // The colour arguments are swapped between the two views, so as the front text blends one
        // way, the back text blends the other.
        int newTxtClr = ThemeDrawables.ThemeColors.blendColor(otherTextColor,textColor,fraction);
        int oldTxtClr = ThemeDrawables.ThemeColors.blendColor(textColor,otherTextColor,fraction);
        // Once the run completes, the old text is dropped so only the new text remains.
        if(oldText == null || fraction == 1) {
            oldText = "";
        }
        oldView.setText(oldText);
        oldView.setTextColor(oldTxtClr);

        if(newText == null) {
            newText = "";
        }
        newView.setText(newText);
        newView.setTextColor(newTxtClr);
    }

    public void setText(CharSequence text){
        this.oldText = this.newText;
        // text must not be null, since toString is called on it.
        this.newText = text.toString();
        if(this.animator == null) {
            this.animator = ValueAnimator.ofFloat(0f, 1f);
        } else {
            // Cancelling and replacing the running animator leaves one set of update callbacks
            // driving the views; the new animator's values start at the fraction already reached.
            float fraction = this.animator.getAnimatedFraction();
            this.animator.cancel();
            this.animator = null;
            this.animator = ValueAnimator.ofFloat(fraction, 1f);
        }
        this.animator.setDuration(260);
        // cubic ease-out
        this.animator.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                // At input 0.5 the result is (-0.5)^3 + 1 = 0.875, so most of the change happens
                // early in the run.
                return (input-1)*(input-1)*(input-1)+1;
            }
        });
        this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyFraction();
            }
        });
        this.animator.start();
    }

    /**
     * Returns what the front view shows; after setText, the front view takes the new text on the
     * first animation frame.
     */
    public CharSequence getText(){
        return newView != null ? newView.getText() : "";
    }

    public void setTypeface(int typefaceStyle){
        this.typefaceStyle = typefaceStyle;
        oldView.setTypeface(null,typefaceStyle);
        newView.setTypeface(null,typefaceStyle);
    }

    public void setTxtGravity(int gravity) {
        oldView.setGravity(gravity);
        newView.setGravity(gravity);
    }

}
