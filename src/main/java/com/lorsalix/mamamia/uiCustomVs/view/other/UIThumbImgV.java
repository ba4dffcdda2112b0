/*
 * Shows an ImageView thumbnail with selection marking. onDraw fills a faint dark tint, draws the
 * image scaled about its centre, and then draws a badge by mode: a filled primary-color circle
 * with a white tick for CHECKED_THIS, a gray outline for CHECKED_OTHER, and nothing for
 * CHECKED_NONE. setCheckMode shrinks the image to 70% when it enters CHECKED_THIS and restores
 * 100% for the other modes. It does this either instantly or over a 200 ms animation, and a call
 * with the current mode does nothing.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.util.ThemeDrawables.ThemeColors;

public class UIThumbImgV extends ImageView
{
    public enum CheckMode
    {
        CHECKED_THIS    (0),
        CHECKED_NONE    (1),
        CHECKED_OTHER   (2);

        int value;

        CheckMode(int value) {
            this.value = value;
        }
    }

    /**
     * This is the image's scale about its centre: 1.0 when unselected and 0.7 once CHECKED_THIS is
     * reached.
     */
    private float scale = 1.0f;
    private int         radius;

    private CheckMode   checkMode;

    private Paint       paint;
    private Path        checkPath;

    public UIThumbImgV(Context context)
    {
        super(context);

        scale = 1.0f;
        radius = CommonUtils.dpToPx(AppMain.getInstance(), 10);
        // Starts unselected, with no badge, and at full scale.
        checkMode = CheckMode.CHECKED_NONE;

        initPaint();
    }

    public UIThumbImgV(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);

        scale = 1.0f;
        radius = CommonUtils.dpToPx(AppMain.getInstance(), 10);
        checkMode = CheckMode.CHECKED_NONE;

        initPaint();
    }

    public UIThumbImgV(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        scale = 1.0f;
        radius = CommonUtils.dpToPx(AppMain.getInstance(), 10);
        checkMode = CheckMode.CHECKED_NONE;

        initPaint();
    }

    private void initPaint()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checkPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Translucent black is drawn over the whole canvas before the image, so it shows behind
        // transparent or smaller content.
        canvas.drawColor(0x12000000);
        canvas.save();
        // Scaling only between save and restore leaves the badge below unaffected; the pivot is
        // the view centre, rounded down by integer division.
        canvas.scale(scale, scale, getWidth()/2, getHeight()/2);
        super.onDraw(canvas);
        canvas.restore();

        float sw = radius * 0.195f;

        switch (checkMode)
        {
            case CHECKED_THIS:
            {
                paint.setColor(ThemeColors.getPrimaryColor());
                paint.setStyle(Paint.Style.FILL);
                // The badge and its tick are placed at fixed offsets from the top-left corner,
                // with the centre at (2r, 2r).
                canvas.drawCircle(radius * 2, radius * 2, radius, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(sw);
                paint.setColor(0xffffffff);
                checkPath.moveTo(radius * 1.4f, radius * 2.0f);
                checkPath.lineTo(radius * 1.9f, radius * 2.45f);
                checkPath.lineTo(radius * 2.7f, radius * 1.5f);
                canvas.drawPath(checkPath, paint);

                break;
            }
            case CHECKED_OTHER:
            {
                paint.setColor(Color.LTGRAY);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(sw);
                canvas.drawCircle(radius * 2, radius * 2, radius, paint);

                break;
            }
        }
    }

    public void setCheckMode(CheckMode mode, boolean needAnimation) {
        // a null mode would break the switch in onDraw
        if (mode == null)
            return;

        if (needAnimation)
        {
            // An unchanged mode starts no animation and leaves the scale as it is.
            if (checkMode != mode)
            {
                checkMode = mode;

                Animation a;
                // The shrink always starts from 1.0, so if it interrupts a restore that is still
                // running, the image first jumps back to full size.
                if (this.checkMode == CheckMode.CHECKED_THIS) {
                    a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            super.applyTransformation(interpolatedTime, t);
                            // At interpolatedTime 1 this gives 0.7, the same value the
                            // non-animated path sets.
                            scale = 1.0f - 0.3f*interpolatedTime;
                            invalidate();
                        }
                    };
                }
                else {
                    // The restore starts from the current scale; for example, from 0.85 it runs
                    // 0.85 + 0.15*t and reaches 1.0.
                    final float from = scale;
                    a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            super.applyTransformation(interpolatedTime, t);
                            scale = from + (1.0f - from)*interpolatedTime;
                            invalidate();
                        }
                    };
                }

                a.setDuration(200);
                a.setInterpolator(new LinearInterpolator());
                startAnimation(a);
            }
        }
        else
        {
            if (checkMode != mode)
            {
                checkMode = mode;

                // Switching between CHECKED_NONE and CHECKED_OTHER both keep the scale at 1.0;
                // only CHECKED_THIS shrinks the image.
                if (checkMode == CheckMode.CHECKED_THIS)
                    scale = 0.7f;
                else
                    scale = 1.0f;

                invalidate();
            }
        }

    }

    public CheckMode getCheckMode() {
        return checkMode;
    }
}
