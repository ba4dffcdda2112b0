/*
 * A RadioGroup that intercepts every touch from the first down, so its buttons never receive touch
 * events directly and each gesture goes to the group's own onTouchEvent.
 */
package com.lorsalix.mamamia.uiCustomVs.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RadioGroup;

public class UIInterceptedRGroup extends RadioGroup
{
    public UIInterceptedRGroup(Context context) {
        super(context);
    }

    public UIInterceptedRGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
