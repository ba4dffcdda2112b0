/*
 * Adds long-press reordering to a GridView whose adapter is a DragGridAdapter. dispatchTouchEvent
 * arms a timer when a press lands on a non-null item. If the finger stays within the touch slop
 * until the long-press timeout, startDrag cancels the ordinary touch, snapshots the cell into a
 * bitmap and hides the cell. While dragPosition is set, moves reorder the adapter list under the
 * finger and dispatchDraw paints the bitmap on top. Release clears that state, refreshes the
 * adapter and calls the listener.
 */
package com.lorsalix.mamamia.uiCustomVs.view.absListV;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 可长按拖拽排序的GridView
 *
 * A long press on a cell lifts it; while the finger moves the item is moved to the cell under it,
 * and on release the listener is told. Null items are padding cells that fill the last row: they
 * can't be lifted and the dragged item never moves past the last real item.
 */
public class UIDragGridView extends GridView {

    public interface DragReleaseListener {
        void onDragReleased();
    }

    /**
     * Opacity of the lifted copy; 0.8 gives a paint alpha of 204.
     */
    private static final float FLOAT_ALPHA = 0.8f;

    private final int touchSlop;
    private final Paint floatPaint = new Paint();
    private DragReleaseListener dragReleaseListener;

    // 长按计时
    private Runnable longPressRunnable;
    /**
     * Where the current press started; used for the slop check and the grip offset.
     */
    private float downX, downY;

    // 拖拽中的项当前所在位置, -1 为未拖拽
    private int dragPosition = INVALID_POSITION;
    private Bitmap floatBitmap;
    // 手指在被拖拽格子内的偏移
    private int touchOffsetX, touchOffsetY;
    private float floatX, floatY;

    public UIDragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        floatPaint.setAlpha((int) (255 * FLOAT_ALPHA));
    }

    public void setOnDragReleasedListener(DragReleaseListener listener) {
        this.dragReleaseListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelLongPress();
                downX = ev.getX();
                downY = ev.getY();
                // A press outside any cell, with another adapter type, or on a null padding item
                // arms no timer.
                final int position = pointToPosition((int) downX, (int) downY);
                if (position != INVALID_POSITION && getAdapter() instanceof DragGridAdapter
                        && ((DragGridAdapter) getAdapter()).getItem(position) != null) {
                    longPressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            longPressRunnable = null;
                            startDrag(position);
                        }
                    };
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION) {
                    moveDrag(ev.getX(), ev.getY());
                    // Returning without calling super keeps the grid from scrolling or clicking
                    // during a drag.
                    return true;
                }
                // Moving farther than the touch slop is a scroll, not a long press.
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    cancelLongPress();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();
                if (dragPosition != INVALID_POSITION) {
                    finishDrag();
                    // The release that ends a drag is not passed on to the grid.
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void cancelLongPress() {
        // Also drops this class's own pending long-press timer.
        super.cancelLongPress();
        if (longPressRunnable != null) {
            removeCallbacks(longPressRunnable);
            longPressRunnable = null;
        }
    }

    private void startDrag(int position) {
        // Adapter positions map to children by subtracting the first visible position; a cell that
        // is off screen aborts the drag.
        View cell = getChildAt(position - getFirstVisiblePosition());
        if (cell == null) {
            return;
        }
        // The press so far is taken back from the grid and its cells, so no click follows.
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
        // Sent through super, so this class's own cancel handling is bypassed.
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        // A zero-size cell gets no bitmap, and dispatchDraw then draws no lifted copy.
        if (cell.getWidth() > 0 && cell.getHeight() > 0) {
            floatBitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
            cell.draw(new Canvas(floatBitmap));
        }
        // Keeps the finger at the same spot on the copy: pressing 20px right of a cell's left edge
        // draws the copy 20px left of the finger.
        touchOffsetX = (int) downX - cell.getLeft();
        touchOffsetY = (int) downY - cell.getTop();
        floatX = cell.getLeft();
        floatY = cell.getTop();
        dragPosition = position;
        cell.setVisibility(INVISIBLE);
        invalidate();
    }

    private void moveDrag(float x, float y) {
        floatX = x - touchOffsetX;
        floatY = y - touchOffsetY;

        DragGridAdapter adapter = (DragGridAdapter) getAdapter();
        // The copy always follows the finger, but the list reorders only when the finger is over a
        // cell other than the dragged one.
        int target = pointToPosition((int) x, (int) y);
        // The item stays among the real items, ahead of the padding cells.
        int lastReal = adapter.getCount() - 1;
        // Scans back past null padding, and index 0 is never tested. With A,B,C,null,null the last
        // real index is 2, so a finger over position 4 targets 2.
        while (lastReal > 0 && adapter.getItem(lastReal) == null) {
            lastReal--;
        }
        if (target != INVALID_POSITION && target > lastReal) {
            target = lastReal;
        }
        if (target != INVALID_POSITION && target != dragPosition) {
            // Dragging from 0 to 2 in A,B,C gives B,C,A: the item is removed, then inserted at the
            // target.
            adapter.moveItem(dragPosition, target);
            dragPosition = target;
        }

        // 靠近上下边缘时自动滚动
        int edge = getHeight() / 6;
        if (y < edge) {
            smoothScrollBy(-touchSlop, 0);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(touchSlop, 0);
        }
        invalidate();
    }

    private void finishDrag() {
        // Cleared first, so layoutChildren during the refresh below stops hiding a cell.
        dragPosition = INVALID_POSITION;
        if (floatBitmap != null) {
            floatBitmap.recycle();
            floatBitmap = null;
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        ((DragGridAdapter) getAdapter()).notifyDataSetChanged();
        if (dragReleaseListener != null) {
            dragReleaseListener.onDragReleased();
        }
    }

    /**
     * The cell that shows the dragged item stays hidden while the lifted copy follows the finger.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Rebinding after each move can recycle views, so visibility is set again on every child
        // from the current drag position.
        if (dragPosition != INVALID_POSITION) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setVisibility(
                        getFirstVisiblePosition() + i == dragPosition ? INVISIBLE : VISIBLE);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragPosition != INVALID_POSITION && floatBitmap != null) {
            canvas.drawBitmap(floatBitmap, floatX, floatY, floatPaint);
        }
    }

    public static abstract class DragGridAdapter extends BaseAdapter {
        /**
         * setItems keeps the list it is given, so moves reorder the caller's list in place, and
         * getItems returns that same list.
         */
        private List<Object> items = new ArrayList<>();

        protected abstract View getItemView(int position, View convertView, ViewGroup parent);

        public List<Object> getItems() {
            return items;
        }

        public void setItems(List<Object> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        // 列表数据重新组装
        void moveItem(int start, int end) {
            items.add(end, items.remove(start));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an item's id changes when it moves.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }
    }
}
