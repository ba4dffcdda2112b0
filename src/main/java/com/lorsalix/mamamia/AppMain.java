/*
 * Keeps one process-wide Application instance, sets the shared storage paths in MamaMiaCommon at
 * start-up, and owns lazily created objects: the user database, the usage statistics store and an
 * in-memory bitmap cache. onCreate runs initDirectories before it reads the saved account, because
 * the account's user directory is built from MamaMiaCommon.appDir, which initDirectories sets.
 * getUserData later picks the database path from the same preference and directory, so both must
 * be set before its first call. The synchronized getters and releaseUserData share userData and
 * userDataReleased under this instance's lock.
 */
package com.lorsalix.mamamia;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.lorsalix.mamamia.util.BitmapCache;

import java.io.File;
import java.util.List;

/**
 * 应用入口: 全局实例, 用户数据库, 使用统计与图片缓存
 */
public class AppMain extends Application {

    /** When set, BaseAct reports pages to Analytics */
    public static boolean isDebugMode = false;
    /** First-use time, set by LoadingAct */
    public static long processStartTime;
    /** Screenshot taken by RecordEditAct */
    public static Bitmap launchBitmap;

    /**
     * Assigned by the constructor and again in onCreate; getInstance returns null only before the
     * constructor has run.
     */
    private static AppMain instance;

    /**
     * Open database, or null before the first getUserData and after releaseUserData.
     */
    private Database userData;
    /**
     * True only between releaseUserData and the next getUserData; it starts false, so hasUserData
     * reports true even before any database has been opened.
     */
    private boolean userDataReleased = false;
    private UsageStats statDb;
    private BitmapCache memoryCache;

    public AppMain() {
        // Set here too: static initialisers of other classes ask for it before onCreate
        instance = this;
    }

    public static AppMain getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must come before the account lookup below, which builds currentUserDir from appDir.
        initDirectories();

        PreferenceStore prefs = getPrefs();
        // Uses the saved first-use time, or the current time when the key is absent; that fallback
        // is not written back here.
        MamaMiaCommon.launchTime = String.valueOf(prefs.getLong("firstUseAt", System.currentTimeMillis()));
        String account = prefs.getString("SETTING_KEY_CUR_ACCOUNT", "");
        // An empty account leaves currentUserId and currentUserDir as they were, and getUserData
        // then opens the guest database.
        if (!TextUtils.isEmpty(account)) {
            MamaMiaCommon.currentUserId = account;
            MamaMiaCommon.currentUserDir = MamaMiaCommon.appDir + "users/" + account + "/";
        }
    }

    private void initDirectories() {
        // Falls back to the app's internal files directory when external storage gives no path;
        // every path below hangs off externalRoot.
        File external = Environment.getExternalStorageDirectory();
        if (external == null)
            external = getFilesDir();
        MamaMiaCommon.externalRoot = external.getAbsolutePath() + "/";
        MamaMiaCommon.appDir = MamaMiaCommon.externalRoot + "MamaMia/";
        MamaMiaCommon.libDir = MamaMiaCommon.appDir + "libs/";
        MamaMiaCommon.babyPhotoDir = MamaMiaCommon.appDir + "Photos/";
        MamaMiaCommon.ringtoneDir = MamaMiaCommon.appDir + "Ringtones/";
        MamaMiaCommon.pdfDir = MamaMiaCommon.appDir + "PDF/";

        String fontDir = MamaMiaCommon.appDir + "fonts/";
        MamaMiaCommon.droidFontPath = fontDir + "DroidSansFallbackLegacy.ttf";
        MamaMiaCommon.droidFontTempPath = MamaMiaCommon.droidFontPath + ".temp";
        MamaMiaCommon.huakangFontPath = fontDir + "huakangwawati.ttf";
        MamaMiaCommon.huakangFontTempPath = MamaMiaCommon.huakangFontPath + ".temp";
        MamaMiaCommon.jniPdfiumPath = MamaMiaCommon.libDir + "libjniPdfium.so";
        MamaMiaCommon.modPdfiumPath = MamaMiaCommon.libDir + "libmodpdfium.so";
        MamaMiaCommon.growNormalDbPath = MamaMiaCommon.appDir + "datas/grow_normal.db";
        MamaMiaCommon.growNormalTempPath = MamaMiaCommon.growNormalDbPath + ".temp";

        String[] dirs = {MamaMiaCommon.appDir, MamaMiaCommon.libDir, MamaMiaCommon.babyPhotoDir,
                MamaMiaCommon.ringtoneDir, MamaMiaCommon.pdfDir, fontDir, MamaMiaCommon.appDir + "datas/"};
        // mkdirs also creates missing parents and returns false for a directory that already
        // exists; its result is not checked.
        for (String dir : dirs)
            new File(dir).mkdirs();
    }

    /*--------------------------------------------用户数据---------------------------------------------*/
    /**
     * The database of the signed-in account, or of the guest; opened on first use and again
     * after releaseUserData().
     */
    public synchronized Database getUserData() {
        // Cleared on every call, so hasUserData turns true again even when the database was still
        // open.
        userDataReleased = false;
        if (userData == null) {
            String path;
            String account = getPrefs().getString("SETTING_KEY_CUR_ACCOUNT", "");
            // The account's own database needs both a saved account and currentUserDir; otherwise
            // the shared file appDir + "guest/user.db" is used.
            if (!TextUtils.isEmpty(account) && MamaMiaCommon.currentUserDir != null)
                path = MamaMiaCommon.currentUserDir + "user.db";
            else
                path = MamaMiaCommon.appDir + "guest/user.db";
            // Creates the users/<account>/ or guest/ directory, which initDirectories does not
            // make.
            new File(path).getParentFile().mkdirs();
            // The database stays cached, so a changed account has no effect until releaseUserData
            // clears this field.
            userData = new Database(this, path);
        }
        return userData;
    }

    /**
     * False after releaseUserData() until getUserData() opens the database again
     */
    public synchronized boolean hasUserData() {
        return !userDataReleased;
    }

    public boolean isUserDataLoaded() {
        // Gives the same answer as hasUserData.
        return hasUserData();
    }

    public synchronized void releaseUserData() {
        // Set before closing so that callers checking hasUserData stop using the database; a later
        // getUserData reopens it from the path chosen at that time.
        userDataReleased = true;
        if (userData != null) {
            userData.close();
            userData = null;
        }
    }

    /*--------------------------------------------其他---------------------------------------------*/
    public synchronized UsageStats getStatDb() {
        if (statDb == null)
            statDb = new UsageStats(this);
        return statDb;
    }

    public synchronized BitmapCache getMemoryCache() {
        if (memoryCache == null)
            memoryCache = new BitmapCache(BitmapCache.StorageMode.MEM_ONLY);
        return memoryCache;
    }

    public PreferenceStore getPrefs() {
        return PreferenceStore.getInstance();
    }

    public boolean isServiceRunning(String className) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a missing ActivityManager or a null
        // list counts as not running.
        List<ActivityManager.RunningServiceInfo> services = am == null ? null : am.getRunningServices(Integer.MAX_VALUE);
        if (services == null)
            return false;
        for (ActivityManager.RunningServiceInfo info : services) {
            // Compares the fully qualified class name of each running service with className.
            if (info.service.getClassName().equals(className))
                return true;
        }
        return false;
    }

    /**
     * Counts a new visit of the user (a resume after a long pause) in the usage statistics
     */
    public void reportDeviceJoin() {
        getStatDb().recordEvent("App.DeviceJoin");
    }
}
