/*
 * Robolectric tests of cloud sync against a local CloudServer started per test in a fresh folder
 * and stopped after, once user data is released. One test uploads a record's changes from one
 * database and downloads them into a second, empty database of the same account. Others exercise
 * OssClient's object put, list, get and delete, and the CloudSync lock between two instances. A
 * last check makes sure the two sync services let onDestroy return. Shared singletons, AppMain,
 * SyncManager, MergeInfoManager and PreferenceStore, carry state between steps, so the order of
 * calls inside each test matters.
 */
package com.lorsalix.mamamia.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Database;
import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;
import com.lorsalix.mamamia.server.CloudServer;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server folder, so uploads and locks from one test cannot be seen
        // by the next.
        server = CloudServer.start(tmp.newFolder("cloud"), MamaMiaCommon.SERVER_PORT, CloudServer.DEFAULT_UDP_PORT);
    }

    @After
    public void stopServer() {
        // Releases the open user database before the server stops, so the next test starts with
        // nothing held.
        AppMain.getInstance().releaseUserData();
        if (server != null)
            server.stop();
    }

    @Test
    public void recordChangedOnOneDeviceIsAppliedOnAnother() throws Exception {
        String account = "13800000000";
        PreferenceStore.getInstance().putString("SETTING_KEY_CUR_ACCOUNT", account);
        // The account must be synced before getUserData, which opens that account's database.
        AccountSyncManager.syncAccount(account, "secret1", false);
        Database first = AppMain.getInstance().getUserData();
        CommonUtils.Record record = new CommonUtils.Record("b1", "r1", CommonUtils.RecordType.RECORD_SLEEP, 1000, 2000);
        // An insert followed by an update, so the download must carry the changed note and not
        // just the first version.
        first.insertRecord(record);
        record.note = "changed";
        first.updateRecord(record);

        SyncManager sync = SyncManager.getInstance();
        assertTrue(sync.prepareSyncPaths(true));
        assertTrue(sync.uploadPatches());
        // After a successful upload, no changes remain pending for merge.
        assertEquals(0, MergeInfoManager.getInstance().getRecordCount(first));

        // a second device of the same account, starting with an empty database
        AppMain.getInstance().releaseUserData();
        // Pointing the user folder at a new directory gives a second, empty database for the same
        // account.
        MamaMiaCommon.currentUserDir = MamaMiaCommon.appDir + "device2/";
        Database second = AppMain.getInstance().getUserData();
        assertNull(second.getRecord("r1"));
        assertTrue(sync.prepareSyncPaths(true));
        assertTrue(sync.downloadPatches());

        // The updated note proves that the later change reached the second database.
        assertEquals("changed", second.getRecord("r1").note);
        assertEquals(0, MergeInfoManager.getInstance().getRecordCount(second));
    }

    @Test
    public void objectPutListedFetchedAndDeleted() throws Exception {
        byte[] data = "photo bytes".getBytes("UTF-8");
        File file = tmp.newFile("a.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        String id = "YOUR_ACCESS_KEY_ID", secret = "YOUR_ACCESS_KEY_SECRET", bucket = MamaMiaCommon.endPointSuffix;
        // A non-empty result means the upload succeeded.
        assertFalse(OssClient.uploadFileToUrl(MamaMiaCommon.endPoint, bucket, id, secret, "t/a.jpg", true, file.getPath(), null, "a.jpg").isEmpty());

        List<OssClient.ObjectInfo> list = new ArrayList<>();
        // Lists under the t/ prefix; the file name is returned without that prefix.
        OssClient.listObject(list, MamaMiaCommon.endPoint, bucket, id, secret, "t/", "", true, null);
        assertEquals(1, list.size());
        assertEquals("a.jpg", list.get(0).getFileName());
        assertEquals(data.length, list.get(0).size);
        ByteBuffer fetched = OssClient.downloadUrlToByteBuffer(MamaMiaCommon.endPoint, bucket, id, secret, "t/a.jpg", true, null);
        byte[] bytes = new byte[fetched.remaining()];
        fetched.get(bytes);
        assertArrayEquals(data, bytes);
        // The object exists after upload, while the checks below show it is gone after deletion.
        assertTrue(OssClient.existFile(MamaMiaCommon.endPoint, bucket, id, secret, "t/a.jpg", true, null));

        OssClient.deleteObject(MamaMiaCommon.endPoint, bucket, id, secret, "t/a.jpg", true, null);
        list.clear();
        OssClient.listObject(list, MamaMiaCommon.endPoint, bucket, id, secret, "t/", "", true, null);
        assertTrue(list.isEmpty());
        assertFalse(OssClient.existFile(MamaMiaCommon.endPoint, bucket, id, secret, "t/a.jpg", true, null));
        // Fetching a deleted object raises NetworkErrorException instead of returning an empty
        // buffer.
        assertThrows(android.accounts.NetworkErrorException.class,
                () -> OssClient.downloadUrlToByteBuffer(MamaMiaCommon.endPoint, bucket, id, secret, "t/a.jpg", true, null));
    }

    @Test
    public void lockTakenRefusedToSecondDeviceAndReleased() throws Exception {
        // Both instances act for the same user, so they compete for one lock.
        MamaMiaCommon.currentUserId = "13800000000";
        // The constructor is private, so reflection is used to make two separate instances that
        // act as two devices.
        Constructor<CloudSync> device = CloudSync.class.getDeclaredConstructor();
        device.setAccessible(true);
        CloudSync first = device.newInstance(), second = device.newInstance();

        assertEquals(CloudSync.RESULT_OK, lock(first));
        // While the first holds the lock, the second is refused at once because retrying is off.
        assertEquals(CloudSync.RESULT_ALREADY_LOCKED, lock(second));
        CloudSync.CloudUnlockThread unlock = first.newUnlockThread().executeNow();
        unlock.awaitFinish();
        // The lock is released only after the unlock thread finishes with RESULT_OK.
        assertEquals(CloudSync.RESULT_OK, unlock.getResultCode());
        assertEquals(CloudSync.RESULT_OK, lock(second));
        // Releases the second device's lock so the test ends with no lock held.
        second.newUnlockThread().executeNow().awaitFinish();
    }

    /** The sync services let their threads end when the system destroys them. */
    @Test
    public void syncServicesStopWhenDestroyed() throws Exception {
        for (android.app.Service service : new android.app.Service[]{
                Robolectric.buildService(CloudSyncService.class).create().get(),
                Robolectric.buildService(PictureSyncService.class).create().get()}) {
            // onDestroy runs on its own thread, so a destroy that never returns fails the
            // assertion instead of hanging the run.
            Thread destroy = new Thread(service::onDestroy);
            destroy.start();
            destroy.join(10000);
            // The message names the service whose destroy did not return within ten seconds.
            assertFalse(service.getClass().getSimpleName(), destroy.isAlive());
        }
    }

    private static int lock(CloudSync device) {
        // Retrying is off, so a refused lock reports its code at once instead of waiting for the
        // lock to be released.
        CloudSync.CloudLockThread lock = device.newLockThread().setFlag(1).setRetrying(false).startLocking();
        lock.awaitFinish();
        return lock.getResultCode();
    }
}
