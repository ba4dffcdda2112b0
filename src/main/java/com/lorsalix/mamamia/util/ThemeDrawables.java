/*
 * Builds Android drawables and colour-state lists coloured from the app's current theme. Each
 * theme-driven builder follows the same steps. It reads the style id stored under THEME_ID in
 * PreferenceStore and opens it with obtainStyledAttributes against R.styleable.ThemeAttrs. It then
 * copies the colours it needs by index and recycles the TypedArray before building
 * GradientDrawable shapes, StateListDrawable selectors or ColorStateList objects. The selector
 * helpers share a two-entry pattern, a pressed (or checked) and enabled entry followed by an
 * enabled-only entry. Several theme builders delegate to the plain ones. TintedBitmapDrawable
 * recolours a bitmap, and ThemeColors holds colour arithmetic plus one accessor per attribute
 * index.
 */
package com.lorsalix.mamamia.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;

/**
 * ThemeDrawables — convenience helpers for building themed drawables / color-state lists.
 *
 * <p>Themed colours are read <em>at call time</em> from the currently active theme
 * (indices into {@code R.styleable.ThemeAttrs}), so callers should not cache the
 * returned objects if the theme might change.
 */
public class ThemeDrawables {

    /**
     * Evaluated once when the class loads, so AppMain.getInstance() must already return the
     * running application before this class is first touched. Math.max keeps the border at 1 pixel
     * or more even where 0.4dp rounds down to zero. The field is public and non-final, and
     * buildOutlinedShape reads it on every call.
     */
    public static int strokeWidth    = Math.max(1, CommonUtils.dpToPx(AppMain.getInstance(), 0.4f));
    /**
     * getDimensionPixelSize rounds the dimension to whole pixels, whereas buildCornerShape reads
     * the same resource with getDimensionPixelOffset, which truncates instead.
     */
    public static int cornerRadius   = AppMain.getInstance().getResources()
            .getDimensionPixelSize(R.dimen.normal_round_radius);

    // ─── Public types ────────────────────────────────────────────────────────

    /** Controls which corners are rounded when building a corner-aware drawable. */
    public enum CornerMode { SINGLE, LEFT, CENTRAL, RIGHT }

    // ─── Primitive drawable builders ─────────────────────────────────────────

    public static Drawable buildShape(float radius[], boolean solid, int solidColor,
                                        boolean stroke, int strokeWidth, int strokeColor) {
        // radius is handed straight to setCornerRadii, which expects eight values: an x/y pair for
        // each corner, in the order top-left, top-right, bottom-right, bottom-left. The
        // uniformRadii, topRadii and bottomRadii helpers produce arrays in that layout.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadii(radius);
        if (solid)  shape.setColor(solidColor);
        if (stroke) shape.setStroke(strokeWidth, strokeColor);
        return shape;
    }

    /**
     * The cornerRadius parameter hides the static field of the same name. The stroke width,
     * however, comes from the static strokeWidth, not from an argument.
     */
    public static Drawable buildOutlinedShape(boolean selected,
                                                int defStrokeColor,
                                                int selectedStrokeColor,
                                                float defFillAlpha,
                                                float cornerRadius) {
        GradientDrawable d = new GradientDrawable();
        if (selected)
            d.setStroke(strokeWidth, selectedStrokeColor);
        else
            d.setStroke(strokeWidth, defStrokeColor);
        // The fill does not depend on selected. It is always defStrokeColor blended toward
        // selectedStrokeColor by defFillAlpha. For example, 0.25 moves a quarter of the way from
        // the default colour to the selected one.
        d.setColor(ThemeColors.blendColor(defStrokeColor, selectedStrokeColor, defFillAlpha));
        d.setCornerRadius(cornerRadius);
        return d;
    }

    /**
     * Gives segmented-control pieces matching corners. SINGLE rounds all four corners. LEFT rounds
     * the two left corners and RIGHT the two right corners, so adjacent pieces join with square
     * edges. CENTRAL and any other mode fall through to the default branch, giving no rounding.
     * The strokeWidth parameter hides the static field.
     */
    public static Drawable buildCornerShape(CornerMode mode, int strokeWidth,
                                              int fillStartColor, int fillEndColor,
                                              int strokeColor, float fillAlpha) {
        GradientDrawable d = new GradientDrawable();
        d.setStroke(strokeWidth, strokeColor);
        d.setColor(ThemeColors.blendColor(fillStartColor, fillEndColor, fillAlpha));

        // The radius always comes from R.dimen.normal_round_radius, truncated to whole pixels. No
        // caller-supplied radius is used.
        int r = AppMain.getInstance().getResources()
                .getDimensionPixelOffset(R.dimen.normal_round_radius);
        float[] radii;
        switch (mode) {
            case SINGLE:
                radii = new float[]{r, r, r, r, r, r, r, r};
                break;
            case LEFT:
                // Pairs 0-1 (top-left) and 6-7 (bottom-left) get r, so only the left side is
                // rounded.
                radii = new float[]{r, r, 0, 0, 0, 0, r, r};
                break;
            case RIGHT:
                // Pairs 2-3 (top-right) and 4-5 (bottom-right) get r, so only the right side is
                // rounded.
                radii = new float[]{0, 0, r, r, r, r, 0, 0};
                break;
            default:
                radii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
                break;
        }
        d.setCornerRadii(radii);
        return d;
    }

    /**
     * The first argument, bgColor, is passed to setStroke as the stroke width in pixels.
     * borderColor colours that stroke, fillColor fills the body, and dimen sets one radius for
     * every corner.
     */
    public static Drawable buildSolidShape(int bgColor, float dimen, int borderColor,
                                             int fillColor) {
        GradientDrawable d = new GradientDrawable();
        d.setStroke(bgColor, borderColor);
        d.setColor(fillColor);
        d.setCornerRadius(dimen);
        return d;
    }

    /**
     * With borderOnly set, a stroke bgColor pixels wide is added in ThemeAttrs index 13, the same
     * colour getHighlightColor returns. The fill is index 0 when primary is true and index 2
     * otherwise, matching getPrimaryColor and getSecondaryColor. A missing attribute yields 0,
     * which is fully transparent.
     */
    public static Drawable buildThemeShape(boolean primary, boolean borderOnly,
                                             int bgColor, float dimen) {
        GradientDrawable d = new GradientDrawable();
        // The app's default is AppThemePurple when no THEME_ID has been saved. The ThemeColors
        // primary and gradient accessors use AppThemeBlue as their default instead.
        int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray t = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        if (borderOnly) d.setStroke(bgColor, t.getColor(13, 0));
        int color = primary
                ? t.getColor(0, 0)
                : t.getColor(2, 0);
        // Every colour needed is copied into locals before recycle, because the TypedArray must
        // not be read after it is returned to the pool.
        t.recycle();
        d.setColor(color);
        d.setCornerRadius(dimen);
        return d;
    }

    /**
     * Identical to buildThemeShape except that the caller supplies the full eight-value radii
     * array, so individual corners can differ.
     */
    public static Drawable buildThemeShapeWithRadii(boolean primary, boolean borderOnly,
                                                      int bgColor, float[] radii) {
        GradientDrawable d = new GradientDrawable();
        int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray t = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        if (borderOnly) d.setStroke(bgColor, t.getColor(13, 0));
        int color = primary
                ? t.getColor(0, 0)
                : t.getColor(2, 0);
        t.recycle();
        d.setColor(color);
        d.setCornerRadii(radii);
        return d;
    }

    // ─── Uniform corner-radius array helpers ─────────────────────────────────

    /** Returns a radii array for a uniformly rounded rectangle. */
    public static float[] uniformRadii(float r) {
        // Each helper allocates a new array on every call, so callers may change the result
        // without affecting other users.
        return new float[]{r, r, r, r, r, r, r, r};
    }

    /** Returns a radii array with rounded top corners only. */
    public static float[] topRadii(float r) {
        // The first four values cover the top-left and top-right x/y pairs. The bottom pairs stay
        // 0.
        return new float[]{r, r, r, r, 0, 0, 0, 0};
    }

    /** Returns a radii array with rounded bottom corners only. */
    public static float[] bottomRadii(float r) {
        // Only the bottom-right and bottom-left pairs, values 4 to 7, get r.
        return new float[]{0, 0, 0, 0, r, r, r, r};
    }

    /** Returns a radii array for a fully-rounded rect (all corners). */
    public static float[] allCornerRadii(float r) {
        // Produces the same array as uniformRadii.
        return new float[]{r, r, r, r, r, r, r, r};
    }

    // ─── StateList helpers ───────────────────────────────────────────────────

    public static Drawable buildThemeStateDrawable(float dimen) {
        // Reads ThemeAttrs indices 18 and 19. Index 19 fills and borders the pressed shape, and
        // index 18 the enabled shape. Both get a 2-pixel stroke in the same colour as their fill.
        int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray t = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        int bg1 = t.getColor(18, 0);
        int bg2 = t.getColor(19, 0);
        t.recycle();
        return buildStateDrawableFromPair(
                buildSolidShape(2, dimen, bg2, bg2),
                buildSolidShape(2, dimen, bg1, bg1));
    }

    public static Drawable buildStateShape(int bgC1, int bgC2, float[] radii) {
        // StateListDrawable picks the first entry whose states all match. The pressed-and-enabled
        // set must therefore precede the enabled-only set, or a pressed view would match the plain
        // enabled entry first. A disabled view matches neither entry.
        int[][] states = {
                {android.R.attr.state_pressed, android.R.attr.state_enabled},
                {android.R.attr.state_enabled}
        };
        // bgC1 is the pressed colour and bgC2 the normal enabled colour. Both shapes share the
        // same radii array.
        int[] colors = {bgC1, bgC2};

        GradientDrawable d1 = new GradientDrawable();
        d1.setColor(colors[0]);
        d1.setCornerRadii(radii);

        GradientDrawable d2 = new GradientDrawable();
        d2.setColor(colors[1]);
        d2.setCornerRadii(radii);

        StateListDrawable sl = new StateListDrawable();
        sl.addState(states[0], d1);
        sl.addState(states[1], d2);
        return sl;
    }

    /**
     * Same selector as buildStateShape, but the shapes have no corner radii or stroke, giving
     * plain colour rectangles.
     */
    public static Drawable buildStateDrawable(int bgC1, int bgC2) {
        int[][] states = {
                {android.R.attr.state_pressed, android.R.attr.state_enabled},
                {android.R.attr.state_enabled}
        };
        int[] colors = {bgC1, bgC2};

        GradientDrawable d1 = new GradientDrawable();
        d1.setColor(colors[0]);

        GradientDrawable d2 = new GradientDrawable();
        d2.setColor(colors[1]);

        StateListDrawable sl = new StateListDrawable();
        sl.addState(states[0], d1);
        sl.addState(states[1], d2);
        return sl;
    }

    /**
     * Uses the caller's own drawables: d1 is shown while pressed and enabled, d2 while merely
     * enabled.
     */
    public static Drawable buildStateDrawableFromPair(Drawable d1, Drawable d2) {
        int[][] states = {
                {android.R.attr.state_pressed, android.R.attr.state_enabled},
                {android.R.attr.state_enabled}
        };
        StateListDrawable sl = new StateListDrawable();
        sl.addState(states[0], d1);
        sl.addState(states[1], d2);
        return sl;
    }

    /**
     * Same ordering rule as the pressed selectors, but keyed on state_checked. This suits
     * checkable views such as toggles and radio buttons.
     */
    public static Drawable buildCheckedStateDrawable(Drawable d1, Drawable d2) {
        int[][] states = {
                {android.R.attr.state_checked, android.R.attr.state_enabled},
                {android.R.attr.state_enabled}
        };
        StateListDrawable sl = new StateListDrawable();
        sl.addState(states[0], d1);
        sl.addState(states[1], d2);
        return sl;
    }

    /**
     * Index 23 becomes the pressed colour and index 22 the enabled colour, so the arguments are
     * deliberately passed to buildStateShape in swapped order.
     */
    public static Drawable buildThemeCornerStateDrawable(float[] radii) {
        int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray t = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        int bg1 = t.getColor(22, 0);
        int bg2 = t.getColor(23, 0);
        t.recycle();
        return buildStateShape(bg2, bg1, radii);
    }

    /**
     * Pressed colour is index 28 and enabled colour is index 7, the value getBaseColor returns.
     * createTintedStateDrawable uses the same pair.
     */
    public static ColorStateList buildThemeColorStateList() {
        int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray t = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        int stopColor    = t.getColor(28, 0);
        int enabledColor = t.getColor(7, 0);
        t.recycle();
        return buildStateColorList(stopColor, enabledColor);
    }

    /**
     * The primary pair is index 3 for normal and 4 for pressed, the same values as getAccentColor
     * and getAccentPressedColor. The other pair is 5 and 6, as in getAlternateColor and
     * getAlternatePressedColor.
     */
    public static ColorStateList buildThemeTextColorList(boolean primary) {
        int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray t = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        int normalColor, pressedColor;
        if (primary) {
            normalColor  = t.getColor(3, 0);
            pressedColor = t.getColor(4, 0);
        } else {
            normalColor  = t.getColor(5, 0);
            pressedColor = t.getColor(6, 0);
        }
        t.recycle();

        int[][] states = {
                {android.R.attr.state_pressed, android.R.attr.state_enabled},
                {android.R.attr.state_enabled}
        };
        // The pressed colour comes first so that it lines up with the pressed-and-enabled state
        // set.
        int[] colors = {pressedColor, normalColor};
        return new ColorStateList(states, colors);
    }

    /**
     * bgC1 applies while pressed and enabled, and bgC2 while only enabled.
     */
    public static ColorStateList buildStateColorList(int bgC1, int bgC2) {
        int[][] states = {
                {android.R.attr.state_pressed, android.R.attr.state_enabled},
                {android.R.attr.state_enabled}
        };
        int[] colors = {bgC1, bgC2};
        return new ColorStateList(states, colors);
    }

    /**
     * bgC1 applies while checked and enabled, and bgC2 otherwise when enabled.
     */
    public static ColorStateList buildCheckedColorList(int bgC1, int bgC2) {
        int[][] states = {
                {android.R.attr.state_checked, android.R.attr.state_enabled},
                {android.R.attr.state_enabled}
        };
        int[] colors = {bgC1, bgC2};
        return new ColorStateList(states, colors);
    }

    // ─── Tinted drawable helpers ─────────────────────────────────────────────

    public static Drawable createTintedStateDrawable(Context context, int resId) {
        int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray t = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        int stopColor    = t.getColor(28, 0);
        int enabledColor = t.getColor(7, 0);
        t.recycle();

        int[][] states = {
                {android.R.attr.state_pressed, android.R.attr.state_enabled},
                {android.R.attr.state_enabled}
        };
        int[] colors = {stopColor, enabledColor};

        StateListDrawable sl = new StateListDrawable();
        // Each state gets its own TintedBitmapDrawable, decoded separately from resId, because one
        // drawable carries only one tint colour.
        sl.addState(states[0], new TintedBitmapDrawable(context.getResources(), resId, colors[0]));
        sl.addState(states[1], new TintedBitmapDrawable(context.getResources(), resId, colors[1]));
        return sl;
    }

    /**
     * Uses index 6 for pressed and 5 for enabled. These are the alternate-colour pair, where
     * createTintedStateDrawable uses indices 28 and 7.
     */
    public static Drawable createInvertedTintedStateDrawable(Context context, int resId) {
        int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray t = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        int stopColor    = t.getColor(6, 0);
        int enabledColor = t.getColor(5, 0);
        t.recycle();

        int[][] states = {
                {android.R.attr.state_pressed, android.R.attr.state_enabled},
                {android.R.attr.state_enabled}
        };
        int[] colors = {stopColor, enabledColor};

        StateListDrawable sl = new StateListDrawable();
        sl.addState(states[0], new TintedBitmapDrawable(context.getResources(), resId, colors[0]));
        sl.addState(states[1], new TintedBitmapDrawable(context.getResources(), resId, colors[1]));
        return sl;
    }

    public static Drawable createTintedResourceStateDrawable(Context context, int resId) {
        int themeId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray t = AppMain.getInstance().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        int stopColor = t.getColor(4, 0);
        t.recycle();

        int[][] states = {
                {android.R.attr.state_pressed, android.R.attr.state_enabled},
                {android.R.attr.state_enabled}
        };

        StateListDrawable sl = new StateListDrawable();
        sl.addState(states[0], new TintedBitmapDrawable(context.getResources(), resId, stopColor));
        // The enabled state shows the resource as loaded, untinted. Only the pressed state (index
        // 4) is recoloured.
        sl.addState(states[1], context.getResources().getDrawable(resId));
        return sl;
    }

    // ─── TintedBitmapDrawable ────────────────────────────────────────────────

    public static final class TintedBitmapDrawable extends BitmapDrawable {
        /**
         * tintAlpha is kept in step with tintColor by the constructors and by setTint. In draw it
         * becomes the paint alpha, so a tint such as 0x80FF0000 also draws the whole bitmap at
         * alpha 128.
         */
        private int tintColor;
        private int tintAlpha;

        public TintedBitmapDrawable(Resources res, Bitmap bitmap, int tintColor) {
            super(res, bitmap);
            this.tintColor = tintColor;
            tintAlpha = Color.alpha(tintColor);
        }

        public TintedBitmapDrawable(Resources res, int resId, int tintColor) {
            // BitmapFactory decodes resId into a new bitmap at each construction. It only works
            // for bitmap resources, since BitmapFactory decodes image data.
            super(res, BitmapFactory.decodeResource(res, resId));
            this.tintColor = tintColor;
            tintAlpha = Color.alpha(tintColor);
        }

        @Override
        public void setTint(int color) {
            // Only the stored values change here. The paint's colour filter is built in draw, and
            // only while the paint has none.
            tintColor = color;
            tintAlpha = Color.alpha(tintColor);
        }

        @Override
        public void draw(Canvas canvas) {
            Paint paint = getPaint();
            // The filter and alpha are installed lazily on the first draw that finds no colour
            // filter on the paint. A filter set earlier through setColorFilter is left in place
            // and the tint is not applied.
            if (paint.getColorFilter() == null) {
                // SRC_IN keeps the bitmap's own alpha mask and replaces its colours with
                // tintColor. A monochrome icon thus takes on the theme colour while keeping its
                // shape.
                paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
                paint.setAlpha(tintAlpha);
            }
            super.draw(canvas);
        }
    }

    // ─── Color utilities ──────────────────────────────────────────────────────

    public static class ThemeColors {

        /** Linearly interpolate between two ARGB colors. */
        public static int blendColor(int startColor, int endColor, float amount) {
            int startA = Color.alpha(startColor);
            int startR = Color.red(startColor);
            int startG = Color.green(startColor);
            int startB = Color.blue(startColor);
            int endA   = Color.alpha(endColor);
            int endR   = Color.red(endColor);
            int endG   = Color.green(endColor);
            int endB   = Color.blue(endColor);
            // Each channel moves linearly from start toward end. For example, blending 0xFF000000
            // with 0xFFFFFFFF at 0.5 gives red 0 + 255 × 0.5 = 127.5, truncated to 127, so the
            // result is 0xFF7F7F7F. Nothing clamps amount, so it is meant to stay within 0 to 1.
            int a = (int)(startA + (endA - startA) * amount);
            int r = (int)(startR + (endR - startR) * amount);
            int g = (int)(startG + (endG - startG) * amount);
            int b = (int)(startB + (endB - startB) * amount);
            return Color.argb(a, r, g, b);
        }

        /** Scale a color's alpha channel by {@code factor}. */
        public static int withAlpha(int color, float factor) {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            int a = Color.alpha(color);
            // Only alpha is scaled, truncating toward zero. Alpha 255 with factor 0.5 gives 127,
            // and the RGB channels are unchanged.
            return Color.argb((int) (a * factor), r, g, b);
        }

        // ── Named accessors ──────────────────────────────────────────────────

        public static int getPrimaryColor() {
            int id = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
            TypedArray t = AppMain.getInstance().obtainStyledAttributes(id, R.styleable.ThemeAttrs);
            // 0x12000000 is returned only when the theme lacks this attribute. The lookup uses
            // AppThemeBlue as the fallback theme, unlike most other accessors.
            int c = t.getColor(0, 0x12000000);
            t.recycle();
            return c;
        }

        public static int[] getPrimaryGradient() {
            int id = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
            TypedArray t = AppMain.getInstance().obtainStyledAttributes(id, R.styleable.ThemeAttrs);
            // The gradient array is ordered index 38 then 37. getSecondaryGradient likewise
            // returns index 40 then 39, placing the higher index first.
            int c1 = t.getColor(38, 0x12000000);
            int c2 = t.getColor(37, 0x12000000);
            t.recycle();
            return new int[]{c1, c2};
        }

        public static int[] getSecondaryGradient() {
            int id = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
            TypedArray t = AppMain.getInstance().obtainStyledAttributes(id, R.styleable.ThemeAttrs);
            int c1 = t.getColor(40, 0x12000000);
            int c2 = t.getColor(39, 0x12000000);
            t.recycle();
            return new int[]{c1, c2};
        }

        public static int getAccentColor() {
            // Reads index 3, the same colour buildThemeTextColorList uses as its primary normal
            // text colour.
            int id = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray t = AppMain.getInstance().obtainStyledAttributes(id, R.styleable.ThemeAttrs);
            int c = t.getColor(3, 0);
            t.recycle();
            return c;
        }

        public static int getAccentPressedColor() {
            int id = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray t = AppMain.getInstance().obtainStyledAttributes(id, R.styleable.ThemeAttrs);
            int c = t.getColor(4, 0);
            t.recycle();
            return c;
        }

        public static int getAlternateColor() {
            int id = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray t = AppMain.getInstance().obtainStyledAttributes(id, R.styleable.ThemeAttrs);
            int c = t.getColor(5, 0);
            t.recycle();
            return c;
        }

        public static int getAlternatePressedColor() {
            int id = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray t = AppMain.getInstance().obtainStyledAttributes(id, R.styleable.ThemeAttrs);
            int c = t.getColor(6, 0);
            t.recycle();
            return c;
        }

        public static int getBaseColor() {
            int id = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray t = AppMain.getInstance().obtainStyledAttributes(id, R.styleable.ThemeAttrs);
            int c = t.getColor(7, 0);
            t.recycle();
            return c;
        }

        public static int getHighlightColor() {
            int id = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray t = AppMain.getInstance().obtainStyledAttributes(id, R.styleable.ThemeAttrs);
            // Index 13 is also the border colour that buildThemeShape and buildThemeShapeWithRadii
            // add when borderOnly is set.
            int c = t.getColor(13, 0);
            t.recycle();
            return c;
        }

        public static int getSecondaryColor() {
            int id = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray t = AppMain.getInstance().obtainStyledAttributes(id, R.styleable.ThemeAttrs);
            // Index 2 is the fill buildThemeShape uses when primary is false.
            int c = t.getColor(2, 0);
            t.recycle();
            return c;
        }

        public static int getTertiaryColor() {
            int id = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray t = AppMain.getInstance().obtainStyledAttributes(id, R.styleable.ThemeAttrs);
            int c = t.getColor(1, 0);
            t.recycle();
            return c;
        }

        public static int getQuaternaryColor() {
            int id = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray t = AppMain.getInstance().obtainStyledAttributes(id, R.styleable.ThemeAttrs);
            // Indices 30, 36 and 31 are read only by these accessors, not by any builder here, and
            // each falls back to 0 when the attribute is missing.
            int c = t.getColor(30, 0);
            t.recycle();
            return c;
        }

        public static int getQuinaryColor() {
            int id = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray t = AppMain.getInstance().obtainStyledAttributes(id, R.styleable.ThemeAttrs);
            int c = t.getColor(36, 0);
            t.recycle();
            return c;
        }

        public static int getSenaryColor() {
            int id = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray t = AppMain.getInstance().obtainStyledAttributes(id, R.styleable.ThemeAttrs);
            int c = t.getColor(31, 0);
            t.recycle();
            return c;
        }
    }
}
