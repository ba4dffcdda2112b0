// Part of the replacement cloud server: the UDP sync-lock service that sync/CloudSync sends its lock/unlock requests to.
package com.lorsalix.mamamia.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One lock per account. Lock request (34 bytes): [0]=0x01, [1..16] account session key,
 * [17..32] device id, [33] flag. Unlock request (33 bytes): [0]=0x03, same [1..32].
 * Every request datagram gets one 35-byte reply: [0]=0x02 / 0x04, [1..33] echoed, [34] result
 * (0 OK, 2 locked by another device, 3 not locked by this device). A lock lapses after
 * {@link #LOCK_TTL} unless its owner locks again.
 */
final class LockService implements Runnable {

    static final long LOCK_TTL = 60 * 1000L;

    private static final int LOCK_REQUEST = 0x01;
    private static final int LOCK_REPLY = 0x02;
    private static final int UNLOCK_REQUEST = 0x03;
    private static final int UNLOCK_REPLY = 0x04;
    private static final int RESULT_OK = 0x00;
    private static final int RESULT_ALREADY_LOCKED = 0x02;
    private static final int RESULT_NOT_LOCKED = 0x03;

    private static final class Lock {
        String owner;
        long expires;
    }

    private final DatagramSocket socket;
    private final Map<String, Lock> locks = new HashMap<>();
    private final Thread thread;

    LockService(InetAddress address, int port) throws IOException {
        socket = new DatagramSocket(port, address);
        thread = new Thread(this, "CloudServer-lock");
        thread.setDaemon(true);
        thread.start();
    }

    int getPort() {
        return socket.getLocalPort();
    }

    void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[128];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                byte[] reply = handle(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (reply != null)
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed())
                    System.err.println("[CloudServer] lock service: " + e);
            }
        }
    }

    synchronized byte[] handle(byte[] request) {
        int type = request.length > 0 ? request[0] : -1;
        if (!(type == LOCK_REQUEST && request.length >= 34) && !(type == UNLOCK_REQUEST && request.length >= 33))
            return null;
        String account = hex(request, 1, 17);
        String device = hex(request, 17, 33);
        long now = System.currentTimeMillis();
        Lock lock = locks.get(account);
        boolean held = lock != null && lock.expires > now;
        int result;
        if (type == LOCK_REQUEST) {
            if (held && !lock.owner.equals(device)) {
                result = RESULT_ALREADY_LOCKED;
            } else {
                if (lock == null) {
                    lock = new Lock();
                    locks.put(account, lock);
                }
                lock.owner = device;
                lock.expires = now + LOCK_TTL;
                result = RESULT_OK;
            }
        } else if (held && lock.owner.equals(device)) {
            locks.remove(account);
            result = RESULT_OK;
        } else {
            result = RESULT_NOT_LOCKED;
        }
        byte[] reply = new byte[35];
        reply[0] = (byte) (type == LOCK_REQUEST ? LOCK_REPLY : UNLOCK_REPLY);
        System.arraycopy(request, 1, reply, 1, Math.min(request.length, 34) - 1);
        reply[34] = (byte) result;
        return reply;
    }

    private static String hex(byte[] b, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++)
            sb.append(String.format("%02x", b[i] & 0xff));
        return sb.toString();
    }
}
