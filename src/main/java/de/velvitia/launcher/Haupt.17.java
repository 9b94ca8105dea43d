package de.velvitia.launcher;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// This file shows part of the class Haupt, the launcher's main activity. This part builds the
// menus for rows, apps, the header and the parental lock, and helps with continue-watching entries.
// Members used here but declared elsewhere in the class:
//   static final String[] MEDIEN_PKG
//   String t(String s, String s1)
//   String tb(String s, String s1, String s2, String s3)
//   String name(App app)
//   String reiheName(Daten.Reihe reihe)
//   void weiterRecht()
//   void appRechteOeffnen()
//   void neueReihe(String erstesApp)
//   void appsHinzufuegen(Daten.Reihe r)
//   void menue(Ebene ebene)
//   void menueZurueck()
//   void menueNeu()
//   void auswahl(String s, List<String> list, int i, Auswahl auswahl)
//   void eingabe(String s, String s1, boolean z, Eingabe eingabe)
//   void hinweis(String s)
//   void pinFragen(Runnable ok)
//   void pinSetzen(Runnable danach)
//   String anAus(String s, boolean z)
//   Runnable umschalten(String key, boolean std)
//   void allesNeu(boolean z)
//   void gesperrteApps()
//   void versteckteApps()
//   void iconPaketWahl()
//   void widgetsWahl()
//   void wetterOrtFragen()
//   void speicherOeffnen(boolean z)
public class Haupt extends Activity {

    Daten daten;
    SharedPreferences ep;
    IconPaket iconPaket;
    boolean nurWaehlen;
    final Map<String, App> apps = new LinkedHashMap<>();
    List<Programme.Prog> weiterCache = new ArrayList<>();
    List<Programme.Kanal> kanaeleCache = new ArrayList<>();

    interface Ebene {
        Punkte bauen();
    }

    static final class App {
        String name, pkg, komp;
        long installiert;
        Intent start;
        Drawable sym, banner;
    }

    interface Auswahl {
        void gewaehlt(int i);
    }

    interface Eingabe {
        void fertig(String text);
    }

    final class Punkte {
        final String titel;
        final List<String> texte = new ArrayList<>(), werte = new ArrayList<>();
        final List<Runnable> aktionen = new ArrayList<>();
        final List<Drawable> bilder = new ArrayList<>();
        /**
         * -1 until set elsewhere.
         */
        int aktiv = -1;

        Punkte(String titel) {
            this.titel = titel;
        }

        /**
         * Keeps texte, werte, aktionen and bilder the same length so one index addresses a whole
         * item. Items added this way have no image.
         */
        Punkte add(String t, String w, Runnable a) {
            texte.add(t);
            werte.add(w);
            aktionen.add(a);
            bilder.add(null);
            return this;
        }

        /**
         * Adds the item through add(t, w, a) first, then replaces the null image just appended
         * with bild.
         */
        Punkte add(String t, String w, Drawable bild, Runnable a) {
            add(t, w, a);
            bilder.set(bilder.size() - 1, bild);
            return this;
        }
    }

    // ── Reihen-Einstellungen ──
    Ebene reihenMenue() {
        return new Ebene() {
            @Override
            public Punkte bauen() {
                Punkte p = new Punkte(t("Reihen verwalten", "Manage rows"));
                for (final Daten.Reihe r : daten.reihen) {
                    p.add((r.sichtbar ? "☑ " : "☐ ") + reiheName(r),
                            r.sichtbar ? t("sichtbar", "shown") : t("ausgeblendet", "hidden"),
                            new Runnable() {
                                public void run() {
                                    menue(reiheMenue(r));
                                }
                            });
                    // unter einer sichtbaren "Weitersehen"-Reihe die Apps eingerückt zum Umschalten
                    if (r.typ.equals("weiter") && r.sichtbar) for (final String pkg : weiterApps()) {
                        // weiterAus holds the packages switched off in the continue-watching row.
                        // It is read again for every package, so each line shows the current
                        // state.
                        boolean an = !ep.getStringSet("weiterAus", new HashSet<String>()).contains(pkg);
                        App a = apps.get(pkg);
                        p.add("      " + (an ? "☑ " : "☐ ") + (a != null ? name(a) : pkg),
                                weiterStatus(pkg, an),
                                a != null ? a.sym : null,
                                new Runnable() {
                                    public void run() {
                                        weiterUmschalten(pkg);
                                    }
                                });
                    }
                }
                // Anlegen als "Neue Reihe" am Ende
                p.add("➕ " + t("Neue Reihe anlegen", "Create new row"), null, new Runnable() {
                    public void run() {
                        neueReihe(null);
                    }
                });
                return p;
            }
        };
    }

    // ── "Weitersehen": Apps, die Medien zeigen ──
    List<String> weiterApps() {
        // Order of the result: packages with entries in weiterCache first, in cache order, even if
        // they are not in apps. Then channel packages that are non-empty and in apps. Then any
        // other media apps, sorted by name ignoring case. Each package appears only once.
        List<String> liste = new ArrayList<>();
        for (Programme.Prog pr : weiterCache) {
            if (!liste.contains(pr.pkg)) liste.add(pr.pkg);
        }
        for (Programme.Kanal k : kanaeleCache) {
            if (k.pkg != null && k.pkg.length() > 0
                    && !liste.contains(k.pkg) && apps.containsKey(k.pkg)) liste.add(k.pkg);
        }
        // zusätzlich weitere Medien-Apps, über Kategorie, Paketname oder
        // App-Namen erkannt, alphabetisch angehängt
        final List<String> rest = new ArrayList<>();
        for (App aa : apps.values()) {
            // The launcher's own package is never offered as a media app.
            if (liste.contains(aa.pkg) || aa.pkg.equals(getPackageName())) continue;
            if (medienApp(aa)) rest.add(aa.pkg);
        }
        Collections.sort(rest, new Comparator<String>() {
            public int compare(String x, String y) {
                return name(apps.get(x)).compareToIgnoreCase(name(apps.get(y)));
            }
        });
        liste.addAll(rest);
        return liste;
    }

    // Medienerkennung über mehrere Wege: App-Kategorie, Paketname, Wörter im App-Namen.
    boolean medienApp(App a) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // App categories exist only from API 26 on. A failed lookup, such as a package
                // that is no longer installed, is swallowed and detection goes on with the name
                // checks.
                int kat = getPackageManager().getApplicationInfo(a.pkg, 0).category;
                if (kat == ApplicationInfo.CATEGORY_AUDIO
                        || kat == ApplicationInfo.CATEGORY_VIDEO) return true;
            } catch (Exception ignored) {
            }
        }
        // The appended dot lets MEDIEN_PKG entries that end in a dot also match at the end of the
        // package name, e.g. "com.example.tv" is tested as "com.example.tv.".
        String pkg = a.pkg.toLowerCase(Locale.ROOT) + ".";
        for (String m : MEDIEN_PKG) if (pkg.contains(m)) return true;
        // Lowercases with Locale.ROOT so the device language cannot change letters, then turns
        // every run of characters outside a-z, 0-9, äöü and + into one space. The padding makes
        // each word sit between spaces, e.g. "RTL+ Serien" becomes " rtl+ serien ", which matches
        // "rtl+" and "serien" but not "rtl" inside "rtlplus".
        String label = " " + name(a).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9äöü+]+", " ") + " ";
        for (String w : MEDIEN_WORT) if (label.contains(" " + w + " ")) return true;
        return false;
    }

    // Wörter, die auf einen Video-Dienst hindeuten (wortweise verglichen).
    static final String[] MEDIEN_WORT = new String[]{
            "ard", "zdf", "rtl", "rtl+", "joyn", "wow", "arte", "3sat", "funk",
            "kika", "phoenix", "mediathek", "prime", "max", "kino", "filme",
            "serien", "stream"
    };

    /**
     * Hidden apps report only "hidden". Otherwise the entries for pkg are counted, e.g. 3 entries
     * give "3 entries". With none, an app that still has channels reports "channels only", and all
     * others report "reports nothing yet".
     */
    String weiterStatus(String pkg, boolean an) {
        if (!an) return t("ausgeblendet", "hidden");
        int n = 0;
        for (Programme.Prog pr : weiterCache) if (pkg.equals(pr.pkg)) n++;
        // keine Einträge: meldet die App wenigstens Kanäle?
        if (n <= 0) {
            for (Programme.Kanal ch : kanaeleCache) if (pkg.equals(ch.pkg)) {
                return t("nur Kanäle", "channels only");
            }
        }
        return n > 0 ? n + (n == 1 ? t(" Eintrag", " entry") : t(" Einträge", " entries"))
                : t("meldet noch nichts", "reports nothing yet");
    }

    /** Blendet die App in "Weitersehen" aus oder wieder ein */
    void weiterUmschalten(String pkg) {
        // Copies the stored set, because the set returned by getStringSet must not be modified.
        // remove returning false means the package was not hidden, so it is added, which makes the
        // call a toggle.
        Set<String> aus = new HashSet<>(ep.getStringSet("weiterAus", new HashSet<String>()));
        if (!aus.remove(pkg)) aus.add(pkg);
        ep.edit().putStringSet("weiterAus", aus).apply();
        allesNeu(true);
    }

    Ebene reiheMenue(final Daten.Reihe r) {
        return new Ebene() {
            @Override
            public Punkte bauen() {
                Punkte p = new Punkte(reiheName(r));
                p.add((r.sichtbar ? "☑ " : "☐ ") + t("Auf der Startseite zeigen", "Show on home screen"),
                        r.sichtbar ? t("Ja", "Yes") : t("Nein", "No"), new Runnable() {
                            public void run() {
                                r.sichtbar = !r.sichtbar;
                                daten.speichern();
                                allesNeu(true);
                            }
                        });
                p.add("✏ " + t("Umbenennen", "Rename"), null, new Runnable() {
                    public void run() {
                        eingabe(t("Name der Reihe (leer = Standard)", "Row name (empty = default)"), reiheName(r),
                                false, new Eingabe() {
                                    public void fertig(String s) {
                                        // Only surrounding spaces are removed. An empty input is
                                        // stored as "", which the prompt calls the default name.
                                        r.name = s.trim();
                                        daten.speichern();
                                        allesNeu(true);
                                    }
                                });
                    }
                });
                if (r.eigeneListe()) p.add("➕ " + t("App hinzufügen", "Add app"), null, new Runnable() {
                    public void run() {
                        appsHinzufuegen(r);
                    }
                });
                // Widget-Reihe: angezeigte Widgets wählen
                if (r.typ.equals("widgets")) p.add("🧩 " + t("Widgets wählen", "Choose widgets"), null, new Runnable() {
                    public void run() {
                        widgetsWahl();
                    }
                });

                // Weitersehen: Medienzugriff freischalten + Apps ein/ausblenden
                if (r.typ.equals("weiter") && Programme.moeglich(Haupt.this)) {
                    p.add("🔑 " + t("Weiterschauen anderer Apps erlauben", "Allow continue watching of other apps"),
                            Programme.erlaubt(Haupt.this) ? t("Erlaubt", "Allowed") : t("Fehlt", "Missing"),
                            new Runnable() {
                                public void run() {
                                    // When access is already granted, the app's permission
                                    // settings are opened instead of the request.
                                    if (Programme.erlaubt(Haupt.this)) appRechteOeffnen();
                                    else weiterRecht();
                                }
                            });
                }
                // gleiche Liste wie unter "Reihen verwalten", mit App-Symbol,
                // Antippen schaltet direkt um
                if (r.typ.equals("weiter")) for (final String pkg : weiterApps()) {
                    boolean an = !ep.getStringSet("weiterAus", new HashSet<String>()).contains(pkg);
                    final App a = apps.get(pkg);
                    p.add((an ? "☑ " : "☐ ") + (a != null ? name(a) : pkg),
                            weiterStatus(pkg, an),
                            a != null ? a.sym : null,
                            new Runnable() {
                                public void run() {
                                    weiterUmschalten(pkg);
                                }
                            });
                }
                // Ausgeblendete Einträge wieder anzeigen
                if ((r.typ.equals("weiter") || r.typ.equals("kanaele"))
                        && ep.getStringSet("weiterWeg", new HashSet<String>()).size() > 0)
                    p.add("↩ " + t("Ausgeblendete Einträge zeigen", "Show hidden entries"),
                            String.valueOf(ep.getStringSet("weiterWeg", new HashSet<String>()).size()),
                            new Runnable() {
                                public void run() {
                                    ep.edit().remove("weiterWeg").apply();
                                    allesNeu(true);
                                    menueNeu();
                                    hinweis(t("Alle Einträge sind wieder da.", "All entries are back."));
                                }
                            });
                // Weitersehen: "Eine Reihe je App" an/aus
                if (r.typ.equals("weiter"))
                    p.add("▤ " + t("Eine Reihe je App", "One row per app"),
                            ep.getBoolean("weiterJeApp", true) ? t("Ja", "Yes") : t("Nein", "No"),
                            new Runnable() {
                                public void run() {
                                    // Reads and writes with the same default, true, so the first
                                    // tap turns an unset flag off.
                                    ep.edit().putBoolean("weiterJeApp",
                                            !ep.getBoolean("weiterJeApp", true)).apply();
                                    allesNeu(true);
                                }
                            });
                // Sortierung der Reihe mit allen Apps
                if (r.typ.equals("alle")) {
                    final String[] namen = {"A–Z", t("Neueste zuerst", "Newest first"),
                            t("Eigene Reihenfolge", "Own order")};
                    // Math.min maps any stored value above 2 to "Own order". The chosen index is
                    // stored as-is, so positions 0 to 2 of namen and of the list passed to auswahl
                    // must stay in the same order.
                    p.add("↕ " + t("Sortierung", "Sorting"), namen[Math.min(2, ep.getInt("sortierung", 0))],
                            new Runnable() {
                                public void run() {
                                    auswahl(t("Sortierung", "Sorting"), Arrays.asList(namen[0], namen[1],
                                            namen[2] + t(" (App lange drücken > Verschieben)", " (long-press app > Move)")),
                                            Math.min(2, ep.getInt("sortierung", 0)), new Auswahl() {
                                                public void gewaehlt(int i) {
                                                    ep.edit().putInt("sortierung", i).apply();
                                                    allesNeu(true);
                                                }
                                            });
                                }
                            });
                }
                p.add("⬆ " + t("Nach oben", "Move up"), null, new Runnable() {
                    public void run() {
                        int i = daten.reihen.indexOf(r);
                        // Also false when the row is no longer in the list (index -1). The first
                        // row stays in place.
                        if (i > 0) {
                            Collections.swap(daten.reihen, i, i - 1);
                            daten.speichern();
                            allesNeu(true);
                        }
                    }
                });
                p.add("⬇ " + t("Nach unten", "Move down"), null, new Runnable() {
                    public void run() {
                        int i = daten.reihen.indexOf(r);
                        // The last row stays in place.
                        if (i < daten.reihen.size() - 1) {
                            Collections.swap(daten.reihen, i, i + 1);
                            daten.speichern();
                            allesNeu(true);
                        }
                    }
                });
                // Only rows of type "eigen" can be deleted. The menu goes back before the rebuild
                // because this submenu belongs to the removed row.
                if (r.typ.equals("eigen")) p.add("🗑 " + t("Reihe löschen", "Delete row"), null, new Runnable() {
                    public void run() {
                        daten.reihen.remove(r);
                        daten.speichern();
                        menueZurueck();
                        allesNeu(true);
                    }
                });
                return p;
            }
        };
    }

    // ── Übersicht Apps ──
    Ebene appsMenue() {
        return new Ebene() {
            @Override
            public Punkte bauen() {
                Punkte p = new Punkte(t("Apps", "Apps"));
                p.add("🙈 " + t("Versteckte Apps", "Hidden apps"), String.valueOf(daten.versteckt.size()),
                        new Runnable() {
                            public void run() {
                                versteckteApps();
                            }
                        });
                String sp = ep.getString("speicherApp", "");
                // The stored package's name is shown only while that app is in apps. Otherwise the
                // storage settings label is shown.
                p.add("📁 " + t("Dateimanager", "File manager"), sp.length() > 0 && apps.get(sp) != null
                        ? name(apps.get(sp)) : t("Speicher-Einstellungen", "Storage settings"),
                        new Runnable() {
                            public void run() {
                                // Set before speicherOeffnen(true) so the flag is already in place
                                // when it runs.
                                nurWaehlen = true;
                                speicherOeffnen(true);
                            }
                        });
                // A null iconPaket means the original icons are used.
                p.add("🧩 " + t("Icon-Paket", "Icon pack"), iconPaket == null ? t("Original", "Original")
                        : ep.getString("iconPaketName", ""), new Runnable() {
                    public void run() {
                        iconPaketWahl();
                    }
                });
                p.add("❓ " + t("App-Menü: App lange drücken", "App menu: long-press an app"), null, new Runnable() {
                    public void run() {
                        hinweis(tb(
                                "Auf einer App lange OK drücken: Favoriten, Reihen, Verschieben, Umbenennen, Verstecken, Kindersperre.",
                                "Long-press OK on an app: favourites, rows, move, rename, hide, parental lock.",
                                "Eine App lange drücken: Favoriten, Reihen, Verschieben, Umbenennen, Verstecken, Kindersperre.",
                                "Long-press an app: favourites, rows, move, rename, hide, parental lock."));
                    }
                });
                return p;
            }
        };
    }

    /** Kopfzeile: Uhr, Datum, Wetter, Netzwerk und Widget-Auswahl */
    Ebene kopfMenue() {
        return new Ebene() {
            @Override
            public Punkte bauen() {
                Punkte p = new Punkte(t("Uhr, Wetter & Widgets", "Clock, weather & widgets"));
                // Each key is passed with the same default to anAus for the shown value and to
                // umschalten for the toggle.
                p.add("🕒 " + t("Uhr oben", "Clock at top"), anAus("kopfUhr", true), umschalten("kopfUhr", true));
                p.add("📅 " + t("Datum oben", "Date at top"), anAus("kopfDatum", true), umschalten("kopfDatum", true));
                p.add("🕒 " + t("24-Stunden-Uhr", "24-hour clock"), anAus("h24", true), umschalten("h24", true));
                p.add("🌤 " + t("Wetter oben", "Weather at top"), anAus("kopfWetter", true), umschalten("kopfWetter", true));
                p.add("🌤 " + t("Wetter-Ort", "Weather place"),
                        ep.getString("wetterOrt", "").length() == 0 ? t("Nicht gewählt", "Not set")
                                : ep.getString("wetterOrt", ""), new Runnable() {
                            public void run() { wetterOrtFragen(); }
                        });
                p.add("🌐 " + t("Netzwerk oben", "Network at top"), anAus("kopfNetz", true), umschalten("kopfNetz", true));
                p.add("🧩 " + t("Widgets wählen", "Choose widgets"), null, new Runnable() {
                    public void run() {
                        widgetsWahl();
                    }
                });
                return p;
            }
        };
    }

    /** Kindersperre */
    Ebene sperreMenue() {
        return new Ebene() {
            @Override
            public Punkte bauen() {
                Punkte p = new Punkte(t("Kindersperre", "Parental lock"));
                // A PIN counts as set when the stored "pin" string is non-empty.
                boolean pin = ep.getString("pin", "").length() > 0;
                p.add("🔑 " + t("PIN", "PIN"), pin ? t("Gesetzt", "Set") : t("Keine", "None"),
                        new Runnable() {
                            public void run() {
                                // Checked again at tap time rather than taken from the value read
                                // when the menu was built.
                                if (ep.getString("pin", "").length() == 0) {
                                    pinSetzen(new Runnable() {
                                        public void run() {
                                            menueNeu();
                                        }
                                    });
                                } else {
                                    // Changing or removing an existing PIN first requires entering
                                    // it.
                                    pinFragen(new Runnable() {
                                        public void run() {
                                            auswahl("PIN", Arrays.asList(t("PIN ändern", "Change PIN"),
                                                    t("PIN entfernen (hebt alle Sperren auf)", "Remove PIN (removes all locks)")),
                                                    -1, new Auswahl() {
                                                        public void gewaehlt(int i) {
                                                            if (i == 0) pinSetzen(null);
                                                            else {
                                                                // PIN entfernen hebt alle Sperren auf
                                                                ep.edit().remove("pin").putBoolean("einstSperre", false)
                                                                        .apply();
                                                                daten.gesperrt.clear();
                                                                daten.speichern();
                                                                allesNeu(true);
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                                }
                            }
                        });
                p.add("🔒 " + t("Gesperrte Apps", "Locked apps"), String.valueOf(daten.gesperrt.size()),
                        new Runnable() {
                            public void run() {
                                // Without a PIN, one must be set before the locked-apps list
                                // opens.
                                if (ep.getString("pin", "").length() == 0) {
                                    pinSetzen(new Runnable() {
                                        public void run() {
                                            gesperrteApps();
                                        }
                                    });
                                } else gesperrteApps();
                            }
                        });
                p.add("⚙ " + t("Einstellungen mit PIN schützen", "Protect settings with PIN"),
                        anAus("einstSperre", false), new Runnable() {
                            public void run() {
                                // Settings protection can only be switched while a PIN exists.
                                if (ep.getString("pin", "").length() == 0)
                                    hinweis(t("Bitte zuerst eine PIN setzen.", "Please set a PIN first."));
                                else {
                                    ep.edit().putBoolean("einstSperre",
                                            !ep.getBoolean("einstSperre", false)).apply();
                                    menueNeu();
                                }
                            }
                        });
                return p;
            }
        };
    }


}
