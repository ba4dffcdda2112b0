// Part of the replacement cloud server: the single-bucket object store that sync/OssClient talks to.
package com.lorsalix.mamamia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Serves {@code /oss/<key>} (virtual-host style: the bucket is not in the path): PUT stores the
 * body (or copies with x-oss-copy-source), GET/HEAD return it with exact Content-Length, ETag and
 * Last-Modified, DELETE removes it, and {@code GET /oss/?prefix=&marker=&max-keys=} lists keys in
 * ascending order. Each object is one file whose name is the URL-encoded key. Signatures are not
 * checked.
 */
final class ObjectStore implements HttpHandler {

    private final File dir;

    ObjectStore(File dataDir) {
        dir = new File(dataDir, "objects");
        dir.mkdirs();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String key = CloudServer.percentDecode(ex.getRequestURI().getRawPath().substring("/oss/".length()));
            String method = ex.getRequestMethod();
            // Listing reads only prefix, marker and max-keys. The delimiter and encoding-type
            // parameters that OSS supports are ignored, so no CommonPrefixes are returned and
            // every matching key is listed flat.
            if (key.isEmpty() && method.equals("GET")) {
                list(ex, CloudServer.parseQuery(ex.getRequestURI().getRawQuery()));
                return;
            }
            File file = fileOf(key);
            if (file == null) {
                CloudServer.readAll(ex.getRequestBody());
                CloudServer.send(ex, 400, "text/plain", "bad key".getBytes(StandardCharsets.UTF_8));
                return;
            }
            switch (method) {
                case "PUT":
                    put(ex, file);
                    break;
                case "GET":
                case "HEAD":
                    get(ex, file, method.equals("HEAD"));
                    break;
                case "DELETE":
                    Files.deleteIfExists(file.toPath());
                    CloudServer.send(ex, 204, null, new byte[0]);
                    break;
                default:
                    CloudServer.send(ex, 405, "text/plain", new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private void put(HttpExchange ex, File file) throws IOException {
        byte[] body = CloudServer.readAll(ex.getRequestBody());
        String source = ex.getRequestHeaders().getFirst("x-oss-copy-source");
        File temp = new File(dir, file.getName() + ".part");
        if (source != null) {
            // "/<bucket>/<key>"
            int slash = source.indexOf('/', 1);
            File from = slash < 0 ? null : fileOf(CloudServer.percentDecode(source.substring(slash + 1)));
            if (from == null || !from.isFile()) {
                CloudServer.send(ex, 404, "application/xml", error("NoSuchKey"));
                return;
            }
            Files.copy(from.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.write(temp.toPath(), body);
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String etag = etag(file);
        ex.getResponseHeaders().set("ETag", etag);
        byte[] reply = source == null ? new byte[0]
                : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CopyObjectResult><LastModified>"
                + isoDate(file.lastModified()) + "</LastModified><ETag>" + xml(etag)
                + "</ETag></CopyObjectResult>").getBytes(StandardCharsets.UTF_8);
        CloudServer.send(ex, 200, "application/xml", reply);
    }

    /**
     * Range headers are ignored, so the whole object always comes back with 200, where OSS answers
     * a valid Range with 206 and only the requested bytes.
     */
    private void get(HttpExchange ex, File file, boolean head) throws IOException {
        if (!file.isFile()) {
            CloudServer.send(ex, 404, "application/xml", head ? new byte[0] : error("NoSuchKey"));
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("ETag", etag(file));
        ex.getResponseHeaders().set("Last-Modified", httpDate(file.lastModified()));
        if (head) {
            // Content-Type is always application/octet-stream. OSS returns the type given at
            // upload along with any x-oss-meta-* headers, and put keeps neither.
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(200, -1);
        } else {
            CloudServer.send(ex, 200, "application/octet-stream", data);
        }
    }

    private void list(HttpExchange ex, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String marker = query.getOrDefault("marker", "");
        int maxKeys = 100;
        try {
            maxKeys = Math.max(1, Math.min(1000, Integer.parseInt(query.getOrDefault("max-keys", "100"))));
        } catch (NumberFormatException ignored) {
        }
        TreeSet<String> keys = new TreeSet<>();
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".part"))
                    continue;
                String key = URLDecoder.decode(name, "UTF-8");
                if (key.startsWith(prefix) && key.compareTo(marker) > 0)
                    keys.add(key);
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>")
                .append("<Prefix>").append(xml(prefix)).append("</Prefix>")
                .append("<Marker>").append(xml(marker)).append("</Marker>")
                .append("<MaxKeys>").append(maxKeys).append("</MaxKeys>");
        StringBuilder contents = new StringBuilder();
        int count = 0;
        String last = null;
        for (String key : keys) {
            if (count == maxKeys)
                break;
            File file = fileOf(key);
            contents.append("<Contents><Key>").append(xml(key)).append("</Key>")
                    .append("<LastModified>").append(isoDate(file.lastModified())).append("</LastModified>")
                    .append("<ETag>").append(xml(etag(file))).append("</ETag>")
                    .append("<Size>").append(file.length()).append("</Size></Contents>");
            last = key;
            count++;
        }
        boolean truncated = count < keys.size();
        sb.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated)
            sb.append("<NextMarker>").append(xml(last)).append("</NextMarker>");
        sb.append(contents).append("</ListBucketResult>");
        CloudServer.send(ex, 200, "application/xml", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The object's file, or null for a key that can't name one. */
    private File fileOf(String key) throws UnsupportedEncodingException {
        if (key.isEmpty() || key.endsWith(".part"))
            return null;
        String name = URLEncoder.encode(key, "UTF-8");
        if (name.equals(".") || name.equals("..") || name.length() > 250)
            return null;
        return new File(dir, name);
    }

    private static String etag(File file) throws IOException {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder sb = new StringBuilder("\"");
            for (byte b : md5)
                sb.append(String.format("%02X", b & 0xff));
            return sb.append('"').toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] error(String code) {
        // Error bodies carry only the Code element, whereas OSS error replies also include
        // Message, RequestId and HostId.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code></Error>")
                .getBytes(StandardCharsets.UTF_8);
    }

    static String httpDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    private static String isoDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
