/*
 * Robolectric tests that start the launcher activity Haupt as a TV device and drive it the way a
 * user would: they seed settings, let the main looper run, find views by their exact text and
 * click them. A Canvas that records text shows what each widget tile draws. Every test first calls
 * starten, which writes the "einstellungen" preferences that later asserts read back through ep().
 * The tests cover the widget row and its limits, the tile menu, timer, stopwatch and alarm, world
 * clock, countdown, note, music keys, the photo frame permission flow, moon and holiday maths, the
 * device page and the TV inputs row.
 */
package de.velvitia.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers give a 960x540 dp landscape television screen at mdpi, and Robolectric builds a
 * fresh application for each test, so preferences start empty every time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class WidgetJobsTest {

    /**
     * The tests read back values Haupt stores in this file, such as timerLetzt, notiz and weltuhr.
     */
    static SharedPreferences ep() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("einstellungen", Context.MODE_PRIVATE);
    }

    /** Starts Haupt as a TV, set up, with the given widgets in the widget row and the system keyboard. */
    static Haupt starten(String widgets) {
        // commit() writes synchronously, so the values are in place before the activity is created
        // two lines below.
        ep().edit().putBoolean("eingerichtet", true).putBoolean("v015", true).putString("tastatur", "system")
                .putString("widgets", widgets).commit();
        // Sets television mode on the UiModeManager as well as in the resource qualifiers, so a
        // check through either one sees a TV.
        shadowOf((android.app.UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        Haupt h = HauptTest.starten();
        // Runs main-looper work that was posted during start-up, such as row building, before any
        // test inspects tiles.
        idle(200);
        return h;
    }

    /**
     * Advances Robolectric's main-looper clock by ms and runs only the tasks due in that window;
     * anything posted further ahead stays queued.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Returns null when no tile carries the tag "widgets|" + id, and tests use that to show a
     * widget is hidden. String.valueOf turns a missing tag into "null", which never matches.
     */
    static Kachel kachel(Haupt h, String id) {
        List<Kachel> ks = new ArrayList<>();
        HauptTest.kacheln(h.reihenBox, ks);
        for (Kachel k : ks) if (("widgets|" + id).equals(String.valueOf(k.getTag()))) return k;
        return null;
    }

    /** What a widget tile draws: its texts, one a line. */
    static String gemalt(Kachel k) {
        StringBuilder s = new StringBuilder();
        // Each of the four text overloads appends the drawn text plus a newline and ignores
        // position and paint; shapes and bitmaps go to the real canvas and leave no trace. A tile
        // that draws only an image therefore yields "".
        Canvas c = new Canvas(Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) { s.append(t).append('\n'); }
            @Override public void drawText(CharSequence t, int a, int b, float x, float y, Paint p) {
                s.append(t.subSequence(a, b)).append('\n'); }
            @Override public void drawText(char[] t, int a, int n, float x, float y, Paint p) {
                s.append(new String(t, a, n)).append('\n'); }
            @Override public void drawTextRun(CharSequence t, int a, int b, int ca, int cb, float x, float y,
                    boolean r, Paint p) { s.append(t.subSequence(a, b)).append('\n'); }
        };
        // The bounds passed match the 400x240 bitmap, so the tile lays out as it would in a tile
        // of that size.
        k.inhalt.zeichnen(c, new RectF(0, 0, 400, 240), k);
        return s.toString();
    }

    static void finde(View v, String text, List<View> aus) {
        // An invisible view is skipped with its whole subtree, so hidden rows never count as
        // matches.
        if (v.getVisibility() != View.VISIBLE) return;
        // Matches are exact and in depth-first pre-order, and that order is what the index n in
        // klick counts.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)
                || v.getContentDescription() != null && v.getContentDescription().toString().equals(text)) aus.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) finde(((ViewGroup) v).getChildAt(i), text, aus);
    }

    /** Clicks the n-th entry, button or menu row showing exactly the text (icon left off) or named so. */
    static void klick(Haupt h, String text, int n) {
        List<View> vs = new ArrayList<>();
        finde(AppJobsTest.oben(h), text, vs);
        // Fails unless there are at least n+1 matches, and the message lists every text on the top
        // layer to make the failure readable.
        assertTrue(text + " fehlt in:\n" + HauptTest.texte(AppJobsTest.oben(h)), vs.size() > n);
        View v = vs.get(n);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle(100);
    }

    static void klick(Haupt h, String text) { klick(h, text, 0); }


    /**
     * String.valueOf yields "null" when no toast has appeared, so a contains check fails instead
     * of throwing.
     */
    static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    static String seite(Haupt h) { return HauptTest.texte(h.overlay); }

    // ---- widget row and widget choice ----

    @Test
    public void widgetReiheZeigtJedeIdUndHoechstensVierAmFernseher() {
        // Draws every id through h.widget, not through a tile, so ids that get no tile in the row
        // are still drawn.
        Haupt h = starten(String.join(",", Haupt.WIDGET_IDS));
        for (String id : Haupt.WIDGET_IDS) assertNotNull(id, gemalt(h.widget(id)));
        assertNotNull(kachel(h, "datum"));
        // Both ids are in the stored list, but only datum gets a tile: the row shows a limited
        // number of widgets while the stored list keeps every entry.
        assertNull(kachel(h, "mond"));
        assertEquals(18, h.daten.finde("widgets").apps.size());
    }

    @Test
    public void widgetWahlAusDenEinstellungenFuegtHinzuBisVier() {
        // Starting from two widgets, Countdown and Note bring the count to four, and Music is then
        // refused with a toast. The expected list shows that additions go to the end.
        Haupt h = starten("uhr,mond");
        klick(h, "GLX Launcher settings");
        klick(h, "Clock, weather & widgets");
        klick(h, "Choose widgets");
        klick(h, "Countdown");
        klick(h, "Note");
        klick(h, "Music");
        assertTrue(toast(), toast().contains("At most 4 widgets"));
        assertEquals("[uhr, mond, countdown, notiz]", h.daten.finde("widgets").apps.toString());
        assertNotNull(kachel(h, "notiz"));
        // The row lists are persisted as JSON in the separate "daten" preferences, not in
        // "einstellungen".
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("daten", 0).getString("json", "")
                .contains("\"notiz\""));
    }

    @Test
    public void widgetMenueVerbirgtUndVerschiebt() {
        Haupt h = starten("uhr,mond,notiz");
        kachel(h, "mond").performLongClick();
        idle(100);
        // Hide removes the id from the stored list as well as the tile, so ["uhr","mond","notiz"]
        // becomes ["uhr","notiz"].
        klick(h, "Hide");
        assertEquals("[uhr, notiz]", h.daten.finde("widgets").apps.toString());
        assertNull(kachel(h, "mond"));
        kachel(h, "uhr").performLongClick();
        idle(100);
        klick(h, "Move");
        // In move mode one right press moves uhr one place along and the centre key confirms,
        // turning [uhr, notiz] into [notiz, uhr]. Each key is sent as a down and up pair, like a
        // remote.
        h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle(100);
        assertEquals("[notiz, uhr]", h.daten.finde("widgets").apps.toString());
    }

    @Test
    public void widgetListeUebernimmtDieEinstellungNurEinmal() {
        // The setting is split on commas, entries are trimmed and empty ones dropped, and unknown
        // ids such as gibtsnicht stay in the list.
        Haupt h = starten(" uhr ,, gibtsnicht");
        Daten.Reihe r = h.daten.finde("widgets");
        assertEquals("[uhr, gibtsnicht]", r.apps.toString());
        // Changing the preference after start-up has no effect because the row already holds its
        // own list, and widgetListe returns that.
        ep().edit().putString("widgets", "mond").commit();
        assertEquals("[uhr, gibtsnicht]", h.widgetListe(r).toString());
        // Only uhr becomes a tile, since gibtsnicht has no widget behind it.
        assertEquals(1, h.widgetKacheln(r).size());
        r.apps.clear();
        // With an empty list the row still shows one "+" tile, and clicking it opens the widget
        // picker menu.
        List<Kachel> leer = h.widgetKacheln(r);
        assertEquals("widgets|+", leer.get(0).getTag());
        leer.get(0).performClick();
        idle(100);
        assertTrue(HauptTest.texte(h.menuePanel).contains("Photo frame"));
    }

    // ---- clock page: timer, stopwatch, alarm ----

    @Test
    public void timerVomUhrKnopfMitVorwahlPlusMinusUndTonAmEnde() {
        Haupt h = starten("uhr,timer");
        klick(h, "Clock, timer & alarm");
        assertEquals("seite:uhr", h.overlay.getTag());
        klick(h, "Timer");
        // A preset both stores its length in timerLetzt (5 min = 300000 ms) and starts the timer.
        klick(h, "5 min");
        assertEquals(300000L, ep().getLong("timerLetzt", 0));
        assertTrue(h.timerLaeuft());
        // Several views read "1 min", and the index picks the match in tree order. The net effect
        // checked is one minute added: 300000 becomes about 360000 ms, within a 10 s tolerance for
        // the time that passes.
        klick(h, "1 min", 1);
        klick(h, "1 min", 1);
        klick(h, "1 min", 2);
        klick(h, "Pause");
        assertEquals(360000L, h.timerRest, 10000L);
        assertTrue(seite(h), seite(h).contains("paused"));
        klick(h, "Own time");
        // Own time takes minutes with a decimal comma: "0,5" gives 0.5 × 60000 = 30000 ms.
        AppJobsTest.eingeben(h, "0,5");
        assertEquals(30000L, ep().getLong("timerLetzt", 0));
        assertTrue(gemalt(kachel(h, "timer")).startsWith("\u23f2 Timer\n00:"));
        // The device's tones: each one plays for 3 s, at ring volume 5.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                q -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        ((AudioManager) h.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Moving the end time 30 s earlier puts it in the past, so the next tick within the 400 ms
        // idle finishes the timer instead of the test waiting for it.
        h.timerEnde -= 30000;
        idle(400);
        assertFalse(h.timerLaeuft());
        assertTrue(h.timerTon.isPlaying());
        // Either an on-screen message or a toast is accepted as the notice.
        assertTrue(HauptTest.texte(AppJobsTest.oben(h)).contains("Time is up.") || toast().contains("time is up"));
        // After a further minute the tone has been stopped and released, and timerTon is cleared.
        idle(60000);
        assertNull(h.timerTon);
    }

    @Test
    public void stoppuhrZaehltRunden() {
        Haupt h = starten("uhr,timer");
        kachel(h, "timer").performClick();
        idle(100);
        klick(h, "Stopwatch");
        klick(h, "Start");
        // Shifting stoppStart back simulates elapsed time: 30 s before the first lap and 15 s
        // before the second, so lap 2 reads 00:15 with tenths after the comma.
        h.stoppStart -= 30000;
        klick(h, "Lap");
        h.stoppStart -= 15000;
        klick(h, "Lap");
        klick(h, "Stop");
        assertEquals(2, h.stoppRunden.size());
        assertTrue(seite(h), seite(h).contains("Lap 2:  00:15,"));
        assertTrue(gemalt(kachel(h, "timer")).contains("Stopwatch"));
    }

    @Test
    public void weckerGehtAnDieUhrApp() {
        // Registers a fake clock app that handles SHOW_ALARMS, so the Alarm entry is offered and
        // SET_ALARM can be resolved.
        Geraet.app(RuntimeEnvironment.getApplication(), "org.example.uhr", "Uhr", false, 0xFF000000);
        ComponentName uhr = new ComponentName("org.example.uhr", "org.example.uhr.Start");
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addIntentFilterForActivity(uhr, new IntentFilter("android.intent.action.SHOW_ALARMS"));
        } catch (Exception e) { throw new AssertionError(e); }
        Haupt h = starten("uhr");
        klick(h, "Clock, timer & alarm");
        klick(h, "Alarm");
        klick(h, "New alarm");
        // "25:00" is out of range and is rejected with a toast showing an example time.
        AppJobsTest.eingeben(h, "25:00");
        assertTrue(toast().contains("07:30"));
        klick(h, "New alarm");
        // A dot works as the separator too, and the result goes out as a SET_ALARM intent carrying
        // the hour and minute extras.
        AppJobsTest.eingeben(h, "7.30");
        Intent i = shadowOf(h).getNextStartedActivity();
        assertEquals("android.intent.action.SET_ALARM", i.getAction());
        assertEquals(7, i.getIntExtra("android.intent.extra.alarm.HOUR", -1));
        assertEquals(30, i.getIntExtra("android.intent.extra.alarm.MINUTES", -1));
    }

    @Test
    public void timerUndStoppuhrZustaende() {
        Haupt h = starten("uhr");
        // Without tenths 65432 ms shows as 01:06, so whole seconds round up; with tenths the same
        // value shows 01:05,4. Hours add a third field: 3600000 gives 1:00:00.
        assertEquals("01:06", h.dauerText(65432, false));
        assertEquals("01:05,4", h.dauerText(65432, true));
        assertEquals("1:00:00", h.dauerText(3600000, false));
        // With no remaining time, timerStart does not start the timer.
        h.timerStart();
        assertFalse(h.timerLaeuft());
        h.timerRest = 60000;
        h.timerStart();
        // Moving the end 20 s earlier and pausing leaves 60000 − 20000 = 40000 ms. While paused,
        // timerRestJetzt returns the stored rest unchanged.
        h.timerEnde -= 20000;
        h.timerPause();
        assertEquals(40000, h.timerRest, 50);
        assertEquals(h.timerRest, h.timerRestJetzt());
        h.timerReset();
        assertEquals(0, h.timerRestJetzt());
        // stoppStartPause toggles between running and stopped. Time accumulates across runs, so
        // 3000 ms from the first run plus 2000 ms from the second gives 5000.
        h.stoppStartPause();
        h.stoppStart -= 3000;
        h.stoppStartPause();
        assertEquals(3000, h.stoppZeit(), 50);
        h.stoppStartPause();
        h.stoppStart -= 2000;
        assertEquals(5000, h.stoppZeit(), 50);
    }

    // ---- world clock ----

    @Test
    public void weltuhrWaehltHoechstensVierStaedte() {
        Haupt h = starten("weltuhr");
        kachel(h, "weltuhr").performLongClick();
        idle(100);
        // With no saved setting three cities are preselected. Berlin makes four, Sydney is
        // refused, and tapping a selected city such as London removes it, leaving New York, Tokyo
        // and Berlin as stored zone ids.
        klick(h, "Set up");
        klick(h, "Berlin");
        klick(h, "Sydney");
        assertTrue(toast().contains("At most 4 cities"));
        klick(h, "London");
        assertEquals("America/New_York,Asia/Tokyo,Europe/Berlin", ep().getString("weltuhr", ""));
        assertTrue(gemalt(kachel(h, "weltuhr")).startsWith("New York\n"));
        assertTrue(gemalt(kachel(h, "weltuhr")).contains("Berlin"));
        klick(h, "New York");
        klick(h, "Tokyo");
        klick(h, "Berlin");
        // Removing every city stores an empty string rather than falling back to the preset, and
        // weltuhrZonen then returns no zones.
        assertEquals("", ep().getString("weltuhr", null));
        assertEquals(0, h.weltuhrZonen().length);
    }

    // ---- countdown ----

    @Test
    public void countdownNimmtNameUndDatumUndWeistFalschesDatumAb() {
        Haupt h = starten("countdown");
        // An unset countdown draws a set-up prompt; clicking the tile asks first for a name, then
        // for a date.
        assertTrue(gemalt(kachel(h, "countdown")).contains("select to set up"));
        kachel(h, "countdown").performClick();
        idle(100);
        AppJobsTest.eingeben(h, "Urlaub");
        // The 31st of a 30-day month is rejected: the toast shows an example in day.month.year
        // form and no date is saved.
        AppJobsTest.eingeben(h, "31.11.2030");
        assertTrue(toast().contains("24.12.2026"));
        assertEquals("", ep().getString("countdownDatum", ""));
        kachel(h, "countdown").performClick();
        idle(100);
        AppJobsTest.eingeben(h, "Urlaub");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 10);
        // A day/month/year date with slashes is accepted too. Ten days ahead makes the tile draw
        // exactly three lines: the name, 10 and the caption.
        AppJobsTest.eingeben(h, new SimpleDateFormat("d/M/yyyy", Locale.ROOT).format(c.getTime()));
        assertEquals("Urlaub", ep().getString("countdownName", ""));
        assertEquals("Urlaub\n10\ndays to go\n", gemalt(kachel(h, "countdown")));
    }

    @Test
    public void countdownTage() {
        Haupt h = starten("uhr");
        Calendar c = Calendar.getInstance();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        // Today gives 0, yesterday −1, and −1 + 367 = 366 days ahead gives 366. A text that cannot
        // be parsed gives 0 rather than an error.
        assertEquals(0, h.countdownTage(f.format(c.getTime())));
        c.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(-1, h.countdownTage(f.format(c.getTime())));
        c.add(Calendar.DAY_OF_MONTH, 367);
        assertEquals(366, h.countdownTage(f.format(c.getTime())));
        assertEquals(0, h.countdownTage("kaputt"));
    }

    // ---- note ----

    @Test
    public void notizWirdGespeichertUndGezeigt() {
        Haupt h = starten("notiz");
        kachel(h, "notiz").performLongClick();
        idle(100);
        // The note is set through the tile's long-click menu, stored under "notiz" and drawn on
        // the tile.
        klick(h, "Set up");
        AppJobsTest.eingeben(h, "Milch kaufen");
        assertEquals("Milch kaufen", ep().getString("notiz", ""));
        assertTrue(gemalt(kachel(h, "notiz")).contains("Milch kaufen"));
    }

    // ---- music ----

    @Test
    public void musikTastenUndLautstaerke() {
        Haupt h = starten("musik");
        AudioManager am = (AudioManager) h.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        kachel(h, "musik").performClick();
        idle(100);
        // The page shows the current music volume as "Volume 5 / " followed by the maximum.
        assertTrue(seite(h), seite(h).contains("Volume 5 / "));
        klick(h, "Louder");
        klick(h, "Louder");
        klick(h, "Quieter");
        // Each tap changes the volume by one step: 5 + 1 + 1 − 1 = 6.
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        klick(h, "Play/pause");
        klick(h, "Next");
        List<KeyEvent> tasten = shadowOf(am).getDispatchedMediaKeyEvents();
        // Each media button dispatches a down and an up event, so two buttons give four events;
        // the last one is the up event of next track.
        assertEquals(4, tasten.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, tasten.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, tasten.get(3).getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, tasten.get(3).getKeyCode());
    }

    // ---- photo frame ----

    static void bild(java.io.File ordner, String name, int b, int h) throws Exception {
        // Writes a black PNG of the given size with desktop ImageIO, which works because
        // Robolectric tests run on the JVM.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(b, h, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", new java.io.File(ordner, name));
    }

    @Test
    public void bilderrahmenZeigtNachDerErlaubnisEinBildVomGeraet() throws Exception {
        // Places a 640x480 picture under external storage, then Bilder.einrichten runs so it can
        // be found.
        java.io.File ordner = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Pictures/Kamera");
        ordner.mkdirs();
        bild(ordner, "a.png", 640, 480);
        Bilder.einrichten(RuntimeEnvironment.getApplication());
        Haupt h = starten("bilder");
        assertTrue(gemalt(kachel(h, "bilder")).contains("Select to switch on"));
        kachel(h, "bilder").performClick();
        String recht = android.Manifest.permission.READ_MEDIA_IMAGES;
        // Clicking the tile asks for READ_MEDIA_IMAGES before any picture is read.
        assertEquals(recht, shadowOf(h).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(recht);
        // Delivers the result by hand with REQ_RAHMEN; 0 equals PackageManager.PERMISSION_GRANTED.
        h.onRequestPermissionsResult(Haupt.REQ_RAHMEN, new String[]{recht}, new int[]{0});
        // The picture is loaded off the main thread, so this alternates looper idling with real
        // sleeps, up to 200 rounds, until rahmenBild is set.
        for (int i = 0; i < 200 && h.rahmenBild == null; i++) { idle(10); Thread.sleep(10); }
        // The 640 px wide picture arrives at 320 px, half size, and once a picture is shown the
        // tile draws no text.
        assertEquals(320, h.rahmenBild.getWidth());
        assertEquals("", gemalt(kachel(h, "bilder")));
    }

    // ---- date, moon and holiday ----

    @Test
    public void datumMondUndFeiertagZeichnenUndOeffnenDenKalender() {
        Haupt h = starten("datum,mond,feiertag");
        Calendar heute = Calendar.getInstance();
        // The date tile draws today's day of month as a line of its own, and the moon tile opens
        // with the name of the current phase.
        assertTrue(gemalt(kachel(h, "datum")).contains("\n" + heute.get(Calendar.DAY_OF_MONTH) + "\n"));
        assertTrue(gemalt(kachel(h, "mond")).startsWith(h.mondName(Haupt.mondPhase(System.currentTimeMillis())) + "\n"));
        // naechsterFeiertag returns the name at index 0, the date at index 1 and the day count at
        // index 2.
        Object[] fe = h.naechsterFeiertag();
        String feiertag = gemalt(kachel(h, "feiertag"));
        assertTrue(feiertag, feiertag.contains("\n" + fe[0] + "\n"));
        for (String id : new String[]{"datum", "mond", "feiertag"}) {
            // Closes any open overlay first so each click opens the calendar page fresh.
            h.overlaySchliessen();
            kachel(h, id).performClick();
            idle(100);
            assertEquals(id, "seite:kalender", h.overlay.getTag());
        }
    }

    static long utc(int j, int m, int t, int std, int min) {
        Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // clear() zeroes seconds and milliseconds, and the month is turned from 1-based to
        // Calendar's 0-based.
        c.clear();
        c.set(j, m - 1, t, std, min);
        return c.getTimeInMillis();
    }

    @Test
    public void mondphase() {
        Haupt h = starten("mond");
        // mondPhase returns a fraction of the cycle where 0.5 is full moon and 1.0 is new moon;
        // each reference instant must match within 0.015.
        assertEquals(0.5, Haupt.mondPhase(utc(2024, 4, 23, 23, 49)), 0.015);
        assertEquals(1.0, Haupt.mondPhase(utc(2024, 4, 8, 18, 21)), 0.015);
        assertEquals(0.5, Haupt.mondPhase(utc(1999, 12, 22, 17, 31)), 0.015);
        assertEquals("Full moon", h.mondName(0.5));
        assertEquals("First quarter", h.mondName(0.27));
        // 0.97 lies next to the wrap from 1.0 back to 0, so it still counts as New moon, while
        // 0.88 is Waning crescent.
        assertEquals("New moon", h.mondName(0.97));
        assertEquals("Waning crescent", h.mondName(0.88));
    }

    @Test
    public void osternUndFeiertage() {
        Haupt h = starten("feiertag");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        assertEquals("2024-03-31", f.format(Haupt.ostern(2024).getTime()));
        assertEquals("2025-04-20", f.format(Haupt.ostern(2025).getTime()));
        assertEquals("2038-04-25", f.format(Haupt.ostern(2038).getTime()));
        // Checks Easter Sunday from ostern for years both near and far from today, which exercises
        // the whole calculation.
        assertEquals("2285-03-22", f.format(Haupt.ostern(2285).getTime()));
        Object[] fe = h.naechsterFeiertag();
        long tage = h.countdownTage(f.format((java.util.Date) fe[1]));
        // The stored day count must equal countdownTage for the same date, so the two are computed
        // the same way.
        assertEquals(tage, (long) (Integer) fe[2]);
        assertTrue(tage >= 0 && tage < 130);
        Calendar o = Haupt.ostern(Calendar.getInstance().get(Calendar.YEAR) + 1);
        o.add(Calendar.DAY_OF_MONTH, 50);
        // The next holiday is never more than 50 days after next year's Easter Sunday.
        assertTrue(!((java.util.Date) fe[1]).after(o.getTime()));
    }

    // ---- device and network page; battery, storage and network widgets ----

    @Test
    public void geraetSeiteUndSpeicherApp() {
        // 1000000 blocks with 250000 available, at Robolectric's 4096-byte block size, give 4.096
        // GB total and 1.024 GB free, shown as "1,0 GB free of 4,1 GB". So the free figure uses
        // available blocks and decimal gigabytes.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 1000000, 500000, 250000);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Ethernet network makes the netz tile and the device page show the LAN line.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_ETHERNET, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        Haupt h = starten("akku,speicher,netz");
        assertTrue(gemalt(kachel(h, "netz")).contains("\n\uD83D\uDD17 LAN\nIP "));
        klick(h, "Device & network");
        assertEquals("seite:geraet", h.overlay.getTag());
        assertTrue(seite(h), seite(h).contains("\uD83D\uDD17 LAN") && seite(h).contains("1,0 GB free of 4,1 GB"));
        klick(h, "\uD83D\uDCBE Storage");
        // The first tap on Storage lets the user choose an app. The choice is saved in speicherApp
        // and launched, and later taps launch it directly.
        klick(h, "VLC");
        assertEquals("org.videolan.vlc", ep().getString("speicherApp", ""));
        assertEquals("org.videolan.vlc", shadowOf(h).getNextStartedActivity().getComponent().getPackageName());
        klick(h, "\uD83D\uDCBE Storage");
        assertEquals("org.videolan.vlc", shadowOf(h).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void akkuSpeicherUndNetzWidgets() {
        // Level 45 out of scale 50 is 45 × 100 / 50 = 90 %. The sticky broadcast carries no
        // plugged extra, so the tile shows "on battery".
        Intent akku = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 50).putExtra(android.os.BatteryManager.EXTRA_PRESENT, true);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(akku);
        Haupt h = starten("akku,speicher,netz");
        assertTrue(gemalt(kachel(h, "akku")), gemalt(kachel(h, "akku")).contains("\n90 %\non battery\n"));
        assertTrue(gemalt(kachel(h, "speicher")).contains(" GB free\n"));
        kachel(h, "speicher").performClick();
        idle(100);
        assertEquals("seite:geraet", h.overlay.getTag());
        kachel(h, "akku").performClick();
        // Clicking the battery tile starts the power usage summary activity.
        assertEquals("android.intent.action.POWER_USAGE_SUMMARY", shadowOf(h).getNextStartedActivity().getAction());
    }

    // ---- TV inputs row ----

    @Test
    public void eingaengeReiheHatJeDurchleitungEineKachel() {
        Eingaenge e = Eingaenge.einrichten();
        // Registers three inputs of different types: the row shows tiles only for HDMI 1 and AV,
        // in the order they were added, and leaves out the tuner input.
        android.media.tv.TvInputInfo hdmi = e.hinzufuegen("org.example.tv", "HDMI 1", android.media.tv.TvInputInfo.TYPE_HDMI);
        e.hinzufuegen("org.example.tv", "Antenne", android.media.tv.TvInputInfo.TYPE_TUNER);
        e.hinzufuegen("org.example.tv", "AV", android.media.tv.TvInputInfo.TYPE_COMPOSITE);
        Haupt h = starten("uhr");
        List<Kachel> ks = new ArrayList<>();
        HauptTest.kacheln(h.reihenBox, ks);
        List<String> titel = new ArrayList<>();
        Kachel erste = null;
        for (Kachel k : ks)
            if (String.valueOf(k.getTag()).startsWith("eingaenge|")) {
                titel.add(k.titel);
                if (erste == null) erste = k;
            }
        assertEquals("[HDMI 1, AV]", titel.toString());
        erste.performClick();
        Intent i = shadowOf(h).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // Clicking an input tile starts ACTION_VIEW on the passthrough channel URI built from that
        // input's id.
        assertEquals(android.media.tv.TvContract.buildChannelUriForPassthroughInput(hdmi.getId()), i.getData());
    }
}
