/*
 * Stand-in for the update/config feed and the feedback server at updates.example.
 * - GET /mxbrowser/update.jsp?channelid=..&revision=..&version_code=..: the <update> document
 *   UpdateManager parses (stubs/data/updates/update.xml: the latest browser version, the
 *   resource files with their versions, preferences to set). Each query is kept. A test
 *   publishes a newer release by naming another document in DOCUMENT (update_release2.xml offers
 *   version 2, browser.apk).
 * - GET /mxbrowser/<path>: the file stubs/data/updates/<path> (the navigation, quickdial, rss,
 *   skin, topsites and app-list files the document points at, help pages, messages, the weather
 *   page and its icons, the quick-dial and app icons under icons/, the skins' icons and packages
 *   under skins/); a directory gives its index.html.
 * - POST /mxbrowser2/feedback.php: a feedback form (action=feedback, version, sdk, user,
 *   feedback) is kept as its fields; a crash report (?action=bugreport, plain-text body) is kept
 *   as its text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateStub implements HttpHandler {

    public static final String HOST = "updates.example";

    static final File DIR = new File(StubServer.DATA, "updates");

    /** The document of stubs/data/updates that update.jsp serves. */
    public static volatile String DOCUMENT = "update.xml";

    /** The query of every update.jsp request. */
    public static final List<Map<String, String>> UPDATE_QUERIES = new CopyOnWriteArrayList<Map<String, String>>();
    /** Paths of the files served, in order. */
    public static final List<String> SERVED = new CopyOnWriteArrayList<String>();
    /** Each feedback form's fields. */
    public static final List<Map<String, String>> FEEDBACK = new CopyOnWriteArrayList<Map<String, String>>();
    /** Each crash report's text. */
    public static final List<String> CRASH_REPORTS = new CopyOnWriteArrayList<String>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/mxbrowser2/feedback.php") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> query = new LinkedHashMap<String, String>();
            StubServer.parseForm(ex.getRequestURI().getRawQuery(), query);
            if ("bugreport".equals(query.get("action"))) {
                CRASH_REPORTS.add(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            } else {
                FEEDBACK.add(StubServer.params(ex));
            }
            StubServer.send(ex, 200, "text/plain", "ok");
        } else if (path.equals("/mxbrowser/update.jsp")) {
            UPDATE_QUERIES.add(StubServer.params(ex));
            serve(ex, new File(DIR, DOCUMENT), "text/xml");
        } else if (path.startsWith("/mxbrowser/") && !path.contains("..")) {
            serve(ex, new File(DIR, path.substring("/mxbrowser/".length())), type(path));
        } else {
            StubServer.send(ex, 404, "text/plain", "not found: " + path);
        }
    }

    private static void serve(HttpExchange ex, File f, String type) throws IOException {
        if (f.isDirectory()) {
            f = new File(f, "index.html");
            type = type("index.html");
        }
        if (!f.isFile()) {
            StubServer.send(ex, 404, "text/plain", "not found: " + f.getName());
            return;
        }
        SERVED.add(ex.getRequestURI().getPath());
        StubServer.send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static String type(String path) {
        if (path.endsWith(".xml")) {
            return "text/xml; charset=utf-8";
        } else if (path.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "text/plain; charset=utf-8";
    }
}
