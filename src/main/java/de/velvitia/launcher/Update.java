/*
 * Checks for and fetches a launcher update in two steps. suchen posts the product name through
 * anfrage, verifies the signed payload with signaturPruefen against the built-in RSA key and
 * compares versions with neuer. It fills an Info whose version is set only when the checksum
 * format and the download address both pass. laden then takes that url and sha, streams the file
 * to disk while hashing it, and uses eigeneAdresse again on the final address after any redirect.
 * laden compares against whatever sha it is given, so it belongs after a suchen result with a
 * non-null version.
 */
package de.velvitia.launcher;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Updateweg des Launchers: der Server liefert eine signierte
 * Versionsangabe, sie wird mit dem eingebauten öffentlichen Schlüssel
 * geprüft, die Datei kommt nur vom eigenen Server (auch nach einer
 * Umleitung) und muss zur Prüfsumme passen.
 * Nachgeladen wird also nie etwas ohne Signatur und Prüfsumme.
 */
final class Update {

    /**
     * Sent as "produkt" in the version request and compared with the "produkt" field inside the
     * signed payload, so a payload signed for a different product is turned down.
     */
    static final String PRODUKT = "glx-launcher-tv";
    // Öffentlicher Schlüssel (X.509, Base64) zum Prüfen der Versionsangabe
    static final String SCHLUESSEL = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzWaCDPOVv866BzQNHDbOGahx1TBNb5w62mkbuWKedw7M5JfKOFwmO2otydehKQm71+mjmvng3JXjxICDmmNw6gHkPxe7dzFtFadekJK1ISGmfD1fLefKig1H2KLr6nfB7T1uyBPJLUJa1B37fbP+RsHLcAVlqj2FScPjTlFE2+yYflxgVtZoSaFK2yxEG1MPuSqT/ikj+WXcPNZ5BKWBlmDXSJMo5KO/mNR0OOyjgbHun3J23v4Brjb2IOoqIoQDJjt/lNJfNRUUTFKGkHA0qpPdNI7fCDjQ8Gg+lt1RYu64Tr7Umy5y4uT/LmXps4ZGXpiGB6aT7/jSNKk8dpsTdQIDAQAB";
    /**
     * anfrage builds its address from this base, or from system property velvitia.updateServer if set. eigeneAdresse separately accepts download
     * addresses only over https on this host or one of its subdomains.
     */
    static final String SERVER  = "https://update-server.example";

    /**
     * Called by laden with whole percentages as they change; with an unknown length laden computes
     * -1, which equals its starting value, so no call happens at all.
     */
    interface Fortschritt { void prozent(int p); }

    /**
     * Result of suchen: version set means a download is ready with url and sha; fehler set means a
     * message to show; both null means nothing newer. hinweis is copied from the response even
     * though it lies outside the signed payload.
     */
    static final class Info {
        String hinweis = "";
        String version;   // vorhanden, wenn ein gültiges Update wartet
        String url, sha;  // von der geprüften Nutzlast
        String fehler;    // Meldung, wenn etwas nicht stimmt
    }

    /**
     * Two lowercase hex digits per byte, masked with 0xFF so negative bytes do not sign-extend;
     * byte -1 becomes "ff". The lowercase form matches the lowercased sha kept by suchen.
     */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format(Locale.ROOT, "%02x", v & 0xFF));
        return s.toString();
    }

    /**
     * Verifies SHA256withRSA over the UTF-8 bytes of the exact payload string. Any problem, such
     * as bad Base64, an unusable key or a mismatching signature, yields false instead of an
     * exception. A null or empty payload is refused before any work.
     */
    static boolean signaturPruefen(String nutzlast, String signatur) {
        if (nutzlast == null || signatur == null || nutzlast.length() == 0) return false;
        try {
            // The key is rebuilt from SCHLUESSEL on every call; X509EncodedKeySpec expects the
            // X.509 SubjectPublicKeyInfo encoding.
            PublicKey schl = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(
                            Base64.decode(SCHLUESSEL, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(schl);
            sig.update(nutzlast.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signatur, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only if a is strictly greater than b. Each dot-separated part is compared as a number
     * after removing non-digits; a missing part, or one too long for an int, counts as 0.
     * Examples: "1.10" vs "1.9" gives 10 > 9, true; "2.0" vs "2" is 0 vs 0, false; "1.2b" vs
     * "1.2a" both reduce to 2, false. A null argument throws.
     */
    static boolean neuer(String a, String b) {
        String[] ta = a.split("\\."), tb = b.split("\\.");
        for (int i = 0; i < Math.max(ta.length, tb.length); i++) {
            int x = 0, y = 0;
            try { if (i < ta.length) x = Integer.parseInt(ta[i].replaceAll("\\D", "")); }
            catch (Exception e) { }
            try { if (i < tb.length) y = Integer.parseInt(tb[i].replaceAll("\\D", "")); }
            catch (Exception e) { }
            // The first differing part decides, so "2.0" beats "1.99" without looking further.
            if (x != y) return x > y;
        }
        return false;
    }

    /**
     * Accepts only https addresses whose lowercased host is exactly update-server.example or ends
     * with ".update-server.example"; the leading dot keeps "xupdate-server.example" out. Port and
     * path are not checked, and an unparsable address gives false.
     */
    static boolean eigeneAdresse(String adresse) {
        try {
            java.net.URL u = new java.net.URL(adresse);
            String h = u.getHost().toLowerCase(Locale.ROOT);
            return u.getProtocol().equals("https")
                    && (h.equals("update-server.example") || h.endsWith(".update-server.example"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * POSTs daten as UTF-8 JSON to the base address plus pfad and returns the parsed reply with
     * the HTTP status added as "_status". A body that is not JSON becomes an empty object, so
     * callers must look at _status and at each field. Connect or read failures, each limited to 12
     * s, propagate as exceptions.
     */
    static JSONObject anfrage(String pfad, JSONObject daten) throws Exception {
        HttpURLConnection co = (HttpURLConnection) new java.net.URL(System.getProperty("velvitia.updateServer", SERVER) + pfad).openConnection();
        co.setConnectTimeout(12000);
        co.setReadTimeout(12000);
        co.setRequestMethod("POST");
        co.setDoOutput(true);
        co.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream os = co.getOutputStream();
        os.write(daten.toString().getBytes("UTF-8"));
        os.close();
        int status = co.getResponseCode();
        // getInputStream throws for status 400 and up, so the error stream is read instead and its
        // JSON still comes through; it may be null, leaving text empty.
        InputStream in = status >= 400 ? co.getErrorStream() : co.getInputStream();
        String text = "";
        if (in != null) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] puffer = new byte[8192];
            int n;
            try {
                while ((n = in.read(puffer)) > 0) b.write(puffer, 0, n);
            } finally {
                in.close();
                co.disconnect();
            }
            text = b.toString("UTF-8");
        }
        JSONObject ant;
        try { ant = new JSONObject(text); }
        catch (Exception e) { ant = new JSONObject(); }
        // Put after parsing, so it replaces any "_status" key the server itself sent.
        ant.put("_status", status);
        return ant;
    }

    /** Fragt den Server und prüft die Antwort. */
    static Info suchen(String installiert, boolean de) {
        // installiert is the running version and de picks German over English messages. Checks run
        // in order: status, presence of payload and signature, signature, product, version,
        // checksum format, address; the first failure ends the check. A null installiert makes
        // neuer throw and ends in the generic connection message.
        Info info = new Info();
        try {
            JSONObject anfrage = new JSONObject();
            anfrage.put("produkt", PRODUKT);
            JSONObject ant = anfrage("/wp-json/glx/v1/version", anfrage);
            // anfrage always sets _status, so any reply other than 200 stops here regardless of
            // its body.
            if (ant.optInt("_status") != 200) {
                info.fehler = de ? "Der Update-Server antwortet gerade nicht."
                                 : "The update server is not answering right now.";
                return info;
            }
            info.hinweis = ant.optString("versionHinweis", "");
            String nutzlast = ant.optString("versionNutzlast", "");
            String signatur = ant.optString("versionSignatur", "");
            // Without payload or signature nothing is offered; a message appears only if the plain
            // "version" field is newer, otherwise the Info comes back empty.
            if (nutzlast.length() == 0 || signatur.length() == 0) {
                // Der Server meldet eine Version, aber nur ohne Signatur:
                // dann wird nichts geladen, es bleibt bei der Meldung.
                String roh = ant.optString("version", "");
                if (roh.length() > 0 && neuer(roh, installiert)) {
                    info.fehler = (de ? "Auf dem Server liegt Version " : "The server has version ")
                            + roh + (de ? ", aber ohne g\u00fcltige Unterschrift. Es wird nichts geladen."
                                        : ", but without a valid signature. Nothing is downloaded.");
                }
                return info;
            }
            if (!signaturPruefen(nutzlast, signatur)) {
                info.fehler = de ? "Die Angabe zur neuen Version tr\u00e4gt keine g\u00fcltige Unterschrift."
                                 : "The new version info has no valid signature.";
                return info;
            }
            // Geprüft wurde genau dieser Text; erst danach wird er zerlegt.
            JSONObject dok = new JSONObject(nutzlast);
            String produkt = dok.optString("produkt", "");
            // A missing or empty product is accepted; only a different non-empty one is refused.
            if (produkt.length() > 0 && !produkt.equals(PRODUKT)) {
                info.fehler = de ? "Die Angabe geh\u00f6rt zu einem anderen Programm."
                                 : "The info belongs to another program.";
                return info;
            }
            // The unsigned top-level "version" is only a fallback when the payload has none; if
            // both are absent, "" parses as 0 and is never newer.
            String version = dok.optString("version", ant.optString("version", ""));
            // Returns with neither version nor fehler set, which reads as up to date.
            if (!neuer(version, installiert)) return info;   // nichts Neues: ohne Meldung
            // Lowercased so an uppercase digest in the payload still equals the output of hex in
            // laden.
            info.sha = dok.optString("sha256", "").toLowerCase(Locale.ROOT);
            info.url = dok.optString("downloadUrl", "");
            // Exactly 64 hex characters, the length of a SHA-256 digest.
            if (!info.sha.matches("[0-9a-f]{64}")) {
                info.fehler = de ? "In der Angabe zur neuen Version fehlt die Pr\u00fcfsumme."
                                 : "The new version info has no checksum.";
            } else if (!eigeneAdresse(info.url)) {
                info.fehler = de ? "Die Adresse der neuen Version zeigt nicht auf update-server.example."
                                 : "The new version address does not point to update-server.example.";
            } else {
                info.version = version;
            }
        } catch (Exception e) {
            // Every exception above ends here, including an unparsable payload, so this message
            // does not always mean a network problem.
            info.fehler = de ? "Keine Verbindung zum Update-Server." : "No connection to the update server.";
        }
        return info;
    }

    /**
     * Lädt die Datei, bildet beim Lesen ihre Prüfsumme und vergleicht sie
     * danach mit der signierten. null = alles in Ordnung, Datei steht
     * in ziel; sonst die Meldung. Bei falscher Prüfsumme oder einem
     * Fehler wird die Datei gelöscht.
     */
    static String laden(String url, File ziel, String sha, boolean de, Fortschritt f) {
        try {
            // A null or malformed url throws and ends in the catch block, which deletes ziel.
            HttpURLConnection co = (HttpURLConnection) new java.net.URL(url).openConnection();
            co.setConnectTimeout(15000);
            co.setReadTimeout(60000);
            int status = co.getResponseCode();
            // getResponseCode follows same-protocol redirects, after which getURL returns the
            // final address, so the host actually serving the file is checked. This runs before
            // ziel is opened, so nothing is written or deleted on this path.
            if (!eigeneAdresse(co.getURL().toString())) {
                return de ? "Die Umleitung f\u00fchrt von update-server.example weg."
                          : "The redirect leads away from update-server.example.";
            }
            if (status != 200) return "HTTP " + status;
            // -1 when the server sends no length, which disables progress reporting.
            long gesamt = co.getContentLength();
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            InputStream in = co.getInputStream();
            OutputStream out = null;
            long gelesen = 0;
            int alterProzent = -1;
            byte[] puffer = new byte[65536];
            try {
                out = new FileOutputStream(ziel);
                int n;
                while ((n = in.read(puffer)) > 0) {
                    out.write(puffer, 0, n);
                    // Hashing the same bytes as they are written makes the digest describe the
                    // file without reading it back.
                    hash.update(puffer, 0, n);
                    gelesen += n;
                    // Multiplying in long before dividing avoids overflow on files above about 21
                    // MB; 1,250,000 of 5,000,000 bytes gives 25.
                    int prozent = gesamt > 0 ? (int) (gelesen * 100 / gesamt) : -1;
                    // Only changes are reported, roughly one call per percent instead of one per
                    // 64 KB chunk.
                    if (prozent != alterProzent && f != null) f.prozent(prozent);
                    alterProzent = prozent;
                }
            } finally {
                // Both streams are closed before the digest is compared, so the file is complete
                // on disk when it is kept or deleted.
                in.close();
                if (out != null) out.close();
            }
            // sha is compared as given, so it must be lowercase hex as suchen provides.
            if (!hex(hash.digest()).equals(sha)) {
                ziel.delete();
                return de ? "Die geladene Datei stimmt nicht mit der Pr\u00fcfsumme \u00fcberein und wurde gel\u00f6scht."
                          : "The downloaded file does not match the checksum and was deleted.";
            }
            return null;
        } catch (Exception e) {
            // Removes partial files after read or write errors; getMessage may be null, giving
            // "Download failed: null".
            ziel.delete();
            return (de ? "Download fehlgeschlagen: " : "Download failed: ") + e.getMessage();
        }
    }
}
