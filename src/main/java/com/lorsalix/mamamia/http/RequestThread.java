/*
 * Sends one HTTP request per thread, encrypting the body and header values with RC4 and giving the
 * server the RC4 key encrypted under the server's RSA public key. run calls sendRequest only when
 * a listener is set. sendRequest loads or fetches the server public key and loads or creates the
 * RC4 key, caching both in PreferenceStore. It then encrypts the payload and headers, sends the
 * request with retries and decrypts the reply. Results reach the caller through ResponseListener
 * callbacks made from run, and the last text is also kept for getResponse.
 */
package com.lorsalix.mamamia.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.PreferenceStore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.interfaces.RSAPublicKey;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestThread extends Thread {

    /**
     * Plaintext body; the constructors turn null into an empty string, and a non-empty payload
     * makes the request a POST.
     */
    private String payload = "";
    private String url = "";
    private ResponseListener listener = null ;
    /**
     * Attempt count shared by the public-key fetch and the main request; defaults to 5.
     */
    private int retryCount = 5;
    private String response = "";
    private TreeMap<String, String> headers;
    /**
     * Base64 of the RSA-encrypted RC4 key, sent as the ExtC_C2SK header.
     */
    private String encryptedKey = "";

    public RequestThread(String url, String payload, ResponseListener callback){
        if( payload != null)
            this.payload = payload;
        this.url = url;
        this.listener = callback;
        // Only the last path segment names the thread, so url "user/login" gives "login_NetThr::
        // ". The other constructors use the whole url.
        setName(url.split("/")[url.split("/").length - 1] + "_NetThr:: ");
    }

    public RequestThread(String url, String payload, int retryCount, ResponseListener callback){
        if( payload != null)
            this.payload = payload;
        this.url = url;
        this.listener  = callback;
        this.retryCount = retryCount;
        setName(url + "_NetThr:: ");
    }

    /**
     * The map's values are replaced in place with their encrypted form when the request is sent,
     * so the caller's map is changed.
     */
    public RequestThread(String url, String payload, TreeMap<String, String> headers, ResponseListener callback){
        if( payload != null)
            this.payload = payload;
        this.url = url;
        this.listener  = callback;
        this.headers = headers;
        setName(url + "_NetThr:: ");
    }

    public RequestThread(String url, String payload, TreeMap<String, String> headers, int retryCount, ResponseListener callback){
        if( payload != null)
            this.payload = payload;
        this.url = url;
        this.listener  = callback;
        this.retryCount = retryCount;
        this.headers = headers;
        setName(url + "_NetThr:: ");
    }

    public String getResponse(){
        return this.response;
    }

    private void sendRequest(){

        String baseUrl = MamaMiaCommon.getApiBaseUrl();
        // From here on, the url field holds the absolute address used for the request.
        this.url = baseUrl + this.url;

        // Load the server public key, fetching it from the server if not stored yet
        // format of `publicKey`: <exponent>,<modulus>
        String publicKey = PreferenceStore.getInstance().getString("SERVER_PUBLIC_KEY", "");
        if( TextUtils.isEmpty(publicKey) ) {
            String serverPubKey = "";
            try {
                String serverPubKeyUrl = baseUrl + "getserverpublickey";
                URL url = new URL(serverPubKeyUrl);

                // Retries only on IOException, waiting one second each time. Any completed
                // exchange, even one with a non-200 status, ends the loop. With a retryCount of
                // zero or less, no fetch is attempted.
                for(int i=0; i<retryCount; i++){
                    try {
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(5 * 1000);
                        connection.setReadTimeout(5 * 1000);
                        connection.setRequestMethod("GET");
                        connection.setDoInput(true);
                        connection.setRequestProperty("Charset", "UTF-8");

                        int responseCode = connection.getResponseCode();
                        String contentEncoding = connection.getHeaderField("Content-Encoding");
                        boolean  isGzip = false;
                        if(contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")  ){
                            isGzip = true;
                        }

                        if (200 == responseCode) {

                            InputStream inputStream = null;

                            if(isGzip)
                            {
                                inputStream = new GZIPInputStream(connection.getInputStream());
                            }
                            else
                            {
                                inputStream = connection.getInputStream();
                            }

                            StringBuilder sb = new StringBuilder();
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(inputStream));

                            String line = null;
                            // readLine drops line endings, so a newline is added back after each
                            // line; the JSON parser below ignores it.
                            while ((line = reader.readLine()) != null) {
                                sb.append(line).append("\n");
                            }

                            serverPubKey = sb.toString();
                        }

                        connection.disconnect();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Thread.sleep need a try/catch
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                    }
                }


            }catch (MalformedURLException e){
                e.printStackTrace();
            }

            if( !TextUtils.isEmpty(serverPubKey) ) {
                try {
                    JSONObject jobj = new JSONObject(serverPubKey);
                    int code = jobj.getInt("code");
                    // The key is stored only when the reply's code is 1000. Otherwise publicKey
                    // stays empty, and the request ends below with an error callback that carries
                    // no message.
                    if (code == 1000) {
                        publicKey = jobj.getString("sapbk");
                        PreferenceStore.getInstance().putString("SERVER_PUBLIC_KEY", publicKey);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            if( TextUtils.isEmpty(publicKey) ) {
                listener.onError("");
                return;
            }

        }

        // Expects "exponent,modulus" as decimal integers, because createPublicKey parses both with
        // BigInteger(String). Index 1 is passed as the modulus and index 0 as the exponent.
        String[] arrKeys = publicKey.split(",");
        RSAPublicKey rsaPublicKey = RsaUtil.createPublicKey(arrKeys[1], arrKeys[0]);

        Rc4Cipher rc4Cipher = new Rc4Cipher();

        String rc4KeyStr = PreferenceStore.getInstance().getString("RC4_KEY", "");
        byte[] rc4Key;
        // The 32 random key bytes are generated once and then reused for later requests from their
        // Base64 copy in PreferenceStore.
        if( TextUtils.isEmpty(rc4KeyStr) ) {
            rc4Key = rc4Cipher.generateKey();

            rc4KeyStr = Base64.encodeToString(rc4Key, Base64.DEFAULT);
            PreferenceStore.getInstance().putString("RC4_KEY", rc4KeyStr);
        }else
            rc4Key = Base64.decode(rc4KeyStr, Base64.DEFAULT);
        // setKey also syncs the state box, so the payload below is encrypted from the start of the
        // keystream.
        rc4Cipher.setKey(rc4Key);


        byte[] payload2 = null ;
        try {
            // NO_WRAP keeps line breaks out of the Base64 text, which is sent as a header value.
            encryptedKey = Base64.encodeToString(RsaUtil.encrypt(rc4Key, rsaPublicKey),Base64.NO_WRAP);

            if( !TextUtils.isEmpty(this.payload) ) {

                byte[] bbb = this.payload.getBytes("UTF-8");
                byte[] mmm = new byte[bbb.length];
                // The output is sized by the UTF-8 byte count rather than the string length, since
                // one character can take several bytes.
                rc4Cipher.transform(bbb, mmm, bbb.length);

                payload2 = mmm;
            }

            if( null != this.headers ) {
                // Iteration using iterator
                Iterator<Map.Entry<String, String>> iterator = this.headers.entrySet().iterator();
                while (iterator.hasNext()) {
                    // Get the current value and replace it with its encrypted form
                    Map.Entry<String, String> entry = iterator.next();
                    String value = entry.getValue();

                    byte[] header = value.getBytes();
                    byte[] headerOut = new byte[header.length];
                    // transform keeps changing the state box between calls. Calling syncState
                    // before each value makes every header value, like the payload and the
                    // response, use the keystream from its start, independent of the others.
                    rc4Cipher.syncState();
                    rc4Cipher.transform(header, headerOut, headerOut.length);


                    String tmpStr =  Base64.encodeToString(headerOut, Base64.NO_WRAP);

                    // Changes the entry inside this.headers, the map passed to the constructor.
                    entry.setValue(tmpStr);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        String urlStr = this.url.replace(" ", "%20");
        try {
            URL url = new URL(urlStr);
            boolean completed = false ;
            String responseText = "";
            // Guarantees at least one attempt at the main request.
            if( this.retryCount <= 0 )
                this.retryCount = 1;

            if( this.payload == null )
                this.payload = "";

            for(int i=0; i<this.retryCount; i++){
                try {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(60 * 1000);
                    connection.setReadTimeout(60 * 1000);
                    // The method is chosen from the plaintext length: a non-empty payload means
                    // POST with the encrypted bytes, and otherwise GET with no body.
                    if ( this.payload.length() > 0 )
                        connection.setRequestMethod("POST");
                    else
                        connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    if ( this.payload.length() > 0 )
                        connection.setDoOutput(true);
                    connection.setRequestProperty("Charset", "UTF-8");

                    // The encrypted byte count, which equals the UTF-8 length of the payload
                    // because RC4 keeps the size unchanged.
                    if ( this.payload.length() > 0 )
                        connection.setRequestProperty("Content-length", "" + payload2.length);

                    if ( this.payload.length() > 0 )
                        connection.setRequestProperty("Content-Type", "application/json");

                    // Sent on every attempt, with or without a body.
                    connection.setRequestProperty("ExtC_C2SK", this.encryptedKey);

                    // Set headers for this connection
                    if( null != this.headers ) {

                        // Iteration using iterator
                        Iterator<Map.Entry<String, String>> iterator = this.headers.entrySet().iterator();
                        while (iterator.hasNext()) {
                            // Get the current key and value
                            Map.Entry<String, String> entry = iterator.next();
                            String key = entry.getKey();
                            String value = entry.getValue();
                            connection.setRequestProperty(key, value);
                        }
                    }

                    connection.connect();

                    if ( this.payload.length() > 0 ) {
                        OutputStream out = connection.getOutputStream();
                        DataOutputStream dop = new DataOutputStream(out);
                        dop.write(payload2);
                        dop.flush();
                        dop.close();
                    }

                    int responseCode = connection.getResponseCode();
                    String contentEncoding = connection.getHeaderField("Content-Encoding");
                    boolean  isGzip = false;
                    if(contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")  ){
                        isGzip = true;
                    }

                    boolean success = false;

                    if (200 == responseCode) {

                        InputStream inputStream = null;

                        if(isGzip)
                        {
                            inputStream = new GZIPInputStream(connection.getInputStream());
                        }
                        else
                        {
                            inputStream = connection.getInputStream();
                        }

                        boolean  isStreamMode = false;

                        // A true result means the listener took the raw stream, which is still
                        // RC4-encrypted. The body is then not read or decrypted and success stays
                        // false, so onResponse is not called, yet the attempt still counts as
                        // completed.
                        if(this.listener != null  )
                            isStreamMode = this.listener.onStreamReceived(inputStream,connection.getContentLength());

                        if(!isStreamMode )
                        {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];

                            int len;
                            while ((len = inputStream.read(buffer)) != -1) {
                                bos.write(buffer, 0, len);
                            }
                            bos.close();
                            inputStream.close();

                            byte[] bbb = bos.toByteArray();
                            byte[] mmm = new byte[bbb.length];
                            rc4Cipher.syncState();
                            // Decrypts from the start of the keystream, the same way the payload
                            // was encrypted.
                            rc4Cipher.transform(bbb, mmm, mmm.length);


                            // new String(byte[]) decodes with the platform default charset.
                            responseText = new String(mmm);
                            success = true;
                        }
                    } else {
                        // A non-200 status reports onError but still completes the attempt, so
                        // HTTP error codes are not retried; only IOExceptions are.
                        if (this.listener != null ) {
                            responseText = "Get error code " + responseCode + " from server.";
                            this.listener.onError(responseText);
                        }
                        success = false;
                    }

                    // Error text is stored too, so getResponse returns either the decrypted body
                    // or the last error message.
                    if( responseText.length() > 0 )
                        this.response = responseText;

                    connection.disconnect();

                    if( this.listener != null ) {
                        if (success)                    // Deliver the decrypted response text
                            this.listener.onResponse(responseText);
                    }
                    completed = true;
                    break;

                } catch (IOException e) {
                    e.printStackTrace();
                    // Thread.sleep need a try/catch
                    try{
                        Thread.sleep(1000);
                    }catch(InterruptedException e2){
                        e2.printStackTrace();
                    }
                    // Keeps the last exception message for the final error callback.
                    responseText = "Exception message:" + e.getMessage();
                }
            }

            if( this.listener != null ){
                // Reached with completed false only when every attempt threw IOException.
                if( !completed )
                    this.listener.onError("Sending request to server failed by network error. Please check and try again. " + responseText);
            }

        }catch (MalformedURLException e){
            e.printStackTrace();
        }
    }

    @Override
    public void run(){
        // Without a listener, no request is made at all.
        if( this.listener == null )
            return;

        sendRequest();
    }

    /**
     * Returns true only when there is an active network that reports connected and whose state is
     * CONNECTED. A missing ConnectivityManager counts as no network.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo networkInfo = null;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if( connMgr != null )
        {
            networkInfo = connMgr.getActiveNetworkInfo();
            if( networkInfo != null && networkInfo.isConnected() )
            {
                if ( networkInfo.getState() == NetworkInfo.State.CONNECTED )
                   return true;
                return false;
            }
            else
               return false;
        }
        else
            return false;
    }

    /**
     * onStreamReceived sees the raw, still encrypted body first and returns true if it consumed
     * it. onResponse gets the decrypted text, and onError gets a message. The boolean results of
     * onResponse and onError are not used here.
     */
    public interface ResponseListener {
        boolean onStreamReceived(InputStream inputStream,int streamLen);
        boolean onResponse(String response);
        boolean onError(String error);
    }
}
