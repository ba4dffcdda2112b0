/*
 * Robolectric tests that drive MainAct's drawer into the settings and information screens and
 * check what each one stores, starts or shows. Every test begins from a fresh MainAct built in
 * setUp, after the resource locale is reset and Launcher.serveBinds has run. The helpers click a
 * drawer entry, check which activity the started intent names, open that activity through Launcher
 * and lay it out so that list rows and text views exist for lookup. Assertions read stored
 * preferences, started intents and displayed text. The feedback test also runs a local CloudServer
 * and polls until the screen reports that sending finished.
 */
package com.lorsalix.mamamia.act.settings;

import static com.lorsalix.mamamia.Launcher.db;
import static com.lorsalix.mamamia.Launcher.idle;
import static com.lorsalix.mamamia.Launcher.layout;
import static com.lorsalix.mamamia.Launcher.menuEntry;
import static com.lorsalix.mamamia.Launcher.saveBaby;
import static com.lorsalix.mamamia.Launcher.startMain;
import static com.lorsalix.mamamia.Launcher.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Launcher;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.act.authority.ServiceAgrAct;
import com.lorsalix.mamamia.server.CloudServer;
import com.lorsalix.mamamia.util.MeasureUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The settings and information screens, reached from MainAct's drawer */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Replaced whenever a test restarts the main screen, so later menu clicks act on the newest
     * instance.
     */
    private MainAct main;

    @Before
    public void setUp() throws Exception {
        // BaseAct sets the locale on the resources, which outlive one test.
        Configuration reset = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        // Without this reset, a test that switches to Chinese would leave later tests comparing
        // against translated strings.
        reset.locale = Locale.getDefault();
        RuntimeEnvironment.getApplication().getResources().updateConfiguration(reset, null);
        Launcher.serveBinds();
        // Each test gets its own MainAct, so drawer state never carries over between tests.
        main = startMain();
    }

    /** Clicks the drawer entry with the caption and returns what MainAct starts. */
    private Intent menu(int caption) {
        menuEntry(main, caption).performClick();
        // Robolectric returns null when the click started nothing, which is how an entry that only
        // opens a dialog is detected.
        return shadowOf(main).getNextStartedActivity();
    }

    private Activity openMenu(int caption, Class<?> screen) throws Exception {
        Intent intent = menu(caption);
        // Fails here if the entry leads to a different screen; a null intent fails with an
        // exception instead.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Launcher.open(intent);
        // A ListView creates its children only during layout, so row() would find no rows without
        // this step.
        layout(activity);
        return activity;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // The order follows the traversal of Launcher.views, and rows are matched by containment,
        // so the order does not matter to callers.
        for (TextView text : views(view, TextView.class))
            texts.add(text.getText().toString());
        return texts;
    }

    /** The row of the list whose label reads the string. */
    private static View row(Activity activity, int label) {
        // Only children the ListView has created are searched, which are the rows laid out on
        // screen.
        ListView list = (ListView) activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(activity.getString(label)))
                return list.getChildAt(i);
        throw new AssertionError("no row " + activity.getString(label));
    }

    private static void clickSpan(TextView view) {
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
    }

    @Test
    public void weightSwitchedToPoundsShowsSavedWeightInPounds() throws Exception {
        // One saved weight of 10 lets the test show that the saved value is converted, not just
        // relabelled.
        CommonUtils.Baby baby = saveBaby();
        CommonUtils.Record weight = new CommonUtils.Record(baby.id, "w1", CommonUtils.RecordType.RECORD_WEIGHT,
                System.currentTimeMillis(), 0);
        weight.value = 10f;
        db().insertRecord(weight);

        Activity meas = openMenu(R.string.settings_meas, SettingsMeasAct.class);
        // The radioII button in the weight row selects pounds, as the stored LBS code checked
        // below confirms.
        row(meas, R.string.meas_weight).findViewById(R.id.radioII).performClick();
        // Leaving with back is what hands the measureChanged flag to the caller as the activity
        // result.
        meas.onBackPressed();
        assertTrue(shadowOf(meas).getResultIntent().getBooleanExtra("measureChanged", false));
        assertEquals(MeasureUtils.WeightUnit.LBS.getCode(), PreferenceStore.getInstance().getInt("KEY_WEIGHT_MEAS", -1));

        // A new MainAct is started so the list is rebuilt with the new unit; the old instance
        // keeps its old rows.
        main = startMain();
        ViewGroup list = (ViewGroup) main.findViewById(R.id.listView);
        layout(main);
        String shown = texts(list).toString();
        // The saved 10 must read "22 " followed by the pounds label: 10 kg is about 22.05 lb, and
        // a decimal would break the match.
        assertTrue(shown, shown.contains("22 " + MeasureUtils.WeightUnit.LBS.getLabel(main)));
    }

    @Test
    public void chineseChosenRecreatesScreensInChinese() throws Exception {
        // Taken in the starting locale, to prove later that the title really changed.
        String english = main.getString(R.string.settings_meas);
        Activity language = openMenu(R.string.settings_language, SettingsLanguageAct.class);
        row(language, R.string.language_chinese_simplify).performClick();
        // Picking a language finishes the chooser at once, without a back press.
        assertTrue(language.isFinishing());
        assertEquals("zh", PreferenceStore.getInstance().getString("LANGUAGE", null));

        // Pausing and resuming MainAct is what makes it notice the new language and start a new
        // MainAct, caught as the next started activity.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), again.getComponent().getClassName());
        main = (MainAct) Launcher.open(again);
        // The expected Chinese title comes from the app's own resources under a Chinese
        // configuration instead of a literal string.
        Configuration zh = new Configuration(main.getResources().getConfiguration());
        zh.setLocale(Locale.SIMPLIFIED_CHINESE);
        String title = main.createConfigurationContext(zh).getString(R.string.settings_meas);
        // Guards against a missing translation, which would make the final check pass trivially.
        assertNotEquals(english, title);
        Activity meas = openMenu(R.string.settings_meas, SettingsMeasAct.class);
        assertEquals(title, ((TextView) meas.findViewById(R.id.captionTitle)).getText().toString());
    }

    @Test
    public void pickedThemeColoursTheScreens() throws Exception {
        // The theme entry opens a picker dialog rather than an activity, so no intent is started.
        assertEquals(null, menu(R.string.main_menu_theme));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((RadioGroup) picker.findViewById(R.id.themeGroup)).check(R.id.themePink);
        // Idling the main looper runs the work the radio change posted, so the preference is
        // written before it is read.
        idle();
        // The saved value is the style resource id itself, not an index.
        assertEquals(R.style.AppThemePink, PreferenceStore.getInstance().getInt("THEME_ID", -1));

        // Index 0 of ThemeAttrs, read from the pink style, is the colour the screens' caption
        // should use; recycle hands the array back to the framework.
        TypedArray pink = main.obtainStyledAttributes(R.style.AppThemePink, R.styleable.ThemeAttrs);
        int primary = pink.getColor(0, 0);
        pink.recycle();
        Activity about = openMenu(R.string.main_menu_about, SettingAboutAct.class);
        // The About caption is drawn with a ColorDrawable in the theme's colour, so a newly opened
        // screen picks up the saved theme.
        assertEquals(primary, ((ColorDrawable) about.findViewById(R.id.caption).getBackground()).getColor());
    }

    @Test
    public void feedbackIsStoredByTheServerAndCutAtTheLimit() throws Exception {
        // The server writes its stores under this folder, which is where feedback.jsonl is read
        // from below.
        File data = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cloud");
        CloudServer server = CloudServer.start(data, MamaMiaCommon.SERVER_PORT, 0);
        try {
            Activity feedback = openMenu(R.string.settings_contact_us, SettingsFeedbackAct.class);
            EditText edit = (EditText) feedback.findViewById(R.id.editText);
            edit.setText(new String(new char[130]).replace('\0', 'a'));
            // 130 Latin letters keep 120, while 70 Chinese characters keep only 60, so the limit
            // weighs a Chinese character more than a letter.
            assertEquals(120, edit.length());
            edit.setText(new String(new char[70]).replace('\0', '中'));
            assertEquals(60, edit.length());
            edit.setText("It's lovely");
            // Once the box holds text, the send control is shown.
            assertEquals(View.VISIBLE, feedback.findViewById(R.id.layout_feedback_btn).getVisibility());

            feedback.findViewById(R.id.actionLayout).performClick();
            File stored = new File(data, "feedback.jsonl");
            // Polls for up to 250 × 20 ms = 5 s until the action label reads feedback_done; a
            // timeout does not fail here, but the file read below will.
            for (int i = 0; i < 250 && !feedback.getString(R.string.feedback_done)
                    .equals(((TextView) feedback.findViewById(R.id.action)).getText().toString()); i++) {
                Thread.sleep(20);
                // Replies reach the UI through the main looper, so it has to be idled between
                // sleeps.
                idle();
            }
            String line = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
            // The server stores each feedback as a JSON line whose content field holds the typed
            // text.
            assertTrue(line, line.contains("\"content\":\"It's lovely\""));
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.apply));
        } finally {
            // Stopped in finally so the fixed server port is free for later tests, even when an
            // assertion fails.
            server.stop();
        }
    }

    @Test
    public void contactOptionsHandOffToOtherApps() throws Exception {
        Activity feedback = openMenu(R.string.settings_contact_us, SettingsFeedbackAct.class);
        clickSpan((TextView) feedback.findViewById(R.id.qq));
        // The qq link starts an intent whose data uses the mqqopensdkapi scheme.
        assertTrue(shadowOf(feedback).getNextStartedActivity().getData().toString().startsWith("mqqopensdkapi://"));
        clickSpan((TextView) feedback.findViewById(R.id.email));
        // The email link starts a wrapping intent whose EXTRA_INTENT holds the actual send intent.
        Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(feedback.getString(R.string.app_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        clickSpan((TextView) feedback.findViewById(R.id.website));
        Intent web = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://" + feedback.getString(R.string.app_website), web.getDataString());
    }

    @Test
    public void aboutShowsVersionAndOpensAgreementAndDisclaimer() throws Exception {
        Activity about = openMenu(R.string.main_menu_about, SettingAboutAct.class);
        // The version line is the prefix string followed by the installed version name.
        assertEquals(about.getString(R.string.about_version_prefix) + CommonUtils.getVersionName(about),
                ((TextView) about.findViewById(R.id.version)).getText().toString());
        // Each pair is a clickable view id and the title string the text screen must show.
        int[][] entries = {{R.id.agreement, R.string.service_agreement_myBaby}, {R.id.disclaimer, R.string.service_disclaimer}};
        for (int[] entry : entries) {
            about.findViewById(entry[0]).performClick();
            Intent intent = shadowOf(about).getNextStartedActivity();
            assertEquals(ServiceAgrAct.class.getName(), intent.getComponent().getClassName());
            // Both entries open the same ServiceAgrAct; only the title, and so the text shown,
            // differs.
            Activity text = Launcher.open(intent);
            assertEquals(about.getString(entry[1]), ((TextView) text.findViewById(R.id.captionTitle)).getText().toString());
        }
    }

    @Test
    public void refusedStoragePermissionOffersSettingsOrExit() throws Exception {
        // MainAct asks for storage at start-up, and its request code is reused so the handler
        // accepts the reply.
        int request = shadowOf(main).getLastRequestedPermission().requestCode;
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        main.onRequestPermissionsResult(request, storage, denied);
        // The dialog's first child of the button's parent holds the reason text.
        ViewGroup box = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.setting).getParent();
        assertEquals(main.getString(R.string.permission_storage_reason), ((TextView) box.getChildAt(0)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings button opens this app's details page, named by its package URI.
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        // A second refusal shows the dialog again, which tests the exit path.
        main.onRequestPermissionsResult(request, storage, denied);
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        assertTrue(main.isFinishing());
    }
}
