package de.velvitia.launcher;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Haupt extends Activity {

    static final String VERSION = "0.3.3";

    Design d;

    SharedPreferences ep;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so background loads run one after another in the order they were
     * submitted.
     */
    final ExecutorService arbeit = Executors.newSingleThreadExecutor();

    // -------- Listen-Bausteine --------
    interface Ebene { Punkte bauen(); }
    interface Auswahl { void gewaehlt(int pos); }

    final class Punkte {
        final String titel;
        final List<String> texte = new ArrayList<>(), werte = new ArrayList<>();
        final List<Runnable> aktionen = new ArrayList<>();
        final List<Drawable> bilder = new ArrayList<Drawable>();
        int aktiv = -1;
        Punkte(String t) { titel = t; }
        /**
         * The four lists stay the same length. An entry without an icon stores null, and the icon
         * variant replaces that placeholder.
         */
        Punkte add(String t, String w, Runnable a) { texte.add(t); werte.add(w); aktionen.add(a); bilder.add(null); return this; }
        Punkte add(String t, String w, Drawable icon, Runnable a) { add(t, w, a); bilder.set(bilder.size() - 1, icon); return this; }
    }

    // -------- Hintergrund (live) --------
    // Hintergrundbild und die Abdunklung darüber.
    ImageView hgBild;
    View dunkel;
    Bitmap hgGrund;

    boolean schmal;   // schmaler Bildschirm: weniger Spalten in der Galerie

    boolean touch;    // Touch-Bedienung

    // Je GLX-Bild: hell (true) oder dunkel.
    List<Boolean> glxHellListe;

    // Aktuelles Foto des Bilder-Widgets.
    Bitmap rahmenBild;
    boolean rahmenLaedt;
    long rahmenZuletzt;
    final Runnable rahmenTakt = new Runnable() {
        public void run() {
            // Dropping any pending copy of this task keeps at most one scheduled tick.
            ui.removeCallbacks(this);
            if (bilderWidgetDa()) rahmenNaechstes(false);
        }
    };

    // Nächstes zufälliges Foto für das Bilder-Widget laden; ohne "sofort" höchstens alle 15 s.
    void rahmenNaechstes(boolean sofort) {
        // Only one load at a time. Without media permission nothing is loaded and no timer is set.
        if (rahmenLaedt || !bilderErlaubt()) return;
        // Timer ticks come every 20 s, but a non-immediate request within 15 s of the last load is
        // ignored.
        if (!sofort && System.currentTimeMillis() - rahmenZuletzt < 15000L) return;
        rahmenZuletzt = System.currentTimeMillis();
        rahmenLaedt = true;
        // Decode width is at least 240 dp or a third of the screen width, whichever is larger.
        final int breite = Math.max(dp(240), getResources().getDisplayMetrics().widthPixels / 3);
        arbeit.execute(new Runnable() { public void run() {
            Bitmap b = null;
            Cursor c = null;
            try {
                c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID}, null, null, null);
                if (c != null && c.getCount() > 0) {
                    // bis zu drei Versuche, falls ein Bild nicht lesbar ist
                    for (int i = 0; i < 3 && b == null; i++) {
                        c.moveToPosition(new Random().nextInt(c.getCount()));
                        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
                        b = Programme.bild(Haupt.this, uri.toString(), breite);
                    }
                }
            } catch (Throwable e) {
            } finally { if (c != null) c.close(); }
            final Bitmap fb = b;
            ui.post(new Runnable() { public void run() {
                // This flag is cleared on the UI thread, where it was set, so the guard above sees
                // a consistent value.
                rahmenLaedt = false;
                if (fb != null) rahmenBild = fb;
                widgetsNeu();
                ui.removeCallbacks(rahmenTakt);
                // The next tick is only scheduled after a successful load. After a failure the
                // rotation stops until something calls rahmenNaechstes again.
                if (fb != null) ui.postDelayed(rahmenTakt, 20000L);
            }});
        }});
    }

    /**
     * Decimal gigabytes with a comma: 1500000000 bytes gives "1,5 GB". Locale.ROOT fixes the dot
     * that is then replaced.
     */
    static String gb(long b) { return String.format(Locale.ROOT, "%.1f GB", b / 1e9).replace('.', ','); }

    // Hintergrundart:
    // "bild:/Pfad" = einzelnes Bild vom Datenspeicher, "ordner:<id>" = zufällig aus einem
    // Ordner der Fotogalerie, "glx:NN" = bestimmtes GLX-Bild, "wechsel" = alle im Wechsel,
    // "vorlage:NN" = erzeugte Vorlage.
    // Lädt, weichzeichnet und passt im Hintergrund ein und zeigt das Ergebnis an.
    void hintergrundSetzen() {
        final String art = hgArt();
        final int weich = ep.getInt("weich", 0);
        // Zu hell wirkende Bilder dunkler abdimmen; dunkle bleiben bei der Grundstärke.
        final int dimmen = ep.getInt("dimmen", 25);
        int eff = dimmen;
        // Bright GLX pictures are dimmed by at least 45 percent. Dark ones and all other kinds use
        // the stored value unchanged.
        if (art.startsWith("glx:") && glxHell(glxNr(art))) eff = Math.max(dimmen, 45);
        // The dimming percentage becomes the alpha byte of a black colour: 25 gives 25*255/100 =
        // 63 (0x3F000000) and 45 gives 114 (0x72000000). With Kachel.hgDunkel off the colour is 0,
        // which is fully transparent.
        final int schwarz = Kachel.hgDunkel ? (((eff * 255 / 100) << 24)) : 0;
        dunkel.setBackgroundColor(schwarz);
        // The old timer is removed first, so only one rotation is ever pending. Only rotating
        // kinds set a new one, at least one minute later (the default 5 gives 300000 ms).
        ui.removeCallbacks(hgTakt);
        if (art.equals("wechsel") || art.startsWith("ordner:")) {
            ui.postDelayed(hgTakt, Math.max(1, ep.getInt("hgMinuten", 5)) * 60000L);
        }
        arbeit.execute(new Runnable() {
            public void run() {
                Bitmap roh = null;
                if (art.startsWith("bild:")) roh = Hintergrund.ladeBild(art.substring(5));
                else if (art.startsWith("glx:")) roh = glxBild(glxNr(art),
                        getResources().getDisplayMetrics().widthPixels);
                else if (art.equals("wechsel")) roh = glxBild(new Random().nextInt(glxAnzahl()),
                        getResources().getDisplayMetrics().widthPixels);
                else if (art.startsWith("ordner:")) roh = ordnerBild(art.substring(7));
                // Fallback order: if the chosen source gives no picture, GLX picture 0 is tried;
                // template kinds skip straight to the generated template.
                if (roh == null && !art.startsWith("vorlage:"))
                    roh = glxBild(0, getResources().getDisplayMetrics().widthPixels);
                if (roh == null) {
                    int nr = 0;
                    // The number after the first colon picks the template. For "wechsel", indexOf
                    // gives -1 and the whole string fails to parse, as does a "bild:" path, so
                    // both fall back to template 0.
                    try { nr = Integer.parseInt(art.substring(art.indexOf(':') + 1)); } catch (Exception e) {}
                    roh = Hintergrund.vorlage(getCacheDir(), nr, d);
                }
                DisplayMetrics dm = getResources().getDisplayMetrics();
                final Bitmap b = Hintergrund.einpassen(Hintergrund.weich(roh, weich),
                        dm.widthPixels, dm.heightPixels, ep.getInt("hgPassen", 0),
                        ep.getInt("hgLage", 0), ep.getInt("hgZoom", 100));
                ui.post(new Runnable() { public void run() {
                    hgGrund = b;
                    hgBild.setImageBitmap(b);
                }});
            }
        });
    }

    /**
     * Never returns less than 1, so Random.nextInt always gets a positive bound and the gallery
     * shows at least one picture tile, even if the list could not be read.
     */
    int glxAnzahl() { glxListe(); return Math.max(1, glxHellListe.size()); }
    boolean glxHell(int nr) { glxListe(); return nr >= 0 && nr < glxHellListe.size() && glxHellListe.get(nr); }
    /**
     * Everything after "glx:" is parsed; a missing or non-numeric number gives picture 0.
     */
    int glxNr(String art) { int nr = 0; try { nr = Integer.parseInt(art.substring(4)); } catch (Exception e) {} return nr; }
    /**
     * Read only once. If reading fails, the list stays empty and is not retried, so every picture
     * counts as dark. Lines with fewer than two fields are skipped, so list positions count only
     * complete lines.
     */
    void glxListe() {
        if (glxHellListe != null) return;
        glxHellListe = new ArrayList<Boolean>();
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    getAssets().open("hg/liste.txt"), "UTF-8"));
            String z;
            while ((z = r.readLine()) != null) {
                String[] p = z.split(";");
                if (p.length >= 2) glxHellListe.add(p[1].equals("1"));  // 1 = hell -> dunkler abdimmen
            }
            r.close();
        } catch (Exception e) {}
    }

    // Ein gebündeltes GLX-Bild aus den Assets, auf die Zielbreite verkleinert.
    Bitmap glxBild(int nr, int ziel) {
        try {
            InputStream in = getAssets().open(String.format(Locale.ROOT, "hg/%02d.jpg", nr));
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The loop treats 1920 as the source width and doubles inSampleSize while the next
            // halving still reaches the target width. For example, a target of 480 gives 2, then
            // 4, and stops before 8 (1920/8 = 240 < 480), so the image decodes about 480 wide. A
            // target of 1920 or more keeps 1.
            opt.inSampleSize = 1;
            while (1920 / (opt.inSampleSize * 2) >= ziel) opt.inSampleSize *= 2;
            Bitmap b = BitmapFactory.decodeStream(in, null, opt);
            in.close();
            return b;
        } catch (Exception e) { return null; }
    }

    // Ein zufälliges Bild aus einem Fotogalerie-Ordner.
    Bitmap ordnerBild(String ordnerId) {
        if (!bilderErlaubt()) return null;
        Cursor c = null;
        try {
            c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.BUCKET_ID + "=?",
                    new String[]{ordnerId}, null);
            // Returns null when the folder has no pictures, so the caller falls back to GLX
            // picture 0.
            if (c == null || c.getCount() == 0) return null;
            c.moveToPosition(new Random().nextInt(c.getCount()));
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            return Programme.bild(this, uri.toString(), getResources().getDisplayMetrics().widthPixels);
        } catch (Throwable t) { return null;
        } finally { if (c != null) c.close(); }
    }

    // Ordner der Fotogalerie für den Hintergrund wählen.
    void hgOrdnerWahl() {
        if (!bilderErlaubt()) {
            // Android 13 (API 33) and later use READ_MEDIA_IMAGES, older versions
            // READ_EXTERNAL_STORAGE. The method returns right after asking, and the folder list is
            // only built on a later call once access is granted.
            try { requestPermissions(new String[]{Build.VERSION.SDK_INT >= 33
                    ? android.Manifest.permission.READ_MEDIA_IMAGES : android.Manifest.permission.READ_EXTERNAL_STORAGE}, 9); } catch (Exception e) {}
            return;
        }
        final List<String> ids = new ArrayList<String>(), namen = new ArrayList<String>();
        final Map<String, Integer> anz = new HashMap<String, Integer>();
        Cursor c = null;
        try {
            c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                    null, null, null);
            while (c != null && c.moveToNext()) {
                String id = c.getString(0), nm = c.getString(1);
                if (id == null) continue;
                // Folders keep the order in which they first appear, with a picture count per
                // folder. A missing name is shown as "?".
                if (!anz.containsKey(id)) { ids.add(id); namen.add(nm != null ? nm : "?"); anz.put(id, 0); }
                anz.put(id, anz.get(id) + 1);
            }
        } catch (Throwable e) {
        } finally { if (c != null) c.close(); }
        if (ids.isEmpty()) {
            meldung(t("Keine Bilder gefunden", "No pictures found"), t(
                "Auf diesem Gerät gibt es noch keine Bilder-Ordner. Kopiere Bilder zum Beispiel mit dem "
                + "GLX Explorer in einen Ordner (etwa Pictures/Hintergrund).",
                "There are no picture folders on this device yet. Copy pictures into a folder (e.g. "
                + "Pictures/Background), for example with GLX Explorer."));
            return;
        }
        List<String> etiketten = new ArrayList<String>();
        for (int i = 0; i < ids.size(); i++) etiketten.add("\ud83d\udcc1 " + namen.get(i) + "  (" + anz.get(ids.get(i)) + ")");
        auswahl(t("Ordner für den Hintergrund", "Folder for the background"), etiketten, -1, new Auswahl() {
            public void gewaehlt(int pos) {
                // The folder name is stored next to its id so it can be shown without a new query.
                ep.edit().putString("hintergrund", "ordner:" + ids.get(pos)).putString("hgOrdnerName", namen.get(pos)).apply();
                allesNeu(true);
            }
        });
    }

    void hgMinutenWahl() {
        final int[] w = {1, 2, 5, 10, 15, 30, 60};
        List<String> punkte = new ArrayList<String>();
        // Index 2 is 5 minutes, the default. A stored value not in the list also leaves this
        // preselected.
        int akt = 2;
        for (int i = 0; i < w.length; i++) {
            punkte.add(w[i] + " " + t("Minuten", "minutes"));
            if (w[i] == ep.getInt("hgMinuten", 5)) akt = i;
        }
        auswahl(t("Bild wechseln alle", "Change picture every"), punkte, akt, new Auswahl() {
            public void gewaehlt(int pos) {
                ep.edit().putInt("hgMinuten", w[pos]).apply();
                hintergrundSetzen();
            }
        });
    }

    // Galerie der GLX-Hintergründe als Kacheln; die erste Kachel wählt alle im Wechsel.
    void hintergrundGalerie() {
        menueMerken(); menueSchliessen();
        LinearLayout ziel = seiteVoll("seite:hgwahl",
                t("Hintergrund wählen", "Choose background"), null);
        final int anzahl = glxAnzahl();
        // Two columns only on narrow touch screens, otherwise four.
        final int spalten = touch && schmal ? 2 : 4;
        final int abstand = dp(14);
        // Example: a page width of 1000 px, 4 columns and a 14 px gap give (1000 - 42) / 4 = 239
        // px wide tiles, and 239 * 9 / 16 = 134 px high.
        final int kw = (seitenBreite() - (spalten - 1) * abstand) / spalten;
        final int kh = kw * 9 / 16;   // 16:9
        final String art = hgArt();
        LinearLayout zeile = null;
        FrameLayout erste = null;
        // Position -1 is the "all, changing" tile. Shifting by one makes a new row start every
        // spalten tiles, and the first tile of a row gets no left margin.
        for (int nr = -1; nr < anzahl; nr++) {
            if ((nr + 1) % spalten == 0) {
                zeile = new LinearLayout(this);
                zeile.setClipChildren(false);
                LinearLayout.LayoutParams zp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                zp.setMargins(0, 0, 0, abstand);
                ziel.addView(zeile, zp);
            }
            final int but = nr;
            final FrameLayout kachel = new FrameLayout(this);
            kachel.setFocusable(true); kachel.setClickable(true);
            kachel.setPadding(dp(4), dp(4), dp(4), dp(4));
            final GradientDrawable norm = new GradientDrawable();
            norm.setCornerRadius(dp(12)); norm.setColor(0x33000000);
            final GradientDrawable akton = new GradientDrawable();
            akton.setCornerRadius(dp(12)); akton.setColor(d.akzent);
            akton.setStroke(dp(2), 0xFFFFFFFF);
            StateListDrawable tief = new StateListDrawable();
            tief.addState(new int[]{android.R.attr.state_focused}, akton);
            tief.addState(new int[]{android.R.attr.state_pressed}, akton);
            tief.addState(new int[0], norm);
            kachel.setBackground(tief);
            kachel.setOnFocusChangeListener(knopfFokus);
            final ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setClipToOutline(true);
            GradientDrawable bn = new GradientDrawable();
            bn.setCornerRadius(dp(9)); bn.setColor(0xFF202020);
            iv.setBackground(bn);
            kachel.addView(iv, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            TextView name = text(nr < 0 ? "\ud83d\udd00 " + t("Alle im Wechsel", "All, changing") : "", 15, 0xFFFFFFFF);
            name.setShadowLayer(dp(3), 0, dp(1), 0xEE000000);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            np.setMargins(dp(10), 0, 0, dp(8));
            kachel.addView(name, np);
            // && binds before ||, so the -1 tile is marked only for "wechsel" and picture tiles
            // only for their own "glx:" number.
            boolean gewaehlt = nr < 0 && art.equals("wechsel") || art.equals("glx:" + nr);
            if (gewaehlt) {
                TextView haken = text("\u2714", 22, 0xFFFFFFFF);
                haken.setShadowLayer(dp(3), 0, dp(1), 0xEE000000);
                FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
                hp.setMargins(0, dp(6), dp(10), 0);
                kachel.addView(haken, hp);
                // The selected tile always takes focus. If none is selected, GLX picture 0 gets
                // it, not the "all" tile.
                erste = kachel;
            }
            kachel.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) {
                ep.edit().putString("hintergrund", but < 0 ? "wechsel" : "glx:" + but).apply();
                if (but < 0) hinweis(t("Wechselt alle ", "Changes every ") + ep.getInt("hgMinuten", 5) + t(" Minuten.", " minutes."));
                overlaySchliessen();
                allesNeu(true);
            }});
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(kw, kh);
            cp.setMargins((nr + 1) % spalten == 0 ? 0 : abstand, 0, 0, 0);
            zeile.addView(kachel, cp);
            if (erste == null && nr == 0) erste = kachel;
            // The "all" tile previews picture 0. Previews are decoded at least 240 px wide.
            final int arbeitNr = nr < 0 ? 0 : nr;
            arbeit.execute(new Runnable() { public void run() {
                final Bitmap b = glxBild(arbeitNr, Math.max(240, kw));
                ui.post(new Runnable() { public void run() { if (b != null) iv.setImageBitmap(b); } });
            }});
        }
        fokusAuf(erste);
    }

    Ebene schonerMenue() {
        return new Ebene() { public Punkte bauen() {
            Punkte p = new Punkte(t("Bildschirmschoner", "Screensaver"));
            final String art = ep.getString("schonerArt", "glx");
            final String[] wert = {"glx", "ordner", "video", "widget:uhr", "widget:analog", "widget:timer", "widget:wetter", "widget:wetter7", "widget:weltuhr", "widget:kalender"};
            final List<String> namen = Arrays.asList(
                    t("GLX-Bilder im Wechsel", "GLX pictures, changing"),
                    t("Bilder aus Ordner (wie Hintergrund)", "Pictures from folder (as background)"),
                    t("Eigenes Video", "Own video"),
                    "Widget: " + widgetName("uhr"), "Widget: " + widgetName("analog"), "Widget: " + widgetName("timer"),
                    "Widget: " + widgetName("wetter"), "Widget: " + widgetName("wetter7"),
                    "Widget: " + widgetName("weltuhr"), "Widget: " + widgetName("kalender"));
            // An unknown stored kind gives -1, and the first name is then shown.
            int akt = Arrays.asList(wert).indexOf(art);
            p.add("\u25b6 " + t("Vorschau", "Preview"), null, new Runnable() { public void run() { schonerVorschau(); } });
            p.add("\ud83c\udf19 " + t("Inhalt", "Content"), akt >= 0 ? namen.get(akt) : namen.get(0), new Runnable() { public void run() {
                auswahl(t("Inhalt", "Content"), namen, Arrays.asList(wert).indexOf(ep.getString("schonerArt", "glx")), new Auswahl() { public void gewaehlt(int pos) {
                    ep.edit().putString("schonerArt", wert[pos]).apply();
                    // Position 2 must stay "video" in wert; wert and namen share positions and
                    // must be kept in the same order.
                    if (pos == 2) videoWahl();   // Video gewählt: gleich mitwählen
                }});
            }});
            p.add("\ud83c\udfac " + t("Video wählen", "Choose video"), ep.getString("schonerVideoName", t("keins", "none")), new Runnable() { public void run() { videoWahl(); } });
            p.add("\ud83d\udd52 " + t("Uhr anzeigen", "Show clock"), anAus("schonerUhr", true), umschalten("schonerUhr", true));
            p.add("\u23f1 " + t("Bild wechseln alle", "Change picture every"), ep.getInt("hgMinuten", 5) + " min", new Runnable() { public void run() { hgMinutenWahl(); } });
            p.add("\u2714 " + t("Als Bildschirmschoner einschalten", "Switch on as screensaver"), null, new Runnable() { public void run() {
                // The hint only shows if the settings screen opened. A device without it throws,
                // and the manual path is shown instead.
                try { startActivity(new Intent(Settings.ACTION_DREAM_SETTINGS)); hinweis(t("Dort „GLX Launcher“ auswählen.", "Select \"GLX Launcher\" there.")); }
                catch (Exception e) { meldung(t("Bildschirmschoner", "Screensaver"),
                        t("Dieses Gerät lässt die Auswahl nicht direkt zu. Einstellungen > Gerät > Bildschirmschoner (oder Display > Bildschirmschoner) > GLX Launcher.",
                              "This device does not allow choosing it directly. Settings > Device > Screensaver (or Display > Screensaver) > GLX Launcher.")); }
            }});
            return p;
        }};
    }

}
