package de.velvitia.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Haupt extends Activity {

    static Haupt INSTANZ;

    SharedPreferences ep;
    Design d;

    FrameLayout wurzel;
    LinearLayout reihenBox, seite;
    ScrollView reihenScroll;
    TextView datumText, wetterText, netzText, uhrText, leisteTipp;
    View sucheKnopf, kopfZeile;
    View dunkel, seiteSchleier;
    ImageView hgBild;
    ImageView hgApp;
    View overlay;
    Kachel verschieben;
    boolean seiteOffen;
    float faktor = 1f;

    int geraet;
    boolean touch, schmal;

    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Background work runs on one thread, one task at a time, in the order it is submitted.
     */
    final ExecutorService arbeit = Executors.newSingleThreadExecutor();

    // Alles was man starten kann
    static final class App {
        String name, pkg, komp;
        Drawable sym, banner;
        Intent start;
        long installiert;
    }
    /**
     * Insertion order is kept. The key is what the "autostart" preference stores.
     */
    final Map<String, App> apps = new LinkedHashMap<>();

    // ScrollView, der beim Scrollen zum Fokus oben und unten einen Rand frei lässt
    static class RandScroll extends ScrollView {
        final int rand;

        RandScroll(Context context, int rand) {
            super(context);
            this.rand = rand;
        }

        @Override
        protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
            // The focused rectangle is widened by rand above and below before the scroll distance
            // is computed, so a focused tile stops short of the edge. For example, on a 1080 px
            // tall screen rand is 90 px.
            Rect mitRand = new Rect(rect);
            mitRand.top -= rand;
            mitRand.bottom += rand;
            return super.computeScrollDeltaToGetChildRectOnScreen(mitRand);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nach einem Neustart: das Lieblings-Programm von selbst öffnen.
        autostartPruefen();
        widgetsNeu();
        // nur neu bauen, wenn sich die Berechtigung wirklich geändert hat
        boolean erlaubt = Programme.erlaubt(this);
        // The rows are rebuilt only when the permission differs from the last resume, and only
        // once the views exist. rechtVorher starts false, so a permission already granted at the
        // first resume also triggers a rebuild.
        if (erlaubt != rechtVorher && reihenScroll != null) reihenBauen();
        rechtVorher = erlaubt;
        // die "Weiterschauen"-Reihe des Fernsehgeräts nachziehen
        programmeNeu();
        // Removing first keeps at most one pending programmeSpaet. The list is then read again 8 s
        // later.
        ui.removeCallbacks(programmeSpaet);
        ui.postDelayed(programmeSpaet, 8000);
        // bei jeder Veränderung der "Weiterschauen"-Reihe nachziehen
        if (Programme.erlaubt(this) && !weiterBeobachtet) {
            try {
                getContentResolver().registerContentObserver(
                        Uri.parse("content://android.media.tv/watch_next_program"),
                        true, weiterBeobachter);
                weiterBeobachtet = true;
            } catch (Throwable ignore) {}
        }
        ui.removeCallbacks(kalTakt);
        ui.postDelayed(kalTakt, 3000);
        // erst fragen, wenn die Einrichtung fertig ist
        if (!erlaubt && Programme.moeglich(this)
                && !ep.getBoolean("tvRechtGefragt", false)
                && ep.getBoolean("eingerichtet", false)) {
            // The flag is stored before asking, so the question comes at most once, whatever the
            // answer.
            ep.edit().putBoolean("tvRechtGefragt", true).apply();
            ui.postDelayed(this::weiterRecht, 1500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ui.removeCallbacks(kalTakt);
        // die Beobachter abnehmen
        ui.removeCallbacks(programmeSpaet);
        if (weiterBeobachtet) {
            try { getContentResolver().unregisterContentObserver(weiterBeobachter); }
            catch (Throwable ignore) {}
            // Resetting the flag lets the next onResume register the observer again.
            weiterBeobachtet = false;
        }
    }

    /** Ob weder Gerät noch eine Verbindung als Kalender eingerichtet ist. */
    boolean kalLeer() {
        return Termine.leer(ep.getString("icsLinks", ""), ep.getString("kalKonten", ""),
                ep.getBoolean("kalGeraet", false));
    }

    /** Nach einem frischen Start die eingestellte Autostart-App öffnen, mit kurzer Verzögerung. */
    void autostartPruefen() {
        // With no apps loaded yet, the flag is kept for a later resume. Otherwise it is cleared
        // before the lookup, so there is only one attempt per fresh start, even when the stored
        // app is missing.
        if (!ep.getBoolean("frischGestartet", false) || apps.isEmpty()) return;
        ep.edit().putBoolean("frischGestartet", false).apply();
        App app = apps.get(ep.getString("autostart", ""));
        if (app == null) return;
        ui.postDelayed(() -> starten(app, true), 1500);
    }
    boolean rechtVorher;
    // Ob der Beobachter der "Weiterschauen"-Reihe angemeldet ist. Veränderungen werden
    // gesammelt und erst nach kurzer Ruhe nachgezogen.
    boolean weiterBeobachtet;
    final Runnable programmeSpaet = () -> programmeNeu();
    /**
     * The observer delivers onChange on the main thread, the same thread as ui.
     */
    final ContentObserver weiterBeobachter = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selbst) {
            // Each change pushes the refresh back by 1.5 s, so a burst of changes causes one
            // programmeNeu after the last of them.
            ui.removeCallbacks(programmeSpaet);
            ui.postDelayed(programmeSpaet, 1500);
        }
    };

    @Override
    protected void onNewIntent(Intent neu) {
        super.onNewIntent(neu);
        // Home-Taste: zurück auf den Anfang
        if (neu != null && (Intent.ACTION_MAIN.equals(neu.getAction())
                || neu.getBooleanExtra("vonWaechter", false))) {
            // While an overlay is open or a tile is being moved, the Home intent leaves the view
            // alone.
            if (overlay == null && verschieben == null) {
                // This relies on aufbauen having already created reihenScroll.
                reihenScroll.smoothScrollTo(0, 0);
                ersteKachelFokus();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // INSTANZ is cleared only if it still points to this activity, so a newer instance that
        // has already replaced it keeps its reference.
        if (INSTANZ == this) INSTANZ = null;
        // This drops every pending runnable, including autostart, delayed refreshes and further
        // light stripe rounds.
        ui.removeCallbacksAndMessages(null);
        arbeit.shutdownNow();
        super.onDestroy();
    }

    // --- Grundgerüst ---------------------------------------------------------

    View kopfLeiste() {
        if (schmal) return kopfLeisteSchmal();
        BalkenZeile zeile = new BalkenZeile(this);
        zeile.balken = ep.getBoolean("balken", true);
        // DECK is static, so each build of the header sets it for every BalkenZeile.
        BalkenZeile.DECK = ep.getInt("balkenDeck", 100);
        zeile.glueh = ep.getBoolean("gluehBalken", true);
        zeile.setOrientation(LinearLayout.HORIZONTAL);
        zeile.setGravity(Gravity.CENTER_VERTICAL);
        if (zeile.balken) {
            zeile.setPadding(dp(touch ? 28 : 12), dp(touch ? 16 : 9), dp(touch ? 28 : 12), dp(9));
        } else {
            zeile.setPadding(dp(touch ? 28 : 6), dp(touch ? 16 : 6), dp(touch ? 28 : 6), dp(6));
        }

        // Datum und Wetter: antippen führt zu genaueren Angaben
        datumText = text("", 22, vText());
        datumText.setTypeface(Typeface.DEFAULT_BOLD);
        datumText.setShadowLayer(dp(4), 0, dp(1), schatten());
        datumText.setPadding(dp(12), dp(6), dp(12), dp(6));
        datumText.setFocusable(true); datumText.setClickable(true);
        datumText.setBackground(knopfHg(true));
        datumText.setOnFocusChangeListener(knopfFokus);
        datumText.setOnClickListener(v -> kalenderSeite(0));
        zeile.addView(datumText, new LinearLayout.LayoutParams(-2, -2));
        wetterText = text("", 20, vText());
        wetterText.setShadowLayer(dp(4), 0, dp(1), schatten());
        wetterText.setSingleLine(true);
        wetterText.setPadding(dp(12), dp(6), dp(12), dp(6));
        wetterText.setFocusable(true); wetterText.setClickable(true);
        wetterText.setBackground(knopfHg(true));
        wetterText.setOnFocusChangeListener(knopfFokus);
        wetterText.setOnClickListener(v -> {
            // Ohne Ort gibt es noch keine Seite: fragen wir erst nach dem Ort
            if (ep.getString("wetterOrt", "").isEmpty()) wetterOrtFragen(); else wetterSeite();
        });
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(-2, -2);
        wp.setMargins(dp(10), 0, 0, 0);
        zeile.addView(wetterText, wp);

        View lueck = new View(this);
        // This zero-width view with weight 1 pushes everything after it to the end of the row.
        zeile.addView(lueck, new LinearLayout.LayoutParams(0, 1, 1f));

        // Netz-Anzeige, zunächst verborgen
        netzText = text("", 15, vText2());
        netzText.setVisibility(View.GONE);
        zeile.addView(netzText);

        // zeigt den Namen des fokussierten Leisten-Knopfs
        leisteTipp = text("", 16, vText());
        leisteTipp.setShadowLayer(dp(4), 0, dp(1), schatten());
        leisteTipp.setSingleLine(true);
        leisteTipp.setPadding(0, 0, dp(8), 0);
        zeile.addView(leisteTipp);

        if (touch) {
            // Touch-Gerät: nur Suche und Menü
            zeile.addView(rundKnopf("🔍", t("Suche","Search"), () -> suchen()));
            zeile.addView(rundKnopf("⚙", t("Menü","Menu"), () -> seiteOeffnen(null, null)));
        } else {
            sucheKnopf = rundKnopf("🔍", t("Suche","Search"), () -> suchen());
            // sucheKnopf and kopfZeile are only set on non-touch devices and stay null on touch.
            kopfZeile = zeile;
            zeile.addView(sucheKnopf);
            zeile.addView(rundKnopf("▦", t("Alle Apps","All apps"), () -> alleAppsSeite()));
            zeile.addView(rundKnopf("📶", t("Gerät & Netzwerk","Device & network"), () -> geraetSeite()));
            zeile.addView(rundKnopf("⏰", t("Uhr, Timer & Wecker","Clock, timer & alarm"), () -> uhrSeite(0)));
            zeile.addView(rundKnopf("⚙", t("GLX Launcher Einstellungen","GLX Launcher settings"), () -> einstellungenOeffnen()));
        }

        uhrText = text("", 36, vText());
        uhrText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        uhrText.setShadowLayer(dp(4), 0, dp(1), schatten());
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(-2, -2);
        up.setMargins(dp(14), 0, dp(8), 0);
        zeile.addView(uhrText, up);
        return zeile;
    }

    void aufbauen() {
        wurzel = new FrameLayout(this);
        wurzel.setBackgroundColor(d.hg);

        // der feste Hintergrund
        hgBild = new ImageView(this);
        hgBild.setScaleType(ImageView.ScaleType.FIT_XY);
        wurzel.addView(hgBild, new FrameLayout.LayoutParams(-1, -1));
        // darüber ein zweites Bild, zunächst unsichtbar
        hgApp = new ImageView(this);
        hgApp.setScaleType(ImageView.ScaleType.FIT_XY);
        hgApp.setAlpha(0f);
        wurzel.addView(hgApp, new FrameLayout.LayoutParams(-1, -1));
        // das "Dunkel" legt sich über diese Ebene
        dunkel = new View(this);
        wurzel.addView(dunkel, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout haupt = new LinearLayout(this);
        haupt.setOrientation(LinearLayout.VERTICAL);
        // Rand nach Einstellung
        haupt.setPadding(randX(), randY(), randX(), 0);
        wurzel.addView(haupt, new FrameLayout.LayoutParams(-1, -1));

        haupt.addView(kopfLeiste(), new LinearLayout.LayoutParams(-1, -2));

        // die Reihen scrollen senkrecht, mit Rand um die fokussierte Kachel
        reihenScroll = new RandScroll(this, getResources().getDisplayMetrics().heightPixels / 12);
        reihenScroll.setVerticalScrollBarEnabled(false);
        reihenScroll.setSmoothScrollingEnabled(true);
        // Clipping is off so that enlarged or glowing tiles can draw past their parents.
        reihenScroll.setClipChildren(false);
        reihenBox = new LinearLayout(this);
        reihenBox.setOrientation(LinearLayout.VERTICAL);
        reihenBox.setClipChildren(false);
        // The extra bottom padding lets the last row scroll clear of the screen edge.
        reihenBox.setPadding(0, dp(4), 0, dp(80) + randY());
        reihenScroll.addView(reihenBox, new ViewGroup.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the rows all the height left under the header.
        haupt.addView(reihenScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Die Seite liegt am Anfangsrand über allem
        seite = new LinearLayout(this);
        seite.setOrientation(LinearLayout.VERTICAL);
        seite.setPadding(dp(16) + randX(), dp(24) + randY(), dp(16), dp(16) + randY());
        ScrollView seitenScroll = new ScrollView(this);
        seitenScroll.setVerticalScrollBarEnabled(false);
        seitenScroll.setFillViewport(true);
        seitenScroll.addView(seite, new ViewGroup.LayoutParams(-1, -2));
        // Antippen außerhalb schließt die Seite
        seiteSchleier = new View(this);
        seiteSchleier.setBackgroundColor(0x66000000);
        seiteSchleier.setClickable(true);
        seiteSchleier.setVisibility(View.GONE);
        seiteSchleier.setOnClickListener(v -> seiteSchliessen(true));
        wurzel.addView(seiteSchleier, new FrameLayout.LayoutParams(-1, -1));

        seitenScroll.setBackground(seitenHg());
        seitenScroll.setVisibility(View.GONE);
        seitenScroll.setElevation(dp(16));
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                Math.min(dp(380) + randX(), getResources().getDisplayMetrics().widthPixels - dp(40)),
                -1, Gravity.START);
        wurzel.addView(seitenScroll, sp);

        seiteOffen = false;
        setContentView(wurzel);

        // Fokuswechsel verfolgen
        wurzel.getViewTreeObserver().addOnGlobalFocusChangeListener((alt, neu) -> fokusGeaendert(neu));

        hintergrundSetzen();
        uhrAktualisieren();
    }

    Drawable seitenHg() {
        int flaeche = d.flaeche;
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{(flaeche & 0xffffff) | 0xFA000000, (flaeche & 0xffffff) | 0xF0000000});
        return g;
    }

    /** Hintergrund für Tafeln: sanfter Verlauf mit Rand */
    Drawable panelHg(boolean gleichFarbe) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{mix(d.flaeche, d.akzent, d.hell ? 0.04f : 0.08f), d.flaeche});
        g.setStroke(dp(1), d.hell ? d.linie : 0xFF8A96A6);
        return g;
    }

    // --- Helfer --------------------------------------------------------------

    int schatten() { return Kachel.hgDunkel ? 0xCC000000 : 0; }

    int vText() { return Kachel.hgDunkel ? 0xFFFFFFFF : d.text; }

    int vText2() { return Kachel.hgDunkel ? 0xFFDDE3EA : d.text2; }

    String hgArt() { return ep.getString("hintergrund", "glx:0"); }

    int randX() {
        // The margin is a percentage of the screen, and 0 on touch devices. With the default of 4,
        // 1920 px gives 76 px because integer division truncates.
        return touch ? 0 : getResources().getDisplayMetrics().widthPixels * ep.getInt("rand", 4) / 100;
    }

    int randY() {
        return touch ? 0 : getResources().getDisplayMetrics().heightPixels * ep.getInt("rand", 4) / 100;
    }

    int randYdp() {
        // This is the same percentage in dp instead of pixels.
        return touch ? 0 : getResources().getConfiguration().screenHeightDp * ep.getInt("rand", 4) / 100;
    }

    TextView text(String s, float groesse, int farbe) {
        TextView v = new TextView(this);
        v.setText(s);
        // The size in sp is scaled by both faktor and Kachel.SKALA.
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, faktor * groesse * Kachel.SKALA);
        v.setTextColor(farbe);
        return v;
    }

    int mix(int a, int b, float f) { return Symbol.mischen(a, b, f); }

    StateListDrawable knopfHg(boolean flach) {
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(dp(12));
        if (flach) normal.setColor(0x00000000);
        else {
            // Klar gegen die umgebende Fläche setzen: zweifarbiger Verlauf mit Rand
            int halb = mix(d.flaeche2, d.hell ? 0xFFFFFFFF : d.akzent, d.hell ? 0.50f : 0.08f);
            normal.setColors(new int[]{halb, d.flaeche2});
            normal.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            normal.setStroke(dp(1), d.id.equals("silbermuschel") ? 0xFFC4A24F : mix(d.akzent, d.flaeche, 0.55f));
        }
        GradientDrawable fokus = new GradientDrawable();
        fokus.setCornerRadius(dp(12));
        // die Hausfarbe als Verlauf
        fokus.setColors(new int[]{mix(d.auswahl, d.akzent, 0.25f), d.auswahl});
        fokus.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        fokus.setStroke(dp(3), d.akzent);
        StateListDrawable s = new StateListDrawable();
        // A StateListDrawable uses the first matching state, so the empty state must stay last as
        // the fallback.
        s.addState(new int[]{android.R.attr.state_focused}, fokus);
        s.addState(new int[]{android.R.attr.state_pressed}, fokus);
        s.addState(new int[]{}, normal);
        return s;
    }

    /**
     * Ein Licht, das über die fokussierte Fläche fährt und sich wiederholt,
     * solange sie den Fokus behält.
     */
    void lichtStreifen(View ziel, int runde) {
        int breit = ziel.getWidth(), hoch = ziel.getHeight();
        // The stripe is skipped until the view has a size. Losing focus also ends the chain of
        // repeats.
        if (breit <= 0 || hoch <= 0 || !ziel.isFocused()) return;
        // Clipping to the outline keeps the stripe inside the view's rounded background.
        ziel.setClipToOutline(true);
        // The stripe is a third of the width, clamped to 28..90 dp. For example, a 240 px wide
        // view gives an 80 px stripe if that lies inside the clamp.
        int streifen = Math.max(dp(28), Math.min(dp(90), breit / 3));
        int farbe = d.hell ? 0x88FFFFFF : ((d.akzent & 0xffffff) | 0x66000000);
        GradientDrawable licht = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x00FFFFFF, farbe, 0xAAFFFFFF, farbe, 0x00FFFFFF});
        licht.setBounds(-streifen, 0, 0, hoch);
        ziel.getOverlay().add(licht);
        // sanft an- und abschwellend
        ValueAnimator fahrt = ValueAnimator.ofFloat(0f, 1f);
        // The duration grows with the width up to 900 ms. A 300 px view takes 680 ms.
        fahrt.setDuration(Math.min(900, breit + 380));
        fahrt.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            // x runs from -streifen to breit, so the stripe enters and leaves fully outside the
            // view.
            int x = (int) (-streifen + t * (breit + streifen));
            licht.setBounds(x, 0, x + streifen, hoch);
            // The alpha follows sin(πt): 0 at both ends and 255 halfway.
            licht.setAlpha((int) (255 * Math.sin(Math.PI * t)));
            ziel.invalidate();
        });
        fahrt.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                ziel.getOverlay().remove(licht);
                // höchstens 30 Runden
                if (runde < 30) ui.postDelayed(() -> {
                    if (ziel.isFocused() && ziel.isAttachedToWindow())
                        lichtStreifen(ziel, runde + 1);
                }, 3200);
            }
        });
        fahrt.start();
    }

    /** Ein Symbol, ohne eigene Farben in der Akzentfarbe. */
    Symbol sym(String glyph, int farbe) {
        // The given colour is used only when Symbol.eigeneFarben() is true. Otherwise the accent
        // colour is used.
        return new Symbol(glyph, Symbol.eigeneFarben() ? farbe : d.akzent, null);
    }

    TextView knopf(String beschriftung, final Runnable aktion) {
        TextView k = text("", 16, d.text);
        // Beginnt die Beschriftung mit einem Zeichen und einem Leerzeichen, wird es zum Symbol
        String symbol = null;
        // A label becomes an icon only when its first space sits at index 1..3 and its first code
        // point is not a letter or digit. "⚙ Menü" gives the icon "⚙" and the text "Menü".
        if (beschriftung.indexOf(' ') > 0 && beschriftung.indexOf(' ') <= 3
                && !Character.isLetterOrDigit(beschriftung.codePointAt(0))) {
            symbol = beschriftung.substring(0, beschriftung.indexOf(' '));
        }
        if (symbol != null) {
            Symbol s = sym(symbol, d.akzent);
            s.setBounds(0, 0, dp(24), dp(24));
            k.setCompoundDrawables(s, null, null, null);
            k.setCompoundDrawablePadding(dp(8));
            beschriftung = beschriftung.substring(beschriftung.indexOf(' ') + 1);
        }
        k.setText(beschriftung);
        k.setGravity(Gravity.CENTER_VERTICAL);
        k.setPadding(dp(16), dp(9), dp(16), dp(9));
        k.setFocusable(true); k.setClickable(true);
        k.setSingleLine(true);
        k.setBackground(knopfHg(false));
        k.setOnFocusChangeListener(knopfFokus);
        // A null action gives a button that does nothing.
        k.setOnClickListener(v -> { if (aktion != null) aktion.run(); });
        return k;
    }

    /** Runder Symbol-Knopf der Kopfleiste; sein Name erscheint als Tipp, solange er den Fokus hat. */
    View rundKnopf(String glyph, String name, Runnable aktion) {
        ImageView k = new ImageView(this);
        k.setImageDrawable(sym(glyph, Kachel.hgDunkel ? 0xFFFFFFFF : d.akzent));
        // The size is a percentage per device type, stored under "leiste" plus geraet. With the
        // default of 60 on a non-touch device it is 64 × 0.6 = 38.4 dp.
        int groesse = dp((touch ? 50 : 64) * ep.getInt("leiste" + geraet, 60) / 100f);
        k.setPadding(dp(4), dp(4), dp(4), dp(4));
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0x00000000);
        GradientDrawable fokus = new GradientDrawable();
        fokus.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        fokus.setGradientRadius(groesse * 0.62f);
        // The glow fades from the accent colour at alpha 0x99 to fully transparent at 0.62 of the
        // button size.
        fokus.setColors(new int[]{(d.akzent & 0xffffff) | 0x99000000, d.akzent & 0xffffff});
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, fokus);
        s.addState(new int[]{android.R.attr.state_pressed}, fokus);
        s.addState(new int[]{}, normal);
        k.setBackground(s);
        k.setFocusable(true); k.setClickable(true);
        k.setContentDescription(name);
        k.setOnFocusChangeListener((v, fokussiert) -> {
            v.animate().scaleX(fokussiert ? 1.12f : 1f).scaleY(fokussiert ? 1.12f : 1f).setDuration(140).start();
            if (leisteTipp != null) {
                if (fokussiert) {
                    leisteTipp.setText(name);
                    leisteTipp.setAlpha(0f);
                    leisteTipp.animate().alpha(1f).setDuration(160).start();
                } else if (name.equals(leisteTipp.getText().toString())) {
                    leisteTipp.setText("");
                }
            }
        });
        // Unlike knopf, aktion must not be null here.
        k.setOnClickListener(v -> aktion.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(groesse, groesse);
        lp.setMargins(dp(8), dp(4), dp(8), dp(4));
        k.setLayoutParams(lp);
        return k;
    }

}
