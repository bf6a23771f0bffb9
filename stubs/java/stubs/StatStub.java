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
import java.util.HashMap;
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
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            StubServer.multipart(ex, new HashMap<String, String>(), files);
            byte[] zip = files.get("file");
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
}
