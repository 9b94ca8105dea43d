package de.velvitia.launcher;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Launcher activity holding the preferences, design and weather state that the tiles read each
 * time they draw.
 */
public class Haupt extends Activity {

    static final String VERSION = "0.3.3";

    SharedPreferences ep;
    Design d;
    boolean german;
    final Wetter wetter = new Wetter();

    /**
     * Request code sent with the picture permission request.
     */
    static final int REQ_RAHMEN = 8;

    long timerRest;
    boolean stoppLaeuft;
    Bitmap rahmenBild;                // aktuelles Bilderrahmen-Foto

    // --- Kachel-Fabrik: baut eine Kachel nach Name auf, null bei unbekanntem Namen ---
    Kachel widget(String typ) {
        // One Kachel and one TextPaint are made per call. Every drawing callback below reuses this
        // paint on each repaint, so each branch must set its own alignment, size, bold, typeface
        // and alpha before drawing. Typeface and alpha must also be reset afterwards, or the next
        // repaint inherits them.
        final Kachel k = new Kachel(this);
        final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Light designs use the design's text colour; others use white.
        tp.setColor(d.hell ? d.text : Color.WHITE);
        // leichter Schatten, damit der Text auf jedem Hintergrund lesbar bleibt
        tp.setShadowLayer(dp(2), 0, dp(1), schatten());
        k.titel = widgetName(typ);
        if (typ.equals("uhr")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    Date jetzt = new Date();
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setTextSize(r.height() * 0.46f);
                    tp.setFakeBoldText(false);
                    tp.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    // Locale.ROOT keeps the time format independent of the device language. The
                    // 12-hour pattern here has no AM/PM marker, unlike the world clock.
                    SimpleDateFormat zf = new SimpleDateFormat(ep.getBoolean("h24", true) ? "HH:mm" : "h:mm",
                            Locale.ROOT);
                    c.drawText(zf.format(jetzt), r.centerX(), r.top + r.height() * 0.55f, tp);
                    tp.setTypeface(Typeface.DEFAULT);
                    tp.setTextSize(r.height() * 0.15f);
                    SimpleDateFormat df = new SimpleDateFormat(
                            german ? "EEEE, d. MMM" : "EEEE, MMM d", german ? Locale.GERMAN : Locale.ENGLISH);
                    c.drawText(df.format(jetzt), r.centerX(), r.top + r.height() * 0.85f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { uhrSeite(0); }
            });
        } else if (typ.equals("wetter")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    tp.setTextAlign(Paint.Align.LEFT);
                    // A NaN temperature means no weather has been loaded yet, so the tile asks for
                    // a place instead.
                    if (Double.isNaN(wetter.temp)) {
                        tp.setTextSize(r.height() * 0.14f);
                        c.drawText(t("Wetter: OK drücken,", "Weather: press OK"), r.left,
                                r.top + r.height() * 0.40f, tp);
                        c.drawText(t("um den Ort zu wählen", "to choose a place"), r.left,
                                r.top + r.height() * 0.60f, tp);
                    } else {
                        tp.setTextSize(r.height() * 0.34f);
                        c.drawText(Wetter.zeichen(wetter.code) + " " + Math.round(wetter.temp) + "°",
                                r.left, r.top + r.height() * 0.36f, tp);
                        tp.setTextSize(r.height() * 0.13f);
                        c.drawText(wetter.ort + " · " + Wetter.text(wetter.code, german), r.left,
                                r.top + r.height() * 0.54f, tp);
                        float tw = r.width() / 3f;
                        // Indices 1 to 3 skip today, which the large line above shows, and fill
                        // three equal columns. The forecast arrays therefore need at least four
                        // entries once temp is set.
                        for (int i = 1; i < 4; i++) {
                            float tx = r.left + (i - 1) * tw;
                            String tag = "";
                            // A date that fails to parse leaves the weekday label empty, and the
                            // weather symbol is still drawn.
                            try {
                                tag = new SimpleDateFormat("EE", german ? Locale.GERMAN : Locale.ENGLISH)
                                        .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                                                .parse(wetter.tagDatum[i]));
                            } catch (Exception ex) { }
                            tp.setTextSize(r.height() * 0.12f);
                            c.drawText(tag + " " + Wetter.zeichen(wetter.tagCode[i]), tx,
                                    r.top + r.height() * 0.78f, tp);
                            c.drawText(Math.round(wetter.tagMax[i]) + "° / " + Math.round(wetter.tagMin[i]) + "°",
                                    tx, r.top + r.height() * 0.95f, tp);
                        }
                    }
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Without a stored place the tap asks for one; once a place is set it opens
                    // the weather page.
                    if (ep.getString("wetterOrt", "").length() == 0) wetterOrtFragen();
                    else wetterSeite();
                }
            });
        } else if (typ.equals("kalender")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    Calendar heute = Calendar.getInstance();
                    int tag = heute.get(Calendar.DAY_OF_MONTH);
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setTextSize(r.height() * 0.13f);
                    tp.setFakeBoldText(true);
                    c.drawText(new SimpleDateFormat("MMMM yyyy",
                            german ? Locale.GERMAN : Locale.ENGLISH).format(heute.getTime()),
                            r.centerX(), r.top + r.height() * 0.13f, tp);
                    tp.setFakeBoldText(false);
                    // heute is cloned so it keeps today's day for the highlight while cal moves to
                    // the 1st.
                    Calendar cal = (Calendar) heute.clone();
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    // Calendar counts Sunday as 1 and Monday as 2, so adding 5 modulo 7 gives a
                    // Monday-based column. Monday is (2+5)%7 = 0 and Sunday is (1+5)%7 = 6.
                    int ersterTag = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Mo=0
                    // This is the month length, e.g. 29 for February in a leap year.
                    int tage = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // The lower 80 % of the tile is split into seven rows: one weekday header plus
                    // up to six week rows. A 31-day month starting on a Sunday needs all six.
                    float zw = r.width() / 7f, zh = r.height() * 0.8f / 7f;
                    String[] wochentage = german
                            ? new String[]{"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"}
                            : new String[]{"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"};
                    tp.setTextSize(zh * 0.62f);
                    for (int i = 0; i < 7; i++) {
                        // Weekday letters are drawn dimmed. Alpha goes back to 255 before the day
                        // numbers because the paint is shared.
                        tp.setAlpha(170);
                        c.drawText(wochentage[i], r.left + (i + 0.5f) * zw,
                                r.top + r.height() * 0.2f + 0.8f * zh, tp);
                    }
                    tp.setAlpha(255);
                    Paint hp = new Paint(Paint.ANTI_ALIAS_FLAG);
                    hp.setColor(d.akzent);
                    for (int t = 1; t <= tage; t++) {
                        // Day t lands in column pos % 7 and row pos / 7. Example: a month starting
                        // on Wednesday has ersterTag 2, so day 6 gets pos 7, which is row 1,
                        // column 0 (Monday).
                        int pos = ersterTag + t - 1;
                        float x = r.left + (pos % 7 + 0.5f) * zw;
                        // Week rows start 1.8 row heights down, one row below the header baseline
                        // at 0.8.
                        float y = r.top + r.height() * 0.2f + (pos / 7 + 1.8f) * zh;
                        // The circle sits 0.22 row heights above the baseline so it is centred
                        // behind the digits.
                        if (t == tag) c.drawCircle(x, y - 0.22f * zh, zh * 0.48f, hp);
                        c.drawText(String.valueOf(t), x, y, tp);
                    }
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { kalenderSeite(0); }
            });
        } else if (typ.equals("speicher")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    // ges starts at 1 so the fraction below never divides by zero when StatFs
                    // throws. frei then stays 0 and the bar reads as full.
                    long frei = 0, ges = 1;
                    try {
                        StatFs st = new StatFs(Environment.getDataDirectory().getPath());
                        frei = st.getAvailableBytes();
                        ges = st.getTotalBytes();
                    } catch (Exception ignore) { }
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setTextSize(r.height() * 0.15f);
                    tp.setFakeBoldText(true);
                    c.drawText("💾 " + t("Speicher", "Storage"), r.left, r.top + r.height() * 0.20f, tp);
                    tp.setFakeBoldText(false);
                    tp.setTextSize(r.height() * 0.26f);
                    c.drawText(gb(frei) + " " + t("frei", "free"), r.left,
                            r.top + r.height() * 0.52f, tp);
                    Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
                    RectF bar = new RectF(r.left, r.top + r.height() * 0.66f, r.right, r.top + r.height() * 0.78f);
                    bp.setColor(0x55000000);
                    c.drawRoundRect(bar, bar.height() / 2f, bar.height() / 2f, bp);
                    // This is the used share of the data partition; above 0.9 the bar takes the
                    // danger colour. Example: 8 GB free of 64 GB gives 0.875, which stays in the
                    // accent colour.
                    float used = 1f - (float) frei / ges;
                    bp.setColor(used > 0.9f ? d.gefahr : d.akzent);
                    c.drawRoundRect(new RectF(bar.left, bar.top, bar.left + bar.width() * used, bar.bottom),
                            bar.height() / 2f, bar.height() / 2f, bp);
                    tp.setTextSize(r.height() * 0.12f);
                    c.drawText(t("von ", "of ") + gb(ges), r.left, r.top + r.height() * 0.95f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { geraetSeite(); }
            });
        } else if (typ.equals("netz")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setTextSize(r.height() * 0.15f);
                    tp.setFakeBoldText(true);
                    c.drawText("🌐 " + t("Netzwerk", "Network"), r.left, r.top + r.height() * 0.20f, tp);
                    tp.setFakeBoldText(false);
                    tp.setTextSize(r.height() * 0.22f);
                    c.drawText(netzKurz(), r.left, r.top + r.height() * 0.50f, tp);
                    tp.setTextSize(r.height() * 0.15f);
                    c.drawText("IP " + ipAdresse(), r.left, r.top + r.height() * 0.75f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { geraetSeite(); }
            });
        } else if (typ.equals("analog")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    float rad = Math.min(r.width(), r.height()) / 2f;
                    // The radius comes from the shorter side so the dial fits inside the tile.
                    analogZeichnen(c, r.centerX(), r.centerY(), rad, Calendar.getInstance(), false);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { uhrSeite(0); }
            });
        } else if (typ.equals("weltuhr")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    String[] zonen = weltuhrZonen();
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setFakeBoldText(false);
                    // Math.max(1, ...) keeps the row height finite for an empty zone list; the
                    // loop then draws nothing.
                    float zeile = r.height() / Math.max(1, zonen.length);
                    for (int i = 0; i < zonen.length; i++) {
                        // An unknown zone ID yields GMT, so a bad entry shows GMT time instead of
                        // failing.
                        TimeZone tz = TimeZone.getTimeZone(zonen[i]);
                        SimpleDateFormat zf = new SimpleDateFormat(ep.getBoolean("h24", true)
                                ? "HH:mm" : "h:mm a", Locale.ROOT);
                        zf.setTimeZone(tz);
                        float y = r.top + i * zeile + zeile * 0.68f;
                        // Taking the smaller of the row-based and width-based sizes keeps city and
                        // time on one line in narrow tiles.
                        tp.setTextSize(Math.min(zeile * 0.42f, r.width() * 0.09f));
                        tp.setTextAlign(Paint.Align.LEFT);
                        c.drawText(stadtName(zonen[i]), r.left, y, tp);
                        tp.setTextAlign(Paint.Align.RIGHT);
                        c.drawText(zf.format(new Date()), r.right, y, tp);
                    }
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { uhrSeite(0); }
            });
        } else if (typ.equals("datum")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    Date heute = new Date();
                    Locale loc = german ? Locale.GERMAN : Locale.ENGLISH;
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setFakeBoldText(true);
                    tp.setTextSize(r.height() * 0.16f);
                    c.drawText(new SimpleDateFormat("EEEE", loc).format(heute), r.centerX(),
                            r.top + r.height() * 0.20f, tp);
                    tp.setTextSize(r.height() * 0.50f);
                    tp.setFakeBoldText(false);
                    tp.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    c.drawText(new SimpleDateFormat("d", loc).format(heute), r.centerX(),
                            r.top + r.height() * 0.68f, tp);
                    tp.setTypeface(Typeface.DEFAULT);
                    tp.setTextSize(r.height() * 0.15f);
                    c.drawText(new SimpleDateFormat("MMMM yyyy", loc).format(heute), r.centerX(),
                            r.top + r.height() * 0.92f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { kalenderSeite(0); }
            });
        } else if (typ.equals("wetter7")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setFakeBoldText(false);
                    if (wetter.tage == 0) {
                        tp.setTextSize(r.height() * 0.14f);
                        c.drawText(t("Wetter: Ort wählen", "Weather: choose place"),
                                r.centerX(), r.centerY(), tp);
                        return;
                    }
                    // tage is at least 1 here because of the return above; each day gets an equal
                    // column.
                    float tw = r.width() / wetter.tage;
                    for (int i = 0; i < wetter.tage; i++) {
                        float cx = r.left + (i + 0.5f) * tw;
                        String tag = "";
                        try {
                            tag = new SimpleDateFormat("EE", german ? Locale.GERMAN : Locale.ENGLISH)
                                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                                            .parse(wetter.tagDatum[i]));
                        } catch (Exception ex) { }
                        // Each size is capped by the column width so many days still fit side by
                        // side.
                        tp.setTextSize(Math.min(r.height() * 0.15f, tw * 0.36f));
                        c.drawText(tag, cx, r.top + r.height() * 0.20f, tp);
                        tp.setTextSize(Math.min(r.height() * 0.26f, tw * 0.62f));
                        c.drawText(Wetter.zeichen(wetter.tagCode[i]), cx, r.top + r.height() * 0.55f, tp);
                        tp.setTextSize(Math.min(r.height() * 0.14f, tw * 0.34f));
                        c.drawText(Math.round(wetter.tagMax[i]) + "°", cx, r.top + r.height() * 0.77f, tp);
                        tp.setAlpha(170);
                        c.drawText(Math.round(wetter.tagMin[i]) + "°", cx, r.top + r.height() * 0.95f, tp);
                        tp.setAlpha(255);
                    }
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ep.getString("wetterOrt", "").length() == 0) wetterOrtFragen();
                    else wetterSeite();
                }
            });
        } else if (typ.equals("sonne")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setFakeBoldText(false);
                    // tage is tested first so tagAuf[0] is only read when a day exists. An empty
                    // sunrise string also counts as no data.
                    if (wetter.tage == 0 || wetter.tagAuf[0].length() == 0) {
                        tp.setTextSize(r.height() * 0.14f);
                        c.drawText(t("Ort für das Wetter wählen", "Choose a weather place"),
                                r.centerX(), r.centerY(), tp);
                        return;
                    }
                    float cx1 = r.left + r.width() / 4f, cx2 = r.right - r.width() / 4f;
                    tp.setTextSize(r.height() * 0.30f);
                    c.drawText("🌅", cx1, r.top + r.height() * 0.42f, tp);
                    c.drawText("🌇", cx2, r.top + r.height() * 0.42f, tp);
                    tp.setTextSize(r.height() * 0.22f);
                    c.drawText(wetter.tagAuf[0], cx1, r.top + r.height() * 0.75f, tp);
                    c.drawText(wetter.tagUnter[0], cx2, r.top + r.height() * 0.75f, tp);
                    tp.setTextSize(r.height() * 0.12f);
                    c.drawText(wetter.ort, r.centerX(), r.top + r.height() * 0.97f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ep.getString("wetterOrt", "").length() == 0) wetterOrtFragen();
                    else wetterSeite();
                }
            });
        } else if (typ.equals("mond")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    double p = mondPhase(System.currentTimeMillis());
                    // The radius is limited by both height and width. The text starts 1.5 radii
                    // right of the centre, clear of the moon.
                    float rad = Math.min(r.height() * 0.32f, r.width() * 0.20f);
                    float cx = r.left + rad * 1.2f, cy = r.centerY();
                    mondZeichnen(c, cx, cy, rad, p);
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setFakeBoldText(true);
                    tp.setTextSize(r.height() * 0.17f);
                    c.drawText(mondName(p), cx + rad * 1.5f, r.top + r.height() * 0.42f, tp);
                    tp.setFakeBoldText(false);
                    tp.setTextSize(r.height() * 0.13f);
                    // Tage bis Vollmond (Phase 0,5)
                    int tageBis = (int) Math.round(((0.5 - p) + 1.0) % 1.0 * 29.53);
                    c.drawText(tageBis == 0 ? t("Heute Vollmond", "Full moon today")
                                    : t("Vollmond in ", "Full moon in ") + tageBis + t(" Tagen", " days"),
                            cx + rad * 1.5f, r.top + r.height() * 0.66f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { kalenderSeite(0); }
            });
        } else if (typ.equals("feiertag")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    Object[] fe = naechsterFeiertag();
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setFakeBoldText(true);
                    tp.setTextSize(r.height() * 0.14f);
                    c.drawText("🎉 " + t("Nächster Feiertag", "Next holiday"), r.left,
                            r.top + r.height() * 0.20f, tp);
                    tp.setFakeBoldText(false);
                    tp.setTextSize(r.height() * 0.20f);
                    // naechsterFeiertag must return the name, a Date and an Integer day count in
                    // slots 0, 1 and 2, or these casts throw. The name is cut with an ellipsis to
                    // the tile width.
                    c.drawText(TextUtils.ellipsize((String) fe[0], tp, r.width(),
                            TextUtils.TruncateAt.END).toString(), r.left, r.top + r.height() * 0.50f, tp);
                    tp.setTextSize(r.height() * 0.14f);
                    int tage = (Integer) fe[2];
                    c.drawText(new SimpleDateFormat(german ? "EEEE, d. MMMM" : "EEEE, MMMM d",
                            german ? Locale.GERMAN : Locale.ENGLISH).format((Date) fe[1]),
                            r.left, r.top + r.height() * 0.72f, tp);
                    // 0 days shows today and 1 shows tomorrow; larger counts are written out.
                    c.drawText(tage == 0 ? t("Heute!", "Today!") : tage == 1
                            ? t("Morgen", "Tomorrow") : t("in ", "in ") + tage
                            + t(" Tagen", " days"), r.left, r.top + r.height() * 0.93f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { kalenderSeite(0); }
            });
        } else if (typ.equals("countdown")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    String name = ep.getString("countdownName", "");
                    String ziel = ep.getString("countdownDatum", "");
                    tp.setTextAlign(Paint.Align.CENTER);
                    // Without a stored target date, only a setup hint is drawn.
                    if (ziel.length() == 0) {
                        tp.setTextSize(r.height() * 0.14f);
                        c.drawText(t("Countdown: zum Einstellen wählen", "Countdown: select to set up"),
                                r.centerX(), r.centerY(), tp);
                        return;
                    }
                    long tage = countdownTage(ziel);
                    tp.setFakeBoldText(true);
                    tp.setTextSize(r.height() * 0.16f);
                    c.drawText(TextUtils.ellipsize(
                            name.length() > 0 ? name : "Countdown", tp, r.width(),
                            TextUtils.TruncateAt.END).toString(), r.centerX(), r.top + r.height() * 0.20f, tp);
                    tp.setFakeBoldText(false);
                    tp.setTextSize(r.height() * 0.42f);
                    // Only the magnitude is shown; the sign picks the label, and negative means
                    // the date has passed.
                    c.drawText(String.valueOf(Math.abs(tage)), r.centerX(), r.top + r.height() * 0.66f, tp);
                    tp.setTextSize(r.height() * 0.14f);
                    c.drawText(tage == 0 ? t("Heute!", "Today!")
                            : tage > 0 ? (tage == 1 ? t("Tag noch", "day to go") : t("Tage noch", "days to go"))
                            : t("Tage vorbei", "days ago"), r.centerX(), r.top + r.height() * 0.90f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { countdownEinstellen(); }
            });
        } else if (typ.equals("timer")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setFakeBoldText(true);
                    tp.setTextSize(r.height() * 0.15f);
                    boolean lauf = timerLaeuft();
                    // The stopwatch counts as in use while running, and also when it holds elapsed
                    // time, e.g. when paused.
                    boolean stopp = stoppLaeuft || stoppZeit() > 0;
                    c.drawText(lauf ? "⏲ Timer" : (stopp ? t("⏱ Stoppuhr", "⏱ Stopwatch")
                                    : "⏲ " + t("Timer & Stoppuhr", "Timer & stopwatch")),
                            r.centerX(), r.top + r.height() * 0.22f, tp);
                    tp.setFakeBoldText(false);
                    tp.setTextSize(r.height() * 0.40f);
                    tp.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    // A running timer, or one with time left, takes the display over the
                    // stopwatch.
                    long anzeige = lauf || timerRest > 0 ? timerRestJetzt() : stoppZeit();
                    c.drawText(dauerText(anzeige, false), r.centerX(), r.top + r.height() * 0.70f, tp);
                    tp.setTypeface(Typeface.DEFAULT);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Page 2 opens only when no timer is running or left over and the stopwatch is
                    // in use; otherwise page 1 opens.
                    uhrSeite(!timerLaeuft() && timerRest <= 0 && (stoppLaeuft || stoppZeit() > 0) ? 2 : 1);
                }
            });
        } else if (typ.equals("musik")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    boolean laeuft = am != null && am.isMusicActive();
                    tp.setTextAlign(Paint.Align.CENTER);
                    tp.setTextSize(r.height() * 0.34f);
                    c.drawText(laeuft ? "🎶" : "🎵", r.centerX(), r.top + r.height() * 0.45f, tp);
                    tp.setTextSize(r.height() * 0.16f);
                    c.drawText(laeuft ? t("Musik läuft", "Music playing") : t("Musik", "Music"),
                            r.centerX(), r.top + r.height() * 0.68f, tp);
                    tp.setTextSize(r.height() * 0.17f);
                    c.drawText("⏮   ⏯   ⏭", r.centerX(), r.top + r.height() * 0.93f, tp);
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { musikSeite(); }
            });
        } else if (typ.equals("notiz")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    String text = ep.getString("notiz", "");
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setFakeBoldText(true);
                    tp.setTextSize(r.height() * 0.14f);
                    c.drawText("📝 " + t("Notiz", "Note"), r.left, r.top + r.height() * 0.17f, tp);
                    tp.setFakeBoldText(false);
                    tp.setTextSize(r.height() * 0.15f);
                    if (text.length() == 0) {
                        tp.setAlpha(170);
                        c.drawText(t("Zum Schreiben wählen", "Select to write"),
                                r.left, r.top + r.height() * 0.50f, tp);
                        tp.setAlpha(255);
                        return;
                    }
                    // The note is wrapped to the tile width. The clip cuts lines that run past the
                    // bottom, and the translation puts the first line just under the title.
                    StaticLayout sl = new StaticLayout(text, tp, (int) r.width(),
                            Layout.Alignment.ALIGN_NORMAL, 1.05f, 0, false);
                    // save and restore keep the clip and translation from affecting later drawing
                    // on this canvas.
                    c.save();
                    c.clipRect(r.left, r.top + r.height() * 0.25f, r.right, r.bottom);
                    c.translate(r.left, r.top + r.height() * 0.27f);
                    sl.draw(c);
                    c.restore();
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { notizBearbeiten(); }
            });
        } else if (typ.equals("bilder")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    // The field is read once so the null check and the drawing use the same
                    // bitmap, even if the field is replaced meanwhile.
                    Bitmap b = rahmenBild;
                    if (b == null) {
                        tp.setTextAlign(Paint.Align.CENTER);
                        tp.setTextSize(r.height() * 0.30f);
                        c.drawText("🖼", r.centerX(), r.top + r.height() * 0.50f, tp);
                        tp.setTextSize(r.height() * 0.13f);
                        c.drawText(bilderErlaubt() ? t("Keine Bilder gefunden", "No pictures found")
                                        : t("Zum Einschalten wählen", "Select to switch on"),
                                r.centerX(), r.top + r.height() * 0.80f, tp);
                        // While access is granted but no picture is loaded, every repaint asks for
                        // the next one.
                        if (bilderErlaubt()) rahmenNaechstes(false);
                        return;
                    }
                    // The full view size is used rather than r, inset by 3.5 % and 5 %, so the
                    // picture covers almost the whole tile.
                    RectF zeichenR = new RectF(0, 0, self.getWidth(), self.getHeight());
                    zeichenR.inset(self.getWidth() * 0.035f, self.getHeight() * 0.05f);
                    // Bild formatfüllend, zentriert beschneiden
                    float faktor = Math.max(zeichenR.width() / b.getWidth(),
                            zeichenR.height() / b.getHeight());
                    float bw = b.getWidth() * faktor, bh = b.getHeight() * faktor;
                    c.save();
                    android.graphics.Path rp = new android.graphics.Path();
                    rp.addRoundRect(zeichenR, dp(12), dp(12), android.graphics.Path.Direction.CW);
                    // Clipping to the rounded rectangle trims both the overflow and the corners.
                    c.clipPath(rp);
                    c.drawBitmap(b, null, new RectF(zeichenR.centerX() - bw / 2, zeichenR.centerY() - bh / 2,
                            zeichenR.centerX() + bw / 2, zeichenR.centerY() + bh / 2), null);
                    c.restore();
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!bilderErlaubt()) {
                        try {
                            // API 33 and later need READ_MEDIA_IMAGES instead of
                            // READ_EXTERNAL_STORAGE. REQ_RAHMEN identifies this request when the
                            // result comes back.
                            requestPermissions(new String[]{Build.VERSION.SDK_INT >= 33
                                    ? "android.permission.READ_MEDIA_IMAGES"
                                    : "android.permission.READ_EXTERNAL_STORAGE"}, REQ_RAHMEN);
                        } catch (Exception ignore) { }
                    } else {
                        rahmenNaechstes(true);
                    }
                }
            });
        } else if (typ.equals("akku")) {
            k.inhalt = new Kachel.Inhalt() {
                public void zeichnen(android.graphics.Canvas c, RectF r, Kachel self) {
                    // With a null receiver this only returns the last sticky battery broadcast and
                    // registers nothing. It is read again on every repaint.
                    Intent it = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int pegel = it == null ? -1 : it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int skala = it == null ? 100 : it.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                    boolean vorhanden = it != null && it.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
                    int stecker = it == null ? 0 : it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    tp.setTextAlign(Paint.Align.LEFT);
                    tp.setFakeBoldText(true);
                    tp.setTextSize(r.height() * 0.15f);
                    c.drawText((stecker != 0 ? "⚡ " : "🔋 ") + t("Akku", "Battery"),
                            r.left, r.top + r.height() * 0.20f, tp);
                    tp.setFakeBoldText(false);
                    // Without a battery or a known level, the tile shows mains power.
                    if (vorhanden && pegel >= 0) {
                        // The level is scaled to a percentage, and Math.max guards against a zero
                        // scale. Example: level 45 of scale 50 gives 90 %.
                        int prozent = Math.round(pegel * 100f / Math.max(1, skala));
                        tp.setTextSize(r.height() * 0.30f);
                        c.drawText(prozent + " %", r.left, r.top + r.height() * 0.56f, tp);
                        Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
                        RectF bar = new RectF(r.left, r.top + r.height() * 0.68f, r.right, r.top + r.height() * 0.80f);
                        bp.setColor(0x55000000);
                        c.drawRoundRect(bar, bar.height() / 2f, bar.height() / 2f, bp);
                        // 15 % or less takes the danger colour.
                        bp.setColor(prozent <= 15 ? d.gefahr : d.akzent);
                        c.drawRoundRect(new RectF(bar.left, bar.top, bar.left + bar.width() * prozent / 100f,
                                        bar.bottom), bar.height() / 2f, bar.height() / 2f, bp);
                        tp.setTextSize(r.height() * 0.12f);
                        c.drawText(stecker != 0 ? t("lädt", "charging")
                                : t("Akkubetrieb", "on battery"), r.left, r.top + r.height() * 0.96f, tp);
                    } else {
                        tp.setTextSize(r.height() * 0.18f);
                        c.drawText(t("Netzbetrieb", "Mains power"), r.left, r.top + r.height() * 0.58f, tp);
                    }
                }
            };
            k.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    systemEinstellung(new String[]{"android.intent.action.POWER_USAGE_SUMMARY",
                            "android.settings.BATTERY_SAVER_SETTINGS"});
                }
            });
        } else {
            return null;
        }
        return k;
    }

}
