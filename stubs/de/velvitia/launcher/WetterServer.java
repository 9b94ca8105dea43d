// Stand-in for the Open-Meteo place search and forecast: a small HTTP server on 127.0.0.1 with its own table of places.
package de.velvitia.launcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers place searches from the fixed ORTE table and forecasts computed from the coordinates
 * rather than from measured or modelled weather, counting every request in anfragen; unlike
 * Open-Meteo, nothing comes from real data.
 */
final class WetterServer {
    /** name, region, country, latitude, longitude */
    static final String[][] ORTE = {
        {"Berlin", "Berlin", "Deutschland", "52.52", "13.41"},
        {"Bern", "Bern", "Schweiz", "46.95", "7.45"},
        {"Bergen", "Vestland", "Norwegen", "60.39", "5.32"},
        {"Hamburg", "Hamburg", "Deutschland", "53.55", "10.0"},
        {"Neustadt", "Hessen", "Deutschland", "50.85", "9.11"},
        {"Neustadt", "Hessen", "Deutschland", "49.73", "8.95"},
        {"Neustadt", "Sachsen", "Deutschland", "51.02", "14.22"},
    };
    final HttpServer server;
    int anfragen;

    WetterServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/search", this::suche);
        server.createContext("/v1/forecast", this::vorhersage);
        server.start();
    }

    String adresse() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    void stop() { server.stop(0); }

    static Map<String, String> parameter(HttpExchange x) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (String teil : x.getRequestURI().getRawQuery().split("&")) {
            int i = teil.indexOf('=');
            m.put(teil.substring(0, i), URLDecoder.decode(teil.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    void suche(HttpExchange x) {
        try {
            anfragen++;
            Map<String, String> p = parameter(x);
            String name = p.get("name").toLowerCase();
            JSONArray liste = new JSONArray();
            for (String[] o : ORTE) {
                // A search without count fails here with status 400, since parseInt gets null,
                // while Open-Meteo falls back to a default count.
                if (!o[0].toLowerCase().startsWith(name) || liste.length() >= Integer.parseInt(p.get("count"))) continue;
                liste.put(new JSONObject().put("name", o[0]).put("admin1", o[1]).put("country", o[2])
                        .put("latitude", Double.parseDouble(o[3])).put("longitude", Double.parseDouble(o[4])));
            }
            JSONObject antwort = new JSONObject();
            if (liste.length() > 0) antwort.put("results", liste);
            senden(x, 200, antwort.toString());
        } catch (Exception e) { senden(x, 400, "{\"error\":true}"); }
    }

    /** Values follow the coordinates: temperature falls with latitude, the code comes from the longitude. */
    void vorhersage(HttpExchange x) {
        try {
            anfragen++;
            Map<String, String> p = parameter(x);
            double lat = Double.parseDouble(p.get("latitude")), lon = Double.parseDouble(p.get("longitude"));
            int tage = Integer.parseInt(p.get("forecast_days"));
            double basis = 40 - lat / 2;
            int[] codes = {0, 2, 3, 45, 61, 71, 95};
            JSONObject tag = new JSONObject();
            JSONArray zeit = new JSONArray(), code = new JSONArray(), max = new JSONArray(), min = new JSONArray(),
                    regen = new JSONArray(), proz = new JSONArray(), wind = new JSONArray(), auf = new JSONArray(), unter = new JSONArray();
            JSONArray sZeit = new JSONArray(), sTemp = new JSONArray(), sCode = new JSONArray(), sRegen = new JSONArray();
            LocalDate heute = LocalDate.now();
            for (int t = 0; t < tage; t++) {
                String d = heute.plusDays(t).toString();
                zeit.put(d);
                code.put(codes[((int) Math.abs(lon) + t) % codes.length]);
                max.put(basis + t);
                min.put(basis + t - 8);
                regen.put(t * 0.5);
                proz.put(t * 10);
                wind.put(10 + t);
                auf.put(d + "T06:" + (10 + t));
                unter.put(d + "T20:" + (10 + t));
                for (int h = 0; h < 24; h++) {
                    sZeit.put(d + "T" + (h < 10 ? "0" : "") + h + ":00");
                    sTemp.put(basis + t - 8 + 8 * Math.sin(Math.PI * h / 24));
                    sCode.put(codes[((int) Math.abs(lon) + t) % codes.length]);
                    sRegen.put((h * 4 + t) % 100);
                }
            }
            // All these daily fields, plus the current and hourly ones below, are sent whatever
            // variables the request names, whereas Open-Meteo sends only those requested.
            tag.put("time", zeit).put("weather_code", code).put("temperature_2m_max", max).put("temperature_2m_min", min)
                    .put("precipitation_sum", regen).put("precipitation_probability_max", proz)
                    .put("wind_speed_10m_max", wind).put("sunrise", auf).put("sunset", unter);
            JSONObject jetzt = new JSONObject().put("temperature_2m", basis - 4).put("weather_code", codes[(int) Math.abs(lon) % codes.length])
                    .put("apparent_temperature", basis - 6).put("wind_speed_10m", 12).put("relative_humidity_2m", 70);
            JSONObject stunde = new JSONObject().put("time", sZeit).put("temperature_2m", sTemp)
                    .put("weather_code", sCode).put("precipitation_probability", sRegen);
            senden(x, 200, new JSONObject().put("current", jetzt).put("daily", tag).put("hourly", stunde).toString());
        } catch (Exception e) { senden(x, 400, "{\"error\":true}"); }
    }

    static void senden(HttpExchange x, int code, String text) {
        try {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(code, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) { }
        x.close();
    }
}
