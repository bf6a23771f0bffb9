/*
 * Stand-in for the account server AccountManager talks to (login.vendor-one.example and
 * my.vendor-one.example): a plain sign-in over the accounts in stubs/data/account/accounts.json.
 * Framed requests and answers are "ENC:1\r\n\r\n" + AES(JSON) with the app's own AES and key
 * (or "ENC:0\r\n\r\n" + JSON).
 * - POST /login {account, password (hex SHA-256), ...}: result 1 with a new session key, user_id,
 *   maxauth; result 7 for an unknown account, 6 for a wrong password.
 * - POST /mx3/api/profileinfo {user_id, key}: Nickname, UpdateTime, AvatarURL, Point, Grade,
 *   OnlineTime (hours: the data's plus what the reports added).
 * - POST /mx3/api/uploadavatar (form app, avatar_file data URI, device, uid, key = Base64 of
 *   AES({user_id, hashkey, ...})): keeps the picture, answers {avatar_link}.
 * - POST /mx3/api/modify (form uid, key, avatar_link): makes an uploaded picture of that user its
 *   avatar, answers {code: "0"}, or "1" when the key or the link is not the user's.
 * - POST /mx3/api/onlinetime {user_id, key, status}: status 0 opens a session, 1 adds the time
 *   since the last report; answers {user_id, result, time_interval (minutes)}.
 * - GET /avatar/NAME: an uploaded picture or one of stubs/data/account/avatars.
 */
package stubs;

import com.mx.garralia.account.AccountManager;
import com.mx.utils.AES;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AccountStub implements HttpHandler {

    public static final String[] HOSTS = { "login.vendor-one.example", "my.vendor-one.example" };
    private static final String AVATAR_URL = "http://my.vendor-one.example/avatar/";
    /** Minutes between online-time reports the server asks for. */
    static final int REPORT_INTERVAL = 5;

    /** Session key by user id, given at login. */
    public static final Map<String, String> SESSIONS = new ConcurrentHashMap<String, String>();
    /** Uploaded pictures by file name under /avatar/, and the user each came from. */
    public static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<String, byte[]>();
    private static final Map<String, String> UPLOADER = new ConcurrentHashMap<String, String>();
    /** The avatar file a user set, by user id. */
    public static final Map<String, String> AVATARS = new ConcurrentHashMap<String, String>();
    /** Every online-time report: {user_id, status}. */
    public static final List<JSONObject> REPORTS = new CopyOnWriteArrayList<JSONObject>();
    private static final Map<String, long[]> ONLINE = new ConcurrentHashMap<String, long[]>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // no kept-alive connections, whose idle timer would keep the app from settling
        ex.getResponseHeaders().set("Connection", "close");
        try {
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/avatar/")) {
                avatar(ex, path.substring("/avatar/".length()));
            } else if (path.equals("/login")) {
                framed(ex, login(request(ex)));
            } else if (path.equals("/mx3/api/profileinfo")) {
                framed(ex, profile(request(ex)));
            } else if (path.equals("/mx3/api/onlinetime")) {
                framed(ex, onlineTime(request(ex)));
            } else if (path.equals("/mx3/api/uploadavatar")) {
                StubServer.send(ex, 200, "application/json", upload(StubServer.params(ex)).toString());
            } else if (path.equals("/mx3/api/modify")) {
                StubServer.send(ex, 200, "application/json", modify(StubServer.params(ex)).toString());
            } else {
                StubServer.send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            StubServer.send(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    private static JSONObject account(String key, String value) throws IOException, JSONException {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(StubServer.DATA,
                "account/accounts.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString(key).equals(value)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject login(JSONObject req) throws Exception {
        JSONObject res = new JSONObject().put("key", "").put("user_id", "").put("region_domain", "")
                .put("maxauth", "");
        JSONObject user = account("account", req.optString("account"));
        if (user == null) {
            return res.put("result", "7");
        }
        String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest(user.getString("password").getBytes(StandardCharsets.UTF_8))));
        if (!hash.equals(req.optString("password"))) {
            return res.put("result", "6");
        }
        String uid = user.getString("user_id");
        String key = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(uid, key);
        return res.put("result", "1").put("key", key).put("user_id", uid).put("region_domain", "vendor-one.example")
                .put("maxauth", UUID.randomUUID().toString());
    }

    /** The account of a user id whose session key is the one given, or null. */
    private static JSONObject signedIn(String uid, String key) throws IOException, JSONException {
        return key != null && key.equals(SESSIONS.get(uid)) ? account("user_id", uid) : null;
    }

    private static JSONObject profile(JSONObject req) throws Exception {
        String uid = req.optString("user_id");
        JSONObject user = signedIn(uid, req.optString("key"));
        if (user == null) {
            return new JSONObject().put("error", "not signed in");
        }
        String avatar = AVATARS.containsKey(uid) ? AVATARS.get(uid) : user.getString("avatar");
        long[] online = ONLINE.get(uid);
        long hours = user.getLong("OnlineTime") + (online == null ? 0 : online[1] / 3600000);
        return new JSONObject().put("Nickname", user.get("Nickname")).put("UpdateTime", user.get("UpdateTime"))
                .put("AvatarURL", AVATAR_URL + avatar).put("Point", user.get("Point"))
                .put("Grade", user.get("Grade")).put("OnlineTime", String.valueOf(hours));
    }

    private static JSONObject onlineTime(JSONObject req) throws Exception {
        String uid = req.optString("user_id");
        REPORTS.add(new JSONObject().put("user_id", uid).put("status", req.optInt("status")));
        JSONObject res = new JSONObject().put("user_id", uid).put("time_interval", String.valueOf(REPORT_INTERVAL));
        if (signedIn(uid, req.optString("key")) == null) {
            return res.put("result", "0");
        }
        long now = System.currentTimeMillis();
        long[] online = ONLINE.get(uid);
        if (online == null || req.optInt("status") == 0) {
            ONLINE.put(uid, new long[] { now, online == null ? 0 : online[1] });
        } else {
            online[1] += now - online[0];
            online[0] = now;
        }
        return res.put("result", "1");
    }

    /** The user id of a form whose key (Base64 of AES({user_id, hashkey, ...})) is that user's session. */
    private static String formUser(Map<String, String> form) throws Exception {
        JSONObject key = new JSONObject(AES.decrypt(Base64.getMimeDecoder().decode(form.get("key")),
                AccountManager.AES_KEY));
        String uid = String.valueOf(key.get("user_id"));
        return uid.equals(form.get("uid")) && signedIn(uid, key.optString("hashkey")) != null ? uid : null;
    }

    private static JSONObject upload(Map<String, String> form) throws Exception {
        String uid = formUser(form);
        String data = form.get("avatar_file");
        if (uid == null || data == null || !data.startsWith("data:image/")) {
            return new JSONObject().put("error", "refused");
        }
        String name = "u" + uid + "-" + (UPLOADS.size() + 1) + "."
                + data.substring("data:image/".length(), data.indexOf(';'));
        UPLOADS.put(name, Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1)));
        UPLOADER.put(name, uid);
        return new JSONObject().put("avatar_link", AVATAR_URL + name);
    }

    private static JSONObject modify(Map<String, String> form) throws Exception {
        String uid = formUser(form);
        String link = String.valueOf(form.get("avatar_link"));
        String name = link.startsWith(AVATAR_URL) ? link.substring(AVATAR_URL.length()) : "";
        if (uid == null || !uid.equals(UPLOADER.get(name))) {
            return new JSONObject().put("code", "1");
        }
        AVATARS.put(uid, name);
        return new JSONObject().put("code", "0");
    }

    private static void avatar(HttpExchange ex, String name) throws IOException {
        byte[] data = UPLOADS.get(name);
        File file = new File(StubServer.DATA, "account/avatars/" + name);
        if (data == null && !name.contains("/") && file.isFile()) {
            data = Files.readAllBytes(file.toPath());
        }
        if (data == null) {
            StubServer.send(ex, 404, "text/plain", "no such avatar");
        } else {
            StubServer.send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", data);
        }
    }

    /** The JSON of a framed request body. */
    private static JSONObject request(HttpExchange ex) throws Exception {
        byte[] body = StubServer.body(ex);
        int div = new String(body, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n");
        byte[] rest = java.util.Arrays.copyOfRange(body, div + 4, body.length);
        boolean aes = body[div - 1] == '1';
        return new JSONObject(aes ? AES.decrypt(rest, AccountManager.AES_KEY) : new String(rest, StandardCharsets.UTF_8));
    }

    private static void framed(HttpExchange ex, JSONObject res) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("ENC:1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.write(AES.encrypt(res.toString(), AccountManager.AES_KEY));
        StubServer.send(ex, 200, "application/octet-stream", out.toByteArray());
    }
}
