/*
 * Draws a view split into two colored halves, each with its own centred label, or, in ring mode, a
 * filled disc with a ring around it and no text. Mode 1 splits the view's oval into left and right
 * halves, and mode 0 splits it into top and bottom halves. Colors, labels and mode come from XML
 * attributes, and setters can change them later; each setter only requests a redraw. Text size,
 * half rectangles and baselines are computed by a one-shot global layout listener, so onDraw
 * relies on geometry taken from the view's size at its first layout.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.lorsalix.mamamia.R;

public class UISideMapView extends View
{
    private int         leftBgColor     = Color.LTGRAY;
    private int         rightBgColor    = Color.DKGRAY;
    private int         leftTxtColor    = Color.BLACK;
    private int         rightTxtColor   = Color.BLACK;

    private String      leftTxt         = "";
    private String      rightTxt        = "";

    /**
     * onDraw's switch has no default branch, so any value other than -1, 0 or 1 draws nothing
     * beyond the view's background.
     */
    private int         sideMode        = 1;    // ring -1; top/bottom 0; left/right 1;

    private Paint       textPaint;
    private RectF       fullRect;
    private RectF       leftRect;
    private RectF       rightRect;
    private RectF       topRect;
    private RectF       bottomRect;
    /**
     * Each baseline is chosen so that the label's glyph box is vertically centred in its half; the
     * layout listener fills them in.
     */
    private float       leftTextY;
    private float       rightTextY;
    private float       topTextY;
    private float       bottomTextY;
    private Paint.FontMetrics fontMetrics;

    /**
     * This constructor passes no attributes, so the default colors, labels and side mode apply.
     */
    public UISideMapView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public UISideMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public UISideMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * Allocates the paint and the rectangles before anything else, so they exist, though empty, if
     * onDraw runs before the layout listener has filled them.
     */
    private void initAttributes(Context context, AttributeSet attrs)
    {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fullRect = new RectF();
        leftRect = new RectF();
        rightRect = new RectF();
        topRect = new RectF();
        bottomRect = new RectF();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UISideMapView);

        // An empty or absent attribute falls back to the side's label string; the styleable is
        // read by index, so the indices must match the attribute order in R.styleable.UISideMapView.
        leftTxt     = TextUtils.isEmpty(typedArray.getString(4))  ? context.getResources().getString(R.string.summary_chart_side_left) : typedArray.getString(4);
        // Color attributes that are absent keep the field initialisers as their fallback; with a
        // null AttributeSet, as from the one-argument constructor, these fallbacks are normally
        // what remains.
        leftBgColor = typedArray.getColor(0, leftBgColor);
        leftTxtColor= typedArray.getColor(2, leftTxtColor);

        rightTxt        = TextUtils.isEmpty(typedArray.getString(5)) ? context.getResources().getString(R.string.summary_chart_side_right) : typedArray.getString(5);
        rightBgColor    = typedArray.getColor(1, rightBgColor);
        rightTxtColor   = typedArray.getColor(3, rightTxtColor);

        // The default of 1 gives the left/right split.
        sideMode        = typedArray.getInt(6, sideMode);

        // Recycling has to come after the last read, because the TypedArray must not be used once
        // it is returned to the pool.
        typedArray.recycle();

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so later layout passes never
                // recompute text size or rectangles.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Ring mode draws from width and height directly in onDraw, so the rectangles and
                // baselines are left empty when the mode is -1 here.
                if (sideMode != -1) {
                    int w = getWidth();
                    int h = getHeight();

                    // The text size is 45% of the shorter side; for example, a 200x100 view gives
                    // 0.9*100/2 = 45 px, so a single line fits in a half of that height.
                    textPaint.setTextSize(0.9f * Math.min(w, h) / 2f);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    fontMetrics = textPaint.getFontMetrics();

                    fullRect.set(0, 0, w, h);
                    leftRect.set(0, 0, w / 2f, h);
                    rightRect.set(w / 2f, 0, w, h);
                    topRect.set(0, 0, w, h / 2f);
                    bottomRect.set(0, h / 2f, w, h);
                    // FontMetrics.top is negative and bottom is positive, so subtracting their
                    // average moves the baseline down by half the glyph box; for example, top -40
                    // and bottom 10 give an average of -15, so the baseline is centerY+15.
                    topTextY = topRect.centerY() - (fontMetrics.top + fontMetrics.bottom) / 2;
                    bottomTextY = bottomRect.centerY() - (fontMetrics.top + fontMetrics.bottom) / 2;
                    leftTextY = leftRect.centerY() - (fontMetrics.top + fontMetrics.bottom) / 2;
                    rightTextY = rightRect.centerY() - (fontMetrics.top + fontMetrics.bottom) / 2;
                }

                // Invalidates in every mode, so the first frame after layout uses the computed
                // geometry.
                invalidate();
            }
        });
    }

    /**
     * The color, text and mode setters below only invalidate; they do not recompute the font size
     * or baselines, because those were fixed at the first layout.
     */
    public int getLeftBgClr() {return leftBgColor;}
    public void setLeftBgClr(int leftBgColor) {
        this.leftBgColor = leftBgColor;
        invalidate();
    }

    public int getRightBgClr() {return rightBgColor;}
    public void setRightBgClr(int rightBgColor) {
        this.rightBgColor = rightBgColor;
        invalidate();
    }

    public int getLeftTxtClr() {return leftTxtColor;}
    public void setLeftTxtClr(int leftTxtColor) {
        this.leftTxtColor = leftTxtColor;
        invalidate();
    }

    public int getRightTxtClr() {return rightTxtColor;}
    public void setRightTxtClr(int rightTxtColor) {
        this.rightTxtColor = rightTxtColor;
        invalidate();
    }

    public String getLeftTxt() {return leftTxt;}
    public void setLeftTxt(String leftTxt) {
        this.leftTxt = leftTxt;
        invalidate();
    }

    public String getRightTxt() {return rightTxt;}
    public void setRightTxt(String rightTxt) {
        this.rightTxt = rightTxt;
        invalidate();
    }

    public int getSideMode() {return sideMode;}
    public void setSideMode(int sideMode) {
        this.sideMode = sideMode;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final int w = getWidth();
        final int h = getHeight();

        switch( sideMode )
        {
            case -1:
            {
                // The same paint is used for shapes and text, so style and color are set before
                // every draw call in each branch.
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(leftBgColor);
                // The disc radius is 41% of the longer side; for example, a 200x100 view gives 82
                // px, which reaches past the shorter edges on a non-square view.
                canvas.drawCircle(w / 2f, h / 2f, Math.max(w, h) * 0.82f / 2, textPaint);

                textPaint.setStyle(Paint.Style.STROKE);
                // The stroke is 2.5% of the longer side and sits on a radius of 47.5%; with 200 px
                // that is a 5 px ring at radius 95, so its outer edge is at 97.5, inside a 100 px
                // half-width.
                textPaint.setStrokeWidth(Math.max(w, h) * 0.05f / 2);
                textPaint.setColor(rightBgColor);
                canvas.drawCircle(w / 2f, h / 2f, Math.max(w, h) * 0.95f / 2, textPaint);

                break;
            }

            case 0:
            {
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(rightBgColor);
                // Arc angles run clockwise from 3 o'clock, so the sweep from 0 to 180 fills the
                // bottom half and the sweep from 180 to 360 fills the top half; useCenter=true
                // makes them solid half-ovals fitted to the full rectangle.
                canvas.drawArc(fullRect, 0, 180, true, textPaint);
                textPaint.setColor(leftBgColor);
                canvas.drawArc(fullRect, 180, 180, true, textPaint);

                textPaint.setColor(rightTxtColor);
                // The x coordinate is the half's centre because the paint's text alignment was set
                // to CENTER in the layout listener.
                canvas.drawText(rightTxt, bottomRect.centerX(), bottomTextY, textPaint);
                textPaint.setColor(leftTxtColor);
                canvas.drawText(leftTxt, topRect.centerX(), topTextY, textPaint);

                break;
            }

            case 1:
            {
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(rightBgColor);
                // Starting at 270 (12 o'clock) and sweeping 180 degrees clockwise covers the right
                // half, while starting at 90 covers the left half.
                canvas.drawArc(fullRect, 270, 180, true, textPaint);
                textPaint.setColor(leftBgColor);
                canvas.drawArc(fullRect, 90, 180, true, textPaint);

                textPaint.setColor(rightTxtColor);
                canvas.drawText(rightTxt, rightRect.centerX(), rightTextY, textPaint);
                textPaint.setColor(leftTxtColor);
                canvas.drawText(leftTxt, leftRect.centerX(), leftTextY, textPaint);

                break;
            }
        }
    }
}
