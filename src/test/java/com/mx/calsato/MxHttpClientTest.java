/*
 * Checks that four ways of requesting through MxHttpClient all reach the handler the stub server
 * holds for one host name: getBodyString, post, the Apache client from getMxHttpClient, and the
 * HttpURLConnection from getMxURLConnection. The handler records the method, path and body of each
 * request and answers "got " plus the path.
 */
package com.mx.calsato;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MxHttpClientTest {

    @Test
    public void bothConnectionKindsGoThroughTheProxySetting() throws Exception {
        final List<String> seen = new ArrayList<String>();
        StubServer.start().register("mxhttp.test.example", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
                // An empty body leaves a trailing space, as in "GET /a ".
                seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + body);
                StubServer.send(ex, 200, "text/plain", "got " + ex.getRequestURI().getPath());
            }
        });
        MxHttpClient http = new MxHttpClient();

        assertEquals("got /a", http.getBodyString("http://mxhttp.test.example/a"));
        assertEquals("got /b", new String(http.post("http://mxhttp.test.example/b", "report"), "UTF-8"));
        assertEquals(200, http.getMxHttpClient().execute(new HttpGet("http://mxhttp.test.example/c"))
                .getStatusLine().getStatusCode());
        HttpURLConnection conn = http.getMxURLConnection(new URL("http://mxhttp.test.example/d"));
        InputStream in = conn.getInputStream();
        assertEquals("got /d", new String(in.readAllBytes(), "UTF-8"));
        in.close();

        // Entries follow call order, since each call completes before the next one starts.
        assertEquals("GET /a ", seen.get(0));
        assertEquals("POST /b report", seen.get(1));
        assertEquals("GET /c ", seen.get(2));
        assertEquals("GET /d ", seen.get(3));
    }
}
