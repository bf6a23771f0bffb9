/*
 * Two static helpers for URLs: extractQuery splits a query string into a table the caller
 * supplies, passing each name and value through decode, and downloadFile copies a URL's body into
 * a file, closing both streams and disconnecting the connection on every path out.
 */
package com.mx.utils;

import com.mx.calsato.MxHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

public final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * Puts each name=value pair of a query string, URL-decoded, into out; a pair without '='
     * gets an empty value.
     */
    public static void extractQuery(String query, Hashtable<String, String> out) {
        // split drops trailing empty strings, and the length check skips empty pairs in the
        // middle, so "a=1&&b" yields a=1 and b="". A name that appears twice keeps its last value,
        // because put replaces the earlier one.
        for (String pair : query.split("&")) {
            if (pair.length() == 0)
                continue;
            // Only the first '=' splits the pair, so "k=a=b" gives the name k and the value "a=b".
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(name), decode(value));
        }
    }

    /**
     * Saves the body of url to path, making its parent directories.
     */
    public static void downloadFile(String url, String path) throws IOException {
        HttpURLConnection conn = new MxHttpClient().getMxURLConnection(new URL(url));
        try {
            // Any status other than 200 throws before the file is opened, so no file and no
            // directory is made. This includes redirects and 204.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            File file = new File(path);
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at the end of the body, which ends the copy.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
