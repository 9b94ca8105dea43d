package de.velvitia.launcher;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Der GLX Launcher: Kopfleiste, Reihen mit Kacheln und die Seitenleiste.
 */
public class Haupt extends Activity {

    /** Eine App: Name plus Launch-Intent, Symbol und Banner. */
    static final class App {
        String name, pkg, komp;
        Intent start;
        Drawable sym, banner;
        /** Zeitpunkt der Installation. */
        long installiert;
    }

    Daten daten;
    SharedPreferences ep;
    Design d;
    /** Zustand der Seitenleiste/des Menues. */
    LinearLayout seite;
    View seiteSchleier;
    boolean seiteOffen;
    /** Welche Reihe bearbeitet die Seitenleiste (null = allgemeines Menue). */
    Daten.Reihe seiteReihe;
    Kachel seiteVon;
    /** Uhr/Datum/Wetter/Netz in der Kopfleiste. */
    TextView uhrText, datumText, wetterText, netzText;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs weather loads one after another, so two loads never write the shared
     * wetter fields at the same time. Results reach the views only through ui.
     */
    final ExecutorService arbeit = Executors.newSingleThreadExecutor();
    final Wetter wetter = new Wetter();
    /** Alle sichtbaren Widget-Kacheln (werden bei Uhr- und Wetteraenderung neu gezeichnet). */
    final List<Kachel> widgetKacheln = new ArrayList<>();
    ScrollView reihenScroll;
    int geraet;
    boolean german, touch;
    /** Aktives Menue-Overlay (null = keines offen). */
    View overlay;


    /** Schmale Kopfleiste: Uhr, Datum, Wetter, Netz und Menü-Knopf. */
    View kopfLeisteSchmal() {
        LinearLayout kopf = new LinearLayout(this);
        kopf.setOrientation(LinearLayout.VERTICAL);
        kopf.setPadding(dp(16), dp(10), dp(12), dp(4));

        LinearLayout zeileOben = new LinearLayout(this);
        zeileOben.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout uhrSpalte = new LinearLayout(this);
        uhrSpalte.setOrientation(LinearLayout.VERTICAL);
        uhrText = text("", 30, vText());
        uhrText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        uhrText.setShadowLayer(dp(4), 0, dp(1), schatten());
        datumText = text("", 13, vText2());
        datumText.setShadowLayer(dp(3), 0, dp(1), schatten());
        uhrSpalte.addView(uhrText);
        uhrSpalte.addView(datumText);
        // Weight 1 lets the clock column take the free width and pushes the menu button to the
        // right.
        zeileOben.addView(uhrSpalte, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The button is built in any case but only added for touch input; remote users open the
        // menu another way.
        TextView menuKnopf = knopf("\u2699 " + t("Menü", "Menu"), new Runnable() { public void run() { seiteOeffnen(null, null); } });
        menuKnopf.setPadding(dp(12), dp(7), dp(12), dp(7));
        if (touch) zeileOben.addView(menuKnopf);
        kopf.addView(zeileOben);

        // Zeile unten: Wetter links, Netz rechts (eine Zeile).
        LinearLayout zeileUnten = new LinearLayout(this);
        zeileUnten.setGravity(Gravity.CENTER_VERTICAL);
        zeileUnten.setPadding(0, dp(4), 0, 0);
        wetterText = text("", 15, vText());
        wetterText.setShadowLayer(dp(3), 0, dp(1), schatten());
        wetterText.setSingleLine(true);
        // The weather text takes the remaining width and is cut with an ellipsis, so the network
        // label keeps its full width.
        wetterText.setEllipsize(TextUtils.TruncateAt.END);
        zeileUnten.addView(wetterText, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        netzText = text("", 13, vText2());
        netzText.setShadowLayer(dp(3), 0, dp(1), schatten());
        zeileUnten.addView(netzText);
        kopf.addView(zeileUnten);
        return kopf;
    }

    /**
     * Refreshes clock, date, network and visibility from the preferences and redraws the widget
     * tiles.
     */
    void uhrAktualisieren() {
        // The header views do not exist until kopfLeisteSchmal has run; datumText and netzText are
        // built together with uhrText.
        if (uhrText == null) return;
        boolean kopfUhr = ep.getBoolean("kopfUhr", true);
        boolean kopfDatum = ep.getBoolean("kopfDatum", true);
        Date jetzt = new Date();
        // Defaults to 24-hour time when the key is missing.
        String muster = ep.getBoolean("h24", true) ? "HH:mm" : "h:mm a";
        // The locale follows the german flag, not the system locale.
        uhrText.setText(new SimpleDateFormat(muster, german ? Locale.GERMAN : Locale.ENGLISH).format(jetzt));
        uhrText.setVisibility(kopfUhr ? View.VISIBLE : View.GONE);
        datumText.setText(new SimpleDateFormat(german ? "EEEE, d. MMMM" : "EEEE, MMMM d", german ? Locale.GERMAN : Locale.ENGLISH).format(jetzt));
        // On non-touch devices with no place set, the weather line shows a setup hint.
        if (wetterText != null && !touch && ep.getString("wetterOrt", "").length() == 0)
            wetterText.setText("\uD83C\uDF24 " + t("Wetter einrichten", "Set up weather"));
        datumText.setVisibility(kopfDatum ? View.VISIBLE : View.GONE);
        netzText.setText(ep.getBoolean("kopfNetz", true) ? netzKurz() : "");
        wetterText.setVisibility(ep.getBoolean("kopfWetter", true) ? View.VISIBLE : View.GONE);
        // Widget tiles may show the time, so they are redrawn on every clock update.
        for (Kachel kachel : widgetKacheln) kachel.invalidate();
    }

    /**
     * Short network label for the header: "LAN" for Ethernet, "WLAN" for Wi-Fi, otherwise the
     * system type name. Any failure gives an empty label instead of a crash.
     */
    String netzKurz() {
        try {
            android.net.ConnectivityManager mgr = (android.net.ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            android.net.NetworkInfo info = mgr.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                String typ = info.getType() == android.net.ConnectivityManager.TYPE_ETHERNET ? "LAN"
                        : info.getType() == android.net.ConnectivityManager.TYPE_WIFI ? "WLAN"
                        : info.getTypeName();
                return (info.getType() == android.net.ConnectivityManager.TYPE_WIFI ? "\uD83D\uDCF6 " : "\uD83D\uDD17 ") + typ;
            }
            return t("\u26A0 Kein Netz", "\u26A0 Offline");
        } catch (Exception e) { return ""; }
    }

    /** Erste IPv4-Adresse des Geräts (für die Infoseite). */
    static String ipAdresse() {
        try {
            java.util.Enumeration<java.net.NetworkInterface> nics =
                    java.net.NetworkInterface.getNetworkInterfaces();
            while (nics.hasMoreElements()) {
                java.util.Enumeration<java.net.InetAddress> adressen = nics.nextElement().getInetAddresses();
                while (adressen.hasMoreElements()) {
                    java.net.InetAddress a = adressen.nextElement();
                    // Returns the first non-loopback IPv4 address in interface order and skips
                    // IPv6. Gives "-" when none exists or on any exception.
                    if (!a.isLoopbackAddress() && a instanceof java.net.Inet4Address)
                        return a.getHostAddress();
                }
            }
        } catch (Exception e) {}
        return "-";
    }

    /** Wetter im Hintergrund laden (Ort einmal suchen, dann Koordinaten merken). */
    void wetterLaden(final boolean neuerOrt) {
        final String ort = ep.getString("wetterOrt", "");
        if (ort.length() == 0) { wetterAnzeigen(); return; }
        arbeit.execute(new Runnable() { @Override public void run() {
            boolean ok = true;
            // Runs a fresh lookup when a new place is requested, when no coordinates are known yet
            // (lat is NaN), or when the place last found differs from the one now set.
            if (neuerOrt || Double.isNaN(wetter.lat)
                    || !ort.equals(ep.getString("wetterOrtGefunden", "-"))) {
                String idGespeichert = ep.getString("wetterLat", "");
                // Reuses the stored coordinates only if no new place was requested and they belong
                // to the current place, so a normal start needs no search.
                if (!neuerOrt && idGespeichert.length() > 0
                        && ort.equals(ep.getString("wetterOrtGefunden", "-"))) {
                    wetter.lat = Double.parseDouble(idGespeichert);
                    wetter.lon = Double.parseDouble(ep.getString("wetterLon", "0"));
                    wetter.ort = ep.getString("wetterName", ort);
                } else {
                    ok = wetter.ortSuchen(ort, german);
                    // Stores the coordinates only after a successful search. A failed search keeps
                    // the old keys, so the next call searches again.
                    if (ok) ep.edit().putString("wetterOrtGefunden", ort)
                            .putString("wetterLat", "" + wetter.lat)
                            .putString("wetterLon", "" + wetter.lon)
                            .putString("wetterName", wetter.ort).apply();
                }
            }
            // After a failed search no update runs, so the temperature stays as it was and
            // wetterAnzeigen may show only the place name.
            if (ok) wetter.aktualisieren();
            final boolean gefunden = ok;
            ui.post(new Runnable() { @Override public void run() {
                // Only a search the user asked for reports "not found"; background refreshes stay
                // silent.
                if (neuerOrt && !gefunden)
                    hinweis(t("Ort nicht gefunden: ", "Place not found: ") + ort);
                wetterAnzeigen();
            }});
        }});
    }

    /**
     * Three states: no place set gives a setup prompt; a place with temp NaN (no data yet) gives
     * only the name; otherwise symbol, rounded temperature, name and description.
     */
    void wetterAnzeigen() {
        if (ep.getString("wetterOrt", "").length() == 0)
            wetterText.setText(t("\uD83C\uDF24 Wetter: Ort in den Einstellungen wählen",
                    "\uD83C\uDF24 Weather: choose place in settings"));
        else if (Double.isNaN(wetter.temp))
            wetterText.setText("\uD83C\uDF24 " + wetter.ort);
        else
            wetterText.setText(Wetter.zeichen(wetter.code) + " " + Math.round(wetter.temp)
                    + "°  " + wetter.ort + "  ·  " + Wetter.text(wetter.code, german));
        for (Kachel kachel : widgetKacheln) kachel.invalidate();
        // A weather page that is open is recognised by its tag and rebuilt with the new data.
        if (overlay != null && "seite:wetter".equals(overlay.getTag())) wetterSeite();
    }

    // ---------- Seitenleiste / Menue ----------

    /**
     * Öffnet die Seitenleiste. reihe = null: allgemeines Menue. reihe = Daten.Reihe:
     * Menue für diese eine Reihe (Apps, Größe, Anzahl, Ausblenden, Verschieben).
     * von = welche Kachel die Seitenleiste geöffnet hat, für den Fokus zurück.
     */
    void seiteOeffnen(Daten.Reihe reihe, Kachel von) {
        seiteReihe = reihe;
        seiteVon = von;
        // Every seitenPunkt call appends to seite, so the previous menu must be cleared first. The
        // order of the calls below is the menu order.
        seite.removeAllViews();
        // Kopfzeile mit Titel.
        LinearLayout kopf = new LinearLayout(this);
        kopf.setGravity(Gravity.CENTER_VERTICAL);
        kopf.setPadding(0, 0, 0, dp(12));
        TextView titel = text(reihe != null ? reiheName(reihe) : "GLX Launcher", 15, d.text2);
        titel.setPadding(dp(8), 0, 0, 0);
        titel.setSingleLine(true);
        kopf.addView(titel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The close button is offered only for touch input.
        if (touch) kopf.addView(knopf("\u2716", new Runnable() { public void run() { seiteSchliessen(true); } }));
        seite.addView(kopf);

        View erster = null;
        if (reihe != null) {
            // Menue für diese eine Reihe.
            if (reihe.typ.equals("widgets")) {
                erster = seitenPunkt("\u2795", 0xFF7CB342, t("Widgets wählen", "Choose widgets"), new Runnable() { public void run() { seiteSchliessen(false); widgetsWahl(); } });
                // The widget size key includes geraet, so each geraet value keeps its own size.
                // Choices run from 50 to 120 % in steps of 10.
                seitenPunkt("\uD83D\uDCD0", 0xFF3D8BFD, t("Größe der Widgets", "Widget size") + "  " + ep.getInt("widgetGroesse" + geraet, 100) + " %",
                    new Runnable() { public void run() { seiteSchliessen(false); prozentWahl(t("Größe der Widgets", "Widget size"), "widgetGroesse" + geraet, 100, new int[]{50,60,70,80,90,100,110,120}); } });
            } else if (!reihe.typ.equals("weiter") && !reihe.typ.equals("kanaele")) {
                if (!reihe.typ.equals("zuletzt")) {
                    erster = seitenPunkt("\u2611", 0xFF7CB342, t("Apps dieser Reihe wählen", "Choose apps of this row"), new Runnable() { public void run() { seiteSchliessen(false); reiheAppsWahl(reihe); } });
                }
                View groesse = seitenPunkt("\uD83D\uDCD0", 0xFF3D8BFD, t("Größe dieser Reihe", "Size of this row") + "  " + ep.getInt("rg_" + reihe.id, 100) + " %",
                    new Runnable() { public void run() { seiteSchliessen(false); reiheGroesseWahl(reihe); } });
                // For "zuletzt" there is no app chooser, so the size point gets the first focus.
                if (erster == null) erster = groesse;
                // Rows with their own list get no count option. A stored ra_ value of 0 means
                // "all".
                if (!reihe.eigeneListe()) {
                    seitenPunkt("\uD83D\uDD22", 0xFFFFB300, t("Anzahl der Apps", "Number of apps") + "  " + (ep.getInt("ra_" + reihe.id, 0) == 0 ? t("alle", "all") : String.valueOf(ep.getInt("ra_" + reihe.id, 0))),
                        new Runnable() { public void run() { seiteSchliessen(false); reiheAnzahlWahl(reihe); } });
                }
            } else {
                if (reihe.typ.equals("weiter")) {
                    erster = seitenPunkt("\u2611", 0xFF7CB342, t("Apps wählen (je App eine Reihe)", "Choose apps (one row each)"), new Runnable() { public void run() { seiteSchliessen(false); menue(reiheMenue(reihe)); } });
                }
                View groesse = seitenPunkt("\uD83D\uDCD0", 0xFF3D8BFD, t("Größe dieser Reihe", "Size of this row") + "  " + ep.getInt("rg_" + reihe.id, 100) + " %",
                    new Runnable() { public void run() { seiteSchliessen(false); reiheGroesseWahl(reihe); } });
                if (erster == null) erster = groesse;
            }
            // Reihe ausblenden: bleibt erhalten und kommt unter "Reihen verwalten" zurück.
            View aus = seitenPunkt("\uD83D\uDE48", 0xFF8D6E63, t("Reihe ausblenden (nicht löschen)", "Hide row (keep it)"), new Runnable() { public void run() {
                // The row is only marked invisible and saved, so it can be shown again later.
                reihe.sichtbar = false;
                daten.speichern();
                seiteSchliessen(false);
                allesNeu(true);
                hinweis(t("Ausgeblendet. Wieder einblenden: Einstellungen > Reihen verwalten.",
                        "Hidden. Show again: Settings > Manage rows."));
            }});
            if (erster == null) erster = aus;
            View mehr = seitenPunkt("\u2699", d.akzent, t("Name, Anzeigen, Löschen", "Name, show, delete"), new Runnable() { public void run() { seiteSchliessen(false); menue(reiheMenue(reihe)); } });
            if (erster == null) erster = mehr;
            // Reihe verschieben: nach oben/unten in der Reihenfolge.
            seitenPunkt("\u2B06", 0xFF26A69A, t("Reihe nach oben", "Move row up"), new Runnable() { public void run() {
                java.util.List<Daten.Reihe> l = daten.reihen;
                int p = l.indexOf(reihe);
                // The top row stays put. indexOf gives -1 for a row that is not in the list, and
                // that also skips the swap.
                if (p > 0) { java.util.Collections.swap(l, p, p - 1); daten.speichern(); }
                seiteSchliessen(false);
                reihenBauen();
            }});
            seitenPunkt("\u2B07", 0xFF26A69A, t("Reihe nach unten", "Move row down"), new Runnable() { public void run() {
                java.util.List<Daten.Reihe> l = daten.reihen;
                int p = l.indexOf(reihe);
                // p >= 0 skips rows not in the list; the last row cannot move down.
                if (p >= 0 && p < l.size() - 1) { java.util.Collections.swap(l, p, p + 1); daten.speichern(); }
                seiteSchliessen(false);
                reihenBauen();
            }});
        }
        // Allgemeine Punkte: Reihe hinzufügen, dann die Seiten des Launchers.
        View hinzu = seitenPunkt("\u2795", 0xFF26A69A, t("Reihe hinzufügen / einblenden", "Add / show row"), new Runnable() { public void run() { seiteSchliessen(false); reiheHinzufuegen(); } });
        if (erster == null) erster = hinzu;
        // Im Reihenmenue nur bei Touch-Bedienung, im allgemeinen Menue immer.
        if (reihe == null || touch) {
        seitenPunkt("\uD83D\uDD0D", 0xFF3D8BFD, t("Suche", "Search"), new Runnable() { public void run() { seiteSchliessen(true); suchen(); } });
        seitenPunkt("\u25A6", 0xFF7CB342, t("Alle Apps", "All apps"), new Runnable() { public void run() { seiteSchliessen(false); alleAppsSeite(); } });
        seitenPunkt("\uD83C\uDF24", 0xFFFFB300, t("Wetter", "Weather"), new Runnable() { public void run() { seiteSchliessen(false); wetterSeite(); } });
        seitenPunkt("\uD83D\uDCC5", 0xFFE53935, t("Kalender", "Calendar"), new Runnable() { public void run() { seiteSchliessen(false); kalenderSeite(0); } });
        seitenPunkt("\u23F0", 0xFF8E24AA, t("Uhr, Timer & Stoppuhr", "Clock, timer & stopwatch"), new Runnable() { public void run() { seiteSchliessen(false); uhrSeite(0); } });
        seitenPunkt("\uD83D\uDCF6", 0xFF1E88E5, t("Gerät & Netzwerk", "Device & network"), new Runnable() { public void run() { seiteSchliessen(false); geraetSeite(); } });
        }
        seitenPunkt("\u2699", 0xFF78909C, t("GLX Launcher Einstellungen", "GLX Launcher settings"), new Runnable() { public void run() { seiteSchliessen(false); einstellungenOeffnen(); } });

        // Animiert einblenden.
        View rand = (View) seite.getParent();
        rand.setVisibility(View.VISIBLE);
        // Slides in from 60 dp to the left while fading in over 180 ms. Closing reverses this in
        // 140 ms and sets GONE only at the end.
        rand.setTranslationX(-dp(60));
        rand.setAlpha(0f);
        rand.animate().translationX(0f).alpha(1f).setDuration(180).start();
        if (seiteSchleier != null) seiteSchleier.setVisibility(View.VISIBLE);
        seiteOffen = true;
        // erster is set at the latest by "Add row", so this is the first point built. Focus is
        // posted so it lands after the new views are laid out.
        final View fokusZiel = erster != null ? erster : hinzu;
        fokusZiel.post(new Runnable() { public void run() { fokusZiel.requestFocus(); } });
    }

    /** Einen Seitenleisten-Punkt mit Icon bauen und anhängen. */
    View seitenPunkt(String icon, int farbe, String label, final Runnable aktion) {
        LinearLayout zeile = new LinearLayout(this);
        zeile.setOrientation(LinearLayout.HORIZONTAL);
        zeile.setGravity(Gravity.CENTER_VERTICAL);
        zeile.setPadding(dp(10), dp(8), dp(14), dp(8));
        zeile.setFocusable(true);
        zeile.setClickable(true);
        zeile.setBackground(knopfHg(true));
        zeile.setOnFocusChangeListener(knopfFokus);
        zeile.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { aktion.run(); } });

        ImageView bild = new ImageView(this);
        bild.setImageDrawable(sym(icon, farbe));
        zeile.addView(bild, new LinearLayout.LayoutParams(dp(56), dp(56)));

        TextView beschriftung = text(label, 19, d.text);
        beschriftung.setSingleLine(true);
        beschriftung.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams btxt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btxt.setMargins(dp(16), 0, 0, 0);
        zeile.addView(beschriftung, btxt);

        LinearLayout.LayoutParams zp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        zp.setMargins(0, dp(3), 0, dp(3));
        seite.addView(zeile, zp);
        return zeile;
    }

    /** Seitenleiste schließen. zurueckfokus: Fokus zurück auf die auslösende Kachel (sonst keiner). */
    void seiteSchliessen(boolean zurueckfokus) {
        // Repeated calls do nothing, so a close triggered by a focus change does not restart the
        // animation.
        if (!seiteOffen) return;
        seiteOffen = false;
        if (seiteSchleier != null) seiteSchleier.setVisibility(View.GONE);
        final View rand = (View) seite.getParent();
        rand.animate().translationX(-dp(60)).alpha(0f).setDuration(140)
            .withEndAction(new Runnable() { public void run() { rand.setVisibility(View.GONE); } })
            .start();
        if (zurueckfokus) {
            // After a rebuild the opening tile is detached from the window, so focus falls back to
            // the first tile.
            if (seiteVon != null && seiteVon.isAttachedToWindow()) seiteVon.requestFocus();
            else ersteKachelFokus();
        }
    }

    /** Android-Einstellungen öffnen (erste Aktion, die das Gerät kennt). */
    void systemEinstellung(String[] aktionen) {
        for (String a : aktionen) {
            // An action no activity handles throws, and the loop then tries the next one.
            try { startActivity(new Intent(a).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; } catch (Exception e) { /* nächste */ }
        }
        // Final fallback is the general settings screen; only if that fails too is a hint shown.
        try { startActivity(new Intent(Settings.ACTION_SETTINGS)); }
        catch (Exception e) { hinweis(t("Diese Einstellung gibt es auf diesem Gerät nicht.", "This setting is not available on this device.")); }
    }

    /** Systemsuche öffnen: die erste Suchaktion, die das Gerät kennt. */
    void suchen() {
        // Tried in this order; the first one that starts wins.
        String[] kandidaten = { "android.search.action.GLOBAL_SEARCH", Intent.ACTION_ASSIST,
                "android.intent.action.WEB_SEARCH" };
        for (String a : kandidaten) {
            try { startActivity(new Intent(a).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; } catch (Exception e) { /* nächste */ }
        }
        hinweis(t("Keine Suche auf diesem Gerät gefunden.", "No search found on this device."));
    }

    /** Fokuswechsel auf eine Kachel: Seitenleiste schließen, Hintergrund der App folgen
     *  lassen und die Reihe der Kachel ins Bild scrollen. */
    void fokusGeaendert(View fokus) {
        if (fokus != null && fokus instanceof Kachel) {
            Kachel kachel = (Kachel) fokus;
            // Focus reaching a tile closes the side bar without sending focus back, since the tile
            // already has it.
            if (seiteOffen) seiteSchliessen(false);
            if (kachel.daten instanceof App) hgFolgt((App) kachel.daten);
            else hgFolgt(null);
            // Die Reihe der fokussierten Kachel senkrecht ins Bild scrollen.
            if (!touch && kachel.getParent() != null && kachel.getParent().getParent() instanceof HorizontalScrollView) {
                HorizontalScrollView spur = (HorizontalScrollView) kachel.getParent().getParent();
                View leiste = (View) spur.getParent();
                int ziel = Math.max(0, leiste.getTop() - dp(10));
                reihenScroll.smoothScrollTo(0, ziel);
            }
        }
    }

    /** Welche Reihe besitzt diese Kachel? (ID steckt im Tag.) */
    Daten.Reihe reiheVon(View kachel) {
        Object tag = kachel.getTag();
        if (tag == null) return null;
        String schluessel = String.valueOf(tag);
        int pipe = schluessel.indexOf('|');
        return pipe > 0 ? daten.finde(schluessel.substring(0, pipe)) : null;
    }
}
