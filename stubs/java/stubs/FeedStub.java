/*
 * Stand-in for the RSS feed hosts (feeds.example), the channels stubs/data/updates/rss.xml names
 * and the ones a user adds.
 * - GET /<name>: the file stubs/data/feeds/<name>; .xml files are RSS 2.0 feeds, anything else is
 *   a web page (no feed).
 * Every path asked for is kept in REQUESTS.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FeedStub implements HttpHandler {

    public static final String HOST = "feeds.example";

    /** The path of every request, in order. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<String>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        REQUESTS.add(path);
        File f = new File(StubServer.DATA, "feeds" + path);
        if (path.contains("..") || !f.isFile()) {
            StubServer.send(ex, 404, "text/plain", "not found: " + path);
            return;
        }
        String type = path.endsWith(".xml") ? "application/rss+xml" : "text/html";
        StubServer.send(ex, 200, type + "; charset=utf-8", Files.readAllBytes(f.toPath()));
    }
}
