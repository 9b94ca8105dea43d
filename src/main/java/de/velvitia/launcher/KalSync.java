/*
 * Implements a small CalDAV client directly on sockets: one HTTP/1.1 exchange per connection,
 * WebDAV multistatus parsing, discovery of an account's calendars, a change-tag query, fetching
 * events in a time window, and creating an event with PUT. Every network operation goes through
 * http, which calls einmal once per redirect hop, and einmal reads the reply with zeile and lesen.
 * Each 207 reply is broken into Eintrag maps by multistatus, and relative hrefs are resolved with
 * absolut against the final URL of the reply. Konto and Kal hold account and calendar settings,
 * which json writes and konten reads back with the same keys.
 */
package de.velvitia.launcher;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kalender-Abgleich ohne Bibliothek: reines CalDAV & iCalendar.
 *
 * HTTP, WebDAV/XML, URL-Auflösung und das Zusammenstellen von VEVENT sind direkt
 * implementiert (java.net + android.util.Xml). Es wird HTTP/1.1 über einen eigenen
 * Socket gesprochen: Connection: close, Folgen von 3xx (bis zu 6 Sprünge),
 * Content-Length- oder chunked-Antworten. HTTPS über SSLSocketFactory, mit
 * Hostnamen-Abgleich (HttpsURLConnection.getDefaultHostnameVerifier).
 *
 * Das Passwort wird in der Konten-JSON nur Base64-codiert gespeichert.
 *
 * Alle Netzwerkaufrufe blockieren - in einem Hintergrund-Thread aufrufen.
 */
final class KalSync {
    static final String NS = "xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ic=\"http://apple.com/ns/ical/\"";

    /**
     * One response element of a multistatus reply, with its resource address and the properties
     * found inside its prop blocks.
     */
    static final class Eintrag {
        /**
         * First href seen outside any prop element; entries that never get one are dropped by
         * multistatus.
         */
        String href;
        // XML-Element-Name (ohne Namensraum) je Eigenschaft -> Text; die Namen verschachtelter
        // Kinder stehen unter "<name>:kinder", z.B. "resourcetype:kinder" -> " collection  calendar ".
        final Map<String, String> p = new HashMap<>();
    }

    /**
     * Result of one request: status, lowercase headers and body decoded as UTF-8.
     */
    static final class Antwort {
        int code;
        /**
         * Set only by http, to the address that finally answered after redirects, so relative
         * hrefs in the body can be resolved against it.
         */
        String url;
        final Map<String, String> kopf = new HashMap<>();   // header name (lowercase) -> value
        /**
         * Stays empty when no body is read, for example for HEAD, 204 or 304.
         */
        String text = "";
    }

    /** rohe HTTP-Anfrage; folgt 3xx-Weiterleitungen, bis zu 6 Sprünge */
    static Antwort http(final String methode, final String url, final String benutzer,
                            final String pass, final String depth, final String body,
                            final Map<String, String> extraKopf) throws Exception {
        // Redirect loop: each pass does one full request, and a seventh hop is never tried.
        String naechste = url;
        // Copies of the credentials, so they can be dropped for the remaining hops once a redirect
        // leaves the server.
        String anmeldeName = benutzer, anmeldePass = pass;
        for (int i = 0; i < 6; i++) {
            final Antwort h = einmal(methode, naechste, anmeldeName, anmeldePass, depth, body, extraKopf);
            // Only these five codes with a Location header are followed; a 3xx without Location is
            // returned to the caller as is. The same method and body are sent again on every hop,
            // 303 included.
            if ((h.code == 301 || h.code == 302 || h.code == 303 || h.code == 307 || h.code == 308)
                    && h.kopf.get("location") != null) {
                final java.net.URL bisher = new java.net.URL(naechste);
                // Location is resolved against the current address, so a relative value such as
                // "/dav/" keeps the current scheme, host and port.
                final java.net.URL ziel = new java.net.URL(bisher, h.kopf.get("location"));
                // Zugangsdaten nur an denselben Server weitergeben, nie unverschlüsselt nach https
                if (!gleicherServer(bisher, ziel)) { anmeldeName = null; anmeldePass = null; }
                naechste = ziel.toString();
                continue;
            }
            // The final address is recorded only here; einmal itself never sets it.
            h.url = naechste;
            return h;
        }
        throw new Exception("Zu viele Weiterleitungen");
    }

    /** gleicher Host; gleiches Schema und gleicher Port oder Wechsel von http nach https */
    private static boolean gleicherServer(final java.net.URL a, final java.net.URL b) {
        // Host names are compared case-insensitively, and a different host always drops the
        // credentials.
        if (!a.getHost().equalsIgnoreCase(b.getHost())) return false;
        final String sa = a.getProtocol().toLowerCase(Locale.ROOT), sb = b.getProtocol().toLowerCase(Locale.ROOT);
        // A move from http to https on the same host counts as the same server whatever the ports
        // are; the reverse direction fails the scheme check below.
        if (sa.equals("http") && sb.equals("https")) return true;
        // An implicit port is replaced by the scheme's default, so a URL without a port and one
        // with ":443" both give 443 for https and match.
        final int pa = a.getPort() > 0 ? a.getPort() : a.getDefaultPort();
        final int pb = b.getPort() > 0 ? b.getPort() : b.getDefaultPort();
        return sa.equals(sb) && pa == pb;
    }

    /**
     * Performs exactly one request on a fresh connection and reads the complete reply before
     * returning; the socket is closed in every case.
     */
    static Antwort einmal(final String methode, final String urlText, final String benutzer,
                              final String pass, final String depth, final String body,
                              final Map<String, String> extraKopf) throws Exception {
        final java.net.URL u = new java.net.URL(urlText);
        final boolean https = u.getProtocol().equalsIgnoreCase("https");
        final String host = u.getHost();
        // Without an explicit port, 443 is used for https and 80 for anything else.
        final int port = u.getPort() > 0 ? u.getPort() : (https ? 443 : 80);
        Socket s;
        if (https) {
            final Socket roh = new Socket();
            // Connecting may take at most 12 seconds.
            roh.connect(new InetSocketAddress(host, port), 12000);
            // TLS is layered over the socket that is already connected, so the connect timeout
            // applies; passing true makes closing the TLS socket close the plain one too.
            final SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(roh, host, port, true);
            // The handshake runs explicitly here so the session exists for the host name check
            // below.
            ssl.startHandshake();
            // Hostnamen prüfen: ein gültiges Zertifikat für einen anderen Host darf nicht genügen.
            if (!javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                ssl.close();
                throw new Exception("Zertifikat passt nicht zu " + host);
            }
            s = ssl;
        } else {
            s = new Socket();
            s.connect(new InetSocketAddress(host, port), 12000);
        }
        // Every later read may block at most 25 seconds before a timeout exception ends the
        // request.
        s.setSoTimeout(25000);
        try {
            // The body is converted to bytes first because Content-Length must count bytes, not
            // characters; "ä" counts as 2.
            final byte[] bodyBytes = body != null ? body.getBytes("UTF-8") : new byte[0];
            // getFile returns path plus query; an empty result becomes "/".
            final String pfad = u.getFile().length() == 0 ? "/" : u.getFile();
            final StringBuilder an = new StringBuilder();
            // Only spaces are percent-encoded in the request target; other characters are sent as
            // given.
            an.append(methode).append(' ').append(pfad.replace(" ", "%20")).append(" HTTP/1.1\r\n");
            // The port appears in Host only when the URL names one explicitly.
            an.append("Host: ").append(host).append(u.getPort() > 0 ? ":" + u.getPort() : "").append("\r\n");
            an.append("User-Agent: GLX-Launcher\r\n");
            // Because the server closes the connection after the reply, a body without length or
            // chunking can be read until end of stream.
            an.append("Connection: close\r\n");
            // Basic authentication is sent only for a non-empty user name, as Base64 of
            // "user:password" in UTF-8.
            if (benutzer != null && benutzer.length() > 0) {
                final String token = android.util.Base64.encodeToString(
                        (benutzer + ":" + pass).getBytes("UTF-8"), android.util.Base64.NO_WRAP);
                an.append("Authorization: Basic ").append(token).append("\r\n");
            }
            if (depth != null) an.append("Depth: ").append(depth).append("\r\n");
            // Extra headers are written verbatim after the standard ones.
            if (extraKopf != null) {
                for (Map.Entry<String, String> e : extraKopf.entrySet())
                    an.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            }
            if (body != null) {
                // The XML default is added only if the caller's map lacks the key spelled exactly
                // "Content-Type", since containsKey is case-sensitive.
                if (extraKopf == null || !extraKopf.containsKey("Content-Type"))
                    an.append("Content-Type: application/xml; charset=utf-8\r\n");
                an.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
            }
            // The empty line ends the header block.
            an.append("\r\n");

            final OutputStream out = s.getOutputStream();
            out.write(an.toString().getBytes("UTF-8"));
            out.write(bodyBytes);
            out.flush();

            final InputStream in = new BufferedInputStream(s.getInputStream());
            final Antwort h = new Antwort();
            // Statuszeile: HTTP/1.1 200 OK
            String zeile = zeile(in);
            if (zeile == null) throw new Exception("Keine Antwort vom Server");
            final String[] teile = zeile.split(" ");
            // The status code is the second space-separated token, so "HTTP/1.1 207 Multi-Status"
            // gives 207; a line with one token gives 0.
            h.code = teile.length > 1 ? Integer.parseInt(teile[1].trim()) : 0;
            // Header
            for (;;) {
                zeile = zeile(in);
                // Headers end at the first empty line or at end of stream.
                if (zeile == null || zeile.length() == 0) break;
                final int c = zeile.indexOf(':');
                // Names are stored in lowercase and lines without a colon are skipped; a repeated
                // header keeps its last value.
                if (c > 0) h.kopf.put(zeile.substring(0, c).trim().toLowerCase(Locale.ROOT),
                        zeile.substring(c + 1).trim());
            }
            // Rumpf
            final ByteArrayOutputStream rumpf = new ByteArrayOutputStream();
            // These replies carry no body, so no read is attempted.
            if (!"HEAD".equals(methode) && h.code != 204 && h.code != 304) {
                if ("chunked".equalsIgnoreCase(h.kopf.get("transfer-encoding"))) {
                    for (;;) {
                        final String chunkZeile = zeile(in);
                        if (chunkZeile == null) break;
                        final int semi = chunkZeile.indexOf(';');
                        // Each chunk starts with a hex size line whose extensions after ';' are
                        // dropped, so "1a;x=y" means 26 bytes.
                        final int groesse = Integer.parseInt((semi >= 0 ? chunkZeile.substring(0, semi) : chunkZeile).trim(), 16);
                        // The zero-size chunk ends the body; trailer lines are not read because
                        // the connection is closed anyway.
                        if (groesse == 0) break;
                        lesen(in, rumpf, groesse);
                        // Consumes the line break that follows each chunk's data.
                        zeile(in);  // leere Zeile nach dem chunk
                        // Reading stops once the body exceeds 24 << 20 = 25,165,824 bytes.
                        if (rumpf.size() > 24 << 20) break;   // Sicherheit: max. 24 MB
                    }
                } else if (h.kopf.get("content-length") != null) {
                    // Reads exactly the announced number of bytes, or fewer if the stream ends
                    // early.
                    lesen(in, rumpf, Integer.parseInt(h.kopf.get("content-length")));
                } else {
                    final byte[] b = new byte[16384];
                    int n;
                    while ((n = in.read(b)) > 0) {
                        rumpf.write(b, 0, n);
                        if (rumpf.size() > 24 << 20) break;
                    }
                }
            }
            // The body is always decoded as UTF-8, whatever charset the server announces.
            h.text = rumpf.toString("UTF-8");
            return h;
        } finally {
            // Errors while closing are ignored so they cannot hide the result or the original
            // exception.
            try { s.close(); } catch (Exception e) { }
        }
    }

    /**
     * Copies up to n bytes in pieces of at most 16 KiB; at end of stream it stops silently with
     * fewer bytes.
     */
    static void lesen(final InputStream in, final ByteArrayOutputStream aus, int n) throws Exception {
        final byte[] b = new byte[16384];
        while (n > 0) {
            final int g = in.read(b, 0, Math.min(b.length, n));
            if (g < 0) break;
            aus.write(b, 0, g);
            n -= g;
        }
    }

    /** Zeile lesen (ohne CRLF), null bei Stream-Ende */
    static String zeile(final InputStream in) throws Exception {
        // Reads byte by byte, which is cheap only because callers pass a buffered stream; decoding
        // the collected bytes as UTF-8 keeps multibyte characters whole.
        final ByteArrayOutputStream z = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') return z.toString("UTF-8");
            // Carriage returns are dropped wherever they appear, so both CRLF and a bare LF end a
            // line.
            if (c != '\r') z.write(c);
        }
        // Null only at end of stream with nothing read, so callers can tell a blank line ("") from
        // the end; an unterminated last line is still returned.
        return z.size() == 0 ? null : z.toString("UTF-8");
    }

    /** WebDAV-Multistatus-Antwort (207) in einzelne Einträge zerlegen */
    static List<Eintrag> multistatus(final String xml) throws Exception {
        final List<Eintrag> eintraege = new ArrayList<>();
        final org.xmlpull.v1.XmlPullParser x = android.util.Xml.newPullParser();
        // With namespace processing, getName gives local names, so "d:href" and "D:href" both
        // arrive as "href".
        x.setFeature(org.xmlpull.v1.XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        x.setInput(new java.io.StringReader(xml));
        Eintrag aktuell = null;
        boolean inEigenschaft = false;
        // Depth of the current prop element: its direct children are properties, and deeper
        // elements are their nested values.
        int propTiefe = 0;
        String aktuellEigenschaft = null;
        final StringBuilder sammler = new StringBuilder();
        int eventType = x.getEventType();
        while (eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            if (eventType == org.xmlpull.v1.XmlPullParser.START_TAG) {
                final String name = x.getName();  // ohne Namensraum-Präfix wegen Namespace-Prozessierung
                // The text buffer is cleared at every start tag, so at an end tag it holds only
                // the text since the latest tag.
                sammler.setLength(0);
                if (name.equals("response")) {
                    // Each response starts a new entry; one left unfinished by malformed input is
                    // discarded.
                    aktuell = new Eintrag();
                } else if (aktuell != null) {
                    if (name.equals("prop")) {
                        inEigenschaft = true;
                        propTiefe = x.getDepth();
                    } else if (inEigenschaft && x.getDepth() == propTiefe + 1) {
                        aktuellEigenschaft = name;
                        sammler.setLength(0);
                    } else if (inEigenschaft && aktuellEigenschaft != null
                            && x.getDepth() >= propTiefe + 2 && !name.equals("href")) {
                        // verschachtelte Liste: Kinder eines <prop>-Kindes merken, z.B.
                        // <resourcetype><calendar/></resourcetype> -> " calendar ".
                        final String wert = name.equals("comp") && x.getAttributeValue(null, "name") != null
                                ? x.getAttributeValue(null, "name") : name;
                        // Child names accumulate, e.g. <privilege><write/></privilege> gives "
                        // privilege  write ", so callers can search for " name " with the
                        // surrounding spaces.
                        final String alt = aktuell.p.get(aktuellEigenschaft + ":kinder");
                        aktuell.p.put(aktuellEigenschaft + ":kinder",
                                (alt == null ? "" : alt) + " " + wert + " ");
                    }
                }
            } else if (eventType == org.xmlpull.v1.XmlPullParser.TEXT) {
                // Text may arrive in several events, so it is appended rather than assigned.
                sammler.append(x.getText());
            } else if (eventType == org.xmlpull.v1.XmlPullParser.END_TAG) {
                final String name = x.getName();
                if (aktuell != null) {
                    if (name.equals("response")) {
                        // A response without an href is dropped entirely.
                        if (aktuell.href != null) eintraege.add(aktuell);
                        aktuell = null;
                    } else if (name.equals("prop")) {
                        // Leaving prop ends property mode; a second propstat with its own prop
                        // block starts it again.
                        inEigenschaft = false;
                        aktuellEigenschaft = null;
                    } else if (!inEigenschaft && name.equals("href") && aktuell.href == null) {
                        // Only the first href outside prop counts as the resource address.
                        aktuell.href = sammler.toString().trim();
                    } else if (inEigenschaft && aktuellEigenschaft != null && name.equals("href")
                            && x.getDepth() == propTiefe + 2) {
                        // href verschachtelt (z.B. <calendar-home-set><href>...</href></calendar-home-set>):
                        // die Eigenschaft bekommt die URL als Wert.
                        if (!aktuell.p.containsKey(aktuellEigenschaft))
                            aktuell.p.put(aktuellEigenschaft, sammler.toString().trim());
                    } else if (inEigenschaft && x.getDepth() == propTiefe + 1) {
                        final String text = sammler.toString();
                        // Empty values, such as those in a 404 propstat, are not stored, and the
                        // first non-empty value wins; calendar-data keeps its whitespace because
                        // iCalendar line structure matters.
                        if (!aktuell.p.containsKey(name) && text.trim().length() > 0)
                            aktuell.p.put(name, name.equals("calendar-data") ? text : text.trim());
                        aktuellEigenschaft = null;
                    }
                }
                // Cleared after every end tag so text after an element does not leak into the next
                // value.
                sammler.setLength(0);
            }
            eventType = x.next();
        }
        return eintraege;
    }

    /** Verweis (href) gegen die Basis-URL auflösen - relative und absolute Pfade gehen beide */
    static String absolut(final String basisUrl, final String verweis) throws Exception {
        // Standard URL resolution: a path like "/cal/x/" keeps the base's scheme and host, while a
        // full URL replaces the base entirely.
        return new java.net.URL(new java.net.URL(basisUrl), verweis).toString();
    }

    // ============================ Konten (JSON, persistent) ============================

    static final class Konto {
        /**
         * Connection settings of one account; pass is held in plain text in memory and
         * Base64-encoded only in the JSON.
         */
        String name = "", url = "", user = "", pass = "";
        /**
         * Calendars of the account, stored under "kal" in the JSON.
         */
        final List<Kal> kal = new ArrayList<>();
        String fehler = "";   // nicht in der JSON gespeichert
    }

    /**
     * One calendar collection; href holds the absolute URL produced by suchenMit.
     */
    static final class Kal {
        /**
         * tag is neither read by konten nor written by json.
         */
        String href, name = "", tag = "";
        /**
         * ARGB color as returned by farbe.
         */
        int farbe;
        /**
         * Both flags default to true, matching the defaults konten uses for missing keys.
         */
        boolean an = true, schreibbar = true;
    }

    static List<Konto> konten(final String json) {
        final List<Konto> liste = new ArrayList<>();
        try {
            // A null or empty input is read as an empty array.
            final JSONArray a = new JSONArray(json == null || json.length() == 0 ? "[]" : json);
            for (int i = 0; i < a.length(); i++) {
                final JSONObject o = a.getJSONObject(i);
                final Konto k = new Konto();
                k.name = o.optString("name");
                k.url = o.optString("url");
                k.user = o.optString("user");
                // The password is Base64-decoded and then read as UTF-8, mirroring json.
                k.pass = new String(android.util.Base64.decode(o.optString("pass"), android.util.Base64.NO_WRAP), "UTF-8");
                final JSONArray ka = o.optJSONArray("kal");
                if (ka != null) {
                    for (int j = 0; j < ka.length(); j++) {
                        final JSONObject ko = ka.getJSONObject(j);
                        final Kal kal = new Kal();
                        kal.href = ko.optString("href");
                        kal.name = ko.optString("name");
                        kal.farbe = ko.optInt("farbe");
                        kal.an = ko.optBoolean("an", true);
                        // The stored key is "schreib", not the field name.
                        kal.schreibbar = ko.optBoolean("schreib", true);
                        k.kal.add(kal);
                    }
                }
                // An account is added only after all its calendars were read, so one that fails
                // midway is not included.
                liste.add(k);
            }
        } catch (final Exception e) { /* kaputte Daten -> bisher gelesene Konten */ }
        return liste;
    }

    /**
     * Writes the same keys konten reads; fehler and tag are not saved.
     */
    static String json(final List<Konto> liste) {
        final JSONArray a = new JSONArray();
        try {
            for (final Konto k : liste) {
                final JSONObject o = new JSONObject();
                o.put("name", k.name);
                o.put("url", k.url);
                o.put("user", k.user);
                // The password is stored as Base64 of its UTF-8 bytes.
                o.put("pass", android.util.Base64.encodeToString(k.pass.getBytes("UTF-8"), android.util.Base64.NO_WRAP));
                final JSONArray ka = new JSONArray();
                for (final Kal kal : k.kal) {
                    final JSONObject ko = new JSONObject();
                    ko.put("href", kal.href);
                    ko.put("name", kal.name);
                    ko.put("farbe", kal.farbe);
                    ko.put("an", kal.an);
                    ko.put("schreib", kal.schreibbar);
                    ka.put(ko);
                }
                o.put("kal", ka);
                a.put(o);
            }
        } catch (final Exception e) { }
        return a.toString();
    }

    // ============================ Server finden & Kalender suchen ============================

    /**
     * Findet die Kalender eines CalDAV-Kontos aus Adresse und Login. Ohne Protokoll in
     * der Adresse wird erst https, dann http versucht.
     */
    static List<Kal> suchen(final Konto konto) throws Exception {
        String u = konto.url.trim();
        // Any address not starting with "http" gets the schemes added; konto.url is changed
        // because suchenMit reads it from there.
        if (!u.startsWith("http")) {
            konto.url = "https://" + u;
            try { return suchenMit(konto); } catch (final Exception ex) {
                final String m = ex.getMessage() == null ? "" : ex.getMessage();
                // A rejected login over https ends the search with the original address restored.
                if (m.startsWith("Anmeldung abgelehnt")) { konto.url = u; throw ex; }
                // Any other https failure leads to a second attempt over http.
                konto.url = "http://" + u;
                try { return suchenMit(konto); } catch (final Exception ex2) {
                    // On failure the typed address is restored; on success konto.url keeps the
                    // scheme that worked.
                    konto.url = u;
                    final String m2 = ex2.getMessage() == null ? "" : ex2.getMessage();
                    // These messages show the server answered over http, so that error is more
                    // useful than the https one, which is rethrown otherwise.
                    if (m2.startsWith("Anmeldung abgelehnt") || m2.startsWith("Angemeldet") || m2.startsWith("Kalenderliste"))
                        throw ex2;   // der Server war über http tatsächlich da
                    throw ex;
                }
            }
        }
        return suchenMit(konto);
    }

    /** sucht die Kalender unter konto.url (ohne Schema wird https angenommen) */
    static List<Kal> suchenMit(final Konto konto) throws Exception {
        // Adds https if the scheme is missing, so this method also works when called directly.
        String u = konto.url.trim();
        if (!u.startsWith("http")) u = "https://" + u;
        while (u.endsWith("/") && u.length() > 9) u = u.substring(0, u.length() - 1);

        // Startadressen, die nacheinander mit einer PROPFIND-Abfrage (Principal + Heimat) probiert werden
        final List<String> starts = new ArrayList<>();
        final java.net.URL eurl = new java.net.URL(u);
        // A path that is empty or just "/" means only the server was given, so well-known and
        // common server paths are tried in turn.
        final boolean nurOrigin = eurl.getPath().length() <= 1;
        if (nurOrigin) {
            starts.add(u + "/.well-known/caldav");
            starts.add(u + "/remote.php/dav");   // Nextcloud
            starts.add(u + "/dav.php");
            starts.add(u + "/caldav");
            starts.add(u + "/");
        } else {
            // With a path, the given address is tried first and then the well-known address at the
            // server root.
            starts.add(u + "/");               // angegebene Adresse zuerst
            starts.add(eurl.getProtocol() + "://" + eurl.getAuthority() + "/.well-known/caldav");
        }

        // Asks each start address for the principal and the calendar home in one PROPFIND.
        final String anfrage = "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ic=\"http://apple.com/ns/ical/\"><d:prop><d:current-user-principal/><c:calendar-home-set/></d:prop></d:propfind>";
        String heim = null, principal = null;
        boolean angemeldet = false;
        String letzterFehler = "";
        for (final String start : starts) {
            try {
                // Depth 0 limits the answer to the start address itself.
                final Antwort h = http("PROPFIND", start, konto.user, konto.pass, "0", anfrage, null);
                // 401 or 403 only marks that login was refused; later addresses are still tried.
                if (h.code == 401 || h.code == 403) { angemeldet = true; continue; }  // abgelehnt - nächste Adresse probieren
                if (h.code != 207) { letzterFehler = "HTTP " + h.code; continue; }
                for (final Eintrag e : multistatus(h.text)) {
                    // jeweils der erste gefundene Wert gilt
                    if (heim == null) { final String x = e.p.get("calendar-home-set"); if (x != null) heim = absolut(h.url, x); }
                    if (principal == null) { final String x = e.p.get("current-user-principal"); if (x != null) principal = absolut(h.url, x); }
                }
                // The loop stops at the first address yielding either value, so later addresses
                // are never asked once a principal alone is found.
                if (heim != null || principal != null) break;   // Adresse stimmt - abbrechen, egal ob heim schon da ist
                // Adresse antwortet, aber ohne die gesuchten Eigenschaften: nächste Adresse probieren
            } catch (final Exception e) { letzterFehler = e.getMessage() == null ? e.toString() : e.getMessage(); }
        }

        // calendar-home-set fehlt, aber current-user-principal ist bekannt: den Principal fragen
        if (heim == null && principal != null) {
            // Exceptions from this request propagate to the caller, and a reply other than 207
            // leaves heim empty.
            final Antwort h2 = http("PROPFIND", principal, konto.user, konto.pass, "0",
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ic=\"http://apple.com/ns/ical/\"><d:prop><c:calendar-home-set/></d:prop></d:propfind>", null);
            if (h2.code == 207)
                for (final Eintrag e : multistatus(h2.text)) {
                    final String x = e.p.get("calendar-home-set");
                    if (x != null) { heim = absolut(h2.url, x); break; }
                }
        }

        if (heim == null) {
            // If any address refused the login and no home was found, the login is blamed, even
            // when other addresses gave 404.
            if (angemeldet)
                throw new Exception("Anmeldung abgelehnt: Benutzername oder Passwort falsch (bei iCloud und Nextcloud mit 2-Faktor ein App-Passwort nehmen).");
            throw new Exception("Keinen Kalender-Server gefunden" + (letzterFehler.length() > 0 ? " (" + letzterFehler + ")" : "") + ".");
        }
        // Kinder der Heimat auflisten (Depth 1)
        final Antwort lst = http("PROPFIND", heim, konto.user, konto.pass, "1",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ic=\"http://apple.com/ns/ical/\"><d:prop><d:displayname/><d:resourcetype/><cs:getctag/><d:sync-token/><ic:calendar-color/><c:supported-calendar-component-set/><d:current-user-privilege-set/></d:prop></d:propfind>", null);
        if (lst.code != 207) throw new Exception("Kalenderliste nicht lesbar (HTTP " + lst.code + ").");

        final List<Kal> liste = new ArrayList<>();
        int farbIdx = 0;
        for (final Eintrag e : multistatus(lst.text)) {
            final String typ = e.p.get("resourcetype:kinder");
            // Requires a calendar resource type, which also skips the home collection itself.
            if (typ == null || !typ.contains(" calendar ")) continue;             // nur echte Kalender-Sammlungen
            final String comp = e.p.get("supported-calendar-component-set:kinder");
            // Collections that announce no component set are kept; only those listing components
            // without VEVENT are skipped.
            if (comp != null && !comp.contains("VEVENT")) continue;               // z.B. reine Aufgaben-Listen (VTODO)
            final Kal k = new Kal();
            k.href = absolut(lst.url, e.href);
            k.name = e.p.get("displayname");
            // Without a display name, the last path segment is used, so ".../personal/" becomes
            // "personal".
            if (k.name == null || k.name.length() == 0) k.name = k.href.replaceAll(".*/([^/]+)/?$", "$1");
            // The palette index advances only for calendars that pass the filters, so with a
            // palette of n colors the (n+1)th accepted calendar reuses the first color when the
            // server sends none.
            k.farbe = farbe(e.p.get("calendar-color"), Termine.FARBEN[farbIdx++ % Termine.FARBEN.length]);
            final String rechte = e.p.get("current-user-privilege-set:kinder");
            // Writable when no privileges are reported, when any privilege name contains "write"
            // (which also matches write-content or write-properties), or when <all/> is listed.
            k.schreibbar = rechte == null || rechte.contains("write") || rechte.contains(" all ");
            liste.add(k);
        }
        // This message starts with "Angemeldet", which suchen treats as proof that the server was
        // reached.
        if (liste.isEmpty()) throw new Exception("Angemeldet, aber keine Kalender gefunden.");
        return liste;
    }

    /** "#RRGGBB" / "#RRGGBBAA" -> Android-Farbe (Fallback, wenn keine oder keine lesbare gegeben ist) */
    static int farbe(final String s, final int rueckfall) {
        try {
            String f = s == null ? "" : s.trim();
            // An 8-digit color has its last two digits cut off, so "#3366CCFF" becomes "#3366CC".
            if (f.startsWith("#") && f.length() == 9) f = f.substring(0, 7);
            if (f.startsWith("#") && f.length() == 7)
                return 0xFF000000 | Integer.parseInt(f.substring(1), 16);
        } catch (final Exception e) { }
        return rueckfall;
    }

    // ============================ Synchronisation ============================

    /**
     * Änderungskennung der Kalender-Sammlung: CTag und sync-token, durch "|" getrennt;
     * leer, wenn der Server keines von beiden liefert.
     */
    static String kennung(final Konto konto, final Kal k) throws Exception {
        // Depth 0 asks the collection itself, not its events.
        final Antwort h = http("PROPFIND", k.href, konto.user, konto.pass, "0",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ic=\"http://apple.com/ns/ical/\"><d:prop><cs:getctag/><d:sync-token/></d:prop></d:propfind>", null);
        if (h.code == 401 || h.code == 403) throw new Exception("Anmeldung abgelehnt");
        if (h.code != 207) throw new Exception("HTTP " + h.code);
        String ctag = null, synctoken = null;
        for (final Eintrag e : multistatus(h.text)) {
            final String c = e.p.get("getctag"); if (c != null) ctag = c;
            final String s = e.p.get("sync-token"); if (s != null) synctoken = s;
            // Values come from the first entry that has either one, so a CTag of "abc" without a
            // sync token yields "abc|".
            if (ctag != null || synctoken != null) break;
        }
        // Returns "" rather than "|" when the server reports neither value.
        if (ctag == null && synctoken == null) return "";
        return (ctag == null ? "" : ctag) + "|" + (synctoken == null ? "" : synctoken);
    }

    /** UTC-Zeitstempel "yyyyMMdd'T'HHmmss'Z'" */
    static String utc(final long ms) {
        // A new formatter per call means no formatter state is shared between threads; 0 ms gives
        // "19700101T000000Z".
        final java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(ms));
    }

    /** alle VEVENT-Rohtexte (iCalendar) in einem Kalender-Fenster [von, bis) */
    static List<String> termine(final Konto konto, final Kal k, final long von, final long bis) throws Exception {
        // The time-range filter selects events overlapping the window and asks for each resource's
        // ETag and full calendar data.
        final String anfrage = "<?xml version=\"1.0\" encoding=\"utf-8\"?><c:calendar-query"
                + " xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\" xmlns:cs=\"http://calendarserver.org/ns/\" xmlns:ic=\"http://apple.com/ns/ical/\"><d:prop>"
                + "<d:getetag/><c:calendar-data/></d:prop><c:filter><c:comp-filter name=\"VCALENDAR\">"
                + "<c:comp-filter name=\"VEVENT\"><c:time-range start=\"" + utc(von) + "\" end=\"" + utc(bis) + "\"/>"
                + "</c:comp-filter></c:comp-filter></c:filter></c:calendar-query>";
        // REPORT with Depth 1 applies the query to the resources inside the collection.
        final Antwort h = http("REPORT", k.href, konto.user, konto.pass, "1", anfrage, null);
        if (h.code == 401 || h.code == 403) throw new Exception("Anmeldung abgelehnt");
        if (h.code != 207) throw new Exception("HTTP " + h.code);
        final List<String> volltexte = new ArrayList<>();
        for (final Eintrag e : multistatus(h.text)) {
            final String ical = e.p.get("calendar-data");
            // Resources without calendar data are skipped; each string is the calendar-data text
            // of one resource as the server sent it, untrimmed.
            if (ical != null) volltexte.add(ical);
        }
        return volltexte;
    }

    // ============================ anlegen ============================

    static String esc(final String s) {
        // Backslashes are escaped first so the escapes added afterwards are not doubled; "a,b;c"
        // becomes "a\,b\;c" and a newline becomes the two characters "\n".
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }

    /** legt einen Termin (PUT) in [von,bis) an; ganztägig dauert er mindestens einen Tag */
    static void anlegen(final Konto konto, final Kal k, final String titel, final String ort,
                        final long von, final long bis, final boolean ganztags) throws Exception {
        // The random UID also serves as the resource's file name, so each call targets a new
        // address.
        final String uid = java.util.UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
        final long jetzt = System.currentTimeMillis();
        // The date-only formatter uses the device's default time zone, so all-day dates follow the
        // local calendar date.
        final java.text.SimpleDateFormat nur = new java.text.SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        final StringBuilder h = new StringBuilder();
        // iCalendar lines end in CRLF.
        h.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//GLX Tools//GLX Launcher//DE\r\n"
                + "CALSCALE:GREGORIAN\r\nBEGIN:VEVENT\r\n");
        h.append("UID:").append(uid).append("\r\n");
        h.append("DTSTAMP:").append(utc(jetzt)).append("\r\n");
        if (ganztags) {
            h.append("DTSTART;VALUE=DATE:").append(nur.format(new java.util.Date(von))).append("\r\n");
            // The next date by the calendar, so an event on the 25-hour day of a clock change still lasts a day.
            final java.util.Calendar folgetag = java.util.Calendar.getInstance();
            folgetag.setTimeInMillis(von);
            folgetag.add(java.util.Calendar.DATE, 1);
            // DTEND is exclusive: it is the later of bis and the next calendar day, so an all-day
            // event starting on the 25th with bis earlier than the 26th still gets DTEND on the
            // 26th.
            h.append("DTEND;VALUE=DATE:").append(nur.format(new java.util.Date(Math.max(bis, folgetag.getTimeInMillis())))).append("\r\n");
        } else {
            // Timed events are written in UTC with the trailing Z.
            h.append("DTSTART:").append(utc(von)).append("\r\n");
            h.append("DTEND:").append(utc(bis)).append("\r\n");
        }
        h.append("SUMMARY:").append(esc(titel)).append("\r\n");
        // The location line is written only when a non-empty location is given.
        if (ort != null && ort.length() > 0) h.append("LOCATION:").append(esc(ort)).append("\r\n");
        h.append("END:VEVENT\r\nEND:VCALENDAR\r\n");

        final Map<String, String> kopf = new HashMap<>();
        // Given explicitly so einmal does not add its XML default.
        kopf.put("Content-Type", "text/calendar; charset=utf-8");
        kopf.put("If-None-Match", "*");      // nur anlegen, nie einen bestehenden überschreiben
        // The resource address is the collection URL plus "<UID>.ics", with exactly one slash
        // between them.
        final String ziel = k.href.endsWith("/") ? k.href + uid + ".ics" : k.href + "/" + uid + ".ics";
        // Passing null for depth sends no Depth header.
        final Antwort a = http("PUT", ziel, konto.user, konto.pass, null, h.toString(), kopf);
        if (a.code == 401 || a.code == 403) throw new Exception("Keine Schreibrechte für diesen Kalender.");
        // Redirects were already followed by http, so any status from 300 up counts as failure,
        // while 201 or 204 pass.
        if (a.code >= 300) throw new Exception("Server meldet HTTP " + a.code);
    }
}
