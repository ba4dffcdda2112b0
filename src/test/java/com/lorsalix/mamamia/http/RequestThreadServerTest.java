/*
 * Tests the client's request envelope against a local CloudServer by running RequestThread
 * synchronously through a whole account flow: ask for a code, register, log in, then fetch the
 * profile with the returned token. Results are checked by the numeric code field of each reply.
 * The server prints the verification code on standard output, so the test captures that stream to
 * read the code back. The server host property is set before the server starts and cleared in
 * finally, together with stopping the server.
 */
package com.lorsalix.mamamia.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsalix.mamamia.MamaMiaCommon;
import com.lorsalix.mamamia.server.CloudServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestThreadServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the request on this thread and returns the decrypted reply as JSON. */
    private static JSONObject call(String url, String payload, String token) throws Exception {
        // A one-element array lets the anonymous listener hand the reply back to this method.
        final String[] reply = {null};
        TreeMap<String, String> headers = null;
        // The token header is sent only when a token is given; otherwise no header map is passed.
        if (token != null) {
            headers = new TreeMap<>();
            headers.put("ExtC_token", token);
        }
        new RequestThread(url, payload, headers, 1, new RequestThread.ResponseListener() {
            @Override
            public boolean onStreamReceived(InputStream inputStream, int streamLen) {
                return false;
            }

            @Override
            public boolean onResponse(String response) {
                reply[0] = response;
                return false;
            }

            @Override
            public boolean onError(String error) {
                return false;
            }
        }).run();
        return new JSONObject(reply[0]);
    }

    @Test
    public void signUpLogInAndTokenCheckThroughTheEnvelope() throws Exception {
        // Points the client at the loopback address, where the test server listens.
        System.setProperty(MamaMiaCommon.SERVER_HOST_PROPERTY, "127.0.0.1");
        CloudServer server = CloudServer.start(tmp.getRoot(), MamaMiaCommon.SERVER_PORT, 0);
        PrintStream console = System.out;
        try {
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // Standard output is captured only around this call, since the server prints the code
            // there as "phone: code".
            System.setOut(new PrintStream(printed, true));
            try {
                assertEquals(1000, call("getauthenticationcode", "{\"phoneno\":\"13800000000\"}", null).getInt("code"));
            } finally {
                System.setOut(console);
            }
            // The code is six digits following the phone number.
            Matcher code = Pattern.compile("13800000000: (\\d{6})").matcher(printed.toString());
            assertTrue(code.find());

            // A wrong code is refused with 4004, and the correct code then registers with 1000.
            assertEquals(4004, call("register", "{\"phoneno\":\"13800000000\",\"code\":\"x\",\"pwd\":\"secret1\"}", null).getInt("code"));
            assertEquals(1000, call("register", "{\"phoneno\":\"13800000000\",\"code\":\"" + code.group(1)
                    + "\",\"pwd\":\"secret1\"}", null).getInt("code"));
            // A wrong password gives 4003 and no token.
            assertEquals(4003, call("login", "{\"account\":\"13800000000\",\"pwd\":\"wrong1\",\"type\":1}", null).getInt("code"));
            JSONObject login = call("login", "{\"account\":\"13800000000\",\"pwd\":\"secret1\",\"type\":1}", null);
            assertEquals(1000, login.getInt("code"));

            // The user id goes in the query string; the token goes in the ExtC_token header.
            String detail = "getuserdetailinfobyid?userid=" + login.getInt("userid");
            JSONObject profile = call(detail, null, login.getString("token"));
            assertEquals(1000, profile.getInt("code"));
            // A new account has an empty thumbnail path.
            assertEquals("", profile.getJSONObject("iconinfo").getString("thum"));
            // An unknown token is refused with 4014.
            assertEquals(4014, call(detail, null, "-1").getInt("code"));
        } finally {
            server.stop();
            System.clearProperty(MamaMiaCommon.SERVER_HOST_PROPERTY);
        }
    }
}
