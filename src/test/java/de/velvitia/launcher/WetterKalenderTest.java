/*
 * Robolectric tests that drive the launcher's main activity on a television-shaped screen and
 * check its clock, weather and calendar features against real local servers. These are an
 * in-process weather server, a radicale CalDAV server and a python http.server serving an .ics
 * file, the last two run as child processes in a per-test temp folder. UI steps find visible text
 * in the open dialog or window, click it, and type by pasting from the clipboard. The helper
 * warten lets the main looper and background threads advance until a condition holds. Static state
 * in Wetter and Termine, and the last started activity, are reset before each test so the tests
 * stay independent.
 */
package de.velvitia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class WetterKalenderTest {

    /**
     * Child server processes started by starten; nachher destroys each one and waits for it to
     * exit.
     */
    final List<Process> prozesse = new ArrayList<>();
    WetterServer wetterServer;
    File ordner;
    /**
     * Ports chosen by radicale() and icsServer(); they stay 0 in tests that start no such server.
     */
    int davPort, icsPort;

    @Before
    public void vorher() throws Exception {
        // Both the place-lookup and the forecast address point at the same local server, so no
        // test reaches the network for weather.
        wetterServer = new WetterServer();
        Wetter.geoAdresse = Wetter.wetterAdresse = wetterServer.adresse();
        ordner = Files.createTempDirectory("wk").toFile();
        // Clears the activity from the previous test, so warten prints no stale screen text in its
        // failure message.
        zuletzt = null;
        // The event list is cleared under its own lock, and the buffer and load counter are reset,
        // so counts such as ALLE.size() == 3 only see this test's events.
        synchronized (Termine.ALLE) { Termine.ALLE.clear(); }
        Termine.PUFFER.clear();
        Termine.stand = 0;
        // This preference flag is set before any activity starts, so every test begins with it
        // already true.
        ep().edit().putBoolean("eingerichtet", true).commit();
    }

    @After
    public void nachher() throws Exception {
        wetterServer.stop();
        // Waiting after destroy makes sure a server has let go of its port and files before the
        // folder is deleted.
        for (Process p : prozesse) { p.destroy(); p.waitFor(); }
        try (java.util.stream.Stream<java.nio.file.Path> alle = Files.walk(ordner.toPath())) {
            // Files.walk lists a folder before its contents; reverse order deletes children first,
            // so each folder is empty when its turn comes.
            alle.sorted(java.util.Comparator.reverseOrder()).forEach(d -> d.toFile().delete());
        }
    }

    static SharedPreferences ep() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("einstellungen", Context.MODE_PRIVATE);
    }

    static int freierPort() throws Exception {
        // Port 0 lets the OS pick a free port; the socket is closed on return, so a child server
        // can bind that port next.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    Process starten(int port, String... befehl) throws Exception {
        // Output and errors of the child go to "log<port>" in the temp folder, which is also its
        // working directory.
        Process p = new ProcessBuilder(befehl).directory(ordner).redirectErrorStream(true)
                .redirectOutput(new File(ordner, "log" + port)).start();
        prozesse.add(p);
        // Polls up to 200 times with 25 ms pauses, about 5 s in all, until the port accepts a
        // connection; the first success returns.
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) { return p; } catch (Exception e) { Thread.sleep(25); }
        }
        // When the server never answers, the test fails with the child's log as the message.
        throw new AssertionError(new String(Files.readAllBytes(new File(ordner, "log" + port).toPath())));
    }

    /** Debian's radicale with plain htpasswd logins (anna:geheim) and one calendar "Arbeit". */
    String radicale() throws Exception {
        davPort = freierPort();
        Files.write(new File(ordner, "users").toPath(), "anna:geheim\n".getBytes());
        Files.write(new File(ordner, "config").toPath(), ("[server]\nhosts = 127.0.0.1:" + davPort
                + "\n[auth]\ntype = htpasswd\nhtpasswd_filename = " + ordner + "/users\nhtpasswd_encryption = plain\n"
                + "[rights]\ntype = owner_only\n[storage]\nfilesystem_folder = " + ordner + "/dav\n").getBytes());
        starten(davPort, "radicale", "--config", ordner + "/config");
        String url = "http://127.0.0.1:" + davPort;
        // MKCALENDAR must answer 201 Created, so later PUTs and searches find exactly one calendar
        // with the display name Arbeit.
        assertEquals(201, KalSync.http("MKCALENDAR", url + "/anna/arbeit/", "anna", "geheim", null,
                "<?xml version=\"1.0\"?><c:mkcalendar xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:set><d:prop>"
                + "<d:displayname>Arbeit</d:displayname></d:prop></d:set></c:mkcalendar>", null).code);
        return url;
    }

    static String vevent(String uid, String titel, long start) {
        // Each event lasts exactly one hour (3600000 ms), with start and end written by
        // KalSync.utc; lines end in CRLF as iCalendar requires.
        return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20260101T000000Z\r\nDTSTART:" + KalSync.utc(start)
                + "\r\nDTEND:" + KalSync.utc(start + 3600000L) + "\r\nSUMMARY:" + titel + "\r\nEND:VEVENT\r\n";
    }

    static String ics(String... events) {
        // Concatenates the given VEVENT blocks inside one VCALENDAR; with no arguments it yields
        // an empty calendar.
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//DE\r\n" + String.join("", events) + "END:VCALENDAR\r\n";
    }

    /** A plain file server (Debian's python3) serving an .ics; returns its address. */
    String icsServer(String text) throws Exception {
        // The file is written as UTF-8 before the server starts, and is served from the temp
        // folder because that is the child's working directory.
        Files.write(new File(ordner, "schule.ics").toPath(), text.getBytes(StandardCharsets.UTF_8));
        icsPort = freierPort();
        starten(icsPort, "/usr/bin/python3", "-m", "http.server", "--bind", "127.0.0.1", String.valueOf(icsPort));
        return "http://127.0.0.1:" + icsPort + "/schule.ics";
    }

    static long morgenUm(int stunde) {
        // Adds one day first and then sets the hour with minutes, seconds and milliseconds zeroed.
        // An hour of 24 rolls over through the lenient Calendar, so morgenUm(24) is the following
        // midnight and morgenUm(0) to morgenUm(24) spans all of tomorrow.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), stunde, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static void warten(BooleanSupplier fertig) {
        // Up to 600 rounds, each moving the main looper 50 ms of simulated time and sleeping 40 ms
        // of real time. Background threads that talk to the servers need real time, while posted
        // UI work needs looper time; the loop ends early as soon as the condition holds.
        for (int i = 0; i < 600 && !fertig.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(40); } catch (InterruptedException e) { }
        }
        // One last idle runs anything the final round posted before the condition is checked and
        // reported.
        shadowOf(Looper.getMainLooper()).idle();
        // On failure the message shows what the last started activity displays, followed by
        // Termine.fehler.
        assertTrue(zuletzt == null ? "" : bild(zuletzt) + Termine.fehler, fertig.getAsBoolean());
    }

    static Dialog dialog() {
        // Only the most recent dialog counts, and only while it is showing; a dismissed dialog
        // gives null, so callers fall back to the window.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Everything the user sees: the open dialog, else the window. */
    static String bild(Haupt h) {
        return dialog() != null ? HauptTest.texte(dialog().getWindow().getDecorView())
                : HauptTest.texte(h.getWindow().getDecorView());
    }

    /** The clickable view (the view or a parent) that shows this text. */
    static View finden(View v, String teil) {
        // Depth-first search: a visible TextView containing the text starts a walk up its parents
        // to the first one with a click listener. The walk stops when a parent is not a View, such
        // as the view root. If no clickable ancestor exists, the search goes on with later
        // siblings.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(teil))
            for (View p = v; p instanceof View; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                if (p.hasOnClickListeners()) return p;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = finden(((ViewGroup) v).getChildAt(i), teil);
                if (t != null) return t;
            }
        return null;
    }

    /** Clicks the view showing this text, in the open dialog first. */
    static void klick(Haupt h, String teil) {
        // The dialog is searched before the window, so a label on both the dialog and the page
        // under it resolves to the dialog's view.
        View v = dialog() != null ? finden(dialog().getWindow().getDecorView(), teil) : null;
        if (v == null) v = finden(h.getWindow().getDecorView(), teil);
        // Fails with the full screen text when no clickable view shows the text.
        assertTrue(teil + " in:\n" + bild(h), v != null);
        v.performClick();
        // Idling after the click lets the click's posted work run before the next step reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types on the launcher's own keyboard: paste from the clipboard, then Done if asked. */
    static void tippen(Haupt h, String text, boolean fertig) {
        ((ClipboardManager) h.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
        // Pasting puts the whole text in at once; "Done" then confirms the field, while callers
        // that pass false keep the keyboard open, for example to watch live search results.
        klick(h, "Paste");
        if (fertig) klick(h, "Done");
    }

    /**
     * The activity started last; warten uses it for failure messages, and vorher clears it.
     */
    static Haupt zuletzt;

    static Haupt start() {
        // Records the new activity in zuletzt before idling, so a failure during start-up can
        // already print its screen.
        Haupt h = zuletzt = HauptTest.starten();
        shadowOf(Looper.getMainLooper()).idle();
        return h;
    }

    // ---- header: clock, date, weather, network ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void kopfZeigtUhrDatumWetterUndNetz() {
        // Leaving touch mode and setting the television UI mode puts the activity in the TV layout
        // that the qualifiers of @Config describe.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.UiModeManager.class))
                .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        ep().edit().putString("wetterOrt", "Hamburg").commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Ethernet network is what the header's network label reports as LAN.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        Haupt h = start();
        warten(() -> h.wetterText.getText().toString().contains("°"));
        // Refreshing the clock right before reading the time keeps the HH:mm check from failing
        // across a minute boundary while waiting for the weather.
        h.uhrAktualisieren();
        Date jetzt = new Date();
        assertEquals(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(jetzt), h.uhrText.getText().toString());
        assertEquals(new SimpleDateFormat("EEEE, MMMM d", Locale.ENGLISH).format(jetzt), h.datumText.getText().toString());
        // Hamburg: 53.55 N, 10.0 E in the stand-in: 40 - 53.55 / 2 - 4 = 9 degrees, code 45 (fog)
        assertEquals(Wetter.zeichen(45) + " 9°  Hamburg  ·  Fog", h.wetterText.getText().toString());
        assertEquals("\uD83D\uDD17 LAN", h.netzText.getText().toString());
        assertTrue(h.netzText.isShown());
        // real text widths: the weather text gives way with "…", the buttons and the whole clock stay in the bar
        h.wetterText.setText(h.wetterText.getText() + " with a long, long, long text that does not fit");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // An ellipsis count above zero on the first line shows the weather text was cut instead of
        // pushing other views out.
        assertTrue(h.wetterText.getLayout().getEllipsisCount(0) > 0);
        ViewGroup kopf = (ViewGroup) h.kopfZeile;
        int rand = kopf.getWidth() - kopf.getPaddingRight();
        // Each child of the header must end inside the right padding, and no child may be narrower
        // than it measured itself.
        for (int i = 0; i < kopf.getChildCount(); i++) {
            View v = kopf.getChildAt(i);
            assertTrue(i + ": " + v.getRight() + " > " + rand, v.getRight() <= rand && v.getWidth() >= v.getMeasuredWidth());
        }
        // The clock view's width minus its padding must match the measured width of its text
        // within 1 pixel, so no digit is cut.
        assertEquals(h.uhrText.getPaint().measureText(h.uhrText.getText().toString()), h.uhrText.getWidth()
                - h.uhrText.getPaddingLeft() - h.uhrText.getPaddingRight(), 1);
    }

    // ---- weather: place search, forecast page, more places ----

    @Test
    public void wetterOrtSuchenSiebenTageStundenUndWeitereOrte() {
        Haupt h = start();
        klick(h, "Weather");
        // The keyboard stays open with false, so the list of places found for "ber" shows and can
        // be checked before a choice is made.
        tippen(h, "ber", false);
        warten(() -> bild(h).contains("Bergen, Vestland, Norwegen"));
        klick(h, "Bern, Schweiz");
        warten(() -> h.wetterText.getText().toString().contains("°"));
        // Choosing a result stores its full label as the main place.
        assertEquals("Bern, Schweiz", ep().getString("wetterOrt", ""));
        h.wetterText.performClick();
        // Bern, 46.95 N: highs 40 - 46.95 / 2 + day, lows 8 below, rain chance 10 % a day
        String seite = bild(h);
        // Following the existing rule for day 6, 40 - 23.475 + 6 = 22.525, shown as 23° with a low
        // of 15°, and a rain chance of 60 %.
        assertTrue(seite, seite.contains("Today\n") && seite.contains("Tomorrow\n") && seite.contains("17°  9°")
                && seite.contains("23°  15°") && seite.contains("☔ 60 %"));
        klick(h, "Tomorrow");
        seite = bild(h);
        assertTrue(seite, seite.contains("Bern  ·  Tomorrow") && seite.contains("18° / 10°") && seite.contains("🌅 06:11")
                && !seite.contains("No hourly forecast"));
        klick(h, "Weather overview");
        klick(h, "Add place");
        tippen(h, "hamburg", true);
        warten(() -> bild(h).contains("📍 Hamburg"));
        // Extra places are stored one per line as name, latitude and longitude separated by tabs.
        assertTrue(ep().getString("wetterMehr", "").startsWith("Hamburg\t53.55\t10.0"));
        // "Remove place" switches to a mode where the next click on a place deletes it, which
        // empties the stored list here.
        klick(h, "Remove place");
        klick(h, "Hamburg");
        assertFalse(bild(h).contains("📍 Hamburg"));
        assertEquals("", ep().getString("wetterMehr", ""));
        klick(h, "Main place");
        tippen(h, "atlantis", true);
        // An unknown name for the main place ends in a toast, not a change of the stored place.
        warten(() -> "Place not found: atlantis".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- calendar page: iCal links, device calendar, CalDAV ----

    /** The radicale account as the program stores it once linked. */
    static KalSync.Konto konto(String url, String pass) {
        // Only name, address, user and password are set; the calendar list starts empty and
        // callers fill it from KalSync.suchen.
        KalSync.Konto k = new KalSync.Konto();
        k.name = "Radicale";
        k.url = url;
        k.user = "anna";
        k.pass = pass;
        return k;
    }

    @Test
    public void kalenderSeiteZeigtTermineAusIcalGeraetUndCaldav() throws Exception {
        // Three sources each give one event tomorrow: the iCal file at 19:00, the CalDAV calendar
        // at 09:00 and the device calendar at 12:00.
        String link = icsServer(ics(vevent("s1", "Elternabend", morgenUm(19))));
        String url = radicale();
        KalSync.Konto k = konto(url, "geheim");
        k.kal.addAll(KalSync.suchen(k));
        assertEquals(201, KalSync.http("PUT", url + "/anna/arbeit/a1.ics", "anna", "geheim", null,
                ics(vevent("a1", "Teamrunde", morgenUm(9))), null).code);
        ContentValues w = new ContentValues();
        w.put(CalendarContract.Instances.BEGIN, morgenUm(12));
        w.put(CalendarContract.Instances.END, morgenUm(13));
        w.put(CalendarContract.Instances.ALL_DAY, 0);
        w.put(CalendarContract.Instances.TITLE, "Mittagessen");
        w.put(CalendarContract.Instances.EVENT_LOCATION, "Kantine");
        w.put(CalendarContract.Instances.CALENDAR_DISPLAY_NAME, "Privat");
        w.put(CalendarContract.Instances.CALENDAR_COLOR, 0x43A047);
        w.put(CalendarContract.Instances.VISIBLE, 1);
        // KalenderAnbieter is registered under the calendar authority, so the inserted instance
        // row is what the launcher reads as the device calendar.
        Robolectric.setupContentProvider(KalenderAnbieter.class, CalendarContract.AUTHORITY);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Instances.CONTENT_URI, w);
        // Without READ_CALENDAR the device calendar is not read, and only two of the three events
        // would arrive.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CALENDAR);
        // The CalDAV account, with its calendars found above, is stored as JSON before start, as
        // the program stores a linked account.
        ep().edit().putString("kalKonten", KalSync.json(java.util.Collections.singletonList(k))).commit();
        Haupt h = start();
        h.datumText.performClick();
        klick(h, "Link calendar");
        klick(h, "Calendars on this device");
        klick(h, "iCal subscription");
        // The first paste is the subscription address and the second its name; both are stored as
        // one "name<TAB>link" line in icsLinks.
        tippen(h, link, true);
        tippen(h, "Schule", true);
        klick(h, "Close");
        // the page shows what was linked from its menu once the menu is closed, without "Today"
        warten(() -> Termine.ALLE.size() == 3 && bild(h).contains("Elternabend"));
        assertEquals("Schule\t" + link + "\n", ep().getString("icsLinks", ""));
        String seite = bild(h);
        assertTrue(seite, seite.contains("Teamrunde") && seite.contains("Mittagessen  ·  Kantine") && seite.contains("Upcoming events"));
        Calendar morgen = Calendar.getInstance();
        morgen.setTimeInMillis(morgenUm(0));
        // the month grid draws one dot per event of a day, in its calendar's colour
        List<Termine.Termin> tag = Termine.amTag(morgen.get(Calendar.YEAR), morgen.get(Calendar.MONTH), morgen.get(Calendar.DATE));
        StringBuilder punkte = new StringBuilder();
        for (Termine.Termin t : tag) punkte.append(t.titel).append(Integer.toHexString(t.farbe)).append(' ');
        // The dots follow start time (09:00, 12:00, 19:00). The device colour 0x43A047 comes back
        // as ff43a047, so a colour without alpha is drawn fully opaque.
        assertEquals("Teamrunde" + Integer.toHexString(k.kal.get(0).farbe) + " Mittagessenff43a047 Elternabendff3d8bfd ",
                punkte.toString());
        View raster = h.kalSeiteRaster;
        raster.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // When tomorrow falls in the next month, moving right turns the grid to that month, so the
        // field is read again and the select key goes to the grid it now holds.
        if (Calendar.getInstance().get(Calendar.MONTH) != morgen.get(Calendar.MONTH)) raster = h.kalSeiteRaster;
        // Selecting the focused day opens its day view, with times, titles and the place of each
        // event.
        raster.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
        String tagesSicht = bild(h);
        assertTrue(tagesSicht, tagesSicht.contains("09:00 – 10:00   Teamrunde") && tagesSicht.contains("📍 Kantine")
                && tagesSicht.contains("19:00 – 20:00   Elternabend"));
    }

    // ---- linking a CalDAV account ----

    @Test
    public void caldavKontoVerknuepfenListetDieKalender() throws Exception {
        String url = radicale();
        // The event exists on the server before the account is linked, so it can only reach the
        // page through syncing after the link.
        assertEquals(201, KalSync.http("PUT", url + "/anna/arbeit/a1.ics", "anna", "geheim", null,
                ics(vevent("a1", "Teamrunde", morgenUm(9))), null).code);
        Haupt h = start();
        h.datumText.performClick();
        klick(h, "Link calendar");
        klick(h, "Connect account");
        klick(h, "Other CalDAV server");
        tippen(h, url, true);
        tippen(h, "anna", true);
        // The wrong password makes the server refuse the login; the error shows in the dialog and
        // nothing is written to kalKonten.
        tippen(h, "falsch", true);
        warten(() -> bild(h).contains("Connection failed"));
        assertTrue(bild(h).contains("Anmeldung abgelehnt") && ep().getString("kalKonten", "").isEmpty());
        // "Change" returns to the entry steps; the two "Done" clicks keep address and user as
        // typed, and only the password is replaced.
        klick(h, "Change");
        klick(h, "Done");
        klick(h, "Done");
        klick(h, "All");
        tippen(h, "geheim", true);
        // The account is stored once its calendar list, which includes the arbeit path, has been
        // found with the right password.
        warten(() -> ep().getString("kalKonten", "").contains("arbeit"));
        assertEquals("1 calendars connected, syncing events.", ShadowToast.getTextOfLatestToast());
        String menue = bild(h);
        // The menu names the account after its host and counts connected against found calendars.
        assertTrue(menue, menue.contains("Other CalDAV server (127.0.0.1)") && menue.contains("1 / 1 calendars"));
        klick(h, "Other CalDAV server (127.0.0.1)");
        assertTrue(bild(h).contains("Arbeit"));
        // the page under the menu keeps its list until the menu is closed, then shows the account's events
        warten(() -> Termine.ALLE.size() == 1);
        assertFalse(bild(h).contains("Teamrunde"));
        while (h.menuePanel != null) h.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bild(h), bild(h).contains("Teamrunde"));
    }

    // ---- creating an event ----

    @Test
    public void neuerTerminLandetImCaldavKalenderUndAufDerSeite() throws Exception {
        KalSync.Konto k = konto(radicale(), "geheim");
        k.kal.addAll(KalSync.suchen(k));
        ep().edit().putString("kalKonten", KalSync.json(java.util.Collections.singletonList(k))).commit();
        Haupt h = start();
        h.datumText.performClick();
        // A load counter above zero means at least one calendar load has finished, so the empty
        // list that follows is a real result.
        warten(() -> Termine.stand > 0);
        assertTrue(bild(h), bild(h).contains("No upcoming events."));
        klick(h, "New event");
        tippen(h, "Zahnarzt", true);
        klick(h, "All");
        // The date is typed as dd.MM.yyyy for tomorrow, and the time as 18:30.
        tippen(h, new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date(morgenUm(0))), true);
        tippen(h, "18:30", true);
        klick(h, "1 h 30 min");
        warten(() -> bild(h).contains("Zahnarzt"));
        assertEquals("Event saved, it now shows up everywhere.", ShadowToast.getTextOfLatestToast());
        // Reads tomorrow straight from the server: the event starts at 18:00 plus 1800000 ms,
        // which is 18:30, and ends 1 h 30 min later at 20:00.
        List<String> roh = KalSync.termine(k, k.kal.get(0), morgenUm(0), morgenUm(24));
        assertTrue(roh.toString(), roh.size() == 1 && roh.get(0).contains("SUMMARY:Zahnarzt")
                && roh.get(0).contains("DTSTART:" + KalSync.utc(morgenUm(18) + 1800000L))
                && roh.get(0).contains("DTEND:" + KalSync.utc(morgenUm(20))));
    }

    // ---- rules ----

    @Test
    public void wetterLiestOrtslisteUndVorhersage() {
        // The request counter shows whether a search reached the weather server at all.
        int vorher = wetterServer.anfragen;
        // " b " is a single letter once trimmed; it yields no places and sends no request, as the
        // unchanged counter shows.
        assertTrue(Wetter.orte(" b ", false).isEmpty());
        assertEquals(vorher, wetterServer.anfragen);
        // the same region and country twice is kept once; a region equal to the name is left out
        List<String[]> orte = Wetter.orte("neu", false);
        // The second and third entries of each result are the label and the latitude; both
        // Neustadt entries keep their region, as they differ.
        assertEquals("Neustadt, Hessen, Deutschland|50.85 Neustadt, Sachsen, Deutschland|51.02 ",
                orte.get(0)[1] + "|" + orte.get(0)[2] + " " + orte.get(1)[1] + "|" + orte.get(1)[2] + " ");
        assertEquals("Berlin, Deutschland", Wetter.orte("ber", true).get(0)[1]);
        Wetter w = new Wetter();
        // A fresh Wetter has no place yet, so a refresh fails.
        assertFalse(w.aktualisieren());
        assertFalse(w.ortSuchen("atlantis", false));
        // A failed search leaves the place empty and the latitude NaN, so no earlier value
        // remains.
        assertTrue(w.ort.isEmpty() && Double.isNaN(w.lat));
        assertTrue(w.ortSuchen("ham", false));
        assertTrue(w.aktualisieren());
        // Seven days and 168 hourly values are loaded; 168 = 7 × 24.
        assertEquals("Hamburg 9 45 7 168", w.ort + " " + Math.round(w.temp) + " " + w.code + " " + w.tage + " " + w.stunden);
        // The hourly times start at today's midnight, so index 24 is tomorrow 00:00 and index 29
        // is tomorrow 05:00.
        assertEquals(java.time.LocalDate.now().plusDays(1) + "T05:00", w.stdZeit[29]);
        // Day 0 is today, sunrise and sunset are read for their own days, and day 3 has a rain
        // chance of 30 %.
        assertEquals("06:10 20:16 30 " + w.tagDatum[0], w.tagAuf[0] + " " + w.tagUnter[6] + " " + w.tagRegenProz[3] + " " + java.time.LocalDate.now());
        long stand = w.stand;
        wetterServer.stop();
        // After the server stops, a refresh fails, sets an error text and keeps the earlier stand
        // and all seven days.
        assertFalse(w.aktualisieren());
        assertTrue(w.fehler.length() > 0 && w.stand == stand && w.tage == 7);
    }

    @Test
    public void termineLesenIcal() throws Exception {
        // Dates are built from tomorrow, so the recurring series is always in the future, whatever
        // day the test runs.
        String tag = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date(morgenUm(0)));
        String tag2 = plus(tag, 2);
        String text = ics(
                "BEGIN:VEVENT\r\nUID:c\r\nDTSTART;TZID=Europe/Berlin:" + tag + "T190000\r\nDURATION:PT1H30M\r\n"
                + "SUMMARY:Chor\r\n probe\r\nLOCATION:Saal\\, 2. OG\r\nBEGIN:VALARM\r\nSUMMARY:Erinnerung\r\n"
                + "END:VALARM\r\nEND:VEVENT\r\n",
                "BEGIN:VEVENT\r\nUID:g\r\nDTSTART;VALUE=DATE:" + tag + "\r\nSUMMARY:Feiertag\r\nEND:VEVENT\r\n",
                "BEGIN:VEVENT\r\nUID:x\r\nDTSTART:" + tag + "T100000Z\r\nSTATUS:CANCELLED\r\nSUMMARY:Weg\r\nEND:VEVENT\r\n",
                "BEGIN:VEVENT\r\nUID:v\r\nRECURRENCE-ID:" + tag2 + "T080000Z\r\nDTSTART:" + tag2 + "T100000Z\r\n"
                + "SUMMARY:Lauf spaet\r\nEND:VEVENT\r\n",
                "BEGIN:VEVENT\r\nUID:v\r\nDTSTART:" + tag + "T080000Z\r\nRRULE:FREQ=DAILY;COUNT=5\r\nEXDATE:" + tag
                + "T080000Z,X\r\nSUMMARY:Lauf\r\nEND:VEVENT\r\n");
        List<Termine.Termin> l = new ArrayList<>();
        Termine.lesen(text, "K", 7, l);
        // The choir time is given in Europe/Berlin local time; the expected value converts Berlin
        // 19:00 to UTC, so the check holds in any default time zone and with summer time.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.ROOT), berlin = new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        berlin.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Berlin"));
        StringBuilder s = new StringBuilder();
        // Each event becomes title, place, start in UTC (left out for all-day events) and length
        // in minutes; all-day events end with "g".
        for (Termine.Termin t : l) s.append(t.titel).append('|').append(t.ort).append('|')
                .append(t.ganzTag ? "" : utc.format(new Date(t.start)) + "|").append((t.ende - t.start) / 60000).append(t.ganzTag ? "|g\n" : "\n");
        // the alarm's summary is not the event's; the cancelled event, the excluded day and the moved one drop out
        assertEquals("Chorprobe|Saal, 2. OG|" + utc.format(berlin.parse(tag + "1900")) + "|90\nFeiertag||1440|g\n"
                + "Lauf spaet||" + tag2 + " 10:00|60\nLauf||" + plus(tag, 1) + " 08:00|60\nLauf||" + plus(tag, 3) + " 08:00|60\n"
                + "Lauf||" + plus(tag, 4) + " 08:00|60\n", s.toString());
    }

    static String plus(String tag, int tage) {
        // Adds days to a yyyyMMdd date with java.time, which handles month and year ends.
        return java.time.LocalDate.parse(tag, java.time.format.DateTimeFormatter.BASIC_ISO_DATE).plusDays(tage)
                .format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
    }

    static String wiederholt(long start, String regel) {
        List<Long> l = new ArrayList<>();
        // Expands the rule within a window from 60 days before the start to 400 days after it; the
        // times are then formatted in the default time zone.
        Termine.wiederholen(start, regel, start - 86400000L * 60, start + 86400000L * 400, l);
        StringBuilder s = new StringBuilder();
        for (long z : l) s.append(new SimpleDateFormat("EEE d.M. HH:mm", Locale.ENGLISH).format(new Date(z))).append(", ");
        return s.toString();
    }

    @Test
    public void termineWiederholungen() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2027, Calendar.JANUARY, 6, 9, 0);
        // 6 January 2027 is a Wednesday; each rule below starts there unless it sets its own
        // start.
        long mittwoch = c.getTimeInMillis();
        assertEquals("Wed 6.1. 09:00, Mon 11.1. 09:00, Wed 13.1. 09:00, Mon 18.1. 09:00, ",
                wiederholt(mittwoch, "FREQ=WEEKLY;BYDAY=MO,WE;COUNT=4"));
        // The start's week, counted from Monday, has its Tuesday on the 5th, before the start;
        // with INTERVAL=2 the next Tuesday used is in the week of the 18th, so the 19th and then 2
        // February.
        assertEquals("Tue 19.1. 09:00, Tue 2.2. 09:00, ", wiederholt(mittwoch, "FREQ=WEEKLY;INTERVAL=2;BYDAY=TU;COUNT=2"));
        // A date-only UNTIL takes in its whole day, so the 09:00 instance on 6 July is still
        // included.
        assertEquals("Wed 6.1. 09:00, Sat 6.3. 09:00, Thu 6.5. 09:00, Tue 6.7. 09:00, ",
                wiederholt(mittwoch, "FREQ=MONTHLY;INTERVAL=2;UNTIL=20270706"));
        // As the test expects, an hourly rule yields only the start itself.
        assertEquals("Wed 6.1. 09:00, ", wiederholt(mittwoch, "FREQ=HOURLY;COUNT=3"));
        // the 31st skips the shorter months and comes back; the month's second Tuesday and last Friday
        c.set(2027, Calendar.JANUARY, 31, 9, 0);
        // Months without a 31st do not count toward COUNT=3, so three instances reach into May.
        assertEquals("Sun 31.1. 09:00, Wed 31.3. 09:00, Mon 31.5. 09:00, ", wiederholt(c.getTimeInMillis(), "FREQ=MONTHLY;COUNT=3"));
        c.set(2027, Calendar.JANUARY, 12, 9, 0);
        // Starts on the 12th, January's second Tuesday; the 29th and the 26th are the last Fridays
        // of January and February.
        assertEquals("Tue 12.1. 09:00, Fri 29.1. 09:00, Tue 9.2. 09:00, Fri 26.2. 09:00, ",
                wiederholt(c.getTimeInMillis(), "FREQ=MONTHLY;BYDAY=2TU,-1FR;COUNT=4"));
        // an open daily series begun six years earlier still shows in the window
        c.add(Calendar.YEAR, -6);
        List<Long> l = new ArrayList<>();
        // With no COUNT or UNTIL the series has no end; the one-day window still finds the
        // instance at 09:00 on the Wednesday, six years after the start.
        Termine.wiederholen(c.getTimeInMillis(), "FREQ=DAILY", mittwoch, mittwoch + 86400000L, l);
        assertTrue(l.contains(mittwoch));
    }

    @Test
    public void kalSyncFindetKalenderUndLehntFalscheAnmeldungAb() throws Exception {
        String url = radicale();
        // from the server's origin: well-known address, then the principal asked for its home
        KalSync.Konto k = konto(url, "geheim");
        List<KalSync.Kal> kal = KalSync.suchen(k);
        // The calendar is found from the server address alone, with its name, full collection
        // address and write access.
        assertEquals("Arbeit " + url + "/anna/arbeit/ true", kal.get(0).name + " " + kal.get(0).href + " " + kal.get(0).schreibbar);
        assertEquals(1, kal.size());
        // an address without scheme tries https first, then http
        KalSync.Konto ohne = konto("127.0.0.1:" + davPort, "geheim");
        assertEquals(url + "/anna/arbeit/", KalSync.suchen(ohne).get(0).href);
        // The account's address is rewritten to the scheme that answered; with nothing on https at
        // this port, that is http.
        assertEquals(url, ohne.url);
        try {
            KalSync.suchen(konto(url + "/anna", "falsch"));
            throw new AssertionError("wrong password taken");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Anmeldung abgelehnt"));
        }
        try {
            // freierPort returns a port whose socket is already closed, so nothing listens there
            // and the search finds no server.
            KalSync.suchen(konto("http://127.0.0.1:" + freierPort(), "geheim"));
            throw new AssertionError("no server found");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Keinen Kalender-Server gefunden"));
        }
        String vorher = KalSync.kennung(k, kal.get(0));
        // The title holds a semicolon and commas, which must survive writing to and reading back
        // from the server unchanged.
        KalSync.anlegen(k, kal.get(0), "Probe; A, B", "Raum 1", morgenUm(8), morgenUm(9), false);
        // Adding an event changes the value KalSync.kennung returns for the calendar.
        assertFalse(vorher.equals(KalSync.kennung(k, kal.get(0))));
        List<Termine.Termin> l = new ArrayList<>();
        // Every raw event the server returns for tomorrow is parsed into the same list.
        for (String roh : KalSync.termine(k, kal.get(0), morgenUm(0), morgenUm(24))) Termine.lesen(roh, "Arbeit", 1, l);
        assertEquals("Probe; A, B Raum 1 " + morgenUm(8), l.get(0).titel + " " + l.get(0).ort + " " + l.get(0).start);
    }
}
