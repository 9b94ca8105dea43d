/*
 * Robolectric tests of the settings on a TV screen: menu levels and Back, PIN and parental lock,
 * size and screen edge, appearance and icon styles, backgrounds, language, help, system actions,
 * icon packs, the on-screen keyboard with voice input, and the first-start wizard, plus direct
 * checks of Symbol, Hintergrund and IconPaket. Helpers find a view by its exact text (falling back
 * to partial text) or by its content description, click its clickable ancestor and then run 300 ms
 * of main-looper time. menue opens the settings from the root view, and m and d click entries in
 * the menu panel or in the open dialog. Work done by the background worker is awaited by polling
 * with bis.
 */
package de.velvitia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.*;
import android.content.*;
import android.content.res.Configuration;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.*;
import android.provider.Settings;
import android.speech.*;
import android.view.*;
import android.widget.*;
import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class EinstellungenTest {

    /**
     * The preference file the launcher keeps its settings in; tests write it before starting and
     * read it afterwards.
     */
    static SharedPreferences ep() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("einstellungen", 0);
    }

    /** Starts Haupt as set up before (no wizard). */
    static Haupt tv() {
        // Marking the launcher as set up keeps the first-start wizard away, which j38 reaches by
        // calling fernseher directly.
        ep().edit().putBoolean("eingerichtet", true).commit();
        return fernseher();
    }

    /** Starts Haupt on a TV: the device reports the television UI mode. */
    static Haupt fernseher() {
        // The television UI mode is set on the shadow UiModeManager before the activity is
        // created, so it is in place when the activity starts.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        return HauptTest.starten();
    }

    static void warten() {
        // Each step runs 300 ms of main-looper time, which covers delayed work of that length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The view below v whose text (or content description) is s, or if genau is false contains s. */
    static View finde(View v, String s, boolean genau) {
        // Views that are not TextViews compare as an empty text, so they can only match by content
        // description.
        String t = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        // The search is preorder: a parent is tested before its children and the first match wins,
        // with no visibility check, unlike AppJobsTest.finde.
        if (t.equals(s) || !genau && t.contains(s) || s.equals(String.valueOf(v.getContentDescription()))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = finde(((ViewGroup) v).getChildAt(i), s, genau);
            if (r != null) return r;
        }
        return null;
    }

    /** Clicks the entry labelled s (exactly, else containing s) below root: its clickable row. */
    static void klick(View root, String s) {
        // The whole tree is searched for an exact label first and only then for one that contains
        // s; so "PIN" reaches the entry labelled exactly "PIN" even when an entry further up the
        // tree merely contains those letters.
        View v = taste(root, s) != null ? taste(root, s) : finde(root, s, false);
        assertNotNull(s + " in " + HauptTest.texte(root), v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        warten();
    }

    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog is showing, including one that has been dismissed but is still the
        // latest.
        return d == null || !d.isShowing() ? null : d.getWindow().getDecorView();
    }

    /** Types s on the on-screen keyboard, one key per character. */
    static void tippen(String s) {
        for (char c : s.toCharArray()) {
            // Each character must be a key labelled exactly that character; a missing key fails
            // with its name.
            View k = taste(dialog(), String.valueOf(c));
            assertNotNull("key " + c, k);
            k.performClick();
        }
        warten();
    }

    static View taste(View v, String s) {
        return finde(v, s, true);
    }

    /** Opens the settings with the ⚙ button and clicks the entries s. */
    static void menue(Haupt h, String... s) {
        // With no entries given, this only opens the top level of the settings, or the PIN prompt
        // when the settings are locked.
        klick(h.wurzel, "GLX Launcher settings");
        m(h, s);
    }

    /** Clicks the keys or buttons labelled s in the open dialog. */
    static void d(String... s) {
        for (String e : s) klick(dialog(), e);
    }

    /** Clicks the menu entries labelled s, one after the other. */
    static void m(Haupt h, String... s) {
        // Each click searches menuePanel anew, because the panel shows a different level after
        // every click.
        for (String e : s) klick(h.menuePanel, e);
    }

    static String text(Haupt h) {
        return HauptTest.texte(h.menuePanel);
    }

    @Test
    public void j30MenueEbenenUndZurueck() {
        Haupt h = tv();
        menue(h);
        assertTrue(text(h).contains("Size & screen edge"));
        m(h, "Size & screen edge");
        // The menu keeps one stapel entry per open level: 1 at the top, 2 one level down.
        assertEquals(2, h.stapel.size());
        assertTrue(text(h).contains("App size"));
        m(h, "Back");
        assertEquals(1, h.stapel.size());
        // At the top level, Back is expected to close the panel.
        h.onBackPressed();
        warten();
        assertNull(h.menuePanel);
        // A click on the launcher's own tile is expected to open the settings at the top level
        // again, not at the level left before.
        kachel(h, h.getPackageName()).performClick();
        warten();
        assertEquals(1, h.stapel.size());
    }

    static String toast() {
        // String.valueOf turns a missing toast into "null", so contains checks fail instead of
        // throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Types s on the keyboard of the open prompt and presses Done. */
    static void antworten(String s) {
        tippen(s);
        d("Done");
    }

    @Test
    public void j36PinSetzenAendernEntfernen() {
        Haupt h = tv();
        menue(h, "Parental lock", "PIN");
        // Two digits are too short, so no PIN may be stored.
        antworten("12");
        assertEquals("", ep().getString("pin", ""));
        m(h, "PIN");
        antworten("1234");
        assertEquals(Haupt.sha("1234"), ep().getString("pin", ""));
        // The PIN row is expected to show "Set" once a hash is stored.
        assertTrue(text(h).contains("Set"));
        m(h, "PIN");
        // With a PIN stored, the entry first asks for it; a wrong one shows the toast and the menu
        // stays at level 2.
        antworten("9999");
        assertEquals("Wrong PIN.", toast());
        assertEquals(2, h.stapel.size());
        m(h, "PIN");
        antworten("1234");
        m(h, "Change PIN");
        // Five digits fall within the 4 to 8 allowed, so the change is stored as a new hash.
        antworten("55555");
        assertEquals(Haupt.sha("55555"), ep().getString("pin", ""));
        m(h, "PIN");
        antworten("55555");
        m(h, "Remove PIN");
        // Removing must delete the key, not store an empty value, and the row is expected to show
        // "None".
        assertFalse(ep().contains("pin"));
        assertTrue(text(h).contains("None"));
    }

    @Test
    public void j30EinstellungenMitPinGeschuetzt() {
        ep().edit().putString("pin", Haupt.sha("2468")).commit();
        Haupt h = tv();
        // The toggle needs a stored PIN, which is written before the activity starts.
        menue(h, "Parental lock", "Protect settings with PIN");
        assertTrue(ep().getBoolean("einstSperre", false));
        h.menueSchliessen();
        warten();
        menue(h);
        // With the settings locked, opening them is expected to show a PIN prompt and no panel
        // until the right PIN is given.
        assertNull(h.menuePanel);
        antworten("1111");
        assertNull(h.menuePanel);
        menue(h);
        antworten("2468");
        assertTrue(text(h).contains("Parental lock"));
    }

    @Test
    public void j31GroesseUndBildrand() {
        Haupt h = tv();
        int breite = vlc(h).getLayoutParams().width;
        // App size is stored as appGroesse0 in percent, and the tile width is expected to scale by
        // 1.2, within 2 px of rounding.
        menue(h, "Size & screen edge", "App size", "120 %");
        assertEquals(120, ep().getInt("appGroesse0", 100));
        assertEquals(breite * 1.2, vlc(h).getLayoutParams().width, 2);
        assertTrue(text(h).contains("120 %"));
        m(h, "TV screen edge");
        // The screen-edge entry is expected to close the menu and show the adjustment view
        // randAnsicht instead.
        assertNull(h.menuePanel);
        assertNotNull(h.randAnsicht);
        // These key presses are expected to change rand from its default 4 to 5, close the view,
        // make randX() read 48 and bring the menu back.
        tasten(h, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(5, ep().getInt("rand", 4));
        assertNull(h.randAnsicht);
        assertEquals(48, h.randX());
        assertTrue(text(h).contains("App size"));
        m(h, "TV screen edge");
        // LEFT followed by BACK is expected to discard the change, so rand stays 5.
        tasten(h, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BACK);
        assertEquals(5, ep().getInt("rand", 4));
    }

    /** The tile of package pkg in the first row that shows it. */
    static Kachel kachel(Haupt h, String pkg) {
        List<Kachel> ks = new ArrayList<>();
        HauptTest.kacheln(h.reihenBox, ks);
        for (Kachel k : ks) if (String.valueOf(k.getTag()).endsWith("|" + pkg)) return k;
        // Throws rather than returning null, so a missing tile fails with the package in the
        // message.
        throw new AssertionError("no tile " + pkg);
    }

    static Kachel vlc(Haupt h) {
        return kachel(h, "org.videolan.vlc");
    }

    static void tasten(Haupt h, int... codes) {
        for (int code : codes) {
            // Goes through the activity's dispatchKeyEvent, without the ViewRootImpl stage that
            // AppJobsTest.taste uses, so the activity's own key handling is tested without the
            // framework's focus search.
            h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            warten();
        }
    }

    /** All views of class k below v. */
    static <T> List<T> alle(View v, Class<T> k, List<T> aus) {
        // Preorder collection, v included, cast to the class asked for.
        if (k.isInstance(v)) aus.add(k.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) alle(((ViewGroup) v).getChildAt(i), k, aus);
        return aus;
    }

    @Test
    public void j32AussehenDesignSymboleRahmenGlow() {
        Haupt h = tv();
        menue(h, "Appearance", "Design", "Colours");
        View wald = finde(h.menuePanel, "Forest", false);
        ImageView vorschau = alle((View) wald.getParent(), ImageView.class, new ArrayList<>()).get(0);
        // Draws the preview drawable of the "Forest" colour entry onto a small bitmap; the step
        // passes as long as drawing throws nothing.
        vorschau.getDrawable().draw(new Canvas(Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888)));
        m(h, "Forest");
        assertEquals("wald", ep().getString("design", ""));
        assertEquals("wald", h.d.id);
        m(h, "Icons");
        assertEquals("seite:symbole", h.overlay.getTag());
        Set<Integer> stile = new HashSet<>();
        for (ImageView iv : alle(h.overlay, ImageView.class, new ArrayList<>()))
            if (iv.getDrawable() instanceof Symbol) {
                Symbol sy = (Symbol) iv.getDrawable();
                // Symbol.draw returns early when its bounds have no width or height, so bounds
                // must be set before drawing.
                sy.setBounds(0, 0, 52, 52);
                sy.draw(new Canvas(Bitmap.createBitmap(52, 52, Bitmap.Config.ARGB_8888)));
                stile.add(sy.stil);
            }
        // The icon page is expected to show one Symbol for each of the 15 styles in STIL_EN.
        assertEquals(15, stile.size());
        klick(h.overlay, "Outline");
        // "Outline" is index 14 in STIL_EN, and choosing it is expected to store 14 and to change
        // Symbol.STIL for every symbol made afterwards.
        assertEquals(14, ep().getInt("symbolSet", 0));
        assertEquals(14, Symbol.STIL);
        m(h, "Frame when selected", "Gold");
        assertEquals(1, Kachel.RAHMEN);
        m(h, "Back", "Circuit traces with pulses");
        // The circuit-traces entry is a toggle expected to switch Kachel.GLUEH off.
        assertFalse(Kachel.GLUEH);
        assertNotNull(vlc(h).banner);
        m(h, "Show app banners");
        assertFalse(ep().getBoolean("banner", true));
        // Turning banners off is expected to drop the banner from the tiles that already exist.
        assertNull(vlc(h).banner);
    }

    /** Waits until the background worker has set a new background picture. */
    static Bitmap neuesHg(Haupt h, Bitmap alt) {
        // Compares by identity, so only a newly made bitmap counts, never the previous one again.
        bis(() -> h.hgGrund != null && h.hgGrund != alt);
        return h.hgGrund;
    }

    /** Waits for the background worker until ok holds. */
    static void bis(BooleanSupplier ok) {
        // The worker runs on its own thread, outside the paused looper, so this polls up to 200
        // times with a 20 ms sleep each, about 4 s, running the main looper each time to deliver
        // results.
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(ok.getAsBoolean());
    }

    /** Puts n copies of a JPEG into the folder Pictures/name of the device's storage. */
    static void fotos(String name, int n) throws Exception {
        File o = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        o.mkdirs();
        for (int i = 0; i < n; i++)
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("hg/02.jpg")) {
                // Files.copy throws if the file already exists, so each folder name can be filled
                // only once per storage.
                Files.copy(in, new File(o, "foto" + i + ".jpg").toPath());
            }
    }

    @Test
    public void j33HintergrundGalerieVorlagenOrdner() throws Exception {
        fotos("Urlaub", 2);
        Bilder.einrichten(RuntimeEnvironment.getApplication());
        // The image permission is granted before start, so the folder list can include the
        // pictures just copied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Haupt h = tv();
        Bitmap hg = neuesHg(h, null);
        menue(h, "Background", "GLX pictures");
        assertEquals("seite:hgwahl", h.overlay.getTag());
        List<View> kacheln = new ArrayList<>();
        for (FrameLayout f : alle(h.overlay, FrameLayout.class, new ArrayList<>()))
            if (f.isClickable() && f.getChildAt(0) instanceof ImageView) kacheln.add(f);
        // The picture tiles are the clickable FrameLayouts whose first child is an ImageView; five
        // are expected.
        assertEquals(5, kacheln.size());
        for (View k : kacheln) {
            ImageView bild = (ImageView) ((FrameLayout) k).getChildAt(0);
            // Thumbnails load in the background, so the test waits for each to receive a drawable
            // before clicking.
            bis(() -> bild.getDrawable() != null);
        }
        kacheln.get(2).performClick();
        warten();
        // The third tile (index 2) is expected to store "glx:1".
        assertEquals("glx:1", ep().getString("hintergrund", ""));
        hg = neuesHg(h, hg);
        m(h, "Simple template", "Aurora");
        assertEquals("vorlage:2", ep().getString("hintergrund", ""));
        hg = neuesHg(h, hg);
        // 960 x 540 is the screen of the qualifiers w960dp-h540dp at mdpi, where one dp is one
        // pixel.
        assertEquals(960, hg.getWidth());
        assertEquals(540, hg.getHeight());
        m(h, "Change picture every", "10 minutes");
        assertEquals(10, ep().getInt("hgMinuten", 5));
        m(h, "Blur", "Strong");
        assertEquals(2, ep().getInt("weich", 0));
        // Fit mode 1, the section that fills the screen, is expected to add a Zoom entry to the
        // menu.
        m(h, "Back", "Fit picture", "Section (fill screen)");
        assertEquals(1, ep().getInt("hgPassen", 0));
        assertTrue(text(h).contains("Zoom"));
        m(h, "Pictures from a folder, changing", "Urlaub  (2)");
        String art = ep().getString("hintergrund", "");
        assertTrue(art, art.startsWith("ordner:"));
        assertEquals("Urlaub", ep().getString("hgOrdnerName", ""));
        // substring(7) strips the 7-character prefix "ordner:", leaving the id that ordnerBild
        // takes.
        assertNotNull(h.ordnerBild(art.substring(7)));
        hg = neuesHg(h, hg);
        // Ten minutes of looper time match the interval chosen above, so a folder background is
        // expected to change to its next picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        hg = neuesHg(h, hg);
        m(h, "Own picture", "Urlaub / foto1.jpg");
        assertTrue(ep().getString("hintergrund", "").endsWith("Pictures/Urlaub/foto1.jpg"));
        neuesHg(h, hg);
    }

    @Test
    public void j45SpracheWechseltDieMenues() {
        Haupt h = tv();
        menue(h, "Language", "Deutsch");
        assertEquals("de", ep().getString("sprache", ""));
        String t = text(h);
        // After the switch, the labels of the open menu are expected in German.
        assertTrue(t, t.contains("GLX Launcher Einstellungen") && t.contains("Größe & Bildrand"));
        m(h, "Sprache", "Automatisch");
        assertEquals("auto", ep().getString("sprache", ""));
        // "Automatisch" is stored as "auto", and under the test's English environment the menus
        // are expected in English again.
        assertTrue(text(h).contains("Size & screen edge"));
    }

    @Test
    public void j46HilfeUndVersion() {
        Haupt h = tv();
        menue(h, "Help & info", "Where is what?");
        assertTrue(HauptTest.texte(dialog()).contains("Settings open on the right, Back goes up one level."));
        d("OK");
        m(h, "Version");
        // The version dialog is expected to show Haupt.VERSION after the app's name.
        assertTrue(HauptTest.texte(dialog()).contains("GLX Launcher " + Haupt.VERSION));
    }

    static Intent gestartet() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void j39SystemMenue() {
        Haupt h = tv();
        menue(h, "System", "Screen off (standby)");
        // Without the accessibility service, standby is expected only to show a toast that names
        // the setting to turn on.
        assertTrue(toast().contains("Catch Home button"));
        m(h, "Restart / power off");
        d("Open");
        // Without the service, the power dialog's "Open" is expected to start the TV settings'
        // SystemActivity.
        assertEquals("com.android.tv.settings.system.SystemActivity", gestartet().getComponent().getClassName());
        m(h, "Android settings");
        assertEquals(Settings.ACTION_SETTINGS, gestartet().getAction());
        // With Waechter connected, the same entries are expected to run as global actions instead
        // of opening screens.
        Waechter w = Robolectric.setupService(Waechter.class);
        w.onServiceConnected();
        try {
            // The entry is clicked again, now with the service running, and the settings are
            // reopened at the top level for the standby entry.
            klick(h.menuePanel, "Restart / power off");
            menue(h);
            klick(h.menuePanel, "System");
            klick(h.menuePanel, "Screen off (standby)");
            // The service is expected to record the power dialog first and then the screen lock,
            // in the order of the clicks.
            assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG,
                    AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(w).getGlobalActionsPerformed());
            assertNull(h.menuePanel);
        } finally {
            // Destroying the service in finally runs even when an assertion above fails.
            w.onDestroy();
        }
    }

    static final String PACK = "org.example.iconpack";

    /** The colour of a tile's icon when it is a shape of one colour. */
    static int farbe(Drawable d) {
        // The icons of the test packs are one-colour GradientDrawables; any other drawable makes
        // this cast throw.
        return ((GradientDrawable) d).getColor().getDefaultColor();
    }

    @Test
    public void j35IconPaketGibtDenKachelnIhreSymbole() throws Exception {
        // The test pack maps one component to a blue shape drawable under the name "vlc".
        IconPaketApp.installieren(RuntimeEnvironment.getApplication(), PACK, "Blue Icons", new Object[][]{
                {"ComponentInfo{org.videolan.vlc/org.videolan.vlc.Start}", "vlc", 0xFF0000FF}});
        Haupt h = tv();
        menue(h, "Apps", "Icon pack", "Blue Icons");
        assertEquals(PACK, ep().getString("iconPaket", ""));
        // Pack icons load in the background, so the test waits until the app's sym is a
        // GradientDrawable before checking the tiles.
        bis(() -> h.apps.get("org.videolan.vlc").sym instanceof GradientDrawable);
        List<Kachel> ks = new ArrayList<>();
        HauptTest.kacheln(h.reihenBox, ks);
        int blau = 0;
        for (Kachel k : ks)
            if (String.valueOf(k.getTag()).endsWith("|org.videolan.vlc")) {
                // Every tile of the mapped package is expected to show the blue pack icon and no
                // banner.
                assertEquals(0xFF0000FF, farbe(k.symbol));
                assertNull(k.banner);
                blau++;
            } else if (k.daten instanceof Haupt.App) assertFalse(k.symbol instanceof GradientDrawable);
        assertTrue(blau > 0);
        assertTrue(text(h).contains("Blue Icons"));
    }

    static List<String> reihenNamen(Haupt h) {
        List<String> n = new ArrayList<>();
        for (Daten.Reihe r : h.daten.reihen) n.add(r.name);
        return n;
    }

    /** Opens Settings > Manage rows > Create new row: a prompt for the row's name. */
    static Haupt neueReihe() {
        // The row-name prompt opens with the on-screen keyboard, because no tastatur preference is
        // written.
        Haupt h = tv();
        menue(h, "Manage rows", "Create new row");
        return h;
    }

    @Test
    public void j42TastaturTippenUndBearbeiten() {
        ClipboardManager cb = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // The clipboard holds two lines, which the paste key is expected to insert with the line
        // break turned into a space.
        cb.setPrimaryClip(ClipData.newPlainText("", "Film\nAbend"));
        Haupt h = neueReihe();
        d("⇧ abc");
        tippen("Kino");
        d("?123");
        tippen("!");
        d("ABC", "◀");
        tippen("s");
        d("↶", "↷", "⌫", "▶", "⌫", "␣ Space", "📋 Paste", "␣ Space", "⇧ abc", "⬆ ABC");
        tippen("TV");
        assertNotNull(taste(dialog(), "⇪ LOCK"));
        d("Done");
        // The expected name contains neither the typed "s" nor the "!", which the two ⌫ presses
        // must have removed.
        assertTrue(reihenNamen(h).toString(), reihenNamen(h).contains("Kino Film Abend TV"));
    }

    @Test
    public void j42LeereAntwortUndSystemtastatur() {
        Haupt h = neueReihe();
        int n = h.daten.reihen.size();
        // Done on an empty prompt must create no row.
        d("Done");
        assertEquals(n, h.daten.reihen.size());
        m(h, "Create new row");
        d("📱 Phone");
        // "📱 Phone" switches to a plain text field with an OK button, which is filled here
        // directly.
        alle(dialog(), EditText.class, new ArrayList<>()).get(0).setText("Serien");
        d("OK");
        assertTrue(reihenNamen(h).contains("Serien"));
    }

    @Test
    public void j43SpracheingabeTipptDieErkanntenWorte() throws Exception {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName dienst = new ComponentName("org.example.sprache", "org.example.sprache.Dienst");
        // A registered recognition service makes on-device speech recognition look available.
        spm.addServiceIfNotPresent(dienst);
        spm.addIntentFilterForService(dienst, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        Haupt h = neueReihe();
        d("🎤 Voice");
        // Voice input is expected to ask for the microphone permission first.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(h).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission result is passed in by hand after granting, as the activity's callback
        // for the request.
        h.onRequestPermissionsResult(7302, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        warten();
        SpeechRecognizer er = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("Nachrichten")));
        shadowOf(er).triggerOnPartialResults(b);
        warten();
        // Partial results are expected to appear in the prompt, marked with 🎤, before the final
        // result.
        assertTrue(HauptTest.texte(dialog()).contains("🎤 Nachrichten"));
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("Nachrichten heute")));
        shadowOf(er).triggerOnResults(b);
        warten();
        d("Done");
        // The final result, not the partial one, is expected as the answer.
        assertTrue(reihenNamen(h).toString(), reihenNamen(h).contains("Nachrichten heute"));
    }

    @Test
    public void j38AssistentVomErstenStartBisZumEnde() {
        Haupt h = fernseher();
        // 700 ms of looper time are given before the wizard overlay, tagged "assistent:0", is
        // expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("assistent:0", h.overlay.getTag());
        klick(h.overlay, "Deutsch");
        assertEquals("de", ep().getString("sprache", ""));
        assertTrue(HauptTest.texte(h.overlay).contains("Design wählen"));
        klick(h.overlay, "GLX Neon");
        // The design choice in the wizard opens in the menu panel, so m clicks the design there.
        m(h, "Ozean");
        assertEquals("ozean", ep().getString("design", ""));
        assertEquals("assistent:1", h.overlay.getTag());
        klick(h.overlay, "Weiter");
        assertEquals("assistent:2", h.overlay.getTag());
        klick(h.overlay, "Weiter");
        assertEquals("assistent:3", h.overlay.getTag());
        klick(h.overlay, "Bedienungshilfe öffnen");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, gestartet().getAction());
        klick(h.overlay, "Später");
        assertEquals("assistent:4", h.overlay.getTag());
        // The set-up flag is expected to stay false until the last step is confirmed.
        assertFalse(ep().getBoolean("eingerichtet", false));
        klick(h.overlay, "Los geht's");
        assertTrue(ep().getBoolean("eingerichtet", false));
        assertNull(h.overlay);
        // Finishing is expected to close the overlay and build the rows.
        assertFalse(h.reihenBox.getChildCount() == 0);
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void pinNurVierBisAchtZiffernUndGesalzenGehasht() {
        // The system keyboard gives a plain text field, so each PIN can be set at once with
        // setText.
        ep().edit().putString("tastatur", "system").commit();
        Haupt h = tv();
        menue(h, "Parental lock");
        // "12ab" has letters, "123" is too short and "123456789" too long, so only "12345678" is
        // expected to be stored.
        for (String pin : new String[]{"12ab", "123", "123456789", "12345678"}) {
            m(h, "PIN");
            alle(dialog(), EditText.class, new ArrayList<>()).get(0).setText(pin);
            d("OK");
        }
        String sha = Haupt.sha("12345678");
        assertEquals(sha, ep().getString("pin", ""));
        // The stored value is 64 lowercase hex digits.
        assertTrue(sha.matches("[0-9a-f]{64}"));
        // Changing the last digit of the PIN must change the hash.
        assertFalse(sha.equals(Haupt.sha("12345679")));
        // The hash must also differ from this fixed hex value.
        assertFalse(sha.equals("ef797c8118f02dfb649607dd5d3f8c7623048c9c063d532cc95c5ed7a898a64f"));
    }

    @Test
    public void menueGehtEbeneFuerEbeneZurueck() {
        Haupt h = tv();
        menue(h, "Appearance", "Design");
        // Appearance > Design is the third level, so stapel holds 3.
        assertEquals(3, h.stapel.size());
        h.onBackPressed();
        warten();
        assertEquals(2, h.stapel.size());
        // Going back is expected to set menueFokus to the index of the entry that was opened: 0 at
        // the Appearance level, 1 at the top level.
        assertEquals(0, h.menueFokus);
        assertTrue(text(h).contains("Keyboard"));
        h.onBackPressed();
        warten();
        assertEquals(1, h.menueFokus);
        // At the top level the focused row is expected to be the Appearance entry, whose text
        // starts with its title and a line break.
        assertTrue(HauptTest.texte(h.wurzel.findFocus()).startsWith("Appearance\n"));
        h.onBackPressed();
        warten();
        assertNull(h.menuePanel);
        assertTrue(h.stapel.isEmpty());
    }

    /** Presses the keys of the remote (or a keyboard) in the open dialog. */
    static void dialogTasten(int... codes) {
        Dialog d = ShadowDialog.getLatestDialog();
        for (int code : codes) {
            // Keys go straight to the latest dialog, not through the activity window.
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            warten();
        }
    }

    @Test
    public void zifferntastaturVerdecktZeigtUndFolgtDemSteuerkreuz() {
        Haupt h = tv();
        menue(h, "Parental lock", "PIN");
        // A PIN prompt is expected to show a number pad: no letter key and no voice key.
        assertNull(taste(dialog(), "q"));
        assertNull(taste(dialog(), "🎤 Voice"));
        tippen("12");
        // Digits are expected to appear masked, one • each, until "👁 Show" is pressed.
        assertTrue(HauptTest.texte(dialog()).contains("••"));
        d("👁 Show");
        assertTrue(HauptTest.texte(dialog()).contains("12"));
        assertNotNull(taste(dialog(), "🙈 Hide"));
        // The hardware key 5 is typed and removed again by DEL, leaving "12"; the three D-pad
        // moves, each followed by CENTER, must then add "2" and "1" and confirm, because "1221"
        // ends up stored.
        dialogTasten(KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Haupt.sha("1221"), ep().getString("pin", ""));
    }

    /** Lightest and darkest grey (0-255) of the picture's middle third. */
    static int[] toene(Bitmap b) {
        // hd[0] collects the lightest grey and starts at 0; hd[1] collects the darkest and starts
        // at 255.
        int[] hd = {0, 255};
        for (int x = b.getWidth() / 3; x < b.getWidth() * 2 / 3; x++)
            for (int y = b.getHeight() / 3; y < b.getHeight() * 2 / 3; y++) {
                // Grey is the plain average of red, green and blue, with alpha ignored.
                int p = b.getPixel(x, y), g = (((p >> 16) & 0xFF) + ((p >> 8) & 0xFF) + (p & 0xFF)) / 3;
                hd[0] = Math.max(hd[0], g);
                hd[1] = Math.min(hd[1], g);
            }
        return hd;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void symbolMischtFarbenUndFaerbtJeNachStil() {
        // At f = 0.5 each channel is round(0 + 255 × 0.5) = 128 = 0x80, giving 0xFF808080.
        assertEquals(0xFF808080, Symbol.mischen(0xFF000000, 0xFFFFFFFF, 0.5f));
        // Alpha is mixed like the colour channels: 0x00 towards 0xFF at one half gives 0x80.
        assertEquals(0x80000000, Symbol.mischen(0x00000000, 0xFF000000, 0.5f));
        // f is clamped to 0..1: 2 gives b unchanged and -1 gives a unchanged.
        assertEquals(0xFF123456, Symbol.mischen(0xFF000000, 0xFF123456, 2f));
        assertEquals(0xFF000000, Symbol.mischen(0xFF000000, 0xFF123456, -1f));
        // For 0xFF18C8FF the sum is 24 × 299 + 200 × 587 + 255 × 114 = 153646, above 140000, so it
        // counts as light.
        assertTrue(Symbol.hell(0xFFFFFFFF) && Symbol.hell(0xFF18C8FF));
        // Mid grey gives 128 × 1000 = 128000, below 140000, so it counts as dark.
        assertFalse(Symbol.hell(0xFF0C1624) || Symbol.hell(0xFF808080));
        Haupt h = tv();
        assertEquals(13, Symbol.STIL);
        // Style 13 is not below 12, so eigeneFarben is false and h.sym gives the symbol h.d.akzent
        // instead of the red asked for.
        assertEquals(h.d.akzent, h.sym("⚙", 0xFFFF0000).farbe);
        ep().edit().putInt("symbolSet", 1).commit();
        // Style 1 is below 12, so symbols made after the settings are applied keep their own
        // colour.
        h.einstellungenUebernehmen();
        Symbol s = h.sym("⚙", 0xFFFF0000);
        assertEquals(0xFFFF0000, s.farbe);
        assertEquals(1, s.stil);
        Symbol.CACHE.clear();
        s.setBounds(0, 0, 40, 40);
        s.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        // The cache key joins glyph, colour, style, size and font, so a second draw at the same
        // bounds reuses the bitmap.
        s.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        assertEquals(1, Symbol.CACHE.size());
        s.stil = 14;
        s.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        // A new style makes a new key, and with it a second cache entry.
        assertEquals(2, Symbol.CACHE.size());
        // on a dark plate the glyph turns white and keeps its detail; a one-colour glyph takes the colour whole
        Symbol kalender = new Symbol("📅", 0xFF0C1624, null);
        kalender.stil = 1;
        // With a dark plate, hell fails, so the target colour is white and licht holds; each
        // channel becomes 0.7 × luminance + 76.5, so white parts reach 255 while darker detail
        // stays below.
        int[] hd = toene(kalender.malen(96, 96));
        assertTrue(hd[0] + " " + hd[1], hd[0] == 255 && hd[1] < 160);
        Symbol zahnrad = new Symbol("⚙", 0xFF18C8FF, null);
        zahnrad.stil = 13;
        // Style 13 uses the symbol's own colour as the target: for channel value k a white pixel
        // maps to 0.7 × k + 0.3 × k = k, so red 24, green 200 and blue 255 come out as exactly
        // 0xFF18C8FF.
        Bitmap z = zahnrad.malen(96, 96);
        boolean ganz = false;
        for (int i = 0; i < 96 * 96; i++) ganz |= z.getPixel(i % 96, i / 96) == 0xFF18C8FF;
        assertTrue(ganz);
    }

    /** Where einpassen drew the picture: Robolectric's record of the drawing. */
    static String gezeichnet(Bitmap b) {
        // Robolectric's legacy graphics records drawing calls as text, so this returns where and
        // how large the picture was drawn.
        return shadowOf(b).getDescription();
    }

    @Test
    public void hintergrundVorlagenUndEinpassen() throws Exception {
        File dir = Files.createTempDirectory("hg").toFile();
        // A template is expected to be 1920 px wide and to be saved in dir under a name with its
        // number and the design id.
        Bitmap v = Hintergrund.vorlage(dir, 0, Design.finde("wald"));
        assertEquals(1920, v.getWidth());
        assertTrue(new File(dir, "hg-0-wald.jpg").isFile());
        Hintergrund.vorlage(dir, 3, Design.finde("wald"));
        // Template 3 is expected to be saved without a design id in its name.
        assertTrue(new File(dir, "hg-3.jpg").isFile());
        assertEquals(Hintergrund.NAMEN_DE.length, Hintergrund.NAMEN_EN.length);
        Bitmap q = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A 2400 x 1080 target is expected to come back capped at 1920 wide with the same shape:
        // 1920 × 1080 / 2400 = 864.
        Bitmap b = Hintergrund.einpassen(q, 2400, 1080, 2);
        assertEquals(1920, b.getWidth());
        assertEquals(864, b.getHeight());
        // Fill at 150 %: the scale is max(960 / 400, 540 / 300) = 2.4, times 1.5 = 3.6, so 400 x
        // 300 becomes 1440 x 1080.
        assertTrue(gezeichnet(Hintergrund.einpassen(q, 960, 540, 1, 1, 150))
                .contains("at (0.0,0.0) with height=1080.0 and width=1440.0"));
        // With 8 in place of 1 the same picture is expected to shift by the whole overhang: 960 -
        // 1440 = -480 and 540 - 1080 = -540.
        assertTrue(gezeichnet(Hintergrund.einpassen(q, 960, 540, 1, 8, 150))
                .contains("at (-480.0,-540.0) with height=1080.0 and width=1440.0"));
        // Mode 0 fits the height: 540 / 300 = 1.8 gives 720 x 540, centred at (960 - 720) / 2 =
        // 120.
        assertTrue(gezeichnet(Hintergrund.einpassen(q, 960, 540, 0))
                .contains("at (120.0,0.0) with height=540.0 and width=720.0"));
        // Blurring is expected to shrink a 4000 x 3000 picture to 480 x 360, keeping its 4:3
        // shape.
        Bitmap w = Hintergrund.weich(Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888), 1);
        assertEquals(480, w.getWidth());
        assertEquals(360, w.getHeight());
        // Strength 0 is expected to return the same bitmap object, with no copy made.
        assertTrue(Hintergrund.weich(q, 0) == q);
        int[] von = {0, 0, 0xFF030303, 0, 0}, nach = new int[5];
        Hintergrund.kasten(von, nach, 5, 1, 1);
        // With a window of three, each of positions 1 to 3 averages one pixel 0xFF030303 with two
        // zeros: alpha 255 / 3 = 85 = 0x55 and each colour 3 / 3 = 1.
        assertEquals(List.of(0, 0x55010101, 0x55010101, 0x55010101, 0),
                List.of(nach[0], nach[1], nach[2], nach[3], nach[4]));
    }

    @Test
    public void ohneMikrofonRechtTipptDieSprachApp() {
        Haupt h = neueReihe();
        d("🎤 Voice");
        // A denied permission result (-1) is expected to start the system speech-recognition
        // activity instead.
        h.onRequestPermissionsResult(7302, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        warten();
        Intent i = shadowOf(h).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, i.getAction());
        // The recognised words come back through the activity result, as the first entry of
        // EXTRA_RESULTS.
        shadowOf(h).receiveResult(i, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("Krimi"))));
        warten();
        d("Done");
        assertTrue(reihenNamen(h).contains("Krimi"));
    }

    @Test
    public void iconPaketLiestAppfilterNachKomponenteDannPaket() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Four appfilter entries: two components of one package, an entry with a bare package
        // name, and a component whose drawable is null.
        IconPaketApp.installieren(c, PACK, "Blue Icons", new Object[][]{
                {"ComponentInfo{org.videolan.vlc/org.videolan.vlc.Start}", "vlc", 0xFF0000FF},
                {"ComponentInfo{org.videolan.vlc/org.videolan.vlc.Mehr}", "vlc2", 0xFFFF0000},
                {"org.example.rechner", "rechner", 0xFF00FF00},
                {"ComponentInfo{org.example.browser/org.example.browser.Start}", "fehlt", null}});
        assertEquals("Blue Icons", IconPaket.installierte(c).get(PACK));
        IconPaket p = new IconPaket(PACK);
        assertTrue(p.laden(c));
        // An exact component match is expected to win: the second component gets red.
        assertEquals(0xFFFF0000, farbe(p.symbol("org.videolan.vlc/org.videolan.vlc.Mehr", "org.videolan.vlc")));
        // An unlisted component of a listed package is expected to fall back to that package's
        // first entry, blue.
        assertEquals(0xFF0000FF, farbe(p.symbol("org.videolan.vlc/org.videolan.vlc.Neu", "org.videolan.vlc")));
        // A bare package name is expected to match nothing, and the null drawable to give no icon
        // either.
        assertNull(p.symbol("org.example.rechner/org.example.rechner.Start", "org.example.rechner"));
        assertNull(p.symbol("org.example.browser/org.example.browser.Start", "org.example.browser"));
        Geraet.appsInstallieren(c);
        // An installed app that is not an icon pack must fail to load as one.
        assertFalse(new IconPaket("org.videolan.vlc").laden(c));
    }
}
