// Replacement for android.support.v4.widget.am (obfuscated support library name, not served by any registry we reach): swipe-refresh layout base; no refresh API is called, so it is a plain FrameLayout.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class am extends FrameLayout
{
    public am(Context context)
    {
        super(context);
    }

    public am(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
