package de.velvitia.launcher;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Settings screen whose menus are built from Ebene objects, with text chosen by the german flag
 * and values read from the preferences in ep.
 */
public class Haupt extends Activity {

    Design d;
    boolean german;
    SharedPreferences ep;
    boolean touch;

    /**
     * Eine Menüseite: Titel und Einträge aus Text, Wert rechts, Bild und Aktion.
     */
    final class Punkte {
        final String titel;
        final List<String> texte = new ArrayList<>();
        final List<String> werte = new ArrayList<>();
        final List<Runnable> aktionen = new ArrayList<>();
        final List<Drawable> bilder = new ArrayList<>();
        int aktiv = -1;

        Punkte(String titel) {
            this.titel = titel;
        }

        /**
         * Appends to all four lists at once, so index i in texte, werte, aktionen and bilder
         * always describes the same entry.
         */
        Punkte add(String text, String wert, Runnable aktion) {
            texte.add(text);
            werte.add(wert);
            aktionen.add(aktion);
            bilder.add(null);
            return this;
        }

        Punkte add(String text, String wert, Drawable bild, Runnable aktion) {
            add(text, wert, aktion);
            // The base add has just appended null here, and size() - 1 is that new entry.
            bilder.set(bilder.size() - 1, bild);
            return this;
        }
    }

    /**
     * Builds the page anew on every call, so values reflect the preferences at that moment.
     */
    interface Ebene {
        Punkte bauen();
    }

    /**
     * Receives the index of the chosen entry in the list that was shown.
     */
    interface Auswahl {
        void gewaehlt(int punkt);
    }

    /**
     * Hauptmenü der Einstellungen.
     */
    Ebene hauptMenue() {
        return new Ebene() {
            public Punkte bauen() {
                Punkte s = new Punkte(t("GLX Launcher Einstellungen", "GLX Launcher settings"));
                s.add("📐 " + t("Größe & Bildrand", "Size & screen edge"), null, new Runnable() {
                    public void run() {
                        menue(groesseMenue());
                    }
                });
                s.add("🎨 " + t("Aussehen", "Appearance"), german ? d.name : d.nameEn, new Runnable() {
                    public void run() {
                        menue(aussehenMenue());
                    }
                });
                s.add("🖼 " + t("Hintergrund", "Background"), null, new Runnable() {
                    public void run() {
                        menue(hintergrundMenue());
                    }
                });
                s.add("🌙 " + t("Bildschirmschoner", "Screensaver"), null, new Runnable() {
                    public void run() {
                        menue(schonerMenue());
                    }
                });
                s.add("☰ " + t("Reihen verwalten", "Manage rows"), null, new Runnable() {
                    public void run() {
                        menue(reihenMenue());
                    }
                });
                s.add("📦 " + t("Apps", "Apps"), null, new Runnable() {
                    public void run() {
                        menue(appsMenue());
                    }
                });
                s.add("🕒 " + t("Uhr, Wetter & Widgets", "Clock, weather & widgets"), null, new Runnable() {
                    public void run() {
                        menue(kopfMenue());
                    }
                });
                // An empty pin counts as lock off; any non-empty pin as on.
                s.add("🔒 " + t("Kindersperre", "Parental lock"),
                        ep.getString("pin", "").length() > 0 ? t("An", "On") : t("Aus", "Off"), new Runnable() {
                            public void run() {
                                menue(sperreMenue());
                            }
                        });
                s.add("🏠 " + t("Start & Home-Taste", "Start & Home button"), standardName(), new Runnable() {
                    public void run() {
                        menue(startMenue());
                    }
                });
                s.add("🖥 " + t("System", "System"), t("Neustart, WLAN, Ton …", "Restart, Wi-Fi, sound …"), new Runnable() {
                    public void run() {
                        menue(systemMenue());
                    }
                });
                // A value of 0 means no backup has been made; otherwise the time is shown with the
                // fixed pattern, e.g. "05.03.2024 14:30", in both languages.
                long letzte = ep.getLong("sicherungZeit", 0);
                s.add("📤 " + t("Sichern & Laden", "Backup & restore"), letzte == 0
                        ? t("noch keine Sicherung", "no backup yet")
                        : new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(new Date(letzte)),
                        new Runnable() {
                            public void run() {
                                menue(sichernMenue());
                            }
                        });
                final String[] spraechen = {"auto", "de", "en"};
                // A stored code not in spraechen gives indexOf -1, which is raised to 0 and shown
                // as "Automatic"; "en" gives index 2, "English".
                s.add("🌐 " + t("Sprache", "Language"), new String[]{t("Automatisch", "Automatic"), "Deutsch", "English"}
                        [Math.max(0, Arrays.asList(spraechen).indexOf(ep.getString("sprache", "auto")))], new Runnable() {
                            public void run() {
                                auswahl(t("Sprache", "Language"),
                                        Arrays.asList(t("Automatisch", "Automatic"), "Deutsch", "English"),
                                        Arrays.asList(spraechen).indexOf(ep.getString("sprache", "auto")), new Auswahl() {
                                            // The label list and spraechen share one order, so
                                            // index w maps straight to the stored code.
                                            public void gewaehlt(int w) {
                                                ep.edit().putString("sprache", spraechen[w]).apply();
                                                allesNeu(true);
                                            }
                                        });
                            }
                        });
                // The update is marked as new only when a version string is stored and
                // Update.neuer accepts it against 0.3.3; otherwise the value shows 0.3.3.
                boolean neu = ep.getString("updateNeu", "").length() > 0 && Update.neuer(ep.getString("updateNeu", ""), "0.3.3");
                s.add("⬇ " + t("Update", "Update"), neu ? t("Neu: ", "New: ") + ep.getString("updateNeu", "") : "0.3.3",
                        new Runnable() {
                            public void run() {
                                menue(updateMenue());
                            }
                        });
                s.add("❓ " + t("Hilfe & Info", "Help & info"), null, new Runnable() {
                    public void run() {
                        menue(hilfeMenue());
                    }
                });
                return s;
            }
        };
    }

    /**
     * The default here must match the one given to umschalten for the same key, or the shown state
     * and the toggled state differ.
     */
    String anAus(String key, boolean def) {
        return ep.getBoolean(key, def) ? t("An", "On") : t("Aus", "Off");
    }

    Runnable umschalten(String key, boolean def) {
        return new Runnable() {
            public void run() {
                // Flips the current value, taking def when the key is unset: unset with def true
                // stores false.
                ep.edit().putBoolean(key, !ep.getBoolean(key, def)).apply();
                allesNeu(true);
            }
        };
    }

    Ebene aussehenMenue() {
        return new Ebene() {
            public Punkte bauen() {
                Punkte s = new Punkte(t("Aussehen", "Appearance"));
                s.add("🎨 " + t("Design", "Design"), (german ? d.name : d.nameEn)
                        + ", " + (german ? Symbol.STIL_DE : Symbol.STIL_EN)[Symbol.STIL], new Runnable() {
                            public void run() {
                                menue(designMenue());
                            }
                        });
                s.add("📺 " + t("Gerät", "Device"),
                        (ep.getString("geraet", "auto").equals("auto") ? t("Auto: ", "Auto: ") : "") + geraetName(), new Runnable() {
                            public void run() {
                                // This order must match the four labels below, since the chosen
                                // index picks the stored id.
                                final String[] ids = {"auto", "tv", "tablet", "handy"};
                                auswahl(t("Gerät", "Device"),
                                        Arrays.asList(t("Automatisch erkennen", "Detect automatically"),
                                                t("Fernseher", "TV"), "Tablet", t("Handy", "Phone")),
                                        Arrays.asList(ids).indexOf(ep.getString("geraet", "auto")), new Auswahl() {
                                            public void gewaehlt(int w) {
                                                ep.edit().putString("geraet", ids[w]).apply();
                                                allesNeu(true);
                                            }
                                        });
                            }
                        });
                // Schaltet zwischen GLX-Tastatur und Tastatur des Systems um.
                s.add("⌨ " + t("Tastatur", "Keyboard"),
                        glxTastaturAn() ? t("GLX-Tastatur", "GLX keyboard") : t("vom Gerät", "device"), new Runnable() {
                            public void run() {
                                // Stores the opposite of the current state, so each press toggles
                                // between "glx" and "system".
                                ep.edit().putString("tastatur", glxTastaturAn() ? "system" : "glx").apply();
                                menueNeu();
                            }
                        });
                // The screen edge and the banners are offered only on devices without touch.
                if (!touch) {
                    s.add("🔲 " + t("Bildrand am Fernseher", "TV screen edge"), ep.getInt("rand", 4) + " %", new Runnable() {
                        public void run() {
                            randEinstellen();
                        }
                    });
                }
                if (!touch) {
                    s.add("🖼 " + t("Banner der Apps zeigen", "Show app banners"), anAus("banner", true),
                            umschalten("banner", true));
                }
                s.add("✨ " + t("Leiterbahnen mit Impulsen", "Circuit traces with pulses"), anAus("glueh", true),
                        umschalten("glueh", true));
                // The three sub-switches are listed only while the main pulse switch is on,
                // indented by leading spaces.
                if (ep.getBoolean("glueh", true)) {
                    s.add("      ✨ " + t("… in den Widgets", "… in widgets"), anAus("gluehWidgets", true),
                            umschalten("gluehWidgets", true));
                    s.add("      ✨ " + t("… in den Apps (nie über dem Symbol)", "… in apps (never over the icon)"),
                            anAus("gluehApps", true), umschalten("gluehApps", true));
                    s.add("      ✨ " + t("… im Balken oben", "… in the top bar"), anAus("gluehBalken", true),
                            umschalten("gluehBalken", true));
                }
                s.add("▭ " + t("Balken oben (hinter Uhr und Symbolen)", "Top bar (behind clock and icons)"),
                        anAus("balken", true), umschalten("balken", true));
                if (ep.getBoolean("balken", true)) {
                    s.add("      ▭ " + t("Deckkraft des Balkens", "Top bar opacity"), ep.getInt("balkenDeck", 100) + " %",
                            new Runnable() {
                                public void run() {
                                    // Opacity levels in percent with 100 as default; 40 is
                                    // labelled "40 % (more transparent)" and 130 "130 %
                                    // (stronger)".
                                    int[] stufen = {20, 40, 60, 80, 100, 130, 160};
                                    List<String> namen = new ArrayList<String>();
                                    for (int k : stufen) namen.add(k == 100 ? k + " % (" + t("Standard", "default") + ")"
                                            : k < 100 ? k + " % (" + t("durchsichtiger", "more transparent") + ")"
                                            : k + " % (" + t("kräftiger", "stronger") + ")");
                                    auswahlBleibt(t("Deckkraft des Balkens", "Top bar opacity"), namen, "balkenDeck", stufen, 100);
                                }
                            });
                }
                s.add("🔍 " + t("Auswahl vergrößern", "Zoom selection"), anAus("zoom", true), umschalten("zoom", true));
                return s;
            }
        };
    }

    Ebene designMenue() {
        return new Ebene() {
            public Punkte bauen() {
                Punkte s = new Punkte(t("Design", "Design"));
                s.add("🎨 " + t("Farben", "Colours"), german ? d.name : d.nameEn,
                        designVorschau(d), new Runnable() {
                    public void run() {
                        designWahl(null);
                    }
                });
                s.add("🧩 " + t("Symbole", "Icons"), (german ? Symbol.STIL_DE : Symbol.STIL_EN)[Symbol.STIL],
                        new Symbol("⚙", 0xFF78909C, null), new Runnable() {
                            public void run() {
                                symbolWahl();
                            }
                        });
                s.add("✨ " + t("Rahmen bei Auswahl", "Frame when selected"), rahmenName(Kachel.RAHMEN), new Runnable() {
                    public void run() {
                        final List<String> namen = new ArrayList<String>();
                        // The frame styles are numbered 0 to 2, and the chosen index is stored as
                        // "rahmen".
                        for (int i = 0; i < 3; i++) namen.add(rahmenName(i));
                        auswahl(t("Rahmen bei Auswahl", "Frame when selected"), namen, Kachel.RAHMEN, new Auswahl() {
                            public void gewaehlt(int w) {
                                ep.edit().putInt("rahmen", w).apply();
                                allesNeu(true);
                            }
                        });
                    }
                });
                return s;
            }
        };
    }

    Ebene hintergrundMenue() {
        return new Ebene() {
            public Punkte bauen() {
                Punkte s = new Punkte(t("Hintergrund", "Background"));
                String art = hgArt();
                String jetzt;
                // "bild:" holds a file path, of which only the file name is shown; "glx:" pictures
                // are shown counted from 1.
                if (art.startsWith("bild:")) jetzt = new File(art.substring(5)).getName();
                else if (art.startsWith("glx:")) jetzt = t("GLX-Bild ", "GLX picture ") + (glxNr(art) + 1);
                else if (art.equals("wechsel")) jetzt = t("GLX-Bilder im Wechsel", "GLX pictures, changing");
                else if (art.startsWith("ordner:")) jetzt = "📁 " + ep.getString("hgOrdnerName", "");
                else {
                    int n = 0;
                    // Any other value is read as the number after the colon; a value that does not
                    // parse leaves n at 0.
                    try { n = Integer.parseInt(art.substring(art.indexOf(':') + 1)); } catch (Exception ignore) {}
                    // The index is limited to 0..10, so "vorlage:42" shows name 10 and "vorlage:x"
                    // name 0.
                    jetzt = (german ? Hintergrund.NAMEN_DE : Hintergrund.NAMEN_EN)[Math.max(0, Math.min(10, n))];
                }
                s.add("🖼 " + t("GLX-Bilder", "GLX pictures"), jetzt, new Runnable() {
                    public void run() {
                        hintergrundGalerie();
                    }
                });
                s.add("📂 " + t("Bilder aus Ordner im Wechsel", "Pictures from a folder, changing"),
                        art.startsWith("ordner:") ? ep.getString("hgOrdnerName", "") : null, new Runnable() {
                            public void run() {
                                hgOrdnerWahl();
                            }
                        });
                s.add("⏱ " + t("Bild wechseln alle", "Change picture every"), ep.getInt("hgMinuten", 5) + " min",
                        new Runnable() {
                            public void run() {
                                hgMinutenWahl();
                            }
                        });
                // The template name is shown only while a template is the current background.
                s.add("🎨 " + t("Einfache Vorlage", "Simple template"), art.startsWith("vorlage:") ? jetzt : null, new Runnable() {
                    public void run() {
                        hintergrundWahl();
                    }
                });
                s.add("📁 " + t("Eigenes Bild", "Own picture"), null, new Runnable() {
                    public void run() {
                        eigenesBild();
                    }
                });
                s.add("🌙 " + t("Abdunkeln", "Darken"), ep.getInt("dimmen", 25) + " %", new Runnable() {
                    public void run() {
                        // Darkening levels in percent; 25 is the default when nothing is stored.
                        final int[] stufen = {0, 10, 25, 40, 55, 70};
                        List<String> namen = new ArrayList<String>();
                        int jetztStufe = -1;
                        for (int i = 0; i < stufen.length; i++) {
                            namen.add(stufen[i] + " %");
                            if (stufen[i] == ep.getInt("dimmen", 25)) jetztStufe = i;
                        }
                        auswahlBleibt(t("Abdunkeln", "Darken"), namen, "dimmen", stufen, 25);
                    }
                });
                s.add("🌫 " + t("Unschärfe", "Blur"), new String[]{t("Aus", "Off"),
                        t("Leicht", "Light"), t("Stark", "Strong")}[ep.getInt("weich", 0)], new Runnable() {
                    public void run() {
                        auswahlBleibt(t("Unschärfe", "Blur"),
                                Arrays.asList(t("Aus", "Off"), t("Leicht", "Light"),
                                        t("Stark", "Strong")), "weich", null, 0);
                    }
                });
                s.add("🖼 " + t("Bild anpassen", "Fit picture"), new String[]{
                        t("Ganz zeigen", "Show whole"),
                        t("Bildschirm füllen", "Fill screen"), t("Strecken", "Stretch")}[Math.min(2, ep.getInt("hgPassen", 0))], new Runnable() {
                    public void run() {
                        auswahl(t("Bild anpassen", "Fit picture"),
                                Arrays.asList(t("Ganz zeigen (Rand weich gefüllt)", "Show whole (soft border)"),
                                        t("Ausschnitt (Bildschirm füllen)", "Section (fill screen)"), t("Strecken", "Stretch")),
                                Math.min(2, ep.getInt("hgPassen", 0)), new Auswahl() {
                                    public void gewaehlt(int w) {
                                        ep.edit().putInt("hgPassen", w).apply();
                                        allesNeu(true);
                                    }
                                });
                    }
                });
                // Lage und Zoom gibt es nur beim Ausschnitt (Bildschirm füllen).
                if (ep.getInt("hgPassen", 0) == 1) {
                    // The position in this array is the stored hgLage value, 0 being the centre;
                    // values above 8 are shown as "Bottom right".
                    final String[] lagen = {t("Mitte", "Center"), t("Oben links", "Top left"), t("Oben", "Top"), t("Oben rechts", "Top right"),
                            t("Links", "Left"), t("Rechts", "Right"), t("Unten links", "Bottom left"), t("Unten", "Bottom"), t("Unten rechts", "Bottom right")};
                    s.add("✥ " + t("Ausschnitt", "Section"), lagen[Math.min(lagen.length - 1, ep.getInt("hgLage", 0))],
                            new Runnable() {
                                public void run() {
                                    auswahlBleibt(t("Welcher Teil des Bildes?", "Which part of the picture?"), Arrays.asList(lagen), "hgLage", null, 0);
                                }
                            });
                    s.add("🔍 " + t("Zoom", "Zoom"), ep.getInt("hgZoom", 100) + " %", new Runnable() {
                        public void run() {
                            // At 100 % the picture fills the screen exactly; higher values enlarge
                            // the section further.
                            final int[] zw = {100, 110, 125, 150, 175, 200};
                            List<String> namen = new ArrayList<String>();
                            for (int k = 0; k < zw.length; k++)
                                namen.add(zw[k] + " %" + (zw[k] == 100 ? t(" (genau füllend)", " (exact fill)") : ""));
                            auswahlBleibt(t("Zoom", "Zoom"), namen, "hgZoom", zw, 100);
                        }
                    });
                }
                return s;
            }
        };
    }

}
