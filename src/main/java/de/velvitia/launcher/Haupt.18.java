package de.velvitia.launcher;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Haupt extends Activity {
    static Haupt INSTANZ;
    static final String VERSION = "0.3.3";

    /* ════════════════════════ Datenmodell ════════════════════════ */

    /** Eine Menü-Ebene baut ihre Punkte bei jedem Anzeigen neu. */
    interface Ebene {
        Punkte bauen();
    }

    static final class App {
        String pkg, name, komp;
        Intent start;
        Drawable sym;
        Drawable banner;
        long installiert;
    }

    /** Rückruf einer Auswahlliste mit dem Index des gewählten Eintrags. */
    interface Auswahl {
        void gewaehlt(int index);
    }

    /** Punkte einer Menü-Ebene: Text, Wert, Aktion und Bild je Zeile. */
    final class Punkte {
        final List<String> texte = new ArrayList<>();
        final List<String> werte = new ArrayList<>();
        final List<Runnable> aktionen = new ArrayList<>();
        final List<Drawable> bilder = new ArrayList<>();
        int aktiv = -1;
        final String titel;

        Punkte(String titel) {
            this.titel = titel;
        }

        /**
         * Every add appends to all four lists, so index i names the same row in each. Rows added
         * this way get a null picture.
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
            // This replaces the null that the three-argument add just appended, so the picture
            // lands on the same index as its text, value and action.
            bilder.set(bilder.size() - 1, bild);
            return this;
        }
    }

    /**
     * LinkedHashMap keeps the apps in insertion order for every iteration.
     */
    final Map<String, App> apps = new LinkedHashMap<>();
    /**
     * Open menu levels. An empty stack means no menu is shown, which allesNeu checks before
     * rebuilding one.
     */
    final List<Ebene> stapel = new ArrayList<>();
    Daten daten;
    Design d;
    boolean german;
    SharedPreferences ep;
    FrameLayout menuePanel;
    Runnable offeneSeite;
    View overlay;
    ScrollView reihenScroll;
    FrameLayout wurzel;

    /* ════════════════════════ Menüs ════════════════════════ */

    /** System: Neu starten / Ausschalten, Standby und Geräteeinstellungen */
    Ebene systemMenue() {
        return new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(t("System", "System"));
                p.add("🔄 " + t("Neu starten / Ausschalten", "Restart / power off"), null,
                        new Runnable() { public void run() { einAusMenue(); } });
                // GLOBAL_ACTION_LOCK_SCREEN exists only from API 28, so older devices never see
                // this entry.
                if (Build.VERSION.SDK_INT >= 28)
                    p.add("😴 " + t("Bildschirm aus (Standby)", "Screen off (standby)"), null,
                            new Runnable() { public void run() {
                                // Without the running accessibility service there is no way to
                                // lock the screen, so only a hint is shown.
                                if (Waechter.INSTANZ != null) {
                                    menueSchliessen();
                                    Waechter.INSTANZ.performGlobalAction(
                                            AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
                                } else hinweis(t(
                                        "Dafür \"Home-Taste abfangen\" einschalten (Start & Home-Taste) oder die Ein/Aus-Taste der Fernbedienung nutzen.",
                                        "Switch on \"Catch Home button\" (Start & Home button) or use the power key of the remote."));
                            } });
                p.add("⚙ " + t("Android-Einstellungen", "Android settings"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_SETTINGS});
                        } });
                p.add("📶 " + t("WLAN & Netzwerk", "Wi-Fi & network"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_WIFI_SETTINGS,
                                    Settings.ACTION_WIRELESS_SETTINGS});
                        } });
                p.add("🔵 Bluetooth", t("Fernbedienung, Kopfhörer", "Remote, headphones"),
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_BLUETOOTH_SETTINGS});
                        } });
                p.add("🔊 " + t("Ton", "Sound"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_SOUND_SETTINGS});
                        } });
                p.add("🖥 " + t("Bild & Anzeige", "Picture & display"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_DISPLAY_SETTINGS});
                        } });
                p.add("💾 " + t("Speicher", "Storage"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_INTERNAL_STORAGE_SETTINGS});
                        } });
                p.add("📦 " + t("Apps verwalten", "Manage apps"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS,
                                    Settings.ACTION_APPLICATION_SETTINGS});
                        } });
                p.add("📅 " + t("Datum & Uhrzeit", "Date & time"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_DATE_SETTINGS});
                        } });
                p.add("🌐 " + t("Sprache des Geräts", "Device language"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_LOCALE_SETTINGS});
                        } });
                p.add("♿ " + t("Bedienungshilfen", "Accessibility"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_ACCESSIBILITY_SETTINGS});
                        } });
                p.add("🛠 " + t("Entwickleroptionen", "Developer options"), null,
                        new Runnable() { public void run() {
                            systemEinstellung(new String[]{Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS});
                        } });
                // The value column shows the manufacturer and model from Build.
                p.add("ℹ " + t("Geräteinfo", "Device info"),
                        Build.MANUFACTURER + " " + Build.MODEL, new Runnable() {
                            public void run() {
                                systemEinstellung(new String[]{Settings.ACTION_DEVICE_INFO_SETTINGS});
                            }
                        });
                return p;
            }
        };
    }

    /** Neu starten / Ausschalten: mit dem Wächter das Power-Menü, sonst nach
     *  Rückfrage die Systemseite der Einstellungen. */
    void einAusMenue() {
        // With the accessibility service the system power dialog opens directly. Without it the
        // user is asked first and then sent to the settings page.
        if (Waechter.INSTANZ != null) {
            menueSchliessen();
            Waechter.INSTANZ.performGlobalAction(
                    AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
        } else frage(t("Neu starten / Ausschalten", "Restart / power off"),
                t("Android erlaubt anderen Apps nicht, das Gerät selbst neu zu starten. Ich öffne die Systemseite, dort \"Neu starten\" wählen (Google TV: Einstellungen > System > Neu starten).\n\nOder lange die Ein/Aus-Taste der Fernbedienung drücken.",
                        "Android does not let other apps restart the device. I open the system page, choose \"Restart\" there (Google TV: Settings > System > Restart).\n\nOr long-press the power key of the remote."),
                t("Öffnen", "Open"), new Runnable() { public void run() { systemNeustartSeite(); } },
                t("Abbrechen", "Cancel"), null);
    }

    /** Öffnet die System-Seite der TV-Einstellungen für den Neustart, sonst die Geräteinfo. */
    void systemNeustartSeite() {
        // The explicit TV settings component is missing on many devices, and startActivity then
        // throws, so the catch falls back to the device info page.
        try {
            startActivity(new Intent()
                    .setComponent(new ComponentName("com.android.tv.settings",
                            "com.android.tv.settings.system.SystemActivity"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            systemEinstellung(new String[]{Settings.ACTION_DEVICE_INFO_SETTINGS});
        }
    }

    /** Menü Start & Home-Taste */
    Ebene startMenue() {
        return new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(t("Start & Home-Taste", "Start & Home button"));
                p.add("🏠 " + t("Als Standard-Launcher festlegen", "Set as default launcher"),
                        istStandard() ? t("Erledigt", "Done") : t("Noch nicht", "Not yet"),
                        new Runnable() { public void run() { standardWaehlen(); } });
                p.add("🏠 " + t("Home-Taste abfangen", "Catch Home button"),
                        waechterAn() ? t("Aktiv", "Active") : t("Aus", "Off"),
                        new Runnable() { public void run() { menueSchliessen(); assistent(3); } });
                p.add("🏠 " + t("GLX Launcher immer zurückholen", "Always bring back GLX Launcher"),
                        anAus("abfangen", true), new Runnable() { public void run() {
                            // The default true must match the one passed to anAus, or the shown
                            // state and the first toggle would disagree.
                            ep.edit().putBoolean("abfangen", !ep.getBoolean("abfangen", true)).apply();
                            menueNeu();
                        } });
                // Nothing stored, or an app no longer in apps, yields null and shows "None".
                App au = apps.get(ep.getString("autostart", ""));
                p.add("🚀 " + t("App beim Einschalten", "App at power on"),
                        au == null ? t("Keine", "None") : name(au),
                        new Runnable() { public void run() { autostartWahl(); } });
                p.add("✨ " + t("Einrichtungs-Assistent", "Setup assistant"), null,
                        new Runnable() { public void run() { menueSchliessen(); assistent(0); } });
                return p;
            }
        };
    }

    /** Menü Sichern & Laden */
    Ebene sichernMenue() {
        return new Ebene() { public Punkte bauen() {
            Punkte p = new Punkte(t("Sichern & Laden", "Backup & restore"));
            p.add("📤 " + t("Einstellungen sichern", "Back up settings"), null,
                    new Runnable() { public void run() { sichern(); } });
            p.add("📥 " + t("Sicherung laden", "Restore backup"), null,
                    new Runnable() { public void run() { wiederherstellen(); } });
            return p;
        } };
    }

    /** Menü Hilfe & Info */
    Ebene hilfeMenue() {
        return new Ebene() { public Punkte bauen() {
            Punkte p = new Punkte(t("Hilfe & Info", "Help & info"));
            p.add("❓ " + t("Wo finde ich was?", "Where is what?"), null,
                    new Runnable() { public void run() { hilfe(); } });
            p.add("ℹ " + t("Version", "Version"), VERSION, new Runnable() {
                public void run() { meldung("GLX Launcher " + VERSION,
                        t("GLX Launcher für Android TV, Tablet und Handy\nlauncher-info.example\n\nSymbole: ",
                                "GLX Launcher for Android TV, tablet and phone\nlauncher-info.example\n\nIcons: ")
                        + "Microsoft Fluent Emoji (MIT), Icons8 Flat Color (MIT), Google Material Symbols (Apache 2.0), Phosphor (MIT), Tabler (MIT).\n"
                        + t("Wetter: ", "Weather: ") + "Open-Meteo.com (CC BY 4.0)"); }
            });
            return p;
        } };
    }

    /**
     * i must be 0, 1 or 2. Any other value throws ArrayIndexOutOfBoundsException.
     */
    String rahmenName(int i) {
        return new String[]{t("Silber", "Silver"), t("Gold", "Gold"),
                t("Akzentfarbe", "Accent colour")}[i];
    }

    /** Nach jeder Änderung: alles neu berechnen und ein offenes Menü mit den
     * neuen Farben neu aufbauen. */
    void allesNeu(boolean aufWurzel) {
        // Settings are applied first, then overlay and menuePanel are dropped so that aufbauen
        // creates them again with the new colours. The menu is rebuilt only if a level is still
        // open.
        einstellungenUebernehmen();
        overlay = null; menuePanel = null;          // Menü und Karteikarte neu
        aufbauen();
        reihenBauen();
        wetterAnzeigen();
        if (!stapel.isEmpty()) menueNeu();
    }

    /* ───── Fenster (Menü oder Karteikarte) ───── */

    void overlaySchliessen() {
        // Clearing offeneSeite means no focus is restored into a page that is already closed.
        offeneSeite = null;      // Fokus-Wiederherstellung vergessen – die Seite ist zu
        // The row area's parent lets its children take focus again.
        if (reihenScroll != null)
            ((ViewGroup) reihenScroll.getParent()).setDescendantFocusability(
                    ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (overlay != null) {
            wurzel.removeView(overlay);
            overlay = null;
            // If no menu comes back, focus goes to the first tile so the remote still has a
            // target.
            if (!menueWieder()) ersteKachelFokus();
        }
    }

    /* ───── Design-Vorschau und Design-Wahl ───── */

    /** Kleine Vorschaukachel eines Designs: Farbverlauf mit Symbol und Zeile. */
    Drawable designVorschau(final Design x) {
        return new Drawable() {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas c) {
                Rect r = getBounds();
                RectF f = new RectF(r);
                f.inset(dp(2), dp(2));
                // Sizes follow the bounds. With f 100 px high and 200 px wide, the corners get
                // radius 24 and the circle radius 20, 8 px below centre. The bar spans y 18 to 26
                // and x 40 to 160.
                float rx = f.height() * 0.24f;
                p.setStyle(Paint.Style.FILL);
                p.setShader(new LinearGradient(f.left, f.top, f.right, f.bottom,
                        x.flaeche, x.hg, Shader.TileMode.CLAMP));
                c.drawRoundRect(f, rx, rx, p);
                // The shader must be cleared, or the circle and bar would also be painted with the
                // gradient.
                p.setShader(null);
                p.setColor(x.akzent);
                c.drawCircle(f.centerX(), f.centerY() + f.height() * 0.08f, f.height() * 0.20f, p);
                p.setColor(x.text);
                c.drawRect(f.left + f.width() * 0.20f, f.top + f.height() * 0.18f,
                        f.right - f.width() * 0.20f, f.top + f.height() * 0.26f, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(2));
                p.setColor(x.akzent);
                c.drawRoundRect(f, rx, rx, p);
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            // Rounded corners leave transparent pixels, so the drawable reports TRANSLUCENT. Alpha
            // and colour filter are ignored.
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /** Design wählen und anwenden; mit danach (Einrichtungs-Assistent) werden
     * die Menü-Ebenen verworfen und danach ausgeführt. */
    void designWahl(final Runnable danach) {
        List<String> namen = new ArrayList<>();
        List<Drawable> bilder = new ArrayList<>();
        // If the current design is not in Design.ALLE (compared by identity), the first entry is
        // preselected.
        int vor = 0;
        for (int n = 0; n < Design.ALLE.length; n++) {
            namen.add(german ? Design.ALLE[n].name : Design.ALLE[n].nameEn);
            bilder.add(designVorschau(Design.ALLE[n]));
            if (Design.ALLE[n] == d) vor = n;
        }
        auswahl(t("Design", "Design"), namen, bilder, vor, new Auswahl() {
            public void gewaehlt(int i) {
                SharedPreferences.Editor ed = ep.edit().putString("design", Design.ALLE[i].id);
                // Helle Designs verwerfen einen Vorlagen-Hintergrund.
                if (Design.ALLE[i].hell && hgArt().startsWith("vorlage:")) {
                    ed.remove("hintergrund");
                }
                // apply updates the in-memory preferences at once, so einstellungenUebernehmen
                // below already reads the new design.
                ed.apply();
                // This repeats the steps of allesNeu, but the stack is cleared first, so no old
                // menu reopens before the assistant continues.
                if (danach != null) {
                    // Assistent: ohne alte Menü-Ebenen weiter.
                    stapel.clear();
                    einstellungenUebernehmen();
                    menuePanel = null; overlay = null;
                    aufbauen();
                    reihenBauen();
                    wetterAnzeigen();
                    danach.run();
                } else allesNeu(true);
            }
        });
    }

    /** Seite zur Wahl des Symbol-Stils, mit Vorschau jedes Stils. */
    void symbolWahl() {
        // The menu is recorded before it is closed, since closing comes second.
        menueMerken();
        menueSchliessen();
        LinearLayout seite = seiteVoll("seite:symbole", t("Symbole wählen", "Choose icons"), null);
        // gruppe and farben are paired by index and must keep the same length.
        String[] gruppe = {"⚙", "🔍", "🌤", "📅", "🎨", "📶", "🔒", "🖼"};
        int[] farben = {-8875876, -12743683, -19712, -1754827,
                -5552196, -14776091, -7508381, -14237055};
        LinearLayout erste = null;
        // Reihenfolge der Stile auf der Seite
        int[] reihenfolge = {13, 14, 12, 11, 10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0};
        for (int stil : reihenfolge) {
            LinearLayout zeile = new LinearLayout(this);
            zeile.setGravity(Gravity.CENTER_VERTICAL);
            zeile.setPadding(dp(16), dp(8), dp(16), dp(8));
            zeile.setFocusable(true); zeile.setClickable(true);
            zeile.setBackground(knopfHg(true));
            zeile.setOnFocusChangeListener(knopfFokus);
            // The check mark marks the style in use.
            TextView name = text((stil == Symbol.STIL ? "✔ " : "")
                            + (german ? Symbol.STIL_DE[stil] : Symbol.STIL_EN[stil]),
                    19, d.text);
            name.setSingleLine(true);
            zeile.addView(name, new LinearLayout.LayoutParams(dp(200), -2));
            for (int i = 0; i < gruppe.length; i++) {
                ImageView v = new ImageView(this);
                Symbol s = new Symbol(gruppe[i], farben[i], null);
                s.stil = stil;
                v.setImageDrawable(s);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        dp(52), dp(52));
                p.setMargins(dp(6), 0, dp(6), 0);
                zeile.addView(v, p);
            }
            zeile.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each click listener keeps the stil of its own loop pass.
                    ep.edit().putInt("symbolSet", stil).apply();
                    // The page closes first, so allesNeu rebuilds without it.
                    overlaySchliessen();
                    allesNeu(true);
                }
            });
            LinearLayout.LayoutParams pz = new LinearLayout.LayoutParams(-1, -2);
            pz.setMargins(0, dp(4), 0, dp(4));
            seite.addView(zeile, pz);
            // Focus starts on the row of the current style, otherwise on the first row shown.
            if (erste == null || stil == Symbol.STIL) erste = zeile;
        }
        fokusAuf(erste);
    }

    /* ════════════════════════ Kartei ════════════════════════ */

    /** Apps einer Reihe an- und abwählen. */
    void reiheAppsWahl(final Daten.Reihe r) {
        final List<App> alle = new ArrayList<>();
        // Hidden apps are left out. The list is built and sorted case-insensitively once when the
        // menu opens, not on each rebuild.
        for (App a : apps.values()) if (!daten.versteckt.contains(a.pkg)) alle.add(a);
        Collections.sort(alle, new Comparator<App>() {
            public int compare(App a, App b) { return name(a).compareToIgnoreCase(name(b)); }
        });
        menue(new Ebene() { public Punkte bauen() {
            Punkte p = new Punkte(reiheName(r));
            // A copy is needed because the set returned by getStringSet must not be modified. The
            // runnables below change this copy and store a fresh copy of it.
            Set<String> aus = new HashSet<>(ep.getStringSet("rx_" + r.id, new java.util.HashSet<String>()));
            for (final App a : alle) {
                // A row with its own list counts only the apps in r.apps. Any other row counts
                // every app except those excluded under "rx_" plus the row id.
                boolean dabei = r.eigeneListe() ? r.apps.contains(a.pkg) : !aus.contains(a.pkg);
                p.add((dabei ? "☑ " : "☐ ") + name(a), null,
                        a.sym != null ? a.sym : a.banner, new Runnable() {
                    public void run() {
                        if (r.eigeneListe()) {
                            if (r.apps.contains(a.pkg)) r.apps.remove(a.pkg); else r.apps.add(a.pkg);
                            // Rows with their own list are saved through daten; the others are
                            // saved only in the preferences.
                            daten.speichern();
                        } else {
                            if (aus.contains(a.pkg)) aus.remove(a.pkg); else aus.add(a.pkg);
                            ep.edit().putStringSet("rx_" + r.id, new java.util.HashSet<>(aus)).apply();
                        }
                        // The rows behind the menu are rebuilt at once, then the menu is rebuilt
                        // to show the new tick.
                        reihenBauen();
                        menueNeu();
                    }
                });
            }
            return p;
        } });
    }

    void reiheGroesseWahl(final Daten.Reihe r) {
        // Sizes are in percent. Preselection 4 means 100 %, which matches the stored default, so a
        // stored value not in this list also shows 100 %.
        final int[] w = {60, 70, 80, 90, 100, 110, 120, 130, 140};
        List<String> namen = new ArrayList<>();
        int vor = 4;
        for (int i = 0; i < w.length; i++) {
            namen.add(w[i] + " %");
            if (w[i] == ep.getInt("rg_" + r.id, 100)) vor = i;
        }
        auswahl(t("Größe dieser Reihe", "Size of this row"), namen, vor, new Auswahl() {
            public void gewaehlt(int i) {
                ep.edit().putInt("rg_" + r.id, w[i]).apply();
                reihenBauen();
            }
        });
    }

    void reiheAnzahlWahl(final Daten.Reihe r) {
        // 0 stands for all apps and is also the stored default.
        final int[] w = {0, 5, 8, 10, 12, 15, 20, 30};
        List<String> namen = new ArrayList<>();
        int vor = 0;
        for (int i = 0; i < w.length; i++) {
            namen.add(w[i] == 0 ? t("Alle", "All") : String.valueOf(w[i]));
            if (w[i] == ep.getInt("ra_" + r.id, 0)) vor = i;
        }
        auswahl(t("Anzahl der Apps", "Number of apps"), namen, vor, new Auswahl() {
            public void gewaehlt(int i) {
                ep.edit().putInt("ra_" + r.id, w[i]).apply();
                reihenBauen();
            }
        });
    }

}
