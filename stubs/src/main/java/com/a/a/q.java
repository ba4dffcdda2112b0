// Replacement for com.a.a.q (obfuscated animation library, not served by any registry we reach): value animator over android.animation.ValueAnimator.
package com.a.a;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

public class q extends a_2
{
    /**
     * Update listener, called on every animation frame.
     */
    public interface b_2
    {
        void a(q animation);
    }

    final ValueAnimator animator;

    q(ValueAnimator animator)
    {
        this.animator = animator;
    }

    /** Adds an update listener. */
    public void a(final b_2 listener)
    {
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                listener.a(q.this);
            }
        });
    }

    /** Adds a start/end/cancel/repeat listener. */
    public void a(final a_2.a_3 listener)
    {
        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                listener.b(q.this);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                listener.a(q.this);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                listener.c(q.this);
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
                listener.d(q.this);
            }
        });
    }

    /** Sets the interpolator. */
    public void a(Interpolator interpolator)
    {
        animator.setInterpolator(interpolator);
    }

    /** Sets the repeat count (-1 repeats forever). */
    public void a(int count)
    {
        animator.setRepeatCount(count);
    }

    /** Sets the repeat mode (1 restart, 2 reverse). */
    public void b(int mode)
    {
        animator.setRepeatMode(mode);
    }

    /** Starts the animation. */
    public void a()
    {
        animator.start();
    }

    /** Cancels the animation. */
    public void b()
    {
        animator.cancel();
    }

    /** The current animated value (Float or Integer). */
    public Object u()
    {
        return animator.getAnimatedValue();
    }

    /** The current animated fraction. */
    public float A()
    {
        return animator.getAnimatedFraction();
    }
}
