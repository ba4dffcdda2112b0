/*
 * Callback with no arguments; implementers learn only that data changed.
 */
package com.lorsalix.mamamia.listener;

/**
 * 数据同步完成且数据有变化
 */
public interface ChangeListener {
    void onChanged();
}
