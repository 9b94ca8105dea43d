package de.velvitia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.res.Configuration;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class EinstellungenTest {

    static SharedPreferences ep() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("einstellungen", 0);
    }

    /** Starts Haupt as set up before (no wizard). */
    static Haupt tv() {
        ep().edit().putBoolean("eingerichtet", true).commit();
        return fernseher();
    }

    /** Starts Haupt on a TV: the device reports the television UI mode. */
    static Haupt fernseher() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        return HauptTest.starten();
    }

    static void warten() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The view below root whose text or content description contains s. */
    static View finde(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return v;
        if (v.getContentDescription() != null && v.getContentDescription().toString().equals(s)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = finde(((ViewGroup) v).getChildAt(i), s);
                if (r != null) return r;
            }
        return null;
    }

    /** Clicks the entry labelled s (exactly, else containing s) below root: its clickable row. */
    static void klick(View root, String s) {
        View v = taste(root, s) != null ? taste(root, s) : finde(root, s);
        assertNotNull(s + " in " + HauptTest.texte(root), v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        warten();
    }

    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : d.getWindow().getDecorView();
    }

    /** Types s on the on-screen keyboard, one key per character. */
    static void tippen(String s) {
        for (char c : s.toCharArray()) {
            View k = taste(dialog(), String.valueOf(c));
            assertNotNull("key " + c, k);
            k.performClick();
        }
        warten();
    }

    /** The key whose label is exactly s. */
    static View taste(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = taste(((ViewGroup) v).getChildAt(i), s);
                if (r != null) return r;
            }
        return null;
    }

    static void menue(Haupt h) {
        klick(h.wurzel, "GLX Launcher settings");
    }

    @Test
    public void j30MenueEbenenUndZurueck() {
        Haupt h = tv();
        menue(h);
        assertTrue(HauptTest.texte(h.menuePanel).contains("Size & screen edge"));
        klick(h.menuePanel, "Size & screen edge");
        assertEquals(2, h.stapel.size());
        assertTrue(HauptTest.texte(h.menuePanel).contains("App size"));
        klick(h.menuePanel, "Back");
        assertEquals(1, h.stapel.size());
        h.onBackPressed();
        warten();
        assertNull(h.menuePanel);
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Types s on the keyboard of the open prompt and presses Done. */
    static void antworten(String s) {
        tippen(s);
        klick(dialog(), "Done");
    }

    @Test
    public void j36PinSetzenAendernEntfernen() {
        Haupt h = tv();
        menue(h);
        klick(h.menuePanel, "Parental lock");
        klick(h.menuePanel, "PIN");
        antworten("12");
        assertEquals("", ep().getString("pin", ""));
        klick(h.menuePanel, "PIN");
        antworten("1234");
        assertEquals(Haupt.sha("1234"), ep().getString("pin", ""));
        assertTrue(HauptTest.texte(h.menuePanel).contains("Set"));
        klick(h.menuePanel, "PIN");
        antworten("9999");
        assertEquals("Wrong PIN.", toast());
        assertEquals(2, h.stapel.size());
        klick(h.menuePanel, "PIN");
        antworten("1234");
        klick(h.menuePanel, "Change PIN");
        antworten("55555");
        assertEquals(Haupt.sha("55555"), ep().getString("pin", ""));
        klick(h.menuePanel, "PIN");
        antworten("55555");
        klick(h.menuePanel, "Remove PIN");
        assertFalse(ep().contains("pin"));
        assertTrue(HauptTest.texte(h.menuePanel).contains("None"));
    }

    @Test
    public void j30EinstellungenMitPinGeschuetzt() {
        ep().edit().putString("pin", Haupt.sha("2468")).commit();
        Haupt h = tv();
        menue(h);
        klick(h.menuePanel, "Parental lock");
        klick(h.menuePanel, "Protect settings with PIN");
        assertTrue(ep().getBoolean("einstSperre", false));
        h.menueSchliessen();
        warten();
        menue(h);
        assertNull(h.menuePanel);
        antworten("1111");
        assertNull(h.menuePanel);
        menue(h);
        antworten("2468");
        assertTrue(HauptTest.texte(h.menuePanel).contains("Parental lock"));
    }

    @Test
    public void j31GroesseUndBildrand() {
        Haupt h = tv();
        int breite = vlc(h).getLayoutParams().width;
        menue(h);
        klick(h.menuePanel, "Size & screen edge");
        klick(h.menuePanel, "App size");
        klick(h.menuePanel, "120 %");
        assertEquals(120, ep().getInt("appGroesse0", 100));
        assertEquals(breite * 1.2, vlc(h).getLayoutParams().width, 2);
        assertTrue(HauptTest.texte(h.menuePanel).contains("120 %"));
        klick(h.menuePanel, "TV screen edge");
        assertNull(h.menuePanel);
        assertNotNull(h.randAnsicht);
        taste(h, KeyEvent.KEYCODE_DPAD_RIGHT);
        taste(h, KeyEvent.KEYCODE_DPAD_RIGHT);
        taste(h, KeyEvent.KEYCODE_DPAD_DOWN);
        taste(h, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(5, ep().getInt("rand", 4));
        assertNull(h.randAnsicht);
        assertEquals(48, h.randX());
        assertTrue(HauptTest.texte(h.menuePanel).contains("App size"));
        klick(h.menuePanel, "TV screen edge");
        taste(h, KeyEvent.KEYCODE_DPAD_LEFT);
        taste(h, KeyEvent.KEYCODE_BACK);
        assertEquals(5, ep().getInt("rand", 4));
    }

    /** The VLC tile of the first row that shows it. */
    static Kachel vlc(Haupt h) {
        List<Kachel> ks = new ArrayList<>();
        HauptTest.kacheln(h.reihenBox, ks);
        for (Kachel k : ks) if (String.valueOf(k.getTag()).endsWith("|org.videolan.vlc")) return k;
        throw new AssertionError("no VLC tile");
    }

    static void taste(Haupt h, int code) {
        h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        warten();
    }

    /** All views of class k below v. */
    static <T> List<T> alle(View v, Class<T> k, List<T> aus) {
        if (k.isInstance(v)) aus.add(k.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) alle(((ViewGroup) v).getChildAt(i), k, aus);
        return aus;
    }

    @Test
    public void j32AussehenDesignSymboleRahmenGlow() {
        Haupt h = tv();
        menue(h);
        klick(h.menuePanel, "Appearance");
        klick(h.menuePanel, "Design");
        klick(h.menuePanel, "Colours");
        View wald = finde(h.menuePanel, "Forest");
        ImageView vorschau = alle((View) wald.getParent(), ImageView.class, new ArrayList<>()).get(0);
        vorschau.getDrawable().draw(new Canvas(Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888)));
        klick(h.menuePanel, "Forest");
        assertEquals("wald", ep().getString("design", ""));
        assertEquals("wald", h.d.id);
        klick(h.menuePanel, "Icons");
        assertEquals("seite:symbole", h.overlay.getTag());
        Set<Integer> stile = new HashSet<>();
        for (ImageView iv : alle(h.overlay, ImageView.class, new ArrayList<>()))
            if (iv.getDrawable() instanceof Symbol) {
                Symbol sy = (Symbol) iv.getDrawable();
                sy.setBounds(0, 0, 52, 52);
                sy.draw(new Canvas(Bitmap.createBitmap(52, 52, Bitmap.Config.ARGB_8888)));
                stile.add(sy.stil);
            }
        assertEquals(15, stile.size());
        klick(h.overlay, "Outline");
        assertEquals(14, ep().getInt("symbolSet", 0));
        assertEquals(14, Symbol.STIL);
        klick(h.menuePanel, "Frame when selected");
        klick(h.menuePanel, "Gold");
        assertEquals(1, Kachel.RAHMEN);
        klick(h.menuePanel, "Back");
        klick(h.menuePanel, "Circuit traces with pulses");
        assertFalse(Kachel.GLUEH);
        assertNotNull(vlc(h).banner);
        klick(h.menuePanel, "Show app banners");
        assertFalse(ep().getBoolean("banner", true));
        assertNull(vlc(h).banner);
    }

    /** Waits until the background worker has set a new background picture. */
    static Bitmap neuesHg(Haupt h, Bitmap alt) {
        bis(() -> h.hgGrund != null && h.hgGrund != alt);
        return h.hgGrund;
    }

    /** Waits for the background worker until ok holds. */
    static void bis(BooleanSupplier ok) {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        assertTrue(ok.getAsBoolean());
    }

    /** Puts n copies of a JPEG into the folder Pictures/name of the device's storage. */
    static void fotos(String name, int n) throws Exception {
        File o = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
        o.mkdirs();
        for (int i = 0; i < n; i++)
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("hg/02.jpg")) {
                Files.copy(in, new File(o, "foto" + i + ".jpg").toPath());
            }
    }

    @Test
    public void j33HintergrundGalerieVorlagenOrdner() throws Exception {
        fotos("Urlaub", 2);
        Bilder.einrichten(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Haupt h = tv();
        Bitmap hg = neuesHg(h, null);
        menue(h);
        klick(h.menuePanel, "Background");
        klick(h.menuePanel, "GLX pictures");
        assertEquals("seite:hgwahl", h.overlay.getTag());
        List<View> kacheln = new ArrayList<>();
        for (FrameLayout f : alle(h.overlay, FrameLayout.class, new ArrayList<>()))
            if (f.isClickable() && f.getChildAt(0) instanceof ImageView) kacheln.add(f);
        assertEquals(5, kacheln.size());
        for (View k : kacheln) {
            ImageView bild = (ImageView) ((FrameLayout) k).getChildAt(0);
            bis(() -> bild.getDrawable() != null);
        }
        kacheln.get(2).performClick();
        warten();
        assertEquals("glx:1", ep().getString("hintergrund", ""));
        hg = neuesHg(h, hg);
        klick(h.menuePanel, "Simple template");
        klick(h.menuePanel, "Aurora");
        assertEquals("vorlage:2", ep().getString("hintergrund", ""));
        hg = neuesHg(h, hg);
        assertEquals(960, hg.getWidth());
        assertEquals(540, hg.getHeight());
        klick(h.menuePanel, "Change picture every");
        klick(h.menuePanel, "10 minutes");
        assertEquals(10, ep().getInt("hgMinuten", 5));
        klick(h.menuePanel, "Blur");
        klick(h.menuePanel, "Strong");
        assertEquals(2, ep().getInt("weich", 0));
        klick(h.menuePanel, "Back");
        klick(h.menuePanel, "Fit picture");
        klick(h.menuePanel, "Section (fill screen)");
        assertEquals(1, ep().getInt("hgPassen", 0));
        assertTrue(HauptTest.texte(h.menuePanel).contains("Zoom"));
        klick(h.menuePanel, "Pictures from a folder, changing");
        klick(h.menuePanel, "Urlaub  (2)");
        String art = ep().getString("hintergrund", "");
        assertTrue(art, art.startsWith("ordner:"));
        assertEquals("Urlaub", ep().getString("hgOrdnerName", ""));
        assertNotNull(h.ordnerBild(art.substring(7)));
        hg = neuesHg(h, hg);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        neuesHg(h, hg);
    }

    @Test
    public void j45SpracheWechseltDieMenues() {
        Haupt h = tv();
        menue(h);
        klick(h.menuePanel, "Language");
        klick(h.menuePanel, "Deutsch");
        assertEquals("de", ep().getString("sprache", ""));
        String t = HauptTest.texte(h.menuePanel);
        assertTrue(t, t.contains("GLX Launcher Einstellungen") && t.contains("Größe & Bildrand"));
        klick(h.menuePanel, "Sprache");
        klick(h.menuePanel, "Automatisch");
        assertEquals("auto", ep().getString("sprache", ""));
        assertTrue(HauptTest.texte(h.menuePanel).contains("Size & screen edge"));
    }

    @Test
    public void j46HilfeUndVersion() {
        Haupt h = tv();
        menue(h);
        klick(h.menuePanel, "Help & info");
        klick(h.menuePanel, "Where is what?");
        assertTrue(HauptTest.texte(dialog()).contains("Settings open on the right, Back goes up one level."));
        klick(dialog(), "OK");
        klick(h.menuePanel, "Version");
        assertTrue(HauptTest.texte(dialog()).contains("GLX Launcher " + Haupt.VERSION));
    }

    static Intent gestartet() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void j39SystemMenue() {
        Haupt h = tv();
        menue(h);
        klick(h.menuePanel, "System");
        klick(h.menuePanel, "Screen off (standby)");
        assertTrue(toast().contains("Catch Home button"));
        klick(h.menuePanel, "Restart / power off");
        klick(dialog(), "Open");
        assertEquals("com.android.tv.settings.system.SystemActivity", gestartet().getComponent().getClassName());
        klick(h.menuePanel, "Android settings");
        assertEquals(Settings.ACTION_SETTINGS, gestartet().getAction());
        Waechter w = Robolectric.setupService(Waechter.class);
        w.onServiceConnected();
        try {
            klick(h.menuePanel, "Restart / power off");
            menue(h);
            klick(h.menuePanel, "System");
            klick(h.menuePanel, "Screen off (standby)");
            assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG,
                    AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(w).getGlobalActionsPerformed());
            assertNull(h.menuePanel);
        } finally {
            w.onDestroy();
        }
    }

    static final String PACK = "org.example.iconpack";

    /** The colour of a tile's icon when it is a shape of one colour. */
    static int farbe(Drawable d) {
        return ((GradientDrawable) d).getColor().getDefaultColor();
    }

    @Test
    public void j35IconPaketGibtDenKachelnIhreSymbole() throws Exception {
        IconPaketApp.installieren(RuntimeEnvironment.getApplication(), PACK, "Blue Icons", new Object[][]{
                {"ComponentInfo{org.videolan.vlc/org.videolan.vlc.Start}", "vlc", 0xFF0000FF}});
        Haupt h = tv();
        menue(h);
        klick(h.menuePanel, "Apps");
        klick(h.menuePanel, "Icon pack");
        klick(h.menuePanel, "Blue Icons");
        assertEquals(PACK, ep().getString("iconPaket", ""));
        bis(() -> h.apps.get("org.videolan.vlc").sym instanceof GradientDrawable);
        List<Kachel> ks = new ArrayList<>();
        HauptTest.kacheln(h.reihenBox, ks);
        int blau = 0;
        for (Kachel k : ks)
            if (String.valueOf(k.getTag()).endsWith("|org.videolan.vlc")) {
                assertEquals(0xFF0000FF, farbe(k.symbol));
                assertNull(k.banner);
                blau++;
            } else if (k.daten instanceof Haupt.App) assertFalse(k.symbol instanceof GradientDrawable);
        assertTrue(blau > 0);
        assertTrue(HauptTest.texte(h.menuePanel).contains("Blue Icons"));
    }

    static List<String> reihenNamen(Haupt h) {
        List<String> n = new ArrayList<>();
        for (Daten.Reihe r : h.daten.reihen) n.add(r.name);
        return n;
    }

    /** Opens Settings > Manage rows > Create new row: a prompt for the row's name. */
    static Haupt neueReihe() {
        Haupt h = tv();
        menue(h);
        klick(h.menuePanel, "Manage rows");
        klick(h.menuePanel, "Create new row");
        return h;
    }

    @Test
    public void j42TastaturTippenUndBearbeiten() {
        ClipboardManager cb = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        cb.setPrimaryClip(ClipData.newPlainText("", "Film\nAbend"));
        Haupt h = neueReihe();
        klick(dialog(), "\u21E7 abc");
        tippen("Kino");
        klick(dialog(), "?123");
        tippen("!");
        klick(dialog(), "ABC");
        klick(dialog(), "\u25C0");
        tippen("s");
        klick(dialog(), "\u21B6");
        klick(dialog(), "\u21B7");
        klick(dialog(), "\u232B");
        klick(dialog(), "\u25B6");
        klick(dialog(), "\u232B");
        klick(dialog(), "\u2423 Space");
        klick(dialog(), "\uD83D\uDCCB Paste");
        klick(dialog(), "\u2423 Space");
        klick(dialog(), "\u21E7 abc");
        klick(dialog(), "\u2B06 ABC");
        tippen("TV");
        assertNotNull(taste(dialog(), "\u21EA LOCK"));
        klick(dialog(), "Done");
        assertTrue(reihenNamen(h).toString(), reihenNamen(h).contains("Kino Film Abend TV"));
    }

    @Test
    public void j42LeereAntwortUndSystemtastatur() {
        Haupt h = neueReihe();
        int n = h.daten.reihen.size();
        klick(dialog(), "Done");
        assertEquals(n, h.daten.reihen.size());
        klick(h.menuePanel, "Create new row");
        klick(dialog(), "\uD83D\uDCF1 Phone");
        ((EditText) alle(dialog(), EditText.class, new ArrayList<>()).get(0)).setText("Serien");
        klick(dialog(), "OK");
        assertTrue(reihenNamen(h).contains("Serien"));
    }

    @Test
    public void j43SpracheingabeTipptDieErkanntenWorte() {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName dienst = new ComponentName("org.example.sprache", "org.example.sprache.Dienst");
        spm.addServiceIfNotPresent(dienst);
        try {
            spm.addIntentFilterForService(dienst, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Haupt h = neueReihe();
        klick(dialog(), "\uD83C\uDFA4 Voice");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(h).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        h.onRequestPermissionsResult(7302, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        warten();
        SpeechRecognizer er = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("Nachrichten")));
        shadowOf(er).triggerOnPartialResults(b);
        warten();
        assertTrue(HauptTest.texte(dialog()).contains("\uD83C\uDFA4 Nachrichten"));
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("Nachrichten heute")));
        shadowOf(er).triggerOnResults(b);
        warten();
        klick(dialog(), "Done");
        assertTrue(reihenNamen(h).toString(), reihenNamen(h).contains("Nachrichten heute"));
    }

    @Test
    public void j38AssistentVomErstenStartBisZumEnde() {
        Haupt h = fernseher();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("assistent:0", h.overlay.getTag());
        klick(h.overlay, "Deutsch");
        assertEquals("de", ep().getString("sprache", ""));
        assertTrue(HauptTest.texte(h.overlay).contains("Design wählen"));
        klick(h.overlay, "GLX Neon");
        klick(h.menuePanel, "Ozean");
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
        assertFalse(ep().getBoolean("eingerichtet", false));
        klick(h.overlay, "Los geht's");
        assertTrue(ep().getBoolean("eingerichtet", false));
        assertNull(h.overlay);
        assertFalse(h.reihenBox.getChildCount() == 0);
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void pinNurVierBisAchtZiffernUndGesalzenGehasht() {
        ep().edit().putString("tastatur", "system").commit();
        Haupt h = tv();
        menue(h);
        klick(h.menuePanel, "Parental lock");
        for (String pin : new String[]{"12ab", "123", "123456789", "12345678"}) {
            klick(h.menuePanel, "PIN");
            ((EditText) alle(dialog(), EditText.class, new ArrayList<>()).get(0)).setText(pin);
            klick(dialog(), "OK");
        }
        String sha = Haupt.sha("12345678");
        assertEquals(sha, ep().getString("pin", ""));
        assertTrue(sha.matches("[0-9a-f]{64}"));
        assertFalse(sha.equals(Haupt.sha("12345679")));
        assertFalse(sha.equals("ef797c8118f02dfb649607dd5d3f8c7623048c9c063d532cc95c5ed7a898a64f"));
    }

    @Test
    public void menueGehtEbeneFuerEbeneZurueck() {
        Haupt h = tv();
        menue(h);
        klick(h.menuePanel, "Appearance");
        klick(h.menuePanel, "Design");
        assertEquals(3, h.stapel.size());
        h.onBackPressed();
        warten();
        assertEquals(2, h.stapel.size());
        assertEquals(0, h.menueFokus);
        assertTrue(HauptTest.texte(h.menuePanel).contains("Keyboard"));
        h.onBackPressed();
        warten();
        assertEquals(1, h.menueFokus);
        assertTrue(HauptTest.texte(h.wurzel.findFocus()).startsWith("Appearance\n"));
        h.onBackPressed();
        warten();
        assertNull(h.menuePanel);
        assertTrue(h.stapel.isEmpty());
    }

    static void dialogTaste(int code) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        warten();
    }

    @Test
    public void zifferntastaturVerdecktZeigtUndFolgtDemSteuerkreuz() {
        Haupt h = tv();
        menue(h);
        klick(h.menuePanel, "Parental lock");
        klick(h.menuePanel, "PIN");
        assertNull(taste(dialog(), "q"));
        assertNull(taste(dialog(), "\uD83C\uDFA4 Voice"));
        tippen("12");
        assertTrue(HauptTest.texte(dialog()).contains("\u2022\u2022"));
        klick(dialog(), "\uD83D\uDC41 Show");
        assertTrue(HauptTest.texte(dialog()).contains("12"));
        assertNotNull(taste(dialog(), "\uD83D\uDE48 Hide"));
        dialogTaste(KeyEvent.KEYCODE_5);
        dialogTaste(KeyEvent.KEYCODE_DEL);
        dialogTaste(KeyEvent.KEYCODE_DPAD_DOWN);
        dialogTaste(KeyEvent.KEYCODE_DPAD_CENTER);
        dialogTaste(KeyEvent.KEYCODE_DPAD_LEFT);
        dialogTaste(KeyEvent.KEYCODE_DPAD_CENTER);
        dialogTaste(KeyEvent.KEYCODE_DPAD_DOWN);
        dialogTaste(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Haupt.sha("1221"), ep().getString("pin", ""));
    }

    @Test
    public void symbolMischtFarbenUndFaerbtJeNachStil() {
        assertEquals(0xFF808080, Symbol.mischen(0xFF000000, 0xFFFFFFFF, 0.5f));
        assertEquals(0x80000000, Symbol.mischen(0x00000000, 0xFF000000, 0.5f));
        assertEquals(0xFF123456, Symbol.mischen(0xFF000000, 0xFF123456, 2f));
        assertEquals(0xFF000000, Symbol.mischen(0xFF000000, 0xFF123456, -1f));
        assertTrue(Symbol.hell(0xFFFFFFFF) && Symbol.hell(0xFF18C8FF));
        assertFalse(Symbol.hell(0xFF0C1624) || Symbol.hell(0xFF808080));
        Haupt h = tv();
        assertEquals(13, Symbol.STIL);
        assertEquals(h.d.akzent, h.sym("\u2699", 0xFFFF0000).farbe);
        ep().edit().putInt("symbolSet", 1).commit();
        h.einstellungenUebernehmen();
        Symbol s = h.sym("\u2699", 0xFFFF0000);
        assertEquals(0xFFFF0000, s.farbe);
        assertEquals(1, s.stil);
        Symbol.CACHE.clear();
        s.setBounds(0, 0, 40, 40);
        s.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        s.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        assertEquals(1, Symbol.CACHE.size());
        s.stil = 14;
        s.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        assertEquals(2, Symbol.CACHE.size());
    }

    /** Where einpassen drew the picture: Robolectric's record of the drawing. */
    static String gezeichnet(Bitmap b) {
        return shadowOf(b).getDescription();
    }

    @Test
    public void hintergrundVorlagenUndEinpassen() throws Exception {
        File dir = Files.createTempDirectory("hg").toFile();
        Bitmap v = Hintergrund.vorlage(dir, 0, Design.finde("wald"));
        assertEquals(1920, v.getWidth());
        assertTrue(new File(dir, "hg-0-wald.jpg").isFile());
        Hintergrund.vorlage(dir, 3, Design.finde("wald"));
        assertTrue(new File(dir, "hg-3.jpg").isFile());
        assertEquals(Hintergrund.NAMEN_DE.length, Hintergrund.NAMEN_EN.length);
        Bitmap q = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Bitmap b = Hintergrund.einpassen(q, 2400, 1080, 2);
        assertEquals(1920, b.getWidth());
        assertEquals(864, b.getHeight());
        assertTrue(gezeichnet(Hintergrund.einpassen(q, 960, 540, 1, 1, 150))
                .contains("at (0.0,0.0) with height=1080.0 and width=1440.0"));
        assertTrue(gezeichnet(Hintergrund.einpassen(q, 960, 540, 1, 8, 150))
                .contains("at (-480.0,-540.0) with height=1080.0 and width=1440.0"));
        assertTrue(gezeichnet(Hintergrund.einpassen(q, 960, 540, 0))
                .contains("at (120.0,0.0) with height=540.0 and width=720.0"));
        Bitmap w = Hintergrund.weich(Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888), 1);
        assertEquals(480, w.getWidth());
        assertEquals(360, w.getHeight());
        assertTrue(Hintergrund.weich(q, 0) == q);
        int[] von = {0, 0, 0xFF030303, 0, 0}, nach = new int[5];
        Hintergrund.kasten(von, nach, 5, 1, 1);
        assertEquals(List.of(0, 0x55010101, 0x55010101, 0x55010101, 0),
                List.of(nach[0], nach[1], nach[2], nach[3], nach[4]));
    }

    @Test
    public void ohneMikrofonRechtTipptDieSprachApp() {
        Haupt h = neueReihe();
        klick(dialog(), "\uD83C\uDFA4 Voice");
        h.onRequestPermissionsResult(7302, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        warten();
        Intent i = shadowOf(h).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, i.getAction());
        shadowOf(h).receiveResult(i, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("Krimi"))));
        warten();
        klick(dialog(), "Done");
        assertTrue(reihenNamen(h).contains("Krimi"));
    }

    @Test
    public void iconPaketLiestAppfilterNachKomponenteDannPaket() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        IconPaketApp.installieren(c, PACK, "Blue Icons", new Object[][]{
                {"ComponentInfo{org.videolan.vlc/org.videolan.vlc.Start}", "vlc", 0xFF0000FF},
                {"ComponentInfo{org.videolan.vlc/org.videolan.vlc.Mehr}", "vlc2", 0xFFFF0000},
                {"org.example.rechner", "rechner", 0xFF00FF00},
                {"ComponentInfo{org.example.browser/org.example.browser.Start}", "fehlt", null}});
        assertEquals("Blue Icons", IconPaket.installierte(c).get(PACK));
        IconPaket p = new IconPaket(PACK);
        assertTrue(p.laden(c));
        assertEquals(0xFFFF0000, farbe(p.symbol("org.videolan.vlc/org.videolan.vlc.Mehr", "org.videolan.vlc")));
        assertEquals(0xFF0000FF, farbe(p.symbol("org.videolan.vlc/org.videolan.vlc.Neu", "org.videolan.vlc")));
        assertNull(p.symbol("org.example.rechner/org.example.rechner.Start", "org.example.rechner"));
        assertNull(p.symbol("org.example.browser/org.example.browser.Start", "org.example.browser"));
        Geraet.appsInstallieren(c);
        assertFalse(new IconPaket("org.videolan.vlc").laden(c));
    }
}
