package de.velvitia.launcher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Haupt extends Activity {

    Design d;
    boolean german;
    SharedPreferences ep;
    View overlay;
    long stoppGesamt;
    boolean stoppLaeuft;
    long stoppStart;
    long timerEnde;
    long timerRest;
    Ringtone timerTon;
    int uhrTab;
    final Handler ui = new Handler(Looper.getMainLooper());
    String uhrFokus = "";

    interface Eingabe { void fertig(String wert); }
    interface Ebene { Punkte bauen(); }

    // ===== EBENENMASCHINE =====
    final class Punkte {
        final List<String> texte = new ArrayList<>();
        final List<String> werte = new ArrayList<>();
        final List<Runnable> aktionen = new ArrayList<>();
        final List<Drawable> bilder = new ArrayList<>();
        int aktiv = -1;
        final String titel;
        Punkte(String titel) { this.titel = titel; }
        /**
         * The four lists are parallel and must keep the same length; every entry gets a null image
         * slot.
         */
        Punkte add(String text, String wert, Runnable aktion) {
            texte.add(text); werte.add(wert); aktionen.add(aktion); bilder.add(null); return this;
        }
        // Wie add, aber mit Vorschaubild links.
        Punkte add(String text, String wert, Drawable bild, Runnable aktion) {
            add(text, wert, aktion);
            bilder.set(bilder.size() - 1, bild);
            return this;
        }
    }

    // Analoguhr auf einem Canvas zeichnen.
    // cx/cy = Mittelpunkt, r = Radius; zweite = Sekundenzeiger zeichnen.
    void analogZeichnen(Canvas canvas, float cx, float cy, float r,
                        Calendar cal, boolean zweite) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int text = d.hell ? d.text : 0xFFFFFFFF;
        // Zifferblatt.
        p.setStyle(Paint.Style.FILL);
        p.setColor(d.hell ? 0x22000000 : 0x55000000);
        canvas.drawCircle(cx, cy, r * 0.96f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(2f, r * 0.035f));
        p.setColor(d.akzent);
        canvas.drawCircle(cx, cy, r * 0.96f, p);
        // Stundenmarken.
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(text);
        for (int i = 0; i < 12; i++) {
            // Angles run clockwise from 12 o'clock. The canvas y axis points down, hence x uses
            // sin and y uses -cos.
            double a = 2 * Math.PI * i / 12;
            float f1 = i % 3 == 0 ? 0.70f : 0.78f;
            p.setStrokeWidth(Math.max(2f, r * (i % 3 == 0 ? 0.05f : 0.03f)));
            canvas.drawLine(cx + (float) (Math.sin(a) * r * f1), cy - (float) (Math.cos(a) * r * f1),
                    cx + (float) (Math.sin(a) * r * 0.86f), cy - (float) (Math.cos(a) * r * 0.86f), p);
        }
        // Zeiger.
        float h = cal.get(Calendar.HOUR) + cal.get(Calendar.MINUTE) / 60f;
        float m = cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND) / 60f;
        double ha = 2 * Math.PI * h / 12;
        double ma = 2 * Math.PI * m / 60;
        p.setStrokeWidth(Math.max(3f, r * 0.08f));
        canvas.drawLine(cx, cy, cx + (float) (Math.sin(ha) * r * 0.48f),
                cy - (float) (Math.cos(ha) * r * 0.48f), p);
        p.setStrokeWidth(Math.max(2f, r * 0.05f));
        canvas.drawLine(cx, cy, cx + (float) (Math.sin(ma) * r * 0.72f),
                cy - (float) (Math.cos(ma) * r * 0.72f), p);
        if (zweite) {
            double sa = 2 * Math.PI * cal.get(Calendar.SECOND) / 60;
            p.setColor(d.akzent);
            p.setStrokeWidth(Math.max(1.5f, r * 0.02f));
            // The second hand extends 0.12 r behind the centre.
            canvas.drawLine(cx - (float) (Math.sin(sa) * r * 0.12f),
                    cy + (float) (Math.cos(sa) * r * 0.12f),
                    cx + (float) (Math.sin(sa) * r * 0.80f),
                    cy - (float) (Math.cos(sa) * r * 0.80f), p);
        }
        // The hub is drawn last so it covers the ends of the hands.
        p.setStyle(Paint.Style.FILL);
        p.setColor(d.akzent);
        canvas.drawCircle(cx, cy, Math.max(3f, r * 0.06f), p);
    }

    // ===== WELTUHR =====

    String[] weltuhrZonen() {
        String s = ep.getString("weltuhr", "America/New_York,Europe/London,Asia/Tokyo");
        // split on an empty string returns one empty element, so an emptied selection is mapped to
        // no zones. The three defaults apply only when the key is absent.
        return s.length() == 0 ? new String[0] : s.split(",");
    }

    String stadtName(String zone) {
        String[][] xn = {{"Europe/Berlin", "Berlin", "Berlin"},
                {"Europe/London", "London", "London"},
                {"Europe/Lisbon", "Lissabon", "Lisbon"},
                {"Europe/Madrid", "Madrid", "Madrid"},
                {"Europe/Athens", "Athen", "Athens"},
                {"Europe/Istanbul", "Istanbul", "Istanbul"},
                {"Europe/Moscow", "Moskau", "Moscow"},
                {"Asia/Dubai", "Dubai", "Dubai"},
                {"Asia/Kolkata", "Neu-Delhi", "New Delhi"},
                {"Asia/Bangkok", "Bangkok", "Bangkok"},
                {"Asia/Shanghai", "Peking", "Beijing"},
                {"Asia/Tokyo", "Tokio", "Tokyo"},
                {"Australia/Sydney", "Sydney", "Sydney"},
                {"Pacific/Auckland", "Auckland", "Auckland"},
                {"America/New_York", "New York", "New York"},
                {"America/Chicago", "Chicago", "Chicago"},
                {"America/Denver", "Denver", "Denver"},
                {"America/Los_Angeles", "Los Angeles", "Los Angeles"},
                {"America/Sao_Paulo", "S\u00e3o Paulo", "S\u00e3o Paulo"},
                {"America/Mexico_City", "Mexiko-Stadt", "Mexico City"},
                {"Africa/Cairo", "Kairo", "Cairo"},
                {"Africa/Johannesburg", "Johannesburg", "Johannesburg"},
                {"Pacific/Honolulu", "Honolulu", "Honolulu"}};
        for (String[] c : xn) if (c[0].equals(zone)) return german ? c[1] : c[2];
        // Fallback for zones outside the table: the last path segment with underscores as spaces,
        // e.g. "America/Argentina/Buenos_Aires" gives "Buenos Aires".
        int i = zone.lastIndexOf('/');
        String s = i >= 0 ? zone.substring(i + 1) : zone;
        return s.replace('_', ' ');
    }

    // Welche Weltstädte sollen erscheinen? Bis zu 4.
    void weltuhrWahl() {
        menue(new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(t("Weltuhr: St\u00e4dte", "World clock: cities"));
                final List<String> wahl = new ArrayList<>();
                for (String z : weltuhrZonen()) if (z.length() > 0) wahl.add(z);
                for (String zone : WELT_ZONEN) {
                    SimpleDateFormat f = new SimpleDateFormat(ep.getBoolean("h24", true) ? "HH:mm" : "h:mm a", Locale.ROOT);
                    f.setTimeZone(TimeZone.getTimeZone(zone));
                    p.add((wahl.contains(zone) ? "\u2611 " : "\u2610 ") + stadtName(zone),
                            f.format(new Date()), new Runnable() {
                        public void run() {
                            if (wahl.contains(zone)) wahl.remove(zone);
                            else {
                                // The limit of 4 is checked only when adding; removing is always
                                // allowed. Removing the last city stores "", which weltuhrZonen()
                                // reads as an empty list rather than the defaults.
                                if (wahl.size() >= 4) {
                                    hinweis(t("H\u00f6chstens 4 St\u00e4dte.", "At most 4 cities."));
                                    return;
                                }
                                wahl.add(zone);
                            }
                            ep.edit().putString("weltuhr", TextUtils.join(",", wahl)).apply();
                            widgetsNeu();
                            menueNeu();
                            if (overlay != null && "seite:uhr".equals(overlay.getTag()))
                                uhrSeite(uhrTab);
                        }
                    });
                }
                return p;
            }
        });
    }

    // ===== MONDPHASE =====
    // Bezugspunkt und synodischer Monat reichen für die Phase.
    static double mondPhase(long ms) {
        // Returns the phase as a fraction in [0, 1), where 0 is new moon and 0.5 is full moon.
        // Java's % keeps the sign of the dividend, so instants before the reference give a
        // negative remainder, which is shifted up by 1.
        double tage = (ms - 947182440000L) / 86400000.0; // bekannter Neumond 2000-01-06
        double lunation = 29.530588853;
        double phase = (tage / lunation) % 1.0;
        return phase < 0 ? phase + 1.0 : phase;
    }

    // Den Mond malen: dunkler Kreis, darüber zeilenweise der beleuchtete Teil.
    void mondZeichnen(Canvas canvas, float cx, float cy, float r, double phase) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(d.hell ? 0xFF9AA3AD : 0xFF3A4250);
        canvas.drawCircle(cx, cy, r, p);
        // Beleuchteter Teil.
        p.setColor(0xFFF4ECC8);
        // The stroke is wider than the 1-pixel row step so neighbouring rows overlap without gaps.
        p.setStrokeWidth(1.6f);
        // For phase below 0.5 the lit part runs from half*wpl to the right edge, and from 0.5 on
        // it runs from the left edge to -half*wpl. At phase 0, wpl = 1 and the span is empty; at
        // 0.25, wpl = 0 and the right half is lit; at 0.5, wpl = -1 and the whole row is lit.
        double wpl = Math.cos(2 * Math.PI * phase);
        for (float y = -r; y <= r; y += 1f) {
            float half = (float) Math.sqrt(Math.max(0, r * r - y * y));
            float lichL, lichR;
            if (phase < 0.5) {
                lichL = (float) (half * wpl); lichR = half;
            } else {
                lichL = -half; lichR = (float) (-half * wpl);
            }
            if (lichR > lichL) canvas.drawLine(cx + lichL, cy + y, cx + lichR, cy + y, p);
        }
    }

    String mondName(double phase) {
        // Rounds to the nearest eighth. The % 8 folds phases near 1 back to new moon, e.g. 0.97 *
        // 8 + 0.5 = 8.26, floor 8, index 0.
        int s = (int) Math.floor(phase * 8 + 0.5) % 8;
        String[] de = {"Neumond", "Zunehmende Sichel", "Erstes Viertel", "Zunehmender Mond",
                "Vollmond", "Abnehmender Mond", "Letztes Viertel", "Abnehmende Sichel"};
        String[] en = {"New moon", "Waxing crescent", "First quarter", "Waxing gibbous",
                "Full moon", "Waning gibbous", "Last quarter", "Waning crescent"};
        return german ? de[s] : en[s];
    }

    // ===== FEIERTAGE =====
    static Calendar ostern(int j) {
        // Integer arithmetic for Gregorian Easter Sunday. Every division must stay integer
        // division. mo comes out as 3 or 4 and is 1-based, e.g. h + l - 7m + 114 = 123 gives month
        // 3, day 31.
        int a = j % 19, b = j / 100, c = j % 100;
        int d = b / 4, e = b % 4, f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4, k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int mo = (h + l - 7 * m + 114) / 31;
        int day = (h + l - 7 * m + 114) % 31 + 1;
        Calendar c2 = Calendar.getInstance();
        // clear() zeroes the time fields, so Easter lies at local midnight and compares cleanly
        // with the truncated "today".
        c2.clear(); c2.set(j, mo - 1, day);
        return c2;
    }

    // [Name, Datum, Tage]
    Object[] naechsterFeiertag() {
        Calendar heute = Calendar.getInstance();
        heute.set(Calendar.HOUR_OF_DAY, 0);
        heute.set(Calendar.MINUTE, 0);
        heute.set(Calendar.SECOND, 0);
        heute.set(Calendar.MILLISECOND, 0);
        int jahr = heute.get(Calendar.YEAR);
        // Also scans next year so that a date after the last holiday of this year still finds one.
        for (int j = jahr; j <= jahr + 1; j++) {
            List<Object[]> ft = new ArrayList<>();
            Calendar os = ostern(j);
            // Feste Tage.
            int[][] fest = {{0, 1}, {4, 1}, {9, 3}, {11, 24}, {11, 25}, {11, 26}, {11, 31}};
            String[] fdd = {"Neujahr", "Tag der Arbeit", "Tag der Deutschen Einheit",
                    "Heiligabend", "1. Weihnachtstag", "2. Weihnachtstag", "Silvester"};
            String[] fen = {"New Year's Day", "Labour Day", "German Unity Day",
                    "Christmas Eve", "Christmas Day", "Boxing Day", "New Year's Eve"};
            for (int k = 0; k < fest.length; k++) {
                // This local d shadows the Design field d inside the loop.
                Calendar d = Calendar.getInstance();
                d.clear(); d.set(j, fest[k][0], fest[k][1]);
                ft.add(new Object[]{german ? fdd[k] : fen[k], d});
            }
            // Bewegliche Feste.
            int[] ofs = {-2, 0, 1, 39, 49, 50};
            String[] bdd = {"Karfreitag", "Ostersonntag", "Ostermontag", "Christi Himmelfahrt", "Pfingstsonntag", "Pfingstmontag"};
            String[] ben = {"Good Friday", "Easter Sunday", "Easter Monday", "Ascension Day", "Whit Sunday", "Whit Monday"};
            for (int k = 0; k < ofs.length; k++) {
                Calendar d = (Calendar) os.clone();
                d.add(Calendar.DAY_OF_MONTH, ofs[k]);
                ft.add(new Object[]{german ? bdd[k] : ben[k], d});
            }
            Object[] bestes = null;
            for (Object[] e : ft) {
                Calendar fd = (Calendar) e[1];
                // A holiday on today is not before the midnight-truncated today, so it is returned
                // with 0 days. Ties keep the earlier list entry because only a strictly earlier
                // date replaces it.
                if (fd.before(heute)) continue;
                if (bestes == null || fd.before((Calendar) bestes[1])) bestes = e;
            }
            if (bestes != null) {
                Calendar fd = (Calendar) bestes[1];
                // Rounding absorbs 23- or 25-hour days around daylight-saving changes, which plain
                // division would turn into an off-by-one.
                long tage = Math.round((fd.getTimeInMillis() - heute.getTimeInMillis()) / 86400000.0);
                return new Object[]{bestes[0], fd.getTime(), (int) tage};
            }
        }
        return new Object[]{"", new Date(), 0};
    }

    // ===== COUNTDOWN =====
    long countdownTage(String iso) {
        try {
            Date ziel = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(iso);
            Calendar heute = Calendar.getInstance();
            heute.set(Calendar.HOUR_OF_DAY, 0);
            heute.set(Calendar.MINUTE, 0);
            heute.set(Calendar.SECOND, 0);
            heute.set(Calendar.MILLISECOND, 0);
            // Past dates give negative days. An empty or unparseable stored date yields 0, the
            // same as today.
            return Math.round((ziel.getTime() - heute.getTimeInMillis()) / 86400000.0);
        } catch (Exception e) { return 0; }
    }

    void countdownEinstellen() {
        eingabe(t("Countdown: Wof\u00fcr?", "Countdown: what for?"), ep.getString("countdownName", ""), false,
                new Eingabe() {
                    public void fertig(final String name) {
                        String iso = ep.getString("countdownDatum", "");
                        String vorgabe = "";
                        try {
                            if (iso.length() > 0)
                                vorgabe = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT)
                                        .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(iso));
                        } catch (Exception e) { }
                        eingabe(t("Datum (TT.MM.JJJJ)", "Date (DD.MM.YYYY)"), vorgabe, false, new Eingabe() {
                            public void fertig(String datum) {
                                try {
                                    SimpleDateFormat f = new SimpleDateFormat("d.M.yyyy", Locale.ROOT);
                                    // Non-lenient parsing rejects impossible dates such as day 31
                                    // in a 30-day month instead of rolling them over. The pattern
                                    // d.M.yyyy accepts one- or two-digit day and month.
                                    f.setLenient(false);
                                    Date d = f.parse(datum.trim().replace('/', '.').replace('-', '.'));
                                    // The name is stored only once a valid date has been entered.
                                    // Both values are written in one edit.
                                    ep.edit().putString("countdownName", name.trim())
                                            .putString("countdownDatum", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(d))
                                            .apply();
                                    widgetsNeu();
                                } catch (Exception e) {
                                    hinweis(t("Datum bitte so eingeben: 24.12.2026", "Please enter the date like this: 24.12.2026"));
                                }
                            }
                        });
                    }
                });
    }

    // ===== NOTIZ =====
    void notizBearbeiten() {
        eingabe(t("Notiz", "Note"), ep.getString("notiz", ""), false, new Eingabe() {
            public void fertig(String notiz) {
                ep.edit().putString("notiz", notiz).apply();
                widgetsNeu();
            }
        });
    }

    // ===== TIMER UND STOPPUHR =====
    boolean timerLaeuft() { return timerEnde > 0; }

    long timerRestJetzt() {
        // Running when timerEnde > 0; the result is clamped so it never goes negative after
        // expiry. While paused, timerRest holds the remainder.
        return timerEnde > 0 ? Math.max(0, timerEnde - System.currentTimeMillis()) : timerRest;
    }

    long stoppZeit() {
        return stoppGesamt + (stoppLaeuft ? System.currentTimeMillis() - stoppStart : 0);
    }

    String dauerText(long ms, boolean zehntel) {
        // Without tenths it rounds up, so 65432 ms shows 01:06 and a countdown reaches 00:00 only
        // at the very end. With tenths it truncates and gives 01:05,4.
        long sek = zehntel ? ms / 1000 : (ms + 999) / 1000; // ohne Zehntel auf volle Sekunden aufrunden
        long h = sek / 3600, m = (sek / 60) % 60, s = sek % 60;
        String z = h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) : String.format(Locale.ROOT, "%02d:%02d", m, s);
        if (zehntel) z += "," + (ms / 100) % 10;
        return z;
    }

    void timerStart() { if (timerRest > 0) { timerEnde = System.currentTimeMillis() + timerRest; sekundenTakt.run(); } }

    /**
     * The remaining time must be read before timerEnde is zeroed, because timerRestJetzt uses
     * timerEnde to decide whether the timer runs.
     */
    void timerPause() { if (timerEnde > 0) { timerRest = timerRestJetzt(); timerEnde = 0; } widgetsNeu(); }

    void timerReset() { timerEnde = 0; timerRest = 0; tonAus(); widgetsNeu(); }

    void timerFertig() {
        // The state is cleared first so timerLaeuft() is already false while the dialog or notice
        // is shown.
        timerEnde = 0; timerRest = 0;
        try {
            Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back to the notification sound when no alarm sound is set. The tone is stopped
            // automatically after 60000 ms.
            timerTon = RingtoneManager.getRingtone(this, u == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : u);
            if (timerTon != null) timerTon.play();
            ui.postDelayed(new Runnable() { public void run() { tonAus(); } }, 60000);
        } catch (Exception e) { }
        if (hasWindowFocus())
            frage("\u23f2 Timer", t("Die Zeit ist um.", "Time is up."),
                    "\u2714 OK", new Runnable() { public void run() { tonAus(); } },
                    t("Nochmal", "Again"), new Runnable() {
                        // "Again" restarts with the stored last duration, defaulting to 300000 ms.
                        public void run() { tonAus(); timerRest = ep.getLong("timerLetzt", 300000); timerStart(); }
                    });
        else hinweis("\u23f2 " + t("Timer: Die Zeit ist um.", "Timer: time is up."));
        // Offene Uhrseite auffrischen.
        if (overlay != null && "seite:uhr".equals(overlay.getTag())) uhrSeite(uhrTab);
    }

    void tonAus() {
        try { if (timerTon != null) timerTon.stop(); } catch (Exception e) { }
        timerTon = null;
    }

    void stoppStartPause() {
        // stoppZeit() must run while stoppLaeuft is still true, so the current running segment is
        // folded into stoppGesamt.
        if (stoppLaeuft) { stoppGesamt = stoppZeit(); stoppLaeuft = false; }
        else { stoppStart = System.currentTimeMillis(); stoppLaeuft = true; sekundenTakt.run(); }
        widgetsNeu();
    }

    // Einen Knopf auf der Uhrseite anlegen; beim Drücken merkt er sich als Fokus.
    View uhrKnopf(LinearLayout row, String text, final String schluessel, final Runnable aktion, Map<String, View> liste) {
        // The focus key is set before the action runs, so the action already sees its own button
        // as focused.
        View k = knopf(text, new Runnable() { public void run() { uhrFokus = schluessel; aktion.run(); } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only buttons after the first in a row get a left gap.
        lp.setMargins(row.getChildCount() == 0 ? 0 : dp(10f), 0, 0, dp(10f));
        row.addView(k, lp);
        // A duplicate key replaces the earlier view in the map.
        liste.put(schluessel, k);
        return k;
    }

    // Eine zentrierte Zeile für die Uhrknöpfe.
    LinearLayout uhrZeile(LinearLayout wrap) {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.addView(r, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return r;
    }

}
