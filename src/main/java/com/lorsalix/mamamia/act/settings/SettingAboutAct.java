/*
 * Builds the About screen of the settings: it shows the app version, opens the service agreement
 * or the disclaimer screen on tap, and turns the lines for a contact group, a support email
 * address and a website into tappable text. Each contact line is built as a prefix resource, two
 * spaces and the value, and only the value part gets a ClickableSpan. Most tap handlers record the
 * event twice, once in the app's stat database and once through Analytics, before acting. The
 * header's back control calls onBackPressed.
 */
package com.lorsalix.mamamia.act.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.act.authority.ServiceAgrAct;
import com.lorsalix.mamamia.http.RequestThread;
import com.lorsalix.mamamia.sync.Analytics;
import com.lorsalix.mamamia.util.ThemeDrawables;

/**
 * The activity keeps no fields of its own; all view setup runs once from onCreate.
 */
public class SettingAboutAct extends BaseAct
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initBackButton and initViews, because both look up views
        // by id.
        setContentView(R.layout.act_setting_about);
        initBackButton();

        initViews();
    }

    private void initViews()
    {
        // The version name is appended directly after the prefix resource, with no separator added
        // here.
        String version = getResources().getString(R.string.about_version_prefix) + CommonUtils.getVersionName(this);
        ((TextView)findViewById(R.id.version)).setText(version);

        TextView agreement = (TextView)findViewById(R.id.agreement);
        TextView disclaimer = (TextView)findViewById(R.id.disclaimer);
        // The agreement and disclaimer listeners differ only in their event names and in the
        // "agree" extra passed to ServiceAgrAct: "service_agreement" for the agreement and "-1"
        // for the disclaimer.
        OnClickListener clickListener = new OnClickListener(){
            @Override
            public void onClick(View v)
            {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.SettingAboutAct.ServiceAgreement");
                Analytics.onEvent(SettingAboutAct.this, "SettingAboutAct_ServiceAgreement");
                Intent intent = new Intent(SettingAboutAct.this, ServiceAgrAct.class);
                intent.putExtra("agree", "service_agreement");
                startActivity(intent);
            }};
        agreement.setOnClickListener(clickListener);
        disclaimer.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v)
            {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.SettingAboutAct.ServiceDisclaimer");
                Analytics.onEvent(SettingAboutAct.this, "SettingAboutAct_ServiceDisclaimer");
                Intent intent = new Intent(SettingAboutAct.this, ServiceAgrAct.class);
                intent.putExtra("agree", "-1");
                startActivity(intent);
            }});

        // Both rows get a state drawable built from the theme's quinary color, so their touch
        // feedback follows the theme.
        agreement.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), 0));
        disclaimer.setBackgroundDrawable(ThemeDrawables.buildStateDrawable(ThemeDrawables.ThemeColors.getQuinaryColor(), 0));
        // These locals are reused by all three contact lines, and each block reassigns them before
        // use.
        String            textQQ;
        SpannableString   spannableString;
        ClickableSpan     clickableSpan;
        TextView          textView;
        int               start;
        int               end;

        textView = (TextView) findViewById(R.id.about_qq);
        // qq is final because the anonymous span reads it later, when it fills the clipboard.
        final String qq  = getResources().getString(R.string.app_qq_group);
        textQQ = getResources().getString(R.string.feedback_contact_qq_prefix) + "  " + qq;
        spannableString = new SpannableString(textQQ);
        clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.SettingAboutAct.ContactQQ");
                Analytics.onEvent(SettingAboutAct.this, "SettingAboutAct_ContactQQ");

                // Without a network the tap only shows a toast, and nothing is opened or copied.
                if (!RequestThread.isNetworkAvailable(SettingAboutAct.this))
                {
                    Toast.makeText(SettingAboutAct.this, getString(R.string.internet_exception),
                                   Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // When QQ cannot be opened, copy the group number to the clipboard instead
                    if (!MamaMiaCommon.openQqQrScan(SettingAboutAct.this,
                                                    "_XiEI9QrgSlLJIkPq5_HcRcKiGL32qQP"))
                    {
                        Toast.makeText(SettingAboutAct.this, getResources().getString(R.string.feedback_contact_copied),
                                       Toast.LENGTH_SHORT).show();
                        widget.invalidate();
                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("contact", qq);
                        clipboardManager.setPrimaryClip(clipData);
                    }
                }
            }
        };
        // start and end both hold the first index of the value, so the span runs from that index
        // to that index plus the value's length. For example, with the prefix "Group:" the text is
        // "Group:  12345", the value begins at 8, and the span covers 8 to 13, which leaves the
        // prefix and the spaces unclickable.
        start = textQQ.indexOf(qq);
        end = textQQ.indexOf(qq);
        spannableString.setSpan(clickableSpan, start, end + qq.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        // A ClickableSpan in a TextView reacts to taps only when LinkMovementMethod is set.
        textView.setMovementMethod(LinkMovementMethod.getInstance());


        textView = (TextView) findViewById(R.id.about_email);
        final String email = getResources().getString(R.string.app_email);
        String textEmail = getResources().getString(R.string.feedback_contact_email_prefix) + "  " + email;
        spannableString = new SpannableString(textEmail);
        clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.SettingAboutAct.ContactEmail");
                Analytics.onEvent(SettingAboutAct.this, "SettingAboutAct_ContactEmail");
                // This call opens the mail chooser for the support address.
                sendEmail();
            }
        };
        // The span range is built the same way as for the group line, so it covers only the
        // address after the prefix.
        start = textEmail.indexOf(email);
        end = textEmail.indexOf(email);
        spannableString.setSpan(clickableSpan, start, end + email.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());


        textView = (TextView) findViewById(R.id.about_website);
        String website = getResources().getString(R.string.app_website);
        String textWebsite = getResources().getString(R.string.feedback_contact_website_prefix) + "  " + website;
        spannableString = new SpannableString(textWebsite);
        // Unlike the other two spans, this one records no stat or Analytics event before acting.
        clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                // This call opens the website in a browser.
                openWebsite();
            }
        };
        // The range covers only the website text after the prefix, as in the two lines above.
        start = textWebsite.indexOf(website);
        end = textWebsite.indexOf(website);
        spannableString.setSpan(clickableSpan, start, end + website.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void sendEmail()
    {
        // ACTION_SEND with the type message/rfc822 is matched by apps that handle email messages.
        // EXTRA_EMAIL takes an array, which here holds only the support address.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.app_email)});
        intent.setType("message/rfc822");
        // The chooser makes the system show the app picker each time instead of going straight to
        // a default app.
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.feedback_send_mail_chooser)));
    }

    private void openWebsite()
    {
        String website = "http://" + getResources().getString(R.string.app_website);
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(Uri.parse(website));
        startActivity(it);
    }

    private void initBackButton()
    {
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createTintedResourceStateDrawable(this, R.drawable.ic_back));
        // The whole leftLayout is the touch target, not just the icon.
        findViewById(R.id.leftLayout).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SettingAboutAct.this.onBackPressed();
                // The events are recorded after onBackPressed has been called, so they still run
                // while the screen is closing.
                AppMain.getInstance().getStatDb().recordEvent("UI.Click.SettingAboutAct.Back");
                Analytics.onEvent(SettingAboutAct.this, "SettingAboutAct_Back");
            }});
    }
}
