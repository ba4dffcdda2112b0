/*
 * Shows a loading panel with a circle above a one-line message, and drives the message text and
 * circle visibility from a LoadingDialog.LoadingState. The constructor reads styled attributes,
 * then creates and adds the two children. onMeasure sizes the panel to half its given width and
 * writes each child's position into its LoadingLayoutParams, and onLayout reads those positions
 * back to place the children. setState changes the text and circle visibility, then requests a new
 * layout. The panel takes every touch itself, and a click in the empty or failed state calls the
 * registered OnReloadListener.
 */
package com.lorsalix.mamamia.uiCustomVs.view.loadView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.mamamia.R;

public class LoadingView extends ViewGroup {

    private Handler             handler;
    private boolean             indeterminate;
    private int                 circleColor;
    private int                 circleStrokeWidth;
    private int                 circleSize;
    private int                 backgroundAlpha;
    private MaterialCircleView  circleView ;
    private TextView            messageView;
    private int                 measuredWidth;
    private int                 measuredHeight;
    private boolean             transparent;
    /**
     * Starts in LOADING, which matches the text the constructor puts in the message view.
     */
    private LoadingDialog.LoadingState state = LoadingDialog.LoadingState.LOADING;
    public boolean              isTransparent(){
        return transparent;
    }
    public LoadingView(Context context)
    {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Shows the panel and circle with a caller-given message instead of a state string. It leaves
     * state unchanged, so the click-to-reload check still uses the previous state.
     */
    public void setDecStr(String decStr){
        setVisibility(VISIBLE);
        circleView.setVisibility(VISIBLE);
        messageView.setText(decStr);
        // The cast holds because messageView was added without params, so
        // generateDefaultLayoutParams gave it a LoadingLayoutParams.
        LoadingLayoutParams lp = (LoadingLayoutParams) messageView.getLayoutParams();
        lp.top += circleSize * 2;
    }

    /**
     * Each listed state picks one string resource. A state not listed keeps the current text and
     * visibility, but the state is still stored and a layout is still requested.
     */
    public void setState(LoadingDialog.LoadingState state)
    {
        this.state = state;
        // GONE hides the whole panel and leaves the children's own visibility as it was.
        if(this.state == LoadingDialog.LoadingState.GONE)
            setVisibility(GONE);
        else if (this.state == LoadingDialog.LoadingState.LOADING_FAILED)
        {
            setVisibility(VISIBLE);
            // The failed state is the only one that hides the circle and moves the message up by
            // two circle sizes instead of down.
            circleView.setVisibility(GONE);
            messageView.setText(getResources().getString(R.string.load_failed));
            LoadingLayoutParams lp = (LoadingLayoutParams) messageView.getLayoutParams();
            lp.top -= circleSize * 2;
        }
        else if (this.state == LoadingDialog.LoadingState.LOADING_EMPTY)
        {

            setVisibility(VISIBLE);
            circleView.setVisibility(VISIBLE);
            messageView.setText(getResources().getString(R.string.load_empty));
            LoadingLayoutParams lp = (LoadingLayoutParams) messageView.getLayoutParams();
            lp.top +=  circleSize * 2;
        }
        else if (this.state == LoadingDialog.LoadingState.LOADING)
        {
            setVisibility(VISIBLE);
            circleView.setVisibility(VISIBLE);
            messageView.setText(getResources().getString(R.string.loading));
            LoadingLayoutParams lp = (LoadingLayoutParams) messageView.getLayoutParams();
            lp.top += circleSize * 2;
        }
        else if (this.state == LoadingDialog.LoadingState.LOADING_SIGN_UP)
        {
            setVisibility(VISIBLE);
            circleView.setVisibility(VISIBLE);
            messageView.setText(getResources().getString(R.string.load_signup));
            LoadingLayoutParams lp = (LoadingLayoutParams) messageView.getLayoutParams();
            lp.top += circleSize * 2;
        }
        else if (this.state == LoadingDialog.LoadingState.LOADING_LOGIN)
        {
            setVisibility(VISIBLE);
            circleView.setVisibility(VISIBLE);
            messageView.setText(getResources().getString(R.string.load_logining));
            LoadingLayoutParams lp = (LoadingLayoutParams) messageView.getLayoutParams();
            lp.top += circleSize * 2;
        }
        else if (this.state == LoadingDialog.LoadingState.LOADING_CHANGE)
        {
            setVisibility(VISIBLE);
            circleView.setVisibility(VISIBLE);
            messageView.setText(getResources().getString(R.string.load_changing));
            LoadingLayoutParams lp = (LoadingLayoutParams) messageView.getLayoutParams();
            lp.top += circleSize * 2;
        }
        else if (this.state == LoadingDialog.LoadingState.LOADING_QUIT)
        {
            setVisibility(VISIBLE);
            circleView.setVisibility(VISIBLE);
            messageView.setText(getResources().getString(R.string.load_quit));
            LoadingLayoutParams lp = (LoadingLayoutParams) messageView.getLayoutParams();
            lp.top += circleSize * 2;
        }
        else if(this.state == LoadingDialog.LoadingState.LOADING_SYNC)
        {
            setVisibility(VISIBLE);
            circleView.setVisibility(VISIBLE);
            messageView.setText(getResources().getString(R.string.load_sync));
            LoadingLayoutParams lp = (LoadingLayoutParams) messageView.getLayoutParams();
            lp.top += circleSize * 2;
        }

        // requestLayout asks for a new measure and layout pass, in which onMeasure rewrites the
        // positions of both children.
        requestLayout();
        invalidate();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = null;
        try
        {
            // Attributes are read by index in the styleable's order: indeterminate defaults to
            // true, colour to holo light blue (plain blue below API 14), stroke width to 10 px and
            // circle size to 50 dp.
            a = context.obtainStyledAttributes(attrs, R.styleable.MaterialCircleView, 0, defStyle);
            this.indeterminate       = a.getBoolean(0, true);
            if (Build.VERSION.SDK_INT >= 14) {
                this.circleColor         = a.getColor(1, getResources().getColor(android.R.color.holo_blue_light));
            }
            else{
                this.circleColor         = a.getColor(1, Color.BLUE);
            }
            this.circleStrokeWidth   = a.getDimensionPixelSize(2, 10);
            this.circleSize          = a.getDimensionPixelSize(3, MaterialCircleView.dpToPx(50.0f, getResources()));
        } finally
        {
            // Recycling in finally returns the TypedArray even if one of the reads throws.
            if (a != null)
                a.recycle();
        }

        try
        {
            // The second styleable gives the transparency flag (default false) and an alpha that
            // is read as a pixel dimension, with default 255.
            a = context.obtainStyledAttributes(attrs, R.styleable.UniversalLoadingView, 0, defStyle);
            setTransparent(a.getBoolean(0, false));
            this.backgroundAlpha = a.getDimensionPixelSize(1, 255);
        } finally
        {
            if (a != null)
                a.recycle();
        }
        // The circle gets the same attrs, so it reads its own look from the layout XML; its
        // gradient is turned off.
        circleView = new MaterialCircleView(context, attrs, defStyle);
        circleView.setbGradient(false);
        addView(circleView);
        messageView = new TextView(context);
        messageView.setText(getResources().getString(R.string.loading));
        messageView.setTextSize(16);
        messageView.setGravity(Gravity.CENTER);
        messageView.setMaxLines(1);
        messageView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        // Both children are added without layout params, so each receives a LoadingLayoutParams
        // from generateDefaultLayoutParams. The casts in the measure and layout code depend on
        // this.
        addView(messageView);
        setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Only the empty and failed states react to clicks. A tap in any other state does
                // nothing, and so does any tap when no reload listener is set.
                if (((state == LoadingDialog.LoadingState.LOADING_EMPTY)||(state == LoadingDialog.LoadingState.LOADING_FAILED))&&(reloadListener != null))
                    reloadListener.onReload();
            }
        });
        handler = new Handler();
        // The background is chosen once here from the flag read above: either fully transparent or
        // the rounded drawable.
        if (isTransparent())
            setBackgroundColor(Color.TRANSPARENT);
        else {
            setBackgroundResource(R.drawable.radius_background);
        }
    }

    /**
     * Ignores the height spec and always uses half the given width. With width 1000 px and
     * circleSize 150, the height is 500 and the circle sits at left 425, top 100. The 200 dp wide,
     * 50 dp tall message then starts at top 250, right below the circle.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        this.measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.measuredHeight = this.measuredWidth/2;
        measureChildren(this.measuredWidth, this.measuredHeight);

        LoadingLayoutParams lpContent = (LoadingLayoutParams)this.circleView.getLayoutParams();
        lpContent.left = ((this.measuredWidth - this.circleSize) / 2);
        // The circle and message together take two circle sizes of height and are centred
        // vertically: the space left after 2 x circleSize is split evenly above and below.
        lpContent.top = ((this.measuredHeight - this.circleSize - this.circleSize) / 2);
        lpContent.width = this.circleSize;
        lpContent.height = this.circleSize;
        LoadingLayoutParams lpMessage = (LoadingLayoutParams)this.messageView.getLayoutParams();
        int width = MaterialCircleView.dpToPx(200.0f, getResources());
        int height = MaterialCircleView.dpToPx(50.0f, getResources());
        lpMessage.left = ((this.measuredWidth - width) / 2);
        lpMessage.top = ((this.measuredHeight - this.circleSize - this.circleSize) / 2 + this.circleSize);
        lpMessage.width = width;
        lpMessage.height = height;
        setMeasuredDimension(this.measuredWidth, this.measuredHeight);
    }

    /**
     * Places each child at the offsets onMeasure stored and ignores the l, t, r and b arguments.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        LoadingLayoutParams lpContent = (LoadingLayoutParams)this.circleView.getLayoutParams();
        this.circleView.layout(lpContent.left, lpContent.top, lpContent.left + lpContent.width, lpContent.top + lpContent.height);
        LoadingLayoutParams lpMessage = (LoadingLayoutParams)this.messageView.getLayoutParams();
        this.messageView.layout(lpMessage.left, lpMessage.top, lpMessage.left + lpMessage.width, lpMessage.top + lpMessage.height);
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    /**
     * Hands the progress (0 to 100) to the circle, which shows it only when not indeterminate.
     */
    public void setProgress(int progress)
    {
        circleView.setProgress(progress);
    }

    /**
     * Only stores the flag and asks for a new layout; the background set in the constructor is
     * left as it is.
     */
    public void setTransparent(boolean isTransparent)
    {
        this.transparent = isTransparent;
        requestLayout();
        invalidate();
    }

    public boolean getIsTransparent()
    {
        return this.transparent;
    }

    /**
     * Returning true sends every touch to this view's own handling, so the children never see
     * touches and a tap anywhere on the panel reaches the click listener.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return true;
    }

    /**
     * The generateLayoutParams overloads and checkLayoutParams together make sure every child
     * carries a LoadingLayoutParams; params of any other type fail the check and are converted.
     */
    public LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new LoadingLayoutParams(getContext(), attrs);
    }

    protected LayoutParams generateDefaultLayoutParams()
    {
        // -2 is WRAP_CONTENT for both sides; onMeasure sets the real sizes later.
        return new LoadingLayoutParams(-2, -2);
    }

    protected LayoutParams generateLayoutParams(LayoutParams p)
    {
        return new LoadingLayoutParams(p);
    }

    protected boolean checkLayoutParams(LayoutParams p)
    {
        return p instanceof LoadingLayoutParams;
    }

    /**
     * Adds an absolute left and top inside LoadingView to the inherited width and height;
     * onMeasure writes these values and onLayout reads them.
     */
    private static class LoadingLayoutParams extends ViewGroup.LayoutParams
    {
        public int left = 0;
        public int top = 0;

        public LoadingLayoutParams(int width, int height)
        {
            super(width, height);
        }

        public LoadingLayoutParams(Context c, AttributeSet attrs)
        {
            super(c, attrs);
        }

        public LoadingLayoutParams(LayoutParams source)
        {
            super(source);
        }
    }

    public interface  OnReloadListener {
        void onReload();
    }
    private OnReloadListener reloadListener;
    /**
     * Only one listener is kept: a new call replaces the old one, and null turns reloading off.
     */
    public void setOnReloadListener(OnReloadListener onReloadListener) {
        this.reloadListener = onReloadListener;
    }
}
