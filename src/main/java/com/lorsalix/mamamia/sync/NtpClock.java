package com.lorsalix.mamamia.sync;

/**
 * 网络时间
 */
public class NtpClock {

    /**
     * Current time in epoch ms; the device clock is the only time source
     */
    public static long getNetworkTime() {
        // uploadPatch raises this stamp past newer cloud patch names.
        return System.currentTimeMillis();
    }
}
