/*
 * Draws one dot per child page of the bound UIViewPager and highlights the pager's current
 * selection. bindViewPager sets the pager's page listener, replacing any it had, so every page
 * change repaints the row, and it requests a new layout because the measured width depends on the
 * page count.
 */
package com.lorsalix.mamamia.uiCustomVs.layout.vPager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lorsalix.mamamia.util.ThemeDrawables;

/**
 * Row of dots, one per page of the bound UIViewPager; the dot of the current page is drawn in the
 * primary colour, the others in a faded copy of it.
 */
public class UIPagerIndicator extends View {

    public enum IndicatorStyle {
        DOT
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float dotGap;
    private UIViewPager pager;
    private IndicatorStyle style = IndicatorStyle.DOT;

    public UIPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Dots are 4dp in radius, with a gap equal to one diameter, 8dp.
        dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics());
        dotGap = dotRadius * 2;
    }

    public void bindViewPager(UIViewPager pager, IndicatorStyle style) {
        this.pager = pager;
        this.style = style;
        pager.setOnPageChangeListener(new UIViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    private int pageCount() {
        return pager == null ? 0 : pager.getChildCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        // Three pages give 3 diameters plus 2 gaps, 24dp + 16dp = 40dp, plus horizontal padding;
        // zero pages give zero width.
        int width = (int) Math.ceil(count * dotRadius * 2 + Math.max(0, count - 1) * dotGap)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(dotRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        // Nothing is drawn without pages, or for a style other than DOT.
        if (count == 0 || style != IndicatorStyle.DOT) {
            return;
        }
        float rowWidth = count * dotRadius * 2 + (count - 1) * dotGap;
        // Starts at the centre of the first dot, with the row centred inside the padding.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f + dotRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int color = ThemeDrawables.ThemeColors.getPrimaryColor();
        for (int i = 0; i < count; i++) {
            // Other dots keep the primary colour's RGB but take alpha 0x55.
            paint.setColor(i == pager.getSelection() ? color : (color & 0x00FFFFFF) | 0x55000000);
            canvas.drawCircle(x, y, dotRadius, paint);
            x += dotRadius * 2 + dotGap;
        }
    }
}
