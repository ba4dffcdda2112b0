/*
 * Checks MamaMiaCommon.downloadFile against a local HttpServer that each test starts on a free
 * loopback port and stops afterwards. One path serves a fixed byte body and the other always
 * answers 500 and counts its hits. The first test checks that the bytes arrive whole and that the
 * last progress call reports the full size. The second checks that a failing URL is requested
 * again as many times as the last argument allows, then reported to onDownloadFailed and thrown.
 */
package com.lorsalix.mamamia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * The size is 102407 bytes, which is not a multiple of 1024. A copy loop that reads in
     * power-of-two chunks therefore ends on a short final read that the comparison also covers.
     */
    private final byte[] body = new byte[100 * 1024 + 7];
    private final AtomicInteger failedHits = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // The pattern repeats every 251 bytes. 251 is prime, so the pattern never lines up with
        // power-of-two chunk edges, and a chunk that is dropped, repeated or misplaced changes the
        // content.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i % 251);
        // Port 0 lets the system pick a free port, which url() reads back later. A backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/file.bin", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/broken", exchange -> {
            failedHits.incrementAndGet();
            // A length of -1 sends the 500 with no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void fileArrivesWhole_andLastProgressIsComplete() throws Exception {
        // Holds the last current and total passed to the listener. The -1 start values make the
        // assertions fail if onProgress is never called.
        final long[] last = {-1, -1};
        // The sub directory is not created here, so the file can only exist afterwards if
        // downloadFile makes its parent directories.
        File dest = new File(tmp.getRoot(), "sub/file.bin.temp");
        MamaMiaCommon.downloadFile(url("/file.bin"), false, dest.getPath(), new MamaMiaCommon.DownloadProgressListener() {
            @Override
            public boolean onProgress(long current, long total) {
                last[0] = current;
                last[1] = total;
                return true;
            }
        }, 0);

        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        assertEquals(body.length, last[0]);
        assertEquals(body.length, last[1]);
    }

    @Test
    public void failureIsRetriedThenReported() throws Exception {
        final int[] failedCode = {0};
        try {
            // Passes 2 as the last argument, where the other test passes 0.
            MamaMiaCommon.downloadFile(url("/broken"), false, new File(tmp.getRoot(), "x").getPath(),
                    new MamaMiaCommon.DownloadProgressListener() {
                        @Override
                        public boolean onProgress(long current, long total) {
                            return true;
                        }

                        @Override
                        public void onDownloadFailed(int code) {
                            failedCode[0] = code;
                        }
                    }, 2);
            // fail throws an AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow it.
            fail("download of a failing url must throw");
        } catch (Exception expected) {
        }
        // Three hits means one first request plus the two retries allowed at the call.
        assertEquals(3, failedHits.get());
        // The server's status code reaches the listener as it is.
        assertEquals(500, failedCode[0]);
    }
}
