package com.lorsalix.mamamia.uiCustomVs.view.absListV;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ListView;

/**
 * Picker column that keeps its ancestors from taking the gesture while a finger is on it, like
 * ScrollLockListView but without a parent view to set first.
 */
public class CenteredListView extends ListView {

    public CenteredListView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ViewParent parent = getParent();
        if (parent != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Ancestors may not intercept while the finger is down, so scrolling parents
                    // can't take the gesture.
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Up or cancel hands interception back to the ancestors.
                    parent.requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
