/*
 * Stand-in for the statistics servers MxStatisticTask talks to.
 * - GET stat-c.stats.example / statcn-c.stats.example /phone-1/online?imie=..&ver=..&vrf=..: the
 *   "online" ping; its query is kept.
 * - POST data-android.upload.example / data-android.upload-cn.example /upload.html: a
 *   multipart/form-data body whose "file" part is a zip of statistics text files; each CSV line
 *   of each file in it is kept.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class StatStub implements HttpHandler {

    public static final String[] HOSTS = { "stat-c.stats.example", "statcn-c.stats.example",
            "data-android.upload.example", "data-android.upload-cn.example" };

    /** The query of every online ping. */
    public static final List<Map<String, String>> PINGS = new CopyOnWriteArrayList<Map<String, String>>();
    /** Every line of every uploaded statistics file. */
    public static final List<String> UPLOADED = new CopyOnWriteArrayList<String>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/phone-1/online")) {
            PINGS.add(StubServer.params(ex));
            StubServer.send(ex, 200, "text/plain", "ok");
        } else if (path.equals("/upload.html") && ex.getRequestMethod().equals("POST")) {
            byte[] zip = filePart(ex.getRequestHeaders().getFirst("Content-Type"), StubServer.body(ex));
            if (zip == null) {
                StubServer.send(ex, 400, "text/plain", "no file part");
                return;
            }
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                for (String line : text.split("\r?\n")) {
                    if (line.length() > 0) {
                        UPLOADED.add(line);
                    }
                }
            }
            StubServer.send(ex, 200, "text/plain", "ok");
        } else {
            StubServer.send(ex, 404, "text/plain", "not found: " + path);
        }
    }

    /** The content of the part named "file" of a multipart body, or null. */
    static byte[] filePart(String type, byte[] body) {
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String sep = "--" + type.substring(b + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(sep); start >= 0; ) {
            int next = text.indexOf(sep, start + sep.length());
            if (next < 0) {
                break;
            }
            String part = text.substring(start + sep.length(), next);
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd >= 0 && part.substring(0, headEnd).contains("name=\"file\"")) {
                // The part ends with the CRLF before the next delimiter.
                return part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next;
        }
        return null;
    }
}
