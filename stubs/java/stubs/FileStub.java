/*
 * Stand-in for a file host (files.example) that downloads come from: GET /NAME serves
 * stubs/data/files/NAME (404 when there is none), honours "Range: bytes=N-" with a 206, names
 * the file in Content-Disposition and sends it at a modest rate, as a remote host does, so a
 * download can be watched, paused and resumed. While a test holds the network (HOLD), each
 * transfer stalls after its first quarter until released. Every request is kept in REQUESTS
 * ("NAME RANGE").
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FileStub implements HttpHandler {

    public static final String HOST = "files.example";
    /** Bytes sent, then a pause of PAUSE_MS: about 50 KB a second. */
    private static final int CHUNK = 10 * 1024;
    private static final long PAUSE_MS = 200;

    public static final List<String> REQUESTS = new CopyOnWriteArrayList<String>();

    /** Set by a test to stall transfers part-way; counting it down lets them go on. */
    public static volatile CountDownLatch HOLD;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        String range = ex.getRequestHeaders().getFirst("Range");
        REQUESTS.add(name + " " + range);
        ex.getResponseHeaders().set("Connection", "close");
        File file = new File(StubServer.DATA, "files/" + name);
        if (name.length() == 0 || name.contains("/") || !file.isFile()) {
            StubServer.send(ex, 404, "text/plain", "no such file");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        String type = URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
        OutputStream out = ex.getResponseBody();
        try {
            for (int i = from; i < data.length; i += CHUNK) {
                CountDownLatch hold = HOLD;
                if (hold != null && i - from >= data.length / 4) {
                    hold.await(30, TimeUnit.SECONDS);
                }
                out.write(data, i, Math.min(CHUNK, data.length - i));
                out.flush();
                Thread.sleep(PAUSE_MS);
            }
            out.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client stopped reading
        }
    }
}
