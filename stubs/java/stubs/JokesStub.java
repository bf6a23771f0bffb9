/*
 * Stand-in for the jokes server (jokes.example) that MxHahaClientView (mx://haha) reads.
 * - GET /jokes?page=N: page N (from 1) of stubs/data/jokes/jokes.json, PAGE_SIZE jokes per page,
 *   as {"items":[...],"more":true|false}; "more" tells whether a page N+1 has jokes.
 * Every page asked for is kept in PAGES.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JokesStub implements HttpHandler {

    public static final String HOST = "jokes.example";

    public static final int PAGE_SIZE = 5;

    /** Every page number asked for. */
    public static final List<Integer> PAGES = new CopyOnWriteArrayList<Integer>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/jokes")) {
            StubServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        int page;
        try {
            page = Integer.parseInt(StubServer.params(ex).get("page"));
        } catch (NumberFormatException e) {
            StubServer.send(ex, 400, "text/plain", "page?");
            return;
        }
        PAGES.add(page);
        try {
            JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(StubServer.DATA, "jokes/jokes.json")
                    .toPath()), StandardCharsets.UTF_8));
            JSONArray items = new JSONArray();
            int from = (page - 1) * PAGE_SIZE;
            for (int i = Math.max(from, 0); i < Math.min(from + PAGE_SIZE, all.length()); i++) {
                items.put(all.get(i));
            }
            JSONObject body = new JSONObject().put("items", items).put("more", from + PAGE_SIZE < all.length());
            StubServer.send(ex, 200, "application/json", body.toString());
        } catch (JSONException e) {
            StubServer.send(ex, 500, "text/plain", e.toString());
        }
    }
}
