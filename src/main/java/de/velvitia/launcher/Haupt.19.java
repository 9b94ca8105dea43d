package de.velvitia.launcher;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Haupt extends Activity {
    static final String VERSION = "0.3.3";

    boolean german;
    boolean touch;

    // Dienste
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService arbeit = Executors.newSingleThreadExecutor();
    SharedPreferences ep;
    Daten daten;
    final Wetter wetter = new Wetter();

    // App-Liste (paketName -> App)
    final Map<String, App> apps = new LinkedHashMap<>();
    boolean appsGeaendert;

    // Orts-Suche
    final Map<String, String[]> ortCache = new HashMap<>();
    Vorschlaege vorschlag;

    // Menue
    FrameLayout menuePanel;

    static final String[] WIDGET_IDS = {"uhr", "analog", "weltuhr", "datum", "wetter", "wetter7", "sonne",
            "mond", "kalender", "feiertag", "countdown", "timer", "musik", "notiz", "bilder", "akku",
            "speicher", "netz"};

    static final class App {
        String pkg;
        String komp;
        String name;
        Intent start;
        Drawable sym;
        Drawable banner;
        long installiert;
    }

    interface Ebene { Punkte bauen(); }
    interface Auswahl { void gewaehlt(int index); }
    interface Eingabe { void fertig(String wert); }
    interface Vorschlaege { List<String> holen(String text); }
    interface OrtFertig { void fertig(String[] ort); }

    final class Punkte {
        final String titel;
        final List<String> texte = new ArrayList<>();
        final List<String> werte = new ArrayList<>();
        final List<Runnable> aktionen = new ArrayList<>();
        final List<Drawable> bilder = new ArrayList<>();
        int aktiv = -1;

        Punkte(String titel) { this.titel = titel; }

        Punkte add(String text, String wert, Runnable aktion) {
            texte.add(text);
            werte.add(wert);
            aktionen.add(aktion);
            bilder.add(null);
            return this;
        }

        Punkte add(String text, String wert, Drawable bild, Runnable aktion) {
            add(text, wert, aktion);
            bilder.set(bilder.size() - 1, bild);
            return this;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Erweiterte Menues (gesperrte/versteckte Apps, Widget-Wahl, Wetter-Ort, Hintergrund)
    // ---------------------------------------------------------------------------------------

    /** Gesperrte Apps (Kindersicherung): Haken-Liste, Tippen schaltet um. */
    void gesperrteApps() {
        // The list is sorted once by displayed name, ignoring case, and the menu is rebuilt from
        // this same order each time, so entries do not jump around while they are toggled.
        List<App> sortierte = new ArrayList<>(apps.values());
        Collections.sort(sortierte, new Comparator<App>() {
            public int compare(App a, App b) {
                return name(a).compareToIgnoreCase(name(b));
            }
        });
        menue(new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(t("Gesperrte Apps (Kindersicherung)",
                        "Locked apps (parental control)"));
                for (final App app : sortierte) {
                    // The check mark is read from the live set each time the menu is rebuilt, so
                    // it shows the state after the last tap.
                    boolean gesperrt = daten.gesperrt.contains(app.pkg);
                    p.add((gesperrt ? "\u2611 " : "\u2610 ") + name(app),
                            gesperrt ? t("gesperrt", "locked") : t("frei", "open"),
                            app.sym, new Runnable() {
                        public void run() {
                            if (daten.gesperrt.contains(app.pkg)) {
                                daten.gesperrt.remove(app.pkg);
                            } else {
                                daten.gesperrt.add(app.pkg);
                            }
                            // The lock set is saved on every tap, not when the menu closes, so
                            // each change survives even if the menu is never left normally.
                            daten.speichern();
                            reihenBauen();
                            menueNeu();
                        }
                    });
                }
                return p;
            }
        });
    }

    /** Versteckte Apps: Haken-Liste, Tippen blendet ein oder aus. */
    void versteckteApps() {
        // This copy is taken once, so an app that is shown again stays in the list and can be
        // hidden again without reopening the menu.
        final List<String> versteckt = new ArrayList<>(daten.versteckt);
        if (versteckt.isEmpty()) {
            hinweis(t("Keine versteckten Apps.", "No hidden apps."));
            return;
        }
        menue(new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(t("Versteckte Apps", "Hidden apps"));
                for (final String pkg : versteckt) {
                    App app = apps.get(pkg);
                    // The mark is read from the live set, not from the copy: every entry starts
                    // unchecked and becomes checked once it is shown again.
                    boolean zeigen = !daten.versteckt.contains(pkg);
                    // An app that is hidden but no longer in the app list is shown by its package
                    // name.
                    p.add((zeigen ? "\u2611 " : "\u2610 ") + (app == null ? pkg : name(app)),
                            zeigen ? t("sichtbar", "visible") : t("versteckt", "hidden"),
                            new Runnable() {
                        public void run() {
                            if (daten.versteckt.contains(pkg)) {
                                daten.versteckt.remove(pkg);
                            } else {
                                daten.versteckt.add(pkg);
                            }
                            daten.speichern();
                            // This flag is set only when hidden apps change, not when locked apps
                            // change.
                            appsGeaendert = true;
                            reihenBauen();
                            menueNeu();
                        }
                    });
                }
                return p;
            }
        });
    }

    /** Wahl des Icon-Pakets; Eintrag 0 steht für die Original-Symbole. */
    void iconPaketWahl() {
        final Map<String, String> paketNamen = IconPaket.installierte(this);
        final List<String> pakete = new ArrayList<>(paketNamen.keySet());
        List<String> texte = new ArrayList<>();
        texte.add(t("Original-Symbole", "Original icons"));
        for (String paket : pakete) {
            texte.add(paketNamen.get(paket));
        }
        // With no icon packs installed, this hint sits at index 1 as a row that cannot be chosen.
        if (pakete.isEmpty()) {
            texte.add(t("(Kein Icon-Paket installiert. Im Play Store nach \"Icon Pack\" suchen.)",
                    "(No icon pack installed. Search the Play Store for \"icon pack\".)"));
        }
        // Index 0 is the original icons, so pack k is at k + 1. An empty or unknown stored package
        // gives indexOf -1, and -1 + 1 = 0 selects the original icons.
        int aktiv = pakete.indexOf(ep.getString("iconPaket", "")) + 1;
        auswahl(t("Icon-Paket", "Icon pack"), texte, aktiv, new Auswahl() {
            public void gewaehlt(int i) {
                if (i == 0) {
                    ep.edit().putString("iconPaket", "").apply();
                } else if (i - 1 < pakete.size()) {
                    // The display name is saved with the package, so it can be shown without
                    // querying the pack again.
                    ep.edit().putString("iconPaket", pakete.get(i - 1))
                            .putString("iconPaketName", paketNamen.get(pakete.get(i - 1))).apply();
                }
                einstellungenUebernehmen();
                overlaySchliessen();
                appsLaden();
            }
        });
    }

    /** Eine App, die nach dem Einschalten direkt startet. */
    void autostartWahl() {
        List<App> sortierte = new ArrayList<>(apps.values());
        Collections.sort(sortierte, new Comparator<App>() {
            public int compare(App a, App b) {
                return name(a).compareToIgnoreCase(name(b));
            }
        });
        List<String> texte = new ArrayList<>();
        texte.add(t("Keine (Startseite zeigen)", "None (show home screen)"));
        List<Drawable> bilder = new ArrayList<>();
        bilder.add(null);
        // Index 0 is "none", so app i in the sorted list is at i + 1. The package map keys are
        // unique, so at most one entry matches.
        int aktiv = 0;
        for (int i = 0; i < sortierte.size(); i++) {
            texte.add(name(sortierte.get(i)));
            bilder.add(sortierte.get(i).sym);
            if (sortierte.get(i).pkg.equals(ep.getString("autostart", ""))) {
                aktiv = i + 1;
            }
        }
        final List<App> liste = sortierte;
        auswahl(t("App beim Einschalten", "App at power on"), texte, bilder, aktiv, new Auswahl() {
            public void gewaehlt(int i) {
                ep.edit().putString("autostart",
                        i == 0 ? "" : liste.get(i - 1).pkg).apply();
                allesNeu(true);
            }
        });
    }

    /** Widget-Wahl: Haken-Liste, Tippen schaltet um. */
    void widgetsWahl() {
        final Daten.Reihe reihe = widgetReihe();
        widgetListe(reihe);
        menue(new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(t("Widgets", "Widgets"));
                for (final String id : WIDGET_IDS) {
                    boolean an = reihe.apps.contains(id);
                    p.add((an ? "\u2611 " : "\u2610 ") + widgetName(id), null, new Runnable() {
                        public void run() {
                            if (reihe.apps.contains(id)) {
                                reihe.apps.remove(id);
                            } else if (!touch && reihe.apps.size() >= 4) {
                                hinweis(t("Am Fernseher passen höchstens 4 Widgets nebeneinander.",
                                        "At most 4 widgets fit side by side on the TV."));
                                // Leaving here skips saving and rebuilding, so the refused tap
                                // changes nothing.
                                return;
                            } else {
                                reihe.apps.add(id);
                            }
                            // Any change, a removal included, makes the widget row visible.
                            if (!reihe.sichtbar) {
                                reihe.sichtbar = true;
                            }
                            daten.speichern();
                            reihenBauen();
                            menueNeu();
                        }
                    });
                }
                return p;
            }
        });
    }

    /** Orts-Eingabe mit Vorschlägen; mehrere Treffer werden zur Auswahl gestellt. */
    void ortEingabe(String frage, String vorgabe, final OrtFertig cb) {
        // Every suggestion is cached under its display name, ort[1]. If the user picks one
        // unchanged, the place is then found without a second search.
        vorschlag = new Vorschlaege() {
            public List<String> holen(String text) {
                List<String> namen = new ArrayList<>();
                for (String[] ort : Wetter.orte(text, german)) {
                    // The cache is locked here and when it is read in fertig, because suggestions
                    // and input may run on different threads.
                    synchronized (ortCache) {
                        ortCache.put(ort[1], ort);
                    }
                    namen.add(ort[1]);
                }
                return namen;
            }
        };
        eingabe(frage, vorgabe, false, new Eingabe() {
            public void fertig(String wert) {
                // Empty or blank input does nothing.
                if (wert.trim().length() == 0) {
                    return;
                }
                String[] treffer;
                synchronized (ortCache) {
                    // The cache is looked up with trimmed input, but the search below uses the
                    // input as typed.
                    treffer = ortCache.get(wert.trim());
                }
                if (treffer != null) {
                    cb.fertig(treffer);
                    return;
                }
                hinweis(t("Ort wird gesucht …", "Searching place …"));
                // The search runs on the single worker thread, and its result is posted back to
                // the main thread, where the dialogs are shown.
                arbeit.execute(new Runnable() {
                    public void run() {
                        final List<String[]> gefunden = Wetter.orte(wert, german);
                        ui.post(new Runnable() {
                            public void run() {
                                if (gefunden.isEmpty()) {
                                    hinweis(t("Ort nicht gefunden: ", "Place not found: ") + wert);
                                } else if (gefunden.size() == 1) {
                                    cb.fertig(gefunden.get(0));
                                } else {
                                    List<String> namen = new ArrayList<>();
                                    for (String[] ort : gefunden) {
                                        namen.add("📍 " + ort[1]);
                                    }
                                    auswahl(t("Welcher Ort?", "Which place?"), namen, 0,
                                            new Auswahl() {
                                        public void gewaehlt(int i) {
                                            cb.fertig(gefunden.get(i));
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Layout of a place: [0] short name, [1] display name, [2] latitude, [3] longitude, with both
     * coordinates as decimal text.
     */
    void hauptOrtSetzen(String[] ort) {
        // Both wetterOrt and wetterOrtGefunden get the display name of the chosen hit.
        ep.edit().putString("wetterOrt", ort[1]).putString("wetterOrtGefunden", ort[1])
                .putString("wetterLat", ort[2]).putString("wetterLon", ort[3])
                .putString("wetterName", ort[0]).apply();
        // parseDouble throws if the coordinate text is not a number.
        wetter.lat = Double.parseDouble(ort[2]);
        wetter.lon = Double.parseDouble(ort[3]);
        wetter.ort = ort[0];
        wetterLaden(false);
    }

    void wetterOrtFragen() {
        ortEingabe(t("Wetter-Ort (z. B. Berlin)", "Weather place (e.g. London)"), "", new OrtFertig() {
            public void fertig(String[] ort) {
                hauptOrtSetzen(ort);
                if (menuePanel != null) {
                    menueNeu();
                }
            }
        });
    }

    /** Wahl einer Hintergrund-Vorlage. */
    void hintergrundWahl() {
        List<String> texte = new ArrayList<>();
        // The German name list sets the count for both languages, so the two arrays must have the
        // same length.
        for (int i = 0; i < Hintergrund.NAMEN_DE.length; i++) {
            texte.add("🖼 " + (german ? Hintergrund.NAMEN_DE : Hintergrund.NAMEN_EN)[i]);
        }
        String aktuell = hgArt();
        // "vorlage:" has 8 characters, so substring(8) is the index, e.g. "vorlage:3" gives 3. Any
        // other background, such as "bild:…", preselects nothing.
        int aktiv = aktuell.startsWith("vorlage:") ? Integer.parseInt(aktuell.substring(8)) : -1;
        auswahl(t("Hintergrund-Vorlage", "Background template"), texte, aktiv, new Auswahl() {
            public void gewaehlt(int i) {
                ep.edit().putString("hintergrund", "vorlage:" + i).apply();
                allesNeu(true);
            }
        });
    }

    /** Ein Bild vom Gerät als Hintergrund - sucht Bilder in den üblichen Ordnern. */
    void eigenesBild() {
        // From API 33 on, images need READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE.
        String recht = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(recht) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission this only asks for it (request code 7) and returns; no
            // pictures are listed on this call.
            requestPermissions(new String[]{recht}, 7);
            return;
        }
        List<File> bilder = new ArrayList<>();
        File wurzel = Environment.getExternalStorageDirectory();
        for (String ordner : new String[]{"Pictures", "DCIM", "Download", "Wallpapers", "Bilder"}) {
            sammeln(new File(wurzel, ordner), bilder, 0);
        }
        if (bilder.isEmpty()) {
            meldung(t("Keine Bilder gefunden", "No pictures found"),
                    t("Lege Bilder (JPG/PNG) in den Ordner \"Pictures\" oder \"Download\" auf dem "
                            + "Fernseher, z. B. mit GLX Explorer TV, und versuche es erneut.",
                    "Put pictures (JPG/PNG) into the \"Pictures\" or \"Download\" folder on the TV, "
                            + "e.g. with GLX Explorer TV, and try again."));
            return;
        }
        List<String> texte = new ArrayList<>();
        for (File datei : bilder) {
            texte.add("🖼 " + datei.getParentFile().getName() + " / " + datei.getName());
        }
        auswahl(t("Eigenes Bild", "Own picture"), texte, -1, new Auswahl() {
            public void gewaehlt(int i) {
                ep.edit().putString("hintergrund", "bild:"
                        + bilder.get(i).getAbsolutePath()).apply();
                allesNeu(true);
            }
        });
    }

    /**
     * tiefe 0 is a top-level folder, and subfolders are followed while tiefe < 2, i.e. two levels
     * deep. Folders starting with "." are not entered.
     */
    void sammeln(File ordner, List<File> bilder, int tiefe) {
        File[] dateien = ordner.listFiles();
        // listFiles returns null for a missing or unreadable folder. The 300 limit is only checked
        // when a folder is entered, so one large folder can push the list past 300.
        if (dateien == null || bilder.size() > 300) {
            return;
        }
        for (File datei : dateien) {
            if (datei.isDirectory() && tiefe < 2 && !datei.getName().startsWith(".")) {
                sammeln(datei, bilder, tiefe + 1);
            } else if (datei.getName().toLowerCase(Locale.ROOT)
                    .matches(".*\\.(jpg|jpeg|png|webp)$")) {
                bilder.add(datei);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Selbstheilung der Einstellungen
    // ---------------------------------------------------------------------------------------

    static final String[] MENGEN = {"weiterAus", "weiterWeg"};
    static final String[] LANGE = {"timerLetzt", "updateGeprueft", "timerEnde", "sicherungZeit"};

    static boolean drin(String[] liste, String wert) {
        for (String eintrag : liste) {
            if (eintrag.equals(wert)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a JSON array, or the text form of a set such as "[a, b]", into a set, e.g. "[a, b]"
     * gives {a, b} and "[]" gives an empty set. An item that itself contains ", " is split in two.
     */
    static Set<String> mengeAus(Object wert) {
        Set<String> menge = new HashSet<>();
        if (wert instanceof JSONArray) {
            JSONArray feld = (JSONArray) wert;
            for (int i = 0; i < feld.length(); i++) {
                menge.add(feld.optString(i));
            }
        } else {
            String text = String.valueOf(wert).trim();
            if (text.startsWith("[") && text.endsWith("]")) {
                text = text.substring(1, text.length() - 1);
            }
            for (String teil : text.split(", ")) {
                if (teil.trim().length() > 0) {
                    menge.add(teil.trim());
                }
            }
        }
        return menge;
    }

    /** Bringt bekannte Mengen- und Zeitstempel-Einträge mit falschem Typ wieder in die richtige Form. */
    static void prefsReparieren(SharedPreferences sp) {
        try {
            SharedPreferences.Editor edit = sp.edit();
            boolean geaendert = false;
            for (Object eintragObj : sp.getAll().entrySet()) {
                Map.Entry eintrag = (Map.Entry) eintragObj;
                Object alt = eintrag.getValue();
                String schluessel = (String) eintrag.getKey();
                if (drin(MENGEN, schluessel) && !(alt instanceof Set)) {
                    edit.putStringSet(schluessel, mengeAus(alt));
                    geaendert = true;
                } else if (drin(LANGE, schluessel) && !(alt instanceof Long)) {
                    long wert;
                    try {
                        // A number is truncated to long, e.g. 1.9 becomes 1. Text that is not a
                        // number becomes 0.
                        wert = alt instanceof Number ? ((Number) alt).longValue()
                                : Long.parseLong(String.valueOf(alt));
                    } catch (Exception e) {
                        wert = 0;
                    }
                    edit.putLong(schluessel, wert);
                    geaendert = true;
                }
            }
            if (geaendert) {
                // commit writes at once, so reads that follow already see the repaired types.
                // Nothing is written when nothing changed.
                edit.commit();
            }
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sicherung der Einstellungen
    // ---------------------------------------------------------------------------------------

    File sicherungsDatei() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "GLX-Launcher-Sicherung.json");
    }

    JSONObject sicherungJson() throws Exception {
        JSONObject wurzel = new JSONObject();
        wurzel.put("glxLauncher", VERSION);
        wurzel.put("daten", daten.alsJson());

        JSONObject werte = new JSONObject();
        JSONObject typen = new JSONObject();
        for (Object eintragObj : ep.getAll().entrySet()) {
            Map.Entry eintrag = (Map.Entry) eintragObj;
            String schluessel = (String) eintrag.getKey();
            Object wert = eintrag.getValue();
            // The PIN, the start marker and the backup location are never written to the backup.
            if (schluessel.equals("pin") || schluessel.equals("frischGestartet")
                    || schluessel.equals("sicherungUri")) {
                continue;
            }
            // A set becomes a JSON array of strings.
            if (wert instanceof Set) {
                JSONArray feld = new JSONArray();
                for (Object element : (Set) wert) {
                    feld.put(String.valueOf(element));
                }
                werte.put(schluessel, feld);
                typen.put(schluessel, "menge");
            } else {
                werte.put(schluessel, wert);
                // The type of each value is stored beside it because JSON does not keep int and
                // long, or float and double, apart, so a restore can call the matching put method.
                typen.put(schluessel, wert instanceof Long ? "lang" : wert instanceof Float ? "komma"
                        : wert instanceof Integer ? "zahl" : wert instanceof Boolean ? "ja" : "text");
            }
        }
        wurzel.put("einstellungen", werte);
        wurzel.put("typen", typen);
        return wurzel;
    }

    void sichern() {
        List<String> auf = new ArrayList<>();
        auf.add("📱 " + t("Interner Speicher (Ordner Download)", "Internal storage (Download folder)"));
        auf.add("📂 " + t("Anderer Ort: USB-Stick, Netzlaufwerk", "Other place: USB stick, network drive"));
        auswahl(t("Wohin sichern?", "Where to save the backup?"), auf, -1, new Auswahl() {
            public void gewaehlt(int i) {
                if (i == 0) {
                    sichernIntern();
                } else {
                    Intent wahl = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    wahl.addCategory(Intent.CATEGORY_OPENABLE);
                    wahl.setType("application/json");
                    wahl.putExtra(Intent.EXTRA_TITLE, "GLX-Launcher-Sicherung.json");
                    // Request code 7401 means save and 7402 means load; dateiAppStarten and
                    // keineDateiApp branch on these codes.
                    dateiAppStarten(wahl, 7401,
                            t("Mit welcher App speichern?", "Save with which app?"));
                }
            }
        });
    }

    void sichernIntern() {
        try {
            File datei = sicherungsDatei();
            FileOutputStream s = new FileOutputStream(datei);
            s.write(sicherungJson().toString(2).getBytes("UTF-8"));
            s.close();
            // The backup time is only stored after the file was written without an exception.
            ep.edit().putLong("sicherungZeit", System.currentTimeMillis()).apply();
            meldung(t("Gesichert", "Saved"),
                    t("Die Sicherung liegt hier:\n", "The backup is here:\n")
                            + datei.getAbsolutePath());
        } catch (Exception e) {
            // String.valueOf is used because an exception message may be null.
            meldung(t("Sichern fehlgeschlagen", "Backup failed"), String.valueOf(e.getMessage()));
        }
    }

    /** Startet die Datei-App zum Wählen des Speicherorts (Speichern) bzw. zum Suchen (Laden). */
    void dateiAppStarten(Intent wahl, int code, String titel) {
        try {
            // Only loading (7402) has a second choice: GET_CONTENT with any type. Saving has no
            // fallback and goes straight to keineDateiApp.
            if (getPackageManager().queryIntentActivities(wahl, 0).isEmpty()) {
                if (code == 7402) {
                    wahl = new Intent(Intent.ACTION_GET_CONTENT);
                    wahl.addCategory(Intent.CATEGORY_OPENABLE);
                    wahl.setType("*/*");
                }
                if (getPackageManager().queryIntentActivities(wahl, 0).isEmpty()) {
                    keineDateiApp(code);
                    return;
                }
            }
            startActivityForResult(Intent.createChooser(wahl, titel), code);
        } catch (Exception e) {
            hinweis(String.valueOf(e.getMessage()));
        }
    }

    /** Keine Datei-App kann einen Speicherort wählen - Hinweis, beim Speichern Rückfallweg anbieten. */
    void keineDateiApp(final int code) {
        String explorerVersion = null;
        try {
            // getPackageInfo throws when GLX Explorer is not installed, which leaves the version
            // null and selects the second message.
            explorerVersion = getPackageManager().getPackageInfo("de.velvitia.explorer.tv", 0)
                    .versionName;
        } catch (Exception ignored) {
        }
        String meldung;
        if (explorerVersion != null) {
            meldung = t("Dein GLX Explorer (" + explorerVersion + ") kann noch nicht als "
                            + "Speicherort dienen. Das kann er ab Version 0.6.9. Bitte GLX Explorer "
                            + "aktualisieren, dann klappt USB-Stick und Netzlaufwerk direkt.",
                    "Your GLX Explorer (" + explorerVersion + ") cannot act as a save location "
                            + "yet. Version 0.6.9 and newer can. Please update GLX Explorer, then "
                            + "USB stick and network drive work directly.");
        } else {
            meldung = t("Auf diesem Gerät ist keine Datei-App installiert, die einen Speicherort "
                            + "auswählen kann. GLX Explorer ab Version 0.6.9 kann das, auch auf "
                            + "Netzlaufwerken.",
                    "No file app on this device can choose a location. GLX Explorer 0.6.9 and newer "
                            + "can, also on network drives.");
        }
        // Only for saving is the internal backup offered instead; loading just shows the message.
        if (code == 7401) {
            frage(t("Speicherort nicht verfügbar", "Location not available"),
                    meldung + t("\n\nSo lange kann ich intern sichern.",
                    "\n\nMeanwhile I can save internally."),
                    t("Intern sichern", "Save internally"), new Runnable() {
                        public void run() {
                            sichernIntern();
                        }
                    }, t("Abbrechen", "Cancel"), null);
        } else {
            meldung(t("Speicherort nicht verfügbar", "Location not available"), meldung);
        }
    }

}
