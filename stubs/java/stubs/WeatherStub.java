/*
 * Stand-in for the weather partner service (partner.mojichina.com) that the RSS widget reads.
 * - GET /weather/partner/GetWeather?PartnerID=..&PartnerPass=..&CityID=<id>: the plain-text
 *   forecast of stubs/data/weather/<id>.txt: line 0 the error code "0", line 1 today's
 *   conditions, then one line per day. A city it has no data for gets the error code "1" alone.
 * Every city id asked for is kept in CITIES. The icons the lines name are files of the update
 *   stand-in (stubs/data/updates/weather_en/icon/<WeatherID>.png).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WeatherStub implements HttpHandler {

    public static final String HOST = "partner.mojichina.com";

    /** The CityID of every request, in order. */
    public static final List<String> CITIES = new CopyOnWriteArrayList<String>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/weather/partner/GetWeather")) {
            StubServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        String city = StubServer.params(ex).get("CityID");
        CITIES.add(String.valueOf(city));
        File f = new File(StubServer.DATA, "weather/" + city + ".txt");
        if (city == null || !city.matches("\\d+") || !f.isFile()) {
            StubServer.send(ex, 200, "text/plain", "1\n");
            return;
        }
        StubServer.send(ex, 200, "text/plain; charset=utf-8", Files.readAllBytes(f.toPath()));
    }
}
