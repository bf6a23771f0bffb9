/*
 * Stand-in for the Plurk API 1.0 (http://www.plurk.com/API/...: form or multipart POSTs with an
 * api_key, JSON answers, a refusal is HTTP 400 {"error_text": ...}; login sets a session cookie),
 * the picture hosts (images.plurk.com for uploads, avatars.plurk.com, www.plurk.com/static) and
 * the comet user channel (comet.plurk.com). Users, friendships, followings, cliques, the first
 * plurks and the emoticons come from stubs/data/plurk; sessions, plurks, responses, read/mute/
 * favorite marks, relations and uploaded pictures are kept in memory and answered from.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlurkStub implements HttpHandler {

    private static final File DIR = new File(StubServer.DATA, "plurk");
    private static final String[] HOSTS = {"www.plurk.com", "images.plurk.com", "avatars.plurk.com", "comet.plurk.com"};
    private static final Set<String> QUALIFIERS = new HashSet<String>(Arrays.asList(":", "loves", "likes", "shares",
            "gives", "hates", "wants", "wishes", "needs", "will", "hopes", "asks", "has", "was", "wonders", "feels",
            "thinks", "says", "is"));
    private static final Pattern URL = Pattern.compile("https?://[^\\s<>\"]+");

    /** Refused call: HTTP 400 with error_text. */
    private static final class Refused extends Exception {
        Refused(String text) {
            super(text);
        }
    }

    private static final class Plurk {
        long id, owner, posted;
        String raw, qualifier, lang;
        List<Long> limited; // null: everyone; [0]: friends
        int noComments;
        final Set<Long> favorers = new HashSet<Long>(), muters = new HashSet<Long>();
        final Map<Long, Integer> seen = new HashMap<Long, Integer>(); // reader -> responses seen
        final List<JSONObject> responses = new ArrayList<JSONObject>();

        boolean responded(long u) {
            for (JSONObject r : responses) {
                if (r.optLong("user_id") == u) {
                    return true;
                }
            }
            return false;
        }

        int unread(long u) {
            return muters.contains(u) ? 2 : !seen.containsKey(u) || seen.get(u) < responses.size() ? 1 : 0;
        }
    }

    /** Set by a test: the user channel's next answer comes cut off half-way, as a dropped line leaves it. */
    public static volatile boolean CUT_CHANNEL_ANSWER;

    private final Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
    private final Set<String> friends = new HashSet<String>(); // "a:b", a < b
    private final Set<String> follows = new HashSet<String>(); // "fan>user"
    private final Set<String> requests = new HashSet<String>(); // friend requests "from>to"
    private final List<Plurk> plurks = new ArrayList<Plurk>();
    private final Map<String, Long> sessions = new HashMap<String, Long>();
    private final Map<String, Long> channels = new HashMap<String, Long>();
    private final Map<Long, List<JSONObject>> events = new HashMap<Long, List<JSONObject>>();
    private final Map<String, byte[]> pictures = new HashMap<String, byte[]>(); // host + path
    private final JSONObject emoticons;
    private long nextId = 1000000;

    static void register(StubServer server) {
        PlurkStub stub = new PlurkStub();
        for (String host : HOSTS) {
            server.register(host, stub);
        }
    }

    private PlurkStub() {
        try {
            emoticons = new JSONObject(read("emoticons.json"));
            JSONObject world = new JSONObject(read("users.json"));
            JSONArray list = world.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                users.put(list.getJSONObject(i).getLong("id"), list.getJSONObject(i));
            }
            list = world.getJSONArray("friends");
            for (int i = 0; i < list.length(); i++) {
                befriend(list.getJSONArray(i).getLong(0), list.getJSONArray(i).getLong(1));
            }
            list = world.getJSONArray("following");
            for (int i = 0; i < list.length(); i++) {
                follows.add(list.getJSONArray(i).getLong(0) + ">" + list.getJSONArray(i).getLong(1));
            }
            list = new JSONArray(read("plurks.json"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Plurk p = add(o.getLong("owner"), o.getString("content"), o.getString("qualifier"),
                        o.optJSONArray("limited_to"), o.optInt("no_comments"), "en", time(o.getString("posted")));
                JSONArray rs = o.getJSONArray("responses");
                for (int j = 0; j < rs.length(); j++) {
                    JSONObject r = rs.getJSONObject(j);
                    respond(p, r.getLong("user"), r.getString("content"), r.getString("qualifier"), time(r.getString("posted")));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DIR, name).toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String host = StubServer.host(ex);
        String path = ex.getRequestURI().getPath();
        try {
            if (host.equals("comet.plurk.com")) {
                comet(ex);
            } else if (!path.startsWith("/API/")) {
                picture(ex, host, path);
            } else {
                Map<String, byte[]> files = new HashMap<String, byte[]>();
                Map<String, String> p = params(ex, files);
                String answer = api(ex, path.substring(5), p, files).toString();
                StubServer.send(ex, 200, "application/json", answer);
            }
        } catch (Refused r) {
            StubServer.send(ex, 400, "application/json", "{\"error_text\": " + JSONObject.quote(r.getMessage()) + "}");
        } catch (JSONException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object api(HttpExchange ex, String call, Map<String, String> p, Map<String, byte[]> files)
            throws Refused, JSONException, IOException {
        // Any non-empty api_key is accepted here. Plurk itself checks the key against its
        // registered applications and refuses unknown ones with an error_text.
        if (p.get("api_key") == null || p.get("api_key").isEmpty()) {
            throw new Refused("invalid access key");
        }
        Long session = sessions.get(cookie(ex));
        long me = session == null ? 0 : session;
        switch (call) {
        case "Users/login":
            return login(ex, p.get("username"), p.get("password"));
        case "Profile/getPublicProfile":
            return profile(me, user(p.get("user_id")));
        case "PlurkSearch/search":
            return searchPlurks(me, need(p, "query").toLowerCase(), num(p, "offset", Long.MAX_VALUE));
        case "UserSearch/search":
            return searchUsers(me, need(p, "query").toLowerCase(), (int) num(p, "offset", 0));
        case "Emoticons/get":
            return emoticons;
        default:
            break;
        }
        if (session == null) {
            throw new Refused("Requires login");
        }
        final long v = me;
        switch (call) {
        case "Users/updatePicture":
            return updatePicture(v, files.get("profile_image"));
        case "Timeline/getPlurks": {
            boolean own = "true".equals(p.get("only_user")), responded = "true".equals(p.get("only_responded")),
                    priv = "true".equals(p.get("only_private")), fav = "true".equals(p.get("only_favorite"));
            return plurkList(v, page(v, x -> timeline(v, x) && (!own || x.owner == v) && (!responded || x.responded(v))
                    && (!priv || x.limited != null) && (!fav || x.favorers.contains(v)),
                    offset(p.get("offset"), Long.MAX_VALUE), 0, (int) num(p, "limit", 20)));
        }
        case "Polling/getPlurks":
            return plurkList(v, page(v, x -> timeline(v, x), Long.MAX_VALUE, offset(need(p, "offset"), 0),
                    (int) num(p, "limit", 20)));
        case "Timeline/getUnreadPlurks": {
            Predicate<Plurk> filter = filter(v, p.get("filter"));
            return plurkList(v, page(v, x -> timeline(v, x) && x.unread(v) == 1 && filter.test(x),
                    offset(p.get("offset"), Long.MAX_VALUE), 0, (int) num(p, "limit", 20)));
        }
        case "Polling/getUnreadCount": {
            JSONObject o = new JSONObject();
            for (String f : new String[] {"all", "my", "private", "responded", "favorite"}) {
                Predicate<Plurk> filter = filter(v, f);
                o.put(f, page(v, x -> timeline(v, x) && x.unread(v) == 1 && filter.test(x), Long.MAX_VALUE, 0,
                        Integer.MAX_VALUE).size());
            }
            return o;
        }
        case "Timeline/plurkAdd": {
            JSONArray limited = p.get("limited_to") == null || p.get("limited_to").isEmpty() ? null
                    : new JSONArray(p.get("limited_to"));
            Plurk added = add(v, content(p), qualifier(p), limited, (int) num(p, "no_comments", 0),
                    p.containsKey("lang") ? p.get("lang") : "en", System.currentTimeMillis() / 1000 * 1000);
            return plurk(added, v);
        }
        case "Timeline/plurkEdit": {
            Plurk x = own(v, target(v, p));
            x.raw = content(p);
            return plurk(x, v);
        }
        case "Timeline/plurkDelete":
            plurks.remove(own(v, target(v, p)));
            return success();
        case "Timeline/mutePlurks":
        case "Timeline/unmutePlurks":
        case "Timeline/favoritePlurks":
        case "Timeline/unfavoritePlurks":
        case "Timeline/markAsRead":
            JSONArray ids = new JSONArray(need(p, "ids"));
            for (int i = 0; i < ids.length(); i++) {
                Plurk x = find(v, ids.getLong(i));
                if (x == null) {
                    continue;
                }
                if (call.endsWith("markAsRead")) {
                    x.seen.put(v, x.responses.size());
                } else {
                    Set<Long> set = call.contains("ute") ? x.muters : x.favorers;
                    if (call.contains("/un")) {
                        set.remove(v);
                    } else {
                        set.add(v);
                    }
                }
            }
            return success();
        case "Timeline/uploadPicture": {
            byte[] image = files.get("image");
            if (image == null) {
                throw new Refused("Invalid image");
            }
            String name = String.valueOf(nextId++);
            pictures.put("images.plurk.com/" + name + ".jpg", image);
            pictures.put("images.plurk.com/tn_" + name + ".jpg", scaled(image, 64));
            return new JSONObject().put("full", "http://images.plurk.com/" + name + ".jpg")
                    .put("thumbnail", "http://images.plurk.com/tn_" + name + ".jpg");
        }
        case "Responses/get": {
            Plurk x = target(v, p);
            JSONObject o = new JSONObject().put("responses_seen", x.seen.containsKey(v) ? x.seen.get(v) : 0)
                    .put("responses", new JSONArray(x.responses)).put("friends", new JSONObject());
            for (JSONObject r : x.responses) {
                o.getJSONObject("friends").put(r.getString("user_id"), userJson(r.getLong("user_id"), v));
            }
            x.seen.put(v, x.responses.size());
            return o;
        }
        case "Responses/responseAdd": {
            Plurk x = target(v, p);
            if (x.owner != v && (x.noComments == 1 || x.noComments == 2 && !friends(v, x.owner))) {
                throw new Refused("No permissions");
            }
            return respond(x, v, content(p), qualifier(p), System.currentTimeMillis() / 1000 * 1000);
        }
        case "Responses/responseDelete": {
            Plurk x = target(v, p);
            for (Iterator<JSONObject> it = x.responses.iterator(); it.hasNext();) {
                JSONObject r = it.next();
                if (r.getString("id").equals(p.get("response_id"))) {
                    if (r.getLong("user_id") != v && x.owner != v) {
                        throw new Refused("No permissions");
                    }
                    it.remove();
                    return success();
                }
            }
            throw new Refused("Response not found");
        }
        case "FriendsFans/getFriendsByOffset":
        case "FriendsFans/getFansByOffset":
        case "FriendsFans/getFollowingByOffset": {
            long u = call.endsWith("FollowingByOffset") ? v : user(p.get("user_id"));
            JSONArray list = new JSONArray();
            for (long o : users.keySet()) {
                boolean in = call.endsWith("FriendsByOffset") ? friends(u, o)
                        : call.endsWith("FansByOffset") ? follows.contains(o + ">" + u) && !friends(u, o)
                        : follows.contains(u + ">" + o);
                if (in && o != u) {
                    JSONObject j = userJson(o, v).put("settings", u == v); // the viewer's own list
                    if (call.endsWith("FriendsByOffset")) {
                        j.put("following_tl", j.getBoolean("following") ? 1 : 0).put("following_im", 0);
                    }
                    list.put(j);
                }
            }
            JSONArray page = new JSONArray();
            for (int i = (int) num(p, "offset", 0); i < list.length() && page.length() < 10; i++) {
                page.put(list.get(i));
            }
            return page;
        }
        case "FriendsFans/becomeFriend": {
            long f = user(p.get("friend_id"));
            if (requests.remove(f + ">" + v)) {
                befriend(v, f);
            } else if (!friends(v, f)) {
                requests.add(v + ">" + f);
            }
            return success();
        }
        case "FriendsFans/removeAsFriend": {
            long f = user(p.get("friend_id"));
            friends.remove(Math.min(v, f) + ":" + Math.max(v, f));
            follows.removeAll(Arrays.asList(v + ">" + f, f + ">" + v));
            requests.removeAll(Arrays.asList(v + ">" + f, f + ">" + v));
            return success();
        }
        case "FriendsFans/becomeFan":
            follows.add(v + ">" + user(p.get("fan_id")));
            return success();
        case "FriendsFans/setFollowing": {
            String edge = v + ">" + user(p.get("user_id"));
            if ("true".equals(need(p, "follow"))) {
                follows.add(edge);
            } else {
                follows.remove(edge);
            }
            return success();
        }
        case "Cliques/getCliques": {
            JSONArray names = new JSONArray();
            for (Iterator<String> it = users.get(v).getJSONObject("cliques").keys(); it.hasNext();) {
                names.put(it.next());
            }
            return names;
        }
        case "Cliques/getClique": {
            JSONArray members = users.get(v).getJSONObject("cliques").optJSONArray(need(p, "clique_name"));
            if (members == null) {
                throw new Refused("Clique not found");
            }
            JSONArray list = new JSONArray();
            for (int i = 0; i < members.length(); i++) {
                list.put(userJson(members.getLong(i), v));
            }
            return list;
        }
        case "Realtime/getUserChannel": {
            String name = "generic-" + v + "-" + cookie(ex);
            channels.put(name, v);
            events.putIfAbsent(v, new ArrayList<JSONObject>());
            return new JSONObject().put("channel_name", name).put("comet_server", "http://comet.plurk.com/comet?channel=" + name);
        }
        default:
            throw new Refused("Unknown API call " + call);
        }
    }

    // ---- users and relations ----

    private JSONObject login(HttpExchange ex, String name, String password) throws Refused, JSONException {
        for (JSONObject u : users.values()) {
            if (u.getString("nick_name").equalsIgnoreCase(String.valueOf(name)) && u.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, u.getLong("id"));
                ex.getResponseHeaders().add("Set-Cookie", "plurkcookie=" + token + "; Path=/; HttpOnly");
                JSONObject profile = profile(u.getLong("id"), u.getLong("id"));
                // The login answer always reports privacy as "world" in this stub, whatever the
                // user's setting; Plurk reports the account's own privacy setting there.
                return new JSONObject().put("user_info", profile.get("user_info")).put("privacy", "world")
                        .put("friends_count", profile.get("friends_count")).put("fans_count", profile.get("fans_count"));
            }
        }
        throw new Refused("Invalid login");
    }

    private static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("plurkcookie=([^;\\s]+)").matcher(header == null ? "" : header);
        return m.find() ? m.group(1) : "";
    }

    /** A user by id or nick name. */
    private long user(String key) throws Refused, JSONException {
        for (JSONObject u : users.values()) {
            if (u.getString("id").equals(key) || u.getString("nick_name").equalsIgnoreCase(String.valueOf(key))) {
                return u.getLong("id");
            }
        }
        throw new Refused("User not found");
    }

    /** The user as the viewer sees it: both "id" and "uid", and whether the viewer follows. */
    private JSONObject userJson(long id, long viewer) throws JSONException {
        JSONObject u = new JSONObject(users.get(id).toString());
        u.remove("password");
        u.remove("cliques");
        return u.put("uid", id).put("following", follows.contains(viewer + ">" + id));
    }

    private void befriend(long a, long b) {
        friends.add(Math.min(a, b) + ":" + Math.max(a, b));
        follows.add(a + ">" + b);
        follows.add(b + ">" + a);
    }

    private boolean friends(long a, long b) {
        return friends.contains(Math.min(a, b) + ":" + Math.max(a, b));
    }

    private JSONObject profile(long v, long u) throws JSONException {
        int friendCount = 0, fanCount = 0;
        for (long o : users.keySet()) {
            friendCount += friends(u, o) ? 1 : 0;
            fanCount += follows.contains(o + ">" + u) && !friends(u, o) ? 1 : 0;
        }
        List<Plurk> own = page(v, x -> x.owner == u && visible(v, x), Long.MAX_VALUE, 0, 20);
        JSONArray list = new JSONArray();
        for (Plurk x : own) {
            list.put(plurk(x, v));
        }
        // has_read_permission is always true and privacy always "world" in this stub. Plurk fills
        // both from the profile owner's privacy setting and the viewer's relation to them, so a
        // private profile can come back without read permission.
        return new JSONObject().put("user_info", userJson(u, v)).put("friends_count", friendCount)
                .put("fans_count", fanCount).put("are_friends", friends(v, u))
                .put("is_fan", follows.contains(v + ">" + u) && !friends(v, u))
                .put("is_following", follows.contains(v + ">" + u)).put("has_read_permission", true)
                .put("privacy", "world").put("plurks", list);
    }

    private JSONObject updatePicture(long v, byte[] image) throws Refused, JSONException {
        if (image == null) {
            throw new Refused("Invalid image");
        }
        JSONObject u = users.get(v);
        int avatar = u.getInt("avatar") + 1;
        u.put("has_profile_image", 1).put("avatar", avatar);
        pictures.put("avatars.plurk.com/" + v + "-medium" + avatar + ".gif", scaled(image, 45));
        pictures.put("avatars.plurk.com/" + v + "-big" + avatar + ".jpg", scaled(image, 195));
        return userJson(v, v);
    }

    private JSONObject searchUsers(long v, String query, int offset) throws JSONException {
        JSONArray found = new JSONArray();
        int count = 0;
        for (JSONObject u : users.values()) {
            String names = (u.getString("nick_name") + " " + u.getString("display_name") + " " + u.getString("full_name"));
            if (names.toLowerCase().contains(query) && count++ >= offset && found.length() < 10) {
                found.put(userJson(u.getLong("id"), v));
            }
        }
        return new JSONObject().put("users", found).put("counts", count);
    }

    // ---- plurks ----

    private Plurk add(long owner, String raw, String qualifier, JSONArray limited, int noComments, String lang,
            long posted) throws JSONException {
        Plurk x = new Plurk();
        x.id = nextId++;
        x.owner = owner;
        x.raw = raw;
        x.qualifier = qualifier;
        x.noComments = noComments;
        x.lang = lang;
        x.posted = posted;
        if (limited != null) {
            x.limited = new ArrayList<Long>();
            for (int i = 0; i < limited.length(); i++) {
                x.limited.add(limited.getLong(i));
            }
        }
        x.seen.put(owner, 0);
        plurks.add(x);
        for (Long u : events.keySet()) {
            if (u != owner && timeline(u, x)) {
                push(u, plurk(x, u).put("type", "new_plurk"));
            }
        }
        return x;
    }

    private JSONObject respond(Plurk x, long user, String raw, String qualifier, long posted) throws JSONException {
        JSONObject r = new JSONObject().put("id", nextId++).put("user_id", user).put("plurk_id", x.id)
                .put("content", html(raw)).put("content_raw", raw).put("qualifier", qualifier)
                .put("posted", date(posted)).put("lang", "en");
        x.responses.add(r);
        x.seen.put(user, x.responses.size());
        for (Long u : events.keySet()) {
            if (u != user && visible(u, x) && (u == x.owner || x.responded(u))) {
                push(u, new JSONObject().put("type", "new_response").put("plurk_id", x.id)
                        .put("response_count", x.responses.size()).put("response", r)
                        .put("user", new JSONObject().put(String.valueOf(user), userJson(user, u))));
            }
        }
        return r;
    }

    private boolean visible(long v, Plurk x) {
        return x.owner == v || x.limited == null || x.limited.contains(v) || x.limited.contains(0L) && friends(v, x.owner);
    }

    private boolean timeline(long v, Plurk x) {
        return visible(v, x) && (x.owner == v || follows.contains(v + ">" + x.owner) || x.limited != null && x.limited.contains(v));
    }

    private static Predicate<Plurk> filter(long v, String name) {
        if ("my".equals(name)) {
            return x -> x.owner == v;
        } else if ("private".equals(name)) {
            return x -> x.limited != null;
        } else if ("responded".equals(name)) {
            return x -> x.responded(v);
        } else if ("favorite".equals(name)) {
            return x -> x.favorers.contains(v);
        }
        return x -> true;
    }

    /** The kept plurks posted before `before` and after `after`, newest first. */
    private List<Plurk> page(long v, Predicate<Plurk> keep, long before, long after, int limit) {
        List<Plurk> list = new ArrayList<Plurk>();
        for (Plurk x : plurks) {
            if (x.posted < before && x.posted > after && keep.test(x)) {
                list.add(x);
            }
        }
        list.sort((a, b) -> a.posted != b.posted ? Long.compare(b.posted, a.posted) : Long.compare(b.id, a.id));
        return list.subList(0, Math.min(limit, list.size()));
    }

    private JSONObject plurkList(long v, List<Plurk> list) throws JSONException {
        JSONArray array = new JSONArray();
        JSONObject owners = new JSONObject();
        for (Plurk x : list) {
            array.put(plurk(x, v));
            owners.put(String.valueOf(x.owner), userJson(x.owner, v));
        }
        return new JSONObject().put("plurks", array).put("plurk_users", owners);
    }

    private JSONObject searchPlurks(long v, String query, long offset) throws JSONException {
        List<Plurk> found = new ArrayList<Plurk>(page(v, x -> visible(v, x) && x.id < offset
                && x.raw.toLowerCase().contains(query), Long.MAX_VALUE, 0, Integer.MAX_VALUE));
        found.sort((a, b) -> Long.compare(b.id, a.id));
        List<Plurk> shown = found.subList(0, Math.min(20, found.size()));
        JSONObject o = plurkList(v, shown);
        o.put("users", o.remove("plurk_users"));
        return o.put("has_more", found.size() > shown.size())
                .put("last_offset", shown.isEmpty() ? 0 : shown.get(shown.size() - 1).id);
    }

    /** The plurk as the viewer sees it. */
    private JSONObject plurk(Plurk x, long v) throws JSONException {
        StringBuilder limited = new StringBuilder();
        for (long id : x.limited == null ? new ArrayList<Long>() : x.limited) {
            limited.append('|').append(id).append('|');
        }
        return new JSONObject().put("plurk_id", x.id).put("owner_id", x.owner).put("user_id", x.owner)
                .put("content", html(x.raw)).put("content_raw", x.raw).put("qualifier", x.qualifier)
                .put("qualifier_translated", ":".equals(x.qualifier) ? "" : x.qualifier)
                .put("posted", date(x.posted)).put("lang", x.lang)
                .put("plurk_type", (x.limited == null ? 0 : 1) + (x.responded(v) ? 2 : 0))
                .put("limited_to", x.limited == null ? JSONObject.NULL : limited.toString())
                .put("no_comments", x.noComments).put("response_count", x.responses.size())
                .put("responses_seen", x.seen.containsKey(v) ? x.seen.get(v) : 0)
                .put("favorite", x.favorers.contains(v)).put("favorite_count", x.favorers.size())
                .put("is_unread", x.unread(v));
    }

    private Plurk find(long v, long id) {
        for (Plurk x : plurks) {
            if (x.id == id && visible(v, x)) {
                return x;
            }
        }
        return null;
    }

    private Plurk target(long v, Map<String, String> p) throws Refused {
        Plurk x = find(v, num(p, "plurk_id", -1));
        if (x == null) {
            throw new Refused("Plurk not found");
        }
        return x;
    }

    private static Plurk own(long v, Plurk x) throws Refused {
        if (x.owner != v) {
            throw new Refused("No permissions");
        }
        return x;
    }

    /** The text as HTML: escaped, links and pictures made, emoticon texts turned to images. */
    private String html(String raw) throws JSONException {
        StringBuilder sb = new StringBuilder();
        Matcher m = URL.matcher(raw);
        int last = 0;
        while (m.find()) {
            String url = escape(m.group());
            sb.append(escape(raw.substring(last, m.start()))).append(url.matches("(?i).*\\.(jpe?g|gif|png)$")
                    ? "<a href=\"" + url + "\" class=\"pictureservices\"><img src=\"" + url + "\"></a>"
                    : "<a href=\"" + url + "\" class=\"ex_link\" rel=\"nofollow\">" + url + "</a>");
            last = m.end();
        }
        String text = sb.append(escape(raw.substring(last))).toString();
        for (Iterator<String> groups = emoticons.keys(); groups.hasNext();) {
            JSONObject group = emoticons.getJSONObject(groups.next());
            for (Iterator<String> keys = group.keys(); keys.hasNext();) {
                JSONArray set = group.getJSONArray(keys.next());
                for (int i = 0; i < set.length(); i++) {
                    text = text.replace(set.getJSONArray(i).getString(0),
                            "<img src=\"" + set.getJSONArray(i).getString(1) + "\" class=\"emoticon\">");
                }
            }
        }
        return text;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- the user channel ----

    private void push(long user, JSONObject event) {
        events.get(user).add(event);
        notifyAll();
    }

    /** Waits up to 10 s for events past the offset; answers them as a script callback. */
    private void comet(HttpExchange ex) throws IOException, JSONException, InterruptedException, Refused {
        Map<String, String> p = StubServer.params(ex);
        Long user = channels.get(p.get("channel"));
        if (user == null) {
            StubServer.send(ex, 404, "text/plain", "no such channel");
            return;
        }
        int offset = (int) num(p, "offset", 0);
        List<JSONObject> list = events.get(user);
        long end = System.currentTimeMillis() + 10000;
        while (list.size() <= offset && System.currentTimeMillis() < end) {
            wait(1000);
        }
        JSONArray data = new JSONArray(list.subList(Math.min(offset, list.size()), list.size()));
        String answer = "CometChannel.scriptCallback("
                + new JSONObject().put("new_offset", list.size()).put("data", data) + ");";
        if (CUT_CHANNEL_ANSWER) {
            CUT_CHANNEL_ANSWER = false;
            answer = answer.substring(0, answer.length() / 2);
        }
        StubServer.send(ex, 200, "text/javascript", answer);
    }

    // ---- pictures ----

    private void picture(HttpExchange ex, String host, String path) throws IOException {
        byte[] data = pictures.get(host + path);
        File file = new File(DIR, path.substring(1));
        if (data == null && host.equals("www.plurk.com") && path.startsWith("/static/") && file.isFile()
                && !path.contains("..")) {
            data = Files.readAllBytes(file.toPath());
        }
        if (data == null) {
            StubServer.send(ex, 404, "text/plain", "not found");
        } else {
            String ext = path.substring(path.lastIndexOf('.') + 1);
            StubServer.send(ex, 200, "image/" + (ext.equals("jpg") ? "jpeg" : ext), data);
        }
    }

    /** The picture scaled down to fit size x size, as JPEG (the bytes as they are if unreadable). */
    private static byte[] scaled(byte[] image, int size) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
            if (src == null) {
                return image;
            }
            double k = Math.min(1.0, (double) size / Math.max(src.getWidth(), src.getHeight()));
            int w = Math.max(1, (int) (src.getWidth() * k)), h = Math.max(1, (int) (src.getHeight() * k));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.drawImage(src, 0, 0, w, h, java.awt.Color.WHITE, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return image;
        }
    }

    // ---- parameters ----

    /** Form fields, or the parts of a multipart body (file parts go to files). */
    private static Map<String, String> params(HttpExchange ex, Map<String, byte[]> files) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) {
            return StubServer.params(ex);
        }
        Map<String, String> p = new HashMap<String, String>();
        StubServer.multipart(ex, p, files);
        return p;
    }

    private static String need(Map<String, String> p, String key) throws Refused {
        if (p.get(key) == null || p.get(key).isEmpty()) {
            throw new Refused("Missing " + key);
        }
        return p.get(key);
    }

    private static long num(Map<String, String> p, String key, long otherwise) throws Refused {
        try {
            return p.get(key) == null || p.get(key).isEmpty() ? otherwise : Long.parseLong(p.get(key));
        } catch (NumberFormatException e) {
            throw new Refused("Invalid " + key);
        }
    }

    private static String content(Map<String, String> p) throws Refused {
        String content = need(p, "content").trim();
        if (content.isEmpty() || content.length() > 210) {
            throw new Refused("Invalid data");
        }
        return content;
    }

    private static String qualifier(Map<String, String> p) throws Refused {
        String q = p.get("qualifier") == null ? ":" : p.get("qualifier");
        if (!QUALIFIERS.contains(q)) {
            throw new Refused("Invalid qualifier");
        }
        return q;
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success_text", "ok");
    }

    /** A yyyy-M-d'T'H:m:s GMT offset in ms; `otherwise` when absent. */
    private static long offset(String text, long otherwise) throws Refused {
        if (text == null || text.isEmpty()) {
            return otherwise;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d'T'H:m:s");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        f.setLenient(false);
        try {
            return f.parse(text).getTime();
        } catch (ParseException e) {
            throw new Refused("Invalid offset");
        }
    }

    private static long time(String rfc1123) {
        return ZonedDateTime.parse(rfc1123, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }

    private static String date(long ms) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC));
    }
}
