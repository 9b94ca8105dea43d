/*
 * Robolectric system tests run on a landscape television configuration. start() marks setup done,
 * sets the television UI mode, installs the apps, builds Haupt and keeps its controller in steuer,
 * then waits for the app list. klick drives menus by text: it searches the showing dialog, else
 * the open menu panel, else the whole window, and idles after each click. gestartet drains the
 * queue of started activities, so tests call it once to discard earlier starts before counting.
 * Update tests point Update at a local UpdateServer through the velvitia.updateServer system
 * property, which aufraeumen clears after every test.
 */
package de.velvitia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** System parts: boot autostart, screensaver, default launcher and Home watcher, backup, update, TV rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SystemTest {

    /**
     * Set by server(). aufraeumen closes it only when it is non-null, so a test that closes it
     * itself must set it back to null.
     */
    UpdateServer server;

    /** Starts the update server stand-in and points Update at it. */
    UpdateServer server() throws Exception {
        server = new UpdateServer();
        // A system property is JVM-wide, which is why aufraeumen clears it after each test.
        System.setProperty("velvitia.updateServer", server.adresse());
        return server;
    }

    @After
    public void aufraeumen() {
        System.clearProperty("velvitia.updateServer");
        if (server != null) server.close();
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * The preferences that the settings menu writes, as the asserts after klick show; edits made
     * before start() act as stored settings.
     */
    static android.content.SharedPreferences ep() {
        return app().getSharedPreferences("einstellungen", Context.MODE_PRIVATE);
    }

    /**
     * Kept so tests can drive later lifecycle steps, such as pause().resume() or
     * windowFocusChanged.
     */
    ActivityController<Haupt> steuer;

    /** Starts Haupt on a TV with the setup assistant already done (as HauptTest.starten, keeping the controller). */
    Haupt start() {
        // With setup marked done, the first-start assistant that HauptTest expects is not the
        // state under test. commit writes synchronously, before the activity is built.
        ep().edit().putBoolean("eingerichtet", true).commit();
        // The television UI mode is set in addition to the television qualifier in @Config.
        shadowOf(app().getSystemService(android.app.UiModeManager.class))
                .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        Geraet.appsInstallieren(app());
        steuer = Robolectric.buildActivity(Haupt.class).setup();
        Haupt h = steuer.get();
        warten(() -> !h.apps.isEmpty());
        return h;
    }

    /**
     * Runs the main-looper tasks that fall due within the next ms of looper time.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Lets the main looper and worker threads run until bis holds, at most about 5 s. */
    static boolean warten(java.util.function.BooleanSupplier bis) {
        // Up to 100 rounds of 100 ms looper time plus a 30 ms real sleep, so worker threads can
        // finish. The condition is read once more at the end, so callers can assert on the result.
        for (int i = 0; i < 100 && !bis.getAsBoolean(); i++) {
            idle(100);
            try { Thread.sleep(30); } catch (InterruptedException e) { }
        }
        return bis.getAsBoolean();
    }

    /** The deepest clickable view below v whose texts or description hold text. */
    static View suche(View v, String text) {
        // An invisible subtree is skipped as a whole, so hidden entries are never clicked.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Children are searched first, so the deepest match wins. A clickable parent is returned
        // only when no descendant is itself a clickable match.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = suche(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        // texte also gathers the text of descendants, so a clickable row matches the text of its
        // non-clickable label. Texts need only contain text, while the content description must
        // equal it exactly.
        boolean hat = HauptTest.texte(v).contains(text) || text.equals(String.valueOf(v.getContentDescription()));
        return v.isClickable() && hat ? v : null;
    }

    /** Clicks the entries one after another, in the open dialog, else the menu, else the screen. */
    static void klick(Haupt h, String... texte) {
        for (String t : texte) {
            Dialog d = ShadowDialog.getLatestDialog();
            // The dialog is tried first because it lies above the menu. menuePanel is null when no
            // menu is open, and then the whole window is searched.
            View wo = d != null && d.isShowing() ? d.getWindow().getDecorView()
                    : h.menuePanel != null ? h.menuePanel : h.getWindow().getDecorView();
            View z = suche(wo, t);
            // If the entry is missing, the failure message lists every text in the searched view.
            assertNotNull(t + " in " + HauptTest.texte(wo), z);
            z.performClick();
            // The 400 ms lets the menu or dialog opened by the click appear before the next entry
            // is looked up.
            idle(400);
        }
    }

    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog is showing, so contains checks fail instead of
        // throwing.
        return d == null || !d.isShowing() ? "" : HauptTest.texte(d.getWindow().getDecorView());
    }

    /** All activities started since the last call. */
    static List<Intent> gestartet() {
        List<Intent> l = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so a later call sees only later
        // starts.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) l.add(i);
        return l;
    }

    static Kachel kachel(Haupt h, String titel) {
        List<Kachel> ks = new ArrayList<>();
        HauptTest.kacheln(h.reihenBox, ks);
        // Matches by prefix because titles can carry extra parts: "Film A" finds the title "Film A
        // · S2 E5 · Pilot".
        for (Kachel k : ks) if (k.titel != null && k.titel.startsWith(titel)) return k;
        return null;
    }

    /**
     * Builds a window event of the kind the accessibility service receives, with package and class
     * set.
     */
    static AccessibilityEvent fenster(int typ, String paket, String klasse) {
        AccessibilityEvent ev = AccessibilityEvent.obtain(typ);
        ev.setPackageName(paket);
        ev.setClassName(klasse);
        return ev;
    }

    // autostart after power-on
    @Test
    public void bootStartetHauptUndDannDieAppBeimEinschalten() {
        Haupt h = start();
        h.einstellungenOeffnen();
        // The last entry picks the app; the test expects its package name to be stored under
        // autostart.
        klick(h, "Start & Home button", "App at power on", "VLC");
        assertEquals("org.videolan.vlc", ep().getString("autostart", ""));
        // Discards starts from setup, so only the starts caused by the boot broadcast are counted.
        gestartet();
        // On boot, exactly one activity starts, Haupt with the boot extra, and frischGestartet is
        // set; the chosen app has not started yet.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        List<Intent> l = gestartet();
        assertEquals(1, l.size());
        assertEquals(Haupt.class.getName(), l.get(0).getComponent().getClassName());
        assertTrue(l.get(0).getBooleanExtra("boot", false));
        assertTrue(ep().getBoolean("frischGestartet", false));
        // A second Haupt is built from the boot intent. Once its apps are loaded and 2 s have
        // passed, it starts the autostart package and clears frischGestartet.
        Haupt nachBoot = Robolectric.buildActivity(Haupt.class, l.get(0)).setup().get();
        assertTrue(warten(() -> !nachBoot.apps.isEmpty()));
        idle(2000);
        l = gestartet();
        assertEquals(1, l.size());
        assertEquals("org.videolan.vlc", l.get(0).getComponent().getPackageName());
        assertFalse(ep().getBoolean("frischGestartet", true));
    }

    // screensaver
    @Test
    public void schonerEinstellenUndVorschau() {
        Haupt h = start();
        h.einstellungenOeffnen();
        // Picking "Widget: Clock" is expected to store widget:uhr.
        klick(h, "Screensaver", "Content", "Widget: Clock");
        assertEquals("widget:uhr", ep().getString("schonerArt", ""));
        // The click stores schonerUhr as false; the assert's default of true shows a value was
        // written.
        klick(h, "Show clock");
        assertFalse(ep().getBoolean("schonerUhr", true));
        klick(h, "Preview");
        SchonerAnsicht v = h.vorschau;
        assertTrue(v.isAttachedToWindow());
        // picture, dimmed plate, the widget, the clock row (hidden)
        assertEquals(4, v.getChildCount());
        // With schonerUhr off, the clock row is GONE.
        assertEquals(View.GONE, v.uhrBox.getVisibility());
        // The picture arrives later, hence the wait.
        assertTrue(warten(() -> v.bild.getDrawable() != null));
        // Releasing the center key ends the preview: vorschau becomes null and the view is
        // detached.
        h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertNull(h.vorschau);
        assertFalse(v.isAttachedToWindow());
    }

    // the system starts the dream
    @Test
    public void schonerAlsTraumZeigtBilderOderVideo() throws Exception {
        // With no screensaver settings stored, the dream shows pictures together with a visible,
        // filled-in clock.
        Schoner s = Traum.starten(Schoner.class);
        assertTrue(warten(() -> s.ansicht.bild.getDrawable() != null));
        assertEquals(View.VISIBLE, s.ansicht.uhrBox.getVisibility());
        assertTrue(s.ansicht.uhr.getText().length() > 0);
        s.onDreamingStopped();
        // The first dream is stopped before the mode changes to video, with a media content URI as
        // the source.
        ep().edit().putString("schonerArt", "video").putString("schonerVideo", "content://media/external/video/media/5").commit();
        Schoner video = Traum.starten(Schoner.class);
        // In video mode a texture view is created, the clock is at alpha 0 and no picture is set
        // yet.
        assertNotNull(video.ansicht.flaeche[0]);
        assertEquals(0f, video.ansicht.uhrBox.getAlpha(), 0f);
        assertNull(video.ansicht.bild.getDrawable());
        // the source can't be opened: the pictures come instead, and the clock with them
        video.ansicht.flaeche[0].setSurfaceTexture(new SurfaceTexture(false));
        // The listener is fired by hand with a fresh texture; opening the source fails, and
        // flaeche[0] is dropped.
        video.ansicht.flaeche[0].getSurfaceTextureListener().onSurfaceTextureAvailable(video.ansicht.flaeche[0].getSurfaceTexture(), 1, 1);
        assertNull(video.ansicht.flaeche[0]);
        assertTrue(warten(() -> video.ansicht.bild.getDrawable() != null && video.ansicht.uhrBox.getAlpha() == 1f));
    }

    // the home role, and Home caught by Waechter once switched on under Accessibility
    @Test
    public void standardLauncherUndHomeTasteAbfangen() {
        ResolveInfo heim = new ResolveInfo();  // the device's own home screen is the default
        heim.activityInfo = new ActivityInfo();
        heim.activityInfo.packageName = heim.activityInfo.name = "com.google.android.tvlauncher";
        heim.activityInfo.applicationInfo = new ApplicationInfo();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Registering this resolve info makes the other home activity the answer to a HOME intent.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(home, heim);
        Haupt h = start();
        // The home role has to be available, or the role request cannot be made.
        shadowOf(h.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_HOME);
        h.einstellungenOeffnen();
        klick(h, "Start & Home button", "Set as default launcher");
        // The settings entry is expected to request the home role through RoleManager with an
        // activity result.
        ShadowActivity.IntentForResult r = shadowOf(h).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, r.intent.getAction());
        // The other home entry is removed before RESULT_OK arrives, so the check that follows the
        // result finds none and "Done" appears.
        shadowOf(app().getPackageManager()).removeResolveInfosForIntent(home, "com.google.android.tvlauncher");
        shadowOf(h).receiveResult(r.intent, Activity.RESULT_OK, null);
        idle(400);
        assertNotNull(suche(h.menuePanel, "Done"));
        gestartet();
        klick(h, "Catch Home button", "Open accessibility");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, gestartet().get(0).getAction());
        // Listing Waechter among the enabled accessibility services switches it on for this test.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "de.velvitia.launcher.tv/de.velvitia.launcher.Waechter");
        // Pausing and resuming makes Haupt check again on return from the settings and show the
        // confirmation overlay.
        steuer.pause().resume();
        idle(400);
        assertTrue(HauptTest.texte(h.overlay).contains("Done! The Home button now always opens GLX Launcher."));
    }

    /**
     * Home-screen package used across the Waechter tests.
     */
    static final String TV = "com.google.android.tvlauncher";
    /**
     * Only this event type counts as a new window.
     */
    static final int NEU = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

    // Waechter brings Haupt back over another home screen, unless switched off
    @Test
    public void waechterLaesstHauptInRuheWennAbgeschaltet() {
        Haupt h = start();
        h.einstellungenOeffnen();
        // This entry stores abfangen as false; the assert's default of true shows it was written.
        klick(h, "Start & Home button", "Always bring back GLX Launcher");
        assertFalse(ep().getBoolean("abfangen", true));
        gestartet();
        // Waits longer than the 700 ms spacing, so only the abfangen setting can hold back the
        // start.
        idle(1000);
        Robolectric.buildService(Waechter.class).create().get()
                .onAccessibilityEvent(fenster(NEU, TV, TV + ".MainActivity"));
        assertTrue(gestartet().isEmpty());
    }

    // Waechter answers only new windows of listed home screens, not their settings, search,
    // dialogs or notifications, and at most once in 700 ms.
    @Test
    public void waechterWaehltDieFenster() {
        // Lets any earlier spacing window pass before the events arrive.
        idle(1000);
        Waechter w = Robolectric.buildService(Waechter.class).create().get();
        // Each event in this block is ignored: a content change instead of a new window, an
        // unlisted package, a package that only begins with the listed one, the settings, search,
        // dialog and notification classes, and a null package.
        w.onAccessibilityEvent(fenster(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, TV, TV + ".MainActivity"));
        w.onAccessibilityEvent(fenster(NEU, "org.example.heim", "org.example.heim.Home"));
        w.onAccessibilityEvent(fenster(NEU, TV + ".x", TV + ".MainActivity"));
        for (String k : new String[]{"SettingsActivity", "SearchActivity", "android.app.Dialog", "NotificationPanel"})
            w.onAccessibilityEvent(fenster(NEU, TV, TV + "." + k));
        w.onAccessibilityEvent(fenster(NEU, null, "x"));
        assertTrue(gestartet().isEmpty());
        // A listed package is answered whatever its class, and this answer opens the 700 ms
        // window, so the event right after it starts nothing more.
        w.onAccessibilityEvent(fenster(NEU, "com.amazon.tv.launcher", "a.B"));
        w.onAccessibilityEvent(fenster(NEU, TV, TV + ".MainActivity"));
        List<Intent> l = gestartet();
        assertEquals(1, l.size());
        assertEquals(Haupt.class.getName(), l.get(0).getComponent().getClassName());
        // The start carries the vonWaechter extra, so Haupt can tell where it came from.
        assertTrue(l.get(0).getBooleanExtra("vonWaechter", false));
        idle(700);
        // After 700 ms of looper time the same window is answered again, giving exactly one new
        // start.
        w.onAccessibilityEvent(fenster(NEU, TV, TV + ".MainActivity"));
        assertEquals(1, gestartet().size());
    }

    // backup and restore
    @Test
    public void sichernUndInEinenFrischenStartLaden() {
        Haupt h = start();
        // Data and settings, including a pin, are changed and saved so the backup has content to
        // carry.
        h.daten.namen.put("org.videolan.vlc", "Filme");
        h.daten.finde(Daten.FAV).name = "Meine Liebsten";
        h.daten.finde(Daten.FAV).apps.add("org.example.rechner");
        h.daten.speichern();
        ep().edit().putInt("hgMinuten", 9).putLong("timerEnde", 1234567890123L).putString("pin", "1234").commit();
        // The backup file's parent folder is created here; the test does not rely on Haupt
        // creating it.
        h.sicherungsDatei().getParentFile().mkdirs();
        h.einstellungenOeffnen();
        klick(h, "Backup & restore", "Back up settings", "Internal storage");
        assertTrue(dialog(), dialog().contains("The backup is here:"));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(h.sicherungsDatei().isFile());

        // Both preference files are wiped, so the second start begins empty apart from the backup
        // file.
        app().getSharedPreferences("daten", Context.MODE_PRIVATE).edit().clear().commit();
        ep().edit().clear().commit();
        Haupt neu = start();
        neu.einstellungenOeffnen();
        // Matches the restore entry whose text begins with "Internal storage: ".
        klick(neu, "Backup & restore", "Restore backup", "Internal storage: ");
        assertEquals("Backup restored.", ShadowToast.getTextOfLatestToast());
        assertEquals("Filme", neu.daten.namen.get("org.videolan.vlc"));
        assertEquals("Meine Liebsten", neu.daten.finde(Daten.FAV).name);
        assertTrue(neu.daten.finde(Daten.FAV).apps.contains("org.example.rechner"));
        assertEquals(9, ep().getInt("hgMinuten", 0));
        assertEquals(1234567890123L, ep().getLong("timerEnde", 0));
        // The pin is kept out of the backup, so it is absent after the restore.
        assertFalse(ep().contains("pin"));
    }

    // broken files are refused before anything is overwritten
    @Test
    public void kaputteSicherungWirdAbgewiesen() throws Exception {
        Haupt h = start();
        h.daten.finde(Daten.FAV).name = "Bleibt";
        h.daten.speichern();
        // Each case pairs file content with the expected message: a daten object without rows, an
        // empty row list next to valid settings, and text that is not JSON.
        String[][] faelle = {
                {"{\"daten\": {}}", "This is not a GLX Launcher backup."},
                {"{\"daten\": {\"reihen\": []}, \"einstellungen\": {\"hgMinuten\": 3}}", "The backup contains no rows"},
                {"kein json", "Backup not readable"}};
        h.sicherungsDatei().getParentFile().mkdirs();
        for (String[] f : faelle) {
            Files.write(h.sicherungsDatei().toPath(), f[0].getBytes("UTF-8"));
            h.einstellungenOeffnen();
            klick(h, "Backup & restore", "Restore backup", "Internal storage: ");
            assertTrue(dialog(), dialog().contains(f[1]));
            ShadowDialog.getLatestDialog().dismiss();
            // The menu is closed so the next round opens the settings again from the top.
            h.menueSchliessen();
        }
        // Neither the favourites name nor the hgMinuten setting from case two was changed, so each
        // refusal came before any write.
        assertEquals("Bleibt", h.daten.finde(Daten.FAV).name);
        assertFalse(ep().contains("hgMinuten"));
    }

    // Daten's JSON in a backup: what goes in, with which types, and what a restore rebuilds.
    @Test
    public void sicherungJsonHaeltDatenUndTypen() throws Exception {
        Haupt h = start();
        h.daten.versteckt.add("org.example.notizen");
        Daten.Ordner o = new Daten.Ordner("o1");
        o.name = "Spiele";
        o.apps.add("org.example.browser");
        h.daten.ordner.put(o.id, o);
        // Two rows are removed so the test can show that loading puts them back.
        h.daten.reihen.remove(h.daten.finde(Daten.WEITER));
        h.daten.reihen.remove(h.daten.finde(Daten.KANAELE));
        // Keys that must stay out of a backup are set, along with a long and a string set for
        // checking the type map.
        ep().edit().putString("pin", "1").putBoolean("frischGestartet", true).putString("sicherungUri", "content://x")
                .putLong("sicherungZeit", 5L).putStringSet("weiterAus", java.util.Collections.singleton("a.b")).commit();
        JSONObject j = h.sicherungJson();
        // typen tags each setting with its kind, so a restore can write it back with the same
        // type: lang for a long, menge for a string set, and ja for the boolean eingerichtet.
        JSONObject werte = j.getJSONObject("einstellungen"), typen = j.getJSONObject("typen");
        for (String weg : new String[]{"pin", "frischGestartet", "sicherungUri"}) assertFalse(weg, werte.has(weg));
        assertEquals("lang", typen.getString("sicherungZeit"));
        assertEquals("menge", typen.getString("weiterAus"));
        assertEquals("ja", typen.getString("eingerichtet"));
        // A fresh Daten loads the backup's daten part from its JSON string, as a restore would.
        Daten d = new Daten(app());
        d.laden(j.getJSONObject("daten").toString());
        assertTrue(d.versteckt.contains("org.example.notizen"));
        assertEquals("Spiele", d.ordner.get("o1").name);
        // rows missing from the file come back right after the favourites
        assertEquals(Daten.WEITER, d.reihen.get(d.reihen.indexOf(d.finde(Daten.FAV)) + 1).id);
        assertEquals(Daten.KANAELE, d.reihen.get(d.reihen.indexOf(d.finde(Daten.FAV)) + 2).id);
    }

    // Settings > Update > check, against the update server stand-in
    @Test
    public void updateSuchenAusDenEinstellungen() throws Exception {
        server();
        // The server offers the same version that the asserted message reports, so nothing newer
        // is found.
        server.versionen.put(Update.PRODUKT, new JSONObject().put("version", "0.3.3"));
        Haupt h = start();
        h.einstellungenOeffnen();
        klick(h, "Update", "Check for updates now");
        assertTrue(warten(() -> dialog().contains("up to date")));
        assertTrue(dialog().contains("GLX Launcher is up to date (0.3.3)."));
        // The request body is JSON that names the product.
        assertEquals(Update.PRODUKT, new JSONObject(server.anfragen.get(0)).getString("produkt"));
        // The "x" default shows that updateNeu was written, as an empty string.
        assertEquals("", ep().getString("updateNeu", "x"));
    }

    // the check by itself, 20 s after the start and then every 6 h
    @Test
    public void updateSuchtVonSelbstAlleSechsStunden() throws Exception {
        server();
        server.versionen.put(Update.PRODUKT, new JSONObject().put("version", "0.3.3"));
        start();
        // The window gets focus before time moves on; the automatic check is expected to start
        // only after that.
        steuer.windowFocusChanged(true);
        // 21 s passes the 20 s start delay, so exactly one request follows.
        idle(21000);
        assertTrue(warten(() -> server.anfragen.size() == 1));
        // A full further interval brings no second request, because updateGeprueft still holds a
        // recent wall-clock time.
        idle(Haupt.UPDATE_ABSTAND);
        assertEquals(1, server.anfragen.size());
        // Robolectric's looper time does not move the wall clock: the last check is set 6 h back
        ep().edit().putLong("updateGeprueft", System.currentTimeMillis() - Haupt.UPDATE_ABSTAND - 60000).commit();
        // With updateGeprueft older than UPDATE_ABSTAND, the next interval sends a second request.
        idle(Haupt.UPDATE_ABSTAND);
        assertTrue(warten(() -> server.anfragen.size() == 2));
    }

    // messages follow the chosen language
    @Test
    public void updateMeldungAufDeutsch() throws Exception {
        server();
        // The server answers HTTP 503, and because sprache is de the message for an unreachable
        // server appears in German.
        server.stoerung = 503;
        ep().edit().putString("sprache", "de").commit();
        Haupt h = start();
        h.einstellungenOeffnen();
        klick(h, "Update", "Jetzt nach Updates suchen");
        assertTrue(warten(() -> dialog().contains("Der Update-Server antwortet gerade nicht.")));
    }

    @Test
    public void updateNeuerVergleichtZahlenJeStelle() {
        // Parts separated by dots compare as numbers, so 10 beats 9. "2.0" is not newer than "2",
        // "1.2-beta" is not newer than "1.2", and 3 loses to 10 in the last part.
        assertTrue(Update.neuer("1.10", "1.9"));
        assertTrue(Update.neuer("0.3.4", "0.3.3"));
        assertFalse(Update.neuer("2.0", "2"));
        assertFalse(Update.neuer("1.2-beta", "1.2"));
        assertFalse(Update.neuer("0.3.3", "0.3.10"));
    }

    // Update.suchen: an answer is only taken with a valid signature; the stand-in has no key.
    @Test
    public void updateSuchenPrueftDieAntwort() throws Exception {
        server();
        // With no entry for the product, the answer is reported as the server not answering.
        assertEquals("The update server is not answering right now.", Update.suchen("0.3.3", false).fehler);
        server.versionen.put(Update.PRODUKT, new JSONObject().put("version", "0.4").put("versionHinweis", "neu"));
        // An unsigned version is refused: its hint is passed on, but version stays null, so
        // nothing can be downloaded.
        Update.Info i = Update.suchen("0.3.3", false);
        assertEquals("The server has version 0.4, but without a valid signature. Nothing is downloaded.", i.fehler);
        assertEquals("neu", i.hinweis);
        assertNull(i.version);
        // The same version as the installed one gives no error, since there is nothing newer to
        // check.
        assertNull(Update.suchen("0.4", false).fehler);
        // Signed form: a payload string with product, version, hash and URL, plus a Base64
        // signature that does not verify, so the info is refused.
        String nutzlast = new JSONObject().put("produkt", Update.PRODUKT).put("version", "0.4")
                .put("sha256", Update.hex(new byte[32])).put("downloadUrl", "https://update-server.example/a.apk").toString();
        server.versionen.put(Update.PRODUKT, new JSONObject().put("versionNutzlast", nutzlast)
                .put("versionSignatur", android.util.Base64.encodeToString(new byte[256], android.util.Base64.NO_WRAP)));
        i = Update.suchen("0.3.3", false);
        assertEquals("The new version info has no valid signature.", i.fehler);
        assertNull(i.version);
        // After close the connection fails with a different message; server is set to null so
        // aufraeumen does not close it a second time.
        server.close();
        assertEquals("No connection to the update server.", Update.suchen("0.3.3", false).fehler);
        server = null;
    }

    // Update.laden and Haupt.updateLaden: files come only from the own host over https.
    @Test
    public void updateLadenNurVomEigenenServer() throws Exception {
        // Only https is accepted, with the host equal to the update domain or one of its
        // subdomains, compared without case. Plain http, a host that just ends in the same
        // letters, and text that is not a URL are refused.
        assertTrue(Update.eigeneAdresse("https://update-server.example/a.apk"));
        assertTrue(Update.eigeneAdresse("https://DL.Update-Server.example/b"));
        assertFalse(Update.eigeneAdresse("http://update-server.example/a.apk"));
        assertFalse(Update.eigeneAdresse("https://xupdate-server.example/a.apk"));
        assertFalse(Update.eigeneAdresse("kein url"));
        server = new UpdateServer();
        server.dateien.put("/a.apk", "APK".getBytes("UTF-8"));
        File ziel = new File(app().getCacheDir(), "z.apk");
        String sha = Update.hex(java.security.MessageDigest.getInstance("SHA-256").digest("APK".getBytes("UTF-8")));
        assertEquals("The redirect leads away from update-server.example.",
                Update.laden(server.adresse() + "/a.apk", ziel, sha, false, null));
        assertFalse(ziel.exists());

        Haupt h = start();
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        File ordner = new File(app().getCacheDir(), "update");
        ordner.mkdirs();
        // An older APK sits in cache/update; after the failed download the folder is empty, so
        // updateLaden also removes old files there.
        File alt = new File(ordner, "GLX-Launcher-TV-0.3.2.apk");
        Files.write(alt.toPath(), new byte[]{1});
        Update.Info info = new Update.Info();
        info.version = "0.4";
        info.url = server.adresse() + "/a.apk";
        info.sha = sha;
        h.updateLaden(info);
        assertTrue(warten(() -> dialog().contains("The redirect leads away from update-server.example.")));
        assertEquals(0, ordner.list().length);
    }

    // ApkAnbieter hands out .apk files of cache/update only
    @Test
    public void apkAnbieterGibtNurApksAusDemUpdateOrdner() throws Exception {
        Robolectric.setupContentProvider(ApkAnbieter.class, ApkAnbieter.AUTORITAET);
        File ordner = new File(app().getCacheDir(), "update");
        ordner.mkdirs();
        File apk = new File(ordner, "GLX-Launcher-TV-0.4.apk");
        Files.write(apk.toPath(), "PAKET".getBytes("UTF-8"));
        // A non-APK beside the APK and an APK outside the folder, both of which the provider must
        // refuse.
        Files.write(new File(ordner, "notiz.txt").toPath(), new byte[]{1});
        File draussen = new File(app().getFilesDir(), "x.apk");
        Files.write(draussen.toPath(), new byte[]{1});
        // read as the installer does; the descriptor is left open, Robolectric can't close it on JDK 17
        InputStream in = new java.io.FileInputStream(app().getContentResolver().openFileDescriptor(ApkAnbieter.uri(apk), "r").getFileDescriptor());
        assertEquals("PAKET", new String(in.readAllBytes(), "UTF-8"));
        try (Cursor c = app().getContentResolver().query(ApkAnbieter.uri(apk), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("GLX-Launcher-TV-0.4.apk", c.getString(0));
            // The columns are display name and size, the five bytes written.
            assertEquals(5L, c.getLong(1));
        }
        // Refused cases: a non-APK, a missing APK, an APK outside cache/update, and an encoded ../
        // path that tries to leave the folder. Each must throw FileNotFoundException on open and
        // give a null cursor.
        Uri[] nein = {ApkAnbieter.uri(new File(ordner, "notiz.txt")), ApkAnbieter.uri(new File(ordner, "fehlt.apk")),
                ApkAnbieter.uri(draussen), Uri.parse("content://" + ApkAnbieter.AUTORITAET + "/..%2Fx.apk")};
        for (Uri u : nein) {
            try {
                app().getContentResolver().openFileDescriptor(u, "r");
                fail(u.toString());
            } catch (FileNotFoundException e) { }
            assertNull(app().getContentResolver().query(u, null, null, null, null));
        }
    }

    static void tvGeraet() {
        // The leanback feature plus a provider under the TV authority give Haupt a TV device with
        // program data.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        Robolectric.setupContentProvider(TvAnbieter.class, "android.media.tv");
    }

    /**
     * Takes name/value pairs. A Long is stored as a number; anything else, a Uri included, is
     * stored as its string.
     */
    static void einfuegen(String tabelle, Object... paare) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < paare.length; i += 2) {
            if (paare[i + 1] instanceof Long) v.put((String) paare[i], (Long) paare[i + 1]);
            else v.put((String) paare[i], String.valueOf(paare[i + 1]));
        }
        app().getContentResolver().insert(Uri.parse("content://android.media.tv/" + tabelle), v);
    }

    // continue watching and app channels rows
    @Test
    public void weiterschauenUndKanaeleZeigenProgrammeMitBild() throws Exception {
        tvGeraet();
        shadowOf(app()).grantPermissions(Programme.RECHT);
        File bild = new File(app().getCacheDir(), "poster.jpg");
        try (InputStream in = app().getAssets().open("hg/00.jpg")) { Files.copy(in, bild.toPath()); }
        // A full watch-next entry: its title parts are joined into "Film A · S2 E5 · Pilot", and a
        // click delivers the film=a extra from intent_uri.
        einfuegen("watch_next_program", "package_name", "org.videolan.vlc", "title", "Film A",
                "season_display_number", "2", "episode_display_number", "5", "episode_title", "Pilot",
                "poster_art_uri", Uri.fromFile(bild), "watch_next_type", 0L, "browsable", 1L,
                "intent_uri", "intent:#Intent;action=android.intent.action.VIEW;package=org.videolan.vlc;S.film=a;end");
        // Has no intent_uri, and the test expects no tile for it.
        einfuegen("watch_next_program", "package_name", "org.videolan.vlc", "title", "Ohne Ziel");
        // Channel 7 is TYPE_PREVIEW and its program gets a tile; channel 8 is TYPE_OTHER, and its
        // program Lied C gets none.
        einfuegen("channel", "_id", 7L, "type", "TYPE_PREVIEW", "display_name", "Neu", "package_name", "com.spotify.tv.android");
        einfuegen("channel", "_id", 8L, "type", "TYPE_OTHER", "display_name", "Alt", "package_name", "com.spotify.tv.android");
        einfuegen("preview_program", "channel_id", 7L, "title", "Lied B", "package_name", "com.spotify.tv.android",
                "intent_uri", "intent:#Intent;action=android.intent.action.VIEW;S.lied=b;end");
        einfuegen("preview_program", "channel_id", 8L, "title", "Lied C", "intent_uri", "intent:#Intent;end");
        Haupt h = start();
        assertTrue(warten(() -> kachel(h, "Film A") != null && kachel(h, "Lied B") != null));
        assertEquals("Film A · S2 E5 · Pilot", kachel(h, "Film A").titel);
        assertNull(kachel(h, "Ohne Ziel"));
        assertNull(kachel(h, "Lied C"));
        String texte = HauptTest.texte(h.reihenBox);
        assertTrue(texte, texte.contains("Continue watching · VLC") && texte.contains("Spotify · Neu"));
        // The poster is loaded after the tile already exists, hence the wait.
        assertTrue(warten(() -> kachel(h, "Film A").bild != null));
        gestartet();
        kachel(h, "Film A").performClick();
        List<Intent> l = gestartet();
        assertEquals("a", l.get(0).getStringExtra("film"));
        kachel(h, "Lied B").performClick();
        assertEquals("b", gestartet().get(0).getStringExtra("lied"));
    }

    // without the permission the row holds a tile that asks for it
    @Test
    public void rechteKachelFragtErst() {
        tvGeraet();
        // Programme.RECHT is not granted here, so the row shows a request tile instead of this
        // program.
        einfuegen("watch_next_program", "package_name", "org.videolan.vlc", "title", "Film A", "intent_uri", "intent:#Intent;end");
        Haupt h = start();
        assertNull(kachel(h, "Film A"));
        kachel(h, "Turn on continue watching").performClick();
        ShadowActivity.PermissionsRequest r = shadowOf(h).getLastRequestedPermission();
        assertEquals(11, r.requestCode);
        assertEquals(Programme.RECHT, r.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Programme.RECHT);
        // The result is delivered with the same request code the request used. Once the permission
        // is granted, the row reloads and the program tile replaces the request tile.
        h.onRequestPermissionsResult(11, r.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(warten(() -> kachel(h, "Film A") != null));
        assertNull(kachel(h, "Turn on continue watching"));
    }
}
