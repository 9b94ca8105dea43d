package de.velvitia.launcher;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Haupt extends Activity {
    Design d;
    boolean german;
    SharedPreferences ep;
    boolean schmal;
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService arbeit = Executors.newSingleThreadExecutor();

     interface Auswahl {
        void gewaehlt(int index);
    }

     interface OrtFertig {
        void fertig(String[] ort);
    }

    final List<Wetter> mehrWetter = new ArrayList<>();
    boolean mehrGeladen;
    boolean mehrLaedt;

    void ortHinzufuegen() {
        ortEingabe(t("Weiteren Ort hinzufügen (z. B. Hamburg)", "Add another place (e.g. London)"),
                "", daten -> arbeit.execute(() -> {
                    Wetter neu = new Wetter();
                    neu.lat = Double.parseDouble(daten[2]);
                    neu.lon = Double.parseDouble(daten[3]);
                    neu.ort = daten[0];
                    neu.aktualisieren();
                    ui.post(() -> { mehrWetter.add(neu); mehrOrteSpeichern(); wetterSeite(); });
                }));
    }

    void ortEntfernen() {
        List<String> namen = new ArrayList<>();
        for (Wetter w : mehrWetter) namen.add("🗑 " + w.ort);
        auswahl(t("Ort entfernen", "Remove place"), namen, -1, i -> {
            // An index outside the list is ignored, so nothing is removed.
            if (i >= 0 && i < mehrWetter.size()) { mehrWetter.remove(i); mehrOrteSpeichern(); wetterSeite(); }
        });
    }

    final Wetter wetter = new Wetter();
    boolean wetterVersucht;

    void wetterSeite() {
        String ort = ep.getString("wetterOrt", "");
        // The stored extra places are read only once, on the first build of this page.
        if (!mehrGeladen) { mehrGeladen = true; mehrOrteLesen(); }
        LinearLayout inhalt = seiteVoll("seite:wetter", t("Wetter", "Weather"), this::wetterSeite);
        View ersterFokus = null;
        if (ort.isEmpty() || wetter.tage == 0) {
            String zeile = ort.isEmpty()
                    ? t("Noch kein Ort gewählt.", "No place chosen yet.")
                    : wetter.fehler.length() > 0
                    ? t("Wetter konnte nicht geladen werden. Bitte Internet prüfen.",
                            "Weather could not be loaded. Please check the internet.")
                    : t("Wetter wird geladen …", "Loading weather …");
            TextView l = text(zeile, 20, d.text);
            l.setPadding(dp(4), dp(10), 0, dp(18));
            inhalt.addView(l);
            // Only the first build with a place set starts a load on its own. After that the
            // status text stays until the user refreshes.
            if (!ort.isEmpty() && !wetterVersucht) { wetterVersucht = true; wetterLaden(false); }
        } else {
            View leer = wetterBalken(inhalt, wetter);
            // The first day tile of the main place gets focus. If there are no tiles, focus falls
            // back to the main-place button.
            if (ersterFokus == null) ersterFokus = leer;
        }
        // Weitere Orte im gleichen Balken-Stil
        boolean muessLaden = false;
        for (Wetter w : mehrWetter) {
            wetterBalken(inhalt, w);
            // A place is reloaded when it has no days yet or its data is older than 20 minutes
            // (1,200,000 ms).
            if (w.tage == 0 || System.currentTimeMillis() - w.stand > 20 * 60 * 1000L) muessLaden = true;
        }
        // The flag stops every rebuild of this page from starting another load. It is released
        // after 30 s, whether or not the load has finished.
        if (muessLaden && !mehrLaedt) {
            mehrLaedt = true;
            ui.postDelayed(() -> mehrLaedt = false, 30000); // Sperre nach 30 s wieder freigeben
            mehrOrteLaden();
        }
        if (wetter.stand > 0) {
            // Locale.ROOT keeps the time digits independent of the device locale.
            TextView stand = text(t("Stand ", "Updated ") + new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(wetter.stand))
                    + "  ·  Open-Meteo  ·  " + t("Tag anklicken: Tagesverlauf", "Click a day: hourly forecast"), 13, d.text2);
            stand.setPadding(dp(4), dp(4), 0, 0);
            inhalt.addView(stand);
        }
        LinearLayout reihe = new LinearLayout(this);
        reihe.setPadding(0, dp(16), 0, 0);
        reihe.setClipChildren(false);
        TextView hauptOrt = knopf("📍 " + t("Hauptort", "Main place"), this::wetterOrtFragen);
        reihe.addView(hauptOrt);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(12), 0, 0, 0);
        reihe.addView(knopf("➕ " + t("Ort hinzufügen", "Add place"), this::ortHinzufuegen), lp);
        if (!mehrWetter.isEmpty()) {
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.setMargins(dp(12), 0, 0, 0);
            reihe.addView(knopf("🗑 " + t("Ort entfernen", "Remove place"), this::ortEntfernen), lp2);
        }
        LinearLayout.LayoutParams lpA = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpA.setMargins(dp(12), 0, 0, 0);
        reihe.addView(knopf("🔄 " + t("Aktualisieren", "Refresh"), () -> {
            wetterVersucht = true;
            hinweis(t("Wetter wird geladen …", "Loading weather …"));
            wetterLaden(false);
            for (Wetter w : mehrWetter) w.stand = 0; // alle weiteren Orte einmal neu holen
            mehrOrteLaden();
        }), lpA);
        inhalt.addView(reihe);
        fokusAuf(ersterFokus != null ? ersterFokus : hauptOrt);
    }

    /** Zeichnet einen Wetter-Balken (Header + Tage-Streifen) in den Inhalt.
     *  @return die erste Tageskachel (als Fokusziel) oder null */
    View wetterBalken(LinearLayout inhalt, Wetter w) {
        LinearLayout karte = kasten(false);
        karte.setOrientation(schmal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        karte.setGravity(Gravity.CENTER_VERTICAL);
        karte.setClipChildren(false);
        karte.setClipToPadding(false);
        int pad = dp(14);
        karte.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(-1, -2);
        klp.setMargins(0, 0, 0, dp(16));
        inhalt.addView(karte, klp);

        // Ganze Breite der Zeile berechnen – die Tage teilen sie sich gleich breit auf.
        int innen = seitenBreite() - 2 * pad - dp(24);
        int abstand = dp(10);
        // Header nimmt 20 % der Balkenbreite ein (schmal: die ganze Breite).
        int headerBreite = schmal ? innen : (int) (innen * 0.2f);

        LinearLayout kopf = new LinearLayout(this);
        kopf.setOrientation(LinearLayout.VERTICAL);
        TextView ort = text("📍 " + w.ort, 20, d.text);
        ort.setTypeface(Typeface.DEFAULT_BOLD);
        ort.setSingleLine(true);
        ort.setEllipsize(android.text.TextUtils.TruncateAt.END);
        kopf.addView(ort);
        if (!Double.isNaN(w.temp)) {
            TextView jetzt = text(Wetter.zeichen(w.code) + " " + Math.round(w.temp) + "°", 40, d.text);
            jetzt.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            kopf.addView(jetzt);
            TextView beschr = text(Wetter.text(w.code, german), 15, d.text2);
            beschr.setSingleLine(true);
            kopf.addView(beschr);
            StringBuilder extra = new StringBuilder();
            if (!Double.isNaN(w.gefuehlt)) extra.append(t("Gefühlt ", "Feels ")).append(Math.round(w.gefuehlt)).append("°");
            if (!Double.isNaN(w.wind)) extra.append(extra.length() > 0 ? "  ·  " : "").append("💨 ").append(Math.round(w.wind)).append(" km/h");
            // Sunrise and sunset are shown only when the first day has a non-empty sunrise value.
            if (w.tage > 0 && w.tagAuf[0] != null && !w.tagAuf[0].isEmpty())
                extra.append("\n🌅 ").append(w.tagAuf[0]).append("  🌇 ").append(w.tagUnter[0]);
            TextView det = text(extra.toString(), 13, d.text2);
            det.setLineSpacing(0, 1.2f);
            kopf.addView(det);
        } else {
            kopf.addView(text(t("wird geladen …", "loading …"), 15, d.text2));
        }
        karte.addView(kopf, new LinearLayout.LayoutParams(headerBreite, -2));

        View erste = null;
        // Without daily data only the header is drawn, and null tells the caller to choose another
        // focus target.
        if (w.tage == 0) return erste;
        LinearLayout tageBlock = new LinearLayout(this);
        tageBlock.setOrientation(LinearLayout.VERTICAL);
        tageBlock.setClipChildren(false);
        tageBlock.setClipToPadding(false);
        // Schmal: Kacheln in Viererreihen, sonst alle Tage in einer Reihe neben dem Header.
        int spalten = schmal ? 4 : w.tage;
        // Tiles share the row width minus the gaps between them. For example, innen 1000, header
        // 200, gap 10 and 7 days give (1000-200-10-6*10)/7 = 104 px per tile.
        int kachelBreite = ((schmal ? innen : innen - headerBreite - abstand) - (spalten - 1) * abstand) / spalten;
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                -2, -2);
        if (schmal) tlp.setMargins(0, dp(10), 0, 0); else tlp.setMargins(abstand, 0, 0, 0);
        karte.addView(tageBlock, tlp);
        LinearLayout reihe = null;
        for (int t = 0; t < w.tage; t++) {
            // A new row starts at every multiple of spalten. t = 0 always starts one, so reihe is
            // set before the first tile is added.
            if (t % spalten == 0) {
                reihe = new LinearLayout(this);
                reihe.setClipChildren(false);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-2, -2);
                if (t > 0) rlp.setMargins(0, abstand, 0, 0);
                tageBlock.addView(reihe, rlp);
            }
            final int tag = t;
            LinearLayout tk = kasten(true);
            tk.setGravity(Gravity.CENTER_HORIZONTAL);
            tk.setPadding(dp(4), dp(10), dp(4), dp(10));
            tk.setClickable(true);
            tk.setOnClickListener(v -> tagesVerlauf(w, tag));
            String kopfTxt = t == 0 ? t("Heute", "Today") : t == 1 ? t("Morgen", "Tomorrow") : "";
            String datTxt = "";
            // If the date cannot be parsed, days after tomorrow get an empty heading and every
            // tile gets an empty date line. The tile is still shown.
            try {
                Date datum = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(w.tagDatum[t]);
                if (kopfTxt.isEmpty()) kopfTxt = new SimpleDateFormat("EEEE", german ? Locale.GERMAN : Locale.ENGLISH).format(datum);
                datTxt = new SimpleDateFormat(german ? "d. MMM" : "MMM d", german ? Locale.GERMAN : Locale.ENGLISH).format(datum);
            } catch (Exception ignored) { }
            TextView k = text(kopfTxt, 15, d.text);
            k.setTypeface(Typeface.DEFAULT_BOLD);
            k.setSingleLine(true);
            k.setGravity(Gravity.CENTER);
            TextView dat = text(datTxt, 12, d.text2);
            dat.setGravity(Gravity.CENTER);
            TextView sym = text(Wetter.zeichen(w.tagCode[t]), 34, d.text);
            sym.setGravity(Gravity.CENTER);
            sym.setPadding(0, dp(4), 0, dp(2));
            TextView ext = text(Math.round(w.tagMax[t]) + "°  " + Math.round(w.tagMin[t]) + "°", 18, d.text);
            ext.setGravity(Gravity.CENTER);
            // A negative rain percentage leaves the line empty.
            TextView reg = text(w.tagRegenProz[t] >= 0 ? "☔ " + w.tagRegenProz[t] + " %" : "", 12, d.text2);
            reg.setGravity(Gravity.CENTER);
            tk.addView(k);
            tk.addView(dat);
            tk.addView(sym);
            tk.addView(ext);
            tk.addView(reg);
            LinearLayout.LayoutParams kachelLp = new LinearLayout.LayoutParams(
                    kachelBreite, -2);
            // The first tile of each row has no left gap, so rows line up on the left edge.
            kachelLp.setMargins(t % spalten == 0 ? 0 : abstand, 0, 0, 0);
            reihe.addView(tk, kachelLp);
            if (t == 0) erste = tk;
        }
        return erste;
    }

    /** Stundenverlauf eines Tages als Liniendiagramm (Open-Meteo, stündlich). */
    void tagesVerlauf(Wetter w, int tag) {
        String titel = tag == 0 ? t("Heute", "Today") : tag == 1 ? t("Morgen", "Tomorrow") : "";
        try {
            Date datum = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(w.tagDatum[tag]);
            titel = (titel.isEmpty() ? "" : titel + ", ")
                    + new SimpleDateFormat(german ? "EEEE, d. MMMM" : "EEEE, MMMM d", german ? Locale.GERMAN : Locale.ENGLISH).format(datum);
        } catch (Exception ignored) { }
        // Reloading this page shows the same place and day again.
        LinearLayout inhalt = seiteVoll("seite:wettertag", w.ort + "  ·  " + titel, () -> tagesVerlauf(w, tag));

        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < w.stunden; i++)
            if (w.stdZeit[i] != null && w.stdZeit[i].startsWith(w.tagDatum[tag])) idx.add(i);

        TextView kopf = text(Wetter.zeichen(w.tagCode[tag]) + "  " + Wetter.text(w.tagCode[tag], german)
                + "   ·   " + Math.round(w.tagMax[tag]) + "° / " + Math.round(w.tagMin[tag]) + "°"
                + (w.tagRegenProz[tag] >= 0 ? "   ·   ☔ " + w.tagRegenProz[tag] + " %" : "")
                + (w.tagAuf[tag] != null && !w.tagAuf[tag].isEmpty() ? "   ·   🌅 " + w.tagAuf[tag] + "   🌇 " + w.tagUnter[tag] : ""),
                18, d.text);
        kopf.setPadding(dp(4), 0, 0, dp(12));
        inhalt.addView(kopf);

        LinearLayout karte = kasten(false);
        karte.setPadding(dp(12), dp(12), dp(12), dp(12));
        if (idx.isEmpty()) {
            karte.addView(text(t("Für diesen Tag gibt es keinen Stundenverlauf. Bitte aktualisieren.",
                    "No hourly forecast for this day. Please refresh."), 17, d.text2));
        } else {
            View diagramm = new View(this) {
                final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override
                protected void onDraw(Canvas c) {
                    float W = getWidth();
                    float H = getHeight();
                    int n = idx.size();
                    float links = dp(8);
                    float rechts = dp(8);
                    // Each hour gets an equal slice of the width. n is at least 1 because this
                    // view is only built when idx is not empty.
                    float feld = (W - links - rechts) / n;
                    // Start values are past any real temperature, so the first non-NaN hour sets
                    // both extremes.
                    double tMax = -1e9, tMin = 1e9;
                    for (int i : idx) {
                        if (!Double.isNaN(w.stdTemp[i])) {
                            tMax = Math.max(tMax, w.stdTemp[i]);
                            tMin = Math.min(tMin, w.stdTemp[i]);
                        }
                    }
                    // Forces a span of at least 4 degrees so the division below never hits zero.
                    // All hours at 15° become 13..17. If every hour is NaN, the extremes stay at
                    // ±1e9, the span is negative, and the range becomes -2..2.
                    if (tMax - tMin < 4) { double m = (tMax + tMin) / 2; tMin = m - 2; tMax = m + 2; }
                    float oben = H * 0.30f, unten = H * 0.66f;   // Temperatur-Kurve
                    float rOben = H * 0.72f, rUnten = H * 0.88f; // Regen-Säulen
                    float wetterY = H * 0.13f;

                    // Regen-Säulen hinten
                    p.setStyle(Paint.Style.FILL);
                    for (int i = 0; i < n; i++) {
                        int reg = w.stdRegen[idx.get(i)];
                        if (reg <= 0) continue;
                        // The RGB part stays fixed and only the alpha byte scales with rain
                        // chance: reg 1 gives alpha 97, reg 50 gives 50*159/100+96 = 175, reg 100
                        // gives 255. Shift binds tighter than |, so the alpha lands in the top
                        // byte.
                        p.setColor(0x3d8bfd | (reg * 159 / 100 + 96) << 24);
                        float x0 = links + i * feld;
                        // Bar height is proportional to the percentage. 100 % fills the whole band
                        // from rOben to rUnten.
                        c.drawRect(x0 + feld * 0.15f, rUnten - (rUnten - rOben) * reg / 100f,
                                x0 + feld * 0.85f, rUnten, p);
                    }
                    // Temperatur-Linie + Fläche
                    android.graphics.Path linie = new android.graphics.Path();
                    android.graphics.Path flaeche = new android.graphics.Path();
                    for (int i = 0; i < n; i++) {
                        double t = w.stdTemp[idx.get(i)];
                        float x = links + i * feld + feld / 2;
                        // Maps tMin to the lower edge (unten) and tMax to the upper edge (oben).
                        // Smaller y is higher on screen.
                        float y = unten - (float) ((t - tMin) / (tMax - tMin) * (unten - oben));
                        // The area starts on the baseline, follows the curve, and at the last hour
                        // drops back to the baseline and closes. The gradient fill then stays
                        // below the line.
                        if (i == 0) { linie.moveTo(x, y); flaeche.moveTo(x, unten); flaeche.lineTo(x, y); }
                        else { linie.lineTo(x, y); flaeche.lineTo(x, y); }
                        if (i == n - 1) { flaeche.lineTo(x, unten); flaeche.close(); }
                    }
                    // The gradient runs from the accent at alpha 0x66 at the top to the same
                    // colour with alpha 0 at the baseline, so it fades out.
                    p.setShader(new android.graphics.LinearGradient(0, oben, 0, unten,
                            (d.akzent & 0xffffff) | 0x66000000, (d.akzent & 0xffffff), android.graphics.Shader.TileMode.CLAMP));
                    c.drawPath(flaeche, p);
                    p.setShader(null);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(dp(3));
                    p.setColor(d.akzent);
                    p.setStrokeJoin(Paint.Join.ROUND);
                    c.drawPath(linie, p);
                    // Punkte + Beschriftungen (bei engen Spalten nur jede 2.)
                    p.setStyle(Paint.Style.FILL);
                    // Below dp(34) per hour, only every second hour gets labels. The text sizes
                    // scale with feld*step, so labels grow into the space the skipped hour leaves.
                    int step = feld < dp(34) ? 2 : 1;
                    for (int i = 0; i < n; i++) {
                        int si = idx.get(i);
                        float x = links + i * feld + feld / 2;
                        double t = w.stdTemp[si];
                        float y = unten - (float) ((t - tMin) / (tMax - tMin) * (unten - oben));
                        p.setColor(d.akzent);
                        // Dots are drawn for every hour. Only the labels below are thinned out.
                        c.drawCircle(x, y, dp(3.5f), p);
                        if (i % step != 0) continue;
                        p.setTextAlign(Paint.Align.CENTER);
                        p.setColor(d.text);
                        p.setTextSize(Math.min(dp(16), feld * step * 0.42f));
                        c.drawText(Math.round(t) + "°", x, y - dp(10), p);
                        p.setTextSize(Math.min(dp(26), feld * step * 0.70f));
                        c.drawText(Wetter.zeichen(w.stdCode[si]), x, wetterY, p);
                        p.setColor(d.text2);
                        p.setTextSize(Math.min(dp(14), feld * step * 0.38f));
                        // Hour times are expected as "yyyy-MM-ddTHH:mm", where characters 11 and
                        // 12 are the hour. Shorter strings get an empty hour label.
                        String stunde = w.stdZeit[si].length() >= 13 ? w.stdZeit[si].substring(11, 13) : "";
                        c.drawText(stunde + (german ? " Uhr" : ":00"), x, H * 0.98f, p);
                        if (w.stdRegen[si] > 0) {
                            p.setTextSize(Math.min(dp(12), feld * step * 0.34f));
                            c.drawText(w.stdRegen[si] + "%", x, rOben - dp(3), p);
                        }
                    }
                }
            };
            karte.addView(diagramm, new LinearLayout.LayoutParams(-1, dp(schmal ? 300 : 360)));
        }
        inhalt.addView(karte, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout reihe = new LinearLayout(this);
        reihe.setPadding(0, dp(16), 0, 0);
        reihe.setClipChildren(false);
        TextView zurTaste = null;
        if (tag > 0) { zurTaste = knopf("◀ " + t("Vortag", "Previous day"), () -> tagesVerlauf(w, tag - 1)); reihe.addView(zurTaste); }
        TextView mehrTaste = null;
        // The last day has no next-day button, and day 0 has no previous-day button.
        if (tag < w.tage - 1) {
            mehrTaste = knopf(t("Nächster Tag", "Next day") + " ▶", () -> tagesVerlauf(w, tag + 1));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(zurTaste == null ? 0 : dp(12), 0, 0, 0);
            reihe.addView(mehrTaste, lp);
            // On the first day focus goes to "next day", because there is no previous-day button.
            if (tag == 0) zurTaste = mehrTaste;
        }
        TextView uebersicht = knopf("🌤 " + t("Wetter-Übersicht", "Weather overview"), this::wetterSeite);
        LinearLayout.LayoutParams lpU = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpU.setMargins(dp(12), 0, 0, 0);
        reihe.addView(uebersicht, lpU);
        inhalt.addView(reihe);
        fokusAuf(zurTaste != null ? zurTaste : uebersicht);
    }

}
