/*
 * Tests the bridge's nativeHTTPRequest end to end. Each call names a callback id, and the test
 * waits for the page call _invokeCallback carrying that id, then URL-decodes its JSON argument and
 * checks error, code and body. A local server from startServer answers every request in a test
 * with one fixed status and body, and nextRequest shows what that server received. So the tests
 * also check that the method is upper-cased and that the path, the X-MobileId header and the form
 * body pass through. A 404 comes back as a normal answer, while an unsupported method or a closed
 * port comes back with error true.
 */
package com.valdanex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdanex.AppTestBase;

import java.net.ServerSocket;
import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Test;

public class NativeHttpRequestTest extends AppTestBase {

    /** The page's callback argument for callbackUuid, decoded. */
    private JSONObject callback(String callbackUuid) throws Exception {
        // Waiting on the call's prefix up to the id matches only this request's callback. The
        // parsing below expects the form _invokeCallback('id', 'encoded').
        String javascript = awaitJavascript("_invokeCallback('" + callbackUuid + "'");
        // The argument runs from just past the first ", '" to the last "')". For
        // _invokeCallback('post1', '%7B%7D') that is %7B%7D, which decodes to {}.
        String argument = javascript.substring(javascript.indexOf(", '") + 3, javascript.lastIndexOf("')"));
        // URLDecoder also turns '+' into a space, so a literal plus only survives if the callback
        // encodes it as %2B.
        return new JSONObject(URLDecoder.decode(argument, "UTF-8"));
    }

    @Test
    public void getAndPostCallBackWithTheServersAnswer() throws Exception {
        // Both requests below get this same answer, which is why the POST's callback also reports
        // 200.
        String base = startServer(200, "{\"ok\":1}");
        startReadyApp();

        bridge().nativeHTTPRequest("get1", base + "/status", "GET", "{}", "");
        JSONObject got = callback("get1");
        assertEquals(false, got.getBoolean("error"));
        assertEquals(200, got.getInt("code"));
        assertEquals("{\"ok\":1}", got.getString("body"));
        // The received request reads as method, path, X-MobileId value, a second field, then body.
        // With no headers and an empty body, both fields print null and the line ends in a space.
        assertEquals("GET /status null null ", nextRequest());

        // The lower-case "post" reaches the server as POST. The headers arrive as JSON text, and
        // the X-MobileId entry is sent as a real header.
        bridge().nativeHTTPRequest("post1", base + "/save", "post", "{\"X-MobileId\":\"m-7\"}", "name=pivot");
        assertEquals(200, callback("post1").getInt("code"));
        assertEquals("POST /save m-7 null name=pivot", nextRequest());
    }

    @Test
    public void errorStatusUnsupportedMethodAndDeadPortCallBack() throws Exception {
        String base = startServer(404, "missing");
        startReadyApp();

        bridge().nativeHTTPRequest("notFound", base + "/x", "GET", "{}", "");
        JSONObject notFound = callback("notFound");
        // A 404 still gives error false; status and body are passed to the page unchanged.
        assertEquals(false, notFound.getBoolean("error"));
        assertEquals(404, notFound.getInt("code"));
        assertEquals("missing", notFound.getString("body"));

        // PUT gives no status code: the callback carries error true and names the method in
        // errorDescription.
        bridge().nativeHTTPRequest("put", base + "/x", "PUT", "{}", "");
        JSONObject put = callback("put");
        assertTrue(put.getBoolean("error"));
        assertEquals("Unsupported HTTP method: PUT", put.getString("errorDescription"));

        int deadPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        bridge().nativeHTTPRequest("dead", "http://127.0.0.1:" + deadPort + "/x", "GET", "{}", "");
        assertTrue(callback("dead").getBoolean("error"));
    }
}
