/*
 * Uses a CheckBox as a tag chip whose background swaps between two theme-built state drawables
 * according to its checked state. After applyTheme, a global layout listener reads four colors for
 * the theme id stored in preferences on every layout pass and builds rounded drawables sized to
 * the view. It then applies the drawable that matches the checked state. An internal
 * checked-change listener keeps the background in step and forwards the change to an optional
 * OnTagCheckListener, while window attach and detach drop and re-add the layout listener.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.util.ThemeDrawables;

public class UITagCheckTxtView extends CheckBox
{
    /**
     * This is a 0.6 dp stroke in pixels, computed when the instance is created.
     */
    int                     borderWidth = CommonUtils.dpToPx(getContext(), 0.6f);

    /**
     * Both backgrounds stay null until the first layout after applyTheme, so a check change before
     * then sets a null background.
     */
    Drawable                uncheckedBackground;
    Drawable                checkedBackground;

    ViewTreeObserver.OnGlobalLayoutListener
                            layoutListener;

    OnTagCheckListener      checkListener;

    public interface OnTagCheckListener {
        void onCheckedChange(CompoundButton buttonView, boolean isChecked);
    }

    public UITagCheckTxtView(Context context) {
        super(context);
        setupCheckListener();
    }

    public UITagCheckTxtView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupCheckListener();
    }

    public UITagCheckTxtView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupCheckListener();
    }

    /**
     * The internal listener is installed through super; a caller's setOnCheckedChangeListener
     * would replace it and stop background updates, which is why callers register through
     * setOnCheckedChangeListenerEx.
     */
    private void setupCheckListener() {
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateBackground();
                if (checkListener != null)
                    checkListener.onCheckedChange(buttonView, isChecked);
            }
        });
    }

    public void applyTheme() {
        // Removing the listener nulls the field first, so the check below always passes and each
        // call installs exactly one fresh listener instead of stacking them.
        removeLayoutListener();

        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int rxActFillColor;
                    int rxActStrokeColor;
                    int rxInnFillColor;
                    int rxInnStrokeColor;

                    float w = getWidth();
                    float h = getHeight();
                    // The corner radius is a third of the shorter side; for example, a 90x30 chip
                    // gives 10 px.
                    float ra = Math.min(w, h)/3f;

                    // Falls back to the purple app theme when no THEME_ID is stored.
                    int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
                    TypedArray mAttrArray = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
                    // The attributes are read by index, so these numbers must match positions in
                    // R.styleable.ThemeAttrs, and a missing attribute yields color 0.
                    rxActFillColor = mAttrArray.getColor(4, 0);
                    rxActStrokeColor = mAttrArray.getColor(36, 0);
                    rxInnFillColor = mAttrArray.getColor(0, 0);
                    rxInnStrokeColor = mAttrArray.getColor(28, 0);
                    mAttrArray.recycle();

                    Drawable sStroke = ThemeDrawables.buildSolidShape(borderWidth, ra, rxActFillColor, rxActStrokeColor);
                    // A stroke color of 0 is fully transparent, so this variant shows only the
                    // fill.
                    Drawable sNormal = ThemeDrawables.buildSolidShape(borderWidth, ra, rxActFillColor, 0);
                    uncheckedBackground = ThemeDrawables.buildStateDrawableFromPair(sStroke, sNormal);

                    sStroke = ThemeDrawables.buildSolidShape(borderWidth, ra, rxInnFillColor, rxInnStrokeColor);
                    sNormal = ThemeDrawables.buildSolidShape(borderWidth, ra, rxInnFillColor, rxInnFillColor);
                    checkedBackground = ThemeDrawables.buildStateDrawableFromPair(sStroke, sNormal);

                    // The listener never removes itself, so this rebuild and re-apply happens on
                    // every layout pass while the view is attached.
                    updateBackground();
                }
            };
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        // Requests a layout so the newly added listener fires even when the view has already been
        // laid out.
        requestLayout();
    }

    private void updateBackground() {
        if (isChecked())
            setBackgroundDrawable(checkedBackground);
        else
            setBackgroundDrawable(uncheckedBackground);
    }

    private void removeLayoutListener() {
        if (layoutListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            else
                getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            layoutListener = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutListener != null) {
            // Removes the listener before adding it, so the same listener is never registered
            // twice after repeated attaches.
            unregisterLayoutListener();
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unlike removeLayoutListener, this keeps the field, so onAttachedToWindow can register
        // the same listener again.
        unregisterLayoutListener();
        super.onDetachedFromWindow();
    }

    private void unregisterLayoutListener() {
        if (layoutListener == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        else
            getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }

    /**
     * Only one forwarded listener is held; a new call replaces it, and null stops forwarding.
     */
    public void setOnCheckedChangeListenerEx(OnTagCheckListener listener) {
        checkListener = listener;
    }
}
