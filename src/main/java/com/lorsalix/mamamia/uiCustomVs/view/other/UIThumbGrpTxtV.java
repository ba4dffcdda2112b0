/*
 * Shows a TextView with an optional check badge at its left and slides the text right depending on
 * one of three states. CHECKED_THIS draws a filled primary-color circle with a white tick,
 * CHECKED_ENABLE draws a gray outlined circle, and CHECKED_DISABLE draws no badge. In every state
 * the text is drawn shifted by offsetX. setState stores the state and then either jumps offsetX to
 * 0 or 40 dp, or animates it there over 200 ms.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.util.ThemeDrawables.ThemeColors;

public class UIThumbGrpTxtV extends TextView
{
    public enum CheckState
    {
        CHECKED_THIS    (0),
        CHECKED_ENABLE  (1),
        CHECKED_DISABLE (2);

        int value;

        CheckState(int value) {
            this.value = value;
        }
    }

    /**
     * The badge is centred at x=2*radius with a 10 dp radius, so it spans 10..30 dp, and text
     * shifted by 40 dp starts clear of it.
     */
    private static final int slideDistance = CommonUtils.dpToPx(AppMain.getInstance(), 40);

    /**
     * This is the text's horizontal shift in pixels: 0 when there is no badge and slideDistance
     * when a badge is shown.
     */
    private int         offsetX = 0;
    private int         radius;

    private CheckState  state;

    private Paint       paint;
    private Path        checkPath;

    public UIThumbGrpTxtV(Context context)
    {
        super(context);

        radius = CommonUtils.dpToPx(AppMain.getInstance(), 10);
        checkPath = new Path();
        // Starting in CHECKED_DISABLE, with offsetX 0, shows plain unshifted text until setState
        // is called.
        state = CheckState.CHECKED_DISABLE;

        initPaint();
    }

    public UIThumbGrpTxtV(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        radius = CommonUtils.dpToPx(AppMain.getInstance(), 10);
        checkPath = new Path();
        state = CheckState.CHECKED_DISABLE;

        initPaint();
    }

    public UIThumbGrpTxtV(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        radius = CommonUtils.dpToPx(AppMain.getInstance(), 10);
        checkPath = new Path();
        state = CheckState.CHECKED_DISABLE;

        initPaint();
    }

    private void initPaint()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The stroke is 19.5% of the radius; for example, a 30 px radius gives a 5.85 px stroke.
        float sw = radius * 0.195f;

        switch (state)
        {
            case CHECKED_THIS:
            {
                paint.setColor(ThemeColors.getPrimaryColor());
                paint.setStyle(Paint.Style.FILL);
                // The circle is centred vertically with integer division, so an odd height rounds
                // down by half a pixel.
                canvas.drawCircle(radius * 2, getHeight() / 2, radius, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(sw);
                paint.setColor(0xffffffff);
                // The tick's points are laid out around (2r, 2r), so they line up with the
                // circle's centre only when the view's height is 4*radius.
                checkPath.moveTo(radius * 1.4f, radius * 2.0f);
                checkPath.lineTo(radius * 1.9f, radius * 2.45f);
                checkPath.lineTo(radius * 2.7f, radius * 1.5f);
                canvas.drawPath(checkPath, paint);

                // Only the text is translated; save and restore keep the badge and later draws at
                // their own position.
                canvas.save();
                canvas.translate(offsetX, 0);
                super.onDraw(canvas);
                canvas.restore();

                break;
            }

            case CHECKED_DISABLE:
            {
                canvas.save();
                canvas.translate(offsetX, 0);
                super.onDraw(canvas);
                canvas.restore();

                break;
            }

            case CHECKED_ENABLE:
            {
                paint.setColor(Color.LTGRAY);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(sw);
                // Unlike CHECKED_THIS, the outline is centred at a fixed y of 2*radius instead of
                // half the height.
                canvas.drawCircle(radius * 2, radius * 2, radius, paint);

                canvas.save();
                canvas.translate(offsetX, 0);
                super.onDraw(canvas);
                canvas.restore();

                break;
            }
        }
    }

    /**
     * A null state is ignored. With animation, the slide runs even when the state is unchanged,
     * and it always starts from one end: toward DISABLE it goes from 40 dp down to 0, and
     * otherwise from 0 up to 40 dp.
     */
    public void setState(CheckState state, boolean needAnimation) {
        if (state == null)
            return;

        if (needAnimation)
        {
            // The state is set before the animation, so onDraw already draws the new badge while
            // the text is still sliding.
            this.state = state;

            Animation a;
            if (this.state == CheckState.CHECKED_DISABLE) {
                a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);

                        // For example, with a 120 px slide distance and interpolatedTime 0.25,
                        // offsetX is 90, then 0 at the end.
                        offsetX = (int) (slideDistance * (1 - interpolatedTime));
                        invalidate();
                    }
                };
            }
            else {
                a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);

                        offsetX = (int) (slideDistance * interpolatedTime);
                        invalidate();
                    }
                };
            }

            a.setDuration(200);
            a.setInterpolator(new LinearInterpolator());
            startAnimation(a);
        }
        else
        {
            this.state = state;

            // Without animation the offset jumps straight to its end value for the new state and
            // is redrawn once.
            if (this.state == CheckState.CHECKED_DISABLE)
                offsetX = 0;
            else
                offsetX = slideDistance;

            invalidate();
        }
    }

}
