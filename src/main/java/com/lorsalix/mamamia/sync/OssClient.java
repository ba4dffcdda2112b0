/*
 * Runs blocking HTTP requests against an object-storage bucket: uploading a local file with PUT,
 * downloading into a ByteBuffer, a byte array or a file with GET, deleting, listing by prefix page
 * by page, copying on the server, renaming as a copy followed by a delete, and HEAD checks for
 * existence and metadata. Most public methods define a local PriorityThread subclass, start it and
 * join it, so the caller's thread blocks while the request runs on another thread. Any exception
 * the worker catches is stored in its error field and rethrown to the caller. When insideCloud is
 * true, the request goes to innerHost plus the path and carries a Date header from NtpClock and an
 * Authorization header: an HMAC-SHA1 over newline-joined text made of the verb, an empty field,
 * the content type, the date and /bucket/path. Progress and outcomes are also reported through the
 * optional UploadListener, which is called from worker threads.
 */
package com.lorsalix.mamamia.sync;

import android.accounts.NetworkErrorException;
import android.util.Base64;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;

import com.lorsalix.mamamia.Logger;

/**
 * Every member shown is static, so the class is used without an instance. The only state that
 * outlives a call is the process-wide system property that the upload, exist and file-info
 * requests set before connecting.
 */
public class OssClient
{
    /**
     * Inclusive bounds of the status range that the explicit status checks below treat as success.
     * Both ends count, so a 204 reply to a delete succeeds just as a 200 does.
     */
    public static final int		HTTP_SUCCESS_MIN = 200;
    public static final int		HTTP_SUCCESS_MAX = 299;


    /**
     * Plain holder for one object's metadata. A list response fills it from a Contents element
     * (key, size, etag), and getFileInfo fills it from HEAD response headers (all four fields).
     * lastModified stays null for listed entries.
     */
    public static class ObjectInfo {
        /**
         * For listed entries, the object key as the server returned it. From getFileInfo, the full
         * request URL string instead, so the two sources give differently shaped values.
         */
        public String key;
        /**
         * Byte count. From getFileInfo it comes from getContentLength, which yields -1 when the
         * header is absent or larger than Integer.MAX_VALUE, so objects over 2 GiB show -1 there.
         */
        public long size;
        public String etag;
        /**
         * The Last-Modified header text exactly as received. It is never parsed into a date here.
         */
        public String lastModified;

        public String getFileName() {
            if (key == null) return null;
            if (key.isEmpty()) return "";
            int slashIndex = key.lastIndexOf("/");
            return slashIndex == -1 ? key : key.substring(slashIndex + 1);
        }
    }

    /**
     * One callback set shared by all operations; each operation calls only its own subset. Calls
     * come from worker threads rather than the caller's thread, so implementations must tolerate
     * that. For renameObject they even come from the nested copy and delete workers.
     */
    public interface UploadListener {
        /**
         * Called after a 2xx upload reply, with the objectName the caller passed to
         * uploadFileToUrl rather than a name taken from the URL.
         */
        void onSuccess(String objectName);

        /**
         * Called only for a non-2xx upload reply, just before the exception is thrown. Missing
         * files and connection errors raise an exception without this callback.
         */
        void onFailure();

        /**
         * Receives the caller's own accumulating list after each page is parsed. With paging it is
         * called once per page, and each call sees every entry gathered so far, not just the new
         * page.
         */
        void onListed(List<ObjectInfo> list);

        /**
         * Reports the HEAD outcome. false covers every non-2xx status, so a denied request reads
         * the same as a missing object.
         */
        void onExistChecked(boolean exists);

        /**
         * success is false only together with a null info, and that call is always followed by an
         * exception from getFileInfo.
         */
        void onFileInfo(boolean success, ObjectInfo info);

        /**
         * Called after each chunk with the bytes so far and the expected total. Downloads stop
         * when it returns false; the upload ignores the return value. Downloads pass -1 as the
         * total when the server sent no length.
         */
        boolean onProgress(long currentSize, long totalSize);

        /**
         * Called once all bytes were read. For file downloads this comes after the temporary file
         * has been moved to the final name.
         */
        void onDownloadComplete();

        /**
         * Called when onProgress returns false. downloadUrlToFile also calls it for URL and I/O
         * errors, while downloadUrlToByteBuffer does not.
         */
        void onDownloadInterrupted();

        void onDeleted();

        void onDeleteFailed();

        /**
         * Called for a non-2xx listing reply and also when parsing a 2xx reply fails.
         */
        void onListFailed();

        void onCopied();

        void onCopyFailed();

        /**
         * Called only when the existence check cannot run (a bad URL or an I/O error), never when
         * the object simply is not there.
         */
        void onExistFailed();
    }

    /**
     * Used as both connect timeout and read timeout on every connection. A pause of five seconds
     * between two reads fails the transfer even if the server would have continued.
     */
    private static final int	TIMEOUT_MILLIS = 5000;

    //##############################################################################################
    //
    //   上传文件
    //
    //##############################################################################################

    /**
     * 上传文件
     *
     * @param innerHost			内网域名
     * @param bucket			存储空间名称
     * @param accessKeyId		OSS的accesskey id
     * @param accessKeySecret	OSS的accesskey secret
     * @param url				服务器Url
     * @param insideCloud		是否在阿里云内部
     * @param uploadFileFullName	需要上传的本地文件路径
     * @param listener			回调接口
     * @param objectName		上传成功时回调给listener的对象名称
     * @return  返回上传的文件ETag
     * @throws Exception        如果上传过程中有异常发生，则会抛出此异常
     */
    public static String uploadFileToUrl(String innerHost, String bucket, String accessKeyId,
                                  String accessKeySecret, String url, boolean insideCloud,
                                  String uploadFileFullName, UploadListener listener,
                                  String objectName)
            throws Exception
    {
        // define task
        class UploadTask extends PriorityThread {
            /**
             * Set by run() to whatever it caught. Read by the enclosing method after await(); join
             * makes the worker's write visible at that point.
             */
            public Exception error;
            /**
             * ETag header of a successful upload. It stays null on failure, and also when the
             * server sent no ETag.
             */
            public String etag;
            /**
             * Kept in a field so that interrupt(), called on another thread, can disconnect the
             * request in flight.
             */
            public HttpURLConnection con;

            public UploadTask(String name) {super(name);}

            @Override
            public void run()
            {
                super.run();
                OutputStream out = null;
                FileInputStream in = null;
                // The outer try turns every exception into the error field instead of letting it
                // end the thread. That covers the rewrapped ones from the inner catches and any
                // failure while closing streams in the finally block.
                try {
                    try {
                        // The null checks throw inside the try, so a null argument reaches the
                        // caller as the rethrown error rather than as an uncaught exception on the
                        // worker.
                        if (null == url) {
                            throw new NullPointerException("OSSKit.uploadFileToUrl: url is null");
                        }
                        if (null == uploadFileFullName) {
                            throw new NullPointerException("OSSKit.uploadFileToUrl: file name is null");
                        }
                        // A missing or unreadable file makes the FileInputStream constructor throw
                        // FileNotFoundException. That happens before any network access and is
                        // rewritten by the first catch below.
                        File uploadFile = new File(uploadFileFullName);
                        in = new FileInputStream(uploadFile);
                        URL url2 = new URL((insideCloud ? innerHost : "") + url);

                        // enable add restricted headers like Host & Content-Length
                        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
                        // The system property set just above is global to the process, and nothing
                        // here resets it afterwards.
                        con = (HttpURLConnection) (url2.openConnection());
                        con.setConnectTimeout(TIMEOUT_MILLIS);
                        con.setReadTimeout(TIMEOUT_MILLIS);
                        con.setRequestMethod("PUT");
                        // Output must be enabled before getOutputStream can be called to stream
                        // the PUT body.
                        con.setDoOutput(true);
                        //////////////////////////
                        // start: add Headers
                        con.setRequestProperty("Content-Type", "application/octet-stream");
                        con.setRequestProperty("Content-Length", String.valueOf(uploadFile.length()));

                        //////////////////////
                        if (insideCloud) {
                            // The same date string goes into both the signed text and the Date
                            // header. The server can only verify the signature if the two match
                            // exactly.
                            String gmtDate = currentGmtDate();
                            String sign = "";
                            // Signed text joined by newlines: the verb, an empty field, the
                            // content type, the date, then /bucket/ followed by url. The content
                            // type here has to equal the Content-Type header set above, or the
                            // signature will not match.
                            String requestfile = "PUT\n";
                            requestfile += "\n";
                            requestfile += ("application/octet-stream" + "\n");
                            requestfile += (gmtDate + "\n");
                            requestfile += ("/" + bucket + "/");
                            requestfile += url;
                            try {
                                // buildOssAuthorization already logs and returns an empty string
                                // on failure. Either way sign may stay empty, and the request is
                                // still sent with that value.
                                sign = buildOssAuthorization(accessKeyId, accessKeySecret, requestfile);
                            } catch (Exception e) {
                                Logger.error("OSSException", "Get OSSKit signature failed!");
                            }
                            con.setRequestProperty("Date", gmtDate);
                            con.setRequestProperty("Authorization", sign);
                        }


                        // end: add Headers
                        //////////////////////////
                        out = con.getOutputStream();

                        int bytesRead = 0;
                        long total = 0;
                        final long totalSize = uploadFile.length();
                        // Chunks of 100 KiB. For a 256000-byte file, three full reads report
                        // totals of 102400, 204800 and 256000 out of 256000. FileInputStream may
                        // return fewer bytes per read, which only adds more steps.
                        byte[] bytes = new byte[100 * 1024];
                        while ((bytesRead = in.read(bytes, 0, bytes.length)) != -1) {
                            out.write(bytes, 0, bytesRead);
                            total += bytesRead;
                            // The return value of onProgress is not checked here, so a listener
                            // cannot stop an upload this way.
                            if (listener != null) listener.onProgress(total, totalSize);
                        }
                        out.flush();

                        // Reading the status completes the request and waits for the reply. An
                        // IOException here reaches the IOException catch with out already set, so
                        // it is reported as an upload I/O error rather than a connection failure.
                        int responseCode = con.getResponseCode();
                        if (HTTP_SUCCESS_MIN <= responseCode &&
                                responseCode <= HTTP_SUCCESS_MAX) {
                            // getHeaderField returns null when the reply has no ETag, so a
                            // successful upload can still return null.
                            etag = con.getHeaderField("ETag");
                            if (listener != null) listener.onSuccess(objectName);
                        } else {
                            // 无论错误信息能否读取，都按上传失败处理
                            try {
                                // The error body is joined without line breaks and logged with the
                                // status code. The finally block below runs whether or not this
                                // reading succeeds.
                                BufferedReader reader =
                                        new BufferedReader(
                                                new InputStreamReader(con.getErrorStream()));
                                StringBuffer sb = new StringBuffer();
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                Logger.error("OSSKitException",
                                        "code:" + new String(String.valueOf(con.getResponseCode()) + " ")
                                                + "error: " + sb.toString());
                            } finally {
                                // The throw inside finally replaces any exception raised while
                                // reading the error body, so a non-2xx reply always ends as
                                // NetworkErrorException. That class is not an IOException, so it
                                // passes the catches below and lands in the outer catch.
                                if (listener != null) listener.onFailure();
                                throw new NetworkErrorException("OSSKit.uploadBufferToUrl: uploading failed");
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // FileNotFoundException extends IOException, so this catch has to come
                        // before the IOException one. The rethrown message has no path in it.
                        throw new FileNotFoundException("OSSKit.uploadFileToUrl: file does not exist");
                    } catch (MalformedURLException e) {
                        // A malformed URL becomes an unchecked InvalidParameterException, which
                        // still ends up in the error field through the outer catch.
                        throw new InvalidParameterException("OSSKit.uploadFileToUrl: bad url format");
                    } catch (IOException e) {
                        // Whether the output stream was obtained decides the message. Failures
                        // while connecting become NetworkErrorException naming the url. Failures
                        // while writing the body or waiting for the status become a plain
                        // IOException.
                        if (null == out) {
                            throw new NetworkErrorException("OSSKit.uploadFileToUrl: can not connect to url:"
                                    + url);
                        } else {
                            throw new IOException("OSSKit.uploadFileToUrl: error occurred while uploading");
                        }
                    } finally {
                        // Streams are closed on success and failure alike. An exception from close
                        // also reaches the outer catch, and it replaces any exception already
                        // thrown from the try.
                        if (out != null) out.close();
                        if (in != null) in.close();
                    }
                } catch (Exception e) {
                    error = e;
                }

            }

            @Override
            public void interrupt() {
                super.interrupt();
                // con is still null if the interrupt arrives before openConnection; then only the
                // flag is set.
                if (con != null) con.disconnect();
            }

            /**
             * Blocks until run() ends. If the waiting thread is interrupted, the task is
             * interrupted (which disconnects it) and the wait starts again, so the caller never
             * returns before the worker has stored its result. The caller's own interrupt flag,
             * cleared by the exception, is not set again.
             */
            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        UploadTask task = new UploadTask("uploadFileToUrl");
        // The task is started and joined at once, so the calling thread is blocked for the whole
        // upload, listener callbacks included.
        task.start();
        task.await();

        // A worker failure of any kind is thrown here with its original type, for example
        // NetworkErrorException, IOException, InvalidParameterException or NullPointerException.
        if (task.error != null)
            throw task.error;
        else
            return task.etag;
    }

    //##############################################################################################
    //
    //   下载文件
    //
    //##############################################################################################

    /**
     * 将URL对应的文件下载到内存中
     *
     * @param innerHost       内网域名
     * @param bucket          存储空间名称
     * @param accessKeyId     OSS的accesskey id
     * @param accessKeySecret OSS的accesskey secret
     * @param url             服务器的url
     * @param insideCloud     是否在阿里云内部
     * @param listener        回调接口
     * @return 返回ByteBuffer格式的字节流
     * @throws Exception 如果下载过程中有异常发生，则会抛出此异常
     */
    public static ByteBuffer downloadUrlToByteBuffer(String innerHost, String bucket,
                                                     String accessKeyId, String accessKeySecret,
                                                     String url, boolean insideCloud,
                                                     UploadListener listener)
            throws Exception {
        // define task
        class DownloadBufferTask extends PriorityThread {
            public Exception error;
            /**
             * Filled by run() and flipped at the end, so on return its position is 0 and its limit
             * is the number of bytes received.
             */
            public ByteBuffer buffer;
            public HttpURLConnection con;

            public DownloadBufferTask(String name) {
                super(name);
            }

            @Override
            public void run() {
                super.run();
                InputStream in = null;
                try {
                    try {
                        if (null == url) {
                            throw new NullPointerException("OSS downloadUrlToByteBuffer: url is null");
                        }
                        // The URL is built as in the upload: innerHost is prefixed only when
                        // insideCloud is true.
                        con = (HttpURLConnection) (new URL(
                                (insideCloud ? innerHost : "") + url)).openConnection();
                        con.setConnectTimeout(TIMEOUT_MILLIS);
                        con.setReadTimeout(TIMEOUT_MILLIS);
                        con.setRequestMethod("GET");
                        // Asks for an unencoded body, so the length from getContentLength matches
                        // the bytes actually read, and the data is not decompressed on the way.
                        con.setRequestProperty("Accept-Encoding","identity");
                        if (insideCloud) {
                            //////////////////////////
                            // start: add Header
                            String gmtDate = currentGmtDate();
                            String sign = "";
                            // No Content-Type header is sent on this GET, so the content-type
                            // field of the signed text is empty. For bucket "bkt" and url "a.bin"
                            // the lines are GET, empty, empty, date, /bkt/a.bin.
                            String requestfile = "GET\n";
                            requestfile += "\n";
                            requestfile += ("\n");
                            requestfile += (gmtDate + "\n");
                            requestfile += ("/" + bucket + "/");
                            requestfile += url;
                            try {
                                sign = buildOssAuthorization(accessKeyId, accessKeySecret, requestfile);
                            } catch (Exception e) {
                                Logger.error("OSSException", "Get OSS signature failed!");
                            }
                            con.setRequestProperty("Date", gmtDate);
                            con.setRequestProperty("Authorization", sign);
                            // end: add Header
                            //////////////////////////
                        }
                        // After connect, getInputStream throws an IOException for error statuses
                        // such as 404. in is still null at that point, so such a reply is reported
                        // as "can not connect" with the url.
                        con.connect();

                        in = con.getInputStream();
                        final int downloadSize = con.getContentLength();
                        // A known length gives an exactly sized buffer. Without one, the buffer
                        // starts at 1 MiB and never grows, so a body of unknown length must fit in
                        // 1 MiB. A longer one makes put throw BufferOverflowException, which
                        // becomes the task's error.
                        buffer = ByteBuffer.allocate(downloadSize < 0 ? 1024 * 1024 : downloadSize);
                        byte[] tmpBytes = new byte[100 * 1024];
                        int bytesRead = 0;
                        int total = 0;
                        while ((bytesRead = in.read(tmpBytes, 0, tmpBytes.length)) != -1) {
                            buffer.put(tmpBytes, 0, bytesRead);
                            total += bytesRead;
                            // When onProgress returns false, onDownloadInterrupted is called and
                            // an InterruptedException is thrown. It is not an IOException, so the
                            // catches below pass it by and it becomes the task's error.
                            if (listener != null && !listener.onProgress(total, downloadSize)) {
                                listener.onDownloadInterrupted();
                                throw new InterruptedException("OSS downloadUrlToByteBuffer: downloading " +
                                        "is interrupted");
                            }
                        }
                        if (listener != null) listener.onDownloadComplete();
                    } catch (MalformedURLException e) {
                        throw new InvalidParameterException("OSS downloadUrlToByteBuffer: bad url format");
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A null stream means the failure came before any data, either during
                        // connect or from an error status. Once reading has begun, a failure is
                        // reported as a plain IOException instead.
                        if (null == in) {
                            throw new NetworkErrorException("OSS downloadUrlToByteBuffer: can not connect to url:"
                                    + url);
                        } else {
                            throw new IOException("OSS downloadUrlToByteBuffer: error occurred while downloading");
                        }
                    } finally {
                        // After the stream is closed and no exception has left the block, the
                        // buffer is flipped: limit becomes the byte count and position 0. For
                        // example, 300 bytes read into a 1 MiB buffer give limit 300, which
                        // downloadUrlToBytes relies on.
                        if (in != null)
                            in.close();
                    }

                    ((Buffer) buffer).flip();
                } catch (Exception e) {
                    error = e;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (con != null) con.disconnect();
            }

            /**
             * Interrupting the caller while it waits disconnects the download. The worker's read
             * then fails with an IOException after the stream opened, and that error is rethrown
             * to the caller once the wait resumes and ends.
             */
            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        DownloadBufferTask task = new DownloadBufferTask("downloadUrlToByteBuffer");
        task.start();
        task.await();

        // With no error, the returned buffer is already flipped and ready for reading from
        // position 0.
        if (task.error != null)
            throw task.error;
        else
            return task.buffer;
    }

    /**
     * 将URL对应的文件下载到内存中
     *
     * @param innerHost       内网域名
     * @param bucket          存储空间名称
     * @param accessKeyId     OSS的accesskey id
     * @param accessKeySecret OSS的accesskey secret
     * @param url             服务器的url
     * @param insideCloud     是否在阿里云内部
     * @param listener        回调接口
     * @return 返回Bytes格式的字节流
     * @throws Exception 如果下载过程中有异常发生，则会抛出此异常
     */
    public static BinaryBuffer downloadUrlToBytes(String innerHost, String bucket,
                                                  String accessKeyId, String accessKeySecret,
                                                  String url, boolean insideCloud,
                                                  UploadListener listener)
            throws Exception
    {
        // Runs the whole blocking buffer download, listener callbacks included, before copying.
        // Any exception from it passes through unchanged.
        ByteBuffer buffer = downloadUrlToByteBuffer(innerHost, bucket, accessKeyId, accessKeySecret,
                url, insideCloud, listener);
        // array() returns the whole backing array, so only the filled part up to limit() is
        // copied and wrapped.
        return BinaryBuffer.wrap(Arrays.copyOf(buffer.array(), buffer.limit()));
    }

    /**
     * 将URL对应的文件下载到本地文件中
     *
     * @param innerHost       内网域名
     * @param bucket          存储空间名称
     * @param accessKeyId     OSS的accesskey id
     * @param accessKeySecret OSS的accesskey secret
     * @param url             服务器的url
     * @param insideCloud     是否在阿里云内部
     * @param filename        将下载内容保存到文件中的路径
     * @param listener        回调接口
     * @throws Exception 如果下载过程中有异常发生，则会抛出此异常
     */
    public static void downloadUrlToFile(String innerHost, String bucket,
                                         String accessKeyId, String accessKeySecret,
                                         String url, boolean insideCloud,
                                         String filename,
                                         UploadListener listener)
            throws Exception {
        // define task
        class DownloadFileTask extends PriorityThread {
            public Exception error;
            public HttpURLConnection con;

            public DownloadFileTask(String name) { super(name); }

            @Override
            public void run()
            {
                super.run();
                InputStream in = null;
                FileOutputStream fOut = null;
                try {
                    try {
                        // Both arguments are checked before anything is opened, so a null leaves
                        // no temporary file behind.
                        if (null == url) {
                            throw new NullPointerException("OSS downloadUrlToFile: url is null");
                        }
                        if (null == filename) {
                            throw new NullPointerException("OSS downloadUrlToFile: file name is null");
                        }

                        con = (HttpURLConnection) (new URL(
                                (insideCloud ? innerHost : "") + url)).openConnection();
                        con.setConnectTimeout(TIMEOUT_MILLIS);
                        con.setReadTimeout(TIMEOUT_MILLIS);
                        con.setRequestMethod("GET");
                        // Identity encoding keeps the reported length equal to the bytes written
                        // to disk, so progress totals end at downloadSize when a length was sent.
                        con.setRequestProperty("Accept-Encoding","identity");
                        if (insideCloud) {
                            //////////////////////////
                            // start: add Header
                            String gmtDate = currentGmtDate();
                            String sign = "";
                            String requestfile = "GET\n";
                            requestfile += "\n";
                            requestfile += ("\n");
                            requestfile += (gmtDate + "\n");
                            requestfile += ("/" + bucket + "/");
                            requestfile += url;
                            try {
                                sign = buildOssAuthorization(accessKeyId, accessKeySecret, requestfile);
                            } catch (Exception e) {
                                Logger.error("OSSException", "Get OSS signature failed!");
                            }
                            con.setRequestProperty("Date", gmtDate);
                            con.setRequestProperty("Authorization", sign);
                            // end: add Header
                            //////////////////////////
                        }
                        con.connect();

                        in = con.getInputStream();
                        final int downloadSize = con.getContentLength();
                        byte[] bytes = new byte[100 * 1024];
                        // Data goes to a sibling file with ".temp" appended, so "/d/x.bin" is
                        // written as "/d/x.bin.temp" first. An existing destination stays
                        // untouched until the download has fully arrived.
                        fOut = new FileOutputStream(filename + ".temp");
                        int bytesRead = 0;
                        int total = 0;
                        while ((bytesRead = in.read(bytes, 0, bytes.length)) != -1) {
                            fOut.write(bytes, 0, bytesRead);
                            total += bytesRead;
                            // On interruption the partial .temp file stays on disk and the
                            // destination is left as it was. The InterruptedException is not an
                            // IOException, so the catches below skip it.
                            if (listener != null && !listener.onProgress(total, downloadSize)) {
                                listener.onDownloadInterrupted();
                                throw new InterruptedException("OSS downloadUrlToFile: downloading is interrupted");
                            }
                        }
                        fOut.flush();
                        File temp = new File(filename + ".temp");
                        File dest = new File(filename);
                        // The old destination is deleted first because File.renameTo does not
                        // replace an existing target on every platform. The two steps together are
                        // not atomic.
                        if (dest.exists()) {
                            dest.delete();
                        }
                        temp.renameTo(dest);
                        if (listener != null) listener.onDownloadComplete();
                    } catch (MalformedURLException e) {
                        // Unlike the buffer download, URL errors and I/O errors here also report
                        // onDownloadInterrupted before the exception is thrown.
                        if (listener != null) listener.onDownloadInterrupted();
                        throw new InvalidParameterException("OSS downloadUrlToFile: bad url format");
                    } catch (IOException e) {
                        if (listener != null) listener.onDownloadInterrupted();
                        // in is set before the temporary file is created. A failure to create the
                        // file therefore counts as an I/O error during the download, not as a
                        // connection failure.
                        if (null == in)
                            throw new NetworkErrorException("OSS downloadUrlToFile: can not connect to url:"
                                    + url);
                        else
                            throw new IOException("OSS downloadUrlToFile: error occured while downloading");
                    } finally {
                        // Both streams are closed here, and this happens after the rename above on
                        // the success path.
                        if (in != null) in.close();
                        if (fOut != null) fOut.close();
                    }
                } catch (Exception e) {
                    error = e;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (con != null) con.disconnect();
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        DownloadFileTask task = new DownloadFileTask("downloadUrlToFile");
        task.start();
        task.await();

        if (task.error != null)
            throw task.error;
    }

    //##############################################################################################
    //
    //   删除文件
    //
    //##############################################################################################

    /**
     * 删除文件
     *
     * @param innerHost       内网域名
     * @param bucket          存储空间名称
     * @param accessKeyId     OSS的accesskey id
     * @param accessKeySecret OSS的accesskey secret
     * @param url             需要删除的文件名称
     * @param insideCloud     是否在阿里云内部
     * @param listener		  回调接口
     * @throws Exception 如果删除过程中有异常发生，则会抛出此异常
     */
    public static void deleteObject(String innerHost, String bucket, String accessKeyId,
                                    String accessKeySecret, String url, boolean insideCloud,
                                    UploadListener listener)
            throws Exception {
        // define task
        class DeleteTask extends PriorityThread {
            public Exception error;
            /**
             * Written once by run() when the connection opens, and read by interrupt() on the
             * waiting thread.
             */
            public HttpURLConnection con;

            public DeleteTask(String name) {super(name);}

            @Override
            public void run()
            {
                super.run();
                try {
                    try {
                        if (null == url) {
                            throw new NullPointerException("OSS.delete: url is null");
                        }
                        // Same URL rule as the other requests: innerHost is prefixed only when
                        // insideCloud is true.
                        con = (HttpURLConnection) (new URL(
                                (insideCloud ? innerHost : "") + url)).openConnection();
                        con.setConnectTimeout(TIMEOUT_MILLIS);
                        con.setReadTimeout(TIMEOUT_MILLIS);
                        con.setRequestMethod("DELETE");

                        if (insideCloud) {
                            {
                                //////////////////////////
                                // start: add Header
                                String gmtDate = currentGmtDate();
                                String sign = "";
                                // This signed text names a form content type. It matches only
                                // because the same Content-Type header is set below in the same
                                // branch.
                                String requestfile = "DELETE\n";
                                requestfile += "\n";
                                requestfile += ("application/x-www-form-urlencoded" + "\n");
                                requestfile += (gmtDate + "\n");
                                requestfile += ("/" + bucket + "/");
                                requestfile += url;
                                try {
                                    sign = buildOssAuthorization(accessKeyId, accessKeySecret, requestfile);
                                } catch (Exception e) {
                                    Logger.error("OSSException", "Get OSS signature failed!");
                                }
                                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                con.setRequestProperty("Date", gmtDate);
                                con.setRequestProperty("Authorization", sign);
                            }
                        }


                        // The first getResponseCode call sends the request; the second one returns
                        // the cached status. Any 2xx, including 204, counts as deleted.
                        if (con.getResponseCode() >= HTTP_SUCCESS_MIN &&
                                con.getResponseCode() <= HTTP_SUCCESS_MAX) {
                            if (listener != null) listener.onDeleted();
                        } else {
                            // 无论错误信息能否读取，都按删除失败处理
                            try {
                                BufferedReader reader =
                                        new BufferedReader(
                                                new InputStreamReader(con.getErrorStream()));
                                StringBuffer sb = new StringBuffer();
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                Logger.error("OSSException",
                                        "code:" + new String(String.valueOf(con.getResponseCode()) + " ")
                                                + "error: " + sb.toString());
                            } finally {
                                // As in the upload, throwing in finally makes every non-2xx reply
                                // end as NetworkErrorException after onDeleteFailed.
                                if (listener != null) listener.onDeleteFailed();
                                throw new NetworkErrorException("OSS.delete: delete failed");
                            }
                        }
                    } catch (MalformedURLException e) {
                        throw new InvalidParameterException("OSS.delete: bad url format");

                    } catch (IOException e) {
                        // Every IOException, whether from connecting or from reading the status,
                        // becomes NetworkErrorException with the url in its message.
                        if (true) {
                            throw new NetworkErrorException("OSS.delete: can not connect to url:" + url);
                        } else {
                            throw new IOException("OSS.delete: error occurred while uploading");
                        }
                    }
                } catch (Exception e) {
                    error = e;
                }

            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (con != null) con.disconnect();
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        // Only error is read back, so success is signalled by the method returning normally.
        DeleteTask task = new DeleteTask("delete");
        task.start();
        task.await();

        if (task.error != null)
            throw task.error;
    }

    //##############################################################################################
    //
    //   列出文件
    //
    //##############################################################################################

    /**
     * 列出OSS指定路径 下面的所有文件（含有相同的前缀）
     *
     * @param objectList      结果列表
     * @param innerHost       内网域名
     * @param bucket          存储空间名称
     * @param accessKeyId     OSS的accesskey id
     * @param accessKeySecret OSS的accesskey secret
     * @param prefix          前缀（如果是获取bucket下面的根目录，则传空字符串 ""）
     * @param url             分页标记（marker）
     * @param insideCloud     是否在阿里云内部
     * @param listener		  回调接口
     * @throws Exception 如果过程中有异常发生，则会抛出此异常
     */
    public static void listObject(List<ObjectInfo> objectList,
                                  String innerHost, String bucket,
                                  String accessKeyId, String accessKeySecret,
                                  String prefix, String url, boolean insideCloud,
                                  UploadListener listener)
            throws Exception {
        // define task
        class ListObjectTask extends PriorityThread {
            public Exception error;
            public HttpURLConnection con;

            public ListObjectTask(String name) {super(name);}

            @Override
            public void run()
            {
                super.run();
                try {
                    try {
                        // The number of entries already in objectList before this page. After
                        // parsing it tells how many this page added, which the paging check relies
                        // on.
                        int listSize = objectList.size();
                        String marker = url;
                        // A null or empty marker becomes "", which asks for the first page.
                        if (url == null || url.isEmpty()) {
                            marker = "";
                        }
                        if (prefix != null && prefix.trim().length() != 0) {
                            con = (HttpURLConnection) (new URL(
                                    innerHost + "?prefix=" + prefix
                                            + "&max-keys=100" + "&marker=" + marker)).openConnection();
                        } else {
                            con = (HttpURLConnection) (new URL(
                                            innerHost + "?max-keys=100" + "&marker=" + marker))
                                    .openConnection();
                        }
                        con.setConnectTimeout(TIMEOUT_MILLIS);
                        con.setReadTimeout(TIMEOUT_MILLIS);
                        con.setRequestMethod("GET");
                        // The signed resource is just "/bucket/", without the prefix or query
                        // parameters, and the content type signed has to equal the Content-Type
                        // header set below.
                        if (insideCloud) {
                            //////////////////////////
                            // start: add Header
                            String gmtDate = currentGmtDate();
                            String sign = "";
                            String requestfile = "GET\n";
                            requestfile += "\n";
                            requestfile += ("application/x-www-form-urlencoded" + "\n");
                            requestfile += (gmtDate + "\n");
                            requestfile += ("/" + bucket + "/");
                            // listobject需要访问bucket根目录
                            try {
                                sign = buildOssAuthorization(accessKeyId, accessKeySecret, requestfile);
                            } catch (Exception e) {
                                Logger.error("OSSException", "Get OSS signature failed!");
                            }
                            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            con.setRequestProperty("Date", gmtDate);
                            con.setRequestProperty("Authorization", sign);
                            // end: add Header
                            //////////////////////////
                        }


                        // Both status reads come after the request is sent. A 2xx reply is parsed
                        // as XML; anything else is logged and thrown.
                        if (con.getResponseCode() >= HTTP_SUCCESS_MIN &&
                                con.getResponseCode() <= HTTP_SUCCESS_MAX) {
                            BufferedReader reader = null;
                            String nextMarker = null;
                            try {
                                reader = new BufferedReader(
                                                new InputStreamReader(con.getInputStream()));

                                // The reader is handed to the pull parser, which reads the reply
                                // event by event as it walks the loop below.
                                XmlPullParser parser = Xml.newPullParser();
                                parser.setInput(reader);
                                int eventType = parser.getEventType();
                                ObjectInfo info = null;
                                // Each Contents start tag opens a fresh ObjectInfo. Key, Size and
                                // ETag fill it from the text event that follows, and the closing
                                // Contents tag appends it to the list. NextMarker is kept for the
                                // next page wherever it appears.
                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                    switch (eventType) {
                                        case XmlPullParser.START_TAG:
                                            if (parser.getName().equals("Contents")) {
                                                info = new ObjectInfo();
                                            } else if (parser.getName().equals("Key")) {
                                                // next() moves to the element's text. For an empty
                                                // element it lands on the end tag, where getText
                                                // gives null.
                                                parser.next();
                                                info.key = parser.getText();
                                            } else if (parser.getName().equals("Size")) {
                                                parser.next();
                                                // A missing or non-numeric Size makes parseLong
                                                // throw. The catch below turns that into
                                                // onListFailed and a NetworkErrorException, while
                                                // entries already added stay in the list.
                                                info.size = Long.parseLong(parser.getText());
                                            } else if (parser.getName().equals("ETag")) {
                                                parser.next();
                                                info.etag = parser.getText();
                                            } else if (parser.getName().equals("NextMarker")) {
                                                parser.next();
                                                nextMarker = parser.getText();
                                            }
                                            break;
                                        case XmlPullParser.END_TAG:
                                            if (parser.getName().equals("Contents")) {
                                                // Clearing info means a Key, Size or ETag found
                                                // outside a Contents element has no object to write
                                                // into.
                                                objectList.add(info);
                                                info = null;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    eventType = parser.next();
                                }
                                // Called once per page, after that page's entries were added, and
                                // before any further page is fetched.
                                if (listener != null) listener.onListed(objectList);
                            } catch (Exception e) {
                                // Any parse failure reports onListFailed and is wrapped in
                                // NetworkErrorException. That exception is not an IOException, so
                                // it reaches the outer catch directly.
                                if (listener != null) listener.onListFailed();
                                e.printStackTrace();
                                throw new NetworkErrorException(e);
                            } finally {
                                if (reader != null) {
                                    reader.close();
                                }
                            }

                            //如果本次结果达到100条，有可能是结果被截断了
                            if (objectList.size() - listSize == 100 && nextMarker != null) {
                                // The next page is fetched only when this page added exactly 100
                                // entries and a NextMarker came back. With 250 objects the pages
                                // add 100, 100 and 50, so the third request ends the chain. Each
                                // deeper call runs its own worker and blocks this one. A failure
                                // there becomes this task's error, while earlier pages stay in
                                // objectList.
                                listObject(objectList, innerHost, bucket, accessKeyId, accessKeySecret,
                                        prefix, nextMarker, insideCloud, listener);
                            }
                        } else {
                            BufferedReader reader = null;
                            // 无论错误信息能否读取，都按列举失败处理
                            try {
                                // The reader is closed in finally before the listener is told and
                                // the exception thrown, whether or not the error body could be
                                // read.
                                reader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                                StringBuffer sb = new StringBuffer();
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                Logger.error("OSSException",
                                        "code:" + new String(String.valueOf(con.getResponseCode()) + " ")
                                                + "error: " + sb.toString());
                            } finally {
                                if (null != reader) {
                                    reader.close();
                                }
                                if (listener != null) listener.onListFailed();
                                throw new NetworkErrorException("OSSKit.listobject: listobject failed");
                            }
                        }
                    } catch (MalformedURLException e) {
                        throw new InvalidParameterException("OSS.listobject: bad url format");

                    } catch (IOException e) {
                        // Every IOException becomes NetworkErrorException. Its message names the
                        // prefix, since this request has no single object url.
                        if (true) {
                            throw new NetworkErrorException("OSS.listobject: can not connect to url:"
                                    + prefix);
                        } else {
                            throw new IOException("OSS.listobject: error occurred while uploading");
                        }
                    }
                } catch (Exception e) {
                    error = e;
                }

            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (con != null) con.disconnect();
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        // An error rethrown here may come from any page, because the deeper pages run inside this
        // task's run().
        ListObjectTask task = new ListObjectTask("listObject");
        task.start();
        task.await();

        if (task.error != null)
            throw task.error;
    }

    //##############################################################################################
    //
    //   复制（拷贝）文件
    //
    //##############################################################################################
    
    /**
     * 复制（拷贝）文件
     *
     * @param innerHost       内网域名
     * @param bucket          存储空间名称
     * @param accessKeyId     OSS的accesskey id
     * @param accessKeySecret OSS的accesskey secret
     * @param sourceUrl       原始url
     * @param destUrl         目标url
     * @param insideCloud     是否在阿里云内部
     * @param listener		  回调接口
     * @throws Exception 如果复制过程中有异常发生，则会抛出此异常
     */
    public static void copyObject(String innerHost, String bucket, String accessKeyId,
                                  String accessKeySecret, String sourceUrl, String destUrl,
                                  boolean insideCloud, UploadListener listener)
            throws Exception 
    {
        // define task
        class CopyTask extends PriorityThread {
            public Exception error;
            public HttpURLConnection con;

            public CopyTask(String name) {super(name);}

            @Override
            public void run()
            {
                super.run();
                try {
                    try {
                        // Only sourceUrl is checked here. A null destUrl is appended as the text
                        // "null" in the URL below.
                        if (null == sourceUrl) {
                            throw new NullPointerException("OSS.copy: url is null");
                        }
                        // The request targets destUrl; the source is named only by the
                        // x-oss-copy-source header, which is added only inside the insideCloud
                        // branch.
                        con = (HttpURLConnection) (new URL(
                                (insideCloud ? innerHost : "") + destUrl)).openConnection();
                        con.setConnectTimeout(TIMEOUT_MILLIS);
                        con.setReadTimeout(TIMEOUT_MILLIS);
                        con.setRequestMethod("PUT");
                        if (insideCloud) {
                            //////////////////////////
                            // start: add Header
                            String gmtDate = currentGmtDate();
                            String sign = "";
                            String requestfile = "PUT\n";
                            requestfile += "\n";
                            requestfile += ("application/x-www-form-urlencoded" + "\n");
                            requestfile += (gmtDate + "\n");
                            // The copy-source header is signed as a lowercase name:value line
                            // between the date and the resource, and it must equal the header
                            // value set below. For bucket "bkt", source "a.bin" and destination
                            // "b.bin" the lines are PUT, empty, application/x-www-form-urlencoded,
                            // date, x-oss-copy-source:/bkt/a.bin, /bkt/b.bin.
                            requestfile += "x-oss-copy-source:/" + bucket + "/" + sourceUrl + "\n";
                            requestfile += ("/" + bucket + "/");
                            requestfile += destUrl;
                            try {
                                sign = buildOssAuthorization(accessKeyId, accessKeySecret, requestfile);
                            } catch (Exception e) {
                                Logger.error("OSSException", "Get OSS signature failed!");
                            }
                            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            con.setRequestProperty("Date", gmtDate);
                            con.setRequestProperty("Authorization", sign);
                            con.setRequestProperty("x-oss-copy-source", "/" + bucket + "/" + sourceUrl);
                            // end: add Header
                            //////////////////////////
                        }


                        // Success is judged only by a 2xx status; the reply body is not read on
                        // this path.
                        if (con.getResponseCode() >= HTTP_SUCCESS_MIN &&
                                con.getResponseCode() <= HTTP_SUCCESS_MAX) {
                            if (listener != null) listener.onCopied();
                        } else {
                            // 无论错误信息能否读取，都按复制失败处理
                            try {
                                BufferedReader reader =
                                        new BufferedReader(
                                                new InputStreamReader(con.getErrorStream()));
                                StringBuffer sb = new StringBuffer();
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                Logger.error("OSSException",
                                        "code:" + new String(String.valueOf(con.getResponseCode()) + " ")
                                                + "error: " + sb.toString());
                            } finally {
                                if (listener != null) listener.onCopyFailed();
                                throw new NetworkErrorException("OSS.copy: copy failed");
                            }
                        }
                    } catch (MalformedURLException e) {
                        throw new InvalidParameterException("OSS.copy: bad url format");

                    } catch (IOException e) {
                        if (true) {
                            // Every IOException becomes NetworkErrorException, and the message
                            // names the source url, not the destination.
                            throw new NetworkErrorException("OSS.copy: can not connect to url:" + sourceUrl);
                        } else {
                            throw new IOException("OSS.copy: error occurred while uploading");
                        }
                    }
                } catch (Exception e) {
                    error = e;
                }

            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (con != null) con.disconnect();
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        CopyTask task = new CopyTask("copy");
        task.start();
        task.await();

        if (task.error != null)
            throw task.error;
    }

    //##############################################################################################
    //
    //   重命名文件
    //
    //##############################################################################################
    /**
     * 重命名文件(文件夹）<br>
     * 通过copy和delete的组合来实现
     *
     * @param innerHost       内网域名
     * @param bucket          存储空间名称
     * @param accessKeyId     OSS的accesskey id
     * @param accessKeySecret OSS的accesskey secret
     * @param sourceUrl       原始url
     * @param newUrl          新的url
     * @param insideCloud     是否在阿里云内部
     * @param listener		  回调接口
     * @throws Exception 如果重命名过程中有异常发生，则会抛出此异常
     */
    public static void renameObject(String innerHost, String bucket, String accessKeyId,
                                    String accessKeySecret, String sourceUrl,
                                    String newUrl, boolean insideCloud, UploadListener listener)
            throws Exception
    {
     // define task
        class RenameTask extends PriorityThread
        {
            public Exception error;
            public HttpURLConnection con;

            public RenameTask(String name) {super(name);}

            @Override
            public void run() {
                super.run();
                try {
                    if (null == sourceUrl) {
                        throw new NullPointerException("OSS.rename: url is null");
                    }
                    // The copy has to succeed before the delete is tried. copyObject throws on any
                    // failure, which skips the delete and leaves the source in place. Each nested
                    // call starts its own worker and blocks this one, so the listener gets the
                    // copy callbacks first and then the delete callbacks.
                    copyObject(innerHost, bucket, accessKeyId, accessKeySecret, sourceUrl, newUrl,
                            insideCloud, listener);
                    // If the delete fails after a successful copy, the source and the new object
                    // both exist, and the error that is rethrown concerns only the delete.
                    deleteObject(innerHost, bucket, accessKeyId, accessKeySecret, sourceUrl,
                            insideCloud, listener);
                } catch (Exception e) {
                    error = e;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (con != null) con.disconnect();
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        // The rename worker itself starts one worker for the copy and one for the delete, so the
        // caller blocks until all three threads have finished in turn.
        RenameTask task = new RenameTask("rename");
        task.start();
        task.await();

        if (task.error != null)
            throw task.error;
    }

    //##############################################################################################
    //
    //   查看文件是否存在
    //
    //##############################################################################################

    /**
     * 判断文件是否存在
     *
     * @param innerHost       内网域名
     * @param bucket          存储空间名称
     * @param accessKeyId     OSS的accesskey id
     * @param accessKeySecret OSS的accesskey secret
     * @param url             OSS上的文件路径
     * @param insideCloud     是否在阿里云内部
     * @throws Exception 如果过程中有异常发生，则会抛出此异常
     */
    public static boolean existFile(String innerHost, String bucket,
                                    String accessKeyId, String accessKeySecret,
                                    String url, boolean insideCloud,
                                    UploadListener listener)
            throws Exception {
        // define task
        class ExistFileTask extends PriorityThread {
            public Exception error;
            /**
             * Stays false unless a 2xx status arrives, so it is also false whenever error is set.
             */
            public boolean exists;
            public HttpURLConnection con;

            public ExistFileTask(String name) {super(name);}

            @Override
            public void run()
            {
                super.run();
                try {
                    // The null check sits outside the inner try, so a null url throws without
                    // calling onExistFailed.
                    if (null == url) {
                        throw new NullPointerException("OSS.existFile: url is null");
                    }

                    try {
                        URL url2 = new URL((insideCloud ? innerHost : "") + url);

                        // enable add restricted headers like Host & Content-Length
                        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
                        con = (HttpURLConnection) (url2.openConnection());
                        con.setConnectTimeout(TIMEOUT_MILLIS);
                        con.setReadTimeout(TIMEOUT_MILLIS);
                        // HEAD asks only for headers; the object body is never transferred.
                        con.setRequestMethod("HEAD");
                        if (insideCloud) {
                            //////////////////////////
                            // start: add Header
                            String gmtDate = currentGmtDate();
                            String sign = "";
                            String requestfile = "HEAD\n";
                            requestfile += "\n";
                            requestfile += ("\n");
                            requestfile += (gmtDate + "\n");
                            requestfile += ("/" + bucket + "/");
                            requestfile += url;
                            try {
                                sign = buildOssAuthorization(accessKeyId, accessKeySecret, requestfile);
                            } catch (Exception e) {
                                Logger.error("OSSException", "Get OSS signature failed!");
                            }
                            con.setRequestProperty("Date", gmtDate);
                            con.setRequestProperty("Authorization", sign);
                            // end: add Header
                            //////////////////////////
                        }

                        // Any non-2xx reply yields false without an exception, so callers cannot
                        // tell a missing object from a refused request by the return value alone.
                        if (con.getResponseCode() >= HTTP_SUCCESS_MIN &&
                                con.getResponseCode() <= HTTP_SUCCESS_MAX) {
                            exists = true;
                            if (listener != null) listener.onExistChecked(true);
                        } else {
                            exists = false;
                            if (listener != null) listener.onExistChecked(false);
                            InputStream error = con.getErrorStream(); // null: a reply to HEAD has no body
                            // The body is read only so it can be logged with the status. For HEAD
                            // it is usually empty, and then the log shows only the code.
                            BufferedReader reader =
                                    new BufferedReader(
                                            new InputStreamReader(error != null ? error : new ByteArrayInputStream(new byte[0])));
                            StringBuffer sb = new StringBuffer();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            Logger.error("OSSException",
                                    "code:" + new String(String.valueOf(con.getResponseCode()) + " ")
                                            + "error: " + sb.toString());
                        }
                    } catch (MalformedURLException e) {
                        // Both failure paths call onExistFailed before throwing, so the listener
                        // hears about each failure that gets past the null check.
                        if (listener != null) listener.onExistFailed();
                        throw new InvalidParameterException("OSS.existFile: bad url format");
                    } catch (IOException e) {
                        if (listener != null) listener.onExistFailed();
                        // Unlike the other operations, every I/O failure here is rethrown as a
                        // plain IOException, whether it came from connecting or from reading the
                        // status.
                        throw new IOException("OSS.existFile: error occurred while existFile");
                    }
                } catch (Exception e) {
                    error = e;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (con != null) con.disconnect();
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        // The result is false for any non-2xx status; only URL and I/O failures or a null url
        // throw.
        ExistFileTask task = new ExistFileTask("existFile");
        task.start();
        task.await();

        if (task.error != null)
            throw task.error;
        else return task.exists;
    }

    //##############################################################################################
    //
    //   获取文件信息
    //
    //##############################################################################################

    /**
     * 获取文件信息
     *
     * @param innerHost       内网域名
     * @param bucket          存储空间名称
     * @param accessKeyId     OSS的accesskey id
     * @param accessKeySecret OSS的accesskey secret
     * @param url             OSS上的文件路径
     * @param insideCloud     是否在阿里云内部
     * @throws Exception 如果过程中有异常发生，则会抛出此异常
     */
    public static ObjectInfo getFileInfo(String innerHost, String bucket,
                                    String accessKeyId, String accessKeySecret,
                                    String url, boolean insideCloud,
                                    UploadListener listener)
            throws Exception {
        // define task
        class GetFileInfoTask extends PriorityThread {
            public Exception error;
            public ObjectInfo fileInfo;
            public HttpURLConnection con;

            public GetFileInfoTask(String name) {super(name);}

            @Override
            public void run()
            {
                super.run();
                try {
                    try {
                        if (null == url) {
                            throw new NullPointerException("OSS.getFileInfo: url is null");
                        }

                        URL url2 = new URL((insideCloud ? innerHost : "") + url);

                        // enable add restricted headers like Host & Content-Length
                        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
                        con = (HttpURLConnection) (url2.openConnection());
                        con.setConnectTimeout(TIMEOUT_MILLIS);
                        con.setReadTimeout(TIMEOUT_MILLIS);
                        con.setRequestMethod("HEAD");
                        // Identity encoding keeps Content-Length describing the stored bytes
                        // rather than a compressed reply.
                        con.setRequestProperty("Accept-Encoding","identity");
                        if (insideCloud) {
                            //////////////////////////
                            // start: add Header
                            String gmtDate = currentGmtDate();
                            String sign = "";
                            String requestfile = "HEAD\n";
                            requestfile += "\n";
                            requestfile += ("\n");
                            requestfile += (gmtDate + "\n");
                            requestfile += ("/" + bucket + "/");
                            requestfile += url;
                            try {
                                sign = buildOssAuthorization(accessKeyId, accessKeySecret, requestfile);
                            } catch (Exception e) {
                                Logger.error("OSSException", "Get OSS signature failed!");
                            }
                            con.setRequestProperty("Date", gmtDate);
                            con.setRequestProperty("Authorization", sign);
                            // end: add Header
                            //////////////////////////
                        }

                        if (con.getResponseCode() >= HTTP_SUCCESS_MIN &&
                                con.getResponseCode() <= HTTP_SUCCESS_MAX) {

                            fileInfo = new ObjectInfo();
                            // Taken from Content-Length through getContentLength, so it is -1 when
                            // the header is absent or above Integer.MAX_VALUE.
                            fileInfo.size = con.getContentLength();
                            fileInfo.key = url2.toString();
                            fileInfo.etag = con.getHeaderField("ETag");
                            // Both header reads return null when the reply lacks that header.
                            fileInfo.lastModified = con.getHeaderField("Last-Modified");

                            if (listener != null) listener.onFileInfo(true, fileInfo);
                        } else {
                            // 无论错误信息能否读取，都按获取失败处理
                            try {
                                BufferedReader reader =
                                        new BufferedReader(
                                                new InputStreamReader(con.getErrorStream()));
                                StringBuffer sb = new StringBuffer();
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line);
                                }
                                Logger.error("OSSException",
                                        "code:" + new String(String.valueOf(con.getResponseCode()) + " ")
                                                + "error: " + sb.toString());
                            } finally {
                                // The listener hears of the failure with a null info before the
                                // exception replaces any error from reading the body.
                                if (listener != null) listener.onFileInfo(false, null);
                                throw new NetworkErrorException("OSS.getFileInfo: getFileInfo failed");
                            }
                        }
                    } catch (MalformedURLException e) {
                        throw new InvalidParameterException("OSS.getFileInfo: bad url format");
                    } catch (IOException e) {
                        if (true) {
                            // Every IOException becomes NetworkErrorException naming the url.
                            throw new NetworkErrorException("OSS.getFileInfo: can not connect to url:" + url);
                        } else {
                            throw new IOException("OSS.getFileInfo: error occurred while uploading");
                        }
                    }
                } catch (Exception e) {
                    error = e;
                }
            }

            @Override
            public void interrupt() {
                super.interrupt();
                if (con != null) con.disconnect();
            }

            public void await() {
                try {
                    join();
                } catch (InterruptedException e) {
                    interrupt();
                    e.printStackTrace();
                    await();
                }
            }
        }

        // fileInfo is null only when error is set, so a normal return always yields a filled
        // object.
        GetFileInfoTask task = new GetFileInfoTask("getFileInfo");
        task.start();
        task.await();

        if (task.error != null)
            throw task.error;
        else return task.fileInfo;
    }

    //##############################################################################################
    //
    //   内部使用函数
    //
    //##############################################################################################
    private static String currentGmtDate() throws NetworkErrorException {
        // A new formatter is made on each call because one SimpleDateFormat cannot be shared
        // between the worker threads without locking.
        final SimpleDateFormat sdf =
                new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        // The GMT zone and Locale.US give English three-letter day and month names and a time in
        // GMT, matching the literal GMT suffix in the pattern.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The time comes from NtpClock, not from the device clock. A NetworkErrorException from
        // here is not caught by the signing try blocks, so in the tasks it reaches the error field
        // and the request is never sent.
        long gmt = NtpClock.getNetworkTime();
        return sdf.format(new Date(gmt));
    }

    /**
     * Base64 without line wrapping, so no newline ends up inside the Authorization header value.
     */
    private static String hmacSha1Base64(String stringToSign, String accessKeySecret)
            throws Exception {

        String signature = "";
        // Keyed with the UTF-8 bytes of the secret and run over the UTF-8 bytes of the signed
        // text. The 20-byte digest encodes to a 28-character Base64 string.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(accessKeySecret.getBytes("UTF-8"),
                "HmacSHA1"));
        byte[] bytes = mac.doFinal(stringToSign.getBytes("UTF-8"));
        signature = Base64.encodeToString(bytes, Base64.NO_WRAP);

        return signature;
    }

    /**
     * Builds the value "OSS id:signature". Id "abc" with a 28-character signature gives 4 + 3 + 1
     * + 28 = 36 characters. On any failure it logs and returns an empty string instead of
     * throwing, so callers get an empty header value rather than an exception.
     */
    private static String buildOssAuthorization(String accessId, String accessKeySecret,
                                         String stringToSign) {
        String type = "OSS";
        String authorization = "";
        try {
            authorization = type + " " + accessId + ":" + hmacSha1Base64(stringToSign, accessKeySecret);
        } catch (Exception e) {
            Logger.error("OSSException", "HmacSHA1Encrypt failed!");
        }
        return authorization;
    }

    /**
     * A string of spaces counts as non-empty here, unlike the trim check that listObject applies
     * to its prefix.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();

    }
}
