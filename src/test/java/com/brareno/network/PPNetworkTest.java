/*
 * Sends requests through PPNetwork to the test server's echo endpoints and checks what arrived
 * there and what came back. Each request goes through send, which awaits a recorder holding the
 * callback's events, the value, or the error. The echo answer is a JSON map of method, path
 * variables, params, headers and multipart parts, parsed with the MAP type token. Other endpoints
 * fail on purpose or answer slowly, to show how each failure becomes an exception.
 */
package com.brareno.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.brareno.SdkTest;
import com.brareno.app.request.PPRequestApp;
import com.brareno.base.exception.PPCancelException;
import com.brareno.base.exception.PPTimeoutException;
import com.brareno.network.api.model.JsonResult;
import com.brareno.network.exception.PPApiException;
import com.brareno.network.exception.PPNetworkException;
import com.brareno.network.model.HttpMethod;
import com.brareno.network.model.HttpScheme;
import com.brareno.network.multipart.PPFilePart;
import com.brareno.network.multipart.PPStringPart;
import com.brareno.network.request.PPRequest;
import com.brareno.network.request.PPRequestBase;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

@SuppressWarnings("unchecked")
public class PPNetworkTest extends SdkTest {

    /**
     * An anonymous subclass keeps the generic type of the answer, which Gson needs to build the
     * nested map.
     */
    private static final TypeToken<JsonResult<Map<String, Object>>> MAP = new TypeToken<JsonResult<Map<String, Object>>>() {
    };

    private Recorder<Map<String, Object>> send(PPRequest<?> request) throws InterruptedException {
        Recorder<Map<String, Object>> recorder = new Recorder<>();
        PPNetwork.requestCallback(request, recorder);
        return await(recorder);
    }

    private static Map<String, Object> map(Map<String, Object> value, String key) {
        // Gson turns JSON objects into maps, so nested sections are cast back to maps by key.
        return (Map<String, Object>) value.get(key);
    }

    @Test
    public void signedRequestsReachTheServerAndItsValueComesBack() throws Exception {
        // {name} in the path is filled from the param of that name; the other params, "note" among
        // them, arrive as params with their spaces and & intact.
        PPRequestApp<JsonResult<Map<String, Object>>> get = new PPRequestApp<>(HttpScheme.HTTPS, HttpMethod.GET, "/echo/item/{name}", MAP);
        get.addParam("name", "chips");
        get.addParam("note", "a b&c");
        Recorder<Map<String, Object>> got = send(get);
        // Every callback sees prepare, then complete, then the outcome, in that order.
        assertEquals("[prepare, complete, success]", got.events.toString());
        assertEquals("GET", got.value.get("method"));
        assertEquals("chips", map(got.value, "path_vars").get("name"));
        Map<String, Object> params = map(got.value, "params");
        assertEquals("a b&c", params.get("note"));
        // The device, locale and app id params are added by the app-level request itself, not by
        // the test.
        assertEquals("ANDROID", params.get("device_cd"));
        assertEquals("ENG", params.get("local_cd"));
        assertEquals(String.valueOf(APP_ID), params.get("app_id"));
        assertTrue(((String) map(got.value, "headers").get("user-agent")).startsWith("BrareNo SDK 1.8 190122 (ANDROID"));

        PPRequestBase<JsonResult<Map<String, Object>>> post = new PPRequestBase<>(HttpScheme.HTTPS, HttpMethod.POST, "/echo", MAP);
        post.addParam("amount", 25);
        got = send(post);
        assertEquals("POST", got.value.get("method"));
        // The int 25 arrives as the string "25", and a base request sends no app_id header.
        assertEquals("25", map(got.value, "params").get("amount"));
        assertNull(map(got.value, "headers").get("app_id"));

        // DELETE has no body: its params go in the query.
        PPRequestBase<JsonResult<Map<String, Object>>> delete = new PPRequestBase<>(HttpScheme.HTTPS, HttpMethod.DELETE, "/echo", MAP);
        delete.addParam("id", 7);
        assertEquals("7", map(send(delete).value, "params").get("id"));
    }

    @Test
    public void multipartSendsFilesAndFieldsWithTheirExactLength() throws Exception {
        File file = new File(context.getCacheDir(), "face.png");
        // 3000 bytes cycling through a to z, so the file is also valid UTF-8 text that can be
        // compared in full.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ('a' + i % 26);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        PPRequestBase<JsonResult<Map<String, Object>>> upload = new PPRequestBase<>(HttpScheme.HTTPS, HttpMethod.POST, "/echo", MAP);
        upload.addPart(new PPFilePart("file", file));
        upload.addPart(new PPStringPart("format", "png 한"));
        Map<String, Object> parts = map(send(upload).value, "parts");
        Map<String, Object> filePart = (Map<String, Object>) parts.get("file");
        assertEquals("face.png", filePart.get("filename"));
        assertEquals("image/png", filePart.get("content_type"));
        // Gson reads JSON numbers into a map as doubles, hence 3000.0.
        assertEquals(3000.0, filePart.get("size"));
        assertEquals(new String(data, "UTF-8"), filePart.get("text"));
        // The non-ASCII character checks that the string part keeps its text through the multipart
        // encoding.
        assertEquals("png 한", ((Map<String, Object>) parts.get("format")).get("text"));
    }

    @Test
    public void serverErrorsBecomeApiAndNetworkExceptions() throws Exception {
        PPRequestBase<JsonResult<Map<String, Object>>> request = new PPRequestBase<>(HttpScheme.HTTPS, HttpMethod.POST, "/echo/fail/500", MAP);
        request.addParam("detail", "Down for maintenance");
        // A platform error answer becomes an API exception carrying the result code, the server's
        // detail in its message, and error code 300.
        PPApiException api = (PPApiException) send(request).error;
        assertEquals("500", api.getResultCode());
        assertTrue(api.getMessage().contains("Down for maintenance"));
        assertEquals(300, api.getErrorCode());

        // An HTTP error status becomes a network exception with that status; its message includes
        // the JSON response body.
        PPNetworkException http = (PPNetworkException) send(new PPRequest<>(HttpScheme.HTTPS, HttpMethod.GET, "/echo/status/503", MAP, false)).error;
        assertEquals(503, http.getResponseCode());
        assertTrue(http.getMessage().contains("\"response_message\":\"status 503 for /echo/status/503\""));
        // Writing it to an object stream fails if the exception cannot be serialized, as an Intent
        // extra would need.
        new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(http); // as in a result's extras
        assertEquals(404, ((PPNetworkException) send(new PPRequest<>(HttpScheme.HTTPS, HttpMethod.GET, "/nowhere", MAP, false)).error).getResponseCode());

        // A request signed with the wrong secret is refused by the platform.
        server.addApp(APP_ID, APP_KEY, "another-secret", "Vegas Baccarat");
        // Registering the app again with another secret makes the server refuse the SDK's
        // signature with result code "100".
        assertEquals("100", ((PPApiException) send(new PPRequestApp<>(HttpScheme.HTTPS, HttpMethod.GET, "/echo", MAP)).error).getResultCode());
    }

    @Test
    public void slowCancelledAndDuplicateRequestsFail() throws Exception {
        // A one-second timeout against a three-second endpoint; advancing the main looper by 1000
        // ms is enough to make it fire.
        new PPNetworkConfig.Builder().setRequestTimeout(1000).build().apply();
        Recorder<Map<String, Object>> slow = new Recorder<>();
        PPNetwork.requestCallback(new PPRequest<>(HttpScheme.HTTPS, HttpMethod.GET, "/echo/slow/3000", MAP, false), slow);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(slow.error instanceof PPTimeoutException);
        assertEquals("[prepare, complete, fail]", slow.events.toString());

        Recorder<Map<String, Object>> first = new Recorder<>();
        // With the extra flag true, a second identical request while the first is running fails at
        // once with "Already Running", checked before any await.
        AsyncTask task = PPNetwork.requestCallback(new PPRequest<>(HttpScheme.HTTPS, HttpMethod.GET, "/echo/slow/2000", MAP, false), true, first);
        Recorder<Map<String, Object>> second = new Recorder<>();
        PPNetwork.requestCallback(new PPRequest<>(HttpScheme.HTTPS, HttpMethod.GET, "/echo/slow/2000", MAP, false), true, second);
        assertEquals("Already Running", second.error.getErrorMsg());
        task.cancel(true);
        // Cancelling the task fails the first request with a cancel error, after the same prepare
        // and complete events.
        assertTrue(await(first).error instanceof PPCancelException);
        assertEquals("[prepare, complete, fail]", first.events.toString());
    }
}
