package com.lorsalix.mamamia.listener;

/**
 * 同步进度
 */
public interface SyncProgressListener {
    /**
     * @param code 0 when the step succeeded, else SyncManager's failure code
     */
    void onStepFinished(int step, int code);

    /**
     * Picture transfer progress, reported as cur out of total.
     */
    void onPictureProgress(int total, int cur);

    void onUploadStart();
}
