/*
 * Turns the local change journal into an encrypted JSON patch in the account's cloud patch folder,
 * applies downloaded and decrypted patches from the user's PatchDownload folder, and uploads an
 * encrypted copy of the whole database. The singleton remembers the name and journal id of the
 * latest upload, so deleteOpList has to follow uploadPatch on the same instance to trim the
 * journal. Patch name slot 1 tracks the last downloaded patch processed, and slot OWN_PATCH tracks
 * the last patch this database sent.
 */
package com.lorsalix.mamamia.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Database;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.http.FileCipher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * 合并信息: 把数据库的变更日志做成加密的 JSON 补丁上传, 并把下载的补丁合并进数据库
 * <p>
 * Patch: {"ops":[{"table","op","key","data","time"}]}, named "&lt;15-digit time&gt;_&lt;random&gt;.json" so that the
 * cloud listing order is the upload order.
 */
public class MergeInfoManager {

    /**
     * Plain JSON of the patch, written before encryption; deleteTempJson removes it.
     */
    private static final String TEMP_JSON = "temp_patch.json";
    /** Encrypted patch on its way up; SyncManager deletes it after the upload. */
    private static final String TEMP_UPLOAD = "temp_clock.json";
    /**
     * Name skipped when scanning the download folder, so this file is never applied as a patch.
     */
    private static final String DOWNLOAD_TEMP = "patch_lock.json";
    /** Patch name under which this database's last own patch was uploaded (skipped on download). */
    private static final int OWN_PATCH = 2;

    private static MergeInfoManager instance;

    /**
     * Name and journal id of the last successful uploadPatch; deleteOpList acts only when it is
     * handed this same name.
     */
    private String uploadedPatch;
    private long uploadedUpTo;

    public static synchronized MergeInfoManager getInstance() {
        if (instance == null)
            instance = new MergeInfoManager();
        return instance;
    }

    /**
     * Number of local changes not uploaded yet.
     */
    public int getRecordCount(Database db) {
        return db == null ? 0 : db.getMergeOps().size();
    }

    /**
     * Uploads the pending journal as one encrypted patch into the account's patch folder.
     * @return the patch name
     */
    public String uploadPatch(boolean downloaded, OssClient.UploadListener listener, boolean full) throws Exception {
        Database db = AppMain.getInstance().getUserData();
        List<Database.MergeOp> ops = db.getMergeOps();
        String dir = patchDir();
        // The name sorts after every patch already in the cloud, whatever this device's clock says
        List<OssClient.ObjectInfo> cloud = new ArrayList<>();
        // Slot 1 holds the last downloaded patch processed here; when set, it goes to the listing
        // call prefixed with the folder.
        String last = db.getPatchName(1);
        OssClient.listObject(cloud, MamaMiaCommon.endPoint, MamaMiaCommon.endPointSuffix,
                "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET", dir, TextUtils.isEmpty(last) ? "" : dir + last, true, null);
        // Starts from the clock, then raises the stamp to one past the largest 15-digit prefix
        // listed: with a clock of 1000 and a listed 000000000002000_x.json, the stamp becomes
        // 2001.
        long stamp = NtpClock.getNetworkTime();
        for (OssClient.ObjectInfo info : cloud) {
            String name = info.getFileName();
            // Names without a 15-digit numeric prefix leave the stamp alone.
            if (name.length() > 15 && TextUtils.isDigitsOnly(name.substring(0, 15)))
                stamp = Math.max(stamp, Long.parseLong(name.substring(0, 15)) + 1);
        }
        // %015d zero-pads, so names sort by stamp as text: 2001 gives 000000000002001_. The 8
        // random UUID characters keep names with the same stamp distinct.
        String patchName = String.format(Locale.US, "%015d_%s.json", stamp,
                UUID.randomUUID().toString().substring(0, 8));

        JSONArray list = new JSONArray();
        for (Database.MergeOp op : ops) {
            list.put(new JSONObject().put("table", op.table).put("op", op.op).put("key", op.key)
                    .put("data", op.data).put("time", op.time));
        }
        String plain = MamaMiaCommon.currentUserDir + TEMP_JSON;
        String encrypted = MamaMiaCommon.currentUserDir + TEMP_UPLOAD;
        OutputStream out = new FileOutputStream(plain);
        try {
            out.write(new JSONObject().put("full", full).put("ops", list).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!FileCipher.encryptFile(new File(plain), encrypted, AccountSyncManager.getAccountKey(MamaMiaCommon.currentUserId)))
            throw new IOException("patch not encrypted");
        String etag = OssClient.uploadFileToUrl(MamaMiaCommon.endPoint, MamaMiaCommon.endPointSuffix,
                "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET", dir + patchName, true, encrypted, listener, patchName);
        // An empty etag counts as a failed upload; the exception comes before uploadedPatch is
        // set, so the journal is not trimmed for this patch.
        if (TextUtils.isEmpty(etag))
            throw new IOException("patch not uploaded");
        uploadedPatch = patchName;
        // With no entries the recorded id is 0; otherwise it is the id of the last entry in the
        // list read at the start.
        uploadedUpTo = ops.isEmpty() ? 0 : ops.get(ops.size() - 1).id;
        return patchName;
    }

    /**
     * Drops the journal entries that went up in the given patch; a full upload is then done.
     */
    public void deleteOpList(String patchName, boolean full) {
        Database db = AppMain.getInstance().getUserData();
        // Only the patch uploadPatch last produced trims the journal, and only up to the id
        // recorded then, not the journal's current end.
        if (patchName != null && patchName.equals(uploadedPatch)) {
            db.deleteMergeOps(uploadedUpTo);
            // Recording the name lets syncPatchDownloads skip this patch when it comes back down.
            db.setPatchName(OWN_PATCH, patchName);
            if (full)
                db.setFullUploadNeeded(false);
        }
    }

    /**
     * Applies the decrypted patches in &lt;currentUserDir&gt;PatchDownload/ in name order, records the
     * last one as applied and deletes them. A row with a local change still to upload keeps the
     * local version, which goes up next. changedOut[0] becomes true when data changed.
     */
    public void syncPatchDownloads(boolean[] changedOut) throws Exception {
        Database db = AppMain.getInstance().getUserData();
        // listFiles gives null when the folder is missing or unreadable, and then nothing is
        // applied.
        File[] files = new File(MamaMiaCommon.currentUserDir + "PatchDownload/").listFiles();
        if (files == null)
            return;
        // File order is path order, and the zero-padded time prefix makes it upload order.
        Arrays.sort(files);
        // Holds the table and key of each row with an unsent local change, joined as in t|7;
        // incoming ops on those rows are dropped.
        Set<String> pending = new HashSet<>();
        for (Database.MergeOp op : db.getMergeOps())
            pending.add(op.table + "|" + op.key);
        String own = db.getPatchName(OWN_PATCH);
        for (File file : files) {
            String name = file.getName();
            if (!MamaMiaCommon.isJsonFile(name) || name.equals(DOWNLOAD_TEMP))
                continue;
            // This database's own patch is not applied again, but it is still recorded and deleted
            // like the others.
            if (!name.equals(own)) {
                JSONArray list = new JSONObject(readText(file)).getJSONArray("ops");
                List<Database.MergeOp> ops = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    Database.MergeOp op = new Database.MergeOp();
                    op.table = item.getString("table");
                    op.op = item.getInt("op");
                    op.key = item.getString("key");
                    op.data = item.getString("data");
                    op.time = item.getLong("time");
                    if (!pending.contains(op.table + "|" + op.key))
                        ops.add(op);
                }
                db.applyMergeOps(ops);
                // changedOut[0] is only ever set to true here and never cleared, so the caller
                // chooses its start value.
                if (!ops.isEmpty())
                    changedOut[0] = true;
            }
            // Set after each file, so it ends as the last name processed; a parse failure stops
            // the loop with earlier files already applied and deleted.
            db.setPatchName(1, name);
            file.delete();
        }
    }

    public void deletePatchDownloadDir() {
        FileUtils.deleteDirectory(MamaMiaCommon.currentUserDir + "PatchDownload/");
    }

    public void deleteTempJson() {
        FileUtils.deleteFile(MamaMiaCommon.currentUserDir + TEMP_JSON);
    }

    /**
     * Uploads an encrypted copy of the whole database as "MamaMia1/&lt;prefix&gt;last.db".
     */
    public void uploadLastDb(OssClient.UploadListener listener) throws Exception {
        Database db = AppMain.getInstance().getUserData();
        String encrypted = MamaMiaCommon.currentUserDir + "temp_last.db";
        try {
            // Holding the database object's lock across the checkpoint and the encryption keeps
            // other code that locks it from writing in between; the upload runs outside the lock.
            synchronized (db) {
                // the file must hold what the write-ahead log still keeps
                SQLiteDatabase conn = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                try {
                    Cursor c = conn.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
                    c.moveToFirst();
                    c.close();
                } finally {
                    conn.close();
                }
                if (!FileCipher.encryptFile(new File(db.getPath()), encrypted,
                        AccountSyncManager.getAccountKey(MamaMiaCommon.currentUserId)))
                    throw new IOException("database not encrypted");
            }
            String etag = OssClient.uploadFileToUrl(MamaMiaCommon.endPoint, MamaMiaCommon.endPointSuffix,
                    "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET",
                    "MamaMia1/" + AccountSyncManager.getAccountPrefix(MamaMiaCommon.currentUserId) + "last.db",
                    true, encrypted, listener, "last.db");
            if (TextUtils.isEmpty(etag))
                throw new IOException("database not uploaded");
        } finally {
            FileUtils.deleteFile(encrypted);
        }
    }

    private static String patchDir() {
        return "MamaMia1/" + AccountSyncManager.getAccountPrefix(MamaMiaCommon.currentUserId) + "PatchDownload/";
    }

    private static String readText(File file) throws IOException {
        // Reads the whole file into one buffer sized from its length, looping because read may
        // return fewer bytes than asked, and stops early at end of stream.
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0)
                    break;
                read += n;
            }
        } finally {
            in.close();
        }
        return new String(data, "UTF-8");
    }
}
