// A small working replacement for the app's own cloud server, which can't be had: account API, object store, sync lock, feedback and downloads.
package com.lorsalix.mamamia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One process on 127.0.0.1, data kept in the folder it is given.
 * <ul>
 * <li>HTTP (default port 48011, the port MamaMiaCommon.SERVER_PORT names):
 * {@code /api/*} account API, {@code /oss/*} object store, {@code /dbgatequery} feedback,
 * {@code /product/res/datas/grow_normal.db}, {@code /product/MyBaby/res/fonts/*.ttf},
 * {@code /product/MyBaby/res/ringtones/description.txt} and {@code r<id>.ogg},
 * {@code /product/MyBaby/res/jniLibs/libjniPdfium.so} and {@code libmodpdfium.so} (stand-ins),
 * {@code /res/config.json}.</li>
 * <li>UDP (default port 12381, the port CloudSync names): the sync lock.</li>
 * </ul>
 * Usage: {@code CloudServer [dataDir [httpPort [udpPort]]]}.
 */
public class CloudServer {

    public static final int DEFAULT_HTTP_PORT = 48011;
    public static final int DEFAULT_UDP_PORT = 12381;

    private static final String FONT_PATH = "/product/MyBaby/res/fonts/";
    private static final String RINGTONE_PATH = "/product/MyBaby/res/ringtones/";
    private static final String JNI_LIB_PATH = "/product/MyBaby/res/jniLibs/";
    private static final String[][] RINGTONES = {{"1", "Chime"}, {"2", "Bell"}, {"3", "Beep"}};

    /** The one statement SettingsFeedbackAct builds; its five values are kept, nothing is executed. */
    private static final Pattern FEEDBACK_SQL = Pattern.compile(
            "INSERT INTO feedback\\(app, ver, type, caption, content\\) VALUES \\('((?:[^']|'')*)', '((?:[^']|'')*)', "
                    + "'((?:[^']|'')*)', '((?:[^']|'')*)', '((?:[^']|'')*)'\\)", Pattern.DOTALL);

    private final File dataDir;
    private final HttpServer http;
    private final ExecutorService executor;
    private final LockService lock;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, File> fonts = new HashMap<>();

    private CloudServer(File dataDir, int httpPort, int udpPort) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");

        files.put("/product/res/datas/grow_normal.db", GrowthDb.build());
        StringBuilder list = new StringBuilder("version 1\n");
        for (int i = 0; i < RINGTONES.length; i++) {
            list.append("desc:").append(RINGTONES[i][0]).append('{').append(RINGTONES[i][1]).append(".ogg}\n");
            files.put(RINGTONE_PATH + "r" + RINGTONES[i][0] + ".ogg", tone(i));
        }
        files.put(RINGTONE_PATH + "description.txt", list.toString().getBytes(StandardCharsets.UTF_8));
        // Stand-ins for the PDF engine's native libraries: the engine is not rebuilt, and the PDF view replacement
        // (stubs/.../com/github/barteksc) loads no native library; the app only fetches and keeps these files.
        for (String so : new String[]{"libjniPdfium.so", "libmodpdfium.so"})
            files.put(JNI_LIB_PATH + so, ("stand-in for " + so + ", the PDF engine's native library\n").getBytes(StandardCharsets.UTF_8));
        File font = findFont("DroidSansFallback");
        fonts.put(FONT_PATH + "DroidSansFallbackLegacy.ttf", font);
        fonts.put(FONT_PATH + "huakangwawati.ttf", findFont(null));

        lock = new LockService(loopback, udpPort);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/api/", new ApiService(dataDir));
        http.createContext("/oss/", new ObjectStore(dataDir));
        http.createContext("/dbgatequery", this::feedback);
        http.createContext("/product/", this::download);
        http.createContext("/res/config.json", this::config);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    /**
     * Starts the server on 127.0.0.1.
     * @param httpPort 0 = any free port
     * @param udpPort  0 = any free port
     */
    public static CloudServer start(File dataDir, int httpPort, int udpPort) throws IOException {
        return new CloudServer(dataDir, httpPort, udpPort);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        lock.stop();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getUdpPort() {
        return lock.getPort();
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "cloud-data");
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_HTTP_PORT;
        int udpPort = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_UDP_PORT;
        CloudServer server = start(dir, httpPort, udpPort);
        System.out.println("[CloudServer] data " + dir.getAbsolutePath() + ", http://127.0.0.1:"
                + server.getHttpPort() + "/, udp 127.0.0.1:" + server.getUdpPort());
        System.out.println("[CloudServer] fonts: " + server.fonts);
    }

    /*--------------------------------------------handlers------------------------------------------*/

    private void download(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] data = files.get(path);
            File font = fonts.get(path);
            if (data == null && font != null)
                data = Files.readAllBytes(font.toPath());
            if (data == null)
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else
                send(ex, 200, "application/octet-stream", data);
        } finally {
            ex.close();
        }
    }

    /** config.json: SERVER_HOST is the host the client reached this server at. */
    private void config(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null)
                host = "127.0.0.1";
            if (host.lastIndexOf(':') > host.lastIndexOf(']'))
                host = host.substring(0, host.lastIndexOf(':'));
            String json = "{\"SERVER_HOST\":" + ApiService.Json.quote(host) + "}";
            send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void feedback(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            Matcher m = FEEDBACK_SQL.matcher(query.getOrDefault("sql", ""));
            if (!"feedback".equals(query.get("db")) || !m.matches()) {
                send(ex, 400, "text/plain", "rejected".getBytes(StandardCharsets.UTF_8));
                return;
            }
            List<String> values = new ArrayList<>();
            for (int i = 1; i <= 5; i++)
                values.add(ApiService.Json.quote(m.group(i).replace("''", "'")));
            String line = "{\"time\":" + System.currentTimeMillis() + ",\"app\":" + values.get(0)
                    + ",\"ver\":" + values.get(1) + ",\"type\":" + values.get(2) + ",\"caption\":" + values.get(3)
                    + ",\"content\":" + values.get(4) + "}\n";
            synchronized (this) {
                try (Writer out = new FileWriter(new File(dataDir, "feedback.jsonl"), StandardCharsets.UTF_8, true)) {
                    out.write(line);
                }
            }
            send(ex, 200, "text/html", "<html><body>OK</body></html>".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /*--------------------------------------------helpers-------------------------------------------*/

    /**
     * A .ttf font of this machine: one whose name contains the hint, else a CJK one, else DejaVuSans, else any;
     * in that order, first one that has both Latin and Chinese glyphs (a report writes both in one font).
     */
    private static File findFont(String hint) {
        List<File> all = new ArrayList<>();
        for (String root : new String[]{"/usr/share/fonts", "/usr/local/share/fonts"})
            collectFonts(new File(root), all);
        all.sort(null);
        String[] patterns = {hint == null ? null : "(?i).*" + hint + ".*",
                "(?i).*(cjk|wqy|droidsans|uming|ukai).*", "DejaVuSans\\.ttf", ".*"};
        for (boolean both : new boolean[]{true, false}) {
            for (String pattern : patterns) {
                if (pattern == null)
                    continue;
                for (File f : all) {
                    if (f.getName().matches(pattern) && (!both || hasLatinAndChinese(f)))
                        return f;
                }
            }
        }
        return null;
    }

    private static boolean hasLatinAndChinese(File font) {
        try {
            return java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, font).canDisplayUpTo("Aa1\u5b9d\u5b9d") < 0;
        } catch (Exception | Error e) {
            return false;
        }
    }

    private static void collectFonts(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File f : children) {
            if (f.isDirectory())
                collectFonts(f, out);
            else if (f.getName().toLowerCase().endsWith(".ttf"))
                out.add(f);
        }
    }

    /** A short ringtone: 8 kHz 8-bit mono PCM WAV (the player reads the content, whatever the name). */
    private static byte[] tone(int kind) {
        int rate = 8000;
        int samples = rate * 3 / 2;
        byte[] pcm = new byte[samples];
        for (int n = 0; n < samples; n++) {
            double t = (double) n / rate;
            double v;
            if (kind == 0)
                v = Math.sin(2 * Math.PI * (t < 0.5 ? 880 : 660) * t) * Math.exp(-3 * (t % 0.75));
            else if (kind == 1)
                v = Math.sin(2 * Math.PI * 1046 * t) * Math.exp(-2.5 * t);
            else
                v = (t % 0.5) < 0.25 ? Math.sin(2 * Math.PI * 1000 * t) * 0.8 : 0;
            pcm[n] = (byte) (128 + (int) Math.round(v * 100));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeLe(out, 36 + samples, 4);
        writeAscii(out, "WAVEfmt ");
        writeLe(out, 16, 4);
        writeLe(out, 1, 2);        // PCM
        writeLe(out, 1, 2);        // mono
        writeLe(out, rate, 4);
        writeLe(out, rate, 4);     // byte rate
        writeLe(out, 1, 2);        // block align
        writeLe(out, 8, 2);        // bits per sample
        writeAscii(out, "data");
        writeLe(out, samples, 4);
        out.write(pcm, 0, pcm.length);
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    private static void writeLe(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write(v >>> (8 * i));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Sends the whole body with an exact Content-Length. */
    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null)
            ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Splits a raw query on '&' and '=', decoding %XX only ('+' stays '+'). */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null)
            return result;
        for (String part : rawQuery.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0)
                result.put(percentDecode(part), "");
            else
                result.put(percentDecode(part.substring(0, eq)), percentDecode(part.substring(eq + 1)));
        }
        return result;
    }

    static String percentDecode(String s) {
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length
                    && Character.digit(in[i + 1], 16) >= 0 && Character.digit(in[i + 2], 16) >= 0) {
                out.write(Character.digit(in[i + 1], 16) * 16 + Character.digit(in[i + 2], 16));
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
