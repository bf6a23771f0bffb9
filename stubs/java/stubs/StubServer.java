/*
 * Stand-in for every server the app talks to (none can be reached here). One HTTP server on
 * loopback that the app reaches as a plain-http proxy (http.proxyHost/http.proxyPort); each
 * request goes to the handler registered for its Host header. The handlers keep what they are
 * sent in memory and answer from it and from the files in stubs/data.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    /** stubs/data, the stand-ins' data. */
    public static final File DATA = new File(System.getProperty("stubs.data", "stubs/data"));

    private static StubServer sInstance;

    private final HttpServer mServer;
    private final Map<String, HttpHandler> mHandlers = new ConcurrentHashMap<String, HttpHandler>();

    private StubServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                dispatch(ex);
            }
        });
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** Starts the server once, registers the stand-ins and points the JVM's proxy setting at it. */
    public static synchronized StubServer start() throws IOException {
        if (sInstance == null) {
            sInstance = new StubServer();
            sInstance.registerStandIns();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(sInstance.port()));
            System.setProperty("http.nonProxyHosts", "");
        }
        return sInstance;
    }

    /** Each stand-in, under the hosts it answers for. */
    private void registerStandIns() {
        register(UpdateStub.HOST, new UpdateStub());
        HttpHandler stats = new StatStub();
        for (String host : StatStub.HOSTS) {
            register(host, stats);
        }
        PlurkStub.register(this);
        register(JokesStub.HOST, new JokesStub());
        register("sync.vendor-one.example", new BookmarkSyncStub());
        SuggestStub.register(this);
        HttpHandler account = new AccountStub();
        for (String host : AccountStub.HOSTS) {
            register(host, account);
        }
        register(FileStub.HOST, new FileStub());
        register(FeedStub.HOST, new FeedStub());
        register(WeatherStub.HOST, new WeatherStub());
        register(StoreStub.HOST, new StoreStub());
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** Hands every request for {@code host} to {@code handler}. */
    public void register(String host, HttpHandler handler) {
        mHandlers.put(host.toLowerCase(), handler);
    }

    /** The host the request was sent to, in lower case and without a port. */
    public static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = ex.getRequestURI().getHost();
        }
        return host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String host = host(ex);
        HttpHandler h = mHandlers.get(host);
        try {
            if (h == null) {
                send(ex, 404, "text/plain", ("no stand-in for " + host).getBytes(StandardCharsets.UTF_8));
            } else {
                h.handle(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- helpers for the handlers ----

    public static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The query string's parameters, then those of an url-encoded form body. */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), map);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body(ex), StandardCharsets.UTF_8), map);
        }
        return map;
    }

    /** The parts of a multipart/form-data body: file parts into files, the others into fields. */
    public static void multipart(HttpExchange ex, Map<String, String> fields, Map<String, byte[]> files)
            throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        byte[] body = body(ex);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(b + 9).trim();
        for (int at = text.indexOf(boundary), next; at >= 0; at = next) {
            next = text.indexOf(boundary, at + boundary.length());
            int head = text.indexOf("\r\n\r\n", at);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            String headers = text.substring(at, head);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            // the part ends with the CRLF before the next delimiter
            byte[] value = Arrays.copyOfRange(body, head + 4, next - 2);
            if (!name.find()) {
                continue;
            } else if (headers.contains("filename=")) {
                files.put(name.group(1), value);
            } else {
                fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
        }
    }

    public static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    public static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    public static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
