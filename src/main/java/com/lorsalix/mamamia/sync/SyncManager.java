/*
 * Runs cloud synchronization for the current user account. The data sync downloads encrypted patch
 * files, decrypts and merges them, then uploads local changes as a new patch. The picture sync
 * reconciles local photo records and files with the cloud picture folder. One lazily created
 * instance is shared and registered as the connectivity listener, so network changes update
 * networkType and can set the cancel flag that the patch steps poll. runSync drives the data flow
 * through downloadPatches and then uploadPatches, reports to the callback and progress listener,
 * and finally requests a picture sync through PictureSyncService unless the run was cancelled.
 * Each patch step takes a cloud lock with a one-shot lock thread, keeps a retrying lock thread
 * alive while it works, and issues an unlock on every path that follows a lock result of 0.
 */
package com.lorsalix.mamamia.sync;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Database;
import com.lorsalix.mamamia.LockManager;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.broadcast.ConnectivityReceiver;
import com.lorsalix.mamamia.http.FileCipher;
import com.lorsalix.mamamia.listener.ChangeListener;
import com.lorsalix.mamamia.listener.SyncFailureListener;
import com.lorsalix.mamamia.listener.SyncProgressListener;
import com.lorsalix.mamamia.CommonUtils.Baby;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.sync.CloudSync.CloudLockThread;
import com.lorsalix.mamamia.sync.CloudSync.CloudUnlockThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ConnectivityReceiver.ConnectivityListener, and the private constructor registers the
 * instance, so onNetworkChanged receives every network type update from the moment the singleton
 * exists.
 */
public class SyncManager implements ConnectivityReceiver.ConnectivityListener {
    /**
     * Shared instance, created by the first getInstance call.
     */
    private static SyncManager instance;
    
    /**
     * Static, so the cloud last.db age check in uploadPatches runs once per process. It runs again
     * only after a failed last.db upload or a call to setDbMergeEnabled(true) resets it to false.
     */
    private static boolean dbMergeChecked = false;
    /**
     * True while syncPictures works through its lists; isPictureSyncRunning reports it.
     */
    private static boolean pictureSyncRunning = false;
    /**
     * Gate checked before and between every picture step; after setPictureSyncAllowed(false), the
     * picture loops stop at their next check.
     */
    private static boolean pictureSyncAllowed = true;
    
    /**
     * Claimed under runLock at the start of runSync and cleared at its end; prepareSyncPaths reads
     * it to decide whether old lock handles may be dropped.
     */
    private boolean syncRunning = false;
    /**
     * Used only for the check-and-set of syncRunning in runSync.
     */
    private final Object runLock = new Object();
    /**
     * Polled by the patch steps between their stages. cancelSync, onNetworkChanged on a disallowed
     * network and setSyncRunning(false) set it; runSync clears it before its work and sets it
     * again when the run ends.
     */
    private boolean syncCancelled = false;
    /**
     * Last type read from NetworkState or received from onNetworkChanged; isNetworkAllowed tests
     * it.
     */
    private int networkType;
    
    /**
     * True once at least one patch has been decrypted and merged in the current run; it is passed
     * on to MergeInfoManager.uploadPatch.
     */
    private static boolean patchDownloaded = false;
    /**
     * One-element array so that syncPatchDownloads can set element 0; runSync resets it and, when
     * it is true after the run, notifies the complete and lock change listeners.
     */
    private static boolean[] patchFlags = {false};
    private static boolean patchUploaded = false;
    /**
     * Set by runSync when the sole-device case needs a full upload. It is passed to uploadPatch
     * and deleteOpList, and it is the only way syncPictures proceeds on a sole device.
     */
    private boolean fullUpload = false;
    
    /**
     * pictureSyncing and pictureSyncCancelled belong to loadPictureBitmaps: isPictureSyncing
     * reports the first, and cancelPictureSync sets the second so the download loop returns early.
     */
    private static boolean pictureSyncing = false;
    private static boolean pictureSyncCancelled = false;
    
    /**
     * Set by prepareSyncPaths(true); for example, an account prefix "abc/" gives
     * "MamaMia1/abc/PatchDownload/".
     */
    private String cloudPatchDir;
    private String cloudPictureDir;
    
    /**
     * Holds the one-shot lock thread first, then the retrying one that keeps the lock while
     * patches are transferred; it is set back to null after unlocking.
     */
    private CloudLockThread patchLock;
    /**
     * Non-null only while an unlock thread is being awaited.
     */
    private CloudUnlockThread unlockHandle;
    
    /**
     * Account prefix from AccountSyncManager; also forms the cloud key of last.db in
     * uploadPatches.
     */
    private String accountKey;
    
    /**
     * Changed only by onNetworkChanged and read by the picture methods; it starts true so picture
     * work can run before any network event arrives.
     */
    private boolean networkAvailable = true;
    /**
     * Result code of the most recent one-shot lock attempt, -1 before any; it is passed to the
     * SyncCallback.
     */
    private int lockResult = -1;
    
    /**
     * Single-use: every runSync path that reports to it sets it back to null, so a caller must set
     * it again before each run.
     */
    private SyncCallback syncCallback;
    /**
     * 0 before the steps, 1 inside downloadPatches, 2 inside uploadPatches; it is reported with
     * syncResultCode to the progress listener.
     */
    private int syncStep = 0;
    /**
     * Stays 0 unless a step sets a code; runSync reports it once at the end, so the last code
     * written wins.
     */
    private int syncResultCode = 0;
    /**
     * Copy-on-write lists, so notifyComplete and notifyFailure can iterate while listeners are
     * added or removed.
     */
    private List<ChangeListener> completeListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private List<SyncFailureListener> failureListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Plain lists; runSync iterates over copies of them.
     */
    private List<LockManager.SyncCallback> lockCallbacks = new ArrayList<>();
    private List<LockManager.ChangeListener> lockChangeListeners = new ArrayList<>();
    
    private SyncProgressListener progressListener = null;
    
    /**
     * Double-checked creation under the class lock; the first call also registers the connectivity
     * listener through the constructor.
     */
    public static SyncManager getInstance(){
        if(instance == null){
            synchronized(SyncManager.class){
                if(instance == null){
                    instance = new SyncManager();
                }
            }
        }
        return instance;
    }
    
    private SyncManager(){
        registerBroadcast();
    }
    
    private void registerBroadcast(){
        ConnectivityReceiver.setListener(this);
    }
    
    /**
     * Receives the overall success of a runSync call together with the last lock result code.
     */
    public interface SyncCallback {
        void onSyncFinished(boolean success, int lockResult);
    }
    
    /**
     * True when MergeInfoManager holds at least one record for the current user data; without any,
     * uploadPatches returns before taking a lock.
     */
    private boolean hasPendingChanges(){
        return MergeInfoManager.getInstance().getRecordCount(AppMain.getInstance().getUserData()) > 0;
    }
    
    public boolean isSyncRunning(){
        return syncRunning;
    }
    
    public boolean isPictureSyncRunning(){
        return pictureSyncRunning;
    }
    
    /**
     * Reads the current type from the system, stores it and returns whether it is allowed; the
     * sync steps call it before each network phase instead of relying on the last event.
     */
    public boolean refreshNetworkType(){
        networkType = NetworkState.getNetworkType(AppMain.getInstance().getApplicationContext());
        return isNetworkAllowed();
    }
    
    public boolean isNetworkAllowed(){
        // only network types 0 and 1 allow syncing
        return networkType == 1 || networkType == 0;
    }
    
    @Override
    public void onNetworkChanged(int type){
        // A disallowed type cancels the data sync and marks the network unavailable, which stops
        // the picture loops at their next check. An allowed type only marks it available and does
        // not restart a cancelled sync.
        networkType = type;
        if(!isNetworkAllowed()){
            cancelSync();
            networkAvailable = false;
        } else if(isNetworkAllowed()){
            networkAvailable = true;
        }
    }
    
    /**
     * Returns false when the network is not allowed or the account prefix is null, empty or "/";
     * on success it sets only the directory for the requested kind, patch or picture.
     */
    public boolean prepareSyncPaths(boolean isPatchSync){
        boolean ok = false;
        // A patch sync, when none is running, starts without any lock or unlock handle left from an
        // earlier run.
        if(isPatchSync && !syncRunning){
            patchLock = null;
            unlockHandle = null;
        }
        if(refreshNetworkType()){
            accountKey = AccountSyncManager.getAccountPrefix(MamaMiaCommon.currentUserId);
            if(accountKey != null && !accountKey.isEmpty() && !accountKey.equals("/")){
                if(isPatchSync){
                    cloudPatchDir = "MamaMia1/" + accountKey + "PatchDownload/";
                } else {
                    cloudPictureDir = "MamaMia1/" + accountKey + "Picture/";
                }
                ok = true;
            }
        }
        return ok;
    }
    
    /**
     * Only sets the flag; a running step stops at its next check, so a patch that is being
     * downloaded finishes first.
     */
    public void cancelSync(){
        syncCancelled = true;
    }
    
    /**
     * Setting running to false also cancels, and setting it to true clears a pending cancel.
     */
    public void setSyncRunning(boolean running){
        syncCancelled = !running;
        syncRunning = running;
    }
    
    /**
     * Inverted on purpose: enabling resets the checked flag so the next upload checks last.db
     * again.
     */
    public void setDbMergeEnabled(boolean enabled){
        dbMergeChecked = !enabled;
    }
    
    /**
     * Resolves both paths canonically and requires the target to lie strictly below the base, so a
     * name such as "../q.jpg" or one resolving to the base itself is rejected; an IOException
     * counts as outside. Example: base "/d/p/" with "a.jpg" resolves to "/d/p/a.jpg", which starts
     * with "/d/p/", so the result is true.
     */
    private static boolean isInsideDir(String baseDir, String name){
        try{
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(baseDir + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch(IOException e){
            return false;
        }
    }
    
    /**
     * True only when exactly one Baby record exists and its id equals MamaMiaCommon.launchTime.
     */
    private boolean isSoleDevice(){
        List<Baby> babies = AppMain.getInstance().getUserData().getBabies();
        return (babies.size() == 1 && babies.get(0).id.equals(MamaMiaCommon.launchTime));
    }
    
    /**
     * Runs download then upload on the calling thread, blocking while lock and unlock threads are
     * awaited, and reports the result once through syncCallback and progressListener.
     */
    public void runSync(){
        syncStep = 0;
        // Fails before claiming syncRunning, so a failed path preparation leaves the running state
        // untouched and reports step 0 with code 1.
        if(!prepareSyncPaths(true)){
            if(syncCallback != null){
                syncCallback.onSyncFinished(false, lockResult);
                syncCallback = null;
            }
            if(progressListener != null){
                progressListener.onStepFinished(syncStep, 1);
            }
            return;
        }
        // A sync that is already running is reported as a success to this caller's callback and is
        // not run twice. The running flag is checked and set under one lock, so only one thread
        // gets past this check.
        boolean alreadyRunning;
        synchronized(runLock){
            alreadyRunning = syncRunning;
            syncRunning = true;
        }
        if(alreadyRunning){
            if(syncCallback != null){
                syncCallback.onSyncFinished(true, lockResult);
                syncCallback = null;
            }
            return;
        }
        // The array lets verifyAccount return a second value. A true result from verifyAccount
        // aborts the run, and accountFailed[0] is handed to the failure listeners and the lock
        // callbacks.
        boolean[] accountFailed = {true};
        if(AccountSyncManager.verifyAccount(MamaMiaCommon.currentUserId, MamaMiaCommon.currentUserName, accountFailed)){
            syncRunning = false;
            Logger.error("数据同步日志", "------------------数据同步失败，手机号码或密码已被人更改------------------");
            if(progressListener != null){
                progressListener.onStepFinished(syncStep, 2);
            }
            notifyFailure(accountFailed[0]);
            // Iterating over a copy lets a callback unregister itself during the loop without a
            // ConcurrentModificationException from the plain list.
            for(LockManager.SyncCallback callback : new ArrayList<>(lockCallbacks)){
                callback.onCallBack(accountFailed[0]);
            }
            if(syncCallback != null){
                syncCallback.onSyncFinished(false, lockResult);
                syncCallback = null;
            }
            return;
        }
        Logger.error("数据同步日志", "------------------开始数据同步流程-----------------");
        // The patch flags are static, so they are reset here to keep one run's results from
        // leaking into the next.
        syncRunning = true;
        syncCancelled = false;
        patchDownloaded = false;
        patchUploaded = false;
        fullUpload = false;
        patchFlags[0] = false;
        syncResultCode = 0;
        boolean success = true;
        // downloadPatches also returns true after a cancel, so the cancel flag is checked as well
        // before uploading.
        success = downloadPatches();
        if(!syncCancelled && success){
            // On a sole device, an upload runs only when a full upload is needed; for example, one
            // baby whose id equals launchTime with no full upload needed leaves success equal to
            // the download result.
            if(isSoleDevice()){
                if(AppMain.getInstance().getUserData().isFullUploadNeeded()){
                    fullUpload = true;
                    success = uploadPatches();
                }
            } else {
                success = uploadPatches();
            }
        }
        if(syncCallback != null){
            syncCallback.onSyncFinished(success, lockResult);
            syncCallback = null;
        }
        if(progressListener != null){
            progressListener.onStepFinished(syncStep, syncResultCode);
        }
        // Captured before the flag is set to true below, because that assignment marks every run
        // as finished; a picture sync is requested only when nothing cancelled this run.
        boolean syncPicture = !syncCancelled;
        syncCancelled = true;
        syncRunning = false;
        Logger.error("数据同步日志", "------------------结束数据同步流程-----------------");
        if(syncPicture){
            PictureSyncService.requestSync();
        }
        // Element 0 is set by syncPatchDownloads during the download step.
        if(patchFlags[0]){
            notifyComplete();
            for(LockManager.ChangeListener listener : new ArrayList<>(lockChangeListeners)){
                listener.onDataDifferent();
            }
        }
    }
    
    /**
     * Lists cloud patches after the last applied one, takes the cloud lock (flag 0), downloads and
     * decrypts each patch, merges it, then unlocks. Returns true on a cancel and on an empty list;
     * returns false on list or download errors, network loss, or a lock result other than 0.
     */
    public boolean downloadPatches(){
        boolean ok = false;
        syncStep = 1;
        Logger.error("数据同步日志：downloadPatch", "------------------开始-----------------");
        boolean listFailed = false, downloadFailed = false;
        ArrayList<OssClient.ObjectInfo> patches = new ArrayList<>();
        // The stored name of the last applied patch gets the cloud directory prefix so it matches
        // the form of the listed keys; without a stored name, an empty string is passed.
        String lastPatch = AppMain.getInstance().getUserData().getPatchName(1);
        if(lastPatch != null && !lastPatch.isEmpty()){
            lastPatch = cloudPatchDir + lastPatch;
        } else {
            lastPatch = "";
        }
        try{
            OssClient.listObject(patches, MamaMiaCommon.endPoint, MamaMiaCommon.endPointSuffix,
                    "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET",
                    cloudPatchDir, lastPatch, true, null);
            // A cancel during listing returns with code 3 before any lock is taken.
            if(syncCancelled){
                syncResultCode = 3;
                return true;
            }
        } catch(Exception e){
            listFailed = true;
            syncResultCode = 4;
        }
        if(listFailed){
            return false;
        }
        if(patches == null || patches.isEmpty()){
            return true;
        }
        if(!refreshNetworkType()){
            syncResultCode = 5;
            return false;
        }
        Logger.error("数据同步日志：downloadPatch", "------------------一共有" + patches.size()
                + "个patch需要下载-----------------");
        // One-shot attempt with flag 0; awaitFinish blocks until it ends, and only result 0
        // continues.
        patchLock = CloudSync.getInstance().newLockThread().setFlag(0)
                .setRetrying(false).startLocking();
        patchLock.awaitFinish();
        lockResult = patchLock.getResultCode();
        Logger.error("数据同步日志：downloadPatch", "-------------加锁结果码：" + lockResult + "--------------");
        switch(lockResult){
        // Any non-zero result returns false with code 6 and issues no unlock.
        default:
            Logger.error("数据同步日志：downloadPatch", "-------------加锁失败--------------");
            syncResultCode = 6;
            return false;
        case 0:
            Logger.error("数据同步日志：downloadPatch", "-------------加锁成功--------------");
            if(!refreshNetworkType()){
                syncResultCode = 5;
                unlockHandle = CloudSync.getInstance().newUnlockThread().executeNow();
                unlockHandle.awaitFinish();
                unlockHandle = null;
                return false;
            }
            // If a cancel arrived after locking, the loop is skipped but the unlock below still
            // runs, and the method returns true with code 3.
            if(!syncCancelled){
                // Replaces the one-shot handle with a retrying lock thread that stays alive while
                // patches download; the isRetrying check after the loop stops it.
                patchLock = CloudSync.getInstance().newLockThread()
                        .setFlag(0).setRetrying(true).startLocking();
                Logger.error("数据同步日志：downloadPatch", "-------------持续加锁--------------");
                MergeInfoManager.getInstance().deletePatchDownloadDir();
                File dir = new File(MamaMiaCommon.currentUserDir + "PatchDownload/");
                String saveDir = MamaMiaCommon.currentUserDir + "PatchDownload/";
                // Every patch is downloaded to this one temp file and decrypted to its own name in
                // saveDir; the temp file is deleted only after a successful decrypt.
                String tempFile = saveDir + "patch_lock.json";
                int i = 1;
                File localFile;
                for(OssClient.ObjectInfo om : patches){
                    // Non-JSON keys and names that resolve outside saveDir are skipped without
                    // advancing the progress counter.
                    if(!MamaMiaCommon.isJsonFile(om.key)){
                        continue;
                    }
                    if(!isInsideDir(saveDir, om.getFileName())){
                        continue;
                    }
                    if(syncCancelled){
                        break;
                    }
                    Logger.error("数据同步日志：downloadPatch", "------------------正在下载第" + i + "个patch-----------------");
                    // The total is the listed count, including skipped entries, so with 5 listed
                    // and 1 skipped the last report is 4 of 5.
                    if(progressListener != null){
                        progressListener.onPictureProgress(patches.size(), i);
                    }
                    i++;
                    try{
                        if(!dir.exists()){
                            dir.mkdirs();
                        }
                        OssClient.downloadUrlToFile(MamaMiaCommon.endPoint, MamaMiaCommon.endPointSuffix,
                                "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET",
                                om.key, true, tempFile, null);
                        localFile = new File(tempFile);
                        // Merging follows each decrypt, so patches are applied one at a time in
                        // listed order; a failed decrypt moves on to the next patch without
                        // marking the step failed.
                        if(localFile.exists()
                                && FileCipher.decryptFile(localFile, saveDir + om.getFileName(),
                                AccountSyncManager.getAccountKey(MamaMiaCommon.currentUserId))){
                            FileUtils.deleteFile(localFile);
                            MergeInfoManager.getInstance().syncPatchDownloads(patchFlags);
                            patchDownloaded = true;
                        }
                    } catch(Exception e){
                        downloadFailed = true;
                        syncResultCode = 4;
                    }
                    if(downloadFailed || syncCancelled){
                        break;
                    }
                }
            }
            // Stops and waits for the retrying lock thread before the unlock is issued, so the
            // unlock is the last lock operation of this step.
            if(patchLock.isRetrying()){
                patchLock.cancel();
                patchLock.awaitFinish();
                patchLock = null;
            }
            unlockHandle = CloudSync.getInstance().newUnlockThread().executeNow();
            unlockHandle.awaitFinish();
            unlockHandle = null;
            Logger.error("数据同步日志：downloadPatch", "------------------下载完所有patch，停止加锁-----------------");
            if(downloadFailed){
                return false;
            }
            if(syncCancelled){
                syncResultCode = 3;
                Logger.error("数据同步日志：downloadPatch", "------------------下载patch过程中有人要强行停止，现在停止-----------------");
                return true;
            }
            ok = true;
            Logger.error("数据同步日志：downloadPatch", "------------------结束-----------------");
            break;
        }
        return ok;
    }
    
    /**
     * Uploads pending local changes as a patch under a cloud lock with flag 1, then checks whether
     * the cloud last.db needs replacing. Returns true when cancelled or when there is nothing to
     * upload, and false on path, lock or upload failure.
     */
    public boolean uploadPatches(){
        boolean ok = false;
        syncStep = 2;
        if(!prepareSyncPaths(true)){
            syncResultCode = 1;
            return false;
        }
        if(syncCancelled){
            syncResultCode = 3;
            return true;
        }
        if(!hasPendingChanges()){
            return true;
        }
        Logger.error("数据同步日志：uploadPatch", "-------------开始--------------");
        patchLock = CloudSync.getInstance().newLockThread().setFlag(1)
                .setRetrying(false).startLocking();
        patchLock.awaitFinish();
        lockResult = patchLock.getResultCode();
        Logger.error("数据同步日志：uploadPatch", "-------------加锁完成--------------");
        // Any non-zero result returns false with code 6 and issues no unlock.
        switch(lockResult){
        default:
            Logger.error("数据同步日志：uploadPatch", "-------------加锁失败--------------");
            syncResultCode = 6;
            return ok;
        case 0:
            // Losing the network after locking sets code 1, releases the lock taken above and
            // returns false.
            if(!refreshNetworkType()){
                syncResultCode = 1;
                unlockHandle = CloudSync.getInstance().newUnlockThread().executeNow();
                unlockHandle.awaitFinish();
                patchLock = null;
                unlockHandle = null;
                // Leaves ok false, so the method returns false after the unlock.
                break;
            } else {
                boolean uploadFailed = false;
                String patchName = null;
                if(!syncCancelled){
                    patchLock = CloudSync.getInstance().newLockThread()
                            .setFlag(1).setRetrying(true).startLocking();
                    Logger.error("数据同步日志：uploadPatch", "-------------持续加锁--------------");
                    if(progressListener != null){
                        progressListener.onUploadStart();
                    }
                    try{
                        // The returned name identifies which op list deleteOpList removes after a
                        // successful upload.
                        patchName = MergeInfoManager.getInstance().uploadPatch(patchDownloaded, null, fullUpload);
                        patchUploaded = true;
                        Logger.error("数据同步日志：uploadPatch", "-------------上传patch成功--------------");
                    } catch(Exception e){
                        uploadFailed = true;
                        syncResultCode = 4;
                    } finally{
                        // the op list is kept when the upload failed
                        if(!uploadFailed){
                            MergeInfoManager.getInstance().deleteOpList(patchName, fullUpload);
                        }
                        // Temp files are removed whether or not the upload succeeded.
                        MergeInfoManager.getInstance().deleteTempJson();
                        FileUtils.deleteFile(MamaMiaCommon.currentUserDir + "temp_clock.json");
                    }
                }
                // Runs at most once per process, as long as it succeeds, and is skipped when the
                // run was cancelled.
                if(!dbMergeChecked && !syncCancelled){
                    OssClient.ObjectInfo lastDb = null;
                    try{
                        // A failed info request leaves lastDb null, which is treated the same as a
                        // missing database and triggers an upload.
                        lastDb = OssClient.getFileInfo(MamaMiaCommon.endPoint, MamaMiaCommon.endPointSuffix,
                                "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET",
                                "MamaMia1/" + accountKey + "last.db", true, null);
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                    boolean needMerge = false;
                    if(lastDb == null){
                        needMerge = true;
                    } else {
                        long mergeTime = MamaMiaCommon.parseHttpDate(lastDb.lastModified);
                        // the cloud database is replaced when it is at least a week old
                        if(NtpClock.getNetworkTime() - mergeTime >= 604800000L){
                            needMerge = true;
                        }
                        Logger.error("数据同步日志：uploadPatch", "-------------云上数据库最后一次的合并时间"
                                + lastDb.lastModified + "--------------");
                    }
                    // Set before the upload so that a failure below can reset it and the next
                    // upload retries.
                    dbMergeChecked = true;
                    if(needMerge){
                        try{
                            MergeInfoManager.getInstance().uploadLastDb(null);
                            Logger.error("数据同步日志：uploadPatch", "-------------上传最新的数据库文件到云上--------------");
                        } catch(Exception e){
                            dbMergeChecked = false;
                            e.printStackTrace();
                        }
                    }
                }
                // Same order as in downloadPatches: the retrying lock thread is stopped and
                // awaited before the unlock.
                if(patchLock.isRetrying()){
                    patchLock.cancel();
                    patchLock.awaitFinish();
                }
                unlockHandle = CloudSync.getInstance().newUnlockThread().executeNow();
                unlockHandle.awaitFinish();
                patchLock = null;
                unlockHandle = null;
                Logger.error("数据同步日志：uploadPatch", "-------------解锁完成--------------");
                // A cancel records code 3 but still returns true; an upload failure overrides it
                // with code 4 and returns false.
                if(syncCancelled){
                    syncResultCode = 3;
                }
                if(uploadFailed){
                    syncResultCode = 4;
                    break;
                }
            }
            Logger.error("数据同步日志：uploadPatch", "-------------结束--------------");
            ok = true;
            break;
        }
        return ok;
    }
    
    /**
     * Runs only when the network and picture sync are allowed, the account check passes, and the
     * device is not a sole device unless a full upload is set. It then builds upload and download
     * lists, applies local deletions, and downloads, deletes in the cloud and uploads, rechecking
     * the gates between phases.
     */
    public boolean syncPictures(){
        if(!networkAvailable || !pictureSyncAllowed){
            return false;
        }
        boolean[] accountFailed = {true};
        if(AccountSyncManager.verifyAccount(MamaMiaCommon.currentUserId, MamaMiaCommon.currentUserName, accountFailed)){
            return false;
        }
        // Rechecked after the account check, so a network loss or a stop during that call ends the
        // run.
        if(!networkAvailable || !pictureSyncAllowed){
            return false;
        }
        if(isSoleDevice() && !fullUpload){
            return false;
        }
        if(!prepareSyncPaths(false)){
            return false;
        }
        Logger.error("图片同步日志", "-------------开始--------------");
        pictureSyncRunning = true;
        Database db = null;
        List<String> localPhotos = null;
        List<String> syncedPhotos = null;
        List<String> deletePhotos = null;
        List<String> cloudDeletePhotos = null;
        List<String> cloudPhotos = null;
        List<String> uploadPhotos = new ArrayList<>();
        List<String> downloadPhotos = new ArrayList<>();
        // Each read of the user data is preceded by a hasUserData check and returns false when the
        // data is gone.
        if(!AppMain.getInstance().hasUserData()){
            return false;
        }
        db = AppMain.getInstance().getUserData();
        if(!AppMain.getInstance().hasUserData()){
            return false;
        }
        localPhotos = db.getPictureNames();
        if(!AppMain.getInstance().hasUserData()){
            return false;
        }
        syncedPhotos = db.getSyncedPictureNames();
        if(!AppMain.getInstance().hasUserData()){
            return false;
        }
        deletePhotos = db.getLocalDeletePictureNames();
        if(!AppMain.getInstance().hasUserData()){
            return false;
        }
        cloudDeletePhotos = db.getCloudDeletePictureNames();
        if(!AppMain.getInstance().hasUserData()){
            return false;
        }
        cloudPhotos = db.getCloudPictureNames();
        // A local name is queued for upload when its file exists and it does not appear among the
        // non-empty synced names; the scan is linear, local count times synced count.
        for(String local : localPhotos){
            if(TextUtils.isEmpty(local)){
                continue;
            }
            boolean synced = false;
            for(String synced_local : syncedPhotos){
                if(TextUtils.isEmpty(synced_local)){
                    continue;
                }
                if(local.equals(synced_local)){
                    synced = true;
                    break;
                }
            }
            if(new File(MamaMiaCommon.babyPhotoDir + local).exists() && !synced){
                uploadPhotos.add(local);
                syncedPhotos.remove(local);
            }
        }
        // Any cloud name without a local file is queued for download.
        for(String cloud : cloudPhotos){
            if(!new File(MamaMiaCommon.babyPhotoDir + cloud).exists()){
                downloadPhotos.add(cloud);
            }
        }
        Logger.error("图片同步日志", "-------------需要删除的图片数量是："
                + deletePhotos.size() + "--------------");
        File syncFile;
        // A local file is deleted only when its name resolves inside the photo directory, but its
        // record is removed whenever user data exists.
        for(String syncName : deletePhotos){
            if(!pictureSyncAllowed){
                break;
            }
            syncFile = new File(MamaMiaCommon.babyPhotoDir + syncName);
            if(isInsideDir(MamaMiaCommon.babyPhotoDir, syncName) && syncFile.exists()){
                syncFile.delete();
            }
            if(AppMain.getInstance().hasUserData()){
                db.removePictureRecord(syncName);
            }
        }
        Logger.error("图片同步日志", "-------------需要下载的图片数量是："
                + downloadPhotos.size() + "--------------");
        if(!networkAvailable || !pictureSyncAllowed){
            pictureSyncRunning = false;
            return false;
        }
        downloadPictures(downloadPhotos);
        Logger.error("图片同步日志", "-------------需要删除云上的图片数量是："
                + cloudDeletePhotos.size() + "--------------");
        if(!networkAvailable || !pictureSyncAllowed){
            pictureSyncRunning = false;
            return false;
        }
        deletePictures(cloudDeletePhotos);
        if(!networkAvailable || !pictureSyncAllowed){
            pictureSyncRunning = false;
            return false;
        }
        Logger.error("图片同步日志", "-------------需要上传到云上的图片数量是："
                + uploadPhotos.size() + "--------------");
        // at most 1000 synced picture records are kept
        if(syncedPhotos.size() < 1000){
            uploadPictures(uploadPhotos, syncedPhotos.size());
        }
        pictureSyncRunning = false;
        Logger.error("图片同步日志", "-------------结束--------------");
        return true;
    }
    
    /**
     * Returns false only when the network is not allowed or picture sync is stopped; per-file
     * failures are printed and skipped, so the result can be true with some files missing.
     */
    public boolean downloadPictures(List<String> downloadPhotos){
        if(downloadPhotos.size() == 0){
            return true;
        }
        if(!refreshNetworkType()){
            return false;
        }
        File saveDir = new File(MamaMiaCommon.babyPhotoDir);
        if(!saveDir.exists()){
            saveDir.mkdirs();
        }
        for(String fileName : downloadPhotos){
            if(!networkAvailable || !pictureSyncAllowed){
                return false;
            }
            // Non-image names and names resolving outside the photo directory are skipped.
            if(!MamaMiaCommon.isImageFile(fileName)){
                continue;
            }
            if(!isInsideDir(MamaMiaCommon.babyPhotoDir, fileName)){
                continue;
            }
            try{
                // All downloads share this encrypted temp file; it is deleted after each decrypt
                // attempt, successful or not.
                String encryptName = MamaMiaCommon.babyPhotoDir + "picture_lock.jpg";
                OssClient.downloadUrlToFile(MamaMiaCommon.endPoint, MamaMiaCommon.endPointSuffix,
                        "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET",
                        cloudPictureDir + fileName, true, encryptName, null);
                File encryptFile = new File(encryptName);
                if(encryptFile.exists()){
                    if(FileCipher.decryptFile(encryptFile, MamaMiaCommon.babyPhotoDir + fileName,
                            AccountSyncManager.getAccountKey(MamaMiaCommon.currentUserId))
                            && pictureSyncAllowed && AppMain.getInstance().hasUserData()){
                        AppMain.getInstance().getUserData().markPictureSynced(fileName);
                    }
                    FileUtils.deleteFile(encryptFile);
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }
    
    /**
     * Encrypts each existing photo into the shared temp file, uploads it, and treats a non-empty
     * etag as success, after which the photo is marked uploaded and synced.
     */
    public boolean uploadPictures(List<String> photoList, int syncCount){
        if(photoList.size() == 0){
            return true;
        }
        if(!refreshNetworkType()){
            return false;
        }
        boolean uploadFailed = false;
        File encryptFile;
        int encryptUploaded = 0;
        String encryptName;
        for(String fileName : photoList){
            if(!networkAvailable || !pictureSyncAllowed){
                return false;
            }
            try{
                encryptFile = new File(MamaMiaCommon.babyPhotoDir + fileName);
                if(!encryptFile.exists()){
                    continue;
                }
                encryptName = MamaMiaCommon.babyPhotoDir + "picture_lock.jpg";
                if(!FileCipher.encryptFile(encryptFile, encryptName,
                        AccountSyncManager.getAccountKey(MamaMiaCommon.currentUserId))){
                    continue;
                }
                String etag = OssClient.uploadFileToUrl(MamaMiaCommon.endPoint,
                        MamaMiaCommon.endPointSuffix, "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET",
                        cloudPictureDir + fileName, true, encryptName, null, "");
                if(!TextUtils.isEmpty(etag) && pictureSyncAllowed){
                    if(AppMain.getInstance().hasUserData()){
                        AppMain.getInstance().getUserData().markPictureUploaded(fileName);
                    }
                    if(AppMain.getInstance().hasUserData()){
                        AppMain.getInstance().getUserData().markPictureSynced(fileName);
                    }
                    encryptUploaded = encryptUploaded + 1;
                    // Stops once the total reaches 1000; for example, with syncCount 998 the loop
                    // breaks after the second successful upload.
                    if(encryptUploaded + syncCount >= 1000){
                        break;
                    }
                }
                FileUtils.deleteFile(encryptName);
            } catch(Exception e){
                // An exception marks the overall result false but the loop continues with the next
                // photo.
                uploadFailed = true;
            }
        }
        return !uploadFailed;
    }
    
    /**
     * Deletes each cloud picture and marks its name synced. It returns false at once when picture
     * sync is stopped or user data disappears; exceptions mark failure and the loop continues.
     */
    public boolean deletePictures(List<String> deletePhotos){
        if(!networkAvailable || !pictureSyncAllowed){
            return false;
        }
        if(deletePhotos.size() == 0){
            return true;
        }
        if(!refreshNetworkType()){
            return false;
        }
        boolean deleteFailed = false;
        for(String fileName : deletePhotos){
            if(!networkAvailable || !pictureSyncAllowed){
                return false;
            }
            try{
                OssClient.deleteObject(MamaMiaCommon.endPoint, MamaMiaCommon.endPointSuffix,
                        "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET",
                        cloudPictureDir + fileName, true, null);
                if(pictureSyncAllowed && AppMain.getInstance().hasUserData()){
                    AppMain.getInstance().getUserData().markPictureSynced(fileName);
                }else{
                    return false;
                }
            } catch(Exception e){
                deleteFailed = true;
            }
        }
        return !deleteFailed;
    }
    
    /**
     * Lists database picture names with no local file; without user data the list is empty.
     */
    public static List<String> listMissingPictures(){
        List<String> missing = new ArrayList<>();
        if(AppMain.getInstance().hasUserData()){
            List<String> names = AppMain.getInstance().getUserData().getPictureNames();
            for(String name : names){
                if(!new File(MamaMiaCommon.babyPhotoDir + name).exists()){
                    missing.add(name);
                }
            }
        }
        return missing;
    }
    
    /**
     * Synchronized, so only one load runs at a time on the instance. Each picture is downloaded
     * into memory and decrypted straight to a Bitmap without writing a file; null bitmaps and
     * failures are skipped, and a network loss or cancelPictureSync returns the bitmaps gathered
     * so far.
     */
    public synchronized List<Bitmap> loadPictureBitmaps(List<String> missingNames){
        List<Bitmap> result = new ArrayList<>();
        if(missingNames.size() == 0){
            return result;
        }
        if(!prepareSyncPaths(false)){
            return result;
        }
        pictureSyncCancelled = false;
        pictureSyncing = true;
        File saveDir = new File(MamaMiaCommon.babyPhotoDir);
        if(!saveDir.exists()) saveDir.mkdirs();
        for(String fileName : missingNames){
            if(!networkAvailable || pictureSyncCancelled){
                pictureSyncing = false;
                return result;
            }
            if(!MamaMiaCommon.isImageFile(fileName)){
                continue;
            }
            try{
                Bitmap b = FileCipher.decryptToBitmap(OssClient.downloadUrlToByteBuffer(
                        MamaMiaCommon.endPoint, MamaMiaCommon.endPointSuffix,
                        "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET",
                        cloudPictureDir + fileName, true, null),
                        AccountSyncManager.getAccountKey(MamaMiaCommon.currentUserId));
                if(b != null){
                    result.add(b);
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        pictureSyncing = false;
        return result;
    }
    
    public void setPictureSyncAllowed(boolean allowed){
        pictureSyncAllowed = allowed;
    }
    
    public boolean isPictureSyncing(){
        return pictureSyncing;
    }
    
    public void cancelPictureSync(){
        pictureSyncCancelled = true;
    }
    
    public void setSyncCallback(SyncCallback callback){
        this.syncCallback = callback;
    }
    
    /**
     * Null and duplicate listeners are ignored.
     */
    public synchronized void addCompleteListener(ChangeListener listener){
        if(listener != null && !completeListeners.contains(listener)){
            completeListeners.add(listener);
        }
    }
    
    public synchronized void removeCompleteListener(ChangeListener listener){
        if(listener != null && completeListeners.contains(listener)){
            completeListeners.remove(listener);
        }
    }
    
    /**
     * Iterates a snapshot of the copy-on-write list, so listeners may remove themselves while
     * being notified.
     */
    private void notifyComplete(){
        for(ChangeListener listener : completeListeners){
            listener.onChanged();
        }
    }
    
    public synchronized void addFailureListener(SyncFailureListener listener){
        if(listener != null && !failureListeners.contains(listener)){
            failureListeners.add(listener);
        }
    }
    
    public synchronized void removeFailureListener(SyncFailureListener listener){
        if(listener != null && failureListeners.contains(listener)){
            failureListeners.remove(listener);
        }
    }
    
    /**
     * passwordError carries accountFailed[0] from the account check in runSync.
     */
    private void notifyFailure(boolean passwordError){
        for(SyncFailureListener listener : failureListeners){
            listener.onFailure(passwordError);
        }
    }
    
    /**
     * Overloaded for the two lock listener types; null and duplicates are ignored, and runSync
     * calls them from copies of these lists.
     */
    public synchronized void registerLockListener(LockManager.SyncCallback callback){
        if(callback != null && !lockCallbacks.contains(callback)){
            lockCallbacks.add(callback);
        }
    }
    
    public synchronized void registerLockListener(LockManager.ChangeListener listener){
        if(listener != null && !lockChangeListeners.contains(listener)){
            lockChangeListeners.add(listener);
        }
    }
    
    /**
     * Removing a callback that is not registered leaves the list unchanged.
     */
    public synchronized void unregisterLockListener(LockManager.SyncCallback callback){
        lockCallbacks.remove(callback);
    }
    
    public synchronized void unregisterLockListener(LockManager.ChangeListener listener){
        lockChangeListeners.remove(listener);
    }
    
    /**
     * A single listener slot; a new listener replaces the previous one.
     */
    public void setProgressListener(SyncProgressListener listener){
        progressListener = listener;
    }
    
    public void clearProgressListener(){
        progressListener = null;
    }
}
