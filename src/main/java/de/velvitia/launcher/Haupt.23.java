package de.velvitia.launcher;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Haupt extends Activity {
    static final String VERSION = "0.3.3";
    boolean german, schmal;
    /**
     * Bound to the main looper, so results from the background pool reach the views on the UI
     * thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    Design d;
    SharedPreferences ep;
    /** Kacheln, die nach dem Laden der Termine neu gezeichnet werden. */
    final List<Kachel> widgetKacheln = new ArrayList<>();
    FrameLayout menuePanel;
    /** Die gerade offene Seite (sonst null). */
    View overlay;
    /**
     * A single thread, so calendar loads queued here run one after another in submission order.
     */
    final ExecutorService kalPool = Executors.newSingleThreadExecutor();
    boolean termineLaedt;
    KalSync.Konto kontoEntwurf;
    /** Kalenderseite: angezeigter Monat (Abstand zum laufenden Monat) und gewählter Tag. */
    int kalenderMonat, kalTag;
    /** Den Fokus beim nächsten Aufbau ins Kalender-Raster setzen. */
    boolean kalRasterFokus;

    /** Eine Menüebene, die ihre Punkte baut. */
    interface Ebene { Punkte bauen(); }

    /** Rückmeldung einer Texteingabe. */
    interface Eingabe { void fertig(String text); }

    /** Rückmeldung einer Auswahl mit dem Index des gewählten Eintrags. */
    interface Auswahl { void gewaehlt(int index); }

    /** Die Punkte einer Menüebene: Text, Nebenzeile, Bild und Aktion. */
    final class Punkte {
        /**
         * The four lists run in parallel: index i in texte, werte, aktionen and bilder belongs to
         * the same entry, so they must always grow together.
         */
        final String titel;
        final List<String> texte = new ArrayList<>();
        final List<String> werte = new ArrayList<>();
        final List<Runnable> aktionen = new ArrayList<>();
        final List<Drawable> bilder = new ArrayList<>();
        /** Index des Punktes, der beim Öffnen den Fokus bekommt. */
        int aktiv = -1;

        Punkte(String titel) {
            this.titel = titel;
        }

        Punkte add(String text, String wert, Runnable aktion) {
            texte.add(text);
            werte.add(wert);
            aktionen.add(aktion);
            bilder.add(null);
            return this;
        }

        /** Eintrag mit Symbol vor dem Text. */
        Punkte add(String text, String wert, Drawable bild, Runnable aktion) {
            add(text, wert, aktion);
            // The plain add has just appended a null image, so the last slot is the new entry's.
            bilder.set(bilder.size() - 1, bild);
            return this;
        }
    }

    /**
     * Eine Termin-Zeile für Listen: Farbpunkt, Zeit, Titel und Ort.
     * Mit "kurzform" steht statt der Uhrzeit die Angabe aus Termine.wann.
     */
    View terminZeile(Termine.Termin termin, boolean kurzform) {
        LinearLayout zeile = new LinearLayout(this);
        zeile.setGravity(Gravity.CENTER_VERTICAL);
        zeile.setPadding(0, dp(4), 0, dp(4));
        View punkt = new View(this);
        GradientDrawable kreis = new GradientDrawable();
        kreis.setShape(GradientDrawable.OVAL);
        kreis.setColor(termin.farbe);
        punkt.setBackground(kreis);
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(dp(10), dp(10));
        pm.setMargins(0, 0, dp(10), 0);
        zeile.addView(punkt, pm);

        // Times use Locale.ROOT, so digits and format do not depend on the device language. They
        // are shown in the device's default time zone.
        TextView zeit = text(kurzform ? Termine.wann(termin, german)
                        : termin.ganzTag ? t("ganztägig", "all day")
                        : new SimpleDateFormat("HH:mm", Locale.ROOT)
                                .format(new Date(termin.start)) + " – "
                                + new SimpleDateFormat("HH:mm", Locale.ROOT)
                                .format(new Date(termin.ende)), 15f, d.akzent);
        zeit.setSingleLine(true);
        // The time column has a fixed width, so titles line up from row to row; it is narrower on
        // small screens.
        zeile.addView(zeit, new LinearLayout.LayoutParams(dp(schmal ? 130 : 150), ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView titel = text(termin.titel + (termin.ort.length() > 0 ? "  ·  " + termin.ort : ""),
                15f, d.text);
        titel.setSingleLine(true);
        titel.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take the remaining space and end in an ellipsis
        // instead of pushing the row wider.
        zeile.addView(titel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return zeile;
    }

    /** Listet die Termine eines Tages und bietet an, einen neuen dort anzulegen. */
    void tagZeigen(final int jahr, final int monat, final int tag) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the header shows the given day at midnight. The month
        // is 0-based, as Calendar uses it.
        c.clear();
        c.set(jahr, monat, tag);
        String kopf = new SimpleDateFormat(german ? "EEEE, d. MMMM yyyy" : "EEEE, MMMM d, yyyy",
                german ? Locale.GERMAN : Locale.ENGLISH).format(c.getTime());
        List<Termine.Termin> liste = Termine.amTag(jahr, monat, tag);
        StringBuilder text = new StringBuilder();
        for (Termine.Termin t : liste) {
            text.append(t.ganzTag ? t("ganztägig", "all day")
                            : new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(t.start))
                            + " – " + new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(t.ende)))
                    .append("   ").append(t.titel);
            if (t.ort.length() > 0) text.append("\n      📍 ").append(t.ort);
            text.append("\n\n");
        }
        if (liste.isEmpty())
            text.append(t("Keine Termine an diesem Tag.", "No events on this day."));
        // A new event is offered only when at least one writable calendar exists.
        if (schreibKalender().size() > 0) {
            // trim() removes the trailing blank lines left after the last event.
            meldung(kopf, text.toString().trim(),
                    "➕ " + t("Neuer Termin", "New event"), new Runnable() {
                        public void run() {
                            neuerTerminAm(jahr, monat, tag);
                        }
                    });
        } else {
            meldung(kopf, text.toString().trim());
        }
    }

    /**
     * Sprung ins Datum: erst Jahr, dann Monat. Im laufenden Monat wird der
     * heutige Tag gewählt, sonst der erste Tag des Monats.
     */
    void datumWaehlen() {
        final Calendar jetzt = Calendar.getInstance();
        final int basisJahr = jetzt.get(Calendar.YEAR);
        List<String> jahre = new ArrayList<>();
        for (int j = basisJahr - 2; j <= basisJahr + 5; j++) jahre.add(String.valueOf(j));
        Calendar akt = Calendar.getInstance();
        // Counting from day 1 keeps the shown month independent of today's day when kalenderMonat
        // months are added.
        akt.set(Calendar.DAY_OF_MONTH, 1);
        akt.add(Calendar.MONTH, kalenderMonat);
        auswahl(t("Jahr", "Year"), jahre,
                akt.get(Calendar.YEAR) - (basisJahr - 2), new Auswahl() {
                    public void gewaehlt(final int jahrIndex) {
                        final int jahr = basisJahr - 2 + jahrIndex;
                        List<String> monate = new ArrayList<>();
                        Calendar c = Calendar.getInstance();
                        // Day 1 is set before the months are stepped through. On the 31st, setting
                        // February would otherwise give a date that lenient Calendar turns into
                        // March, and the name "March" would appear twice.
                        c.set(Calendar.DAY_OF_MONTH, 1);
                        for (int m = 0; m < 12; m++) {
                            c.set(Calendar.MONTH, m);
                            monate.add(new SimpleDateFormat("MMMM",
                                    german ? Locale.GERMAN : Locale.ENGLISH)
                                    .format(c.getTime()));
                        }
                        auswahl(String.valueOf(jahr), monate,
                                jahr == basisJahr ? jetzt.get(Calendar.MONTH) : 0,
                                new Auswahl() {
                                    public void gewaehlt(int monat) {
                                        // Today's day is preselected only in the current month of
                                        // the current year; any other month opens on day 1.
                                        kalTag = jahr == basisJahr
                                                && monat == jetzt.get(Calendar.MONTH)
                                                ? jetzt.get(Calendar.DAY_OF_MONTH) : 1;
                                        kalRasterFokus = true;
                                        // kalenderSeite takes an offset in months from the current
                                        // month. With the current month index 10, choosing month 1
                                        // of next year gives 12 + 1 - 10 = 3.
                                        kalenderSeite((jahr - basisJahr) * 12
                                                + monat - jetzt.get(Calendar.MONTH));
                                    }
                                });
                    }
                });
    }

    // ---- Kalender verknüpfen (Nextcloud, iCloud, Tavio Cloud, iCal-Abo) ----

    /** Lädt alle verknüpften Kalender im Hintergrund nach. */
    void termineLaden() {
        final String links = ep.getString("icsLinks", "");
        final String konten = ep.getString("kalKonten", "");
        final boolean geraet = ep.getBoolean("kalGeraet", false);
        // Only one load runs at a time. The flag is cleared in the posted runnable on the main
        // looper, so a new load can start only after the previous result has reached the UI side.
        if (termineLaedt) return;
        // With no links, no accounts and no device calendars, the event list is emptied at once,
        // under its lock, without using the pool. termineLaedt stays false.
        if (Termine.leer(links, konten, geraet)) {
            synchronized (Termine.ALLE) { Termine.ALLE.clear(); }
            return;
        }
        termineLaedt = true;
        // Taken before the background load starts, so the key computed afterwards shows whether
        // the load changed errors or events.
        final String vorher = termineSchluessel();
        kalPool.execute(new Runnable() {
            public void run() {
                Termine.laden(Haupt.this, links, konten, geraet);
                ui.post(new Runnable() {
                    public void run() {
                        termineLaedt = false;
                        // Die Kalenderseite nur neu aufbauen, wenn sich etwas
                        // geändert hat und kein Menü darüber liegt.
                        if (!termineSchluessel().equals(vorher)
                                && overlay != null
                                && "seite:kalender".equals(overlay.getTag())
                                && menuePanel == null) {
                            // The calendar page is rebuilt only when it is the open page and no
                            // menu lies over it, so a reload does not replace what the user is
                            // working in.
                            kalenderSeite(kalenderMonat);
                        }
                        // Widget tiles are redrawn after every load, even when the key is
                        // unchanged.
                        for (Kachel k : widgetKacheln) k.invalidate();
                    }
                });
            }
        });
    }

    /** Prüfsumme über Fehler und alle Termine, um Änderungen zu erkennen. */
    String termineSchluessel() {
        StringBuilder sb = new StringBuilder(Termine.fehler);
        synchronized (Termine.ALLE) {
            // The count goes in before the entries, so adding or dropping an event changes the
            // text even when the remaining fields match.
            sb.append(Termine.ALLE.size());
            for (Termine.Termin t : Termine.ALLE) {
                sb.append('|').append(t.start).append(t.titel)
                        .append(t.ort).append(t.farbe);
            }
        }
        // Only the 32-bit hash of the concatenated string is kept. The key serves for comparison
        // only, not as a stored value.
        return Integer.toHexString(sb.toString().hashCode());
    }

    Ebene kalenderVerknuepfen() {
        return new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(t("Kalender verknüpfen", "Link calendar"));
                // Verknüpfte Konten mit der Zahl der eingeschalteten Kalender
                for (final KalSync.Konto k : KalSync.konten(ep.getString("kalKonten", ""))) {
                    int an = 0;
                    for (KalSync.Kal kal : k.kal) if (kal.an) an++;
                    p.add("👤 " + k.name, an + " / " + k.kal.size() + " "
                                    + t("Kalender", "calendars"),
                            new Runnable() {
                                public void run() {
                                    menue(kontoMenue(k.url, k.user));
                                }
                            });
                }
                p.add("➕ " + t("Konto verbinden", "Connect account"),
                        "Nextcloud, iCloud, Tavio Cloud …",
                        new Runnable() {
                            public void run() {
                                kontoNeu();
                            }
                        });
                // Kalender dieses Geräts ein- oder ausschalten
                p.add((ep.getBoolean("kalGeraet", false) ? "☑ " : "☐ ")
                                + t("Kalender dieses Geräts", "Calendars on this device"),
                        t("Google, Exchange …", "Google, Exchange …"),
                        new Runnable() {
                            public void run() {
                                boolean neu = !ep.getBoolean("kalGeraet", false);
                                ep.edit().putBoolean("kalGeraet", neu).apply();
                                // The setting is saved before permission is asked. When
                                // READ_CALENDAR is still missing, no load starts here (request
                                // code 12). Switching off always reloads, which drops the device
                                // events.
                                if (neu && Build.VERSION.SDK_INT >= 23
                                        && checkSelfPermission(android.Manifest.permission.READ_CALENDAR)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{
                                            android.Manifest.permission.READ_CALENDAR}, 12);
                                } else {
                                    Termine.stand = 0;
                                    termineLaden();
                                }
                                menueNeu();
                            }
                        });
                // Eingetragene iCal-Abos zum Entfernen
                final List<String> zeilen = new ArrayList<>();
                for (String z : ep.getString("icsLinks", "").split("\n")) {
                    // Only lines of the form "name<TAB>address" with a non-empty name count. The
                    // trailing empty line and lines without a tab are skipped.
                    if (z.indexOf('\t') > 0) zeilen.add(z);
                }
                for (final String z : zeilen) {
                    p.add("🗑 " + z.substring(0, z.indexOf('\t')),
                            t("iCal-Abo entfernen", "remove iCal subscription"),
                            new Runnable() {
                                public void run() {
                                    // The list is the one built for this menu and captured by the
                                    // closure. Rewriting it drops every line the filter skipped,
                                    // and each kept line ends with '\n'.
                                    zeilen.remove(z);
                                    StringBuilder neu = new StringBuilder();
                                    for (String s : zeilen) neu.append(s).append('\n');
                                    ep.edit().putString("icsLinks", neu.toString()).apply();
                                    Termine.stand = 0;
                                    termineLaden();
                                    menueNeu();
                                }
                            });
                }
                // iCal-Abo (nur lesen)
                p.add("🔗 " + t("iCal-Abo (Link)", "iCal subscription (link)"),
                        t("nur lesen", "read only"),
                        new Runnable() {
                            public void run() {
                                eingabe(t("iCal-Link (https://… oder webcal://…)",
                                        "iCal link (https://… or webcal://…)"),
                                        "", false, new Eingabe() {
                                    public void fertig(String link) {
                                        link = link.trim();
                                        // Accepts anything beginning with "http" (including https)
                                        // or "webcal". The address is stored as typed apart from
                                        // trimming.
                                        if (!(link.startsWith("http") || link.startsWith("webcal"))) {
                                            hinweis(t("Das ist kein Link.", "That is not a link."));
                                            return;
                                        }
                                        final String adresse = link;
                                        eingabe(t("Name des Kalenders (z. B. Familie)",
                                                "Calendar name (e.g. Family)"),
                                                "", false, new Eingabe() {
                                            public void fertig(String name) {
                                                if (name.trim().length() == 0)
                                                    name = t("Kalender", "Calendar");
                                                ep.edit().putString("icsLinks",
                                                                ep.getString("icsLinks", "")
                                                                        + name.trim().replace("\t", " ")
                                                                        + "\t" + adresse + "\n")
                                                        .apply();
                                                Termine.stand = 0;
                                                hinweis(t("Kalender verknüpft, Termine werden geladen …",
                                                        "Calendar linked, loading events …"));
                                                termineLaden();
                                                menueNeu();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                // Abgleichstakt
                final String takt = "⏱ " + t("Abgleich", "Sync");
                // Shows the stored interval, 1 minute when none is set.
                final String taktWert = t("alle ", "every ")
                        + ep.getInt("kalTakt", 1) + " min";
                final int[] takte = {1, 5, 15, 30};
                p.add(takt, taktWert, new Runnable() {
                    public void run() {
                        List<String> wahl = new ArrayList<>();
                        int aktive = 0;
                        for (int i = 0; i < takte.length; i++) {
                            wahl.add(t("alle ", "every ") + takte[i]
                                    + (takte[i] == 1 ? t(" Minute", " minute")
                                    : t(" Minuten", " minutes")));
                            // When the stored interval is not one of 1, 5, 15 or 30, the first
                            // entry stays preselected.
                            if (takte[i] == ep.getInt("kalTakt", 1)) aktive = i;
                        }
                        auswahl(t("Abgleich", "Sync"), wahl, aktive,
                                new Auswahl() {
                                    public void gewaehlt(int idx) {
                                        ep.edit().putInt("kalTakt", takte[idx]).apply();
                                        menueNeu();
                                    }
                                });
                    }
                });
                // Sofort abgleichen
                p.add("🔄 " + t("Jetzt abgleichen", "Sync now"),
                        Termine.stand > 0
                                ? new SimpleDateFormat("HH:mm", Locale.ROOT)
                                .format(new Date(Termine.stand)) : null,
                        new Runnable() {
                            public void run() {
                                Termine.stand = 0;
                                termineLaden();
                                hinweis(t("Kalender werden abgeglichen …",
                                        "Syncing calendars …"));
                            }
                        });
                if (Termine.fehler.length() > 0) {
                    p.add("⚠ " + t("Letzter Fehler", "Last error"), null,
                            new Runnable() {
                                public void run() {
                                    meldung(t("Kalender-Abgleich", "Calendar sync"),
                                            Termine.fehler);
                                }
                            });
                }
                p.add("❓ " + t("Hilfe", "Help"), null, new Runnable() {
                    public void run() {
                        meldung(t("Kalender verknüpfen", "Link calendar"),
                                t(
                                        "Verknüpfte Kalender werden nicht importiert, "
                                                + "sondern laufend abgeglichen: Ein Termin, den "
                                                + "du am iPhone, im Web oder in Tavio Mail "
                                                + "einträgst, erscheint hier nach spätestens "
                                                + "einer Minute. Neue Termine aus dem Launcher "
                                                + "landen direkt auf dem Server.\n\n"
                                                + "Nextcloud: Adresse deiner Nextcloud, "
                                                + "Benutzername und ein App-Passwort "
                                                + "(Nextcloud > Einstellungen > Sicherheit > "
                                                + "Neues App-Passwort).\n\n"
                                                + "iCloud: Apple-ID und ein App-spezifisches "
                                                + "Passwort (account.apple.com > Anmeldung und "
                                                + "Sicherheit > App-spezifische Passwörter).\n\n"
                                                + "Tavio Cloud und andere (Posteo, mailbox.org, "
                                                + "Synology, Radicale …): Server-Adresse, "
                                                + "Benutzername, Passwort.\n\n"
                                                + "Google: auf Handy und Tablet \"Kalender "
                                                + "dieses Geräts\" einschalten. Auf dem "
                                                + "Fernseher den Link \"Geheime Adresse im "
                                                + "iCal-Format\" als iCal-Abo eintragen (Google "
                                                + "lässt fremde Programme sonst nur mit eigener "
                                                + "Google-Freigabe zu).",
                                        "Linked calendars are not imported but kept in sync: "
                                                + "an event you add on your iPhone, on the web "
                                                + "or in Tavio Mail shows up here within a minute. "
                                                + "New events from the launcher go straight to "
                                                + "the server.\n\n"
                                                + "Nextcloud: your Nextcloud address, user name "
                                                + "and an app password (Nextcloud > Settings > "
                                                + "Security > Create new app password).\n\n"
                                                + "iCloud: Apple ID and an app-specific "
                                                + "password (account.apple.com > Sign-In and "
                                                + "Security > App-Specific Passwords).\n\n"
                                                + "Tavio Cloud and others (Posteo, mailbox.org, "
                                                + "Synology, Radicale …): server address, user "
                                                + "name, password.\n\n"
                                                + "Google: on phones and tablets switch on "
                                                + "\"Calendars on this device\". On the TV add "
                                                + "the \"Secret address in iCal format\" as an "
                                                + "iCal subscription."));
                    }
                });
                return p;
            }
        };
    }

    /** Wizard: Kontotyp wählen -> Zugangsdaten tippen. */
    void kontoNeu() {
        final String[] arten = kontoArten();
        auswahl(t("Konto verbinden", "Connect account"), Arrays.asList(arten), 0,
                new Auswahl() {
                    public void gewaehlt(int art) {
                        // Schon Getipptes derselben Kontoart wird wieder eingesetzt.
                        KalSync.Konto k = new KalSync.Konto();
                        // The saved draft is read from the preferences only when none is held in
                        // memory, so typed data survives a restart of the activity.
                        if (kontoEntwurf == null) {
                            List<KalSync.Konto> alt = KalSync.konten(
                                    ep.getString("kalEntwurf", ""));
                            if (!alt.isEmpty()) kontoEntwurf = alt.get(0);
                        }
                        // Earlier input is reused only for the same account kind, which kontoArt
                        // derives from the draft's name.
                        if (kontoEntwurf != null
                                && kontoArt(kontoEntwurf) == art) {
                            k.url = kontoEntwurf.url;
                            k.user = kontoEntwurf.user;
                            k.pass = kontoEntwurf.pass;
                        }
                        // kontoEingeben may extend this label with the server host.
                        k.name = arten[art]; // wird bei eigener Serveradresse um den Host ergänzt
                        kontoEingeben(art, k);
                    }
                });
    }

    /** Merkt den aktuellen Stand der Kontoeingabe, auch in den Einstellungen. */
    void entwurfMerken(KalSync.Konto k) {
        kontoEntwurf = k;
        List<KalSync.Konto> l = new ArrayList<>();
        if (k != null) l.add(k);
        // Null clears the stored draft with an empty string. Otherwise the draft is stored as a
        // one-element list in KalSync's JSON form.
        ep.edit().putString("kalEntwurf", k == null ? "" : KalSync.json(l)).apply();
    }

    String[] kontoArten() {
        return new String[]{"Nextcloud", "iCloud", "Tavio Cloud",
                t("Anderer CalDAV-Server", "Other CalDAV server")};
    }

    int kontoArt(KalSync.Konto k) {
        String n = k.name == null ? "" : k.name;
        // The kind comes from the name prefix, so a name with the host appended, "Nextcloud
        // (host)", still maps to 0. Any other or missing name counts as 3, other server.
        return n.startsWith("Nextcloud") ? 0 : n.startsWith("iCloud") ? 1
                : n.startsWith("Tavio Cloud") ? 2 : 3;
    }

    static String leerWennNull(String s) { return s == null ? "" : s; }

    /** Adresse, Nutzer, Passwort - und dann die Prüfung des Kontos. */
    void kontoEingeben(final int art, final KalSync.Konto k) {
        final String[] arten = kontoArten();
        final Runnable nutzer = new Runnable() {
            public void run() {
                eingabe(art == 1
                                ? t("Apple-ID (E-Mail)", "Apple ID (email)")
                                : t("Benutzername", "User name"),
                        leerWennNull(k.user), false, new Eingabe() {
                            public void fertig(String u) {
                                k.user = u.trim();
                                // The draft is saved after every step, so a cancelled dialog keeps
                                // what was typed so far.
                                entwurfMerken(k);
                                eingabe(art == 1
                                                ? t("App-spezifisches Passwort",
                                                "App-specific password")
                                                : art == 0
                                                ? t("App-Passwort", "App password")
                                                : t("Passwort", "Password"),
                                        leerWennNull(k.pass), false, new Eingabe() {
                                    public void fertig(String pw) {
                                        k.pass = pw.trim();
                                        entwurfMerken(k);
                                        // The account is checked only after address, user and
                                        // password are all entered.
                                        kontoPruefen(k);
                                    }
                                });
                            }
                        });
            }
        };
        // iCloud has a fixed server address, so the address prompt is skipped and input starts
        // with the user name.
        if (art == 1) {
            k.url = "https://caldav.icloud.com";
            nutzer.run();
        } else {
            eingabe(art == 0
                            ? t("Adresse deiner Nextcloud "
                                    + "(z. B. cloud.beispiel.de oder 192.168.0.10)",
                            "Your Nextcloud address (e.g. cloud.example.com or 192.168.0.10)")
                            : art == 2
                            ? t("Adresse deiner Tavio Cloud", "Your Tavio Cloud address")
                            : t("CalDAV-Adresse des Servers", "CalDAV server address"),
                    leerWennNull(k.url), false, new Eingabe() {
                        public void fertig(String u) {
                            u = u.trim();
                            if (u.length() < 4 || u.equals("https://")) {
                                hinweis(t("Bitte eine Adresse eingeben.",
                                        "Please enter an address."));
                                return;
                            }
                            // Trailing slashes are removed; the address is otherwise kept as
                            // typed, with or without a scheme.
                            k.url = u.replaceAll("/+$", "");
                            entwurfMerken(k);
                            // Konto benennen: Art + Server
                            try {
                                String host = new URL(k.url.startsWith("http")
                                        ? k.url : "https://" + k.url).getHost();
                                k.name = arten[art] + " (" + host + ")";
                            } catch (Exception e) { /* Name bleibt */ }
                            nutzer.run();
                        }
                    });
        }
    }

}
