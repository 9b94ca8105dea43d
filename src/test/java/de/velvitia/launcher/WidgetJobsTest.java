package de.velvitia.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class WidgetJobsTest {

    static SharedPreferences ep() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("einstellungen", Context.MODE_PRIVATE);
    }

    /** Starts Haupt as a TV, set up, with the given widgets in the widget row and the system keyboard. */
    static Haupt starten(String widgets) {
        ep().edit().putBoolean("eingerichtet", true).putBoolean("v015", true).putString("tastatur", "system")
                .putString("widgets", widgets).commit();
        shadowOf((android.app.UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        Haupt h = HauptTest.starten();
        idle(200);
        return h;
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static Kachel kachel(Haupt h, String id) {
        List<Kachel> ks = new ArrayList<>();
        HauptTest.kacheln(h.reihenBox, ks);
        for (Kachel k : ks) if (("widgets|" + id).equals(String.valueOf(k.getTag()))) return k;
        return null;
    }

    /** What a widget tile draws: its texts, one a line. */
    static String gemalt(Kachel k) {
        StringBuilder s = new StringBuilder();
        Canvas c = new Canvas(Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String t, float x, float y, Paint p) { s.append(t).append('\n'); }
            @Override public void drawText(CharSequence t, int a, int b, float x, float y, Paint p) {
                s.append(t.subSequence(a, b)).append('\n'); }
            @Override public void drawText(char[] t, int a, int n, float x, float y, Paint p) {
                s.append(new String(t, a, n)).append('\n'); }
            @Override public void drawTextRun(CharSequence t, int a, int b, int ca, int cb, float x, float y,
                    boolean r, Paint p) { s.append(t.subSequence(a, b)).append('\n'); }
        };
        k.inhalt.zeichnen(c, new RectF(0, 0, 400, 240), k);
        return s.toString();
    }

    /** The open dialog's window, or the activity's. */
    static View oben(Haupt h) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : h.getWindow().getDecorView();
    }

    static View finde(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v.getContentDescription() != null && v.getContentDescription().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = finde(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Clicks the entry, button or menu row showing the text (or named so). */
    static void klick(Haupt h, String text) {
        View v = finde(oben(h), text);
        assertNotNull(text + " fehlt in:\n" + HauptTest.texte(oben(h)), v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle(100);
    }

    /** Types into the open input dialog and confirms it. */
    static void eingeben(Haupt h, String wert) {
        List<View> felder = new ArrayList<>();
        alle(oben(h), EditText.class, felder);
        ((EditText) felder.get(0)).setText(wert);
        klick(h, "OK");
    }

    static void alle(View v, Class<?> art, List<View> aus) {
        if (art.isInstance(v)) aus.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) alle(((ViewGroup) v).getChildAt(i), art, aus);
    }

    static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    static String seite(Haupt h) { return HauptTest.texte(h.overlay); }

    // ---- J17 widget row and widget choice ----

    @Test
    public void widgetReiheZeigtJedeIdUndHoechstensVierAmFernseher() {
        Haupt h = starten(String.join(",", Haupt.WIDGET_IDS));
        for (String id : Haupt.WIDGET_IDS) assertNotNull(id, h.widget(id));
        assertNotNull(kachel(h, "datum"));
        assertNull(kachel(h, "mond"));
        assertEquals(18, h.daten.finde("widgets").apps.size());
    }

    @Test
    public void widgetWahlAusDenEinstellungenFuegtHinzuBisVier() {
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
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("daten", 0).getString("json", "")
                .contains("\"notiz\""));
    }

    @Test
    public void widgetMenueVerbirgtUndVerschiebt() {
        Haupt h = starten("uhr,mond,notiz");
        kachel(h, "mond").performLongClick();
        idle(100);
        klick(h, "Hide");
        assertEquals("[uhr, notiz]", h.daten.finde("widgets").apps.toString());
        assertNull(kachel(h, "mond"));
        kachel(h, "uhr").performLongClick();
        idle(100);
        klick(h, "Move");
        h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle(100);
        assertEquals("[notiz, uhr]", h.daten.finde("widgets").apps.toString());
    }

    @Test
    public void widgetListeUebernimmtDieEinstellungNurEinmal() {
        Haupt h = starten(" uhr ,, gibtsnicht");
        Daten.Reihe r = h.daten.finde("widgets");
        assertEquals("[uhr, gibtsnicht]", r.apps.toString());
        ep().edit().putString("widgets", "mond").commit();
        assertEquals("[uhr, gibtsnicht]", h.widgetListe(r).toString());
        assertEquals(1, h.widgetKacheln(r).size());
        r.apps.clear();
        List<Kachel> leer = h.widgetKacheln(r);
        assertEquals("widgets|+", leer.get(0).getTag());
        leer.get(0).performClick();
        idle(100);
        assertTrue(HauptTest.texte(h.menuePanel).contains("Photo frame"));
    }
}
