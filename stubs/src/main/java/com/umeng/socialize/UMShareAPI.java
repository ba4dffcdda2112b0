// Stand-in for com.umeng.socialize.UMShareAPI (WeChat/QQ sign-in service, not served by any registry we reach; not rebuilt): every sign-in answers that the service can't be reached.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI
{
    private static final int ACTION_GET_PROFILE = 0;
    private static UMShareAPI instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private UMShareAPI()
    {
    }

    public static synchronized UMShareAPI get(Context context)
    {
        if (instance == null)
        {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * Asks for the user's profile on the platform. The sign-in service isn't available, so the
     * listener hears onStart and then onError, on the main thread.
     */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener)
    {
        if (listener == null)
        {
            return;
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onStart(platform);
                listener.onError(platform, ACTION_GET_PROFILE,
                        new UnsupportedOperationException(platform + " sign-in service not available"));
            }
        });
    }

    /** Results of the platform apps; nothing is started, so nothing is handled. */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
