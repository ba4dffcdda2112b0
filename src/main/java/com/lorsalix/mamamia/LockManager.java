package com.lorsalix.mamamia;

/**
 * 同步锁监听: 界面通过 SyncManager.registerLockListener 登记, 同步发现账号失效或云端数据不同时回调
 */
public class LockManager {

    /**
     * The account check of a sync round failed.
     */
    public interface SyncCallback {
        /**
         * @param accountValid true when the account still exists and only its password or token
         *                     changed, so the sign-in screen can offer the same account again
         */
        void onCallBack(boolean accountValid);
    }

    /**
     * Patches from the cloud changed the local data.
     */
    public interface ChangeListener {
        /**
         * Takes no argument, so listeners must reread whatever local data they show; nothing says
         * which records changed.
         */
        void onDataDifferent();
    }
}
