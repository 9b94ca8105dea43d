/*
 * Robolectric tests that each walk one user job through the Haupt activity on a landscape screen:
 * first-start favourites, launching, PIN locks, search, the side panel, rows, the app menu, moving
 * tiles, folders, hiding apps and remote keys. Each test first calls start, which commits the
 * preferences before HauptTest.starten runs, so they are in place when the activity comes up.
 * Helpers find a view by its text or content description in the topmost window, click its nearest
 * clickable ancestor and then drain the main looper, so posted work has run before the next
 * assertion. Stored results are read back through a fresh Daten instead of the activity's
 * in-memory copy.
 */
package de.velvitia.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Home screen and app jobs, each run from its entry in Haupt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppJobsTest {
    /**
     * Package names used in tile tags, which take the form "row id|package", and in the stored app
     * lists the assertions compare.
     */
    static final String VLC = "org.videolan.vlc", SPOT = "com.spotify.tv.android", NOTIZ = "org.example.notizen",
            RECHNER = "org.example.rechner", BROWSER = "org.example.browser";

    /** Starts Haupt set up, in English, with the plain text prompt (the GLX keyboard is tested elsewhere), as TV or phone. */
    static Haupt start(boolean tv) {
        // The same preference file that EinstellungenTest.ep() opens; commit writes synchronously,
        // so the values are on disk before the activity starts.
        SharedPreferences ep = RuntimeEnvironment.getApplication().getSharedPreferences("einstellungen", 0);
        // Setting eingerichtet keeps the first-start wizard away; EinstellungenTest's j38 reaches
        // that wizard by leaving the flag unset. The geraet value picks the TV or the phone layout
        // for the test.
        ep.edit().putBoolean("eingerichtet", true).putString("tastatur", "system").putString("sprache", "en")
                .putString("geraet", tv ? "tv" : "handy").commit();
        Haupt h = HauptTest.starten();
        // The window has focus, so keys sent through its ViewRootImpl are not dropped.
        if (tv) h.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        // Runs the work the start posted, such as building the rows, so tiles exist before the
        // test looks for them.
        idle();
        return h;
    }

    /**
     * Runs only the main-looper tasks that are due now; tasks posted with a delay stay queued
     * until warten moves the clock forward.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due within that
     * span, for example the 900 ms the recent row needs in j2.
     */
    static void warten(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * A new Daten built from the application reads what the activity has saved, so the assertions
     * check storage rather than h.daten in memory.
     */
    static Daten gespeichert() { return new Daten(RuntimeEnvironment.getApplication()); }

    /**
     * Robolectric hands out each started intent once and returns null when none is left, so a
     * later call only sees starts made after the earlier one.
     */
    static Intent gestartet() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    static String paket(Intent i) { return i.getComponent().getPackageName(); }

    /**
     * Collects every tile below wo and returns the first whose tag string equals tag, e.g. "fav|"
     * plus a package name. It returns null when there is none, which lets tests assert that a tile
     * has gone.
     */
    static Kachel kachel(View wo, String tag) {
        List<Kachel> ks = new ArrayList<>();
        HauptTest.kacheln(wo, ks);
        for (Kachel k : ks) if (tag.equals(String.valueOf(k.getTag()))) return k;
        return null;
    }

    /** The topmost shown view with this text, or (knopf) with this description, as a round button has. */
    static View finde(View v, String s, boolean knopf) {
        // An invisible or gone view hides its whole subtree, so labels in closed menus never
        // match.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View r = finde(((ViewGroup) v).getChildAt(i), s, knopf);
                if (r != null) return r;
            }
        // In button mode only the content description counts, because round buttons carry no text.
        if (knopf) return s.equals(String.valueOf(v.getContentDescription())) ? v : null;
        // Otherwise only a TextView whose whole text equals s matches; a longer text that contains
        // s does not.
        return v instanceof TextView && s.equals(((TextView) v).getText().toString()) ? v : null;
    }

    static View oben(Haupt h) {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog still counts as the latest one, hence the isShowing check before its
        // window is searched instead of the activity's.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : h.getWindow().getDecorView();
    }

    /** Clicks the entry, button or menu line with this label (the topmost one shown). */
    static void klick(Haupt h, String s) { klick(h, s, false); }

    static void knopf(Haupt h, String s) { klick(h, s, true); }

    static void klick(Haupt h, String s, boolean knopf) {
        View v = finde(oben(h), s, knopf);
        // On failure the message lists the texts of the top window, which shows what the screen
        // offered instead.
        assertNotNull(s + " not in: " + HauptTest.texte(oben(h)), v);
        while (!v.isClickable()) v = (View) v.getParent();
        // The matched label is often a plain TextView inside a clickable row, so the loop above
        // climbs to the first clickable ancestor and the click is sent there.
        v.performClick();
        idle();
    }

    /** Types into the open input dialog and confirms it. */
    static void eingeben(Haupt h, String s) {
        List<View> felder = new ArrayList<>();
        // Only the first EditText in tree order gets the text, so the input dialog must be the top
        // window and have its field first.
        alle(oben(h), EditText.class, felder);
        ((EditText) felder.get(0)).setText(s);
        klick(h, "OK");
    }

    static void alle(View v, Class<?> c, List<View> aus) {
        // Collects in preorder and includes v itself when it matches.
        if (c.isInstance(v)) aus.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) alle(((ViewGroup) v).getChildAt(i), c, aus);
    }

    /** A remote-control key, sent through the window as the system does (D-pad focus search included). */
    static void taste(Haupt h, int code) {
        // Keys go in through ViewRootImpl, not Activity.dispatchKeyEvent, so an unhandled D-pad
        // key still triggers the framework's focus search, as it does on a device.
        android.view.ViewRootImpl w = h.getWindow().getDecorView().getViewRootImpl();
        for (int a : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Robolectric's activity reports the focus it is told; tell it the window's.
            shadowOf(h).setCurrentFocus(h.getWindow().getCurrentFocus());
            // Down and up are sent separately, with an idle after each, so handlers that act on
            // either phase see the same state as with real hardware.
            w.dispatchInputEvent(new KeyEvent(a, code));
            idle();
        }
        idle();
    }

    /**
     * After the long click the looper runs, so the menu that the long press opens is shown before
     * the next lookup.
     */
    static void lang(View k) { k.performLongClick(); idle(); }

    // ---- jobs ----

    @Test
    public void j14ErsterStartSchlaegtFavoritenVor() {
        // A TV first start is expected to fill the favourites with the launcher's own TV entry,
        // followed by three app packages in a fixed order, and to store the widgets row at index
        // 0.
        Haupt h = start(true);
        assertEquals(Arrays.asList("de.velvitia.launcher.tv", VLC, SPOT, BROWSER), gespeichert().finde("fav").apps);
        assertNotNull(kachel(h.reihenBox, "fav|" + VLC));
        assertEquals("widgets", gespeichert().reihen.get(0).id);
    }

    @Test
    public void j2KachelStartetAppFuelltZuletztUndFragtPin() {
        Haupt h = start(false);
        // The recent row is switched on in memory only; the launch that follows is expected to
        // fill and show it.
        h.daten.finde("zuletzt").sichtbar = true;
        kachel(h.reihenBox, "fav|" + VLC).performClick();
        idle();
        assertEquals(VLC, paket(gestartet()));
        assertEquals(Arrays.asList(VLC), gespeichert().zuletzt);
        // The recent-row tile is only expected after 900 ms of looper time, so its update runs as
        // delayed work.
        warten(900);
        assertNotNull(kachel(h.reihenBox, "zuletzt|" + VLC));
        // With the package locked and a PIN hash stored, a click must start nothing (checked next)
        // until the PIN prompt is answered correctly.
        h.daten.gesperrt.add(SPOT);
        h.ep.edit().putString("pin", Haupt.sha("1234")).commit();
        kachel(h.reihenBox, "fav|" + SPOT).performClick();
        idle();
        assertNull(gestartet());
        // The right PIN through the plain text prompt is expected to complete the launch that was
        // held back.
        eingeben(h, "1234");
        assertEquals(SPOT, paket(gestartet()));
    }

    @Test
    public void j5SucheStartetDieSystemsuche() {
        Haupt h = start(true);
        // The search button's content description is "Search", so knopf finds it by description,
        // not by text.
        knopf(h, "Search");
        assertEquals("android.search.action.GLOBAL_SEARCH", gestartet().getAction());
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // no activity resolves, so the second press tests the fallback toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        knopf(h, "Search");
        assertNull(gestartet());
        assertEquals("No search found on this device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j6SeitenleisteMitZweimalLinksUndMenueTaste() {
        Haupt h = start(true);
        // The launcher's own favourite is the first tile of its row, so one LEFT has nowhere to go
        // and only the second opens the side panel.
        kachel(h.reihenBox, "fav|de.velvitia.launcher.tv").requestFocus();
        taste(h, KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(h.seiteOffen);
        taste(h, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(h.seiteOffen);
        assertTrue(HauptTest.texte(h.seite).contains("Choose apps of this row"));
        klick(h, "Move row down");
        // Moving the row down is expected to leave "fav" at index 2 of the stored rows.
        assertEquals("fav", gespeichert().reihen.get(2).id);
        // Lets the delayed work from the move run before focus is moved and the menu key is
        // pressed.
        warten(300);
        h.sucheKnopf.requestFocus();
        taste(h, KeyEvent.KEYCODE_MENU);
        assertTrue(h.seiteOffen);
        String s = HauptTest.texte(h.seite);
        // The menu key pressed on the search button opens the general settings, not the row panel,
        // so the row-specific entry must be missing.
        assertTrue(s, s.contains("GLX Launcher settings") && !s.contains("Choose apps of this row"));
    }

    @Test
    public void j7ReihenVerwalten() {
        Haupt h = start(false);
        knopf(h, "Menu");
        klick(h, "GLX Launcher settings");
        klick(h, "Manage rows");
        klick(h, "Create new row");
        eingeben(h, "Kinder");
        Daten d = gespeichert();
        // New rows are expected just before the last row, hence size() - 2; they have the type
        // "eigen".
        Daten.Reihe r = d.reihen.get(d.reihen.size() - 2);
        assertEquals("Kinder", r.name);
        assertEquals("eigen", r.typ);
        klick(h, "Back");
        klick(h, "Manage rows");
        klick(h, "Kinder");
        klick(h, "Rename");
        eingeben(h, "Kids");
        klick(h, "Add app");
        klick(h, "VLC");
        d = gespeichert();
        // The row is looked up again by id in freshly loaded data, because r belongs to the Daten
        // read before the rename.
        r = d.finde(r.id);
        assertEquals("Kids", r.name);
        assertEquals(Arrays.asList(VLC), r.apps);
        assertNotNull(kachel(h.reihenBox, r.id + "|" + VLC));
        klick(h, "Delete row");
        assertNull(gespeichert().finde(r.id));
    }

    @Test
    public void j8AppMenue() {
        Haupt h = start(false);
        // All these steps long-press a tile of the same package in the "alle" row, which opens the
        // app menu each time.
        lang(kachel(h.reihenBox, "alle|" + NOTIZ));
        klick(h, "Add to favourites");
        assertTrue(gespeichert().finde("fav").apps.contains(NOTIZ));
        lang(kachel(h.reihenBox, "alle|" + NOTIZ));
        klick(h, "Add to a row");
        klick(h, "New row …");
        eingeben(h, "Neu");
        Daten d = gespeichert();
        assertEquals(Arrays.asList(NOTIZ), d.reihen.get(d.reihen.size() - 2).apps);
        lang(kachel(h.reihenBox, "alle|" + NOTIZ));
        klick(h, "Rename");
        eingeben(h, "Notes");
        assertEquals("Notes", gespeichert().namen.get(NOTIZ));
        assertEquals("Notes", kachel(h.reihenBox, "alle|" + NOTIZ).titel);
        lang(kachel(h.reihenBox, "alle|" + NOTIZ));
        klick(h, "Rename");
        // An empty name is expected to delete the entry from namen rather than store an empty
        // string, so the app's own label comes back.
        eingeben(h, "");
        assertFalse(gespeichert().namen.containsKey(NOTIZ));
        lang(kachel(h.reihenBox, "alle|" + NOTIZ));
        klick(h, "Lock with PIN");
        // Two digits are below the four the toast demands, so the app must stay unlocked.
        eingeben(h, "12");
        assertEquals("Please use 4 to 8 digits.", ShadowToast.getTextOfLatestToast());
        assertFalse(gespeichert().gesperrt.contains(NOTIZ));
        lang(kachel(h.reihenBox, "alle|" + NOTIZ));
        klick(h, "Lock with PIN");
        eingeben(h, "2468");
        assertTrue(gespeichert().gesperrt.contains(NOTIZ));
        // The stored preference is the value of Haupt.sha for the PIN, never the digits
        // themselves.
        assertEquals(Haupt.sha("2468"), h.ep.getString("pin", ""));
        lang(kachel(h.reihenBox, "alle|" + NOTIZ));
        klick(h, "ℹ App info");
        Intent i = gestartet();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", i.getAction());
        // Both system intents carry the app as a "package:" data URI.
        assertEquals("package:" + NOTIZ, i.getDataString());
        lang(kachel(h.reihenBox, "alle|" + NOTIZ));
        klick(h, "Uninstall");
        i = gestartet();
        assertEquals("android.intent.action.DELETE", i.getAction());
        assertEquals("package:" + NOTIZ, i.getDataString());
    }

    @Test
    public void j9VerschiebenMitTastenUndMitDerListe() {
        Haupt h = start(true);
        Daten.Reihe eigen = new Daten.Reihe("r9", "eigen");
        eigen.apps.add(NOTIZ);
        // Inserting before the last element places the custom row r9 below the favourites, so a
        // DOWN during a move is expected to reach it.
        h.daten.reihen.add(h.daten.reihen.size() - 1, eigen);
        h.reihenBauen();
        lang(kachel(h.reihenBox, "fav|" + VLC));
        klick(h, "Move");
        // In move mode RIGHT swaps the moving tile with its right neighbour: [tv, A, B, C] becomes
        // [tv, B, A, C], and the order is saved at once.
        taste(h, KeyEvent.KEYCODE_DPAD_RIGHT);
        taste(h, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(h.verschieben);
        assertEquals(Arrays.asList("de.velvitia.launcher.tv", SPOT, VLC, BROWSER), gespeichert().finde("fav").apps);
        lang(kachel(h.reihenBox, "fav|" + VLC));
        klick(h, "Move");
        // DOWN is expected to move the tile into the row below, appended after that row's app, and
        // to take it out of the favourites before CENTER ends move mode.
        taste(h, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(Arrays.asList(NOTIZ, VLC), gespeichert().finde("r9").apps);
        assertFalse(gespeichert().finde("fav").apps.contains(VLC));
        taste(h, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(h.verschieben);
        h.ep.edit().putString("geraet", "handy").commit();
        // Switching geraet to "handy" and rebuilding makes Move offer a list of targets instead of
        // key steps.
        h.allesNeu(true);
        lang(kachel(h.reihenBox, "fav|" + SPOT));
        klick(h, "Move");
        klick(h, "To the start");
        // With the tile already gone, the favourites were [tv, B, C]; "To the start" is expected
        // to give [B, tv, C].
        assertEquals(Arrays.asList(SPOT, "de.velvitia.launcher.tv", BROWSER), gespeichert().finde("fav").apps);
        klick(h, "Done");
        assertNull(h.menuePanel);
    }

    @Test
    public void j12AlleAppsSeiteStartetUndVerschiebtAmFernseher() {
        Haupt h = start(true);
        knopf(h, "All apps");
        assertEquals("seite:apps", h.overlay.getTag());
        klick(h, "VLC");
        assertEquals(VLC, paket(gestartet()));
        knopf(h, "All apps");
        // finde returns the label TextView; its parent is the tile that takes the long press.
        lang((View) finde(h.overlay, "Rechner", false).getParent());
        klick(h, "Move");
        klick(h, "To the start");
        assertEquals(RECHNER, gespeichert().finde("alle").apps.get(0));
        // After a manual move the sortierung preference is expected to read 2.
        assertEquals(2, h.ep.getInt("sortierung", 0));
    }

    @Test
    public void j13AppsVerwaltungOeffnetDasAppMenue() {
        Haupt h = start(true);
        knopf(h, "Device & network");
        klick(h, "Apps");
        assertEquals("seite:appsverwaltung", h.overlay.getTag());
        // On this page a click on a tile is expected to open the app menu rather than launch the
        // app, which is why App info is reachable next.
        kachel(h.overlay, "alle|" + VLC).performClick();
        idle();
        klick(h, "ℹ App info");
        assertEquals("package:" + VLC, gestartet().getDataString());
    }

    @Test
    public void j10OrdnerZiehenOeffnenUmbenennenAuflösen() {
        Haupt h = start(false);
        // Dropping one favourite on another is expected to ask for a folder name and make a folder
        // holding the drop target first, then the dragged app, placed where the target was.
        ziehen(kachel(h.reihenBox, "fav|" + SPOT), kachel(h.reihenBox, "fav|" + VLC));
        eingeben(h, "Filme");
        Daten d = gespeichert();
        Daten.Ordner o = d.ordner.values().iterator().next();
        assertEquals("Filme", o.name);
        assertEquals(Arrays.asList(VLC, SPOT), o.apps);
        assertEquals(Arrays.asList("de.velvitia.launcher.tv", "ordner:" + o.id, BROWSER), d.finde("fav").apps);
        // The folder's tile is tagged "fav|ordner:" plus its id, and a click is expected to open
        // it as an overlay page.
        kachel(h.reihenBox, "fav|ordner:" + o.id).performClick();
        idle();
        assertEquals("seite:ordner", h.overlay.getTag());
        klick(h, "Rename");
        eingeben(h, "Kino");
        assertEquals("Kino", gespeichert().ordner.get(o.id).name);
        lang(kachel(h.overlay, "ordner|" + SPOT));
        klick(h, "Take out of folder");
        d = gespeichert();
        // Taking one of two apps out is expected to dissolve the folder: the remaining app takes
        // its place and the removed app follows it.
        assertTrue(d.ordner.isEmpty());
        assertEquals(Arrays.asList("de.velvitia.launcher.tv", VLC, SPOT, BROWSER), d.finde("fav").apps);
    }

    @Test
    public void j9ZiehenLegtInDenOrdnerUndOrdnetUm() {
        Haupt h = start(false);
        Daten.Ordner o = new Daten.Ordner("o1");
        o.apps.addAll(Arrays.asList(NOTIZ, RECHNER));
        h.daten.ordner.put("o1", o);
        // Index 1 puts the folder first after the launcher's own entry: [tv, folder, A, B, C].
        h.daten.finde("fav").apps.add(1, "ordner:o1");
        h.reihenBauen();
        // The rebuilt tiles must be laid out before ziehen, because it reads their on-screen
        // rectangles.
        idle();
        ziehen(kachel(h.reihenBox, "fav|" + VLC), kachel(h.reihenBox, "fav|ordner:o1"));
        // An app dropped on a folder is expected to join the folder at its end.
        assertEquals(Arrays.asList(NOTIZ, RECHNER, VLC), gespeichert().ordner.get("o1").apps);
        ziehen(kachel(h.reihenBox, "fav|ordner:o1"), kachel(h.reihenBox, "fav|" + BROWSER));
        // A folder dropped on an app is moved, not nested: [tv, folder, B, C] is expected to
        // become [tv, B, C, folder].
        assertEquals(Arrays.asList("de.velvitia.launcher.tv", SPOT, BROWSER, "ordner:o1"), gespeichert().finde("fav").apps);
    }

    static void ziehen(Kachel von, Kachel nach) {
        android.graphics.Rect a = new android.graphics.Rect(), b = new android.graphics.Rect();
        // Both tiles must be on screen; an off-screen tile would leave its rectangle empty and the
        // drop point meaningless.
        assertTrue(von.getGlobalVisibleRect(a) && nach.getGlobalVisibleRect(b));
        long t = android.os.SystemClock.uptimeMillis();
        // Actions 0, 2 and 1 are MotionEvent's DOWN, MOVE and UP, all sharing the same down time
        // t.
        von.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, a.centerX(), a.centerY(), 0));
        // Holding past the long-press timeout, plus 50 ms, lets the long press fire, which is what
        // turns the touch into a drag.
        warten(android.view.ViewConfiguration.getLongPressTimeout() + 50);
        // The move and the lift both carry the centre of the target's on-screen rectangle, which
        // is where the drop lands.
        von.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 2, b.centerX(), b.centerY(), 0));
        von.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 1, b.centerX(), b.centerY(), 0));
        idle();
    }

    @Test
    public void j11VerstecktUndZurueckgeholt() {
        Haupt h = start(false);
        lang(kachel(h.reihenBox, "alle|" + RECHNER));
        // A hidden app is expected to be stored in versteckt and to lose its tile in the "alle"
        // row.
        klick(h, "Hide");
        assertTrue(gespeichert().versteckt.contains(RECHNER));
        assertNull(kachel(h.reihenBox, "alle|" + RECHNER));
        knopf(h, "Menu");
        klick(h, "GLX Launcher settings");
        klick(h, "Apps");
        klick(h, "Hidden apps");
        // A click on the name in the hidden-apps list is expected to bring the app back, tile
        // included.
        klick(h, "Rechner");
        assertFalse(gespeichert().versteckt.contains(RECHNER));
        assertNotNull(kachel(h.reihenBox, "alle|" + RECHNER));
    }

    @Test
    public void j44FernbedienungsTasten() {
        Haupt h = start(true);
        kachel(h.reihenBox, "widgets|uhr").requestFocus();
        // UP from the clock widget tile is expected to reach the search button through the
        // framework's focus search.
        taste(h, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(h.sucheKnopf.isFocused());
        kachel(h.reihenBox, "fav|" + VLC).requestFocus();
        taste(h, KeyEvent.KEYCODE_DPAD_DOWN);
        // DOWN from a favourite is expected to land on some tile of the "alle" row; only its tag
        // prefix is checked.
        assertTrue(String.valueOf(h.getWindow().getCurrentFocus().getTag()).startsWith("alle|"));
        kachel(h.reihenBox, "fav|" + VLC).requestFocus();
        taste(h, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(VLC, paket(gestartet()));
        taste(h, KeyEvent.KEYCODE_MENU);
        assertNotNull(h.menuePanel);
        taste(h, KeyEvent.KEYCODE_BACK);
        assertNull(h.menuePanel);
        knopf(h, "All apps");
        lang((View) finde(h.overlay, "VLC", false).getParent());
        // The first BACK is expected to close only the app menu opened on the All apps page, and
        // the second BACK the page itself.
        taste(h, KeyEvent.KEYCODE_BACK);
        assertNull(h.menuePanel);
        assertNotNull(h.overlay);
        taste(h, KeyEvent.KEYCODE_BACK);
        assertNull(h.overlay);
        h.sucheKnopf.requestFocus();
        taste(h, KeyEvent.KEYCODE_MENU);
        assertTrue(h.seiteOffen);
        taste(h, KeyEvent.KEYCODE_BACK);
        assertFalse(h.seiteOffen);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-mdpi")
    public void j44ZurueckAmHandyGehtEineMenueEbeneHoch() {
        // Touch mode is set before start, so the activity comes up with nothing focused, as on a
        // phone.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Haupt h = start(false);
        // start only tells a TV window that it has focus; without this, the keys that taste sends
        // through ViewRootImpl would be dropped.
        h.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        klick(h, "Menu");
        klick(h, "GLX Launcher settings");
        klick(h, "Size & screen edge");
        assertEquals(2, h.stapel.size());
        // In touch mode the menu must not take focus; BACK still has to go up one level at a time.
        assertNull(h.getWindow().getCurrentFocus());
        taste(h, KeyEvent.KEYCODE_BACK);
        assertEquals(1, h.stapel.size());
        taste(h, KeyEvent.KEYCODE_BACK);
        assertNull(h.menuePanel);
    }

    // ---- rules the jobs rest on ----

    @Test
    public void reiheGroesseAnzahlUndAusblendenAusDerSeitenleiste() {
        Haupt h = start(true);
        seite(h, "alle|" + BROWSER);
        klick(h, "Choose apps of this row");
        klick(h, "VLC");
        // Unticking an app is expected to add it to the rx_alle string set and remove its tile
        // from the row.
        assertTrue(h.ep.getStringSet("rx_alle", null).contains(VLC));
        assertNull(kachel(h.reihenBox, "alle|" + VLC));
        // The panel is closed before seite opens it again for the next step.
        h.menueSchliessen();
        seite(h, "alle|" + BROWSER);
        klick(h, "Number of apps  all");
        klick(h, "5");
        List<Kachel> ks = new ArrayList<>();
        // Collects tiles whose tag begins with "alle|"; setting the row to 5 apps is expected to
        // leave exactly 5.
        Haupt.kachelnMit(h.reihenBox, "alle|", ks);
        assertEquals(5, ks.size());
        seite(h, "fav|de.velvitia.launcher.tv");
        klick(h, "Size of this row  100 %");
        klick(h, "120 %");
        // A row's size is stored per row id, as rg_ plus the id, in percent.
        assertEquals(120, h.ep.getInt("rg_fav", 0));
        seite(h, "fav|de.velvitia.launcher.tv");
        klick(h, "Hide row (keep it)");
        // Hiding keeps the row in the stored data with sichtbar false, while its tiles disappear.
        assertFalse(gespeichert().finde("fav").sichtbar);
        assertNull(kachel(h.reihenBox, "fav|" + VLC));
    }

    /** Opens a row's side panel with ◀ ◀ on its first tile. */
    static void seite(Haupt h, String tag) {
        // Lets the delayed work of the previous step run before focus moves, so the two LEFT
        // presses act on a settled screen.
        warten(300);
        kachel(h.reihenBox, tag).requestFocus();
        taste(h, KeyEvent.KEYCODE_DPAD_LEFT);
        taste(h, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(h.seiteOffen);
    }

    @Test
    public void menueEintraegeTreffenIhreAktionInJederReihenart() {
        Haupt h = start(false);
        lang(kachel(h.reihenBox, "fav|" + VLC));
        // The entry removes the app from the stored favourites only.
        klick(h, "Remove from this row");
        assertFalse(gespeichert().finde("fav").apps.contains(VLC));
        h.daten.finde("zuletzt").sichtbar = true;
        kachel(h.reihenBox, "alle|" + VLC).performClick();
        // Launching the app fills the recent row, which shows its tile after delayed work (compare
        // j2's 900 ms).
        warten(900);
        lang(kachel(h.reihenBox, "zuletzt|" + VLC));
        klick(h, "Put in folder");
        klick(h, "New folder");
        // An empty folder name is expected to fall back to "Folder", and the new folder is
        // expected to replace the app's tile in the "alle" row.
        eingeben(h, "");
        Daten.Ordner o = gespeichert().ordner.values().iterator().next();
        assertEquals("Folder", o.name);
        assertEquals(Arrays.asList(VLC), o.apps);
        assertNull(kachel(h.reihenBox, "alle|" + VLC));
        lang(kachel(h.reihenBox, "alle|ordner:" + o.id));
        // Dissolving is expected to delete the folder and put its app back as a tile of its own.
        klick(h, "Dissolve folder");
        assertTrue(gespeichert().ordner.isEmpty());
        assertNotNull(kachel(h.reihenBox, "alle|" + VLC));
    }

    @Test
    public void pinFalschStartetNichtUndOhnePinStartetDieGesperrteApp() {
        Haupt h = start(false);
        h.daten.gesperrt.add(VLC);
        h.ep.edit().putString("pin", Haupt.sha("1234")).commit();
        kachel(h.reihenBox, "fav|" + VLC).performClick();
        idle();
        eingeben(h, "4321");
        // A wrong PIN must start nothing and show "Wrong PIN.".
        assertNull(gestartet());
        assertEquals("Wrong PIN.", ShadowToast.getTextOfLatestToast());
        // With no PIN stored, a locked app is expected to start straight away, without a prompt.
        h.ep.edit().remove("pin").commit();
        kachel(h.reihenBox, "fav|" + VLC).performClick();
        idle();
        assertEquals(VLC, paket(gestartet()));
    }

    @Test
    public void datenReihenOrdnerNamenUndZuletzt() {
        Daten d = gespeichert();
        // The JSON holds one custom row r1 and two folders that both contain "c".
        d.laden("{\"reihen\":[{\"id\":\"r1\",\"typ\":\"eigen\",\"apps\":[\"a\",\"ordner:o1\"]}],"
                + "\"namen\":{\"a\":\"A\"},\"ordner\":[{\"id\":\"o1\",\"apps\":[\"b\",\"c\"]},"
                + "{\"id\":\"o2\",\"apps\":[\"c\"]}]}");
        // The row that was read stays first, and the built-in rows missing from the JSON are
        // appended in a fixed order.
        assertEquals("[r1, fav, weiter, kanaele, zuletzt, widgets, eingaenge, alle]", ids(d));
        // ordnerVon gives the first folder holding the app, so "c" maps to o1, not o2.
        assertEquals("o1", d.ordnerVon("c").id);
        // o1 is referenced by row r1 as "ordner:o1" and is expected not to be free; o2 is
        // referenced by no row and is.
        assertFalse(d.ordnerFrei(d.ordner.get("o1")));
        assertTrue(d.ordnerFrei(d.ordner.get("o2")));
        // A round trip through alsJson must keep the row order, the apps and the names.
        d.laden(d.alsJson().toString());
        assertEquals("[r1, fav, weiter, kanaele, zuletzt, widgets, eingaenge, alle]", ids(d));
        assertEquals(Arrays.asList("a", "ordner:o1"), d.finde("r1").apps);
        assertEquals("A", d.namen.get("a"));
        // A broken entry resets the rows only; what was read before it stays.
        d.laden("{\"reihen\":[{\"id\":\"r1\",\"typ\":\"eigen\"}],\"namen\":{\"a\":\"A\"},\"ordner\":[5]}");
        assertEquals("[fav, weiter, kanaele, zuletzt, widgets, eingaenge, alle]", ids(d));
        assertEquals("A", d.namen.get("a"));
        // Sixteen different apps and then p5 again: the stored list is capped at 14 and p5 moves
        // to the front without a duplicate.
        for (int i = 0; i < 16; i++) d.benutzt("p" + i);
        d.benutzt("p5");
        // Read through a fresh Daten, so benutzt is expected to save on each call.
        assertEquals(14, gespeichert().zuletzt.size());
        assertEquals("p5", gespeichert().zuletzt.get(0));
    }

    static String ids(Daten d) {
        // Row ids in list order, for a single string comparison.
        List<String> l = new ArrayList<>();
        for (Daten.Reihe r : d.reihen) l.add(r.id);
        return l.toString();
    }
}
