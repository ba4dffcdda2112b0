/*
 * Detects whether the soft keyboard is showing by comparing the window's visible frame with the
 * root view's height on each global layout. Also hides the keyboard for the activity's focused
 * view.
 */
package com.lorsalix.mamamia.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * 键盘工具类
 */
public class KeyboardHelper {

    /**
     * 添加键盘弹出、收起的监听器
     * @param view 根控件
     * @param listener 监听器
     * @return 监听器
     */
    public static ViewTreeObserver.OnGlobalLayoutListener addKeyboardListener(
            final View view, final OnKeyboardChangeListener listener){
        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r将获得窗口的可视区域
                view.getWindowVisibleDisplayFrame(r);
                int screenHeight = view.getRootView().getHeight();
                // For example, a root height of 1920 with a visible bottom of 1000 gives 920,
                // which is more than 640, so the keyboard counts as showing. A small gap such as a
                // navigation bar reads as hidden.
                int keyboardHeight = screenHeight - r.bottom;
                boolean isKeyboardShowing = keyboardHeight > (screenHeight / 3);
                if (listener != null) {
                    // This fires on every layout pass, not only on changes, so the listener can
                    // receive the same state many times.
                    listener.onKeyboardChanged(isKeyboardShowing, keyboardHeight);
                }
            }
        };

        view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        // Returned so the caller can pass it to removeOnGlobalLayoutListener, because nothing here
        // ever unregisters it.
        return globalLayoutListener;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null){
            // With no focused view or no window token, nothing is hidden. HIDE_NOT_ALWAYS may
            // leave up a keyboard that the user opened explicitly.
            if (imm.isActive() && activity.getCurrentFocus() != null){
                if (activity.getCurrentFocus().getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    public interface OnKeyboardChangeListener {
        void onKeyboardChanged(boolean isShowing, int keyboardHeight);
    }
}
