/*
 * Exercises the HTTP and network helpers under Robolectric. HttpResponse is read against a
 * throwaway local HTTP server serving plain, gzip and 404 answers. The remaining tests check three
 * things: NullSafeAsyncHttpResponseAdapter passes callbacks through, RemoveFileUponSuccess deletes
 * temp files, and NetworkStatus answers from shadowed connectivity data. Each test builds its own
 * inputs, and NetworkStatus.init is called before any of its static queries.
 */
package com.lanviza.library.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lanviza.library.net.NetworkStatus;
import com.lanviza.library.net.RemoveFileUponSuccess;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {

    @Test
    public void createReadsBodyGzipAndCodeAndKeepsTheFailure() throws Exception {
        // The compressed payload is built once so every /gzip request returns the same bytes.
        // Closing the GZIPOutputStream in the try block writes the gzip trailer; without it the
        // stream would be truncated.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("{\"shop\":\"420\"}".getBytes("UTF-8"));
        }
        // Port 0 lets the OS pick a free port, which is read back when the base URL is built, so
        // runs do not clash on a fixed port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Routing is by path: /gzip gets the compressed body with a Content-Encoding header,
            // /missing gets 404, and anything else, such as /plain, gets 201 with {"shop":"ok"}.
            boolean gz = exchange.getRequestURI().getPath().equals("/gzip");
            byte[] body = gz ? zipped.toByteArray() : "{\"shop\":\"ok\"}".getBytes("UTF-8");
            if (gz) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // The body length passed here becomes the Content-Length, and headers must go out
            // before the body is written.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // HttpResponse.create must not throw for a success code; status and parsed JSON are
            // then read back through the wrapper.
            HttpResponse plain = HttpResponse.create((HttpURLConnection) new URL(base + "/plain").openConnection());
            assertEquals(201, plain.code());
            assertEquals("ok", plain.json().getString("shop"));
            // "420" only comes back if the wrapper decompresses bodies marked Content-Encoding
            // gzip.
            assertEquals("420", HttpResponse.create((HttpURLConnection) new URL(base + "/gzip").openConnection()).json().getString("shop"));

            // HttpURLConnection signals a 404 by throwing FileNotFoundException, with the URL as
            // message, when its input stream is read. The test expects create to succeed anyway
            // and that exception to surface from code().
            HttpResponse missing = HttpResponse.create((HttpURLConnection) new URL(base + "/missing").openConnection());
            try {
                missing.code();
                fail();
            } catch (FileNotFoundException expected) {
                assertTrue(expected.getMessage().endsWith("/missing"));
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails, and 0 means no wait
            // for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void adapterForwardsToItsHandlerAndIgnoresNull() {
        // The list records the order in which the wrapped handler's callbacks fire.
        final List<String> calls = new ArrayList<>();
        AsyncHttpResponseHandler adapter = new NullSafeAsyncHttpResponseAdapter(new AsyncHttpResponseHandler() {
            public void onSuccess(String data) { calls.add("success " + data); }
            public void onFailure(Throwable error, String response) { calls.add("failure " + response); }
            public void onStart() { calls.add("start"); }
            public void onFinish() { calls.add("finish"); }
        });
        adapter.onStart();
        adapter.onSuccess("a");
        adapter.onFailure(new IOException(), "b");
        adapter.onFinish();
        // All four callbacks must reach the wrapped handler unchanged and in call order.
        assertEquals(List.of("start", "success a", "failure b", "finish"), calls);

        // With no wrapped handler, each callback only has to return without throwing.
        AsyncHttpResponseHandler none = new NullSafeAsyncHttpResponseAdapter(null);
        none.onStart();
        none.onSuccess("a");
        none.onFailure(new IOException(), "b");
        none.onFinish();
    }

    @Test
    public void removeFileUponSuccessDeletesOnSuccessOnly() throws Exception {
        File a = File.createTempFile("upload", ".jpg");
        File b = File.createTempFile("upload", ".jpg");
        RemoveFileUponSuccess handler = new RemoveFileUponSuccess(a.getPath(), b.getPath());
        // A failure, even with a null response, must leave both files in place.
        handler.onFailure(new IOException(), null);
        assertTrue(a.exists() && b.exists());
        // Success must delete every path given to the constructor, here both files.
        handler.onSuccess("{}");
        assertFalse(a.exists() || b.exists());
    }

    @Test
    public void networkStatusAnswersFromTheConnectivityService() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is shadowed as connected and mobile as disconnected, so hasInternetConnection must
        // be true with Wi-Fi alone.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        NetworkStatus.init(connectivity, (WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        assertFalse(NetworkStatus.hasMobileNetwork());
        assertTrue(NetworkStatus.hasWifi());
        assertTrue(NetworkStatus.hasInternetConnection());
    }
}
