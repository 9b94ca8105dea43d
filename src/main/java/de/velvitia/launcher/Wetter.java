/*
 * Holds weather for one place from Open-Meteo. ortSuchen, or an entry picked from orte, supplies
 * lat, lon and ort; aktualisieren then fills current values and the fixed day and hour arrays,
 * with tage and stunden giving how many slots are valid. ortSuchen and aktualisieren report
 * failure by returning false and writing fehler. zeichen and text turn a WMO weather code into a
 * symbol and a short label.
 */
package de.velvitia.launcher;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** Open-Meteo-Abfrage. */
final class Wetter {

    /**
     * NaN in lat means no place yet, which aktualisieren checks before any request; code -1 and
     * NaN readings mean no value.
     */
    String ort = "", fehler = "";
    double lat = Double.NaN, lon = Double.NaN;
    double temp = Double.NaN;
    int    code = -1;
    double gefuehlt = Double.NaN, wind = Double.NaN, feuchte = Double.NaN;
    // Zahl der gültigen Tageswerte, höchstens sieben
    int    tage = 0;
    /**
     * Slots beyond tage keep values from an earlier fetch and must be ignored.
     */
    final int[]    tagCode = new int[7], tagRegenProz = new int[7];
    final double[] tagMax = new double[7], tagMin = new double[7],
                   tagRegen = new double[7], tagWind = new double[7];
    final String[] tagDatum = new String[7];
    final String[] tagAuf = new String[7], tagUnter = new String[7];
    // Stundenwerte, höchstens sieben Tage zu je 24 Stunden
    final double[] stdTemp = new double[168];
    final int[]    stdCode = new int[168], stdRegen = new int[168];
    final String[] stdZeit = new String[168];
    int    stunden = 0;
    /**
     * Wall-clock time of the last complete fetch, 0 before any.
     */
    long   stand = 0;
    /** Addresses of the place search and the forecast; a run may point them at another machine. */
    static String geoAdresse = "https://geocoding-api.open-meteo.com", wetterAdresse = "https://api.open-meteo.com";

    /**
     * Plain GET returning the body as UTF-8; an HTTP error status makes getInputStream throw, so
     * callers get either a success body or an exception.
     */
    static String holen(String url) throws Exception {
        HttpURLConnection co = (HttpURLConnection) new java.net.URL(url).openConnection();
        co.setConnectTimeout(8000);
        co.setReadTimeout(10000);
        co.setRequestProperty("User-Agent", "GLX-Launcher");
        java.io.InputStream in = co.getInputStream();
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] p = new byte[8192];
        int n;
        try {
            while ((n = in.read(p)) > 0) b.write(p, 0, n);
        } finally {
            in.close();
            co.disconnect();
        }
        return b.toString("UTF-8");
    }

    /** Ortssuche, liefert bis zu acht eindeutige Treffer
     *  {Name, Anzeige mit Bundesland und Land, lat, lon}. */
    static java.util.List<String[]> orte(String suche, boolean de) {
        java.util.List<String[]> ergebnis = new java.util.ArrayList<>();
        // Under two non-blank characters returns an empty list without any request.
        if (suche == null || suche.trim().length() < 2) return ergebnis;
        try {
            JSONObject w = new JSONObject(holen(
                    geoAdresse + "/v1/search?count=8&language="
                    + (de ? "de" : "en") + "&name="
                    + URLEncoder.encode(suche.trim(), "UTF-8")));
            JSONArray liste = w.optJSONArray("results");
            // Display example: "Halle", admin1 "Sachsen-Anhalt", country "Deutschland" gives
            // "Halle, Sachsen-Anhalt, Deutschland"; admin1 equal to the name is left out.
            // Duplicates are judged by this text, so only the first of identical entries is kept.
            for (int i = 0; liste != null && i < liste.length(); i++) {
                JSONObject o = liste.getJSONObject(i);
                String name = o.optString("name", suche);
                StringBuilder anz = new StringBuilder(name);
                String admin = o.optString("admin1", "");
                String land  = o.optString("country", "");
                if (admin.length() > 0 && !admin.equals(name)) anz.append(", ").append(admin);
                if (land.length() > 0) anz.append(", ").append(land);
                boolean doppelt = false;
                for (String[] vorhanden : ergebnis)
                    if (vorhanden[1].equals(anz.toString())) doppelt = true;
                if (doppelt) continue;
                // A result without latitude or longitude throws and ends the loop, keeping the
                // entries gathered so far.
                ergebnis.add(new String[]{name, anz.toString(),
                        String.valueOf(o.getDouble("latitude")),
                        String.valueOf(o.getDouble("longitude"))});
            }
        } catch (Exception e) { /* leere Liste */ }
        return ergebnis;
    }

    /** Orts-Geokodierung: übernimmt den ersten Treffer. */
    boolean ortSuchen(String suche, boolean de) {
        // Asks for a single result; on success lat, lon and ort are replaced but fehler is not
        // cleared. A null suche throws and ends in the catch.
        try {
            JSONObject geo = new JSONObject(holen(
                    geoAdresse + "/v1/search?count=1&language="
                    + (de ? "de" : "en") + "&name="
                    + URLEncoder.encode(suche.trim(), "UTF-8")));
            JSONArray liste = geo.optJSONArray("results");
            if (liste == null || liste.length() == 0) return false;
            JSONObject treffer = liste.getJSONObject(0);
            lat = treffer.getDouble("latitude");
            lon = treffer.getDouble("longitude");
            ort = treffer.optString("name", suche);
            return true;
        } catch (Exception e) {
            // getMessage may be null here, while aktualisieren wraps it in String.valueOf.
            fehler = e.getMessage();
            return false;
        }
    }

    boolean aktualisieren() {
        if (Double.isNaN(lat)) return false;
        try {
            // timezone=auto makes daily and hourly stamps local time at the place, and
            // forecast_days=7 matches the seven-slot day arrays.
            JSONObject w = new JSONObject(holen(
                    wetterAdresse + "/v1/forecast?latitude=" + lat
                    + "&longitude=" + lon
                    + "&current=temperature_2m,weather_code,apparent_temperature,wind_speed_10m,relative_humidity_2m"
                    + "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_sum,precipitation_probability_max,wind_speed_10m_max,sunrise,sunset"
                    + "&hourly=temperature_2m,weather_code,precipitation_probability"
                    + "&forecast_days=7&timezone=auto"));
            // current and the daily weather_code, max, min and time arrays are required; any
            // missing one throws and fails the whole update.
            JSONObject aktuell = w.getJSONObject("current");
            temp  = aktuell.getDouble("temperature_2m");
            code  = aktuell.getInt("weather_code");
            gefuehlt = aktuell.optDouble("apparent_temperature", Double.NaN);
            wind     = aktuell.optDouble("wind_speed_10m", Double.NaN);
            feuchte  = aktuell.optDouble("relative_humidity_2m", Double.NaN);
            JSONObject tag = w.getJSONObject("daily");
            JSONArray codes = tag.getJSONArray("weather_code");
            JSONArray tmax  = tag.getJSONArray("temperature_2m_max");
            JSONArray tmin  = tag.getJSONArray("temperature_2m_min");
            JSONArray datum = tag.getJSONArray("time");
            // diese Felder sind optional: fehlen sie, bleiben die Werte leer
            JSONArray regen = tag.optJSONArray("precipitation_sum");
            JSONArray proz  = tag.optJSONArray("precipitation_probability_max");
            JSONArray wmax  = tag.optJSONArray("wind_speed_10m_max");
            JSONArray auf   = tag.optJSONArray("sunrise");
            JSONArray unter = tag.optJSONArray("sunset");
            int n = 0;
            // Copies at most seven days, bounded by weather_code; a shorter max or min array
            // yields NaN, but a shorter time array throws.
            for (int i = 0; i < 7 && i < codes.length(); i++) {
                tagCode[i] = codes.optInt(i, -1);
                tagMax[i]  = tmax.optDouble(i, Double.NaN);
                tagMin[i]  = tmin.optDouble(i, Double.NaN);
                tagDatum[i] = datum.getString(i);
                tagRegen[i]     = regen == null ? Double.NaN : regen.optDouble(i, Double.NaN);
                tagRegenProz[i] = proz == null ? -1 : proz.optInt(i, -1);
                tagWind[i]      = wmax == null ? Double.NaN : wmax.optDouble(i, Double.NaN);
                // wegen timezone=auto sind die Zeitstempel schon Ortszeit,
                // es genügt, die Uhrzeit herauszuschneiden
                tagAuf[i]   = auf == null ? "" : zeit(auf.optString(i, ""));
                tagUnter[i] = unter == null ? "" : zeit(unter.optString(i, ""));
                n = i + 1;
            }
            // Published only after the loop, so an exception inside it leaves the previous count.
            tage = n;
            JSONObject std = w.optJSONObject("hourly");
            int s = 0;
            if (std != null) {
                JSONArray stdZ  = std.optJSONArray("time");
                JSONArray stdCo = std.optJSONArray("weather_code");
                JSONArray stdT  = std.optJSONArray("temperature_2m");
                JSONArray stdR  = std.optJSONArray("precipitation_probability");
                // Bounded by the 168 slots, so a longer hourly series is cut after seven days.
                for (int i = 0; stdZ != null && i < stdZ.length() && i < stdZeit.length; i++) {
                    stdZeit[i] = stdZ.optString(i, "");
                    stdTemp[i] = stdT == null ? Double.NaN : stdT.optDouble(i, Double.NaN);
                    stdCode[i] = stdCo == null ? -1 : stdCo.optInt(i, -1);
                    stdRegen[i] = stdR == null ? -1 : stdR.optInt(i, -1);
                    s = i + 1;
                }
            }
            stunden = s;
            // stand and a cleared fehler are set only after every step succeeded.
            stand = System.currentTimeMillis();
            fehler = "";
            return true;
        } catch (Exception e) {
            fehler = String.valueOf(e.getMessage());
            return false;
        }
    }

    /** Schneidet aus "2026-05-16T21:42" die reine Uhrzeit. */
    static String zeit(String stempel) {
        // A string without 'T', such as the empty default, comes back unchanged.
        int t = stempel.indexOf('T');
        return t >= 0 ? stempel.substring(t + 1) : stempel;
    }

    /** WMO-Wetterschlüssel als Zeichen. */
    static String zeichen(int code) {
        // Ranges are tested in order; any unmatched code, including -1 for missing, gets the final
        // fallback symbol.
        if (code == 0) return "\u2600\uFE0F";
        if (code == 1 || code == 2) return "\uD83C\uDF24\uFE0F";
        if (code == 3) return "\u2601\uFE0F";
        if (code == 45 || code == 48) return "\uD83C\uDF2B\uFE0F";
        if (code >= 51 && code <= 57) return "\uD83C\uDF26\uFE0F";
        if ((code >= 61 && code <= 67) || (code >= 80 && code <= 82)) return "\uD83C\uDF27\uFE0F";
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return "\uD83C\uDF28\uFE0F";
        // Every code from 95 upward counts as thunderstorm.
        if (code >= 95) return "\u26C8\uFE0F";
        return "\uD83C\uDF21\uFE0F";
    }

    /**
     * Same ranges as zeichen, but an unmatched code gives an empty label instead of a fallback.
     */
    static String text(int code, boolean de) {
        if (code == 0) return de ? "Klar" : "Clear";
        if (code == 1 || code == 2) return de ? "Heiter" : "Fair";
        if (code == 3) return de ? "Bewölkt" : "Cloudy";
        if (code == 45 || code == 48) return de ? "Nebel" : "Fog";
        if (code >= 51 && code <= 57) return de ? "Niesel" : "Drizzle";
        if ((code >= 61 && code <= 67) || (code >= 80 && code <= 82)) return de ? "Regen" : "Rain";
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return de ? "Schnee" : "Snow";
        if (code >= 95) return de ? "Gewitter" : "Storm";
        return "";
    }
}
