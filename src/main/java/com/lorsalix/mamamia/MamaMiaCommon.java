/*
 * Holds app-wide static settings and helpers: the server address, the directory and session
 * fields, and blocking HTTP download helpers. getServerHost picks the host from the preference
 * store, then a system property, then a default, and getServerUrl builds every base address from
 * it. downloadFile and downloadBuffer both call connect, which rewrites known download hosts
 * through resolveUrl and rejects any reply other than 200. They then call transfer, which streams
 * the body and reports progress to a DownloadProgressListener. The other static methods are small
 * file, hashing, date and intent utilities.
 */
package com.lorsalix.mamamia;

import android.accounts.NetworkErrorException;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 全局路径, 会话信息与网络工具
 */
public class MamaMiaCommon {

    /*--------------------------------------------服务器---------------------------------------------*/
    /** The one setting that names the cloud server: pref key, else this system property, else the default. */
    public static final String SERVER_HOST_KEY = "SERVER_HOST";
    public static final String SERVER_HOST_PROPERTY = "mamamia.server.host";
    public static final String DEFAULT_SERVER_HOST = "203.0.113.10";
    /** HTTP port of the server (the one the feedback address names); tests may move it with this system property. */
    public static final int SERVER_PORT = Integer.getInteger("mamamia.server.port", 48011);

    /** Hosts named by the download callers; they are served by the configured server. */
    private static final String[] DOWNLOAD_HOSTS = {
            "downloads.example",
            "cdn.example",
            "com-lorsalix-public.oss-cn-shanghai.aliyuncs.com"
    };

    /*--------------------------------------------目录-----------------------------------------------*/
    // Directories end with '/', set by AppMain.onCreate
    public static String externalRoot;
    public static String appDir;
    public static String libDir;
    public static String babyPhotoDir;
    public static String ringtoneDir;
    public static String pdfDir;

    // Downloaded assets
    public static String droidFontPath;
    public static String droidFontTempPath;
    public static String huakangFontPath;
    public static String huakangFontTempPath;
    public static String jniPdfiumPath;
    public static String modPdfiumPath;
    public static String growNormalDbPath;
    public static String growNormalTempPath;

    /*--------------------------------------------会话-----------------------------------------------*/
    public static String currentUserId;
    public static String currentUserName;
    /** Folder of the signed-in account, ends with '/' */
    public static String currentUserDir;
    /** Id of the placeholder baby */
    public static String launchTime = String.valueOf(System.currentTimeMillis());

    /*--------------------------------------------云存储---------------------------------------------*/
    public static String endPoint = getServerUrl() + "oss/";
    public static String endPointSuffix = "mamamia";

    /**
     * This is a compile-time constant, so isTestMode always returns false.
     */
    private static final boolean testMode = false;

    /**
     * 下载进度监听
     */
    public static abstract class DownloadProgressListener {
        /**
         * @return false to cancel the download
         */
        public abstract boolean onProgress(long current, long total);

        /**
         * @param code HTTP status, or -1 when the connection failed
         */
        public void onDownloadFailed(int code) {
        }
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static String getServerHost() {
        // The preference store is read only when an AppMain instance exists, so the lookup still
        // works before that instance is created; endPoint, for example, is built during class
        // initialisation.
        String host = null;
        if (AppMain.getInstance() != null)
            host = PreferenceStore.getInstance().getString(SERVER_HOST_KEY, null);
        // An empty stored value counts as unset and falls through to the system property, then to
        // DEFAULT_SERVER_HOST.
        if (TextUtils.isEmpty(host))
            host = System.getProperty(SERVER_HOST_PROPERTY, DEFAULT_SERVER_HOST);
        return host;
    }

    /** Base address of the server's HTTP services, ends with '/' */
    public static String getServerUrl() {
        return "http://" + getServerHost() + ":" + SERVER_PORT + "/";
    }

    public static String getApiBaseUrl() {
        return getServerUrl() + "api/";
    }

    public static int getVersionCode(Context context) {
        try {
            // Returns 0 if the app's own package can't be looked up.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /*--------------------------------------------下载-----------------------------------------------*/
    /**
     * Points the download hosts named in the code at the configured server.
     * @param insideCloud the url already names the configured server
     */
    private static String resolveUrl(String url, boolean insideCloud) {
        if (!insideCloud) {
            for (String host : DOWNLOAD_HOSTS) {
                String prefix = "http://" + host + "/";
                if (url.startsWith(prefix))
                    return getServerUrl() + url.substring(prefix.length());
            }
        }
        return url;
    }

    private static HttpURLConnection connect(String url, boolean insideCloud)
            throws IOException, NetworkErrorException {
        HttpURLConnection con = (HttpURLConnection) new URL(resolveUrl(url, insideCloud)).openConnection();
        con.setConnectTimeout(20 * 1000);
        con.setReadTimeout(60 * 1000);
        // Asking for an unencoded body keeps Content-Length equal to the byte count that transfer
        // reads, so its completeness check holds.
        con.setRequestProperty("Accept-Encoding", "identity");
        // getResponseCode performs the request. Any status other than 200 closes the connection
        // and throws with the status as the message, which failureCode later parses back.
        int code = con.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            con.disconnect();
            throw new NetworkErrorException(String.valueOf(code));
        }
        return con;
    }

    /**
     * Copies the body to out, reporting progress whenever the percentage changes and at the end
     * (current == total). When the length is unknown the last report is (read, read).
     * @return false if the listener cancelled
     */
    private static boolean transfer(HttpURLConnection con, OutputStream out, DownloadProgressListener listener)
            throws IOException, InterruptedException {
        // getContentLength gives -1 when the server sends no length, and then only the final
        // report happens.
        long total = con.getContentLength();
        long current = 0;
        long lastPercent = -1;
        byte[] buf = new byte[16 * 1024];
        InputStream in = con.getInputStream();
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                // The interrupted check runs once per chunk and clears the thread's interrupt flag
                // before throwing, so a cancelled worker thread stops within one 16 KB read.
                if (Thread.interrupted())
                    throw new InterruptedException();
                out.write(buf, 0, n);
                current += n;
                if (listener != null && total > 0) {
                    // Example: with total 200 and 50-byte chunks, reports go out at 25, 50, 75 and
                    // 100 percent. Chunks too small to change the percentage are not reported
                    // until the last one, where current == total.
                    long percent = current * 100 / total;
                    if (percent != lastPercent || current == total) {
                        lastPercent = percent;
                        if (!listener.onProgress(current, total))
                            return false;
                    }
                }
            }
        } finally {
            in.close();
        }
        // A connection that closes early becomes an IOException, which downloadFile treats like
        // any other failed attempt and retries.
        if (total > 0 && current != total)
            throw new IOException("Incomplete download: " + current + "/" + total);
        // With no known length, the single report is (read, read), and its return value becomes
        // the cancel result.
        if (listener != null && total <= 0)
            return listener.onProgress(current, current);
        return true;
    }

    private static int failureCode(Exception e) {
        // Only NetworkErrorException carries an HTTP status, taken from its message. Other errors,
        // such as a connection failure or a short body, map to -1.
        if (e instanceof NetworkErrorException) {
            try {
                return Integer.parseInt(e.getMessage());
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }

    /**
     * 下载文件
     * @param retries extra attempts after the first one fails; negative means none
     */
    public static void downloadFile(String url, boolean insideCloud, String destPath,
                                    DownloadProgressListener listener, int retries)
            throws NetworkErrorException, InterruptedException, IOException {
        // Missing parent folders are created first, because FileOutputStream can't create them.
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists())
            parent.mkdirs();

        Exception error = null;
        // Example: retries = 2 gives attempts 0, 1 and 2, three in all. Each attempt reopens the
        // connection and truncates dest, and InterruptedException is not caught, so it leaves the
        // loop at once.
        for (int attempt = 0; attempt <= Math.max(retries, 0); attempt++) {
            HttpURLConnection con = null;
            try {
                con = connect(url, insideCloud);
                OutputStream out = new FileOutputStream(dest);
                boolean done;
                try {
                    done = transfer(con, out, listener);
                } finally {
                    out.close();
                }
                // Cancellation by the listener deletes the partial file and returns normally
                // without calling onDownloadFailed.
                if (!done)
                    dest.delete();
                return;
            } catch (NetworkErrorException | IOException e) {
                error = e;
            } finally {
                if (con != null)
                    con.disconnect();
            }
        }

        // Reached only after every attempt failed, so error holds the last attempt's exception.
        // The listener hears its code once, and the exception is rethrown with its own type.
        dest.delete();
        if (listener != null)
            listener.onDownloadFailed(failureCode(error));
        if (error instanceof NetworkErrorException)
            throw (NetworkErrorException) error;
        throw (IOException) error;
    }

    /**
     * 下载到内存
     * @return a buffer filled exactly to its capacity
     */
    public static ByteBuffer downloadBuffer(String url, boolean insideCloud, DownloadProgressListener listener)
            throws NetworkErrorException, InterruptedException, IOException {
        // The whole body is held in memory, so this suits small resources only. There is no retry
        // here: one failure notifies the listener and is rethrown.
        HttpURLConnection con = null;
        try {
            con = connect(url, insideCloud);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The cancel result of transfer is ignored, so the buffer holds whatever was read up
            // to that point.
            transfer(con, out, listener);
            return ByteBuffer.wrap(out.toByteArray());
        } catch (NetworkErrorException | IOException e) {
            if (listener != null)
                listener.onDownloadFailed(failureCode(e));
            throw e;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    /*--------------------------------------------工具-----------------------------------------------*/
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // A null text is hashed as the empty string. Each byte is masked to 0–255 and printed
            // as two lowercase hex digits, which gives a 32-character result.
            byte[] hash = digest.digest((text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the id kept in the app's files folder under the given name; a new random UUID is
     * saved there the first time.
     */
    public static String loadUuidFromFile(String name) {
        // Needs AppMain.getInstance() to be non-null.
        File file = new File(AppMain.getInstance().getFilesDir(), name);
        try {
            if (file.exists()) {
                InputStream in = new FileInputStream(file);
                try {
                    byte[] data = new byte[(int) file.length()];
                    int read = 0;
                    while (read < data.length) {
                        int n = in.read(data, read, data.length - read);
                        if (n < 0) break;
                        read += n;
                    }
                    String uuid = new String(data, 0, read, "UTF-8").trim();
                    // A stored value shorter than 24 characters after trimming, such as an empty
                    // or cut-off file, is replaced with a new 36-character random UUID, which
                    // overwrites the file.
                    if (uuid.length() >= 24)
                        return uuid;
                } finally {
                    in.close();
                }
            }
            String uuid = UUID.randomUUID().toString();
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(uuid.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return uuid;
        } catch (IOException e) {
            Logger.error("MamaMiaCommon", "loadUuidFromFile: " + e.getMessage());
            // If reading or writing fails, a fresh UUID is returned but not saved, so later calls
            // may return different ids.
            return UUID.randomUUID().toString();
        }
    }

    /**
     * RFC 1123 date (HTTP Last-Modified) to epoch ms, 0 if it can't be read
     */
    public static long parseHttpDate(String date) {
        if (date == null)
            return 0;
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the English day and month names readable whatever the device's language.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            // Example: "Thu, 01 Jan 1970 00:00:00 GMT" parses to 0, the same value returned for an
            // unreadable date.
            return format.parse(date.trim()).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isImageFile(String name) {
        if (name == null)
            return false;
        // Lowercasing with Locale.US makes the check case-insensitive in every device locale, so
        // "PHOTO.JPG" matches.
        String lower = name.toLowerCase(Locale.US);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".bmp") || lower.endsWith(".gif") || lower.endsWith(".webp");
    }

    public static boolean isJsonFile(String name) {
        return name != null && name.toLowerCase(Locale.US).endsWith(".json");
    }

    public static List<ActivityManager.RunningTaskInfo> getRunningTasks(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns at most 100 tasks, and never null: a missing service or a null list gives an
        // empty list.
        List<ActivityManager.RunningTaskInfo> tasks = am == null ? null : am.getRunningTasks(100);
        return tasks == null ? new ArrayList<ActivityManager.RunningTaskInfo>() : tasks;
    }

    /**
     * Whether the native library is already in the app's private "libs" folder
     */
    public static boolean hasSystemLib(String soName) {
        // getDir creates the private folder if it is absent. A zero-length file counts as missing.
        File lib = new File(AppMain.getInstance().getDir("libs", Context.MODE_PRIVATE), soName);
        return lib.isFile() && lib.length() > 0;
    }

    public static boolean copyFile(String srcPath, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcPath);
            // An existing destination is truncated and overwritten. true is returned only after
            // every byte has been copied, and failures are logged and reported as false.
            out = new FileOutputStream(destPath);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            Logger.error("MamaMiaCommon", "copyFile: " + e.getMessage());
            return false;
        } finally {
            try {
                // The input stream is closed before the output stream, and any close error is
                // ignored.
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Opens QQ to join the group with the given key
     * @return false if QQ isn't installed
     */
    public static boolean openQqQrScan(Context context, String key) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Only the inner address is encoded as a whole, as the url parameter. key is placed into
        // it as given.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url="
                + Uri.encode("http://qm.qq.com/cgi-bin/qm/qr?from=app&p=android&k=" + key)));
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
