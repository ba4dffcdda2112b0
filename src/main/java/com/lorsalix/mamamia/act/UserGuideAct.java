/*
 * Lets a subclass show a one-time overlay that points at a view and then clicks it through.
 * showUserGuide builds a key from the local class name and view id, and does nothing when
 * PreferenceStore already marks that key as shown. Otherwise it waits for the target's next global
 * layout, records its visible rectangle, and after a delay adds a full-screen UserGuideView over
 * the content. guideShowing allows one overlay at a time. When the overlay reports it was shown,
 * the watcher clears that state, persists the key and clicks the callback view.
 */
package com.lorsalix.mamamia.act;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.uiCustomVs.view.other.UserGuideView;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class UserGuideAct extends HandlerAct{

    /**
     * Holds each guide's target rectangle from the layout callback until the watcher removes it.
     */
    private HashMap<String, Rect>             guideRects      = new HashMap<String, Rect>();
    /**
     * Set when an overlay is added and cleared only by the watcher, so a second guide cannot stack
     * on the first.
     */
    private AtomicBoolean guideShowing    = new AtomicBoolean(false);

    /**
     * Filled in onCreate; buildGuideKey depends on it, so guide keys built before onCreate would
     * contain "null".
     */
    public String localClassName;

    public abstract static class UserGuideWatcher{
        public abstract void onGuideResult(boolean hasShow);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localClassName = getLocalClassName();
    }

    public boolean isGuideShown(String key){
        return PreferenceStore.getInstance().getBoolean(key, false);
    }
    public void setGuideShown(String key, boolean hasShow) {
        PreferenceStore.getInstance().putBoolean(key, hasShow);
    }

    public Rect getGuideRect(int viewId) {
        return guideRects.get(buildGuideKey(viewId));
    }

    /**
     * For local class name "act.MainAct" and view id 2131230800 the key is
     * "KEY_USER_GUIDE_act.MainAct_2131230800".
     */
    public String buildGuideKey(int viewId) {
        return "KEY_USER_GUIDE_" + localClassName + "_" + String.valueOf(viewId);
    }

    /**
     * 
     * showUserGuide(String)方法用于展示用户指导浮层页面<br>
     * 1、指定目标View显示浮层提示信息的提示文字<br>
     * 2、指定目标View的点击回调View，如果该View与目标View不一致，指定目标View为第一个参数，回调View为第二个参数<br>
     * 
     * <br>
     * 
     * 提示：在展示浮层提示页面前，如果出现需要展示浮层提示页面被阻止的情况，浮层提示不展示<br>
     * 1、已经展示过任务的任务（在isGuideShown不为空）的情况下，出现任务重复的任务不展示<br>
     * 2、当有任务正在展示的时候，浮层提示不展示，等待用户重新发起浮层提示展示<br>
     * 
     * @param tips 提示文字
     * @param delayTime 延迟展示的时间
     * @param viewIds 目标View的id，以及可选的回调View的id
     */
    public boolean showUserGuide(String tips, Long delayTime, Integer ... viewIds) {
        // 非法参数抛出异常
        if(viewIds.length > 2) {
            // At most a target id and a callback id are allowed; passing no id fails later at
            // viewIds[0].
            throw new IndexOutOfBoundsException("user guide View params should be 2 for most.");
        }

        // 生成para的key，用于存储判断是否执行过
        String key = buildGuideKey(viewIds[0]);

        // Stays false only when the guide was already shown; it is true while another guide shows
        // or after this one is scheduled.
        boolean ret = false;

        if (isGuideShowing()) {
            ret = true;
        } else {

            //构造回调watcher
            final UserGuideWatcher watcher = new UserGuideWatcher(){

                @Override
                public void onGuideResult(boolean hasShow) {
                    // Acts only the first time and only when the overlay reports it was shown. It
                    // frees the slot, records the key and clicks the second id's view, or the
                    // target's when only one id was given.
                    if(!isGuideShown(key) && hasShow) {
                        guideRects.remove(key);
                        guideShowing.set(false);
                        setGuideShown(key, true);
                        final View v = findViewById(viewIds.length == 2 ? viewIds[1] : viewIds[0]);
                        if (Build.VERSION.SDK_INT >= 15) {
                            v.callOnClick();
                        } else {
                            v.performClick();
                        }
                    }
                }
                
            };

            // 有否执行过，有则不执行
            if(isGuideShown(key)) {
                // The key is already marked, so the watcher's check fails and nothing happens.
                watcher.onGuideResult(true);
            } else {
                final View view = findViewById(viewIds[0]);
                final String keyCpy = key;
                // The target's screen rectangle is known only after layout. The listener removes
                // itself on its first call so it runs once, and requestLayout below forces that
                // pass.
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

                    Rect rect;
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        rect = new Rect();
                        view.getGlobalVisibleRect(rect);
                        if (Build.VERSION.SDK_INT < 19) {
                            int statusBarHeight = CommonUtils.getStatusBarHeight();
                            // Below API 19 the rectangle is shifted up by the status bar height,
                            // so a top of 300 with a 75-pixel bar becomes 225.
                            rect.top -= statusBarHeight;
                            rect.bottom -= statusBarHeight;
                        }
                        guideRects.put(keyCpy, rect);
                        CommonUtils.Callback callback = new CommonUtils.Callback(){

                            @Override
                            public void onResult() {
                                // Checked again when the delay ends, because another guide may
                                // have appeared meanwhile or the subclass may now refuse.
                                if(isGuideShowing()) {
                                    return;
                                }
                                if (!canShowGuide()) {
                                    return;
                                }
                                final FrameLayout decorContentParent  = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
                                final UserGuideView userGuideView = new UserGuideView(UserGuideAct.this);
                                userGuideView.setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));
                                userGuideView.setUserGuideWatcher(watcher);
                                // Added as a match-parent child of the content frame, so it draws
                                // over the whole screen.
                                decorContentParent.addView(userGuideView);
                                userGuideView.setGuideTarget(getGuideRect(viewIds[0]), tips);
                                guideShowing.set(true);
                            }
                            
                        };
                        // Runs the callback after delayTime through the handler base class.
                        postTaskDelayed(callback, delayTime);
                    }
                    
                });
                view.requestLayout();
                ret = true;
            }
        }

        return ret;

    }
    
    private boolean isGuideShowing() {
        return guideShowing.get();
    }

    /**
     * Lets the subclass veto an overlay at the moment it would appear.
     */
    public abstract boolean canShowGuide();
}
