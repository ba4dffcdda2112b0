/*
 * Draws a row of radio buttons as one segmented control. Each button gets a shape whose rounded
 * corners depend on its position in the row, and a change of selection animates the backgrounds
 * and text colours of the old and new buttons over 220 ms. loadThemeColors takes the colours from
 * the saved theme and also installs the change listener. animatingId records the selection whose
 * animation finished last and checkedId the newest one; setDrawablesAndTextColor uses this pair to
 * tell the outgoing button from the incoming one. Selection listeners hear each new id as soon as
 * it changes.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class UIRadioGroup extends RadioGroup {

    private int         fillColor;
    private int         checkedFillColor;
    private int         highlightColor;
    private int         strokeColor;

    private int         textColor;
    private int         checkedTextColor;

    /**
     * Used both as the corner radius of every shape and to overlap neighbouring buttons in
     * onFinishInflate.
     */
    private int         cornerRadius = 2;

    private ValueAnimator   animator;
    /**
     * -1 means no selection has finished animating yet. It changes only when an animation ends, so
     * while one runs it still holds the previous selection.
     */
    private int             animatingId = -1;
    /**
     * The last id seen by the change listener; -1 until the first change. It is used to skip
     * repeat notifications for the same id.
     */
    private int             checkedId = -1;

    private ArrayList<OnSelectionListener>   selectionListeners     = new ArrayList<>();
    /**
     * Taken around each frame update and around the end-of-animation pass, so the two background
     * rebuilds don't interleave.
     */
    private ReentrantLock                    lock                   = new ReentrantLock();

    public interface OnSelectionListener
    {
        void onSelected(int viewId);
    }

    /**
     * This constructor also loads the theme colours and installs the change listener.
     */
    public UIRadioGroup(Context context) {
        super(context,null);
        loadThemeColors();
    }

    public UIRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadThemeColors();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Shifts each button after the first to the left by half the corner radius per position,
        // so neighbouring borders overlap. With cornerRadius 2, the second child moves 1 px and
        // the third 2 px.
        int count = getChildCount();
        if (count > 1)
        {
            for (int i = 1; i < count; ++i)
            {
                getChildAt(i).setTranslationX(-i * cornerRadius / 2.0f);
            }
        }
    }

    private void loadThemeColors()
    {
        // Defaults to the purple theme. Fill uses attribute 2, highlight 36, text 3 and checked
        // text 29; checked fill and stroke both read attribute 0.
        int styleId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray a = AppMain.getInstance().obtainStyledAttributes(styleId, R.styleable.ThemeAttrs);

        fillColor            = a.getColor(2, 0);
        highlightColor       = a.getColor(36, 0);
        checkedFillColor     = a.getColor(0, 0);
        strokeColor          = a.getColor(0, 0);

        textColor            = a.getColor(3, 0);
        checkedTextColor     = a.getColor(29, 0);

        a.recycle();

        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Repeat callbacks for the id already stored are ignored.
                if(UIRadioGroup.this.checkedId != checkedId) {
                    UIRadioGroup.this.checkedId = checkedId;
                    // Under Android's Animator contract, cancel also runs the old animator's end
                    // callback, so animatingId moves to the id that was animating in.
                    if(animator != null) {
                        animator.cancel();
                        animator = null;
                    }
                    animator = ValueAnimator.ofFloat(0f, 1f);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            lock.lock();

                            float percent = (float) animation.getAnimatedValue();
                            setDrawablesAndTextColor(percent);

                            lock.unlock();
                        }
                    });
                    animator.addListener(new Animator.AnimatorListener(){
                        @Override
                        public void onAnimationStart(Animator animation) { }
                        @Override
                        public void onAnimationEnd(Animator animation) {

                            lock.lock();

                            // checkedId here is the listener's parameter, the id this animation
                            // selected; it shadows the field of the same name.
                            animatingId = checkedId;

                            // After the run, every unchecked button gets a state drawable built
                            // from a highlight-first shape and the normal fill-first shape, so it
                            // can react to state changes. The checked button keeps its last
                            // animated frame.
                            int count = getChildCount();
                            for (int i = 0; i < count; ++i)
                            {
                                RadioButton btn = (RadioButton)UIRadioGroup.this.getChildAt(i);
                                if (!btn.isChecked())
                                {
                                    btn.setBackgroundDrawable(null);
                                    ThemeDrawables.CornerMode cornerMode = ThemeDrawables.CornerMode.SINGLE;
                                    if (count == 1)
                                    {
                                        cornerMode = ThemeDrawables.CornerMode.SINGLE;
                                    }
                                    else if (count == 2)
                                    {
                                        if (i == 0)
                                        {
                                            cornerMode = ThemeDrawables.CornerMode.LEFT;
                                        }
                                        else {
                                            cornerMode = ThemeDrawables.CornerMode.RIGHT;
                                        }
                                    }
                                    else if (count > 2)
                                    {
                                        if (i == 0)
                                        {
                                            cornerMode = ThemeDrawables.CornerMode.LEFT;
                                        }
                                        else if (i == count - 1)
                                        {
                                            cornerMode = ThemeDrawables.CornerMode.RIGHT;
                                        }
                                        else
                                        {
                                            cornerMode = ThemeDrawables.CornerMode.CENTRAL;
                                        }
                                    }
                                    Drawable normalDrawable = null;
                                    normalDrawable = ThemeDrawables.buildCornerShape(cornerMode, cornerRadius, fillColor, highlightColor, strokeColor, 0);
                                    btn.setBackgroundDrawable(ThemeDrawables.buildStateDrawableFromPair(ThemeDrawables.buildCornerShape(cornerMode, cornerRadius, highlightColor, fillColor, strokeColor,0), normalDrawable));
                                }
                            }
                            lock.unlock();
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) { }
                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    });
                    animator.setDuration(220);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.start();

                    // Listeners hear the new id at once, before the animation has drawn anything.
                    notifySelected(checkedId);
                }
            }
        });
    }

    /**
     * Rebuilds every button's background from scratch at the given fraction, from 0 to 1.
     */
    private void setDrawablesAndTextColor(float fraction)
    {
        Drawable drawable;
        int count = getChildCount();

        for (int i = 0; i < count; ++i)
        {
            // Every child must be a RadioButton, or this cast throws.
            RadioButton btn = (RadioButton)this.getChildAt(i);
            btn.setBackgroundDrawable(null);
            int btnId = btn.getId();

            // The corner shape depends on position: one button is SINGLE, two are LEFT and RIGHT,
            // and four are LEFT, CENTRAL, CENTRAL, RIGHT.
            ThemeDrawables.CornerMode cornerMode = ThemeDrawables.CornerMode.SINGLE;
            if (count == 1)
            {
                cornerMode = ThemeDrawables.CornerMode.SINGLE;
            }
            else if (count == 2)
            {
                if (i == 0)
                {
                    cornerMode = ThemeDrawables.CornerMode.LEFT;
                }
                else {
                    cornerMode = ThemeDrawables.CornerMode.RIGHT;
                }
            }
            else if (count > 2)
            {
                if (i == 0)
                {
                    cornerMode = ThemeDrawables.CornerMode.LEFT;
                }
                else if (i == count - 1)
                {
                    cornerMode = ThemeDrawables.CornerMode.RIGHT;
                }
                else
                {
                    cornerMode = ThemeDrawables.CornerMode.CENTRAL;
                }
            }
            // The previously selected button (animatingId) and the newly checked one get shapes at
            // the current fraction. Their text-colour arguments are swapped so the two move in
            // opposite directions, and all other buttons are drawn at fraction 0.
            if(btnId == animatingId || btnId == checkedId)  {
                if(btnId == animatingId) {
                    drawable = ThemeDrawables.buildCornerShape(cornerMode, cornerRadius, checkedFillColor, fillColor, strokeColor, fraction);
                    btn.setBackgroundDrawable(drawable);
                    btn.setTextColor(ThemeDrawables.ThemeColors.blendColor(textColor,checkedTextColor,fraction));
                } else {// 刚要选中的渐入
                    drawable = ThemeDrawables.buildCornerShape(cornerMode, cornerRadius, highlightColor, checkedFillColor, strokeColor, fraction);
                    btn.setBackgroundDrawable(drawable);
                    btn.setTextColor(ThemeDrawables.ThemeColors.blendColor(checkedTextColor,textColor,fraction));
                }
            } else {// 未选中的恢复正常状态
                drawable = ThemeDrawables.buildCornerShape(cornerMode, cornerRadius, fillColor , checkedFillColor, strokeColor, 0);
                btn.setBackgroundDrawable(drawable);
                btn.setTextColor(ThemeDrawables.ThemeColors.blendColor(checkedTextColor,textColor,0));
            }
        }
    }

    /**
     * Only removes children: a count at or above the current number of children leaves the group
     * unchanged. With 5 children and count 2, indices 4, 3 and 2 are removed.
     */
    public void setOptionalCount(int count)
    {
        if (getChildCount() > count) {
            // remove from the end so indices of the remaining children stay valid
            for(int i = getChildCount() - 1; i > count-1; i--) {
                removeViewAt(i);
            }
        }
    }

    public void setStrokeClr(int clr) {
        this.strokeColor = clr;
        // Before any selection change animator is still null, so the finished state is drawn.
        setDrawablesAndTextColor(animator == null ? 1f : (float)animator.getAnimatedValue());
    }

    /**
     * Listeners are kept in the order they were added, and the same listener can be added twice.
     */
    public void addSelectionListener(OnSelectionListener listener)
    {
        selectionListeners.add(listener);
    }

    /**
     * Replaces every listener added before with this one, so a recycled row keeps only its own.
     */
    public void setOnSelectionListener(OnSelectionListener listener)
    {
        selectionListeners.clear();
        selectionListeners.add(listener);
    }

    private void notifySelected(int viewId)
    {
        for(OnSelectionListener listener : selectionListeners)
        {
            listener.onSelected(viewId);
        }
    }

}
