package com.lorsalix.mamamia.sync;

import android.text.TextUtils;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Database;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.act.userInfo.AccountMngAct;
import com.lorsalix.mamamia.http.RequestThread;

import org.json.JSONObject;
import org.json.JSONStringer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 账号同步: 本地登录/切换/退出账号, 打开账号对应的数据, 把游客数据移入账号
 */
public class AccountSyncManager {

    private static final String TAG = "AccountSyncManager";

    public interface SyncCallback {
        void onFinish();

        void onError();
    }

    /** One slot, used once: a callback fires for the next finished account step only. */
    private static SyncCallback callback;

    public static synchronized void setCallback(SyncCallback cb) {
        callback = cb;
    }

    /**
     * Reading and clearing under one lock makes each callback fire at most once, even if two steps
     * finish together.
     */
    private static synchronized SyncCallback takeCallback() {
        SyncCallback cb = callback;
        callback = null;
        return cb;
    }

    private static void finish(boolean ok) {
        SyncCallback cb = takeCallback();
        if (cb != null) {
            if (ok)
                cb.onFinish();
            else
                cb.onError();
        }
    }

    /**
     * AES key (FileCipher takes its first 16 characters) of the account's cloud files; the same on
     * every device of the account.
     */
    public static String getAccountKey(String userId) {
        // Depends only on userId, so every device of the account derives the same key. Only the
        // first 16 characters of the digest are used.
        return MamaMiaCommon.md5("MamaMiaKey:" + userId).substring(0, 16);
    }

    /**
     * Cloud folder of the account, ends with '/'; null without an account.
     */
    public static String getAccountPrefix(String userId) {
        if (TextUtils.isEmpty(userId))
            return null;
        return MamaMiaCommon.md5(userId) + "/";
    }

    /**
     * Signs the account in locally and opens its data folder. With syncFirst the guest's database
     * becomes the account's; when the account already holds data here, onError lets the user
     * choose (resetLocalData moves the guest's data in anyway).
     */
    public static void syncAccount(String account, String pwdOrToken, boolean syncFirst) {
        // The session opens first so accountDbPath points into this account's folder.
        openSession(account);
        boolean ok = true;
        if (syncFirst) {
            // When the account's database already holds a baby, moveGuestData is skipped and
            // onError fires.
            ok = !hasLocalData(accountDbPath()) && moveGuestData();
        }
        Logger.error(TAG, "syncAccount " + account + " moved=" + syncFirst + " ok=" + ok);
        finish(ok);
    }

    /**
     * Makes the given saved account the current session.
     */
    public static void switchAccount(String key, String cachedCredential) {
        openSession(key);
        finish(true);
    }

    /**
     * Local sign-out: the session falls back to the guest; the account's folder stays for its next
     * sign-in.
     */
    public static void resetAccount(String key) {
        // Signing out an account other than the current one leaves the session as it is, yet still
        // reports success.
        if (key != null && key.equals(MamaMiaCommon.currentUserId)) {
            MamaMiaCommon.currentUserId = null;
            MamaMiaCommon.currentUserName = null;
            MamaMiaCommon.currentUserDir = null;
        }
        finish(true);
    }

    /**
     * Replaces the current account's local database with the guest's data; the next sync applies
     * the cloud patches on top of it and uploads it whole.
     */
    public static void resetLocalData() {
        // User data is released before its files are deleted.
        AppMain.getInstance().releaseUserData();
        String path = accountDbPath();
        // Without a current account nothing is deleted or moved.
        if (path == null)
            return;
        deleteDb(path);
        moveGuestData();
    }

    /**
     * Signs in again with the new password and keeps the token it gets (after a password reset).
     */
    public static void uploadAccount(final String account, final String pwd) {
        new Thread("uploadAccount") {
            @Override
            public void run() {
                try {
                    String json = new JSONStringer().object().key("account").value(account)
                            .key("pwd").value(pwd).key("type").value(1).endObject().toString();
                    // run() rather than start(): the request runs synchronously inside this worker
                    // thread.
                    new RequestThread("login", json, new ResponseAdapter() {
                        @Override
                        public boolean onResponse(String response) {
                            try {
                                JSONObject body = new JSONObject(response);
                                // The stored token is replaced only on code 1000; otherwise the
                                // old one stays.
                                if (body.getInt("code") == 1000)
                                    PreferenceStore.getInstance().putString(
                                            PreferenceStore.getTokenKey(account), body.getString("token"));
                            } catch (Exception e) {
                                Logger.error(TAG, "uploadAccount: " + e.getMessage());
                            }
                            return false;
                        }
                    }).run();
                } catch (Exception e) {
                    Logger.error(TAG, "uploadAccount: " + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Checks the stored token with the server. Returns true when the check FAILED: the server
     * refused the token (4014/4015, pwdErrOut[0] = true) or there is no account. A network error
     * is no failure.
     */
    public static boolean verifyAccount(String userId, String credential, boolean[] pwdErrOut) {
        // Reset first, so a reused array never carries a stale true.
        pwdErrOut[0] = false;
        if (TextUtils.isEmpty(userId))
            return true;
        String token = PreferenceStore.getInstance().getString(PreferenceStore.getTokenKey(userId), "-1");
        TreeMap<String, String> header = new TreeMap<>();
        header.put("ExtC_token", token);
        final int[] code = {0};
        // run() blocks the caller until the request ends, so code[0] is final when it is checked
        // below.
        new RequestThread("getuserdetailinfobyid?userid=" + AccountMngAct.loadAccountInfo(userId).localId,
                null, header, 1, new ResponseAdapter() {
            @Override
            public boolean onResponse(String response) {
                try {
                    code[0] = new JSONObject(response).getInt("code");
                } catch (Exception e) {
                    Logger.error(TAG, "verifyAccount: " + e.getMessage());
                }
                return false;
            }
        }).run();
        // code stays 0 on a network error or an unparseable reply, which counts as passed.
        if (code[0] == 4014 || code[0] == 4015) {
            pwdErrOut[0] = true;
            return true;
        }
        return false;
    }

    /*--------------------------------------------私有---------------------------------------------*/

    private static void openSession(String account) {
        MamaMiaCommon.currentUserId = account;
        MamaMiaCommon.currentUserName = account;
        MamaMiaCommon.currentUserDir = MamaMiaCommon.appDir + "users/" + account + "/";
        new File(MamaMiaCommon.currentUserDir).mkdirs();
        // CloudSync's lock session: the same for every device of the account, so they share the lock
        try {
            FileOutputStream out = new FileOutputStream(new File(AppMain.getInstance().getFilesDir(),
                    MamaMiaCommon.md5(account)));
            // A name-based UUID: the same account always yields the same value.
            out.write(UUID.nameUUIDFromBytes(("MamaMiaLock:" + account).getBytes("UTF-8")).toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            Logger.error(TAG, "openSession: " + e.getMessage());
        }
    }

    private static String accountDbPath() {
        return MamaMiaCommon.currentUserDir == null ? null : MamaMiaCommon.currentUserDir + "user.db";
    }

    private static String guestDbPath() {
        return MamaMiaCommon.appDir + "guest/user.db";
    }

    /**
     * A database file without any baby counts as holding no data.
     */
    private static boolean hasLocalData(String path) {
        if (!new File(path).exists())
            return false;
        Database db = new Database(AppMain.getInstance(), path);
        try {
            return db.getBabyCount() > 0;
        } finally {
            db.close();
        }
    }

    /**
     * The guest's database (its whole history is still in its journal) becomes the account's and
     * is marked for a full upload.
     */
    private static boolean moveGuestData() {
        String path = accountDbPath();
        if (!new File(guestDbPath()).exists())
            return true;
        // Old account files, side files included, go first so none of them pair with the copied
        // database.
        deleteDb(path);
        if (!MamaMiaCommon.copyFile(guestDbPath(), path))
            return false;
        Database db = new Database(AppMain.getInstance(), path);
        db.setFullUploadNeeded(true);
        db.close();
        // The guest database is deleted only after the copy succeeded and the flag was set; a
        // failed copy keeps the guest data.
        deleteDb(guestDbPath());
        return true;
    }

    private static void deleteDb(String path) {
        // SQLite side files; a stale journal or WAL left next to a replaced main file would be
        // applied to it.
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"})
            new File(path + suffix).delete();
    }

    /**
     * Every event is ignored and returns false; subclasses override only what they need.
     */
    private static class ResponseAdapter implements RequestThread.ResponseListener {
        @Override
        public boolean onStreamReceived(InputStream inputStream, int streamLen) {
            return false;
        }

        @Override
        public boolean onResponse(String response) {
            return false;
        }

        @Override
        public boolean onError(String error) {
            return false;
        }
    }
}
