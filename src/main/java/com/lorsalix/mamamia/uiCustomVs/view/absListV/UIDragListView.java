/*
 * A ListView whose rows can be reordered by a long press followed by a drag. On a down over a row,
 * onInterceptTouchEvent records the row and starts a short CountDownTimer. If the timer finishes
 * before the finger lifts or moves past touchSlop, the row is drawn into a bitmap and shown in a
 * window-level ImageView. While that float view exists, onTouchEvent moves it, moveDrag reorders
 * the DragListAdapter data one step at a time, and the list auto-scrolls in its top and bottom
 * thirds. On up or cancel the float view is removed and DragListener receives the overall move. A
 * DragListAdapter and a nonzero dragId naming a view inside each row are both required.
 */
package com.lorsalix.mamamia.uiCustomVs.view.absListV;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.util.List;

/**
 * 可拖拽view
 *
 */
public class UIDragListView extends ListView {

    /**
     * finishDrag calls this once per drag, passing the position where the drag began and the final
     * hover position.
     */
    public interface DragListener {
        void onItemMoved(int fromPosition, int toPosition);
    }

    /**
     * 在拖动一个item时，需要为item添加一个浅色蒙层，取这个蒙层颜色的色值
     */
    private int itemFloatColor = ThemeDrawables.ThemeColors.getQuinaryColor();
    // item的透明度
    private float itemFloatAlpha = 1f;

    // 最小touch判定距离
    private static final int touchSlop = CommonUtils.dpToPx(AppMain.getInstance(), 5.0F);
    /**
     * Delay before a press turns into a drag, in milliseconds, as passed to CountDownTimer.
     */
    private static final long LONG_PRESS_DURATION = 96 ;
    private static final int DEFAULT_FLAG = 1 ;
    /**
     * Non-null from a down on a row until an up, a cancel, a move past touchSlop or a detach
     * clears it. onFinish checks it before starting a drag.
     */
    private CountDownTimer longPressTimer;

    // 存放拖拽item的image view
    private ImageView floatView;

    // 窗口管理器
    private WindowManager windowManager;
    /**
     * Created in showFloatView and reused by moveDrag, which shifts its y value to reposition the
     * float window.
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * Id of the handle view that must exist inside a row for that row to be draggable. While it is
     * 0, no drag ever starts.
     */
    private int dragId;
    // item在onTouch时距离item上边界的距离
    private int touchOffsetY;
    // 触摸点屏幕坐标与列表内坐标的偏移量
    private int dragOffsetY;

    // 列表拖拽上限
    private int upperBound;
    // 列表拖拽下限
    private int lowerBound;
    // 列表滚动步长
    private int scrollStep;

    // 拖拽项当前所在位置
    private int originalPosition;
    // 记录移动item的悬停位置
    private int hoverPosition;
    // 记录每次移动的item的起始位置
    private int fromPosition;
    // 移动监听
    private DragListener dragListener;

    /**
     * Running vertical travel in screen pixels, collected only while no float view is shown. It is
     * reset on up and used to cancel the long-press timer.
     */
    private float lastRawY = 0;
    private float movedDistance = 0;


    public UIDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An up or cancel event always cancels a pending long press, even when a child consumes the
     * gesture, so no float view appears after the finger has lifted.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        final int action = motionEvent.getAction();
        // 抬起时取消长按计时
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
        }
        // If a cancel arrives during a drag, the float window is removed, the move is reported and
        // the dragged row is shown again. Without this the window would stay on screen and the row
        // would stay invisible.
        if (action == MotionEvent.ACTION_CANCEL && floatView != null) {
            removeFloatView();
            finishDrag();
            View hoverView = getChildAt(originalPosition - getFirstVisiblePosition());
            if (hoverView != null) {
                hoverView.setVisibility(VISIBLE);
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping the timer here prevents onFinish from adding a window after the list has left
        // its window. Any float window that is already showing is removed.
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
        }
        removeFloatView();
        super.onDetachedFromWindow();
    }

    public void setDragId(int dragId) {
        this.dragId = dragId;
    }

    public void setItemFloatColor(int itemFloatColor) {
        this.itemFloatColor = itemFloatColor;
    }

    public void setItemFloatAlpha(float itemFloatAlpha) {
        this.itemFloatAlpha = itemFloatAlpha;
    }

    /**
     * 长按拖着
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            final int downX = (int) ev.getX();
            final int downY = (int) ev.getY();
            final float downRawY = ev.getRawY();
            // 定位每次down事件点所在item的位置编号
            hoverPosition = pointToPosition(downX, downY);

            // 记录初始位置和来自哪里
            fromPosition = hoverPosition;
            originalPosition = hoverPosition;

            // A touch outside every row starts no timer.
            if(hoverPosition == INVALID_POSITION) {
                return super.onInterceptTouchEvent(ev);
            }

            // Cancels any earlier timer so that at most one long press is ever pending.
            if(longPressTimer != null) {
                longPressTimer.cancel();
                longPressTimer = null;
            }

            // 如果是单击的话，执行原点击事件，否则执行半透的view的移动
            longPressTimer = new CountDownTimer(LONG_PRESS_DURATION, 16L) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Skips the drag if an up, cancel, slop move or detach has already cleared
                    // longPressTimer.
                    if(longPressTimer != null) {

                        // 得到每次down事件的view
                        ViewGroup itemView = (ViewGroup) getChildAt(hoverPosition
                                - getFirstVisiblePosition());

                        if (itemView == null) {
                            return;
                        }

                        // 计算拖拽偏移量
                        dragOffsetY = (int) (downRawY - downY);
                        touchOffsetY = downY - itemView.getTop();
                        View dragView = null;

                        if(dragId != 0) {
                            dragView = itemView.findViewById(dragId);
                        }

                        // If dragId is unset or the row has no such view, no drag starts and the
                        // touch carries on as an ordinary one.
                        if (dragView == null) {
                            return;
                        }

                        // downX is in list coordinates, while getLeft is measured from the
                        // handle's own parent view.
                        if (downX > dragView.getLeft()) {
                            // 设置拖拽上下界
                            upperBound = getHeight() / 3;
                            lowerBound = getHeight() * 2 / 3;

                            // 记录当前背景，截图后恢复
                            Drawable background = itemView.getBackground();

                            // The row is tinted before the snapshot and its earlier background is
                            // restored afterwards. The bitmap is copied out of the drawing cache
                            // because that cache is released when caching is turned off.
                            itemView.setBackgroundColor(itemFloatColor);
                            itemView.setDrawingCacheEnabled(true);
                            Bitmap bitmap = Bitmap.createBitmap(itemView
                                    .getDrawingCache());// 根据cache创建一个新的bitmap对象
                            itemView.setDrawingCacheEnabled(false);

                            itemView.setBackgroundDrawable(background);

                            // 展现拖拽view
                            showFloatView(bitmap, downY);

                        }
                    }
                }
            }.start();

        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = true;
        // -1 is INVALID_POSITION. Only while dragging over a valid position are events consumed
        // here instead of being passed to the base ListView.
        if ((floatView != null) && (hoverPosition != -1)) {
            View hoverView;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    // 1. 移除拖拽view
                    removeFloatView();
                    // 2. 更新列表
                    finishDrag();
                    // 3. 恢复拖拽项的可见性
                    hoverView = getChildAt(originalPosition
                            - getFirstVisiblePosition());
                    if (hoverView != null) {
                        hoverView.setVisibility(VISIBLE);
                    }
                    break;

                // The row slot at originalPosition is hidden, so the dragged item shows only as
                // the float image. moveDrag has already updated originalPosition by this point.
                case MotionEvent.ACTION_MOVE:
                    // 1. 移动拖拽view
                    moveDrag((int) ev.getY());
                    // 2.设置当前悬停项不可见
                    hoverView = getChildAt(originalPosition
                            - getFirstVisiblePosition());
                    if (hoverView != null) {
                        hoverView.setVisibility(INVISIBLE);
                    }
                    break;

                default:
                    break;
            }
        } else {
            // Accumulates travel so that a scroll cancels the pending long press. For example,
            // three moves of 4 px each add up to 12 px; once the total reaches touchSlop, the
            // timer is cancelled.
            if(floatView == null) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastRawY = ev.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        lastRawY = 0;
                        movedDistance = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        movedDistance = movedDistance + Math.abs(ev.getRawY() - lastRawY);
                        if (movedDistance >= touchSlop && longPressTimer != null) {
                            longPressTimer.cancel();
                            longPressTimer = null;
                        }
                        lastRawY = ev.getRawY();
                        break;
                    default:
                        break;
                }
            }
            handled = super.onTouchEvent(ev);
        }
        return handled;
    }

    /**
     * y is in list coordinates. Adding dragOffsetY converts it to the screen, and subtracting
     * touchOffsetY puts the image's top where the row's top was. For example, 200 - 20 + 300 gives
     * 480. FLAG_NOT_TOUCHABLE lets touches keep reaching the list underneath.
     */
    private void showFloatView(Bitmap bitmap, int y) {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = y - touchOffsetY + dragOffsetY;

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // 浮层既不获取焦点也不接收触摸

        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bitmap);

        windowManager = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);// "window"
        windowManager.addView(imageView, layoutParams);
        floatView = imageView;
    }

    /**
     * move方法
     */
    public void moveDrag(int y) {
        // The float window only moves while its top would stay at or below the list's top edge.
        // The reordering and scrolling below run either way.
        int temp = y - touchOffsetY;

        if (floatView != null && temp >= 0) {
            layoutParams.alpha = itemFloatAlpha;
            layoutParams.y = y - touchOffsetY + dragOffsetY;
            windowManager.updateViewLayout(floatView, layoutParams);
        }

        // pointToPosition is sampled at x 0, so only the vertical position decides the hover row.
        // Off-row points keep the previous hoverPosition.
        int tempPosition = pointToPosition(0, y);
        if (tempPosition != INVALID_POSITION) {
            hoverPosition = tempPosition;
        }
        updateHoverPosition(y);
        // 自动滚动
        autoScroll(y);
    }

    /**
     * 根据当前圈定位置和上下边界判断滚动长度
     */
    public void autoScroll(int y) {
        // A positive step scrolls toward earlier rows and a negative step toward later rows. With
        // bounds 300 and 600, y 100 gives 200/10+1 = 21, and y 800 gives -201/10 = -20 in integer
        // division. Between the bounds the step is 0.
        if (y < upperBound) {// 当前点落在上范围内
            scrollStep = (upperBound - y) / 10 + 1;

        } else if (y > lowerBound) {// 当前点落在下拖动范围
            scrollStep = -(y - lowerBound + 1) / 10;

        } else {
            scrollStep = 0;
        }

        View view = getChildAt(hoverPosition - getFirstVisiblePosition());
        if (view != null) {
            int top = view.getTop();
            // Moves the hovered row by scrollStep pixels from its current top; a step of 0 leaves
            // it in place.
            setSelectionFromTop(hoverPosition, top + scrollStep);
        }
    }

    // 移除悬浮窗体view
    public void removeFloatView() {
        // Does nothing when no float view is shown, so up, cancel and detach can all call it.
        if (floatView != null) {
            windowManager.removeView(floatView);
            floatView = null;
        }
    }

    // 更新悬浮View在列表中位置
    private void updateHoverPosition(int y) {
        // First moves the data item from where it currently sits (originalPosition) to the hover
        // row found by moveDrag, then makes originalPosition follow it. For example, dragging row
        // 2 onto row 4 calls moveItem(2, 4), and originalPosition becomes 4.
        if (hoverPosition < getAdapter().getCount()) {
            DragListAdapter adapter = (DragListAdapter) getAdapter();

            if (hoverPosition != originalPosition) {
                adapter.moveItem(originalPosition, hoverPosition);
                swapItemVisibility(originalPosition, hoverPosition);
            }
            originalPosition = hoverPosition;
        }
        int tempPosition = pointToPosition(0, y);
        if (tempPosition != INVALID_POSITION) {
            hoverPosition = tempPosition;
        }
        // Above the first child this clamps to adapter position 0, even if that row is scrolled
        // out of view. Below the last child it clamps to the last adapter index. At least one
        // child must be attached.
        if (y < getChildAt(0).getTop()) {
            hoverPosition = 0;
        } else if (y > getChildAt(getChildCount() - 1).getBottom()) {
            hoverPosition = getAdapter().getCount() - 1;
        }
    }

    // 交换原位置与悬停位置item的可见性
    private void swapItemVisibility(int originalPosition,
                                    int hoverPosition) {
        // Either row may be off screen, in which case getChildAt returns null. The catch then
        // skips the remaining visibility change.
        try {
            getChildAt(originalPosition - getFirstVisiblePosition())
                    .setVisibility(View.VISIBLE);
            getChildAt(hoverPosition - getFirstVisiblePosition())
                    .setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
    }

    // 完成拖拽操作
    public void finishDrag() {
        // The data was already reordered during the moves, so this only refreshes the list and
        // reports the drag from its starting row to its final one.
        if (hoverPosition < getAdapter().getCount()) {
            DragListAdapter adapter = (DragListAdapter) getAdapter();
            adapter.notifyDataSetChanged();

            if (dragListener != null) {
                dragListener.onItemMoved(fromPosition, hoverPosition);
            }
        }
    }

    /**
     * Keeps the list passed to the constructor and reorders that same list, so the caller's list
     * reflects each move.
     */
    public static abstract class DragListAdapter extends BaseAdapter{
        private List<String> items;

        public DragListAdapter(List<String> data) {
            this.items = data;
        }

        public List<String> getItems() {
            return items;
        }

        // 列表数据重新组装
        public void moveItem(int start, int end) {
            // Removal happens before insertion, so end is an index in the shortened list. For
            // example, moveItem(1, 3) on [a,b,c,d,e] gives [a,c,d,e] and then [a,c,d,b,e].
            String movedItem = items.get(start);
            // 从集合中删除该元素
            items.remove(start);
            // 将该元素插入到集合里面指定的位置
            items.add(end, movedItem);
            notifyDataSetChanged();
        }
    }

    public void setMyDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * Drag handling casts getAdapter to DragListAdapter, so an adapter of that type must be set.
     */
    public void setDragListAdapter(DragListAdapter dragListAdapter) {
        setAdapter(dragListAdapter);
    }
}
