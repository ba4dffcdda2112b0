/*
 * Builds a horizontal wheel picker in which each entry of sources becomes one ListView column
 * showing five rows, and the middle row is the selection. A ColumnAdapter either pads a short list
 * with two blank rows at each end or repeats it endlessly from a mid-range position.
 * setModeAndValue must run before setSources, because buildColumns switches on the mode, and
 * pickerListeners must be set before the first layout, because idle scrolls and programmatic jumps
 * report the centred text to pickerListeners[column]. When a column stops, its scroll listener
 * reads the centred row and shifts scrollOffsets by the parsed change. It also rebuilds the day
 * column when the month length changes, keeps the AM/PM, hour and weekday columns in step, and
 * merges the values into pickedTimeMillis. After the first layout pass the stored pickedValue is
 * applied once, while onScroll styles rows by distance from the centre and onDraw paints shades
 * and lines around the centre band.
 */
package com.lorsalix.mamamia.uiCustomVs.view.picker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.uiCustomVs.view.absListV.CenteredListView;
import com.lorsalix.mamamia.uiCustomVs.view.absListV.ScrollLockListView;
import com.lorsalix.mamamia.util.AppDialogs;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class UIPickerView extends LinearLayout {

    /**
     * Selects the column layout and weights, how a column's centred text is parsed when it stops,
     * and which method applies the initial value after the first layout.
     */
    public enum PickerMode {
        LONG_YYYY_MM_DD
        ,LONG_YYYY_MM
        ,LONG_MM_DD_WEEK_AMPM_HH_MM
        ,LONG_MM_DD
        ,LONG_AMPM_HH_MM
        ,LONG_HH_MM
        ,FLOAT_VALUE_DECIMAL_1
        ,STRING_FILTER
        ,MULT_MEAS_HEIGHT
        ,MULT_MEAS_WEIGHT
    }

    public interface OnStringPickedListener {
        void onStringPicked(String string);
    }

    public interface OnFloatPickedListener {
        void onFloatPicked(float f);
    }

    public interface OnTimePickedListener {
        void onTimePicked(long timeInMilli);
    }

    /**
     * Supplies one column's rows from sources[column], read fresh on every call, so replacing
     * sources[column] and calling notifyDataSetChanged swaps the list in place, as the day-column
     * rebuild does.
     */
    private class ColumnAdapter extends BaseAdapter {

        /**
         * Index of this adapter's column both in sources and among this view's children; the two
         * must stay aligned because the click handler looks its ListView up with
         * getChildAt(column).
         */
        final int column;

        /**
         * Each row is one fifth of the picker's height, so VISIBLE_ITEM_DIVISOR rows fill a
         * column. The value is computed once when the adapter is built, so before the first layout
         * (height 0) it falls back to 180dp, giving 36dp rows, and it is not reassigned on later
         * resizes.
         */
        AbsListView.LayoutParams itemLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (getHeight()==0?CommonUtils.dpToPx(getContext(), 180f):getHeight()) / VISIBLE_ITEM_DIVISOR);


        ColumnAdapter(int column) { this.column = column; }

        /**
         * Bounded columns (STRING_FILTER, a 24-entry LONG_HH_MM column, or any two-entry column)
         * get two blank rows at each end so their first and last real entries can reach the middle
         * of five rows. Every other column reports Integer.MAX_VALUE rows and repeats its entries
         * endlessly. Example: a two-label AM/PM column has 6 rows.
         */
        @Override
        public int getCount() {
            if(mode == PickerMode.STRING_FILTER || (mode == PickerMode.LONG_HH_MM && sources[column].length == 24))
                return sources[column].length + 4;
            if(sources[column].length==2)
                return sources[column].length + 4;
            return Integer.MAX_VALUE;
        }

        /**
         * In a bounded column, positions 0, 1 and the last two map to empty strings and position p
         * maps to entry p-2; with 2 entries, positions 2 and 3 give entries 0 and 1. In an endless
         * column, position p wraps to entry p modulo the entry count.
         */
        @Override
        public Object getItem(int position) {
            if(getCount() == sources[column].length + 4) {
                if(position >= 2 && position <= getCount() - 3) {
                    return sources[column][position-2];
                }
                return "";
            }
            return sources[column][position % sources[column].length];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds or reuses a TextView row, tints it from the theme, and aligns it by column so
         * neighbouring values sit against their shared edge. A tap on the row scrolls it into the
         * centre band.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            final TextView labelView;
            if(convertView==null) {
                labelView = new TextView(getContext());

                // Text colour comes from index 5 of ThemeAttrs in the theme whose id is stored
                // under THEME_ID, with AppThemeBlue as the fallback id.
                int THEME_ID = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
                TypedArray theme = getContext().obtainStyledAttributes(THEME_ID, R.styleable.ThemeAttrs);
                int colorID = theme.getColor(5, 0);
                theme.recycle();

                labelView.setTextColor(colorID);

                view = labelView;
                // The row is its own tag, so a recycled convertView yields its TextView directly.
                view.setTag(labelView);
            }
            else {
                view = convertView;
                labelView = (TextView)view.getTag();
            }

            // Reapplied on every bind, recycled rows included, so each row keeps the one-fifth
            // height.
            view.setLayoutParams(itemLayoutParams);

            if(sources.length>1) {
                // In LONG_HH_MM, column 1 is right-aligned with 100px right padding and column 2
                // is left-aligned with 100px left padding, so the two values meet at their shared
                // edge; any later column gets 100px on both sides, and column 0 keeps its default
                // gravity and padding.
                if(mode==PickerMode.LONG_HH_MM) {
                    if(column>=1) {
                        labelView.setGravity(Gravity.CENTER_VERTICAL | (column==1 ? Gravity.END : Gravity.START));
                        labelView.setPadding(column==1?0:100,0,column==2?0:100,0);
                    }
                }
                else {
                    // In other modes the first column is right-aligned with 80px right padding and
                    // the last is left-aligned with 80px left padding (10px in the MULT_MEAS
                    // modes). MULT_MEAS middle columns hug their right edge with 10px, and other
                    // middle columns are centred.
                    if(column==0) {
                        labelView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        labelView.setPadding(0,0,80,0);
                    }
                    else if(column==sources.length-1) {
                        if(mode == PickerMode.MULT_MEAS_HEIGHT || mode == PickerMode.MULT_MEAS_WEIGHT) {
                            labelView.setPadding(10, 0, 0, 0);
                        }
                        else {
                            labelView.setPadding(80, 0, 0, 0);
                        }
                        labelView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    }
                    else if(mode == PickerMode.MULT_MEAS_HEIGHT || mode == PickerMode.MULT_MEAS_WEIGHT) {
                        labelView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        labelView.setPadding(0,0,10,0);
                    }
                    else {
                        labelView.setGravity(Gravity.CENTER);
                    }
                }
            }
            else if(sources.length==1) {
                labelView.setGravity(Gravity.CENTER);
            }

            // Text goes through getItem so the blank padding rows of bounded columns show as empty
            // text.
            labelView.setText(getItem(position).toString());
            labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ListView child = (ListView) getChildAt(column);
                    // Taps on the blank padding rows of bounded columns do nothing.
                    if(getItem(position).toString().isEmpty())
                        return;
                    // Distance from the tapped row's top to the top of the centre band, which
                    // starts at (height - height/5)/2. Example: with a 500px picker the band
                    // starts at 200, so a row at y=300 scrolls the list by 100px into the band; a
                    // row already in the band gives 0 and nothing moves.
                    final int offsetY = (int)(labelView.getY() - (getHeight()-getHeight()/VISIBLE_ITEM_DIVISOR)/2);
                    if(offsetY!=0) {
                        // Posted to the ListView's queue, so the scroll runs after this click
                        // callback returns.
                        child.post(new Runnable() {
                            @Override
                            public void run() {
                                child.smoothScrollBy(offsetY, 500);
                            }
                        });

                        // In the AM/PM modes, column sources.length-3 is the AM/PM column. A tap
                        // there also moves the next column, the hour column, by twelve rows:
                        // forward when the tapped label parses to index 0 and back when it parses
                        // to 1. This happens only when the tap actually moved the AM/PM column.
                        if ((mode == PickerMode.LONG_AMPM_HH_MM || mode == PickerMode.LONG_HH_MM || mode == PickerMode.LONG_MM_DD_WEEK_AMPM_HH_MM) && column == sources.length - 3) {
                            final ListView anotherChild = (ListView) getChildAt(column+1);
                            int AMPM_idx = CommonUtils.parseAmPm((String)getItem(position));
                            if (AMPM_idx == 0) {
                                anotherChild.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        anotherChild.smoothScrollBy(labelView.getHeight() * 12, 500);
                                    }
                                });
                            } else if (AMPM_idx == 1) {
                                anotherChild.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        anotherChild.smoothScrollBy(labelView.getHeight() * -12, 500);
                                    }
                                });
                            }
                        }
                    }
                }
            });
            return view;
        }
    }


    /**
     * Styling constants for onScroll: SHADE_MIN_ALPHA_RATIO is a row's alpha at the very top or
     * bottom edge, FULL_SCALE the starting alpha and scale, and MAX_ROTATION_X the tilt factor in
     * degrees, which reaches twice its value at the edges.
     */
    public static final float SHADE_MIN_ALPHA_RATIO = 0.17f;
    public static final float FULL_SCALE            = 1.0f;
    public static final float MAX_ROTATION_X        = 12f;

    /**
     * Rows visible per column. The centre band is one of them, height/5 tall, and the centred item
     * sits two rows below the top one, which is why offsets throughout add 2.
     */
    private static final int VISIBLE_ITEM_DIVISOR   = 5;


    /**
     * One listener per column, indexed like sources; each receives the text that ends up centred
     * in its column.
     */
    private OnStringPickedListener[]    pickerListeners;

    private Paint           linePaint;
    /**
     * Gradient bitmaps for the areas above and below the centre band, created and recycled within
     * each onDraw call.
     */
    private Bitmap          topShade, bottomShade;
    /**
     * The two ends of the shade gradient: the theme tint at 5.5% of its alpha, and the same tint
     * fully transparent.
     */
    private int             shadeStartColor, shadeEndColor;

    /**
     * The value given to setModeAndValue. Its runtime type picks how the first layout pass scrolls
     * to it, and scrolling never replaces it.
     */
    private Object      pickedValue;
    /**
     * Current time for the time modes, seeded by a Long value in setModeAndValue and rewritten by
     * setPickedTime and whenever a column comes to rest.
     */
    private long        pickedTimeMillis;
    private PickerMode  mode;

    /**
     * One label array per column, empty until setSources; buildColumns replaces the day column
     * with labels sized to the current month.
     */
    private String[][]  sources         = new String[0][];
    /**
     * Per column, the adapter position that setSelection last put at the top, so
     * scrollOffsets[i]+2 is the position expected in the centre. It is moved by the parsed
     * difference between the old and new centred values, not by counting rows.
     */
    private int[]       scrollOffsets;
    /**
     * Latest scroll state reported by each column, read by isScrollIdle.
     */
    private int[]       scrollStates;

    /**
     * True until the first global layout has applied pickedValue. While it is true, the scrollTo
     * methods reposition and notify each column even when it already shows the target.
     */
    private boolean firstLayout = true;

    public UIPickerView(Context context) {
        super(context);
        initView();
    }

    public UIPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UIPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Runs callbacks queued through sendDelayedTask on the Looper of the thread that built this
     * view.
     */
    private CallbackHandler handler = new CallbackHandler(this);
    /**
     * Queues cb to run after timeDelayed milliseconds; the callback is skipped if the view has
     * been garbage collected by then.
     */
    private void sendDelayedTask(CommonUtils.Callback cb, long timeDelayed) {
        Message message = Message.obtain();
        message.obj = cb;
        handler.sendMessageDelayed(message, timeDelayed);
    }

    /**
     * Text size bounds in the scaled pixels used by TextView.setTextSize(float): rows grow to
     * textSizeMax at the centre and shrink to textSizeMin at the edges.
     */
    public int textSizeMax = 16;
    public int textSizeMin = 11;


    /**
     * Static and holding only a WeakReference, so queued messages do not keep the view alive.
     */
    private static class CallbackHandler extends Handler {

        private WeakReference<UIPickerView> viewRef;

        public CallbackHandler(UIPickerView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UIPickerView view = viewRef.get();
            if(view==null)
                return;
            CommonUtils.Callback cb = (CommonUtils.Callback) msg.obj;
            if(cb!=null)
                cb.onResult();
        }
    }

    /**
     * Sets up a horizontal, centred row of columns, turns on drawing, and derives the line paint
     * and both shade colours from index 6 of the theme's ThemeAttrs.
     */
    private void initView() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // A ViewGroup skips onDraw by default; this turns drawing on so the shades and centre
        // lines appear.
        setWillNotDraw(false);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int THEME_ID = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray theme = getContext().obtainStyledAttributes(THEME_ID, R.styleable.ThemeAttrs);
        int colorID = theme.getColor(6, 0x00000000);
        theme.recycle();

        linePaint.setColor(colorID);
        linePaint.setStyle(Paint.Style.STROKE);
        // Hairline 0.3dp stroke, used for both lines around the centre band.
        linePaint.setStrokeWidth(CommonUtils.dpToPx(getContext(), 0.3f));

        // Same RGB as the theme colour at 5.5% of its alpha; an opaque colour (alpha 255) gives
        // alpha 14 after the int cast.
        shadeStartColor = Color.argb((int)((0.055f)*(float)Color.alpha(colorID)),
                Color.red(colorID), Color.green(colorID), Color.blue(colorID)
        );

        // Same RGB at alpha 0, so the gradient fades out completely.
        shadeEndColor = Color.argb((int)((0f)*(float)Color.alpha(colorID)),
                Color.red(colorID), Color.green(colorID), Color.blue(colorID)
        );
    }


    /**
     * Stores the columns and builds one ListView per entry. setModeAndValue must come first
     * because buildColumns switches on mode, and a switch on a null enum throws
     * NullPointerException.
     */
    public void setSources(String[][] sources) {
        this.sources = sources;
        // scrollOffsets starts at 0 for every column. Endless columns overwrite it in
        // buildColumns, while bounded ones keep 0, so their first entry is centred.
        this.scrollOffsets = new int[sources.length];
        buildColumns();
    }

    /**
     * Creates, configures and adds one ListView per column and positions endless columns
     * mid-range. It attaches the idle and scroll logic that keeps pickedTimeMillis and the
     * listeners in sync, and registers a one-shot layout listener that applies pickedValue.
     */
    private void buildColumns() {
        // Nothing is built for an empty source list, and scrollStates then stays unallocated.
        if(sources.length == 0)
            return;

        scrollStates = new int[sources.length];

        // One Calendar shared by every column's scroll listener; each idle pass writes its result
        // from it back into pickedTimeMillis.
        final Calendar time = Calendar.getInstance();
        time.setTimeInMillis(pickedTimeMillis);

        // Year, month index, day, hour and minute of pickedTimeMillis at build time. All column
        // listeners share this array and update the year and month in it as those columns change,
        // so the day-count check compares against the last chosen month.
        final int[] data = new int[6];

        int year = time.get(Calendar.YEAR),
            monthIndex = time.get(Calendar.MONTH),
            day = time.get(Calendar.DAY_OF_MONTH),
            hour = time.get(Calendar.HOUR_OF_DAY),
            minute = time.get(Calendar.MINUTE);

        data[0] = year;
        data[1] = monthIndex;
        data[2] = day;
        data[3] = hour;
        data[4] = minute;

        // The day column is regenerated to the length of the current month, so any day labels the
        // caller passed in are replaced.
        switch(mode) {
            case LONG_YYYY_MM_DD:
                sources[2] = getDayLabels(data[0], data[1]);
                break;
            case LONG_MM_DD:
            case LONG_MM_DD_WEEK_AMPM_HH_MM:
                sources[1] = getDayLabels(data[0], data[1]);
                break;
        }

        for(int i=0;i<sources.length;i++) {
            scrollStates[i] = ListView.OnScrollListener.SCROLL_STATE_IDLE;

            final ListView child;
            // The weekday column of LONG_MM_DD_WEEK_AMPM_HH_MM uses CenteredListView; every other
            // column uses ScrollLockListView, linked to this view's parent.
            if(mode==PickerMode.LONG_MM_DD_WEEK_AMPM_HH_MM && i==2) {
                child = new CenteredListView(getContext());
            }
            else {
                child = new ScrollLockListView(getContext());
                ((ScrollLockListView)child).setParentScrollableView((ViewGroup)getParent());
            }
            // Friction is 1.5 times the platform default, so flings stop sooner.
            child.setFriction(ViewConfiguration.getScrollFriction() * 1.5f);
            child.setDivider(null);
            child.setVerticalScrollBarEnabled(false);
            child.setHorizontalScrollBarEnabled(false);
            child.setSmoothScrollbarEnabled(false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);

            // Width 0 plus weights splits the row. Up to two columns share it equally, and
            // MULT_MEAS gives 4 parts to the first column, 3 to the last and 1 to any middle one.
            // LONG_HH_MM gives column 0 no width, and other modes give the outer columns 2 parts
            // and inner ones 1.
            if(sources.length <= 2) {
                params.weight=1f;
            }
            else if(mode==PickerMode.MULT_MEAS_HEIGHT || mode==PickerMode.MULT_MEAS_WEIGHT) {
                if(i==0)
                    params.weight=1f * 4;
                else if(i==sources.length-1)
                    params.weight=1f * 3;
                else
                    params.weight=1f;
            }
            else if(mode==PickerMode.LONG_HH_MM) {
                if(i==0)
                    params.weight=0;
                else
                    params.weight=1;
            }
            else {
                if(i>0 && i<sources.length-1)
                    params.weight=1f;
                else
                    params.weight=2f;
            }

            child.setLayoutParams(params);

            // Children are added in column order, so getChildAt(i) is column i throughout this
            // class.
            addView(child);



            final int column = i;


            final ColumnAdapter columnAdapter = new ColumnAdapter(column);
            child.setAdapter(columnAdapter);

            // Endless columns start at Integer.MAX_VALUE/2 = 1073741823 so they can scroll far in
            // both directions. Example: with 12 labels that position shows entry 3 at the top and
            // entry 5 (1073741825 mod 12) in the centre, until the first layout scrolls to
            // pickedValue.
            if(columnAdapter.getCount()==Integer.MAX_VALUE) {
                int offset = columnAdapter.getCount() / 2;
                child.setSelection(offset);
                scrollOffsets[column] = offset;
            }


            // Handles both settling (reading the value) and continuous scrolling (styling the
            // rows) for this column.
            child.setOnScrollListener(new ListView.OnScrollListener() {
                int lastFirstVisible, lastVisibleCount;
                boolean scrollingUp = false;
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // Recorded on every state change so isScrollIdle can tell whether any column
                    // is still moving.
                    scrollStates[column] = scrollState;
                    if(scrollState == SCROLL_STATE_IDLE) {

                        // The row is chosen by geometry, so a row that stopped partly outside the
                        // centre band still counts if it is the nearest.
                        final TextView labelV = (TextView) findCenterView(child);

                        // This column's listener hears the centred text first; later steps may
                        // also report to the day column.
                        pickerListeners[column].onStringPicked(labelV.getText().toString());

                        // Moves scrollOffsets[column] by the change in the parsed centred value,
                        // with the old value read back from position scrollOffsets+2. Example: a
                        // month column moving from index 2 to 4 adds 2. STRING_FILTER columns keep
                        // their offset.
                        switch(mode) {
                            case LONG_MM_DD:
                            case LONG_MM_DD_WEEK_AMPM_HH_MM:
                                if(column == 0) {
                                    int oldMonth = CommonUtils.parseMonthIndex((String)columnAdapter.getItem(scrollOffsets[column] + 2));
                                    int newMonth = CommonUtils.parseMonthIndex(labelV.getText().toString());
                                    scrollOffsets[0] += (newMonth - oldMonth);
                                }
                                else if(column == 1) {
                                    int oldDay = CommonUtils.parseDay((String)columnAdapter.getItem(scrollOffsets[column] + 2));
                                    int newDay = CommonUtils.parseDay(labelV.getText().toString());
                                    scrollOffsets[1] += (newDay - oldDay);
                                }
                                // In this mode column 3 is the AM/PM column; the weekday, hour and
                                // minute columns of the date-time mode get no offset update here.
                                if(mode==PickerMode.LONG_MM_DD_WEEK_AMPM_HH_MM && column == 3) {
                                    int oldAMPM_idx = CommonUtils.parseAmPm((String)columnAdapter.getItem(scrollOffsets[column] + 2));
                                    int newAMPM_idx = CommonUtils.parseAmPm(labelV.getText().toString());
                                    scrollOffsets[column] += (newAMPM_idx - oldAMPM_idx);
                                }
                                break;
                            case LONG_YYYY_MM_DD:
                            case LONG_YYYY_MM:
                                if(column == 0) {
                                    int oldYear = CommonUtils.parseYear((String)columnAdapter.getItem(scrollOffsets[column] + 2));
                                    int newYear = CommonUtils.parseYear(labelV.getText().toString());
                                    scrollOffsets[0] += (newYear - oldYear);
                                }
                                else if(column == 1) {
                                    int oldMonth = CommonUtils.parseMonthIndex((String)columnAdapter.getItem(scrollOffsets[column] + 2));
                                    int newMonth = CommonUtils.parseMonthIndex(labelV.getText().toString());
                                    scrollOffsets[1] += (newMonth - oldMonth);
                                }
                                if(mode==PickerMode.LONG_YYYY_MM_DD && column == 2) {
                                    int oldDay = CommonUtils.parseDay((String)columnAdapter.getItem(scrollOffsets[column] + 2));
                                    int newDay = CommonUtils.parseDay(labelV.getText().toString());
                                    scrollOffsets[2] += (newDay - oldDay);
                                }
                                break;
                            case FLOAT_VALUE_DECIMAL_1:
                                if(column == 0) {
                                    // Column 0 holds the integer part and column 1 the tenths.
                                    // Spaces and the dot are stripped before parsing, so a label
                                    // such as ".7" reads as 7.
                                    int oldInt = Integer.parseInt(((String)columnAdapter.getItem(scrollOffsets[column] + 2)).replaceAll(" ", ""));
                                    int newInt = Integer.parseInt(labelV.getText().toString().replaceAll(" ", ""));
                                    scrollOffsets[0] += (newInt - oldInt);
                                }
                                else if(column == 1) {
                                    int oldInt = Integer.parseInt(((String)columnAdapter.getItem(scrollOffsets[column] + 2)).replaceAll(" ", "").replaceAll("\\.", ""));
                                    int newInt = Integer.parseInt(labelV.getText().toString().replaceAll(" ", "").replaceAll("\\.", ""));
                                    scrollOffsets[1] += (newInt - oldInt);
                                }
                                break;
                            case MULT_MEAS_HEIGHT:
                            case MULT_MEAS_WEIGHT:
                                if(column == 0) {
                                    // The first and last columns carry unit strings from resources
                                    // (ft or lbs, inch or oz, depending on mode), which replaceAll
                                    // removes before parsing; the middle column is a plain
                                    // integer.
                                    int strID = mode == PickerMode.MULT_MEAS_HEIGHT ? R.string.meas_unit_height_ft : R.string.meas_unit_weight_lbs;
                                    int oldInt = Integer.parseInt(((String)columnAdapter.getItem(scrollOffsets[column] + 2))
                                            .replaceAll(getResources().getString(strID), "").replaceAll(" ", ""));
                                    int newInt = Integer.parseInt(labelV.getText().toString()
                                            .replaceAll(getResources().getString(strID), "").replaceAll(" ", ""));
                                    scrollOffsets[column] += (newInt - oldInt);
                                }
                                else if(column == 1) {
                                    int oldInt = Integer.parseInt(((String)columnAdapter.getItem(scrollOffsets[column] + 2)).replaceAll(" ", ""));
                                    int newInt = Integer.parseInt(labelV.getText().toString().replaceAll(" ", ""));
                                    scrollOffsets[column] += (newInt - oldInt);
                                }
                                else if(column == 2) {
                                    int strID = mode == PickerMode.MULT_MEAS_HEIGHT ? R.string.meas_unit_height_inch : R.string.meas_unit_weight_oz;
                                    int oldInt = Integer.parseInt(((String)columnAdapter.getItem(scrollOffsets[column] + 2))
                                            .replaceAll(getResources().getString(strID), "").replaceAll(" ", "").replaceAll("\\.", ""));
                                    int newInt = Integer.parseInt(labelV.getText().toString()
                                            .replaceAll(getResources().getString(strID), "").replaceAll(" ", "").replaceAll("\\.", ""));
                                    scrollOffsets[column] += (newInt - oldInt);
                                }
                                break;
                            case LONG_AMPM_HH_MM:
                            case LONG_HH_MM:
                                // Minute is the last column and hour the one before it; in
                                // LONG_AMPM_HH_MM, column 0 is AM/PM.
                                if(column == sources.length - 1) {
                                    int oldMinute = CommonUtils.parseMinute((String)columnAdapter.getItem(scrollOffsets[column] + 2));
                                    int newMinute = CommonUtils.parseMinute(labelV.getText().toString());
                                    scrollOffsets[column] += (newMinute - oldMinute);

                                } else if(column == sources.length - 2) {
                                    int oldHour = CommonUtils.parseHour((String)columnAdapter.getItem(scrollOffsets[column] + 2));
                                    int newHour = CommonUtils.parseHour(labelV.getText().toString());
                                    scrollOffsets[column] += (newHour - oldHour);
                                }
                                if(mode==PickerMode.LONG_AMPM_HH_MM && column == 0) {
                                    int oldAMPM_idx = CommonUtils.parseAmPm((String)columnAdapter.getItem(scrollOffsets[column] + 2));
                                    int newAMPM_idx = CommonUtils.parseAmPm(labelV.getText().toString());
                                    scrollOffsets[column] += (newAMPM_idx - oldAMPM_idx);
                                }
                                break;
                            case STRING_FILTER:
                                break;
                        }

                        // Length of the month stored in data before this column's change; compared
                        // below to decide whether the day column must be rebuilt.
                        int lastDays = CommonUtils.getDaysInMonth(data[0], data[1]);

                        // Only year or month columns can change the month length: columns 0 and 1
                        // in LONG_YYYY_MM_DD, and column 0 in the two MM_DD modes.
                        if((mode==PickerMode.LONG_YYYY_MM_DD && column < 2)
                                || ((mode==PickerMode.LONG_MM_DD || mode==PickerMode.LONG_MM_DD_WEEK_AMPM_HH_MM) && column < 1)) {

                            switch(mode) {
                                case LONG_YYYY_MM_DD:
                                    if(column==0)
                                        data[0] = CommonUtils.parseYear(labelV.getText().toString());
                                    else if(column==1)
                                        data[1] = CommonUtils.parseMonthIndex(labelV.getText().toString());
                                    break;
                                case LONG_MM_DD:
                                case LONG_MM_DD_WEEK_AMPM_HH_MM:
                                    if(column==0)
                                        data[1] = CommonUtils.parseMonthIndex(labelV.getText().toString());
                                    break;
                            }

                            time.setTimeInMillis(pickedTimeMillis);
                            // Applies the new year and month to the calendar while keeping its day
                            // of month.
                            time.set(data[0], data[1], time.get(Calendar.DAY_OF_MONTH));

                            int days = CommonUtils.getDaysInMonth(data[0], data[1]);

                            // When the new month has a different number of days, the day column
                            // gets fresh labels and is recentred on the old day, clamped to the
                            // new length. Example: moving from a 31-day month to a 30-day one with
                            // day 31 centred puts day 30 in the centre and reports it to the day
                            // column's listener.
                            if(lastDays!=days) {

                                String[] dayLabels = getDayLabels(data[0], data[1]);

                                switch(mode) {
                                    case LONG_YYYY_MM_DD:
                                        ListView v = (ListView)getChildAt(2);
                                        ColumnAdapter adapter = (ColumnAdapter)v.getAdapter();
                                        int oldDay = CommonUtils.parseDay((String)adapter.getItem(scrollOffsets[2] + 2));

                                        sources[2] = dayLabels;
                                        adapter.notifyDataSetChanged();

                                        // Recentring jumps to the middle position, reads back
                                        // which day lands in the centre there, then shifts by the
                                        // difference to the clamped old day. Reading back makes
                                        // the shift right for any label count.
                                        int offset = adapter.getCount() / 2;
                                        v.setSelection(offset);
                                        scrollOffsets[2] = offset;
                                        int newDay = CommonUtils.parseDay((String)adapter.getItem(offset + 2));

                                        scrollOffsets[2] += (Math.min(oldDay, days) - newDay);

                                        v.setSelection(scrollOffsets[2]);

                                        pickerListeners[2].onStringPicked(CommonUtils.formatDay(Math.min(oldDay, days)));

                                        time.set(Calendar.DAY_OF_MONTH, Math.min(oldDay, days));
                                        break;

                                    case LONG_MM_DD:
                                    case LONG_MM_DD_WEEK_AMPM_HH_MM:
                                        v = (ListView)getChildAt(1);
                                        adapter = (ColumnAdapter)v.getAdapter();
                                        oldDay = CommonUtils.parseDay((String)adapter.getItem(scrollOffsets[1] + 2));

                                        sources[1] = dayLabels;
                                        adapter.notifyDataSetChanged();

                                        offset = adapter.getCount() / 2;
                                        v.setSelection(offset);
                                        scrollOffsets[1] = offset;
                                        newDay = CommonUtils.parseDay((String)adapter.getItem(offset + 2));

                                        scrollOffsets[1] += (Math.min(oldDay, days) - newDay);

                                        v.setSelection(scrollOffsets[1]);

                                        pickerListeners[1].onStringPicked(CommonUtils.formatDay(Math.min(oldDay, days)));

                                        time.set(Calendar.DAY_OF_MONTH, Math.min(oldDay, days));
                                        break;

                                }
                            }
                        }

                        // Stores the intermediate time now; the time is rebuilt from the centred
                        // labels further down and stored again.
                        pickedTimeMillis = time.getTimeInMillis();


                        // Snaps the column to whole rows. If the top visible row is more than 35%
                        // hidden, the list scrolls on by the rest of that row; if it is less
                        // hidden, it scrolls back by the hidden part. Example: with 100px rows,
                        // y=-40 scrolls 60px and y=-20 scrolls -20px.
                        final View firstChild = (View)child.getChildAt(0);

                        if(firstChild.getY()<0)
                            child.post(new Runnable() {
                                @Override public void run() {
                                    child.smoothScrollBy(
                                        firstChild.getY() < -0.65f * firstChild.getHeight()
                                        || firstChild.getY() < -0.35f * firstChild.getHeight()
                                        ? (int)(firstChild.getHeight() + firstChild.getY()) : (int)firstChild.getY(), 200);
                                }
                            });

                        // After a month, day or weekday column stops in the date-time mode, the
                        // weekday column is turned to match the calendar weekday of the centred
                        // month and day in the year held in data[0].
                        if(mode==PickerMode.LONG_MM_DD_WEEK_AMPM_HH_MM && column < 3) {
                            final ListView weekdayList = (ListView)getChildAt(2);
                            final ListView monthList = (ListView)getChildAt(0);
                            final ListView dayList = (ListView)getChildAt(1);

                            final TextView weekdayV = (TextView)findCenterView(weekdayList);
                            TextView monthV = (TextView)findCenterView(monthList);
                            TextView dayV = (TextView)findCenterView(dayList);

                            // Compared directly with Calendar.DAY_OF_WEEK, so the indices from
                            // parseWeekdayIndex must use the same numbering for the check to line
                            // up.
                            int weekdayIndex = CommonUtils.parseWeekdayIndex(weekdayV.getText().toString());
                            int monthIndex = CommonUtils.parseMonthIndex(monthV.getText().toString());
                            int day = CommonUtils.parseDay(dayV.getText().toString());

                            Calendar calendar = Calendar.getInstance();
                            calendar.set(data[0], monthIndex, day, 0, 0);

                            // Uses the date built from the centred labels, not pickedTimeMillis,
                            // so the weekday follows what is on screen.
                            int realWeekdayIndex = calendar.get(Calendar.DAY_OF_WEEK);
                            if(weekdayIndex!=realWeekdayIndex) {

                                // Takes the short way across the week's wrap: a difference of 6
                                // becomes -1 and -6 becomes 1. Example: with weekday index 7
                                // centred and a real weekday of 1, the difference is -6, so the
                                // column moves one row forward.
                                final int offset = realWeekdayIndex - weekdayIndex == 6
                                        ? -1
                                        : realWeekdayIndex - weekdayIndex == -6
                                        ? 1
                                        : (realWeekdayIndex - weekdayIndex);
                                weekdayList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        weekdayList.smoothScrollBy(offset * weekdayV.getHeight(), 500);
                                    }
                                });
                            }
                        }

                        // Rebuilds the picked time from the stored calendar, replaces only the
                        // part this column controls with its centred label, and writes the result
                        // back at the end.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(pickedTimeMillis);

                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        int amPm = calendar.get(Calendar.AM_PM);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);

                        switch(mode) {
                            case LONG_MM_DD:
                                if(column == 1)
                                    day = CommonUtils.parseDay(((TextView)findCenterView((ListView)getChildAt(column))).getText().toString());
                                break;
                            case LONG_YYYY_MM:
                                if(column == 0)
                                    year = CommonUtils.parseYear(((TextView)findCenterView((ListView)getChildAt(column))).getText().toString());
                                else if(column == 1)
                                    month = CommonUtils.parseMonthIndex(((TextView)findCenterView((ListView)getChildAt(column))).getText().toString());
                                // Keeps the day inside the chosen month, as
                                // CommonUtils.getDaysInMonth reports it; day 31 becomes 30 when a
                                // 30-day month is picked.
                                day = Math.min(day, CommonUtils.getDaysInMonth(year, month));
                                break;
                            case LONG_YYYY_MM_DD:
                                // Columns are matched from the end (day last, then month, then
                                // year), as in scrollToYearMonthDay.
                                ListView _child = (ListView)getChildAt(column);
                                TextView label = (TextView)findCenterView(_child);
                                if(column == sources.length-1) {
                                    day = CommonUtils.parseDay(label.getText().toString());
                                }
                                else if(column == sources.length-2) {
                                    month = CommonUtils.parseMonthIndex(label.getText().toString());
                                }
                                else if(column == sources.length-3) {
                                    year = CommonUtils.parseYear(label.getText().toString());
                                }
                                break;
                            case LONG_MM_DD_WEEK_AMPM_HH_MM:
                                _child = (ListView)getChildAt(column);
                                label = (TextView)findCenterView(_child);
                                if(column == sources.length-1) {
                                    minute = CommonUtils.parseMinute(label.getText().toString());
                                }
                                else if(column == sources.length-2) {
                                    hour = CommonUtils.parseHour(label.getText().toString());

                                    // 小时选择了 AM 的下午后，自动把 AM 改成 PM
                                    final ListView am_pm_child = (ListView)getChildAt(column-1);
                                    TextView am_pmN = (TextView)findCenterView(am_pm_child);
                                    int am_pm = CommonUtils.parseAmPm(am_pmN.getText().toString());
                                    final TextView _label = label;
                                    // The AM/PM column is moved a single row height whenever its
                                    // centred index disagrees with the hour. Example: hour 14
                                    // while the AM/PM column shows index 0 scrolls it forward by
                                    // one row.
                                    if(hour < 12 && am_pm == 1) {
                                        am_pm_child.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                am_pm_child.smoothScrollBy(-_label.getHeight(), 500);
                                            }
                                        });
                                    }
                                    else if(hour >= 12 && am_pm == 0) {
                                        am_pm_child.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                am_pm_child.smoothScrollBy(_label.getHeight(), 500);
                                            }
                                        });
                                    }
                                }
                                else if(column == sources.length-3) {
                                    // minute_child is column+1, the hour column beside AM/PM. When
                                    // the centred hour lies outside the half of the day just
                                    // chosen, it is scrolled 12 rows: forward for AM and back for
                                    // PM.
                                    final ListView minute_child = (ListView)getChildAt(column+1);

                                    final TextView _label = label;
                                    int am_pm = CommonUtils.parseAmPm(label.getText().toString());
                                    TextView hourN = (TextView)findCenterView(minute_child);
                                    int centerHour = CommonUtils.parseHour(hourN.getText().toString());

                                    // 上下午错误换成了12个以上小时，自动改为12个以下小时
                                    if(am_pm == 0 && centerHour > 11) {
                                        minute_child.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                minute_child.smoothScrollBy(_label.getHeight() * 12, 500);
                                            }
                                        });

                                    } else if(am_pm == 1 && centerHour < 12) {
                                        minute_child.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                minute_child.smoothScrollBy(_label.getHeight() * -12, 500);
                                            }
                                        });
                                    }
                                }
                                else if(column == sources.length-5) {
                                    // Day and month sit five and six columns from the end; the
                                    // weekday column between them is handled by the sync step
                                    // above.
                                    day = CommonUtils.parseDay(label.getText().toString());
                                }
                                else if(column == sources.length-6) {
                                    month = CommonUtils.parseMonthIndex(label.getText().toString());
                                }
                                break;
                            case LONG_AMPM_HH_MM:
                            case LONG_HH_MM:
                                _child = (ListView)getChildAt(column);
                                label = (TextView)findCenterView(_child);

                                if(column == sources.length - 1) {
                                    minute = CommonUtils.parseMinute(label.getText().toString());

                                } else if(column == sources.length - 2) {
                                    hour = CommonUtils.parseHour(label.getText().toString());

                                    // Reads the AM/PM column to the left of the hour and nudges it
                                    // one row when the new hour falls in the other half of the
                                    // day.
                                    final ListView am_pm_child = (ListView)getChildAt(column-1);
                                    TextView am_pmN = (TextView)findCenterView(am_pm_child);
                                    int am_pm = CommonUtils.parseAmPm(am_pmN.getText().toString());
                                    final TextView _label = label;

                                    // 小时选择了 AM 的下午后，自动改成 PM
                                    if(hour < 12 && am_pm == 1) {
                                        am_pm_child.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                am_pm_child.smoothScrollBy(-_label.getHeight(), 500);
                                            }
                                        });
                                    }

                                    // 小时选择了 PM 的上午后，自动改成 AM
                                    else if(hour >= 12 && am_pm == 0) {
                                        am_pm_child.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                am_pm_child.smoothScrollBy(_label.getHeight(), 500);
                                            }
                                        });
                                    }
                                }
                                else if(column == sources.length - 3) {
                                    // Applies the same twelve-row hour correction as the date-time
                                    // mode, with column+1 as the hour column.
                                    final ListView minute_child = (ListView)getChildAt(column+1);

                                    final TextView _label = label;

                                    int am_pm = CommonUtils.parseAmPm(label.getText().toString());
                                    TextView hourN = (TextView)findCenterView(minute_child);
                                    int centerHour = CommonUtils.parseHour(hourN.getText().toString());

                                    // 上下午错误换成了12个以上小时，自动改为12个以下小时
                                    if(am_pm == 0 && centerHour > 11) {
                                        minute_child.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                minute_child.smoothScrollBy(_label.getHeight() * 12, 500);
                                            }
                                        });
                                    }
                                    else if(am_pm == 1 && centerHour < 12) {
                                        minute_child.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                minute_child.smoothScrollBy(_label.getHeight() * -12, 500);
                                            }
                                        });
                                    }
                                }
                                break;
                            case STRING_FILTER:
                                break;
                        }

                        // Seconds and milliseconds keep whatever the shared calendar already held.
                        time.set(year, month, day);
                        time.set(Calendar.HOUR_OF_DAY, hour);
                        time.set(Calendar.MINUTE, minute);

                        pickedTimeMillis = time.getTimeInMillis();
                    }
                }

                // Restyles every visible row on each scroll frame by where its centre sits in the
                // picker: text size and alpha rise toward the middle, and the X rotation changes
                // with distance from it.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if(firstVisibleItem>lastFirstVisible)
                        scrollingUp = false;
                    else if(firstVisibleItem<lastFirstVisible)
                        scrollingUp = true;
                    lastFirstVisible = firstVisibleItem;
                    if(visibleItemCount != lastVisibleCount) {
                        lastVisibleCount = visibleItemCount;
                    }

                    float base = getHeight() / 2f;
                    for (int i = 0; i < visibleItemCount; i++) {
                        TextView item = (TextView) view.getChildAt(i);
                        if (item != null) {
                            // y is the row centre as a fraction of the picker height (0 at top, 1
                            // at bottom) and z its complement. Example: with the default 16/11
                            // bounds, a row centred at a quarter of the height gives y=0.25, text
                            // size 13.5, alpha 0.585 and rotation 18. A row exactly in the middle
                            // gets size 16, alpha 1.0 and rotation 1.
                            float y = (item.getY() + item.getHeight()/2f) * 0.5f / base;
                            float z = 1.0f - y;
                            float alpha = FULL_SCALE, scale = FULL_SCALE, rX = 1;

                            int diff = textSizeMax - textSizeMin;
                            if(y<=0.5) {
                                scale = y*2 * diff + textSizeMin;
                                alpha = (1 - SHADE_MIN_ALPHA_RATIO)*2 * y + SHADE_MIN_ALPHA_RATIO;
                                if(y<0.5) {
                                    rX = MAX_ROTATION_X * z * 2;
                                }
                            }
                            else {
                                scale = z*2 * diff + textSizeMin;
                                alpha = (1 - SHADE_MIN_ALPHA_RATIO)*2 * z + SHADE_MIN_ALPHA_RATIO;
                                rX = MAX_ROTATION_X * y * 2;
                            }
                            item.setTextSize(scale);
                            item.setAlpha(alpha);
                            item.setRotationX(rX);
                        }
                    }
                }
            });

            // In LONG_HH_MM, the first column is hidden entirely when the second column has three
            // entries.
            if(i==0 && mode==PickerMode.LONG_HH_MM && sources[1].length==3)
                child.setVisibility(View.GONE);
        }

        // Runs once after the first layout, when the columns have laid-out rows for findCenterView
        // to measure, and applies pickedValue according to its type.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first so later layouts do not reapply the initial value;
                // removeGlobalOnLayoutListener is the pre-API-16 name of the same call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                try {
                    if (pickedValue != null) {
                        if (pickedValue instanceof Float) {
                            Float f = (Float) pickedValue;
                            scrollToFloat(f);
                        } else if (pickedValue instanceof Long) {
                            Long t = (Long) pickedValue;
                            setPickedTime(t, true);
                        } else if (pickedValue instanceof Integer && !TextUtils.isEmpty(getResources().getString((Integer)pickedValue))) {
                            int r = (Integer) pickedValue;
                            setPickedResource(r);
                        } else if (pickedValue instanceof String[]) {
                            String[] sp = (String[]) pickedValue;
                            // A String[] is matched without animation against as many columns as
                            // the two-element animate array covers, a float[] uses its first two
                            // elements, and a single String targets column 0.
                            selectValues(sp, new boolean[]{false,false});
                        } else if (pickedValue instanceof float[]) {
                            float[] fs = (float[]) pickedValue;
                            scrollToFloats(new Float[]{fs[0],fs[1]});
                        } else if (pickedValue instanceof String) {
                            String s = (String)pickedValue;
                            selectValues(new String[]{s} , new boolean[]{false});
                        }
                    }
                    // Cleared only after the branch above completes; after an exception
                    // firstLayout stays true, so later scrollTo calls keep forcing updates.
                    firstLayout = false;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Returns the visible row whose vertical centre is nearest the picker's middle, scanning
     * children in index order and keeping the earlier one on a tie. It needs at least one visible
     * row, because with none minEntry is still null when getKey is called.
     */
    private View findCenterView(ListView lv) {

        TreeMap<Integer, Float> map = new TreeMap<>();
        for(int i=0;i<lv.getChildCount();i++) {
            TextView child = (TextView)lv.getChildAt(i);
            if(child==null)
                continue;
            float Y = child.getY();
            float centerY = Y + child.getHeight()/2f;
            // Rows are measured in ListView coordinates against this view's height; these match
            // because each column has MATCH_PARENT height.
            float viewCenterY = getHeight()/2f;
            float distance = Math.abs(centerY - viewCenterY);
            map.put(i, distance);
        }

        Map.Entry<Integer, Float> minEntry = null;
        for(Map.Entry<Integer, Float> entry : map.entrySet()) {
            minEntry =
                    (minEntry==null || minEntry.getValue() > entry.getValue())
                    ? entry
                    : minEntry;
        }
        assert minEntry != null;
        return lv.getChildAt(minEntry.getKey());
    }

    /**
     * Selects the text of string resource r in column 0 with a smooth scroll.
     */
    public void setPickedResource(int r) {
        selectValues(new String[]{getResources().getString(r)}, new boolean[]{true});
    }

    /**
     * For each value in sp, finds an exactly equal label in the matching bounded column and brings
     * it to the centre. Endless columns and unmatched values are left as they are, and animate
     * needs at least sp.length entries.
     */
    public void selectValues(String[] sp, boolean[] animate) {

        for(int i=0;i<sp.length;i++) {
            final ListView child = (ListView) getChildAt(i);

            // Number of visible rows above the centre: 2 when five rows are shown.
            final int half = child.getChildCount()/2;
            final View v = findCenterView(child);

            ColumnAdapter columnAdapter = (ColumnAdapter)child.getAdapter();
            if (sources[i].length+4 == columnAdapter.getCount()) {
                for (int pos = 0; pos < columnAdapter.getCount(); pos++) {
                    if (pos < 2 || pos > columnAdapter.getCount() - 3)
                        continue;
                    String label = sources[i][pos - 2];

                    if (!TextUtils.isEmpty(label) && label.compareTo(sp[i]) == 0) {
                        // The animated path smooth-scrolls by (pos - half) rows and leaves
                        // reporting to the idle callback when the scroll stops. The direct path
                        // selects the match into the centre and notifies at once. Example: a label
                        // at sources[i][3] is adapter position 5, so setSelection(3) puts rows 3
                        // to 7 on screen with 5 in the middle.
                        if(animate[i]) {
                            final int smoothPos = pos;
                            child.post(new Runnable() {
                                @Override
                                public void run() {
                                    child.smoothScrollBy((smoothPos-half) * v.getHeight(), 800);
                                }
                            });
                        }
                        else {
                            child.setSelection(pos-half);
                            pickerListeners[i].onStringPicked(label);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Centres the columns on a float. With two columns, the integer part goes to the first column
     * and the first decimal to the second; otherwise only column 0 gets the integer part. Each
     * column moves by the difference between the target and its currently centred number, and
     * scrollOffsets is shifted by the same amount.
     */
    public void scrollToFloat(Float f) {

        if(sources.length==2) {
            NumberFormat numberFormat = NumberFormat.getPercentInstance();
            final DecimalFormat myformat = new DecimalFormat("#.0");
            numberFormat.setMinimumFractionDigits(1);
            // Formats to one decimal with "#.0", so the last character is the tenths digit.
            // Example: 12.34 formats to "12.3", giving r=3 and ls=12.
            String rs = myformat.format(f);
            int ls = f.intValue();

            int r;
            int l;

            switch (mode) {
                case FLOAT_VALUE_DECIMAL_1:
                    // Only FLOAT_VALUE_DECIMAL_1 is handled; in any other two-column mode nothing
                    // moves.
                    r = Integer.valueOf(rs.substring(rs.length()-1));

                    for(int i=0;i<sources.length;i++) {
                        final ListView child = (ListView)getChildAt(i);
                        TextView v = (TextView)findCenterView(child);

                        int indexOffset = scrollOffsets[i];
                        if(i == sources.length - 1) {
                            // Drops the leading dot of a label such as ".5". Example: with 5
                            // centred and a target of 3, setSelection(offset - 2) moves the centre
                            // back two rows and the listener gets ".3".
                            l = Integer.valueOf(v.getText().toString().substring(1));
                            if(firstLayout || l!=r) {
                                child.setSelection(indexOffset + (r - l));
                                pickerListeners[i].onStringPicked("." + String.valueOf(r));
                                scrollOffsets[i] += (r-l);
                            }
                        }
                        else if(i == sources.length - 2) {
                            l = Integer.valueOf(v.getText().toString());
                            if(firstLayout || ls!=l) {
                                child.setSelection(indexOffset + (ls - l));
                                pickerListeners[i].onStringPicked(String.valueOf(ls));
                                scrollOffsets[i] += (ls-l);
                            }
                        }
                    }
                    break;
            }
        }
        else {
            // Single-column case: the fraction is discarded and column 0 moves by the target minus
            // its centred integer. This branch ignores firstLayout and reports every time.
            int rs = f.intValue();
            int l;

            final ListView child = (ListView)getChildAt(0);
            TextView v = (TextView)findCenterView(child);

            int indexOffset = scrollOffsets[0];

            l = Integer.valueOf(v.getText().toString());
            child.setSelection(indexOffset + (rs - l));
            pickerListeners[0].onStringPicked(String.valueOf(rs));
            scrollOffsets[0] += (rs-l);
        }
    }

    /**
     * Centres the MULT_MEAS columns on two floats: f[0]'s integer part goes to the first (ft or
     * lbs) column, f[1]'s integer part to the middle column, and f[1]'s first decimal to the last
     * (inch or oz) column.
     */
    public void scrollToFloats(Float[] f) {
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        final DecimalFormat myformat = new DecimalFormat("#.0");
        numberFormat.setMinimumFractionDigits(1);

        int ls = f[0].intValue();
        int rs = f[1].intValue();

        // Extracts f[1]'s tenths digit: the fractional part is formatted with "#.0", the locale's
        // decimal separator is dropped, and if more than one digit remains and the first is 0,
        // that 0 is dropped too. Example: f[1]=5.3 leaves roughly 0.3, which formats to ".3" and
        // becomes r=3.
        String rst = myformat.format(f[1] - rs).replace(String.valueOf(myformat.getDecimalFormatSymbols().getDecimalSeparator()), "");

        if(rst.length()>1)
            if(rst.startsWith("0"))
                rst = rst.substring(1);
        int r = Integer.valueOf(rst);

        int l;

        switch (mode) {
            case MULT_MEAS_HEIGHT:
            case MULT_MEAS_WEIGHT:
                for(int i=0;i<sources.length;i++) {
                    final ListView child = (ListView)getChildAt(i);
                    TextView v = (TextView)findCenterView(child);

                    int indexOffset = scrollOffsets[i];
                    if(i == sources.length - 1) {
                        // The last column's centred label loses its spaces, unit and dot before
                        // parsing, which mirrors the "." + digit + unit text sent to the listener
                        // below.
                        String lsr = mode == PickerMode.MULT_MEAS_HEIGHT
                                ? v.getText().toString().replaceAll(" ", "")
                                .replaceAll(getResources().getString(R.string.meas_unit_height_inch), "")
                                .replace(".", "")
                                : v.getText().toString().replaceAll(" ", "")
                                .replaceAll(getResources().getString(R.string.meas_unit_weight_oz), "")
                                .replace(".", "");
                        if(lsr.length()>1)
                            if(lsr.startsWith("0"))
                                lsr = lsr.substring(1);
                        l = Integer.valueOf(lsr);
                        if(firstLayout || r != l) {
                            child.setSelection(indexOffset + (r - l));

                            String rt = String.valueOf(r);
                            if(mode == PickerMode.MULT_MEAS_HEIGHT) {
                                pickerListeners[i].onStringPicked("." + rt + getResources().getString(R.string.meas_unit_height_inch));
                            }
                            else {
                                pickerListeners[i].onStringPicked("." + rt + getResources().getString(R.string.meas_unit_weight_oz));
                            }

                            scrollOffsets[i] += (r-l);
                        }
                    }
                    else if(i == sources.length - 2) {
                        l = Integer.valueOf(v.getText().toString().replaceAll(" ", ""));
                        if(firstLayout || rs!=l) {
                            child.setSelection(indexOffset + (rs - l));
                            pickerListeners[i].onStringPicked(String.valueOf(rs));
                            scrollOffsets[i] += (rs-l);
                        }
                    }
                    else if(i == sources.length - 3) {
                        if(mode == PickerMode.MULT_MEAS_HEIGHT) {
                            l = Integer.valueOf(v.getText().toString().replaceAll(getResources().getString(R.string.meas_unit_height_ft), "").replaceAll(" ", ""));
                        }
                        else {
                            l = Integer.valueOf(v.getText().toString().replaceAll(getResources().getString(R.string.meas_unit_weight_lbs), "").replaceAll(" ", ""));
                        }
                        if(firstLayout || ls!=l) {
                            child.setSelection(indexOffset + (ls - l));
                            if(mode == PickerMode.MULT_MEAS_HEIGHT) {
                                pickerListeners[i].onStringPicked(String.valueOf(ls) + getResources().getString(R.string.meas_unit_height_ft));
                            }
                            else {
                                pickerListeners[i].onStringPicked(String.valueOf(ls) + getResources().getString(R.string.meas_unit_weight_lbs));
                            }
                            scrollOffsets[i] += (ls-l);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Used for LONG_YYYY_MM_DD: moves the last three columns (year, month, day) to the given date
     * by comparing each with the value stored at scrollOffsets+2 and shifting by the difference.
     * Example: a year column at 2020 with a target of 2024 moves four rows.
     */
    private void scrollToYearMonthDay(int year, int monthIndex, int day) {

        ListView child;
        ColumnAdapter columnAdapter;
        String text;
        int value;

        for(int i=0;i<sources.length;i++) {
            child = (ListView)getChildAt(i);
            columnAdapter = (ColumnAdapter)child.getAdapter();
            // The expected centre comes from the adapter at the recorded offset, so this lookup
            // does not depend on which rows are currently on screen.
            text = (String)columnAdapter.getItem(scrollOffsets[i] + 2);

            if(i==sources.length-1) {
                value = CommonUtils.parseDay(text);
                if(firstLayout || value != day) {
                    scrollOffsets[i] += (day - value);
                    child.setSelection(scrollOffsets[i]);
                    pickerListeners[i].onStringPicked(CommonUtils.formatDay(day));
                }
            }
            else if(i==sources.length-2) {
                value = CommonUtils.parseMonthIndex(text);
                if(firstLayout || value != monthIndex) {
                    scrollOffsets[i] += (monthIndex - value);
                    child.setSelection(scrollOffsets[i]);
                    pickerListeners[i].onStringPicked(CommonUtils.getMonthName(monthIndex));
                }
            }
            else if(i==sources.length-3) {
                value = CommonUtils.parseYear(text);
                if(firstLayout || value != year) {
                    scrollOffsets[i] += (year - value);
                    child.setSelection(scrollOffsets[i]);
                    pickerListeners[i].onStringPicked(CommonUtils.formatYear(year));
                }
            }

        }

    }

    /**
     * Used for LONG_AMPM_HH_MM and LONG_HH_MM: sets the minute, the hour and, when there are at
     * least three columns, the AM/PM column third from the end.
     */
    private void scrollToHourMinute(int amPmIdx, int hour, int minute) {

        ListView child;
        TextView label;
        String text;
        ColumnAdapter columnAdapter;
        int value;

        for(int i=0;i<sources.length;i++) {
            child = (ListView)getChildAt(i);
            columnAdapter = (ColumnAdapter)child.getAdapter();
            text = (String)columnAdapter.getItem(scrollOffsets[i]+2);
            if(i==sources.length-1) {
                value = CommonUtils.parseMinute(text);
                if(firstLayout || value != minute) {
                    scrollOffsets[i] += (minute - value);
                    child.setSelection(scrollOffsets[i]);
                    pickerListeners[i].onStringPicked(CommonUtils.formatMinute(minute));
                }
            }
            else if(i==sources.length-2) {
                value = CommonUtils.parseHour(text);
                if(firstLayout || value != hour) {
                    scrollOffsets[i] += (hour - value);
                    child.setSelection(scrollOffsets[i]);
                    pickerListeners[i].onStringPicked(CommonUtils.formatHour(hour));
                }
            }
            else if(i==sources.length-3) {
                // AM/PM is read from the visible centre and placed with setSelection(0) or
                // setSelection(1), which in a two-entry bounded column centres position 2 or 3,
                // that is entry 0 or 1. scrollOffsets is not changed for this column.
                label = (TextView)findCenterView(child);
                text = label.getText().toString();
                value = CommonUtils.parseAmPm(text);
                if(firstLayout || value != amPmIdx) {
                    child.setSelection(amPmIdx==0?0:1);
                    pickerListeners[i].onStringPicked(CommonUtils.getAmPmText(amPmIdx));
                }
            }
        }
    }

    /**
     * Uses the same offset-difference approach over six columns counted from the end: minute,
     * hour, AM/PM, weekday, day and month.
     */
    private void scrollToDateTime(int month, int day, int weekday, int amPmIdx, int hour, int minute) {

        ListView child;
        String text;
        ColumnAdapter columnAdapter;
        int value;

        for(int i=0;i<sources.length;i++) {
            child = (ListView)getChildAt(i);
            columnAdapter = (ColumnAdapter)child.getAdapter();
            text = (String)columnAdapter.getItem(scrollOffsets[i]+2);
            if(i==sources.length-1) {
                value = CommonUtils.parseMinute(text);
                if(firstLayout || value != minute) {
                    scrollOffsets[i] += (minute - value);
                    child.setSelection(scrollOffsets[i]);
                    pickerListeners[i].onStringPicked(CommonUtils.formatMinute(minute));
                }
            }
            else if(i==sources.length-2) {
                value = CommonUtils.parseHour(text);
                if(firstLayout || value != hour) {
                    scrollOffsets[i] += (hour - value);
                    child.setSelection(scrollOffsets[i]);
                    pickerListeners[i].onStringPicked(CommonUtils.formatHour(hour));
                }
            }
            else if(i==sources.length-3) {
                value = CommonUtils.parseAmPm(text);
                if(firstLayout || amPmIdx != value) {
                    scrollOffsets[i] += (amPmIdx - value);
                    child.setSelection(scrollOffsets[i]);
                    pickerListeners[i].onStringPicked(CommonUtils.getAmPmText(amPmIdx));
                }
            }
            else if(i==sources.length-4) {
                value = CommonUtils.parseWeekdayIndex(text);
                if(firstLayout || weekday != value) {
                    scrollOffsets[i] += (weekday - value);
                    child.setSelection(scrollOffsets[i]);
                    pickerListeners[i].onStringPicked(CommonUtils.getWeekdayName(weekday));
                }
            }
            else if(i==sources.length-5) {
                value = CommonUtils.parseDay(text);
                if(firstLayout || value != day) {
                    scrollOffsets[i] += (day - value);
                    child.setSelection(scrollOffsets[i]);
                    pickerListeners[i].onStringPicked(CommonUtils.formatDay(day));
                }
            }
            else if(i==sources.length-6) {
                value = CommonUtils.parseMonthIndex(text);
                if(firstLayout || value != month) {
                    scrollOffsets[i] += (month - value);
                    child.setSelection(scrollOffsets[i]);
                    pickerListeners[i].onStringPicked(CommonUtils.getMonthName(month));
                }
            }
        }
    }

    /**
     * Applies a time to the columns in the LONG_YYYY_MM_DD, hour/minute and date-time modes; other
     * modes only store it. Unless force is set, any fling in progress is stopped first, and a time
     * within one minute of the current value is ignored. Example: a current time of 10:00:00 and t
     * of 10:00:30 differ by 30000 ms, so nothing moves.
     */
    public void setPickedTime(Long t, boolean force) {

        if(!force) {
            for (int i = 0; i < sources.length; i++) {
                ListView child = (ListView)getChildAt(i);
                AppDialogs.FlingStopper.stopFling(child);
            }
        }

        if(!force && Math.abs(pickedTimeMillis - t) < 60000)
            return;

        pickedTimeMillis = t;

        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(t);

        int year = time.get(Calendar.YEAR),
            monthIndex = time.get(Calendar.MONTH),
            day = time.get(Calendar.DAY_OF_MONTH),
            amPm = time.get(Calendar.AM_PM),
            hour = time.get(Calendar.HOUR_OF_DAY),
            minute = time.get(Calendar.MINUTE),
            weekdayIndex = time.get(Calendar.DAY_OF_WEEK);

        // Each scrollTo method matches columns counted from the end.
        switch (mode) {
            case LONG_YYYY_MM_DD:
                scrollToYearMonthDay(year, monthIndex, day);
                break;
            case LONG_AMPM_HH_MM:
            case LONG_HH_MM:
                scrollToHourMinute(amPm, hour, minute);
                break;
            case LONG_MM_DD_WEEK_AMPM_HH_MM:
                scrollToDateTime(monthIndex, day, weekdayIndex, amPm, hour, minute);
                break;
        }

    }

    /**
     * Needs one listener per column, because scroll handling and the scrollTo methods call
     * pickerListeners[column] without checks; set it before the first layout.
     */
    public void setPickerListeners(OnStringPickedListener[] pickerListeners) {
        this.pickerListeners = pickerListeners;
    }

    /**
     * Must come before setSources. A Long value also seeds pickedTimeMillis, which buildColumns
     * uses to size the day column and as its starting date.
     */
    public void setModeAndValue(PickerMode mode, Object obj) {
        this.pickedValue = obj;
        this.mode = mode;
        if(obj!=null && obj instanceof Long) {
            this.pickedTimeMillis = (Long)obj;
        }
    }

    /**
     * Paints a faint tint above and below the centre band, fading away from it, and a thin line on
     * each edge of the band, rebuilding and recycling the two gradient bitmaps on every draw.
     * Example: at 500px height the band runs from 200 to 300, each shade is 200px tall, and the
     * lines sit at y=200 and y=300.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        if(this.topShade==null) {
            // Bitmap.createBitmap throws on a zero width or height, so drawing needs a laid-out
            // view with some height.
            this.topShade = Bitmap.createBitmap(getWidth(), (getHeight()-getHeight()/ VISIBLE_ITEM_DIVISOR)/2, Bitmap.Config.ARGB_8888);
            Canvas temp = new Canvas(this.topShade);
            // BOTTOM_TOP puts the start colour at the bottom edge, so the upper shade is strongest
            // next to the band and fades upward; the lower shade uses TOP_BOTTOM for the mirror
            // image.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { shadeStartColor, shadeEndColor });
            gradientDrawable.setBounds(0, 0, topShade.getWidth(), topShade.getHeight());
            gradientDrawable.draw(temp);
        }

        if(this.bottomShade==null) {
            this.bottomShade = Bitmap.createBitmap(getWidth(), (getHeight()-getHeight()/ VISIBLE_ITEM_DIVISOR)/2, Bitmap.Config.ARGB_8888);
            Canvas temp = new Canvas(this.bottomShade);
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { shadeStartColor, shadeEndColor });
            gradientDrawable.setBounds(0, 0, bottomShade.getWidth(), bottomShade.getHeight());
            gradientDrawable.draw(temp);
        }

        canvas.drawBitmap(topShade, 0, 0, linePaint);
        canvas.drawBitmap(bottomShade, 0, (getHeight()+getHeight()/ VISIBLE_ITEM_DIVISOR)/2, linePaint);

        canvas.drawLine(0, (getHeight()-getHeight()/ VISIBLE_ITEM_DIVISOR)/2, getWidth(), (getHeight()-getHeight()/ VISIBLE_ITEM_DIVISOR)/2, linePaint);
        canvas.drawLine(0, (getHeight()+getHeight()/ VISIBLE_ITEM_DIVISOR)/2, getWidth(), (getHeight()+getHeight()/ VISIBLE_ITEM_DIVISOR)/2, linePaint);
        canvas.restore();

        // Freed right after drawing, so the null checks above create both bitmaps again on the
        // next draw.
        topShade.recycle();
        topShade = null;
        bottomShade.recycle();
        bottomShade = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Returns formatDay(1) to formatDay(N), where N is CommonUtils.getDaysInMonth for the given
     * month. Both branches give the same length, since days_old is used only when it equals
     * days_new.
     */
    public String[] getDayLabels(int year, int monthIndex) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(pickedTimeMillis);

        int year_old = time.get(Calendar.YEAR);
        int monthIndex_old = time.get(Calendar.MONTH);

        int days_old = CommonUtils.getDaysInMonth(year_old, monthIndex_old);
        int days_new = CommonUtils.getDaysInMonth(year, monthIndex);

        String[] dayLabels;
        if(days_old!=days_new) {
            dayLabels = new String[days_new];
            for(int i = 0; i< days_new; i++)
                dayLabels[i] = CommonUtils.formatDay(i+1);
        }
        else {
            dayLabels = new String[days_old];
            for(int i=0;i<days_old;i++)
                dayLabels[i] = CommonUtils.formatDay(i+1);
        }
        return dayLabels;
    }

    /**
     * The time as last merged from the columns, or as set by setPickedTime or a Long passed to
     * setModeAndValue.
     */
    public long getPickedTimeMillis() {
        return pickedTimeMillis;
    }

    /**
     * True only when every column's last reported state is idle. scrollStates is allocated in
     * buildColumns, so this needs setSources with at least one column first.
     */
    public boolean isScrollIdle() {
        for (int scrollState : scrollStates) {
            if (scrollState != ListView.OnScrollListener.SCROLL_STATE_IDLE)
                return false;
        }
        return true;
    }

    /**
     * Returns the value given to setModeAndValue, not what the user has scrolled to since; the
     * current time lives in pickedTimeMillis, and picked text reaches the listeners.
     */
    public Object getPickedValue() {
        return pickedValue;
    }

}
