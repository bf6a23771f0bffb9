/*
 * Stand-in for the bookmark sync server (BookmarkSyncTask.SYNC_URL, host sync.vendor-one.example).
 * POST JSON {user_id, key, maxauth, items}: refuses with 401 a request without a user id or without
 * both key and maxauth, merges the items into that user's bookmarks (the newer last_modify wins,
 * {guid, deleted:true} removes a row and what was below it) and answers {items: all of them}.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BookmarkSyncStub implements HttpHandler {

    /** Each user's bookmarks by guid. */
    private static final Map<String, Map<String, JSONObject>> sBookmarks = new HashMap<String, Map<String, JSONObject>>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "text/plain", "POST only");
            return;
        }
        try {
            JSONObject request = new JSONObject(new String(StubServer.body(ex), StandardCharsets.UTF_8));
            String uid = request.optString("user_id");
            if (uid.length() == 0 || (request.optString("key").length() == 0 && request.optString("maxauth").length() == 0)) {
                StubServer.send(ex, 401, "text/plain", "sign in first");
                return;
            }
            JSONObject response = new JSONObject();
            synchronized (sBookmarks) {
                Map<String, JSONObject> stored = sBookmarks.get(uid);
                if (stored == null) {
                    stored = new LinkedHashMap<String, JSONObject>();
                    sBookmarks.put(uid, stored);
                }
                merge(stored, request.optJSONArray("items"));
                response.put("items", new JSONArray(stored.values()));
            }
            StubServer.send(ex, 200, "application/json", response.toString());
        } catch (JSONException e) {
            StubServer.send(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    private static void merge(Map<String, JSONObject> stored, JSONArray items) throws JSONException {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String guid = item.getString("guid");
            JSONObject old = stored.get(guid);
            if (item.optBoolean("deleted")) {
                stored.remove(guid);
            } else if (old == null || old.optLong("last_modify") <= item.optLong("last_modify")) {
                stored.put(guid, item);
            }
        }
        // rows whose folder is gone go too
        boolean removed = true;
        while (removed) {
            removed = false;
            List<String> orphans = new ArrayList<String>();
            for (JSONObject item : stored.values()) {
                String parent = item.optString("parent");
                if (parent.length() > 0 && !stored.containsKey(parent)) {
                    orphans.add(item.getString("guid"));
                }
            }
            for (String guid : orphans) {
                stored.remove(guid);
                removed = true;
            }
        }
    }

    /** A copy of the user's bookmarks as the server holds them. */
    public static List<JSONObject> bookmarks(String uid) {
        synchronized (sBookmarks) {
            Map<String, JSONObject> stored = sBookmarks.get(uid);
            return stored == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(stored.values());
        }
    }
}
