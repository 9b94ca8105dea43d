/*
 * Collects calendar entries from three kinds of source into one shared list sorted by start:
 * iCalendar files fetched over HTTP, CalDAV calendars reached through KalSync, and the calendars
 * the device's calendar provider exposes. Text sources are parsed event by event, and recurrence
 * rules are expanded into single entries inside a window from 60 days back to 400 days ahead. A
 * per-source cache keyed by URL or href keeps the last parsed entries and a change marker (ETag,
 * KalSync identifier or load time), so an unchanged or failing source still contributes its
 * previous entries. laden replaces the shared list under its lock and records error text and load
 * time; the query methods read that list under the same lock, so they return nothing before the
 * first laden.
 */
package de.velvitia.launcher;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Termine {

    /**
     * One occurrence of an event; start and ende are milliseconds since the epoch with ende
     * exclusive, farbe is an ARGB colour, and serie is true only for occurrences produced by
     * expanding an RRULE, which lets lesen drop those replaced by a RECURRENCE-ID override with
     * the same uid.
     */
    static final class Termin {
        long start;
        long ende;
        boolean ganzTag;
        String titel = "";
        String ort = "";
        String kalender = "";
        int farbe;
        String uid = "";
        boolean serie;
    }

    // Merkt pro Quelle die letzte Kennung (ETag oder Zeit) und die fertig gelesenen Termine
    static final class Puffer {
        /**
         * Holds the server ETag, the KalSync identifier or "zeit:<millis>" for sources without
         * one; empty means no successful load yet, so the next laden reads the source in full.
         */
        String tag = "";
        final List<Termin> termine = new ArrayList<Termin>();
    }

    /**
     * Every write and read of this list synchronizes on the list itself; laden builds its result
     * elsewhere and swaps it in at once.
     */
    static final List<Termin> ALLE = new ArrayList<Termin>();   // geladener Vorrat
    static long stand = 0;                                      // Zeit des letzten Ladens
    /**
     * Newline-separated messages from the last laden, one per failed source, empty when all
     * succeeded.
     */
    static String fehler = "";

    // Farben fuer die Kalender
    static final int[] FARBEN = {
        0xFF3D8BFD, 0xFFE53935, 0xFF43A047, 0xFFFFB300, 0xFF8E24AA, 0xFF00ACC1
    };

    /**
     * Keys are "ics:<url>" or "dav:<href>"; entries outlive a single laden call and are removed
     * only when their source is no longer configured.
     */
    static final Map<String, Puffer> PUFFER = new HashMap<String, Puffer>();

    // Holt eine Kalender-Datei aus dem Netz. etag ist Ein- und Ausgabe in einem.
    // Leerer etag am Eingang = immer voll holen. Rueckgabe null = 304, nichts Neues.
    static String holen(String url, String[] etag) throws Exception {
        String adresse = url.trim();
        if (adresse.startsWith("webcal://")) adresse = "https://" + adresse.substring(9);
        // At most four requests: each 3xx with a Location header starts another round, and a
        // fourth redirect ends in the exception below.
        for (int sprung = 0; sprung < 4; sprung++) {
            HttpURLConnection verbindung = (HttpURLConnection) new URL(adresse).openConnection();
            verbindung.setConnectTimeout(10000);
            verbindung.setReadTimeout(20000);
            verbindung.setInstanceFollowRedirects(true);
            verbindung.setUseCaches(false);
            verbindung.setRequestProperty("User-Agent", "GLX-Launcher");
            // A conditional request is sent only when a tag is known, so an empty tag always
            // fetches the full body.
            if (etag[0] != null && etag[0].length() > 0) {
                verbindung.setRequestProperty("If-None-Match", etag[0]);
            }
            int code = verbindung.getResponseCode();
            if (code == 304) return null;
            // Redirects the connection does not follow itself (such as between http and https)
            // arrive here; the Location is resolved against the current address so relative
            // targets work.
            if (code >= 300 && code < 400 && verbindung.getHeaderField("Location") != null) {
                adresse = new URL(new URL(adresse), verbindung.getHeaderField("Location")).toString();
                continue;
            }
            // The exception text ("HTTP 404" and so on) is what laden shows in its error list.
            if (code >= 400) { verbindung.disconnect(); throw new Exception("HTTP " + code); }
            String neu = verbindung.getHeaderField("ETag");
            // The new tag is written back before the body is read; a missing header stores an
            // empty tag so the next call fetches in full again.
            etag[0] = neu == null ? "" : neu;
            InputStream eingang = verbindung.getInputStream();
            ByteArrayOutputStream puffer = new ByteArrayOutputStream();
            byte[] block = new byte[16384];
            int n;
            try {
                while ((n = eingang.read(block)) > 0) {
                    puffer.write(block, 0, n);
                    // Reading stops once more than 12 MB have arrived, and the text read so far is
                    // still returned.
                    if (puffer.size() > 12 * 1024 * 1024) break; // 12 MB reichen
                }
            } finally {
                eingang.close();
                verbindung.disconnect();
            }
            // The body is decoded as UTF-8 regardless of any charset the server names.
            return puffer.toString("UTF-8");
        }
        throw new Exception("Zu viele Weiterleitungen");
    }

    // Prueft, ob ueberhaupt eine Quelle eingetragen ist
    static boolean leer(String ics, String konten, boolean geraet) {
        // True only when there are no ICS lines, KalSync parses no accounts and the device
        // calendar is switched off.
        return ics.trim().length() == 0 && KalSync.konten(konten).isEmpty() && !geraet;
    }

    // Laedt alle Quellen, meldet die Anzahl der jetzt bekannten Termine
    static int laden(Context kontext, String ics, String konten, boolean geraet) {
        // Filled here and copied into ALLE only at the end, so readers never see a half-built
        // list.
        List<Termin> vorrat = new ArrayList<Termin>();
        StringBuilder fehlerliste = new StringBuilder();

        long jetzt = System.currentTimeMillis();
        // 86400000 is one day in milliseconds; lesen uses the same window.
        long rueckBis = jetzt - 86400000L * 60;    // 60 Tage zurueck
        long vorBis = jetzt + 86400000L * 400;     // 400 Tage vor

        // Keys of every source still configured, used afterwards to discard caches of removed
        // sources.
        Set<String> gueltig = new HashSet<String>();
        // Advanced once per ICS line with a URL and once per enabled CalDAV calendar, so colours
        // cycle through the six FARBEN in that order; the seventh source gets FARBEN[0] again.
        int farbenIndex = 0;

        // Quellen 1: simple ICS-Adressen (Datei ueber Netz)
        String[] icsZeilen = ics.split("\n");
        for (String zeile : icsZeilen) {
            // Each line is "name<TAB>url"; lines without a URL are skipped and use up no colour.
            String[] teile = zeile.split("\t");
            if (teile.length < 2 || teile[1].trim().length() == 0) continue;
            String schluessel = "ics:" + teile[1].trim();
            gueltig.add(schluessel);
            Puffer puffer = PUFFER.get(schluessel);
            if (puffer == null) { puffer = new Puffer(); PUFFER.put(schluessel, puffer); }
            try {
                // The one-element array carries the cached tag into holen and the server's new tag
                // back out.
                String[] etag = new String[] { puffer.tag };
                String text = holen(teile[1], etag);
                // null means 304 Not Modified, so the cache stays as it was.
                if (text != null) {
                    // Parsed into a separate list first; the cache and its tag are replaced only
                    // after lesen returns.
                    List<Termin> neu = new ArrayList<Termin>();
                    lesen(text, teile[0], FARBEN[farbenIndex % FARBEN.length], neu);
                    puffer.termine.clear();
                    puffer.termine.addAll(neu);
                    puffer.tag = etag[0];
                }
            } catch (Exception e) {
                // The error is recorded, yet the entries cached by an earlier load are still added
                // below.
                fehlerliste.append(teile[0]).append(": ").append(e.getMessage()).append('\n');
            }
            vorrat.addAll(puffer.termine);
            farbenIndex++;
        }

        // Quellen 2: CalDAV-Konten
        List<KalSync.Konto> kontenListe = KalSync.konten(konten);
        for (KalSync.Konto konto : kontenListe) {
            for (KalSync.Kal kal : konto.kal) {
                if (!kal.an) continue;
                String schluessel = "dav:" + kal.href;
                gueltig.add(schluessel);
                Puffer puffer = PUFFER.get(schluessel);
                if (puffer == null) { puffer = new Puffer(); PUFFER.put(schluessel, puffer); }
                try {
                    // An empty identifier means the calendar offers no change marker, so the
                    // time-based rule applies.
                    String kennung = KalSync.kennung(konto, kal);
                    // Ohne Etag nur im Abstand von fuenf Minuten neu lesen
                    boolean noetig = kennung.length() == 0
                            ? (puffer.tag.length() == 0 || jetzt - pufferZeit(puffer) > 300000)
                            : (!kennung.equals(puffer.tag));
                    // Example without identifier: tag "zeit:1000" and jetzt 301001 give 300001 >
                    // 300000, so the calendar is read again; a non-time tag gives pufferZeit 0 and
                    // also forces a read.
                    if (noetig) {
                        List<Termin> neu = new ArrayList<Termin>();
                        // The server request is limited to the same window as lesen.
                        List<String> roh = KalSync.termine(konto, kal, rueckBis, vorBis);
                        // The calendar's own colour wins whenever it is non-zero.
                        int farbe = kal.farbe != 0 ? kal.farbe : FARBEN[farbenIndex % FARBEN.length];
                        for (String ical : roh) lesen(ical, kal.name, farbe, neu);
                        puffer.termine.clear();
                        puffer.termine.addAll(neu);
                        // The load time is stored with the "zeit:" prefix so pufferZeit can tell
                        // its age on the next call.
                        puffer.tag = kennung.length() == 0
                                ? "zeit:" + jetzt : kennung;
                    }
                } catch (Exception e) {
                    fehlerliste.append(konto.name).append(" / ").append(kal.name)
                            .append(": ").append(e.getMessage()).append('\n');
                }
                vorrat.addAll(puffer.termine);
                farbenIndex++;
            }
        }

        // Quellen 3: Kalender direkt auf dem Geraet
        if (geraet) {
            try {
                // Device entries go straight into the result and are not cached in PUFFER.
                geraetLesen(kontext, rueckBis, vorBis, vorrat);
            } catch (Exception e) {
                fehlerliste.append("Gerät: ").append(e.getMessage()).append('\n');
            }
        }

        // Puffer nicht mehr eingetragener Quellen wegwerfen, nach Anfang ordnen
        PUFFER.keySet().retainAll(gueltig);
        // Collections.sort is stable, so entries with equal start keep source order: ICS files,
        // then CalDAV, then the device.
        Collections.sort(vorrat, new Comparator<Termin>() {
            public int compare(Termin eins, Termin zwei) {
                return eins.start < zwei.start ? -1 : (eins.start > zwei.start ? 1 : 0);
            }
        });

        // fehler and stand are set after the swap and outside the lock.
        synchronized (ALLE) { ALLE.clear(); ALLE.addAll(vorrat); }
        fehler = fehlerliste.toString().trim();
        stand = System.currentTimeMillis();
        // The count includes entries kept from caches of sources that failed or were unchanged.
        return vorrat.size();
    }

    // Stand zu einem Puffer-Eintrag ("zeit:...")
    static long pufferZeit(Puffer puffer) {
        try {
            // Any other tag, or a number that does not parse, yields 0, which makes the cache look
            // arbitrarily old.
            if (puffer.tag.startsWith("zeit:")) return Long.parseLong(puffer.tag.substring(5));
        } catch (Exception e) { }
        return 0;
    }

    // Liest die auf dem Geraet eingerichteten Kalender
    static void geraetLesen(Context kontext, long von, long bis, List<Termin> ziel) {
        // From API 23 the permission is checked at run time; without it the device calendars are
        // left out without an error message.
        if (android.os.Build.VERSION.SDK_INT >= 23
                && kontext.checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) return;
        // Appending begin and end to the Instances URI makes the provider return recurring events
        // already expanded into occurrences within that range.
        android.net.Uri.Builder adressen = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(adressen, von);
        ContentUris.appendId(adressen, bis);
        Cursor zeiger = kontext.getContentResolver().query(adressen.build(),
                new String[] { CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                        CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.EVENT_LOCATION,
                        CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
                        CalendarContract.Instances.CALENDAR_COLOR,
                        CalendarContract.Instances.VISIBLE },
                null, null, null);
        if (zeiger == null) return;
        try {
            while (zeiger.moveToNext()) {
                // Column 7 is VISIBLE; calendars switched off in the calendar app are skipped.
                if (zeiger.getInt(7) == 0) continue; // ausgeblendeter Kalender
                Termin eintrag = new Termin();
                eintrag.start = zeiger.getLong(0);
                eintrag.ende = zeiger.getLong(1);
                eintrag.ganzTag = zeiger.getInt(2) != 0;
                // The provider keeps all-day instances at UTC midnight; subtracting the local
                // offset turns them into local midnight as lesen produces. Example at UTC+2:
                // offset 7200000 moves 00:00 UTC back to 22:00 UTC, which is 00:00 local. The
                // offset at the start is applied to both ends.
                if (eintrag.ganzTag) {
                    int versatz = java.util.TimeZone.getDefault().getOffset(eintrag.start);
                    eintrag.start -= versatz;
                    eintrag.ende -= versatz;
                }
                eintrag.titel = zeiger.getString(3) == null ? "" : zeiger.getString(3);
                eintrag.ort = zeiger.getString(4) == null ? "" : zeiger.getString(4);
                eintrag.kalender = zeiger.getString(5) == null ? "" : zeiger.getString(5);
                // The stored colour may lack an alpha byte, so it is made opaque; a colour of 0
                // falls back to FARBEN[0].
                eintrag.farbe = zeiger.getInt(6) != 0 ? (0xFF000000 | zeiger.getInt(6)) : FARBEN[0];
                ziel.add(eintrag);
            }
        } finally { zeiger.close(); }
    }

    // Liest die VEVENT-Bloecke einer iCalendar-Datei in das Ziel
    static void lesen(String text, String kalender, int farbe, List<Termin> ziel) {
        // All line endings become "\n" so CRLF, CR and LF files split alike.
        String[] zeilen = text.replace("\r\n", "\n").replace("\r", "\n").split("\n");

        // Zeilen-Faltungen aufloesen (Fortsetzungs-Zeilen beginnen mit Leerzeichen oder Tab)
        List<String> glatt = new ArrayList<String>();
        for (String zeile : zeilen) {
            // Folded lines are unfolded by dropping the single leading space or tab and appending
            // the rest to the previous line; a continuation before any line stays on its own.
            if ((zeile.startsWith(" ") || zeile.startsWith("\t")) && !glatt.isEmpty()) {
                glatt.set(glatt.size() - 1,
                        glatt.get(glatt.size() - 1) + zeile.substring(1));
            } else {
                glatt.add(zeile);
            }
        }

        long jetzt = System.currentTimeMillis();
        long vonZeit = jetzt - 86400000L * 60;
        long bisZeit = jetzt + 86400000L * 400;

        // A line-by-line state machine: property values are collected between BEGIN:VEVENT and
        // END:VEVENT and reset at each BEGIN.
        boolean imEvent = false;
        boolean imAlarm = false;
        String dtStart = null, dtEnde = null, titel = "", ort = "", regel = null;
        String uid = "", recId = null, status = "";
        String dauer = null;
        List<String> ausfall = new ArrayList<String>();
        List<Termin> roh = new ArrayList<Termin>();
        Set<String> entfaellt = new HashSet<String>();

        for (String zeile : glatt) {
            if (zeile.equals("BEGIN:VEVENT")) {
                imEvent = true; dtStart = null; dtEnde = null; titel = ""; ort = "";
                regel = null; uid = ""; recId = null; status = ""; dauer = null;
                ausfall.clear();
                continue;
            }
            if (!imEvent) continue;
            // A VALARM inside an event has its own properties, which must not overwrite the
            // event's, so they are ignored until END:VALARM.
            if (zeile.startsWith("BEGIN:VALARM")) { imAlarm = true; continue; }
            if (zeile.startsWith("END:VALARM")) { imAlarm = false; continue; }
            if (imAlarm) continue; // Erinnerungen gehoeren nicht zum Termin

            if (zeile.equals("END:VEVENT")) {
                // An override records uid@original-time so the series occurrence it replaces is
                // dropped at the end; this happens even for a cancelled override, so that
                // occurrence simply disappears.
                if (recId != null) {
                    long[] rz = zeit(recId);
                    if (rz != null) entfaellt.add(uid + "@" + rz[0]);
                }
                // Events without DTSTART or with STATUS CANCELLED add nothing.
                if (dtStart == null || status.equals("CANCELLED")) { imEvent = false; continue; }
                long[] az = zeit(dtStart);
                if (az == null) { imEvent = false; continue; }
                long dauerMs;
                long[] ez = dtEnde != null ? zeit(dtEnde) : null;
                // An end before the start gives duration 0; without DTEND, DURATION is used, else
                // one day for date-only starts and one hour otherwise.
                if (ez != null) dauerMs = Math.max(0, ez[0] - az[0]);
                else if (dauer != null) dauerMs = dauer(dauer);
                else dauerMs = az[1] == 1 ? 86400000L : 3600000L;

                List<Long> anfaenge = new ArrayList<Long>();
                // Only the master event of a series is expanded; an override is a single
                // occurrence at its own DTSTART.
                if (regel != null && recId == null) {
                    wiederholen(az[0], regel, vonZeit, bisZeit, anfaenge);
                } else {
                    anfaenge.add(az[0]);
                }
                for (long a : anfaenge) {
                    // Occurrences entirely outside the window are skipped; one that starts before
                    // the window but ends inside it stays.
                    if (a + dauerMs < vonZeit || a > bisZeit) continue;
                    boolean streichen = false;
                    for (String ausZeile : ausfall) {
                        long[] ausZeit = zeit(ausZeile);
                        // An EXDATE removes an occurrence whose start lies within 60 seconds of
                        // it, so small rounding differences still match.
                        if (ausZeit != null && Math.abs(ausZeit[0] - a) < 60000) streichen = true;
                    }
                    if (streichen) continue;
                    Termin t = new Termin();
                    t.start = a;
                    t.ende = a + dauerMs;
                    t.ganzTag = az[1] == 1;
                    t.titel = text(titel);
                    t.ort = text(ort);
                    t.kalender = kalender;
                    t.farbe = farbe;
                    t.uid = uid;
                    t.serie = regel != null && recId == null;
                    roh.add(t);
                }
                imEvent = false;
                continue;
            }

            // Property lines have the form NAME;PARAMS:VALUE and are split at the first colon.
            int trenner = zeile.indexOf(':');
            if (trenner < 0) continue;
            String schl = zeile.substring(0, trenner);
            String wert = zeile.substring(trenner + 1);
            String name = schl.indexOf(';') >= 0 ? schl.substring(0, schl.indexOf(';')) : schl;
            // DTSTART, DTEND and RECURRENCE-ID keep their parameters so zeit can see TZID and
            // date-only values.
            if (name.equals("DTSTART")) dtStart = schl + ":" + wert;
            else if (name.equals("DTEND")) dtEnde = schl + ":" + wert;
            else if (name.equals("SUMMARY")) titel = wert;
            else if (name.equals("LOCATION")) ort = wert;
            else if (name.equals("RRULE")) regel = wert;
            else if (name.equals("UID")) uid = wert.trim();
            else if (name.equals("RECURRENCE-ID")) recId = schl + ":" + wert;
            else if (name.equals("STATUS")) status = wert.trim().toUpperCase(java.util.Locale.ROOT);
            else if (name.equals("DURATION")) dauer = wert.trim();
            else if (name.equals("EXDATE")) {
                // One EXDATE may list several comma-separated times and several EXDATE lines
                // accumulate; each time keeps the line's parameters so zeit reads it like DTSTART.
                String params = schl.substring(name.length());
                for (String teil : wert.split(",")) {
                    ausfall.add("EXDATE" + params + ":" + teil);
                }
            }
        }

        // Overrides are applied only after the whole file is read, because an override block may
        // come before or after its master; the match needs the exact same millisecond.
        for (Termin t : roh) {
            if (t.serie && entfaellt.contains(t.uid + "@" + t.start)) continue;
            ziel.add(t);
        }
    }

    // ISO-8601-Dauer wie PT1H30M auf Millisekunden
    static long dauer(String text) {
        // Digits accumulate into zahl and each unit letter adds zahl times its length, then resets
        // it. Example PT1H30M: T switches to the time part, 1H adds 3600000, 30M adds 1800000,
        // giving 5400000. M before T (months) and signs add nothing, and a total of 0 becomes one
        // hour.
        long summe = 0;
        long zahl = 0;
        boolean zeitTeil = false;
        for (char z : text.toCharArray()) {
            if (Character.isDigit(z)) { zahl = zahl * 10 + (z - '0'); continue; }
            if (z == 'T') zeitTeil = true;
            else if (z == 'W') summe += zahl * 7 * 86400000L;
            else if (z == 'D') summe += zahl * 86400000L;
            else if (z == 'H' && zeitTeil) summe += zahl * 3600000L;
            else if (z == 'M' && zeitTeil) summe += zahl * 60000L;
            else if (z == 'S' && zeitTeil) summe += zahl * 1000L;
            zahl = 0;
        }
        return summe <= 0 ? 3600000L : summe;
    }

    /**
     * Undoes iCalendar text escaping; escaped line breaks become spaces so titles stay on one
     * line.
     */
    static String text(String roh) {
        return roh.replace("\\n", " ").replace("\\N", " ").replace("\\,", ",")
                .replace("\\;", ";").replace("\\\\", "\\").trim();
    }

    // Zeitangabe zur Zeit in Millisekunden und "ganzer Tag" (1) oder nicht (0)
    static long[] zeit(String schl) {
        // Expects NAME;PARAMS:VALUE and returns {milliseconds, 1 for a date-only value or 0}; any
        // parse failure returns null, which callers treat as unusable.
        try {
            int trenner = schl.lastIndexOf(':');
            String params = schl.substring(0, trenner);
            String wert = schl.substring(trenner + 1).trim();
            TimeZone zone = TimeZone.getDefault();
            int lage = params.indexOf("TZID=");
            if (lage >= 0) {
                String zeitzone = params.substring(lage + 5);
                if (zeitzone.indexOf(';') >= 0) zeitzone = zeitzone.substring(0, zeitzone.indexOf(';'));
                zeitzone = zeitzone.replace("\"", "");
                TimeZone gefunden = TimeZone.getTimeZone(zeitzone);
                // TimeZone.getTimeZone returns GMT for unknown IDs, so an unknown TZID falls back
                // to the device zone, unless the ID really is GMT.
                if (!gefunden.getID().equals("GMT") || zeitzone.equals("GMT")) zone = gefunden;
            }
            // Date-only values are taken as local midnight of the device zone, and any TZID is
            // ignored.
            if (wert.length() == 8) { // nur Datum = ganzer Tag, Ortszeit
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
                f.setTimeZone(TimeZone.getDefault());
                return new long[] { f.parse(wert).getTime(), 1 };
            }
            // A trailing Z means UTC and overrides any TZID.
            boolean weltzeit = wert.endsWith("Z");
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ROOT);
            f.setTimeZone(weltzeit ? TimeZone.getTimeZone("UTC") : zone);
            String nur = weltzeit ? wert.substring(0, wert.length() - 1) : wert;
            return new long[] { f.parse(nur).getTime(), 0 };
        } catch (Exception e) {
            return null;
        }
    }

    // Erzeugt die Wiederholungs-Anfaenge einer Regel bis hoechstens 'bis'
    static void wiederholen(long start, String regel, long von, long bis, List<Long> ziel) {
        // Reads the RRULE parts FREQ, UNTIL, BYDAY, COUNT and INTERVAL; other parts are ignored.
        String muster = "";
        String ende = null;
        String bytag = null;
        int anzahl = -1;
        int abstand = 1;
        for (String teil : regel.split(";")) {
            int trenner = teil.indexOf('=');
            if (trenner < 0) continue;
            String name = teil.substring(0, trenner);
            String wert = teil.substring(trenner + 1);
            if (name.equals("FREQ")) muster = wert;
            else if (name.equals("UNTIL")) ende = wert;
            else if (name.equals("BYDAY")) bytag = wert;
            else if (name.equals("COUNT")) {
                // An unparsable COUNT leaves -1, which means no limit.
                try { anzahl = Integer.parseInt(wert); } catch (Exception e) { }
            } else if (name.equals("INTERVAL")) {
                try { abstand = Math.max(1, Integer.parseInt(wert)); } catch (Exception e) { }
            }
        }
        if (ende != null) {
            long[] ez = zeit("UNTIL:" + ende);
            // UNTIL can only shorten the range; a date-only UNTIL adds 86399999 ms so its whole
            // day is included.
            if (ez != null) bis = Math.min(bis, ez[0] + (ez[1] == 1 ? 86399999L : 0));
        }
        int feld = -1;
        if (muster.equals("DAILY")) feld = Calendar.DATE;
        else if (muster.equals("WEEKLY")) feld = Calendar.WEEK_OF_YEAR;
        else if (muster.equals("MONTHLY")) feld = Calendar.MONTH;
        else if (muster.equals("YEARLY")) feld = Calendar.YEAR;
        // Frequencies other than the four above yield only the start itself.
        if (feld < 0) { ziel.add(start); return; }

        String[] kuerzel = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
        if (muster.equals("WEEKLY") && bytag != null) {
            List<Integer> wochentage = new ArrayList<Integer>();
            for (String z : bytag.split(",")) {
                // Prefixes are stripped, e.g. "1MO" becomes "MO"; position+1 matches
                // Calendar.SUNDAY=1 to SATURDAY=7.
                String tag = z.replaceAll("[^A-Z]", "");
                for (int i = 0; i < 7; i++) if (kuerzel[i].equals(tag)) wochentage.add(i + 1);
            }
            if (!wochentage.isEmpty()) {
                Calendar rad = Calendar.getInstance();
                rad.setTimeInMillis(start);
                // With Monday as first day, setting DAY_OF_WEEK moves to the Monday of the start's
                // week, keeping the start's time of day; the check below steps back a week if it
                // moved forward.
                rad.setFirstDayOfWeek(Calendar.MONDAY);
                Calendar woche = (Calendar) rad.clone();
                woche.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                if (woche.getTimeInMillis() > start) woche.add(Calendar.WEEK_OF_YEAR, -1);
                int gefunden = 0;
                for (int w = 0; w < 600; ) {
                    for (int t = 0; t < 7; t++) {
                        Calendar tag = (Calendar) woche.clone();
                        tag.add(Calendar.DATE, t);
                        if (!wochentage.contains(tag.get(Calendar.DAY_OF_WEEK))) continue;
                        long zeitpunkt = tag.getTimeInMillis();
                        // Days of the first week before the start are skipped and not counted.
                        if (zeitpunkt < start) continue;
                        if (zeitpunkt > bis) return;
                        // COUNT counts every occurrence from the start, even those before the
                        // window, so the limit holds; only those from one day before von onward
                        // are added.
                        if (anzahl >= 0 && gefunden >= anzahl) return;
                        gefunden++;
                        if (zeitpunkt >= von - 86400000L) ziel.add(zeitpunkt);
                    }
                    // Only weeks from about the window's start count towards the 600, so a long
                    // past of a series does not use up the limit.
                    if (woche.getTimeInMillis() >= von - 7 * 86400000L) w++;
                    woche.add(Calendar.WEEK_OF_YEAR, abstand);
                }
                return;
            }
        }

        Calendar rad = Calendar.getInstance();
        rad.setTimeInMillis(start);
        // The start's day of month is kept to detect months or years where Calendar had to shorten
        // it.
        int tagImMonat = rad.get(Calendar.DAY_OF_MONTH);
        int gefunden = 0;
        // The 2000 steps and the 600 weeks above, counted from the window's start, cap the
        // expansion when there is no UNTIL or COUNT.
        for (int n = 0, schritte = 0; schritte < 2000; n++) {
            // Each step counts from the start, so a day cut short in one month is not carried on.
            rad.setTimeInMillis(start);
            rad.add(feld, abstand * n);
            List<Long> tage = new ArrayList<Long>();
            if (muster.equals("MONTHLY") && bytag != null) {
                for (String z : bytag.split(",")) {
                    // "2TU" is the month's second Tuesday, "-1FR" its last Friday, "TU" every Tuesday.
                    int stelle = 0;
                    // "-1FR" leaves "-1", giving -1; "TU" leaves an empty string, which fails to
                    // parse and keeps 0.
                    try { stelle = Integer.parseInt(z.replaceAll("[A-Z]", "").trim()); } catch (Exception e) { }
                    // An unknown day code gives 0, which matches no weekday, so it adds nothing.
                    int wochentag = Arrays.asList(kuerzel).indexOf(z.replaceAll("[^A-Z]", "")) + 1;
                    List<Long> passend = new ArrayList<Long>();
                    Calendar tag = (Calendar) rad.clone();
                    for (int t = 1; t <= rad.getActualMaximum(Calendar.DAY_OF_MONTH); t++) {
                        tag.set(Calendar.DAY_OF_MONTH, t);
                        if (tag.get(Calendar.DAY_OF_WEEK) == wochentag) passend.add(tag.getTimeInMillis());
                    }
                    // Position 2 selects index 1, position -1 selects the last match; a position
                    // past the matches, such as a fifth Tuesday in a month with four, adds
                    // nothing.
                    int i = stelle > 0 ? stelle - 1 : passend.size() + stelle;
                    if (stelle == 0) tage.addAll(passend);
                    else if (i >= 0 && i < passend.size()) tage.add(passend.get(i));
                }
                // Several BYDAY codes can yield days out of order; sorting keeps the bis check
                // below valid.
                Collections.sort(tage);
            } else if (feld != Calendar.MONTH && feld != Calendar.YEAR || rad.get(Calendar.DAY_OF_MONTH) == tagImMonat) {
                // A month or year without the start's day (the 31st, February 29) has none.
                tage.add(rad.getTimeInMillis());
            }
            // Steps only move forward and each step's days are sorted, so the first day after bis
            // ends the whole expansion. BYDAY is used only with WEEKLY and MONTHLY; with YEARLY it
            // is ignored.
            for (long zeitpunkt : tage) {
                if (zeitpunkt < start) continue;
                if (zeitpunkt > bis) return;
                if (anzahl >= 0 && gefunden >= anzahl) return;
                gefunden++;
                if (zeitpunkt >= von - 86400000L) ziel.add(zeitpunkt);
            }
            if (rad.getTimeInMillis() >= von - 86400000L) schritte++;
        }
    }

    // Termine aus dem Vorrat, die an diesem Tag stattfinden
    static List<Termin> amTag(int jahr, int monat, int tag) {
        Calendar tagRad = Calendar.getInstance();
        tagRad.clear();
        // After clear(), this gives local midnight of that day; monat is zero-based as in
        // Calendar.
        tagRad.set(jahr, monat, tag, 0, 0, 0);
        long anfang = tagRad.getTimeInMillis();
        long ende = anfang + 86400000L;
        List<Termin> treffer = new ArrayList<Termin>();
        synchronized (ALLE) {
            for (Termin t : ALLE) {
                // Matches entries that start before the day ends and either end after it begins or
                // start inside it, so a zero-length entry at midnight is included. The result
                // holds the same Termin objects as ALLE.
                if (t.start < ende && (t.ende > anfang || t.start >= anfang)) treffer.add(t);
            }
        }
        return treffer;
    }

    // Die naechsten Termine ab 'zeit' (laufende zaehlen mit), hoechstens 'max'
    static List<Termin> ab(long zeit, int max) {
        List<Termin> treffer = new ArrayList<Termin>();
        synchronized (ALLE) {
            for (Termin t : ALLE) {
                // An entry is skipped only when it has ended and began before zeit, except an
                // all-day entry whose first day still covers zeit; running entries are kept. ALLE
                // is sorted by start, so these are the earliest matches.
                if (t.ende <= zeit && t.start < zeit && !(t.ganzTag && t.start + 86400000L > zeit)) continue;
                treffer.add(t);
                if (treffer.size() >= max) break;
            }
        }
        return treffer;
    }

    // Die naechsten Termine ab jetzt, hoechstens 'max'
    static List<Termin> naechste(int max) {
        long jetzt = System.currentTimeMillis();
        List<Termin> treffer = new ArrayList<Termin>();
        synchronized (ALLE) {
            for (Termin t : ALLE) {
                // Ganztaegige Termine zaehlen den ganzen Tag lang mit
                if (t.ende <= jetzt && !(t.ganzTag && t.start + 86400000L > jetzt)) continue;
                treffer.add(t);
                if (treffer.size() >= max) break;
            }
        }
        return treffer;
    }

    // Wochentag und Datum, bei nicht ganztaegigen Terminen mit Uhrzeit
    static String wann(Termin t, boolean deutsch) {
        Locale sprache = deutsch ? Locale.GERMAN : Locale.ENGLISH;
        // Weekday abbreviation, day and month abbreviation in German or English order, in the
        // device time zone.
        SimpleDateFormat f = new SimpleDateFormat(deutsch ? "EE d. MMM" : "EE MMM d", sprache);
        String tag = f.format(new java.util.Date(t.start));
        if (!t.ganzTag) {
            // Timed entries get a 24-hour clock time appended; all-day entries show only the date.
            SimpleDateFormat zf = new SimpleDateFormat("HH:mm", sprache);
            tag += ", " + zf.format(new java.util.Date(t.start));
        }
        return tag;
    }
}
