/*
 * Sends lock and unlock requests to a sync server over UDP, from a singleton that builds both
 * request packets once in its constructor. Each packet is a type byte, 16 bytes of the
 * RC4-encrypted session key slice and 16 bytes of the device id; the lock packet adds a flag byte
 * at index 33. CloudLockThread and CloudUnlockThread read these shared arrays, send each one five
 * times, then read up to five replies whose type is at index 0 and result code at index 34. They
 * report through SyncCallback and getResultCode. Any receive that waits more than 15 seconds ends
 * the attempt with TIMEOUT_RESULT.
 */
package com.lorsalix.mamamia.sync;

import com.lorsalix.mamamia.CommonUtils;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.MamaMiaCommon;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CloudSync {
    /*------------------------------------------------常量--------------------------------------------*/
    public static final int LOCK_REQUEST_TYPE = 0x01;

    public static final int LOCK_REPLY_TYPE = 0x02;

    public static final int UNLOCK_REQUEST_TYPE = 0x03;

    public static final int UNLOCK_REPLY_TYPE = 0x04;

    public static final int RESULT_OK = 0x00;

    public static final int FLAG_SET = 0x01;

    public static final int RESULT_ALREADY_LOCKED = 0x02;

    public static final int RESULT_NOT_LOCKED = 0x03;

    /**
     * TIMEOUT_RESULT and NO_RESULT are assigned locally by the threads when a receive times out or
     * another exception occurs.
     */
    public static final int TIMEOUT_RESULT = 0x05;

    public static final int NO_RESULT = -1;

    public static final int STATE_LOCKED = 1;

    public static final int STATE_UNLOCKED = 0;

    /**
     * Key bytes for the RC4 cipher in rc4Encrypt; both packets are encrypted with it.
     */
    private static final String ENCRYPT_KEY = "RC4_KEY_PLACEHOLDER";

    private static final int MAX_RETRIES = 5;

    /*--------------------------------------------公开类型--------------------------------------------*/
    public interface SyncCallback {
        void onLockSuccess();
        void onFlagSent(int flag);
        void onLockFailed();
        void onTimeout();
        void onUnlockFailed();
        void onUnlockSuccess();
    }

    /**
     * A single lock attempt, or a repeating one while retrying is set. Call setFlag, setRetrying
     * and setCallback before startLocking, because run reads these values as it goes.
     */
    public class CloudLockThread extends PriorityThread {

        private DatagramSocket socket;
        private DatagramPacket sendPacket;
        private DatagramPacket receivePacket;

        /**
         * Written from other threads through setRetrying and cancel, and checked by run between
         * sleeps and passes.
         */
        private boolean       retrying;
        private boolean       stopped;

        /**
         * Set by run to RESULT_OK, the server's code from byte 34, TIMEOUT_RESULT or NO_RESULT;
         * read it after awaitFinish.
         */
        private int resultCode;

        private SyncCallback callback;

        public CloudLockThread() {
            super("CloudSyncLockThread");

            retrying = false;
            stopped  = false;
        }

        @Override
        public void run() {
            try {
                if (socket == null)
                    socket = new DatagramSocket();

                // Each receive blocks for at most TIMEOUT (15000 ms); going past it throws
                // SocketTimeoutException, which ends the whole run, including any retry loop.
                socket.setSoTimeout(TIMEOUT);

                // Length of the shared packet, 34 bytes as the constructor builds it.
                int packetLength = (lockPacket == null) ? 0 : lockPacket.length;

                while (!stopped) {

                    // While retrying, every pass, including the first, waits 1500 × 10 ms = 15 s
                    // before sending, checking stopped every 10 ms so that cancel takes effect
                    // quickly.
                    if (retrying) {
                        int i;
                        for (i = 0; i < 15 * 100 && !stopped; i++)
                            Thread.sleep(10);
                    }

                    if (stopped)
                        return;


                    // Sends the same datagram five times with no pause, since UDP may drop any
                    // single one; the server host name is resolved again for each send.
                    for (int i = 0; i < 5; i ++) {
                        sendPacket = new DatagramPacket(lockPacket, packetLength, InetAddress.getByName(serverAddress), serverPort);
                        socket.send(sendPacket);
                        Logger.error("数据同步锁", "循环加锁，第 " + i + " 次");
                    }

                    // Reports the flag byte actually sent, at index 33 of the shared packet.
                    if (callback != null)
                        callback.onFlagSent(lockPacket[33]);

                    // Reads up to five datagrams and stops at the first lock reply; a reply of any
                    // other type uses up one of the five reads.
                    for (int i = 0; i < 5; i ++) {

                        byte[] inBuf = new byte[128];
                        receivePacket = new DatagramPacket(inBuf, inBuf.length);
                        socket.receive(receivePacket);
                        // Trimmed to the received length; a datagram shorter than 35 bytes makes
                        // recData[34] throw, which is caught below and gives NO_RESULT.
                        byte[] recData = Arrays.copyOf(receivePacket.getData(), receivePacket.getLength());
                        Logger.error("数据同步锁", "循环获取加锁结果，第 " + i + " 次，返回码：" + recData[34]);

                        boolean process = false;

                        switch (recData[0]) {
                            case LOCK_REPLY_TYPE:
                                // Any code other than RESULT_OK counts as failure and is stored
                                // unchanged, e.g. RESULT_ALREADY_LOCKED (2).
                                switch (recData[34]) {
                                    case RESULT_OK:

                                        if (callback != null)
                                            callback.onLockSuccess();

                                        process = true;

                                        resultCode = RESULT_OK;

                                        Logger.error("数据同步锁", "加锁成功！");
                                        break;

                                    default:

                                        Logger.error("数据同步锁", "加锁失败！");

                                        if (callback != null)
                                            callback.onLockFailed();

                                        process = true;

                                        resultCode = recData[34];

                                        break;
                                }
                                break;
                        }

                        if (process)
                            break;
                    }

                    // Without retrying, one pass is the whole attempt. With retrying, the loop
                    // repeats after any reply, success included, until cancel clears the flags.
                    if (!retrying)
                        break;
                }
            }
            catch (SocketTimeoutException e) {

                // A timeout gets its own callback and code; other exceptions only set NO_RESULT
                // and call no callback.
                if (callback != null)
                    callback.onTimeout();

                resultCode = TIMEOUT_RESULT;
            }
            catch (Exception e) {

                resultCode = NO_RESULT;

                e.printStackTrace();
            }
            finally {

                // Closes the socket on every exit, including the early return after cancel.
                if (socket != null)
                    socket.close();
            }
        }

        /**
         * Starts the thread and returns it, so calls can be chained with awaitFinish.
         */
        public CloudLockThread startLocking() {
            start();
            return this;
        }

        /**
         * If join is interrupted, it interrupts the worker, which ends a retry sleep with
         * InterruptedException recorded as NO_RESULT, and then joins again.
         */
        public void awaitFinish() {
            try { join(); }
            catch (Exception e) {
                interrupt();
                awaitFinish();
            }
        }

        /**
         * Clearing retrying as well makes the current pass leave the loop after its receive step,
         * even when stopped is checked too late to catch it.
         */
        public void cancel() {
            stopped = true;
            retrying = false;
        }

        /**
         * Writes into the singleton's shared lockPacket, so the flag stays in place for later lock
         * threads; it must be called before startLocking to change this thread's send.
         */
        public CloudLockThread setFlag(int flag) {
            lockPacket[33] = (byte) flag;
            return this;
        }

        public CloudLockThread setRetrying(boolean retrying) {
            this.retrying = retrying;
            return this;
        }

        public boolean isRetrying() {
            return retrying;
        }

        public CloudLockThread setCallback(SyncCallback callback) {
            this.callback = callback;
            return this;
        }

        public int getResultCode() {
            return resultCode;
        }
    }

    /**
     * A single unlock attempt with no retry loop; executeNow runs it on the caller's thread
     * without starting a new thread.
     */
    public class CloudUnlockThread extends PriorityThread {

        private DatagramSocket socket;
        private DatagramPacket sendPacket;
        private DatagramPacket receivePacket;

        private int resultCode;
        private SyncCallback callback;

        public CloudUnlockThread() {
            super("CloudSyncUnlockThread");
        }

        @Override
        public void run() {
            try {
                if (socket == null)
                    socket = new DatagramSocket();

                socket.setSoTimeout(TIMEOUT);

                // The unlock packet as built is 33 bytes, indices 0..32.
                int packetLength = (unlockPacket == null) ? 0 : unlockPacket.length;
                for (int i = 0; i < 5; i ++) {
                    sendPacket = new DatagramPacket(unlockPacket, packetLength, InetAddress.getByName(serverAddress), serverPort);
                    socket.send(sendPacket);
                    Logger.error("数据同步锁", "循环解锁，第 " + i + " 次");
                }

                // Because the packet is 33 bytes long, length > 33 is false, so onFlagSent is not
                // called for the unlock packet as built.
                if (callback != null && unlockPacket.length > 33)
                    callback.onFlagSent(unlockPacket[33]);

                // Returns at the first unlock reply with RESULT_OK. A failure code is stored but
                // the loop keeps reading, so a later OK within the five reads still succeeds;
                // otherwise resultCode keeps the last failure code.
                for (int i = 0; i < 5; i ++) {

                    byte[] inBuf = new byte[128];
                    receivePacket = new DatagramPacket(inBuf, inBuf.length);
                    socket.receive(receivePacket);
                    byte[] recData = Arrays.copyOf(receivePacket.getData(), receivePacket.getLength());
                    Logger.error("数据同步锁", "循环获解锁结果，第 " + i + " 次，返回码：" + recData[34]);

                    switch (recData[0]) {
                        case UNLOCK_REPLY_TYPE:
                            switch (recData[34]) {
                                case RESULT_OK:

                                    if (callback != null)
                                        callback.onUnlockSuccess();

                                    Logger.error("数据同步锁", "解锁成功！");

                                    return;

                                default:

                                    resultCode = recData[34];
                                    Logger.error("数据同步锁", "解锁失败！");
                                    break;
                            }
                            break;
                    }
                }
            }
            catch (SocketTimeoutException e) {
                // On timeout only the code is set; the unlock thread does not call onTimeout.
                resultCode = TIMEOUT_RESULT;
            }
            catch (Exception e) {
                resultCode = NO_RESULT;
                e.printStackTrace();
            }
            finally {
                if (socket != null)
                    socket.close();
            }
        }

        /**
         * Runs synchronously; the result and callbacks are available as soon as this returns.
         */
        public CloudUnlockThread executeNow() {
            run();
            return this;
        }

        /**
         * After executeNow the thread was never started, so join returns at once.
         */
        public void awaitFinish() {
            try {
                join();
            }
            catch (Exception e) {
                interrupt();
                awaitFinish();
            }
        }

        public CloudUnlockThread setCallback(SyncCallback callback) {
            this.callback = callback;
            return this;
        }

        public int getResultCode() {
            return resultCode;
        }
    }

    /*--------------------------------------------成员---------------------------------------------*/
    private static CloudSync instance;

    private final int serverPort = 12381;

    /**
     * Read once when the singleton is built; the threads resolve this name for each packet they
     * send.
     */
    private final String serverAddress = MamaMiaCommon.getServerHost();

    private final int TIMEOUT = 15 * 1000;

    /**
     * Generated once per CloudSync instance; its first 16 bytes fill packet indices 17..32, so it
     * must encode to at least 16 bytes or the constructor throws.
     */
    private String deviceId = CommonUtils.generateRandomId();

    /**
     * Loaded by passing the md5 of currentUserId; the constructor takes characters 8..23, so it
     * needs at least 24 characters.
     */
    private String sessionKey = MamaMiaCommon.loadUuidFromFile(MamaMiaCommon.md5(MamaMiaCommon.currentUserId));

    /**
     * Shared by all lock threads; built once here and afterwards changed only at index 33, by
     * setFlag.
     */
    private byte[] lockPacket;

    private byte[] unlockPacket;

    /*--------------------------------------------公有API--------------------------------------------*/

    public static CloudSync getInstance() {
        // Creates the instance lazily; the second null check inside the lock stops two callers who
        // pass the first check together from both constructing one.
        if (instance == null) {
            synchronized (CloudSync.class) {
                if (instance == null)
                    instance = new CloudSync();
            }
        }

        return instance;
    }

    public CloudLockThread newLockThread() {
        return new CloudLockThread();
    }

    public CloudUnlockThread newUnlockThread() {
        return new CloudUnlockThread();
    }

    /*-------------------------------------------私有API--------------------------------------------*/

    private CloudSync() {
        // Fields are still null in a new object, so both blocks run. The lock layout is index 0
        // type, 1..16 encrypted key, 17..32 device id and 33 flag.
        if (lockPacket == null) {
            // Encrypts the 16 characters at sessionKey[8,24); RC4 is a stream cipher, so the
            // output is as long as the input, 16 bytes when those characters encode as single
            // bytes.
            byte[] encrypt = rc4Encrypt(sessionKey.substring(8, 24));

            // 类型 + 加密会话密钥 + 设备标识 + 标志位
            lockPacket = new byte[1 + 16 + 16 + 1];
            lockPacket[0] = LOCK_REQUEST_TYPE;

            // Copies encrypt[0..15] to indices 0x01..0x10, that is 1..16.
            for (int i = 0x01; i <= 0x10; i ++)
                lockPacket[i] = encrypt[i - 0x01];

            // Byte i - 17 of the device id fills index i; e.g. index 0x11 gets byte 0 and index
            // 0x20 gets byte 15.
            for (int i = 0x11; i <= 0x20; i ++)
                lockPacket[i] = deviceId.getBytes()[i - 0x11];

        }

        // Same layout without the flag byte, 33 bytes, built from a fresh encryption of the same
        // slice.
        if (unlockPacket == null) {
            byte[] encrypt = rc4Encrypt(sessionKey.substring(8, 24));

            // 类型 + 加密会话密钥 + 设备标识
            unlockPacket = new byte[1 + 16 + 16];
            unlockPacket[0] = UNLOCK_REQUEST_TYPE;

            for (int i = 0x01; i <= 0x10; i ++)
                unlockPacket[i] = encrypt[i - 0x01];

            for (int i = 0x11; i <= 0x20; i ++)
                unlockPacket[i] = deviceId.getBytes()[i - 0x11];
        }
    }

    /**
     * Encrypts the default-charset bytes of line with a newly initialised RC4 cipher keyed by
     * ENCRYPT_KEY, so equal input always gives equal output; the two packets therefore carry
     * identical key bytes. Failures in doFinal are printed and make the method return null.
     */
    private static byte[] rc4Encrypt(String line) {
        Cipher cipher = null;
        try {
            SecretKeySpec key = new SecretKeySpec(ENCRYPT_KEY.getBytes(), "RC4");

            try {
                cipher = Cipher.getInstance("RC4");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            }

            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        byte[] input = line.getBytes();
        byte[] result = null;

        try {
            result = cipher.doFinal(input);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return result;
    }
}
