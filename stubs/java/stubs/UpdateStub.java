/*
 * Stand-in for the update/config feed and the feedback server at updates.example.
 * - GET /mxbrowser/update.jsp?channelid=..&revision=..&version_code=..: the <update> document
 *   UpdateManager parses (stubs/data/updates/update.xml: the latest browser version, the
 *   resource files with their versions, preferences to set). Each query is kept.
 *   A release published later (publish) replaces the document's browser version and release
 *   notes, and notices announced (announce) are offered in a <notification> section.
 * - GET /mxbrowser/releases/<version>/notes.txt and browser.apk, /mxbrowser/notices/<version>.txt:
 *   what was published and announced.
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
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateStub implements HttpHandler {

    public static final String HOST = "updates.example";

    static final File DIR = new File(StubServer.DATA, "updates");

    /** The query of every update.jsp request. */
    public static final List<Map<String, String>> UPDATE_QUERIES = new CopyOnWriteArrayList<Map<String, String>>();
    /** Paths of the files served, in order. */
    public static final List<String> SERVED = new CopyOnWriteArrayList<String>();
    /** Each feedback form's fields. */
    public static final List<Map<String, String>> FEEDBACK = new CopyOnWriteArrayList<Map<String, String>>();
    /** Each crash report's text. */
    public static final List<String> CRASH_REPORTS = new CopyOnWriteArrayList<String>();

    private static final String BASE = "http://" + HOST + "/mxbrowser/";
    /** Releases published: version code to {release notes, package}. */
    private static final Map<Integer, Object[]> RELEASES = new TreeMap<Integer, Object[]>();
    /** Notices announced: version to text. */
    private static final Map<Integer, String> NOTICES = new TreeMap<Integer, String>();

    /** Publishes a release of the browser: update.jsp offers the newest one. */
    public static synchronized void publish(int versionCode, String notes, byte[] apk) {
        RELEASES.put(versionCode, new Object[] { notes, apk });
    }

    /** Announces a notice to the users, as update.jsp's notification of that version. */
    public static synchronized void announce(int version, String text) {
        NOTICES.put(version, text);
    }

    /** The feed's document with the newest release and the notices in it. */
    private static synchronized String document() throws IOException {
        String doc = new String(Files.readAllBytes(new File(DIR, "update.xml").toPath()), StandardCharsets.UTF_8);
        if (!RELEASES.isEmpty()) {
            int v = ((TreeMap<Integer, Object[]>) RELEASES).lastKey();
            doc = doc.replaceFirst("<item name=\"message\"[^>]*>",
                    "<item name=\"message\" url=\"" + BASE + "releases/" + v + "/notes.txt\" />")
                    .replaceFirst("<item name=\"browser\"[^>]*>", "<item name=\"browser\" version=\"" + v
                            + "\" url=\"" + BASE + "releases/" + v + "/browser.apk\" />");
        }
        if (!NOTICES.isEmpty()) {
            StringBuilder n = new StringBuilder("    <notification>\n");
            for (Integer v : NOTICES.keySet()) {
                n.append("        <item name=\"message\" version=\"").append(v).append("\" url=\"").append(BASE)
                        .append("notices/").append(v).append(".txt\" />\n");
            }
            doc = doc.replace("</update>", n + "    </notification>\n</update>");
        }
        return doc;
    }

    /** A published release's notes or package, or a notice; null when there is none. */
    private static synchronized byte[] published(String path) {
        String[] p = path.split("/");
        try {
            if (p.length == 5 && p[2].equals("releases") && RELEASES.containsKey(Integer.valueOf(p[3]))) {
                Object[] release = RELEASES.get(Integer.valueOf(p[3]));
                return p[4].equals("notes.txt") ? ((String) release[0]).getBytes(StandardCharsets.UTF_8)
                        : p[4].equals("browser.apk") ? (byte[]) release[1] : null;
            }
            if (p.length == 4 && p[2].equals("notices") && p[3].endsWith(".txt")) {
                String text = NOTICES.get(Integer.valueOf(p[3].substring(0, p[3].length() - 4)));
                return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] published = published(path);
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
            SERVED.add(path);
            StubServer.send(ex, 200, "text/xml", document().getBytes(StandardCharsets.UTF_8));
        } else if (published != null) {
            SERVED.add(path);
            StubServer.send(ex, 200, type(path), published);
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
