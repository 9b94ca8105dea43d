package de.velvitia.launcher;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class Haupt extends Activity {

    SharedPreferences ep;
    Design d;
    Daten daten;
    boolean touch;

    FrameLayout wurzel;
    ScrollView reihenScroll;
    FrameLayout menuePanel;
    LinearLayout seite;
    boolean seiteOffen;
    View overlay;          // geöffnete Vollseite über dem Startbildschirm
    Runnable offeneSeite;  // baut die geöffnete Vollseite neu auf
    View seiteSchleier;    // Schleier hinter der seitlichen Seite
    View seiteZurueckKnopf;

    /**
     * Posts back to the main thread, where views may be changed.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so background jobs run one at a time in submission order.
     */
    final ExecutorService arbeit = Executors.newSingleThreadExecutor();

    final Wetter wetter = new Wetter();
    final List<Wetter> mehrWetter = new ArrayList<>();
    final List<Ebene> stapel = new ArrayList<>();

    interface Auswahl {
        void gewaehlt(int p0);
    }

    // ScrollView, das fokussierte Elemente mit etwas Abstand zum Rand ins Bild holt
    static class RandScroll extends ScrollView {
        final int rand;

        RandScroll(Context context, int rand) {
            super(context);
            this.rand = rand;
        }

        @Override
        protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
            Rect mitRand = new Rect(rect);
            mitRand.top -= rand;
            mitRand.bottom += rand;
            return super.computeScrollDeltaToGetChildRectOnScreen(mitRand);
        }
    }

    // ======================== Sichern und Wiederherstellen ========================

    void wiederherstellen() {
        // namen and ziele are parallel lists: the chosen position indexes both. A null target
        // means opening the document picker.
        List<String> namen = new ArrayList<>();
        List<Object> ziele = new ArrayList<>();
        String zuletzt = ep.getString("sicherungUri", "");
        if (zuletzt.length() > 0) {
            namen.add("🕘 " + t("Zuletzt benutzte Sicherung", "Last used backup") + "  ·  "
                    + ep.getString("sicherungName", ""));
            ziele.add(Uri.parse(zuletzt));
        }
        File intern = sicherungsDatei();
        if (intern.exists()) {
            namen.add("📱 " + t("Interner Speicher: ", "Internal storage: ") + intern.getName() + "  ·  "
                    + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(new Date(intern.lastModified())));
            ziele.add(intern);
        }
        namen.add("📂 " + t("Sicherung suchen: USB-Stick, Netzlaufwerk", "Find backup: USB stick, network drive"));
        ziele.add(null);
        auswahl(t("Welche Sicherung laden?", "Which backup to restore?"), namen, -1, (pos) -> {
            Object o = ziele.get(pos);
            if (o == null) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                dateiAppStarten(i, 7402,
                        t("Mit welcher App die Sicherung suchen?", "Find the backup with which app?"));
            } else {
                try {
                    // A File is the internal backup and a Uri is the last used one; ladenAus
                    // closes the stream after reading it.
                    InputStream zeig = o instanceof File ? new FileInputStream((File) o)
                            : getContentResolver().openInputStream((Uri) o);
                    ladenAus(zeig);
                } catch (Exception e) {
                    meldung(t("Sicherung nicht lesbar", "Backup not readable"),
                            t("Die Datei ist nicht mehr da oder nicht erreichbar (Netzlaufwerk aus?).",
                              "The file is gone or not reachable (network drive off?).")
                                    + "\n\n" + e.getMessage());
                }
            }
        });
    }

    void ladenAus(InputStream eingang) throws Exception {
        // The whole file is read into memory and decoded as UTF-8 before parsing.
        ByteArrayOutputStream roh = new ByteArrayOutputStream();
        byte[] puffer2 = new byte[8192];
        int r;
        while ((r = eingang.read(puffer2)) > 0) {
            roh.write(puffer2, 0, r);
        }
        eingang.close();
        JSONObject stapel = new JSONObject(roh.toString("UTF-8"));
        // Invalid files are rejected before anything is overwritten; the caller shows the
        // exception text.
        if (!stapel.has("daten") || !stapel.has("einstellungen")) {
            throw new Exception(t("Das ist keine GLX-Launcher-Sicherung.", "This is not a GLX Launcher backup."));
        }
        JSONObject datenJson = stapel.getJSONObject("daten");
        // A backup without rows is refused, so a restore never leaves the launcher with no rows.
        if (datenJson.optJSONArray("reihen") == null || datenJson.optJSONArray("reihen").length() == 0) {
            throw new Exception(t("Die Sicherung enthält keine Reihen, sie wird nicht geladen.",
                    "The backup contains no rows, it will not be restored."));
        }

        // Vorher den aktuellen Stand in "vor-dem-laden.json" sichern
        try {
            FileOutputStream vor = openFileOutput("vor-dem-laden.json", MODE_PRIVATE);
            vor.write(sicherungJson().toString().getBytes("UTF-8"));
            vor.close();
        } catch (Exception ignored) {
        }

        daten.laden(datenJson.toString());
        daten.speichern();

        JSONObject set = stapel.getJSONObject("einstellungen");
        JSONObject typen = stapel.optJSONObject("typen");
        SharedPreferences.Editor e = ep.edit();
        Iterator<String> keys = set.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object wert = set.get(key);
            // Type precedence is the "typen" map from the backup, then the MENGEN and LANGE name
            // lists, then the JSON value's own type.
            String typ = typen != null ? typen.optString(key, "") : "";
            try {
                if (typ.equals("menge") || drin(MENGEN, key)) {
                    e.putStringSet(key, mengeAus(wert));
                } else if (typ.equals("lang") || drin(LANGE, key)) {
                    e.putLong(key, wert instanceof Number ? ((Number) wert).longValue()
                            : Long.parseLong(String.valueOf(wert)));
                } else if (typ.equals("komma")) {
                    // "komma" expects a number; any other value throws, and only this entry is
                    // skipped.
                    e.putFloat(key, ((Number) wert).floatValue());
                } else if (wert instanceof Boolean) {
                    e.putBoolean(key, (Boolean) wert);
                } else if (wert instanceof Integer) {
                    e.putInt(key, (Integer) wert);
                } else if (wert instanceof Long) {
                    e.putLong(key, (Long) wert);
                } else if (wert instanceof Number) {
                    e.putFloat(key, ((Number) wert).floatValue());
                } else {
                    e.putString(key, String.valueOf(wert));
                }
            } catch (Exception ex) {
                // einzelner Eintrag defekt: überspringen, der Rest wird geladen
            }
        }
        // commit writes synchronously, so the settings are on disk before the screen is rebuilt.
        e.commit();
        hinweis(t("Sicherung geladen.", "Backup restored."));
        allesNeu(false);
        appsLaden();
        wetterLaden(true);
    }

    // Einstellungen, die als String-Menge gespeichert werden
    static final String[] MENGEN = {
            "weiterAus", "weiterWeg",
    };

    // Einstellungen, die als long gespeichert werden (Zeitstempel); sie dürfen
    // nicht über float laufen, sonst gehen Stellen verloren.
    static final String[] LANGE = {
            "timerLetzt", "updateGeprueft", "timerEnde", "sicherungZeit",
    };

    void sicherungErgebnis(int req, Intent data) {
        Uri uri = data == null ? null : data.getData();
        // A cancelled picker returns no Uri, and nothing happens.
        if (uri == null) return;
        // 7401 is the save request; any other code, such as 7402 from wiederherstellen, is treated
        // as loading.
        boolean brauchtBearbeiten = req == 7401;
        int rechte = Intent.FLAG_GRANT_READ_URI_PERMISSION
                | (brauchtBearbeiten ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
        boolean dauerhaft = false;
        // If the provider refuses persistable rights, the backup still runs, but the Uri is not
        // remembered as the last used backup.
        try {
            getContentResolver().takePersistableUriPermission(uri, rechte);
            dauerhaft = true;
        } catch (Throwable ignored) {
            // nicht jeder Anbieter erlaubt dauerhafte Rechte
        }
        String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
        try {
            if (req == 7401) {
                // "wt" truncates the target, so a shorter backup leaves no leftover bytes from an
                // older file.
                OutputStream aus = getContentResolver().openOutputStream(uri, "wt");
                aus.write(sicherungJson().toString(2).getBytes("UTF-8"));
                aus.close();
                if (dauerhaft) {
                    ep.edit().putString("sicherungUri", uri.toString()).putString("sicherungName", name).apply();
                }
                // The save time is recorded even when the Uri itself could not be remembered.
                ep.edit().putLong("sicherungZeit", System.currentTimeMillis()).apply();
                meldung(t("Gesichert", "Saved"),
                        t("Die Sicherung wurde an dem gewählten Ort gespeichert:\n", "The backup was saved to the chosen place:\n")
                                + name);
            } else {
                InputStream eingang = getContentResolver().openInputStream(uri);
                ladenAus(eingang);
                // On load, the Uri is remembered only after ladenAus succeeded, because a failure
                // jumps to the catch.
                if (dauerhaft) {
                    ep.edit().putString("sicherungUri", uri.toString()).putString("sicherungName", name).apply();
                }
            }
        } catch (Exception e) {
            // getMessage can be null; String.valueOf turns that into the text "null".
            meldung(req == 7401
                            ? t("Sichern fehlgeschlagen", "Backup failed")
                            : t("Sicherung nicht lesbar", "Backup not readable"),
                    String.valueOf(e.getMessage()));
        }
    }

    // ======================== Hilfe ========================

    void hilfe() {
        if (touch) {
            meldung(t("Wo finde ich was?", "Where is what?"),
                    t("• Apps starten: auf das Symbol tippen.\n"
                            + "• App-Menü (Favoriten, Reihe, Umbenennen, Verstecken, Kindersperre, Deinstallieren): App lange drücken.\n"
                            + "• Oben rechts „⚙ Menü“: Suche, Alle Apps, Wetter, Kalender, Gerät und die Launcher-Einstellungen.\n"
                            + "• Das ⚙ neben einer Reihe: nur diese Reihe anpassen.\n"
                            + "• Wetter, Uhr oder Kalender antippen: eigene Seite mit Vorhersage bzw. Kalender.\n"
                            + "• Hoch- und Querformat: einfach drehen.",
                            "• Start apps: tap the icon.\n"
                                    + "• App menu (favourites, row, rename, hide, parental lock, uninstall): long-press the app.\n"
                                    + "• Top right \"⚙ Menu\": search, all apps, weather, calendar, device and the launcher settings.\n"
                                    + "• The ⚙ next to a row: customise just this row.\n"
                                    + "• Tap weather, clock or calendar: own page with forecast or calendar.\n"
                                    + "• Portrait and landscape: just rotate."));
        } else {
            meldung(t("Wo finde ich was?", "Where is what?"),
                    t("• Apps starten: Symbol wählen, OK.\n"
                            + "• App-Menü (Favoriten, Reihe, Umbenennen, Verstecken, Kindersperre, Deinstallieren): lange OK oder Menü-Taste.\n"
                            + "• An der ersten App einer Reihe nach links: Leiste mit Reihe anpassen, Suche, Alle Apps, Wetter, Kalender, Gerät und Launcher-Einstellungen.\n"
                            + "• Einstellungen öffnen sich rechts, Zurück-Taste geht eine Ebene zurück.\n"
                            + "• Wetter, Uhr oder Kalender wählen: eigene Seite mit Vorhersage bzw. Kalender.",
                            "• Start apps: select an icon, press OK.\n"
                                    + "• App menu (favourites, row, rename, hide, parental lock, uninstall): long-press OK or the menu key.\n"
                                    + "• At the first app of a row press left: panel with customise row, search, all apps, weather, calendar, device and launcher settings.\n"
                                    + "• Settings open on the right, Back goes up one level.\n"
                                    + "• Select weather, clock or calendar: own page with forecast or calendar."));
        }
    }

    // ======================== Vollseiten ========================

    // Schließt offene Menüs und Seiten und legt eine neue Vollseite mit Kopfzeile an;
    // liefert den scrollbaren Inhaltsbereich.
    LinearLayout seiteVoll(String tag, String titel, Runnable neuAufbauen) {
        if (overlay != null) {
            wurzel.removeView(overlay);
            overlay = null;
        }
        if (menuePanel != null) {
            // menueMerken runs while the menu stack is still filled; the stack is cleared only
            // afterwards.
            menueMerken();
            stapel.clear();
            wurzel.removeView(menuePanel);
            menuePanel = null;
        }
        if (seiteOffen) {
            seiteOffen = false;
            ((View) seite.getParent()).setVisibility(View.GONE);
            if (seiteSchleier != null) {
                seiteSchleier.setVisibility(View.GONE);
            }
        }
        // Kept so the open page can be rebuilt later with the same content.
        offeneSeite = neuAufbauen;
        FrameLayout voll = new FrameLayout(this);
        // The masks keep the RGB of each colour and replace only its alpha, e.g. 0xfa000000 gives
        // alpha 250 of 255, so the page is nearly opaque.
        voll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{mix(d.hg, d.akzent, d.hell ? 0.03F : 0.1F) & 0xffffff | 0xf6000000,
                        d.hg & 0xffffff | 0xfa000000}));
        // A clickable page consumes taps, so they don't reach the home screen beneath.
        voll.setClickable(true);
        LinearLayout spalte = new LinearLayout(this);
        spalte.setOrientation(LinearLayout.VERTICAL);
        // These paddings are subtracted again in seitenBreite, so changing them here means
        // changing seitenBreite to match.
        int links = randX() + dp(touch ? 14.0F : 24.0F);
        int oben = randY() + dp(touch ? 12.0F : 16.0F);
        int rechts = randX() + dp(touch ? 14.0F : 24.0F);
        spalte.setPadding(links, oben, rechts, dp(8.0F) + randY());
        voll.addView(spalte, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout kopf = new LinearLayout(this);
        kopf.setGravity(Gravity.CENTER_VERTICAL);
        kopf.setPadding(seitenLuft(), dp(6.0F), seitenLuft(), dp(6.0F));
        kopf.setClipChildren(false);
        kopf.setClipToPadding(false);
        TextView zurueck = knopf("◀ " + t("Zurück", "Back"), () -> overlaySchliessen());
        kopf.addView(zurueck);
        seiteZurueckKnopf = zurueck;
        TextView ueberschrift = text(titel, 26.0F, d.text);
        ueberschrift.setTypeface(Typeface.DEFAULT_BOLD);
        ueberschrift.setSingleLine(true);
        ueberschrift.setEllipsize(TextUtils.TruncateAt.END);
        ueberschrift.setPadding(dp(18.0F), 0, 0, 0);
        kopf.addView(ueberschrift, new LinearLayout.LayoutParams(0, -2, 1.0F));
        spalte.addView(kopf);

        // 30 dp scroll margin, matching the 30 dp bottom padding of inhalt.
        ScrollView scroll = new RandScroll(this, dp(30.0F));
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout inhalt = new LinearLayout(this);
        inhalt.setOrientation(LinearLayout.VERTICAL);
        inhalt.setClipChildren(false);
        inhalt.setPadding(seitenLuft(), dp(20.0F), seitenLuft(), dp(30.0F));
        scroll.addView(inhalt, new ViewGroup.LayoutParams(-1, -2));
        spalte.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0F));

        // Startbildschirm darunter nicht mehr fokussierbar
        ((ViewGroup) reihenScroll.getParent()).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        wurzel.addView(voll, new FrameLayout.LayoutParams(-1, -1));
        overlay = voll;
        // The tag identifies which page is open, e.g. mehrOrteLaden checks for "seite:wetter"
        // before rebuilding.
        voll.setTag(tag);
        return inhalt;
    }

    void fokusAuf(View v) {
        if (v != null) {
            // Posted so the focus request runs after the view is attached and laid out; null is
            // ignored.
            v.post(() -> v.requestFocus());
        }
    }

    // Abgerundeter Kasten; auf Wunsch fokussierbar mit hervorgehobenem Fokus-Rahmen
    LinearLayout kasten(boolean fokussierbar) {
        LinearLayout kasten = new LinearLayout(this);
        kasten.setOrientation(LinearLayout.VERTICAL);
        kasten.setPadding(dp(16.0F), dp(14.0F), dp(16.0F), dp(14.0F));
        GradientDrawable normal = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{mix(d.flaeche, d.akzent, d.hell ? 0.04F : 0.1F), d.flaeche});
        normal.setCornerRadius(dp(16.0F));
        normal.setStroke(dp(1.0F), d.hell ? d.linie : -9668472);
        if (fokussierbar) {
            GradientDrawable fokus = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{mix(d.auswahl, d.akzent, 0.25F), d.auswahl});
            fokus.setCornerRadius(dp(16.0F));
            fokus.setStroke(dp(3.0F), d.akzent);
            StateListDrawable zustaende = new StateListDrawable();
            // The focused state must be added before the empty state set, because
            // StateListDrawable uses the first matching entry and the empty set matches every
            // state.
            zustaende.addState(new int[]{android.R.attr.state_focused}, fokus);
            zustaende.addState(new int[0], normal);
            kasten.setBackground(zustaende);
            kasten.setFocusable(true);
            kasten.setOnFocusChangeListener(knopfFokus);
        } else {
            kasten.setBackground(normal);
        }
        return kasten;
    }

    // Nutzbare Breite des Inhalts einer Vollseite
    int seitenBreite() {
        return getResources().getDisplayMetrics().widthPixels - dp(touch ? 14.0F : 24.0F) * 2 - randX() * 2 - dp(16.0F)
                - seitenLuft() * 2;
    }

    int seitenLuft() {
        return dp(touch ? 6.0F : 20.0F);
    }

    void alleAppsSeite() {
        LinearLayout inhalt = seiteVoll("seite:apps", t("Alle Apps", "All apps"), () -> alleAppsSeite());
        Daten.Reihe reihe = null;
        // No break: if several rows have type "alle", the last one wins.
        for (Daten.Reihe r : daten.reihen) {
            if (r.typ.equals("alle")) {
                reihe = r;
            }
        }
        if (reihe == null) {
            // A temporary row used only to list the apps; it is not added to daten.
            reihe = new Daten.Reihe("alle", "alle");
        }
        List<App> apps = appsFuer(reihe);
        int breite = seitenBreite() - dp(16.0F);
        int zielBreite = dp(touch ? 120.0F : 170.0F);
        int symbolGroesse = dp(touch ? 72.0F : 100.0F);
        // At least three columns, e.g. 1000 px width with 340 px target gives 1000/340 = 2, which
        // is raised to 3, so each column is 333 px.
        int spalten = Math.max(3, breite / zielBreite);
        int spaltenBreite = breite / spalten;
        LinearLayout gitter = new LinearLayout(this);
        gitter.setOrientation(LinearLayout.VERTICAL);
        gitter.setClipChildren(false);
        gitter.setClipToPadding(false);
        gitter.setPadding(dp(8.0F), dp(10.0F), dp(8.0F), dp(10.0F));
        inhalt.addView(gitter, new LinearLayout.LayoutParams(-1, -2));
        View erste = null;
        LinearLayout zeile = null;
        for (int i = 0; i < apps.size(); i++) {
            // Row 0 always opens a new line first, so zeile is never null when a tile is added.
            if (i % spalten == 0) {
                zeile = new LinearLayout(this);
                zeile.setClipChildren(false);
                zeile.setClipToPadding(false);
                gitter.addView(zeile, new LinearLayout.LayoutParams(-1, -2));
            }
            App a = apps.get(i);
            LinearLayout kachel = new LinearLayout(this);
            kachel.setOrientation(LinearLayout.VERTICAL);
            kachel.setGravity(Gravity.CENTER_HORIZONTAL);
            kachel.setPadding(dp(6.0F), dp(10.0F), dp(6.0F), dp(8.0F));
            kachel.setFocusable(true);
            kachel.setClickable(true);
            kachel.setBackground(knopfHg(true));
            kachel.setOnFocusChangeListener(knopfFokus);
            kachel.setOnClickListener(v -> starten(a, false));
            // Effectively final copy of reihe for the lambda.
            Daten.Reihe rr = reihe;
            kachel.setOnLongClickListener(v -> {
                appMenue(a, rr, null);
                return true;
            });
            ImageView bild = new ImageView(this);
            if (a.sym != null) {
                Drawable.ConstantState zustand = a.sym.getConstantState();
                // Each tile gets its own mutated copy, so changes to it don't affect the shared
                // a.sym; without a constant state the original drawable is used.
                bild.setImageDrawable(zustand != null ? zustand.newDrawable(getResources()).mutate() : a.sym);
            }
            kachel.addView(bild, new LinearLayout.LayoutParams(symbolGroesse, symbolGroesse));
            TextView beschriftung = text(name(a), touch ? 14.0F : 17.0F, vText());
            beschriftung.setGravity(Gravity.CENTER);
            beschriftung.setMaxLines(2);
            beschriftung.setEllipsize(TextUtils.TruncateAt.END);
            beschriftung.setShadowLayer(dp(3.0F), 0.0F, dp(1.0F), schatten());
            beschriftung.setPadding(0, dp(6.0F), 0, 0);
            kachel.addView(beschriftung, new LinearLayout.LayoutParams(-1, -2));
            // The column width minus the 6 dp margin on each side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(spaltenBreite - dp(12.0F), -2);
            params.setMargins(dp(6.0F), dp(6.0F), dp(6.0F), dp(6.0F));
            zeile.addView(kachel, params);
            if (erste == null) {
                erste = kachel;
            }
        }
        if (apps.isEmpty()) {
            inhalt.addView(text(t("Keine Apps gefunden.", "No apps found."), 18.0F, d.text2));
        }
        if (!daten.versteckt.isEmpty()) {
            LinearLayout leiste = new LinearLayout(this);
            leiste.setPadding(0, dp(6.0F), 0, 0);
            leiste.addView(knopf("🙈 " + t("Versteckte Apps", "Hidden apps") + " (" + daten.versteckt.size()
                    + ")", () -> versteckteApps()));
            inhalt.addView(leiste);
        }
        // Focus goes to the first tile, or to the back button when there are no apps.
        fokusAuf(erste == null ? seiteZurueckKnopf : erste);
    }

    static final class App {
        String name, pkg, komp;
        Drawable sym, banner;
        Intent start;
        long installiert; // Installationszeitpunkt
    }

    // ======================== Weitere Wetter-Orte ========================

    // Format je Zeile: Ort \t Breite \t Länge
    void mehrOrteLesen() {
        mehrWetter.clear();
        // An empty setting splits into one empty line, which has fewer than three fields, so the
        // list stays empty.
        String[] zeilen = ep.getString("wetterMehr", "").split("\n");
        for (String zeile : zeilen) {
            String[] teile = zeile.split("\t");
            if (teile.length >= 3) {
                Wetter ort = new Wetter();
                ort.ort = teile[0];
                try {
                    ort.lat = Double.parseDouble(teile[1]);
                    ort.lon = Double.parseDouble(teile[2]);
                } catch (Exception e) {
                    // Lines with unreadable coordinates are dropped; fields beyond the third are
                    // ignored.
                    continue;
                }
                mehrWetter.add(ort);
            }
        }
    }

    /**
     * Writes the same tab and line format that mehrOrteLesen reads; Double.toString output parses
     * back to the same value.
     */
    void mehrOrteSpeichern() {
        StringBuilder builder = new StringBuilder();
        for (Wetter ort : mehrWetter) {
            builder.append(ort.ort).append('\t').append(ort.lat).append('\t').append(ort.lon).append('\n');
        }
        ep.edit().putString("wetterMehr", builder.toString()).apply();
    }

    // Lädt veraltete Orte (älter als 20 Minuten) im Hintergrund neu und
    // aktualisiert danach die Wetterseite, falls sie offen ist.
    void mehrOrteLaden() {
        // A snapshot of the list is iterated in the background, so changes to mehrWetter on the UI
        // thread don't affect the loop; the Wetter objects themselves are shared.
        List<Wetter> orte = new ArrayList<>(mehrWetter);
        arbeit.execute(() -> {
            for (Wetter ort : orte) {
                // 1200000 ms is 20 minutes; a place that was never loaded has an old stand and is
                // always refreshed.
                if (System.currentTimeMillis() - ort.stand > 1200000L) {
                    ort.aktualisieren();
                }
            }
            ui.post(() -> {
                // Rebuilds only if the weather page is still the open page.
                if (overlay != null && "seite:wetter".equals(overlay.getTag())) {
                    wetterSeite();
                }
            });
        });
    }

}
