/*
 * A dialog the user cannot dismiss, showing a LoadingView that is built when the dialog is
 * created. The setters pass a state, a message and a progress value on to that view. Before
 * onCreate runs, contentView is null. The first three setters then do nothing, and the background
 * setters catch the resulting exception, so any of these calls made earlier are lost.
 */
package com.lorsalix.mamamia.uiCustomVs.view.loadView;

import android.content.Context;
import android.os.Bundle;

import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.R;

public class LoadingDialog extends CommonUtils.SafeDialog {
    public enum LoadingState {
        GONE,
        LOADING,
        LOADING_SIGN_UP,
        LOADING_LOGIN,
        LOADING_CHANGE,
        LOADING_QUIT,
        LOADING_FAILED,
        LOADING_SYNC,
        LOADING_EMPTY
    }

    /**
     * Kept because the LoadingView is built in onCreate rather than in the constructor.
     */
    private Context context;
    private LoadingView contentView;

    public LoadingDialog(Context context) {
        // Uses R.style.NormalDialog when no theme is given.
        super(context, R.style.NormalDialog);
        this.context = context;
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        contentView = new LoadingView(context);
        setContentView(contentView);
        // The back key and outside touches cannot dismiss it, so the caller must dismiss it.
        setCancelable(false);
    }

    public void setLoadingState(LoadingState state) {
        if (contentView != null) {
            contentView.setState(state);
        }
    }

    public void setMessage(String text) {
        if (contentView != null) {
            contentView.setDecStr(text);
        }
    }

    public void setLoadingProgress(int progress) {
        if (contentView != null) {
            contentView.setProgress(progress);
        }
    }

    /**
     * Any exception, including the one from a null contentView before onCreate, is swallowed and
     * the color is dropped.
     */
    public void setContentBackgroundColor(int color) {
        try {
            contentView.setBackgroundColor(color);
        } catch (Exception e) {
        }
    }

    /**
     * Behaves the same as setContentBackgroundColor: a call made before onCreate, or one that
     * throws, is dropped.
     */
    public void setContentBackgroundResource(int resid) {
        try {
            contentView.setBackgroundResource(resid);
        } catch (Exception e) {
        }
    }
}
