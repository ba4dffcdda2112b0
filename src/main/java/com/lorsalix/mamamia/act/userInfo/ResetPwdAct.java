/*
 * Runs a password-reset screen where the user types a phone number, an auth code and a new
 * password. The auth code button asks AuthCodeHelper to send a code, then disables itself and
 * shows a seconds countdown based on AuthCodeHelper.remainingCooldown(). The countdown state is
 * held in the shared countDownTimer and the two background fields. The reset button checks all
 * three fields and sends a "resetpwd" request on a RequestThread, and every reply goes through
 * postTask before it touches the UI. On success the app drops or updates stored account data. When
 * the reset account is the current one, it logs out on a background thread that ends in
 * resetAccountState, which finishes the screen.
 */
package com.lorsalix.mamamia.act.userInfo;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.http.RequestThread;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.AccountSyncManager;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.util.AuthCodeHelper;
import com.lorsalix.mamamia.util.ThemeDrawables;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Builds on HandlerAct, whose postTask is the only route used here to bring network, sync and
 * background-thread results back to view updates, toasts and finish().
 */
public class ResetPwdAct extends HandlerAct {

    /**
     * Holds at most one live timer, because startCountdown cancels any earlier one before it
     * creates a new one, so two timers never write to the button label at once.
     */
    private CountDownTimer countDownTimer;

    /**
     * Built in initViews before any countdown can start (initViews calls startCountdown only at
     * its end), then swapped onto the auth code button by startCountdown, onFinish and
     * resetAuthCodeButton.
     */
    private Drawable enabledBackground;
    private Drawable disabledBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initTitleBar and initViews, since both look up views with
        // findViewById, which returns null before a content view exists.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_reset_pwd);

        initTitleBar();
        initViews();
    }

    /**
     * Sets a tinted back icon, hides the right icon and sets the title, so the title bar has a
     * single action: back, which logs the click and finishes.
     */
    private void initTitleBar() {
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(
                ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each user action on this screen is logged twice, to the app's stat database and
                // through Analytics, with matching event names.
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.ResetPwdAct.Back");
                Analytics.onEvent(ResetPwdAct.this, "ResetPwdAct_Back");
                finish();
            }
        });

        // 右侧无操作
        findViewById(R.id.rightIcon).setVisibility(View.INVISIBLE);

        ((TextView)findViewById(R.id.captionTitle)).setText(R.string.account_psw_reset);
    }

    /**
     * Disables the auth code button and swaps in the disabled background, then ticks every second
     * until the remaining time runs out. Any earlier timer is cancelled first, so calling this
     * again restarts the countdown from the new remaining value and does not overlap it.
     */
    private void startCountdown(long remaining) {
        final TextView authCodeBtn = (TextView) findViewById(R.id.auth_code_btn);
        authCodeBtn.setClickable(false);
        authCodeBtn.setBackgroundDrawable(disabledBackground);

        if (null != countDownTimer) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // remaining is in milliseconds and the interval is 1000 ms, so a value of 60000 gives
        // about sixty ticks before onFinish.
        countDownTimer = new CountDownTimer(remaining, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 59400 ms left shows as 59 in the
                // formatted hint.
                authCodeBtn.setText(String.format(getString(R.string.account_auth_time_hint), String.valueOf(millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                // Restores the same three button properties as resetAuthCodeButton, but without
                // the failure toast, because here the cooldown simply ran out.
                authCodeBtn.setClickable(true);
                authCodeBtn.setBackgroundDrawable(enabledBackground);
                authCodeBtn.setText(R.string.account_auth_get);
            }
        };
        countDownTimer.start();
    }

    /**
     * Re-enables the auth code button and shows the "get failed" toast. It is used when the
     * request fails, when the helper reports a cooldown, and when a cooldown is still running at
     * click time.
     */
    private void resetAuthCodeButton() {
        final TextView authCodeBtn = (TextView) findViewById(R.id.auth_code_btn);
        authCodeBtn.setClickable(true);
        authCodeBtn.setBackgroundDrawable(enabledBackground);
        authCodeBtn.setText(R.string.account_auth_get);
        Toast.makeText(ResetPwdAct.this,
                getResources().getString(R.string.account_auth_code_get_fail), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the theme chosen in preferences, builds the themed drawables and colors, wires focus,
     * text, checkbox and click listeners, and resumes any cooldown still running in
     * AuthCodeHelper.
     */
    private void initViews() {
        PreferenceStore pref = PreferenceStore.getInstance();
        // The theme id comes from the "THEME_ID" preference, with AppThemeBlue as the fallback.
        // The TypedArray is recycled right after the six colors are read, since it is not used
        // after that.
        TypedArray ta = obtainStyledAttributes(pref.getInt("THEME_ID", R.style.AppThemeBlue), R.styleable.ThemeAttrs);
        // Colors are read by fixed index in the ThemeAttrs styleable, and 0 is the fallback when
        // an attribute is missing from the theme.
        final int primaryColor = ta.getColor(21, 0);
        final int primaryDarkColor = ta.getColor(20, 0);
        final int textPrimaryColor = ta.getColor(3, 0);
        final int accentColor = ta.getColor(4, 0);
        final int normalColor = ta.getColor(12, 0);
        final int brightColor = ta.getColor(7, 0);
        ta.recycle();

        // Every slot gets the same pixel radius, converted from BUTTON_ROUND_RADIUS dp by
        // CommonUtils.dpToPx, so all corners of the button shapes round alike.
        float[] radius = new float[8];
        final int r = CommonUtils.dpToPx(this,BUTTON_ROUND_RADIUS);
        for (int i = 0; i < radius.length; i++) {
            radius[i] = r;
        }
        Drawable sendDrawable =
                ThemeDrawables.buildStateShape(primaryDarkColor, primaryColor, radius);
        ColorStateList sendColorStateList =
                ThemeDrawables.buildStateColorList(accentColor, textPrimaryColor);

        // One tinted delete drawable instance is shared by both the account and password delete
        // icons.
        int tintColorPressed = ThemeDrawables.ThemeColors.getAlternatePressedColor();
        ThemeDrawables.TintedBitmapDrawable delDrawable = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_delete, tintColorPressed);
        ((ImageView)findViewById(R.id.delete1)).setImageDrawable(delDrawable);
        ((ImageView)findViewById(R.id.delete3)).setImageDrawable(delDrawable);

        // The open-eye and closed-eye icons are combined into one checked-state drawable, so the
        // checkbox state alone picks which eye shows.
        ThemeDrawables.TintedBitmapDrawable eyeOpen = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_edit_eye_open, tintColorPressed);
        ThemeDrawables.TintedBitmapDrawable eyeClose = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_edit_eye_close, tintColorPressed);
        ((CheckBox)findViewById(R.id.check3)).setButtonDrawable(
                ThemeDrawables.buildCheckedStateDrawable(eyeOpen, eyeClose));

        final View underLine1 = findViewById(R.id.underLine1);
        final View underLine2 = findViewById(R.id.underLine2);
        final View underLine3 = findViewById(R.id.underLine3);
        final EditText edit1 = (EditText) findViewById(R.id.edit1);
        final EditText edit2 = (EditText) findViewById(R.id.edit2);
        final EditText edit3 = (EditText) findViewById(R.id.edit3);


        // The disabled look is a solid shape in primaryDarkColor. The enabled look is the same
        // pressed-state shape as the reset button, built again so the auth code button gets its
        // own drawable.
        disabledBackground = ThemeDrawables.buildSolidShape(0, r, 0, primaryDarkColor);
        enabledBackground =
                ThemeDrawables.buildStateShape(primaryDarkColor, primaryColor, radius);
        final TextView authCodeBtn = (TextView) findViewById(R.id.auth_code_btn);
        authCodeBtn.setBackgroundDrawable(enabledBackground);
        authCodeBtn.setTextColor(
                ThemeDrawables.buildStateColorList(accentColor, textPrimaryColor));

        final TextView resetPwd = (TextView) findViewById(R.id.reset_pwd);
        resetPwd.setTextColor(sendColorStateList);
        resetPwd.setBackgroundDrawable(sendDrawable);
        // Shows the account delete icon only while edit1 holds text. The check runs on every edit,
        // so clearing the field by typing or by the delete icon hides the icon.
        edit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(edit1.getText().toString())) {
                    findViewById(R.id.delete1).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.delete1).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Same rule as edit1 for the password field and its delete icon.
        edit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(edit3.getText().toString())) {
                    findViewById(R.id.delete3).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.delete3).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // On focus, highlights the underline, logs the event and shows the delete icon if text is
        // present. On blur, restores the underline and hides the icon. With the watcher, this
        // keeps the icon on a focused, non-empty field.
        edit1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.ResetPwdAct.AccountInput");
                    Analytics.onEvent(ResetPwdAct.this, "ResetPwdAct_AccountInput");
                    underLine1.setBackgroundColor(brightColor);
                    if (!TextUtils.isEmpty(edit1.getText().toString()))
                        findViewById(R.id.delete1).setVisibility(View.VISIBLE);
                } else {
                    underLine1.setBackgroundColor(normalColor);
                    findViewById(R.id.delete1).setVisibility(View.GONE);
                }
            }
        });
        // The auth code field has no delete icon, so its focus handling only switches the
        // underline color and logs.
        edit2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.ResetPwdAct.AuthCodeInput");
                    Analytics.onEvent(ResetPwdAct.this, "ResetPwdAct_AuthCodeInput");
                    underLine2.setBackgroundColor(brightColor);
                } else {
                    underLine2.setBackgroundColor(normalColor);
                }
            }
        });
        edit3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.ResetPwdAct.PswInput");
                    Analytics.onEvent(ResetPwdAct.this, "ResetPwdAct_PswInput");
                    underLine3.setBackgroundColor(brightColor);
                    if (!TextUtils.isEmpty(edit3.getText().toString()))
                        findViewById(R.id.delete3).setVisibility(View.VISIBLE);
                } else {
                    underLine3.setBackgroundColor(normalColor);
                    findViewById(R.id.delete3).setVisibility(View.GONE);
                }
            }
        });

        ((ViewGroup) findViewById(R.id.check3).getParent())
                .setOnClickListener(new View.OnClickListener() {
                    // A tap anywhere in the checkbox's parent row flips check3. That fires the
                    // onCheckedChanged listener below, just as tapping the box itself would.
                    @Override
                    public void onClick(View v) {
                        ((CheckBox) findViewById(R.id.check3)).setChecked(
                                !((CheckBox) findViewById(R.id.check3)).isChecked()
                        );
                    }
                });
        ((CheckBox) findViewById(R.id.check3))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // When checked, the password shows as plain text. When unchecked, it is
                        // masked again.
                        if (isChecked) {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.ResetPwdAct.PswTrans");
                            Analytics.onEvent(ResetPwdAct.this, "ResetPwdAct_PswTrans");
                            edit3.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            AppMain.getInstance().getStatDb().recordEvent("UI.Click.ResetPwdAct.PswHideTrans");
                            Analytics.onEvent(ResetPwdAct.this, "ResetPwdAct_PswHideTrans");
                            edit3.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        // The delete icon is hidden when the password field lacks focus, matching
                        // the focus listener's rule. A toggle from the row can happen while
                        // another field is focused.
                        if (!edit3.isFocused()) {
                            findViewById(R.id.delete3).setVisibility(View.GONE);
                        }
                    }
                });
        // All underlines start in the normal color, since no focus change has yet fired to set
        // them.
        underLine1.setBackgroundColor(normalColor);
        underLine2.setBackgroundColor(normalColor);
        underLine3.setBackgroundColor(normalColor);

        // One listener serves the four views registered after it and branches on the clicked
        // view's id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.auth_code_btn:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ResetPwdAct.AuthCode");
                        Analytics.onEvent(ResetPwdAct.this, "ResetPwdAct_AuthCode");
                        // The checks run in order: phone format, then network, then cooldown. Any
                        // failure shows a toast or resets the button and returns before a request
                        // is sent.
                        if (!CommonUtils.isMobileNumber(edit1.getText().toString())) {
                            Toast.makeText(ResetPwdAct.this,
                                    getString(R.string.account_check_photo_alert), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!RequestThread.isNetworkAvailable(ResetPwdAct.this)) {
                            Toast.makeText(ResetPwdAct.this,
                                    getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // If a cooldown is still running, no new request is made and the button is
                        // reset with the failure toast.
                        if (AuthCodeHelper.remainingCooldown() > 0) {
                            resetAuthCodeButton();
                            return;
                        }

                        try {
                            JSONStringer jsStr = new JSONStringer();
                            // The request body has a single field, for example {"phoneno":"<typed
                            // number>"}.
                            jsStr.object().key("phoneno").value(edit1.getText().toString()).endObject();
                            AuthCodeHelper.requestAuthCode(jsStr.toString(), new AuthCodeHelper.AuthCodeCallback() {
                                @Override
                                public void onSuccess(long remaining) {
                                    postTask(new CommonUtils.Callback() {
                                        @Override
                                        public void onResult() {
                                            startCountdown(AuthCodeHelper.remainingCooldown());
                                            Toast.makeText(ResetPwdAct.this,
                                                    getResources().getString(R.string.account_auth_code_get_suc), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    // Failure and cooldown replies from the helper both end in
                                    // resetAuthCodeButton, so the user can try again right away.
                                    postTask(new CommonUtils.Callback() {
                                        @Override
                                        public void onResult() {
                                            resetAuthCodeButton();
                                        }
                                    });
                                }

                                @Override
                                public void onCooldown() {
                                    postTask(new CommonUtils.Callback() {
                                        @Override
                                        public void onResult() {
                                            resetAuthCodeButton();
                                        }
                                    });
                                }
                            });
                        } catch (JSONException e) {
                            // A JSON build error is only printed, and no request is sent.
                            e.printStackTrace();
                        }
                        break;
                    // Reads all three fields, then checks in order: phone format, six-digit code,
                    // password length, network. The first failure shows its toast and returns, so
                    // no request goes out.
                    case R.id.reset_pwd:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ResetPwdAct.Reset");
                        Analytics.onEvent(ResetPwdAct.this, "ResetPwdAct_Reset");
                        final String pwd = edit3.getText().toString();
                        final String code = edit2.getText().toString();
                        final String account = edit1.getText().toString();
                        if (!CommonUtils.isMobileNumber(account)) {
                            Toast.makeText(ResetPwdAct.this,
                                    getString(R.string.account_check_photo_alert), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!CommonUtils.isSixDigitNumber(code)) {
                            Toast.makeText(ResetPwdAct.this,
                                    getString(R.string.account_check_auth_alert), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (!CommonUtils.isPasswordLength(pwd)) {
                            Toast.makeText(ResetPwdAct.this,
                                    getString(R.string.account_check_pwd_alert), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (!RequestThread.isNetworkAvailable(ResetPwdAct.this)) {
                            Toast.makeText(ResetPwdAct.this,
                                    getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONStringer jsStr = new JSONStringer();
                        try {
                            // The body carries the fields account, pwd and code. If building it
                            // throws, the error is printed and the request below still starts with
                            // whatever the stringer holds.
                            jsStr.object().key("account").value(account).key("pwd").value(pwd).key("code").value(code).endObject();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // All three listener methods return false. The response and error paths
                        // post their UI work through postTask instead of acting on the request
                        // thread.
                        RequestThread retReady = new RequestThread("resetpwd", jsStr.toString(), new RequestThread.ResponseListener() {

                            @Override
                            public boolean onResponse(final String response) {
                                postTask(new CommonUtils.Callback() {
                                    @Override
                                    public void onResult() {
                                        try {
                                            JSONObject rootData = new JSONObject(response);
                                            // This int shadows the typed auth code string. From
                                            // here on, code means the server's result code.
                                            int code = rootData.getInt("code");
                                            // Only a result code of 1000 counts as success. Any
                                            // other code shows CommonUtils.getErrorMessage(code),
                                            // and unparsable JSON shows the message for -1.
                                            if (code == 1000) {
                                                Toast.makeText(ResetPwdAct.this, getString(R.string.account_psw_reset_suc), Toast.LENGTH_SHORT).show();
                                                // When no current account is stored, this falls back
                                                // to "-1", and the reply is handled as for a
                                                // non-current account.
                                                String lastAccount = PreferenceStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1");

                                                // The set of saved accounts decides between the two
                                                // non-current branches below. An empty TreeSet
                                                // stands in when none is stored.
                                                Set<String> accountSet = PreferenceStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET", new TreeSet<String>());

                                                // For the current account, the new password is
                                                // uploaded and the local login is torn down on a
                                                // background thread. The screen is then closed later
                                                // by resetAccountState, not here.
                                                if (lastAccount.equals(account)) {
                                                    AccountSyncManager.uploadAccount(account, pwd);
                                                    // 清除本地账号信息
                                                    clearLocalAccount();
                                                } else {            // 重设密码的不是当前账号
                                                    // For a saved but not current account, the new
                                                    // password is uploaded and the account is dropped
                                                    // from the saved list.
                                                    if (accountSet.contains(account)) {
                                                        AccountSyncManager.uploadAccount(account, pwd);
                                                        AccountMngAct.removeAccount(account);
                                                    } else {
                                                        Logger.error("TAG", "重设密码的不是当前账号 - - ");
                                                        // For an account not saved on this device, a
                                                        // placeholder Person is stored with empty fields,
                                                        // MALE and the current time. Its localId comes from
                                                        // the response's "userid". The password is uploaded,
                                                        // then the preference keyed by the account is
                                                        // removed. If "userid" is missing, getInt throws,
                                                        // and the catch shows the generic error after the
                                                        // success toast.
                                                        CommonUtils.Person tmp = new CommonUtils.Person(account, "", "", "", CommonUtils.Gender.MALE, System.currentTimeMillis());
                                                        tmp.localId = rootData.getInt("userid");
                                                        AccountMngAct.saveAccountInfo(tmp);
                                                        AccountSyncManager.uploadAccount(account, pwd);
                                                        PreferenceStore.getInstance().remove(account);
                                                        Logger.error("TAG","更新后移除账号信息 - - ");
                                                    }
                                                    // Only the two non-current branches finish here.
                                                    finish();
                                                }
                                            } else {
                                                Toast.makeText(ResetPwdAct.this,
                                                        CommonUtils.getErrorMessage(code), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            Toast.makeText(ResetPwdAct.this,
                                                    CommonUtils.getErrorMessage(-1), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                return false;
                            }

                            @Override
                            public boolean onError(String response) {
                                postTask(new CommonUtils.Callback() {
                                    @Override
                                    public void onResult() {
                                        Toast.makeText(ResetPwdAct.this,
                                                CommonUtils.getErrorMessage(-1), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return false;
                            }

                            @Override
                            public boolean onStreamReceived(InputStream response, int length) {
                                return false;
                            }
                        });
                        retReady.start();
                        break;
                    // Clearing the field fires the text watcher, which then hides this delete
                    // icon.
                    case R.id.delete1:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ResetPwdAct.AccountDelete");
                        Analytics.onEvent(ResetPwdAct.this, "ResetPwdAct_AccountDelete");
                        edit1.setText("");
                        break;
                    case R.id.delete3:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.ResetPwdAct.PswDelete");
                        Analytics.onEvent(ResetPwdAct.this, "ResetPwdAct_PswDelete");
                        edit3.setText("");
                        break;
                }
            }
        };
        // These are the four views that share the id-based listener above.
        authCodeBtn.setOnClickListener(listener);
        resetPwd.setOnClickListener(listener);
        findViewById(R.id.delete1).setOnClickListener(listener);
        findViewById(R.id.delete3).setOnClickListener(listener);

        // Resumes the countdown if AuthCodeHelper still reports cooldown time, so reopening the
        // screen soon after a request keeps the button disabled for the rest of it.
        long remaining = AuthCodeHelper.remainingCooldown();
        if (remaining > 0) {
            startCountdown(remaining);
        }
    }

    /**
     * Logs out on a new thread. It removes the current account and its key, turns off picture sync
     * and reminders, and turns off cloud sync. It then releases user data and resets the account,
     * either at once or after a running sync reports it has finished. Both paths end in
     * resetAccountState.
     */
    private void clearLocalAccount() {
        Thread clearThread = new Thread() {

            @Override
            public void run() {
                // Read into a final local before the key is removed below, so the sync callback
                // later resets the same account even though the preference is gone by then.
                final String lastAccount = PreferenceStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1");
                AccountMngAct.removeAccount(lastAccount);
                PreferenceStore.getInstance().remove("SETTING_KEY_CUR_ACCOUNT");
                PictureSyncService.setSyncEnabled(false);
                SyncManager.getInstance().setPictureSyncAllowed(false);
                ReminderService.setReady(false);
                if (SyncManager.getInstance().isSyncRunning()) {
                    // The callback is registered before cancelSync, so releasing user data and
                    // resetting the account wait for onSyncFinished and do not run while sync is
                    // still active.
                    SyncManager.getInstance().setSyncCallback(new SyncManager.SyncCallback() {
                        @Override
                        public void onSyncFinished(boolean isSuccess, int SyncResult) {
                            AppMain.getInstance().releaseUserData();
                            AccountSyncManager.resetAccount(lastAccount);
                            resetAccountState();
                        }
                    });
                    CloudSyncService.setSyncEnabled(false);
                    SyncManager.getInstance().cancelSync();
                } else {
                    // Cloud sync is disabled on this path too, before user data is released, as in
                    // the running-sync path.
                    CloudSyncService.setSyncEnabled(false);
                    AppMain.getInstance().releaseUserData();
                    AccountSyncManager.resetAccount(lastAccount);
                    resetAccountState();
                }
                super.run();
            }
        };
        clearThread.start();
    }

    /**
     * Picks a new current baby from any remaining user data. It restores that baby's stored role,
     * re-enables reminders and flags the account as invalid. Finally it posts a task that sets
     * sRestartPending and finishes the screen.
     */
    private void resetAccountState() {
        PreferenceStore store = PreferenceStore.getInstance();

        // Starts with an empty list so the size check below works when there is no user data. The
        // null check still guards the case where getBabies returns null.
        List<CommonUtils.Baby> babies = new ArrayList<CommonUtils.Baby>();
        if (AppMain.getInstance().hasUserData())
            babies = AppMain.getInstance().getUserData().getBabies();

        // With babies [A, B] the current id becomes A's id. With none it becomes "-1", which later
        // blocks the role lookup.
        String newBabyId = babies != null && babies.size() > 0 ? babies.get(0).id : "-1";
        store.putString("CURRENT_BABY_ID", newBabyId);
        if (!newBabyId.equals("-1") && AppMain.getInstance().hasUserData()) {
            // The role is read from the baby's role preference key, with "Mother" as the fallback.
            // It is applied only for a real baby id while user data still exists.
            String role = store.getString(store.getBabyRoleTypeKey(newBabyId), "Mother");
            AppMain.getInstance().getUserData().setRole(role);
        }

        // Reminders are turned back on here after clearLocalAccount set them off at the start of
        // the logout.
        ReminderService.setReady(true);
        store.putBoolean("accountInvalid", true);
        // This code runs on the clearing thread or inside the sync callback, so setting
        // sRestartPending and calling finish go through postTask.
        postTask(new CommonUtils.Callback() {

            @Override
            public void onResult() {
                sRestartPending = true;
                finish();
            }
        });
    }

    /**
     * The button corner radius in dp, converted to pixels in initViews before it fills the radius
     * array.
     */
    private static final int BUTTON_ROUND_RADIUS = 4;
}
