package com.mx.calsato;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * The app's HTTP connections, with common timeouts. Both kinds go through the JVM's proxy
 * setting (http.proxyHost / http.proxyPort) when one is set.
 */
public class MxHttpClient {
    private static final int CONNECT_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 30000;

    public MxHttpClient() {
    }

    /**
     * The body of a GET of url; null when the status is not 200.
     */
    public byte[] getBody(String url) throws ClientProtocolException, IOException {
        return bytes(execute(new HttpGet(url)));
    }

    /**
     * The body of a GET of url as text, in the charset the response names or else UTF-8; null
     * when the status is not 200.
     */
    public String getBodyString(String url) throws ClientProtocolException, IOException {
        HttpEntity entity = execute(new HttpGet(url));
        return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
    }

    /**
     * A new Apache client; the caller shuts down its connection manager when done.
     */
    public HttpClient getMxHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(),
                ProxySelector.getDefault()));
        HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(client.getParams(), READ_TIMEOUT);
        return client;
    }

    public HttpURLConnection getMxURLConnection(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        return conn;
    }

    /**
     * POSTs body as UTF-8 text; returns the response body, or null when the status is not 200.
     */
    public byte[] post(String url, String body) throws ClientProtocolException, IOException {
        return post(url, new StringEntity(body, "UTF-8"));
    }

    public byte[] post(String url, HttpEntity entity) throws ClientProtocolException, IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        return bytes(execute(post));
    }

    private static byte[] bytes(HttpEntity entity) throws IOException {
        return entity == null ? null : EntityUtils.toByteArray(entity);
    }

    /** The response's body read whole, or null when the status is not 200. */
    private HttpEntity execute(HttpUriRequest request) throws IOException {
        HttpClient client = getMxHttpClient();
        try {
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != 200) {
                EntityUtils.consume(entity);
                return null;
            }
            return entity == null ? null : new BufferedHttpEntity(entity);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
