package de.velvitia.launcher;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Haupt extends Activity {

    /** Eine Menüebene, die ihre Punkte bei jedem Aufruf neu baut. */
    interface Ebene { Punkte bauen(); }

    /** Rückmeldung einer Texteingabe. */
    interface Eingabe { void fertig(String text); }

    /** Rückmeldung einer Auswahl: Index des gewählten Punkts. */
    interface Auswahl { void gewaehlt(int index); }

    /** Punkte einer Menüebene: Text, Wert, Aktion und optional ein Bild je Punkt. */
    final class Punkte {
        /**
         * The four lists run in parallel, and every add appends to all of them, so index i
         * describes one entry.
         */
        final String titel;
        final List<String> texte = new ArrayList<>();
        final List<String> werte = new ArrayList<>();
        final List<Runnable> aktionen = new ArrayList<>();
        final List<Drawable> bilder = new ArrayList<>();
        int aktiv = -1;
        Punkte(String titel) { this.titel = titel; }
        Punkte add(String text, String wert, Runnable aktion) {
            texte.add(text); werte.add(wert); aktionen.add(aktion); bilder.add(null); return this;
        }
        Punkte add(String text, String wert, Drawable bild, Runnable aktion) {
            // Reuses the plain add, then replaces the null image it appended for this entry.
            add(text, wert, aktion); bilder.set(bilder.size() - 1, bild); return this;
        }
    }

    static final String VERSION = "0.3.3";
    Design d;
    SharedPreferences ep;
    boolean schmal;
    /**
     * Results from the worker are posted here so they are handled on the main thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so calendar network jobs run one at a time in the order they were
     * submitted.
     */
    final ExecutorService kalPool = Executors.newSingleThreadExecutor();

    // ───────────── Kalender-Menü ─────────────

    void kontoPruefen(final KalSync.Konto k) {
        hinweis(t("Verbinde mit dem Kalender-Server …", "Connecting to the calendar server …"));
        kalPool.execute(new Runnable() {
            public void run() {
                List<KalSync.Kal> ka = null; String fehler = null;
                try { ka = KalSync.suchen(k); }
                catch (Exception e) { fehler = e.getMessage() != null ? e.getMessage() : e.toString(); }
                final List<KalSync.Kal> gefunden = ka; final String fehler1 = fehler;
                ui.post(new Runnable() { public void run() {
                    // On failure the account is kept only as a draft via entwurfMerken and the
                    // stored list is left untouched. The early return skips everything below.
                    if (fehler1 != null) { entwurfMerken(k); meldung(t("Verbindung fehlgeschlagen", "Connection failed"), fehler1
                        + "\n\n" + t("Deine Eingaben bleiben erhalten. Mit \"Ändern\" korrigierst du nur, was falsch ist.", "Your entries are kept. Use \"Change\" to fix only what is wrong."),
                        "✏ " + t("Ändern", "Change"), new Runnable() { public void run() { kontoEingeben(kontoArt(k), k); } }); return; }
                    entwurfMerken(null);
                    // Replace the account's calendars with the ones just found instead of merging
                    // them.
                    k.kal.clear(); k.kal.addAll(gefunden);
                    List<KalSync.Konto> ko = KalSync.konten(ep.getString("kalKonten", ""));
                    // Walk backwards so that removing an entry does not skip the one after it. Any
                    // stored account with the same url and user is dropped before k is added, so
                    // each url/user pair is stored at most once.
                    for (int i = ko.size() - 1; i >= 0; i--) if (ko.get(i).url.equals(k.url) && ko.get(i).user.equals(k.user)) ko.remove(i);
                    ko.add(k);
                    ep.edit().putString("kalKonten", KalSync.json(ko)).apply();
                    Termine.stand = 0; termineLaden();
                    hinweis(gefunden.size() + t(" Kalender verbunden, Termine werden abgeglichen.", " calendars connected, syncing events.")); menueNeu();
                }});
            }});
    }

    /** Konto-Seite: Kalender aus-/einschalten, neu suchen, Konto entfernen — erzeugt die
     *  gerade aktuellen Punkte jedes Mal neu, damit Änderungen sofort sichtbar sind. */
    Ebene kontoMenue(final String url, final String user) {
        return new Ebene() { public Punkte bauen() {
            // Accounts are read fresh from preferences on every build. The actions below change
            // objects inside this list ko and then store the whole list.
            final List<KalSync.Konto> ko = KalSync.konten(ep.getString("kalKonten", ""));
            KalSync.Konto kk = null;
            // If several accounts share url and user, the last one wins.
            for (KalSync.Konto o : ko) if (o.url.equals(url) && o.user.equals(user)) kk = o;
            // The account may have been removed since the page was opened. In that case the page
            // has no entries.
            if (kk == null) return new Punkte(t("Konto", "Account"));
            final KalSync.Konto k = kk;
            Punkte pp = new Punkte(k.name);
            for (final KalSync.Kal c : k.kal) {
                GradientDrawable farbe = new GradientDrawable();
                farbe.setShape(GradientDrawable.OVAL); farbe.setColor(c.farbe);
                farbe.setSize(dp(18), dp(18));
                pp.add((c.an ? "☑ " : "☐ ") + c.name, c.an ? t("abgleichen", "synced") : t("aus", "off"), farbe, new Runnable() { public void run() {
                    // This flips the flag on the calendar object held inside ko, so json(ko) on
                    // the next line stores the change.
                    c.an = !c.an;
                    ep.edit().putString("kalKonten", KalSync.json(ko)).apply();
                    Termine.stand = 0; termineLaden(); menueNeu();
                }});
            }
            pp.add("🔎 " + t("Kalender neu suchen", "Search calendars again"), null, new Runnable() { public void run() { kontoPruefen(k); }});
            pp.add("🗑 " + t("Konto entfernen", "Remove account"), null, new Runnable() { public void run() {
                // k was taken from ko, so this removes that exact entry before the list is stored
                // again.
                ko.remove(k);
                ep.edit().putString("kalKonten", KalSync.json(ko)).apply();
                Termine.stand = 0; termineLaden(); menueZurueck();
            }});
            return pp;
        }};
    }

    // ───────────── Termin anlegen ─────────────

    /** Schreibbare Zielkalender, als [Konto, Kal]-Paare. */
    List<Object[]> schreibKalender() {
        List<Object[]> ziele = new ArrayList<>();
        for (KalSync.Konto k : KalSync.konten(ep.getString("kalKonten", "")))
            for (KalSync.Kal c : k.kal)
                if (c.an && c.schreibbar) ziele.add(new Object[]{k, c});
        return ziele;
    }

    /**
     * A year of -1 means today's date is prefilled.
     */
    void neuerTermin() { neuerTerminAm(-1, 0, 0); }

    /** Termin anlegen: fragt Titel, Datum und Uhrzeit ab; wer mehrere schreibbare Kalender hat,
     *  wählt zuerst das Ziel. Das Datum wird aus jahr/monat/tag vorausgefüllt, jahr < 0 = heute. */
    void neuerTerminAm(int jahr, int monat, int tag) {
        final String vorgabe;
        if (jahr < 0) {
            vorgabe = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(new Date());
        } else {
            Calendar kalender = Calendar.getInstance();
            // Clearing first sets hour, minute, second and millisecond to zero instead of the
            // current time. monat is passed straight to Calendar.set, which counts months from 0.
            kalender.clear();
            kalender.set(jahr, monat, tag);
            vorgabe = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(kalender.getTime());
        }
        final List<Object[]> ks = schreibKalender();
        // With no calendar that is switched on and writable, nothing is asked and nothing happens.
        if (ks.isEmpty()) return;
        // These are one-element arrays so the anonymous classes can read and replace the chosen
        // target. The first writable calendar is the default.
        final Object[][] wahl = new Object[][]{ks.get(0)};
        // Held in an array so the choice dialog below can call it after it has been assigned.
        final Runnable[] weiter = new Runnable[1];
        weiter[0] = new Runnable() { public void run() {
            // A blank title ends the dialog chain without asking for date or time.
            eingabe(t("Was? (Titel)", "What? (title)"), "", false, new Eingabe() { public void fertig(final String titel) { if (titel.trim().length() == 0) return;
            eingabe(t("Datum (TT.MM.JJJJ)", "Date (DD.MM.YYYY)"), vorgabe, false, new Eingabe() { public void fertig(final String tag) {
            eingabe(t("Uhrzeit (HH:MM, leer = ganztägig)", "Time (HH:MM, empty = all day)"), "", false, new Eingabe() { public void fertig(final String zeit) {
                final boolean ganztag = zeit.trim().length() == 0;
                if (ganztag) { terminSchreiben(wahl[0], titel.trim(), tag, null, 0); return; }
                // The offered durations in minutes. Labels come out as "30 min", "1 h", "1 h 30
                // min", "2 h" and "3 h", and index 1 (60 min) is preselected.
                final int[] min = {30, 60, 90, 120, 180};
                List<String> posten = new ArrayList<>();
                for (int m : min) posten.add(m < 60 ? m + " min" : m % 60 == 0 ? (m / 60) + " h" : (m / 60) + " h " + (m % 60) + " min");
                auswahl(t("Dauer", "Duration"), posten, 1, new Auswahl() { public void gewaehlt(int i) {
                    terminSchreiben(wahl[0], titel.trim(), tag, zeit.trim(), min[i]);
                }});
            }});
            }});
            }});
        }};
        if (ks.size() == 1) weiter[0].run();
        else {
            List<String> namen = new ArrayList<>();
            List<Drawable> bilder = new ArrayList<>();
            for (Object[] zz : ks) {
                KalSync.Kal c = (KalSync.Kal) zz[1];
                namen.add(c.name + "  ·  " + ((KalSync.Konto) zz[0]).name);
                GradientDrawable farbe = new GradientDrawable();
                farbe.setShape(GradientDrawable.OVAL); farbe.setColor(c.farbe);
                farbe.setSize(dp(18), dp(18));
                bilder.add(farbe);
            }
            // Store the chosen target before continuing, because weiter reads wahl[0].
            auswahl(t("In welchen Kalender?", "Which calendar?"), namen, bilder, 0, new Auswahl() { public void gewaehlt(int i) { wahl[0] = ks.get(i); weiter[0].run(); }});
        }
    }

    /** Legt den Termin im Zielkalender an und lädt danach die Termine neu.
     *  pZeit null = ganztägig; sonst Beginn "HH:MM" und pDauerMin Minuten. */
    void terminSchreiben(final Object[] ziel, final String titel, String pTag, String pZeit, int pDauerMin) {
        final long beginn, ende; final boolean ganztag;
        try {
            // With d and M, both "1.2.2026" and "01.02.2026" are accepted. Strict parsing below
            // rejects dates such as 31.02.2026 instead of rolling them over.
            SimpleDateFormat f = new SimpleDateFormat(pZeit == null ? "d.M.yyyy" : "d.M.yyyy H:mm", Locale.ROOT);
            f.setLenient(false);
            // A dot in the time is turned into a colon, so "18.30" is read like "18:30".
            String wann = pTag.trim() + (pZeit == null ? "" : " " + pZeit.replace('.', ':'));
            beginn = f.parse(wann).getTime();
            ganztag = pZeit == null;
            // An all-day event ends 86,400,000 ms (24 h) after midnight. A timed event adds whole
            // minutes in long arithmetic, for example 90 min becomes 5,400,000 ms.
            ende = ganztag ? beginn + 86_400_000L : beginn + pDauerMin * 60_000L;
        } catch (Exception e) {
            // Any failure from parsing or building the range lands here, and nothing is written.
            meldung(t("Termin", "Event"), t("Datum oder Uhrzeit nicht verstanden. Beispiel: 24.12.2026 und 18:30", "Date or time not understood. Example: 24.12.2026 and 18:30"));
            return;
        }
        // The network write runs on kalPool. The outcome is reported on the UI thread.
        kalPool.execute(new Runnable() { public void run() {
            String fehler = null;
            try {
                KalSync.anlegen((KalSync.Konto) ziel[0], (KalSync.Kal) ziel[1],
                    titel, "", beginn, ende, ganztag);
            } catch (Exception e) { fehler = e.getMessage(); }
            final String fehler1 = fehler;
            ui.post(new Runnable() { public void run() {
                if (fehler1 != null) meldung(t("Termin nicht gespeichert", "Event not saved"), fehler1);
                else {
                    hinweis(t("Termin gespeichert, er erscheint jetzt überall.", "Event saved, it now shows up everywhere."));
                    termineLaden();
                }
            }});
        }});
    }

    // ───────────── Gerät & Netzwerk ─────────────

    /** Seite Gerät & Netzwerk: Netz, Speicher, Gerät, Lautstärke und Systemeinstellungen als Kacheln. */
    void geraetSeite() {
        final LinearLayout v = seiteVoll("seite:geraet", t("Gerät & Netzwerk", "Device & network"), new Runnable() { public void run() { geraetSeite(); }});
        // Netzwerk-, Speicher- und Geräte-Kasten nebeneinander, auf schmalen Bildschirmen untereinander.
        LinearLayout zweispaltig = new LinearLayout(this);
        zweispaltig.setOrientation(schmal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        v.addView(zweispaltig, new LinearLayout.LayoutParams(-1, -2));
        // Netzwerk
        final LinearLayout pNetz = kasten(true); pNetz.setClickable(true);
        pNetz.setOnClickListener(new View.OnClickListener() { public void onClick(View w) {
            systemEinstellung(new String[]{Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS});
        }});
        pNetz.addView(kastenTitel("🌐 " + t("Netzwerk", "Network")));
        pNetz.addView(text(netzKurz(), 22, d.text));
        pNetz.addView(text("IP " + ipAdresse(), 17, d.text2));

        // Speicher mit Belegungsbalken
        final LinearLayout pSpeicher = kasten(true); pSpeicher.setClickable(true);
        pSpeicher.setOnClickListener(new View.OnClickListener() { public void onClick(View w) { speicherOeffnen(false); }});
        pSpeicher.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View w) { speicherOeffnen(true); return true; }});
        pSpeicher.addView(kastenTitel("💾 " + t("Speicher", "Storage")));
        // gesamt starts at 1 so the fraction below stays defined if StatFs fails. With frei 0 the
        // bar is then drawn full.
        long frei = 0, gesamt = 1;
        try {
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            frei = fs.getAvailableBytes(); gesamt = fs.getTotalBytes();
        } catch (Exception ignoriert) {}
        pSpeicher.addView(text(gb(frei) + " " + t("frei von ", "free of ") + gb(gesamt), 20, d.text));
        // For example, 8 GB free of 32 GB gives 0.75.
        final float belegt = 1f - (float) frei / Math.max(1, gesamt);
        View balken = new View(this) {
            final Paint stift = new Paint(Paint.ANTI_ALIAS_FLAG);
            protected void onDraw(Canvas c) {
                // A radius of half the height gives round ends.
                float r = getHeight() / 2f;
                stift.setColor(d.hell ? 0x22000000 : 0x44FFFFFF);
                c.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, stift);
                // Above 90 % used, the danger colour is used instead of the accent.
                stift.setColor(belegt > 0.9f ? d.gefahr : d.akzent);
                // The width is at least the height, so even a nearly empty bar shows as a full
                // round cap.
                c.drawRoundRect(new RectF(0, 0, Math.max(getHeight(), getWidth() * belegt), getHeight()), r, r, stift);
            }
        };
        LinearLayout.LayoutParams plb = new LinearLayout.LayoutParams(-1, dp(14));
        plb.setMargins(0, dp(10), 0, 0);
        pSpeicher.addView(balken, plb);

        // Gerät & System
        final LinearLayout pGeraet = kasten(true); pGeraet.setClickable(true);
        pGeraet.setOnClickListener(new View.OnClickListener() { public void onClick(View w) {
            systemEinstellung(new String[]{Settings.ACTION_DEVICE_INFO_SETTINGS, Settings.ACTION_SETTINGS});
        }});
        pGeraet.addView(kastenTitel("📺 " + t("Gerät", "Device")));
        pGeraet.addView(text(Build.MANUFACTURER + " " + Build.MODEL, 20, d.text));
        String version = "";
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignoriert) {}
        pGeraet.addView(text("Android " + Build.VERSION.RELEASE + "  ·  GLX Launcher " + version, 16, d.text2));
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bars. If that call fails, the resource metrics are used.
        try { getWindowManager().getDefaultDisplay().getRealMetrics(dm); } catch (Exception e) { dm = getResources().getDisplayMetrics(); }
        // Larger side first, so the size reads the same in either orientation.
        pGeraet.addView(text(t("Bild ", "Screen ") + Math.max(dm.widthPixels, dm.heightPixels) + " × "
            + Math.min(dm.widthPixels, dm.heightPixels) + "  ·  " + dm.densityDpi + " dpi", 16, d.text2));
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(mi);
            pGeraet.addView(text(t("Arbeitsspeicher ", "Memory ") + gb(mi.availMem) + t(" frei von ", " free of ") + gb(mi.totalMem), 16, d.text2));
        } catch (Exception ignoriert) {}
        pGeraet.addView(text(Runtime.getRuntime().availableProcessors() + t(" Prozessorkerne", " CPU cores") + "  ·  " + t("läuft seit ", "up ")
            + dauerText(SystemClock.elapsedRealtime(), false), 16, d.text2));

        LinearLayout[] reihe = new LinearLayout[]{pNetz, pSpeicher, pGeraet};
        for (int qi = 0; qi < reihe.length; qi++) {
            // On narrow screens the boxes are stacked at full width. Otherwise they share the row
            // equally, which is why the width is 0 with weight 1.
            LinearLayout.LayoutParams p = schmal
                ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, -1, 1);
            // The gap goes only between boxes, not before the first one.
            if (qi > 0) { if (schmal) p.setMargins(0, dp(12), 0, 0); else p.setMargins(dp(14), 0, 0, 0); }
            zweispaltig.addView(reihe[qi], p);
        }

        // Lautstärke des Medien-Stroms
        final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        LinearLayout laut = kasten(false); laut.setOrientation(LinearLayout.HORIZONTAL); laut.setGravity(Gravity.CENTER_VERTICAL);
        laut.addView(kastenTitel("🔊 " + t("Lautstärke", "Volume")), new LinearLayout.LayoutParams(0, -2, 1));
        final TextView pLautWert = text("", 22, d.text);
        pLautWert.setPadding(dp(16), 0, dp(16), 0);
        final Runnable pLautZeigen = new Runnable() { public void run() {
            if (am == null) { pLautWert.setText("–"); return; }
            // max is at least 1 so the division cannot fail. For example, level 7 of 15 shows 47
            // %.
            int max = Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            pLautWert.setText(Math.round(am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max) + " %");
        }};
        pLautZeigen.run();
        laut.addView(knopf("➖", new Runnable() { public void run() {
            // FLAG_SHOW_UI also shows the system volume panel. The value is read again afterwards,
            // since the step size is up to the system.
            if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            pLautZeigen.run();
        }}));
        laut.addView(pLautWert);
        laut.addView(knopf("➕", new Runnable() { public void run() {
            if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            pLautZeigen.run();
        }}));
        LinearLayout.LayoutParams plau = new LinearLayout.LayoutParams(-1, -2);
        plau.setMargins(0, dp(14), 0, 0);
        v.addView(laut, plau);

        // Systemeinstellungen als Kacheln mit Symbol
        TextView pSysTitel = text(tb("Einstellungen des Fernsehers", "TV settings", "Einstellungen des Geräts", "Device settings"), 18, d.text2);
        pSysTitel.setPadding(dp(4), dp(20), 0, dp(8));
        v.addView(pSysTitel);
        final String[][] sysAktionen = {
            {"📶", t("WLAN & Netzwerk", "Wi-Fi & network"), Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS},
            {"🔵", "Bluetooth", Settings.ACTION_BLUETOOTH_SETTINGS, null},
            {"🔊", t("Ton", "Sound"), Settings.ACTION_SOUND_SETTINGS, null},
            {"🖥", t("Bild & Anzeige", "Picture & display"), Settings.ACTION_DISPLAY_SETTINGS, null},
            {"🧩", "Apps", "glx:apps", null},
            {"🕐", t("Datum & Uhrzeit", "Date & time"), Settings.ACTION_DATE_SETTINGS, null},
            {"🌍", t("Sprache", "Language"), Settings.ACTION_LOCALE_SETTINGS, null},
            {"⚙", t("Alle Einstellungen", "All settings"), Settings.ACTION_SETTINGS, null},
        };
        // With 8 entries this makes 4 rows on narrow screens and 2 rows otherwise.
        final int pSysCols = schmal ? 2 : 4;
        int pGap = dp(12);
        LinearLayout pKachelReihe = null;
        for (int qi = 0; qi < sysAktionen.length; qi++) {
            // A new row starts at every multiple of the column count. Because qi starts at 0, a
            // row exists before the first tile is added.
            if (qi % pSysCols == 0) {
                pKachelReihe = new LinearLayout(this);
                LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2);
                plp.setMargins(0, 0, 0, pGap);
                v.addView(pKachelReihe, plp);
            }
            // The fourth column is an optional second settings action passed along with the first.
            final String[] ziele = sysAktionen[qi][3] == null
                ? new String[]{sysAktionen[qi][2]} : new String[]{sysAktionen[qi][2], sysAktionen[qi][3]};
            LinearLayout kachel = kasten(true);
            kachel.setGravity(Gravity.CENTER);
            kachel.setClickable(true);
            kachel.setOnClickListener(new View.OnClickListener() { public void onClick(View w) {
                // "glx:apps" is not a Settings action; it opens the app's own app management.
                if (ziele[0].equals("glx:apps")) appsVerwaltung(); else systemEinstellung(ziele);
            }});
            ImageView pKachelBild = new ImageView(this);
            pKachelBild.setImageDrawable(sym(sysAktionen[qi][0], d.akzent));
            kachel.addView(pKachelBild, new LinearLayout.LayoutParams(dp(48), dp(48)));
            TextView pKachelText = text(sysAktionen[qi][1], 16, d.text);
            pKachelText.setGravity(Gravity.CENTER);
            pKachelText.setSingleLine(true);
            pKachelText.setPadding(0, dp(8), 0, 0);
            kachel.addView(pKachelText);
            LinearLayout.LayoutParams plg = new LinearLayout.LayoutParams(0, -2, 1);
            // Every tile except the first in a row gets a left gap.
            plg.setMargins(qi % pSysCols == 0 ? 0 : pGap, 0, 0, 0);
            pKachelReihe.addView(kachel, plg);
        }
        // The network box gets the focus when the page opens.
        fokusAuf(pNetz);
    }

}
