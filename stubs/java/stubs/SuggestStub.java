/*
 * Stand-in for the search engines' suggestion services the address bar asks while the user types
 * (UrlSuggestionProvider), and for the engines' favicons shown beside their suggestions.
 * - GET suggestqueries.google.cn/complete/search?qu=TEXT: ["TEXT",[["completion"],...]]
 * - GET suggestion.baidu.com/su?wd=TEXT&t=..: window.baidu.sug({q:"TEXT",p:false,s:["completion",...]});
 * - GET www.google.com.hk/favicon.ico, www.baidu.com/favicon.ico: stubs/data/suggest/google.png, baidu.png
 * The completions are the lines of stubs/data/suggest/words.txt that start with the typed text
 * (ignoring case), at most MAX. Every text asked for is kept in QUERIES.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SuggestStub implements HttpHandler {

    public static final String GOOGLE = "suggestqueries.google.cn";
    public static final String BAIDU = "suggestion.baidu.com";
    public static final String[] ICON_HOSTS = { "www.google.com.hk", "www.baidu.com" };

    static final File DIR = new File(StubServer.DATA, "suggest");

    static final int MAX = 10;

    /** Every text a suggestion was asked for, as typed. */
    public static final List<String> QUERIES = new CopyOnWriteArrayList<String>();

    /** Registers one stand-in under the suggestion and favicon hosts. */
    static void register(StubServer server) {
        SuggestStub stub = new SuggestStub();
        server.register(GOOGLE, stub);
        server.register(BAIDU, stub);
        for (String host : ICON_HOSTS) {
            server.register(host, stub);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = StubServer.host(ex);
        String path = ex.getRequestURI().getPath();
        if (path.equals("/favicon.ico")) {
            File icon = new File(DIR, (host.contains("baidu") ? "baidu" : "google") + ".png");
            StubServer.send(ex, 200, "image/png", Files.readAllBytes(icon.toPath()));
        } else if (host.equals(GOOGLE) && path.equals("/complete/search")) {
            String q = query(ex, "qu");
            JSONArray hits = new JSONArray();
            for (String word : complete(q)) {
                hits.put(new JSONArray().put(word));
            }
            StubServer.send(ex, 200, "application/json", new JSONArray().put(q).put(hits).toString());
        } else if (host.equals(BAIDU) && path.equals("/su")) {
            String q = query(ex, "wd");
            StubServer.send(ex, 200, "text/javascript", "window.baidu.sug({q:" + JSONObject.quote(q)
                    + ",p:false,s:" + new JSONArray(complete(q)) + "});");
        } else {
            StubServer.send(ex, 404, "text/plain", "not found");
        }
    }

    private static String query(HttpExchange ex, String name) throws IOException {
        String q = StubServer.params(ex).get(name);
        q = q == null ? "" : q;
        QUERIES.add(q);
        return q;
    }

    private static List<String> complete(String typed) throws IOException {
        String prefix = typed.toLowerCase(Locale.US);
        List<String> out = new ArrayList<String>();
        for (String word : Files.readAllLines(new File(DIR, "words.txt").toPath(), StandardCharsets.UTF_8)) {
            if (prefix.length() > 0 && word.toLowerCase(Locale.US).startsWith(prefix) && out.size() < MAX) {
                out.add(word);
            }
        }
        return out;
    }
}
