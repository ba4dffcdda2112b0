/*
 * Named thread that drops itself to background scheduling priority when it runs.
 */
package com.lorsalix.mamamia.sync;

import android.os.Process;

/**
 * 后台线程: 运行时降低优先级, 以免影响界面
 */
public class PriorityThread extends Thread {

    public PriorityThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }
}
