/*
 * Draws a round-capped arc inside the largest square that fits the padded view. While
 * indeterminate, each draw turns a 270-degree arc by SPIN_STEP and schedules the next frame, so it
 * keeps spinning while the view is visible. Otherwise it draws progress percent of a full circle,
 * starting at the top. The optional sweep-gradient shader is built lazily in onDraw and dropped
 * when the size or the gradient setting changes.
 */
package com.lorsalix.mamamia.uiCustomVs.view.loadView;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lorsalix.mamamia.R;

/**
 * Spinning arc shown while something loads. Indeterminate by default; when not indeterminate it
 * draws the share of the circle given by setProgress (0 to 100).
 */
public class MaterialCircleView extends View {

    // Degrees the arc turns per drawn frame while indeterminate.
    private static final float SPIN_STEP = 6f;
    /**
     * Length of the spinning arc in degrees, and also the point where the gradient reaches full
     * colour.
     */
    private static final float SPIN_SWEEP = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean indeterminate = true;
    private int circleColor;
    private int strokeWidth;
    private boolean bGradient = true;
    private float startAngle;
    private int progress;

    public MaterialCircleView(Context context, int color) {
        super(context);
        circleColor = color;
        strokeWidth = dpToPx(3f, getResources());
        initPaint();
    }

    public MaterialCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Indices follow the MaterialCircleView styleable: 0 indeterminate, 1 colour, 2 stroke,
        // 3 size (the size is used by LoadingView, which lays this view out).
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialCircleView, 0, defStyle);
        try {
            indeterminate = a.getBoolean(0, true);
            circleColor = a.getColor(1, getResources().getColor(android.R.color.holo_blue_light));
            // A missing stroke attribute gives 10 pixels, unlike the 3dp of the colour
            // constructor.
            strokeWidth = a.getDimensionPixelSize(2, 10);
        } finally {
            a.recycle();
        }
        initPaint();
    }

    public static int dpToPx(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * With a gradient the arc fades from transparent to the circle colour along its sweep.
     */
    public void setbGradient(boolean bGradient) {
        this.bGradient = bGradient;
        // Dropping the shader makes the next onDraw rebuild it when the gradient is on, or draw
        // plain colour when it is off.
        paint.setShader(null);
        invalidate();
    }

    public void setProgress(int progress) {
        // Values clamp to 0..100, so 150 becomes 100; while indeterminate the value is stored
        // without a redraw.
        this.progress = Math.max(0, Math.min(100, progress));
        if (!indeterminate) {
            invalidate();
        }
    }

    private void initPaint() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(circleColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // A stroke at least as wide as the square leaves no room for the arc, so nothing is drawn.
        if (size <= strokeWidth) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        float half = strokeWidth / 2f;
        // Insetting by half the stroke keeps the whole stroke width inside the square.
        oval.set(left + half, top + half, left + size - half, top + size - half);

        if (bGradient && paint.getShader() == null) {
            // Colour stops sit at 0 and 0.75 of a turn, transparent where the arc starts and full
            // colour at its 270-degree end; the canvas rotation turns the shader too, so the fade
            // stays on the arc.
            paint.setShader(new SweepGradient(oval.centerX(), oval.centerY(),
                    new int[]{Color.TRANSPARENT, circleColor}, new float[]{0f, SPIN_SWEEP / 360f}));
        }

        if (indeterminate) {
            canvas.save();
            canvas.rotate(startAngle, oval.centerX(), oval.centerY());
            canvas.drawArc(oval, 0, SPIN_SWEEP, false, paint);
            canvas.restore();
            // Six degrees a frame makes one turn every 60 frames.
            startAngle = (startAngle + SPIN_STEP) % 360f;
            // Frames are requested only while the view is visible, so a hidden view stops spinning
            // until something draws it again.
            if (getVisibility() == VISIBLE) {
                postInvalidateOnAnimation();
            }
        } else {
            canvas.save();
            // Rotating by -90 starts the arc at 12 o'clock, so progress 25 sweeps 90 degrees, to 3
            // o'clock.
            canvas.rotate(-90f, oval.centerX(), oval.centerY());
            canvas.drawArc(oval, 0, 360f * progress / 100f, false, paint);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient centre follows the size, so it is rebuilt on the next draw.
        paint.setShader(null);
    }
}
