package com.lorsalix.mamamia.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Helper class for device immersive/hide-nav-bar/full-screen mode
 */
public class FullscreenHelper
{
    /**
     * Mode 0 only lays the content out under the system bars, mode 1 also hides them
     */
    public static void setImmersiveMode(Activity activity, int mode)
    {
        // Decor view flags apply to the whole window of the given activity.
        View decorView = activity.getWindow().getDecorView();

        switch (mode) {
            case 1:
                int uiImersiveOptions;
                // HIDE_NAVIGATION requires API 14. On older devices mode 1 starts from no flags.
                if (Build.VERSION.SDK_INT >= 14)
                    uiImersiveOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                else
                    uiImersiveOptions = 0;
                if (Build.VERSION.SDK_INT >= 16) {
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    uiImersiveOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                         View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                         View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                         View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                // IMMERSIVE (API 19) keeps the bars hidden after user interaction, until the user
                // swipes them in.
                if (Build.VERSION.SDK_INT >= 19)
                    uiImersiveOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                decorView.setSystemUiVisibility(uiImersiveOptions);
                break;
            case 0:
                // Mode 0 requests only layout behind the bars, so the bars stay visible. Below API
                // 16 it clears all flags.
                int uiFullScreenOptions = Build.VERSION.SDK_INT >= 16
                        ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        : 0;
                decorView.setSystemUiVisibility(uiFullScreenOptions);
                break;
            // Any other mode leaves the current system UI flags untouched.
            default:
                break;
        }
    }
}
