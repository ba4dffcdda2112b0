// Replacement for android.support.v4.view.aq (obfuscated support library name, not served by any registry we reach): view helper.
package android.support.v4.view;

import android.view.View;

public class aq
{
    /** Invalidates the view on the next animation frame. */
    public static void d(View view)
    {
        view.postInvalidateOnAnimation();
    }
}
