/*
 * Lets the user change a password: the account field is prefilled from the stored current account,
 * one checkbox shows or masks both password fields, and the change button validates the three
 * inputs before posting them as a "modifypwd" request with the typed account's stored token as a
 * header. The server's reply is handled through HandlerAct's postTask. A success code ends the
 * screen with RESULT_OK, and when the changed account is the signed-in one,
 * AccountSyncManager.uploadAccount signs in again.
 */
package com.lorsalix.mamamia.act.userInfo;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.http.RequestThread;
import com.lorsalix.mamamia.sync.AccountSyncManager;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.ThemeDrawables;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import java.io.InputStream;
import java.util.TreeMap;

/**
 * Changes an account's password with the current one ("modifypwd"). The signed-in account is
 * filled in; for it the token is sent and, on success, the new password is signed in again so the
 * stored token stays valid.
 */
public class ChangePwdAct extends HandlerAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initTitleBar and initFields, since both look up views with
        // findViewById and would get null otherwise.
        setContentView(R.layout.act_change_pwd);

        initTitleBar();
        initFields();
    }

    private void initTitleBar() {
        ((ImageView) findViewById(R.id.leftIcon)).setImageDrawable(
                ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each back tap is recorded twice, in the app's stat database and through
                // Analytics, and the screen then finishes without setting a result.
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.ChangePwdAct.Back");
                Analytics.onEvent(ChangePwdAct.this, "ChangePwdAct_Back");
                finish();
            }
        });
        findViewById(R.id.rightIcon).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.captionTitle)).setText(R.string.account_psw_change);
    }

    private void initFields() {
        final EditText edit1 = (EditText) findViewById(R.id.edit1);
        final EditText edit2 = (EditText) findViewById(R.id.edit2);
        final EditText edit3 = (EditText) findViewById(R.id.edit3);
        // "-1" stands for no signed-in account; in that case the account field is left as the
        // layout gives it, for the user to type.
        String account = PreferenceStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1");
        if (!account.equals("-1")) {
            edit1.setText(account);
        }

        ((CheckBox) findViewById(R.id.check3)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The old-password and new-password fields both follow the one checkbox: checked
                // shows plain text, unchecked masks them; the account field is never masked.
                edit2.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                edit3.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
            }
        });

        TextView change = (TextView) findViewById(R.id.change_pwd);
        change.setTextColor(ThemeDrawables.buildThemeTextColorList(true));
        change.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), ThemeDrawables.ThemeColors.getPrimaryColor()));
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.ChangePwdAct.Change");
                Analytics.onEvent(ChangePwdAct.this, "ChangePwdAct_Change");
                // Texts are passed untrimmed, so any surrounding spaces reach the checks and the
                // request as typed.
                submit(edit1.getText().toString(), edit2.getText().toString(), edit3.getText().toString());
            }
        });
    }

    private void submit(final String account, String oldPwd, final String pwd) {
        // Checks run in order and stop at the first failure with its own toast: account format,
        // then both password lengths, then network; nothing is sent unless all three pass.
        if (!CommonUtils.isMobileNumber(account)) {
            Toast.makeText(this, getString(R.string.account_check_photo_alert), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!CommonUtils.isPasswordLength(oldPwd) || !CommonUtils.isPasswordLength(pwd)) {
            Toast.makeText(this, getString(R.string.account_check_pwd_alert), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!RequestThread.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();
            return;
        }
        JSONStringer jsStr = new JSONStringer();
        try {
            jsStr.object().key("account").value(account).key("oldpwd").value(oldPwd).key("pwd").value(pwd).endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PreferenceStore store = PreferenceStore.getInstance();
        TreeMap<String, String> headers = new TreeMap<String, String>();
        // The token is looked up for the typed account, not the signed-in one; with none stored,
        // the header carries "-1".
        headers.put("ExtC_token", store.getString(store.getTokenKey(account), "-1"));
        // Worked out before the request so the reply handler knows whether the changed password
        // belongs to the signed-in account; typing any other number than the stored current
        // account makes it false, and the new sign-in is skipped.
        final boolean isCurrent = account.equals(store.getString("SETTING_KEY_CUR_ACCOUNT", "-1"));

        new RequestThread("modifypwd", jsStr.toString(), headers, new RequestThread.ResponseListener() {
            @Override
            public boolean onResponse(final String response) {
                // The reply is handled through HandlerAct's postTask rather than inside this
                // listener call; the toasts and finish() run there.
                postTask(new CommonUtils.Callback() {
                    @Override
                    public void onResult() {
                        try {
                            // Only code 1000 counts as success: {"code":1000} closes the screen,
                            // while {"code":4014} keeps it open and shows
                            // CommonUtils.getErrorMessage(4014). A body without an integer code
                            // lands in the catch and shows the message for -1.
                            int code = new JSONObject(response).getInt("code");
                            if (code == 1000) {
                                Toast.makeText(ChangePwdAct.this, getString(R.string.account_psw_change_suc), Toast.LENGTH_SHORT).show();
                                if (isCurrent) {
                                    // uploadAccount starts its own thread, so finishing below is
                                    // not delayed; that sign-in with the new password stores a
                                    // fresh token for this account.
                                    AccountSyncManager.uploadAccount(account, pwd);
                                }
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Toast.makeText(ChangePwdAct.this, CommonUtils.getErrorMessage(code), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(ChangePwdAct.this, CommonUtils.getErrorMessage(-1), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return false;
            }

            @Override
            public boolean onError(String error) {
                postTask(new CommonUtils.Callback() {
                    @Override
                    public void onResult() {
                        // A failed request shows the same generic message as an unparsable reply
                        // and leaves the screen open for another try.
                        Toast.makeText(ChangePwdAct.this, CommonUtils.getErrorMessage(-1), Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            }

            @Override
            public boolean onStreamReceived(InputStream response, int length) {
                // Streamed bodies are not used by this request.
                return false;
            }
        }).start();
    }
}
