// Replacement for com.a.a.l (obfuscated animation library, not served by any registry we reach): object animator over android.animation.ObjectAnimator/ValueAnimator.
package com.a.a;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;

public class l extends q
{
    l(ValueAnimator animator)
    {
        super(animator);
    }

    /**
     * Animates the named float property of a View target; with no View or no property name it is a
     * plain value animator whose values are read through u().
     */
    public static l a(Object target, String property, float... values)
    {
        if (target instanceof View && !TextUtils.isEmpty(property))
        {
            return new l(ObjectAnimator.ofFloat(target, property, values));
        }
        return new l(ValueAnimator.ofFloat(values));
    }

    /** Integer variant of {@link #a(Object, String, float...)}. */
    public static l a(Object target, String property, int... values)
    {
        if (target instanceof View && !TextUtils.isEmpty(property))
        {
            return new l(ObjectAnimator.ofInt(target, property, values));
        }
        return new l(ValueAnimator.ofInt(values));
    }

    /** Sets the duration in milliseconds. */
    public l a_(long duration)
    {
        animator.setDuration(duration);
        return this;
    }
}
