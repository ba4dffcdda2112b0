/*
 * Builds the settings feedback screen: a text box with a live character budget, tappable contact
 * lines, and a submit button that sends the text to a server. The text box's watcher keeps the
 * budget notice current and shows or hides the submit layout. Tapping the action layout adds a
 * spinner and starts a background thread that sends the text as an HTTP GET. The thread reports
 * back through postTask, which removes the spinner and either opens a result dialog or shows a
 * toast. onResume and onPause add and remove a keyboard listener, and onDestroy interrupts any
 * running submit.
 */
package com.lorsalix.mamamia.act.settings;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.act.HandlerAct;
import com.lorsalix.mamamia.http.RequestThread;
import com.lorsalix.mamamia.util.KeyboardHelper;
import com.lorsalix.mamamia.util.ThemeDrawables;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.MaterialCircleView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SettingsFeedbackAct extends HandlerAct
{
    /**
     * Set in onResume and removed from the decor view's tree observer in onPause, so each resume
     * adds exactly one listener and each pause takes it off.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * Base query URL; sendFeedback appends "&sql=" and the URL-encoded INSERT statement to it.
     */
    private static final String FEEDBACK_URL = MamaMiaCommon.getServerUrl() + "dbgatequery?db=feedback&resultfmt=html";
    /**
     * The one submit worker; sendFeedback stops and joins any previous one before replacing it,
     * and onDestroy interrupts it.
     */
    private Thread submitThread;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_settings_feedback);

        setupTitleBar();

        setupContent();
    }

    /**
     * Tints the back icon, wires only the left layout to record the back event and finish, hides
     * the right layout, and sets the caption.
     */
    private void setupTitleBar()
    {
        ImageView leftIcon = (ImageView) findViewById(R.id.leftIcon);
        leftIcon.setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));

        View.OnClickListener l = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switch (view.getId()) {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatDb().recordEvent("UI.Click.SettingsFeedbackAct.Back");
                        Analytics.onEvent(SettingsFeedbackAct.this, "SettingsFeedbackAct_Back");
                        finish();
                        break;
                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener(l);

        findViewById(R.id.rightLayout).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.captionTitle)).setText(getResources().getString(R.string.settings_contact_us));
    }

    /**
     * Sets up the text box, three clickable contact lines and the themed submit action, all from
     * resources and the stored theme.
     */
    private void setupContent()
    {
        final String  feedbackNotice = getResources().getString(R.string.feedback_edit_notice);
        // Base budget for the notice; onTextChanged adds half a unit back for each character that
        // matches its character class.
        final int     noticeLen = 60;
        final TextView noticeView = (TextView) findViewById(R.id.notice);
        noticeView.setText(String.format(feedbackNotice, noticeLen));

        final EditText editText = (EditText) findViewById(R.id.editText);
        editText.setBackgroundDrawable(ThemeDrawables.buildThemeShape(false, true, ThemeDrawables.strokeWidth, ThemeDrawables.cornerRadius));
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = editText.getText().toString();
                // Counts the characters matched by the class; "!-_" is a range from '!' to '_', so
                // it also covers digits, uppercase letters and many punctuation marks. Every other
                // character, for example a CJK character, costs a full unit.
                float amount = content.length() - content.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                // Remaining budget = ceil(60 + amount/2 - length). For 10 ASCII letters: amount is
                // 10, so 60 + 5 - 10 gives 55. For 10 CJK characters: amount is 0, so 60 - 10
                // gives 50.
                noticeView.setText(String.format(feedbackNotice, (int) Math.ceil(noticeLen + (amount/2) - content.length())));
                // If the budget goes negative, the last character is dropped. setText fires this
                // watcher again, so trimming repeats one character at a time until the budget is
                // no longer negative. The cursor is then moved to the end.
                if (noticeLen + (amount/2) - content.length() < 0) {
                    content = content.substring(0, content.length() - 1);
                    editText.setText(content);
                    Editable etext = editText.getText();
                    Selection.setSelection(etext, etext.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The submit layout is shown only while there is text, so clearing the box (as the
                // dialog's "more" button does) hides it again.
                if (TextUtils.isEmpty(s)) {
                    findViewById(R.id.layout_feedback_btn).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layout_feedback_btn).setVisibility(View.VISIBLE);
                }
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Records an edit event each time focus is gained; the keyboard listener moves
                // focus away when the keyboard hides, so reopening the editor counts again.
                if (hasFocus) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.SettingsFeedbackAct.Edit");
                    Analytics.onEvent(SettingsFeedbackAct.this, "SettingsFeedbackAct_Edit");
                }
            }
        });

        // QQ群
        TextView ViewQQ = (TextView) findViewById(R.id.qq);

        final String qq = getResources().getString(R.string.app_qq_group);

        // The displayed line is prefix + space + value, and only the value part is made clickable.
        SpannableString mQQSpanStr = new SpannableString(
            getResources().getString(R.string.feedback_contact_qq_prefix) + " " + qq
        );

        ClickableSpan mQQSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View view)
            {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.SettingsFeedbackAct.QQ");
                Analytics.onEvent(SettingsFeedbackAct.this, "SettingsFeedbackAct_QQ");
                // Without a network it only shows a toast. When the network is up and openQqQrScan
                // returns false, a toast is shown and the plain qq value is copied to the
                // clipboard instead.
                if (!RequestThread.isNetworkAvailable(SettingsFeedbackAct.this)) {
                    Toast.makeText(SettingsFeedbackAct.this,
                            getString(R.string.feedback_internet_exception),
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (!MamaMiaCommon.openQqQrScan(SettingsFeedbackAct.this, "_XiEI9QrgSlLJIkPq5_HcRcKiGL32qQP")) {
                        Toast.makeText(SettingsFeedbackAct.this, getResources().getString(R.string.feedback_contact_copied), Toast.LENGTH_SHORT).show();
                        view.invalidate();
                        ClipboardManager cmb = (ClipboardManager) SettingsFeedbackAct.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setPrimaryClip(ClipData.newPlainText("contact", qq));
                    }
                }
            }
        };

        // The span bounds come from the first indexOf(qq) in the joined string, so they cover the
        // value only as long as the prefix does not itself contain that text.
        mQQSpanStr.setSpan(mQQSpan, mQQSpanStr.toString().indexOf(qq), mQQSpanStr.toString().indexOf(qq) + qq.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ViewQQ.setText(mQQSpanStr);
        // LinkMovementMethod is what makes the ClickableSpan receive taps; without it the span is
        // drawn but never clicked.
        ViewQQ.setMovementMethod(LinkMovementMethod.getInstance());

        // 反馈邮箱
        TextView ViewEmail = (TextView) findViewById(R.id.email);

        final String email = getResources().getString(R.string.app_email);
        SpannableString mSpanStr = new SpannableString(
                getResources().getString(R.string.feedback_contact_email_prefix) + " " + email
        );

        ClickableSpan mSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View view)
            {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.SettingsFeedbackAct.Email");
                Analytics.onEvent(SettingsFeedbackAct.this, "SettingsFeedbackAct_Email");
                sendEmail();
            }
        };

        // Same bounds rule as the qq line: the first occurrence of the email value.
        mSpanStr.setSpan(mSpan, mSpanStr.toString().indexOf(email), mSpanStr.toString().indexOf(email)+email.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ViewEmail.setText(mSpanStr);
        ViewEmail.setMovementMethod(LinkMovementMethod.getInstance());

        TextView ViewWebsite = (TextView) findViewById(R.id.website);

        final String websiteName = getResources().getString(R.string.app_website);
        SpannableString mWebsiteSpanStr = new SpannableString(
                getResources().getString(R.string.feedback_contact_website_prefix) + " " + websiteName
        );

        ClickableSpan mWebsiteSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View view)
            {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.SettingsFeedbackAct.WebSite");
                Analytics.onEvent(SettingsFeedbackAct.this, "SettingsFeedbackAct_WebSite");
                openWebsite();
            }
        };

        mWebsiteSpanStr.setSpan(mWebsiteSpan, mWebsiteSpanStr.toString().indexOf(websiteName), mWebsiteSpanStr.toString().indexOf(websiteName)+websiteName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ViewWebsite.setText(mWebsiteSpanStr);
        ViewWebsite.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView ViewAction = (TextView) findViewById(R.id.action);
        // The stored theme id falls back to AppThemePurple; the colours are read from the
        // ThemeAttrs styleable by index, and each default is 0 when the attribute is absent.
        int themeResId = PreferenceStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray ta = obtainStyledAttributes(themeResId, R.styleable.ThemeAttrs);
        int themeColorLight = ta.getColor(20, 0);
        int themeColorDark  = ta.getColor(21, 0);
        int themeColorText  = ta.getColor(4, 0);
        final int themePrimaryColor  = ta.getColor(3, 0);
        // The TypedArray is recycled once the four colours are copied into locals, which the click
        // listener below captures.
        ta.recycle();
        // The action gets state-based background and text colours built from the theme colours.
        ViewAction.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(themeColorDark, themeColorLight));
        ViewAction.setTextColor(ThemeDrawables.buildStateColorList(themeColorText, themePrimaryColor));

        final LinearLayout actionLayout = (LinearLayout) findViewById(R.id.actionLayout);
        actionLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Child count acts as the in-flight guard: a spinner added as a second child
                // blocks further submits until a postTask callback removes child 1.
                if (actionLayout.getChildCount() <= 1) {
                    AppMain.getInstance().getStatDb().recordEvent("UI.Click.SettingsFeedbackAct.Commit.Pop");
                    Analytics.onEvent(SettingsFeedbackAct.this, "SettingsFeedbackAct_Commit_Pop");
                    ViewAction.setText(getResources().getString(R.string.feedback_applying));
                    // The spinner is 75% of the layout height, with margins of 12.5% of the action
                    // text height on every side. For a 48px layout it is 36px square.
                    int circleSize = (int) (actionLayout.getHeight() * 0.75f);
                    MaterialCircleView load = new MaterialCircleView(SettingsFeedbackAct.this, themePrimaryColor);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(circleSize, circleSize);
                    int margin = (int) (ViewAction.getHeight() * 0.125f);
                    params.rightMargin = margin;
                    params.leftMargin = margin;
                    params.bottomMargin = margin;
                    params.topMargin = margin;
                    load.setLayoutParams(params);
                    actionLayout.addView(load);

                    EditText editText = (EditText) findViewById(R.id.editText);
                    // The text is read again from the view at click time and passed to
                    // sendFeedback, which sends it as is, with no budget or empty check of its
                    // own.
                    sendFeedback(editText.getText().toString());
                }
            }
        });
    }

    /**
     * 发送邮件
     */
    private void sendEmail()
    {
        //新建一个 Intent.ACTION_SEND的Intent
        Intent email = new Intent(Intent.ACTION_SEND);
            /*设置目的地址 */
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.app_email)});
            /* 这里设置邮件内容类型*/
        email.setType("message/rfc822");
            /*调用系统的邮件系统*/
        startActivity(Intent.createChooser(email, getResources().getString(R.string.feedback_send_mail_chooser)));
    }

    /**
     * 打开官方网站
     */
    private void openWebsite()
    {
        // The scheme is added here because the resource is used without one as display text;
        // Uri.parse then needs a full URL for ACTION_VIEW.
        String url = "http://" + getResources().getString(R.string.app_website);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * 创建一个用户反馈
     *
     * @param content 反馈的信息
     */
    private void sendFeedback(final String content)
    {
        // A previous worker is interrupted and then joined on the calling thread, so the click
        // waits until that thread ends. If the join is interrupted, the old reference is kept and
        // is then overwritten anyway.
        if (submitThread != null) {
            submitThread.interrupt();
            try {
                submitThread.join();
                submitThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The network work runs off the calling thread; every view change is handed to postTask
        // instead of being done here.
        submitThread = new Thread("ActUserAdvice.Feedback::") {
            @Override
            public void run()
            {
                // Thread.run with no Runnable does nothing, so this call has no effect on the
                // request.
                super.run();
                HttpURLConnection conn = null;
                DataInputStream in = null;

                try {
                    // 单引号转义，避免破坏 SQL 字符串
                    String strSQL = String.format("INSERT INTO feedback(app, ver, type, caption, content) VALUES ('%1$s', '%2$s', '%3$s', '%4$s', '%5$s')",
                            getResources().getString(R.string.app_name),
                            CommonUtils.getVersionName(AppMain.getInstance()),
                            "BugReport",
                            "no special",
                            content.replace("'", "''"));

                    // The whole statement is encoded with urlEncode, so spaces become %20 and
                    // slashes stay as "/".
                    strSQL = FEEDBACK_URL + "&sql=" + urlEncode(strSQL, "utf-8");

                    URL url = new URL(strSQL);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Only the connect timeout is set; reading the response uses the connection's
                    // default read timeout.
                    conn.setConnectTimeout(20 * 1000);
                    conn.setUseCaches(false);
                    conn.connect();

                    in = new DataInputStream(conn.getInputStream());

                    BufferedReader bar = new BufferedReader(new InputStreamReader(in));

                    // The response lines are joined with no separators; only whether the result is
                    // empty matters below.
                    String res = "";
                    String line;
                    while ((line = bar.readLine()) != null)
                        res += line;

                    // An empty response runs neither callback, so the spinner and the "applying"
                    // text stay in place.
                    if (!TextUtils.isEmpty(res)) {
                        postTask(new CommonUtils.Callback() {
                            @Override
                            public void onResult()
                            {
                                TextView action = (TextView) findViewById(R.id.action);
                                // The null check on the action view covers the case where the
                                // activity's views are gone by the time the task runs.
                                if (action != null) {
                                    action.setText(getResources().getString(R.string.feedback_done));
                                    LinearLayout actionLayout = (LinearLayout) findViewById(R.id.actionLayout);
                                    // Index 1 is removed only when it is the spinner added by the
                                    // click listener, which also opens the submit guard again.
                                    if (actionLayout.getChildCount() > 1) {
                                        if (actionLayout.getChildAt(1) instanceof MaterialCircleView) {
                                            actionLayout.removeViewAt(1);
                                        }
                                    }
                                    showFeedbackDialog(getResources().getString(R.string.feedback_result_desc));
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    postTask(new CommonUtils.Callback() {
                        @Override
                        public void onResult()
                        {
                            TextView action = (TextView) findViewById(R.id.action);
                            if (action != null) {
                                action.setText(getResources().getString(R.string.ok));
                                LinearLayout actionLayout = (LinearLayout) findViewById(R.id.actionLayout);
                                if (actionLayout.getChildCount() > 1) {
                                    if (actionLayout.getChildAt(1) instanceof MaterialCircleView) {
                                        actionLayout.removeViewAt(1);
                                    }
                                }
                                // The toast uses the application context, so it does not depend on
                                // this activity still being shown.
                                Toast.makeText(AppMain.getInstance(),
                                        getResources().getString(R.string.feedback_internet_exception),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } finally {
                    // The stream is closed before the connection is disconnected; an IOException
                    // from close is logged and disconnect is then skipped.
                    try {
                        if (in != null) {
                            in.close();
                        }

                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        submitThread.start();
    }

    /**
     * Shows a modal dialog with the HTML-formatted result text. "More" clears the text box so the
     * user can write again; "quit" leaves the screen.
     */
    private void showFeedbackDialog(String content)
    {
        final Dialog dialog = new CommonUtils.SafeDialog(this, R.style.NormalDialog);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dialog_feedback_finished, null);

        layout.setBackgroundDrawable(ThemeDrawables.buildThemeShape(false, true, ThemeDrawables.strokeWidth, ThemeDrawables.cornerRadius));

        TextView mTag = (TextView) layout.findViewById(R.id.tag);
        TextView mCancel = (TextView) layout.findViewById(R.id.cancel);
        TextView mApply = (TextView) layout.findViewById(R.id.apply);

        ColorStateList colorList = ThemeDrawables.buildThemeTextColorList(false);
        mTag.setTextColor(colorList);
        mCancel.setTextColor(colorList);
        mApply.setTextColor(colorList);

        // Html.fromHtml renders markup in the result string resource as styled text.
        mTag.setText(Html.fromHtml(content));
        mCancel.setText(getResources().getString(R.string.feedback_quit));
        mApply.setText(getResources().getString(R.string.feedback_more));

        mApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsFeedbackAct.Commit.Pop.ReCommit");
                Analytics.onEvent(SettingsFeedbackAct.this, "SettingsFeedbackAct_Commit_Pop_ReCommit");
                // cancel also fires the cancel listener below, which resets the action text to ok.
                dialog.cancel();
                ((EditText) findViewById(R.id.editText)).setText("");
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.Select.SettingsFeedbackAct.Commit.Pop.Exit");
                Analytics.onEvent(SettingsFeedbackAct.this, "SettingsFeedbackAct_Commit_Pop_Exit");
                dialog.cancel();
                finish();
            }
        });

        // Both buttons close the dialog with cancel, so this listener runs for either choice.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((TextView)findViewById(R.id.action)).setText(getResources().getString(R.string.ok));
            }
        });

        // 屏蔽所有按键，只能通过按钮关闭
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes every key, including back, so the buttons are the only
                // way to close the dialog.
                return true;
            }
        });
        dialog.setContentView(layout, new ViewGroup.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.dialog_normal_width), ViewGroup.LayoutParams.WRAP_CONTENT));
        // Together with the key listener, this means touches outside the dialog do not close it
        // either.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only interrupts the thread; there is no join here, so a request already running can
        // still post its callback after destroy.
        if (submitThread != null) {
            submitThread.interrupt();
        }
    }

    /**
     * Makes form-style URLEncoder output fit a URI: null gives "", and an unknown charset name is
     * thrown as IllegalArgumentException.
     */
    public static String urlEncode(String s, String enc)
    {
        try {
            if (s == null)
                return "";
            else
                return URLEncoder.encode(s, enc).replace(" ", "%20").replace("+", "%20").replace("*", "%2A").replace("%7E", "~").replace("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Failed to encode the URI.", e);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        keyboardListener = KeyboardHelper.addKeyboardListener(getWindow().getDecorView(), new KeyboardHelper.OnKeyboardChangeListener() {
            @Override
            public void onKeyboardChanged(boolean keyboardVisible, int keyboardHeight) {
                // When the keyboard hides, focus moves to the focusV view so the text box loses
                // focus.
                if (!keyboardVisible) {
                    findViewById(R.id.focusV).requestFocus();
                }
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (keyboardListener != null) {
            // API 16 added removeOnGlobalLayoutListener; older versions only have the
            // removeGlobalOnLayoutListener name for the same removal.
            if (Build.VERSION.SDK_INT >= 16) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            } else {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
            }
        }
    }
}
