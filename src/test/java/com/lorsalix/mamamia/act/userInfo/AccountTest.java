/*
 * Robolectric tests that drive the account screens end to end against a CloudServer started for
 * each test in a temporary folder, and check the prefs, the current-user statics, the database and
 * the server that result. Screens are opened through next(), which records which screen waits for
 * a result. back() closes such a screen and delivers its result code and intent to the waiting
 * screen between a pause and a resume. setUp must run before any helper: it clears the current
 * user and starts the server. tearDown closes the screens still open, stops both sync services
 * from running further rounds and waits for them before releasing user data. The static
 * servicesStarted flag is shared across tests, so the sync services are created at most once per
 * JVM.
 */
package com.lorsalix.mamamia.act.userInfo;

import static com.lorsalix.mamamia.Launcher.api;
import static com.lorsalix.mamamia.Launcher.await;
import static com.lorsalix.mamamia.Launcher.db;
import static com.lorsalix.mamamia.Launcher.idle;
import static com.lorsalix.mamamia.Launcher.menuEntry;
import static com.lorsalix.mamamia.Launcher.type;
import static com.lorsalix.mamamia.Launcher.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Database;
import com.lorsalix.mamamia.Launcher;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.broadcast.ConnectivityReceiver;
import com.lorsalix.mamamia.server.CloudServer;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.sync.MergeInfoManager;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.util.AuthCodeHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Native graphics, so pictures are really decoded and drawn as on a device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    /**
     * Two distinct phone numbers give two server accounts; both are registered with the same PWD.
     */
    private static final String PHONE = "13800000001", OTHER = "13800000002", PWD = "secret1";

    /** The sync services' threads never end, so each is created once per test JVM. */
    private static boolean servicesStarted;

    /**
     * A new folder per test holds the server's storage, so accounts registered in one test do not
     * exist in the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started in setUp and stopped in tearDown; null only when setUp failed before the assignment.
     */
    private CloudServer server;
    /** screen -> {the screen that started it for a result, the request} */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    /**
     * Every screen opened through start() or next(), so tearDown can close whichever ones are
     * still alive.
     */
    private final List<Activity> opened = new ArrayList<>();

    /**
     * serveBinds runs first, before any screen or service is built in the test.
     */
    @Before
    public void setUp() throws Exception {
        Launcher.serveBinds();
        // These are statics and outlive a test in the same JVM, so each test begins with no
        // signed-in user.
        MamaMiaCommon.currentUserId = MamaMiaCommon.currentUserName = MamaMiaCommon.currentUserDir = null;
        // Paired with unwatchConsole in tearDown; register() resets Launcher.printed before it
        // asks for a code.
        Launcher.watchConsole();
        // The server listens on the app's own SERVER_PORT, so the app's requests reach this
        // in-process server.
        server = CloudServer.start(tmp.newFolder("cloud"), MamaMiaCommon.SERVER_PORT, CloudServer.DEFAULT_UDP_PORT);
    }

    /**
     * Order matters: the sync flags go off and both rounds are awaited before the pending flag is
     * cleared and user data is released, so no round is still in progress at the release.
     */
    @After
    public void tearDown() throws Exception {
        // Screens already closed by back() are skipped through isDestroyed.
        for (Activity screen : opened)
            if (!screen.isDestroyed())
                Launcher.close(screen);
        CloudSyncService.setSyncEnabled(false);
        PictureSyncService.setSyncEnabled(false);
        await("sync rounds end", new Callable<Boolean>() {
            public Boolean call() {
                return !SyncManager.getInstance().isSyncRunning() && !SyncManager.getInstance().isPictureSyncRunning();
            }
        });
        CloudSyncService.setSyncPending(false);
        AppMain.getInstance().releaseUserData();
        if (server != null)
            server.stop();
        Launcher.unwatchConsole();
    }

    /*------------------------------------------------- helpers */

    private static void awaitFinish(final Activity activity) throws Exception {
        // Polls until isFinishing turns true; the class name in the message identifies which
        // screen never finished.
        await(activity.getClass().getSimpleName() + " finishes", new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private MainAct start() throws Exception {
        MainAct main = Launcher.startMain();
        opened.add(main);
        return main;
    }

    /** Opens the screen the activity started last, remembering who waits for its result. */
    private Activity next(Activity from) throws Exception {
        // getNextStartedActivity consumes the plain started intent, while the for-result queue is
        // only peeked at here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        ShadowActivity.IntentForResult request = shadowOf(from).peekNextStartedActivityForResult();
        Activity screen = Launcher.open(intent);
        opened.add(screen);
        // The caller is recorded only when the latest for-result request targets the same
        // component, and only then is that request consumed. A screen opened without a result
        // request has no entry, so back() cannot be used on it.
        if (request != null && request.intent.getComponent().equals(intent.getComponent()))
            callers.put(screen, new Object[]{from, shadowOf(from).getNextStartedActivityForResult().intent});
        // Lets queued main-looper work from the new screen's start run before the test touches its
        // views.
        idle();
        return screen;
    }

    /** Hands a finished screen's result to the screen that started it. */
    private void back(Activity screen) {
        // Precondition: the screen was opened through next() with a result request; otherwise
        // caller is null.
        Object[] caller = callers.remove(screen);
        Activity from = (Activity) caller[0];
        Launcher.close(screen);
        // Pausing, delivering the result and resuming follows the order in which a device calls
        // onActivityResult on the waiting screen.
        new Instrumentation().callActivityOnPause(from);
        shadowOf(from).receiveResult((Intent) caller[1], shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        new Instrumentation().callActivityOnResume(from);
        idle();
    }

    /**
     * Clicks the drawer entry with that caption and opens whatever MainAct started in response.
     */
    private Activity menu(MainAct main, int caption) throws Exception {
        menuEntry(main, caption).performClick();
        return next(main);
    }

    /** An account made on another device. */
    private void register(String phone, String pwd) throws Exception {
        // The printed output is cleared just before the code request, so the smsCode lookup that
        // follows starts from this request's output.
        Launcher.printed.reset();
        api("getauthenticationcode", "{\"phoneno\":\"" + phone + "\"}", null);
        // The test goes no further unless the server returns code 1000 for the registration.
        assertEquals(1000, api("register", "{\"phoneno\":\"" + phone + "\",\"code\":\"" + Launcher.smsCode(phone)
                + "\",\"pwd\":\"" + pwd + "\"}", null).getInt("code"));
    }

    private static String token(String account) {
        // "-1" is returned when no token is stored for the account; the key is derived from the
        // account name.
        return PreferenceStore.getInstance().getString(PreferenceStore.getTokenKey(account), "-1");
    }

    private static int login(String phone, String pwd) throws Exception {
        // A direct server call, bypassing the UI; it returns the server's code so callers can
        // compare old and new passwords.
        return api("login", "{\"account\":\"" + phone + "\",\"pwd\":\"" + pwd + "\",\"type\":1}", null).getInt("code");
    }

    /** Signs in on the sign-in screen; returns the screen, finished when it succeeded. */
    private static Activity signIn(Activity login, String phone, String pwd) throws Exception {
        type(login, R.id.edit1, phone);
        type(login, R.id.edit2, pwd);
        // Clearing earlier toasts means a later non-null latest toast was shown after this click,
        // which the refusal wait in the tests depends on.
        ShadowToast.reset();
        login.findViewById(R.id.logIn).performClick();
        // The same screen comes back so the caller can either await its finish or assert it stayed
        // open.
        return login;
    }

    /** Starts the app and signs in through the drawer; returns MainAct. */
    private MainAct signedIn(String phone) throws Exception {
        // The sign-in screen is finished and its result is handed back to MainAct before MainAct
        // is returned.
        MainAct main = start();
        Activity login = signIn(menu(main, R.string.account_sign_in), phone, PWD);
        awaitFinish(login);
        back(login);
        return main;
    }

    /** The saved-accounts row of the account. */
    private static View row(ListView list, String account) {
        // Rows are matched by accountKey, and getView is called with a null convertView, so the
        // returned view is a fresh row whose click listeners can be fired directly.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((AccountMngAct.AccountItem) list.getAdapter().getItem(i)).accountKey.equals(account))
                return list.getAdapter().getView(i, null, list);
        // Fails the test when no saved account with that key is listed.
        throw new AssertionError("no row for " + account);
    }

    private static void startSyncServices() {
        // The services' threads never end, so a second create in the same JVM is avoided through
        // the static flag.
        if (!servicesStarted) {
            Robolectric.buildService(CloudSyncService.class).create();
            Robolectric.buildService(PictureSyncService.class).create();
            servicesStarted = true;
        }
    }

    /** The request the screen made last to another app for a result (the gallery, the crop app). */
    private static Intent request(Activity screen) {
        // The plain started-activity entry is discarded first; the for-result queue is read
        // separately.
        shadowOf(screen).getNextStartedActivity();
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    private static void clickDialogItem(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first ListView in the latest dialog's window holds the choices; performItemClick
        // passes position as both the position and the id.
        ListView list = views(dialog.getWindow().getDecorView(), ListView.class).get(0);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /*------------------------------------------------- jobs */

    @Test
    public void signUpWithTheIssuedCodeSignsInAndMovesTheGuestData() throws Exception {
        // A guest record is inserted under the current baby before any account exists; finding r1
        // at the end shows that sign-up kept the guest data.
        MainAct main = start();
        String baby = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
        db().insertRecord(new CommonUtils.Record(baby, "r1", CommonUtils.RecordType.RECORD_DIAPER, 1000, 0));

        Activity login = menu(main, R.string.account_sign_in);
        login.findViewById(R.id.signUp).performClick();
        Activity signUp = next(login);
        type(signUp, R.id.edit1, PHONE);
        // Asking for a code starts the resend cooldown, checked below while it is still running.
        signUp.findViewById(R.id.auth_code_btn).performClick();
        type(signUp, R.id.edit3, Launcher.smsCode(PHONE));
        assertTrue(AuthCodeHelper.remainingCooldown() > 0);
        type(signUp, R.id.edit2, PWD);
        signUp.findViewById(R.id.signUp).performClick();
        awaitFinish(signUp);
        back(signUp);
        awaitFinish(login);
        back(login);

        // Both the stored current account and the in-memory current user must name the new phone.
        assertEquals(PHONE, PreferenceStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1"));
        assertEquals(PHONE, MamaMiaCommon.currentUserId);
        // The stored token must work against the server for this account's localId, which shows
        // that sign-in saved a usable token.
        assertEquals(1000, api("getuserdetailinfobyid?userid=" + AccountMngAct.loadAccountInfo(PHONE).localId, null, token(PHONE)).getInt("code"));
        assertNotNull(db().getRecord("r1"));
    }

    @Test
    public void signInWithPhoneAndPasswordRefusesAWrongOneAndThirdPartyReachesItsErrorPath() throws Exception {
        register(PHONE, PWD);
        MainAct main = start();
        Activity login = menu(main, R.string.account_sign_in);

        // The third-party button is expected to show a toast containing "not available" rather
        // than open another screen.
        login.findViewById(R.id.thirdAuth_wechat).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not available"));
        signIn(login, PHONE, "wrong12");
        await("refusal", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The toast text must equal the app's message for error 4003, and the screen must stay
        // open for another try.
        assertEquals(CommonUtils.getErrorMessage(4003), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        awaitFinish(signIn(login, PHONE, PWD));
        back(login);
        assertEquals(PHONE, MamaMiaCommon.currentUserId);
        assertEquals(1000, api("getuserdetailinfobyid?userid=" + AccountMngAct.loadAccountInfo(PHONE).localId, null, token(PHONE)).getInt("code"));
        // A successful sign-in must have started both sync services on the application.
        List<String> services = new ArrayList<>();
        for (Intent service : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            services.add(service.getComponent().getClassName());
        assertTrue(services.contains(CloudSyncService.class.getName()));
        assertTrue(services.contains(PictureSyncService.class.getName()));
    }

    @Test
    public void resetByCodeThenSignInWithTheNewPassword() throws Exception {
        register(PHONE, PWD);
        MainAct main = start();
        Activity login = menu(main, R.string.account_sign_in);
        login.findViewById(R.id.forgetPsw).performClick();
        // Item 0 of the forgotten-password dialog leads to the code-based reset screen opened
        // next.
        clickDialogItem(0);
        Activity reset = next(login);
        type(reset, R.id.edit1, PHONE);
        // Cleared again before the reset code is requested, so smsCode comes from this request and
        // not from registration.
        Launcher.printed.reset();
        reset.findViewById(R.id.auth_code_btn).performClick();
        type(reset, R.id.edit2, Launcher.smsCode(PHONE));
        type(reset, R.id.edit3, "newpwd1");
        reset.findViewById(R.id.reset_pwd).performClick();
        awaitFinish(reset);

        // Asked of the server directly: the old password now fails with 4003.
        assertEquals(4003, login(PHONE, PWD));
        awaitFinish(signIn(login, PHONE, "newpwd1"));
        assertEquals(PHONE, MamaMiaCommon.currentUserId);
    }

    /** Signing in again and keeping the account's data here: a remembered baby that is gone is not taken. */
    @Test
    public void signInKeepingTheAccountsDataSkipsARememberedBabyThatIsGone() throws Exception {
        register(PHONE, PWD);
        MainAct main = start();
        // This record goes into the guest database, since no one is signed in yet.
        db().insertRecord(new CommonUtils.Record(PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1"), "r1", CommonUtils.RecordType.RECORD_DIAPER, 1000, 0));
        Activity login = signIn(menu(main, R.string.account_sign_in), PHONE, PWD);
        awaitFinish(login);
        back(login);
        // the account is deleted from the saved ones; its data stays on the device
        Activity mng = menu(main, R.string.settings_account_mng);
        // Long-clicking the row and choosing item 0 deletes it from the saved accounts, after
        // which the management screen finishes.
        row((ListView) mng.findViewById(R.id.listView), PHONE).performLongClick();
        clickDialogItem(0);
        awaitFinish(mng);
        back(mng);
        // r2 is added after the deletion, under whichever baby is current at that point.
        db().insertRecord(new CommonUtils.Record(PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1"), "r2", CommonUtils.RecordType.RECORD_DIAPER, 2000, 0));
        // The remembered baby for the account is set to an id that matches no baby in the
        // database.
        PreferenceStore.getInstance().putString(AccountMngAct.lastBabyKey(PHONE), "gone");

        login = signIn(menu(main, R.string.account_sign_in), PHONE, PWD);
        // Signing in again with data on the device offers a choice; the wait is for a dialog that
        // has a "no" button.
        await("the choice to move the data", new Callable<Boolean>() {
            public Boolean call() {
                Dialog ask = ShadowDialog.getLatestDialog();
                return ask != null && ask.isShowing() && ask.findViewById(R.id.dialog_normal_no) != null;
            }
        });
        // Answering "no" keeps the account's data on the device rather than moving the current
        // data in.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_no).performClick();
        awaitFinish(login);
        String baby = PreferenceStore.getInstance().getString("CURRENT_BABY_ID", "-1");
        // The current baby after sign-in must exist in the database, so the "gone" id was not
        // taken.
        assertNotNull("current baby " + baby, db().getBaby(baby));
    }

    /** The avatar chosen from the album is kept: Account info shows it again and leads on to Change password. */
    @Test
    public void changePasswordWhileSignedIn() throws Exception {
        register(PHONE, PWD);
        MainAct main = signedIn(PHONE);
        final String oldToken = token(PHONE);
        Activity info = menu(main, R.string.account_info);
        // Tapping the avatar opens a source dialog; item 1 is the album.
        info.findViewById(R.id.press_bg).performClick();
        idle();
        clickDialogItem(1);   // choose from the album
        File picture = Launcher.image(new File(info.getExternalCacheDir(), "gallery/a.jpg"));
        // The gallery's answer is a file Uri for a picture written by the test.
        shadowOf(info).receiveResult(request(info), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = request(info);
        // The crop request wraps an inner intent whose EXTRA_OUTPUT names where the cropped
        // picture is expected.
        Uri cropped = crop.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Launcher.image(new File(cropped.getPath()));   // the crop app writes the picture
        // The crop result carries no data; the screen reads the file at the output Uri.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
        assertTrue(info.findViewById(R.id.icon).getBackground() instanceof BitmapDrawable);
        // rightLayout saves and closes Account info; the reopened screen must show the avatar
        // again.
        info.findViewById(R.id.rightLayout).performClick();
        awaitFinish(info);

        info = menu(main, R.string.account_info);
        assertTrue(info.findViewById(R.id.icon).getBackground() instanceof BitmapDrawable);
        info.findViewById(R.id.changeLayout).performClick();
        Activity change = next(info);
        // The change-password screen opens with the signed-in account filled in.
        assertEquals(PHONE, ((EditText) change.findViewById(R.id.edit1)).getText().toString());
        type(change, R.id.edit2, PWD);
        type(change, R.id.edit3, "newpwd1");
        change.findViewById(R.id.change_pwd).performClick();
        awaitFinish(change);

        // The server accepts the new password directly.
        assertEquals(1000, login(PHONE, "newpwd1"));
        // The sign-in before the change may store its token late, so wait for a token the server accepts.
        await("a new token", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !token(PHONE).equals(oldToken) && api("getuserdetailinfobyid?userid="
                        + AccountMngAct.loadAccountInfo(PHONE).localId, null, token(PHONE)).getInt("code") == 1000;
            }
        });
    }

    @Test
    public void savedAccountsSwitchDropInvalidDeleteAndAddAnother() throws Exception {
        startSyncServices();
        register(PHONE, PWD);
        register(OTHER, PWD);
        MainAct main = signedIn(PHONE);

        Activity mng = menu(main, R.string.settings_account_mng);
        // The action button adds another account: after OTHER signs in, the management screen
        // finishes too.
        mng.findViewById(R.id.action).performClick();
        Activity login = next(mng);
        awaitFinish(signIn(login, OTHER, PWD));
        back(login);
        assertTrue(mng.isFinishing());
        back(mng);
        assertEquals(OTHER, MamaMiaCommon.currentUserId);

        mng = menu(main, R.string.settings_account_mng);
        final ListView list = (ListView) mng.findViewById(R.id.listView);
        // Both signed-in accounts are now listed.
        assertEquals(2, list.getAdapter().getCount());
        row(list, PHONE).performClick();   // the token holds; the switch ends with a sync round
        final Activity switching = mng;
        await("the switch", new Callable<Boolean>() {
            public Boolean call() {
                // The pending flag is set on every poll so that a sync round keeps being requested
                // while the switch completes.
                CloudSyncService.setSyncPending(true);
                return switching.isFinishing();
            }
        });
        back(mng);
        assertEquals(PHONE, PreferenceStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1"));
        assertEquals(PHONE, MamaMiaCommon.currentUserId);

        PreferenceStore.getInstance().putString(PreferenceStore.getTokenKey(OTHER), "stale");
        mng = menu(main, R.string.settings_account_mng);
        final ListView accounts = (ListView) mng.findViewById(R.id.listView);
        row(accounts, OTHER).performClick();   // 4014 drops it
        await("the stale account dropped", new Callable<Boolean>() {
            public Boolean call() {
                return accounts.getAdapter().getCount() == 1;
            }
        });
        // The dropped account is also removed from the stored accounts set.
        assertFalse(PreferenceStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET", null).contains(OTHER));

        // Deleting the current account leaves no current account and no current user.
        row(accounts, PHONE).performLongClick();
        clickDialogItem(0);
        awaitFinish(mng);
        assertEquals("-1", PreferenceStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1"));
        assertNull(MamaMiaCommon.currentUserId);
    }

    @Test
    public void profileSavedWithModifyUserInfoAndReadBack() throws Exception {
        register(PHONE, PWD);
        MainAct main = signedIn(PHONE);
        Activity info = menu(main, R.string.account_info);
        // The nickname and the radioII choice are saved with rightLayout and then read back from
        // the server.
        type(info, R.id.nickNameEdit, "Mia's mum");
        info.findViewById(R.id.radioII).performClick();
        info.findViewById(R.id.rightLayout).performClick();
        awaitFinish(info);

        JSONObject profile = api("getuserdetailinfobyid?userid=" + AccountMngAct.loadAccountInfo(PHONE).localId, null, token(PHONE));
        assertEquals("Mia's mum", profile.getString("name"));
        // The gender entry is the second element of specialkey and must be exactly key gender with
        // value 1.
        assertEquals("{\"key\":\"gender\",\"value\":1}", profile.getJSONArray("specialkey").getJSONObject(1).toString());

        // another device knows only the account: the screen reads the profile from the server
        CommonUtils.Person person = AccountMngAct.loadAccountInfo(PHONE);
        // Local values that differ from the server's are written so that the reopened screen must
        // fetch the profile to show the saved nickname.
        person.nickname = PHONE;
        person.gender = CommonUtils.Gender.MALE;
        AccountMngAct.saveAccountInfo(person);
        final Activity again = menu(main, R.string.account_info);
        await("the profile read back", new Callable<Boolean>() {
            public Boolean call() {
                return ((EditText) again.findViewById(R.id.nickNameEdit)).getText().toString().equals("Mia's mum");
            }
        });
        // Reading back also rewrote the local copy: value 1 from the server ends up as FEMALE.
        assertEquals(CommonUtils.Gender.FEMALE, AccountMngAct.loadAccountInfo(PHONE).gender);
    }

    @Test
    public void anInvalidAccountStopsSyncReleasesDataAndOpensSignIn() throws Exception {
        startSyncServices();
        register(PHONE, PWD);
        final MainAct main = signedIn(PHONE);
        // Replacing the signed-in account's token makes its next server request fail.
        PreferenceStore.getInstance().putString(PreferenceStore.getTokenKey(PHONE), "stale");
        final Intent[] shown = {null};
        await("the sign-in screen", new Callable<Boolean>() {
            public Boolean call() {
                // The pending flag is set on every poll until MainAct starts a screen.
                CloudSyncService.setSyncPending(true);   // a request made during a round is dropped
                shown[0] = shadowOf(main).getNextStartedActivity();
                return shown[0] != null;
            }
        });
        assertEquals(AccountLogInAct.class.getName(), shown[0].getComponent().getClassName());
        // The sign-in screen is opened with accountValid set to 1.
        assertEquals(1, shown[0].getIntExtra("accountValid", -1));
        assertEquals("-1", PreferenceStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1"));
        assertNull(MamaMiaCommon.currentUserId);
        // Picture sync is switched off and the database in use is the guest one under
        // guest/user.db.
        assertFalse(PictureSyncService.isSyncEnabled());
        assertTrue(db().getPath().endsWith("guest/user.db"));
    }

    @Test
    public void recordAndPhotoAddedOnOneDeviceReachASecondDevice() throws Exception {
        startSyncServices();
        register(PHONE, PWD);
        signedIn(PHONE);
        final Database first = db();
        first.saveBaby(new CommonUtils.Baby("b1", "Mia", null, CommonUtils.Gender.FEMALE, CommonUtils.BloodType.A, 0L, ""));
        File photo = new File(MamaMiaCommon.babyPhotoDir, "p1.jpg");
        OutputStream out = new FileOutputStream(photo);
        // The photo content is a few plain bytes; only the file's name and transfer are checked.
        out.write("jpeg".getBytes("UTF-8"));
        out.close();
        CommonUtils.Record record = new CommonUtils.Record("b1", "r1", CommonUtils.RecordType.RECORD_SLEEP, 1000, 2000);
        // The attachment is stored with -1L, alongside the record that references the photo.
        record.photoAttachments.put(new CommonUtils.Attachment(photo.getPath()), -1L);
        first.insertRecord(record);
        // the photo and the records go up in rounds of their own services
        await("the photo and the record uploaded", new Callable<Boolean>() {
            public Boolean call() {
                CloudSyncService.setSyncPending(true);
                // Done when the photo's name is among the synced pictures and no records wait to
                // be merged.
                return db().getSyncedPictureNames().contains("p1.jpg") && MergeInfoManager.getInstance().getRecordCount(first) == 0;
            }
        });
        assertEquals(0, MergeInfoManager.getInstance().getRecordCount(first));

        // the second device: an empty database and photo folder of the same account
        AppMain.getInstance().releaseUserData();
        MamaMiaCommon.currentUserDir = MamaMiaCommon.appDir + "device2/";
        MamaMiaCommon.babyPhotoDir = MamaMiaCommon.appDir + "device2/Photos/";
        final Database second = db();
        await("the photo downloaded", new Callable<Boolean>() {
            public Boolean call() {
                CloudSyncService.setSyncPending(true);
                return new File(MamaMiaCommon.babyPhotoDir, "p1.jpg").exists();
            }
        });
        // Once the photo has arrived, record r1 must also be present in the second database.
        assertNotNull(second.getRecord("r1"));
    }

    @Test
    public void connectivityGatesTheSync() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The receiver is called directly after the shadow's active network is changed, so no
        // broadcast delivery is involved.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With no connection, deletePictures on an empty list returns false; after the connected
        // state is reported it returns true.
        assertFalse(SyncManager.getInstance().deletePictures(new ArrayList<String>()));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new ConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(SyncManager.getInstance().deletePictures(new ArrayList<String>()));
    }
}
