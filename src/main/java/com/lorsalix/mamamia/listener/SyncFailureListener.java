/*
 * Single callback whose flag tells a password error apart from other sync failures.
 */
package com.lorsalix.mamamia.listener;

/**
 * 同步失败
 */
public interface SyncFailureListener {
    void onFailure(boolean passwordError);
}
