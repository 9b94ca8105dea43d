package de.velvitia.launcher;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Haupt extends Activity {

    // ── Kalender ───────────────────────────────────────────────────────

    final Handler ui = new Handler(Looper.getMainLooper());
    Design d;
    SharedPreferences ep;
    View overlay;
    boolean termineLaedt = false, schmal = false;
    boolean german;

    int kalenderMonat = 0, kalTag = 0;       // Monatsversatz zu heute + gewählter Tag

    // Kalender-Seite: zum Wiederherstellen des Fokus nach Monatswechsel
    boolean kalRasterFokus = false;          // Monat wurde per Pfeiltaste im Raster gewechselt: Fokus aufs Raster
    boolean kalSeiteFokusRaster = false;     // Wiederherstellen: Raster bekommt Fokus
    View kalSeiteRaster = null;              // das Raster der Kalender-Seite

    /** Kalender-Seite: Uhr, nächste Termine, Monatsraster mit Punkten */
    void kalenderSeite(int monatVersatz) {
        // Month changes from the buttons reset the chosen day. A month change from the grid arrows
        // keeps the kalTag set just before it (-1 or 1).
        if (monatVersatz != kalenderMonat && !kalRasterFokus) kalTag = 0;

        kalenderMonat = monatVersatz;
        // kalRasterFokus: der Monat wurde über das Raster (links/rechts) geändert -> nach dem
        // Aufbauen bekommt das Raster den Fokus.
        boolean mitRaster = kalRasterFokus;
        // The grid flag is used once. It is cleared before rebuilding so that a later rebuild from
        // the buttons does not grab grid focus.
        kalRasterFokus = false;
        Runnable redraw = new Runnable() {
            public void run() { kalenderSeite(kalenderMonat); }
        };
        LinearLayout p = seiteVoll("seite:kalender", t("Kalender & Uhr", "Calendar & clock"), redraw);
        // links Uhr + nächste Termine, rechts der aktuelle Monatsgrid
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(schmal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        p.addView(col, new LinearLayout.LayoutParams(-1, -2));

        // Heute und angezeigter Monat
        java.util.Calendar nowc = java.util.Calendar.getInstance();
        final int heuteJ = nowc.get(java.util.Calendar.YEAR);
        final int heuteM = nowc.get(java.util.Calendar.MONTH);
        final int heuteT = nowc.get(java.util.Calendar.DAY_OF_MONTH);

        java.util.Calendar mc = java.util.Calendar.getInstance();
        // The date must sit on day 1 before the month offset is added. DAY_OF_WEEK below then
        // describes the first of the displayed month.
        mc.set(java.util.Calendar.DAY_OF_MONTH, 1);
        mc.add(java.util.Calendar.MONTH, monatVersatz);
        // angezeigtes Jahr und Monat:
        final int jahr = mc.get(java.util.Calendar.YEAR);
        final int monNr = mc.get(java.util.Calendar.MONTH);
        // Wochentag des Monatsersten (0 = Montag)
        int erster = (mc.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.MONDAY + 7) % 7;
        int tage = mc.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        // Selected day: a positive kalTag is clamped to the month length (31 becomes 30 in a
        // 30-day month), a negative one means the last day, and 0 means today in the current month
        // or day 1 otherwise.
        final int[] sel = { kalTag > 0 ? Math.min(kalTag, tage) : kalTag < 0 ? tage : (monatVersatz == 0 ? heuteT : 1) };

        // Kästen gleich hoch halten
        int hKasten = Math.max(230, Math.min(430,
                getResources().getConfiguration().screenHeightDp - randYdp() * 2 - 230));
        // Upcoming-event count: 6 in the narrow layout, otherwise (hKasten - 140) / 30 with a
        // minimum of 2. hKasten = 430 gives 9, 230 gives 3.
        final int hTermine = schmal ? 6 : Math.max(2, (hKasten - 140) / 30);

        // Karte links oben: Uhr in groß, daneben Datum und Kalenderwoche
        LinearLayout uKasten = kasten(false);
        LinearLayout uhrZeile = new LinearLayout(this);
        uhrZeile.setGravity(Gravity.CENTER_VERTICAL);
        final TextView uhr = text("", schmal ? 44 : 46, d.text);
        uhr.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        uhrZeile.addView(uhr);
        LinearLayout datumBox = new LinearLayout(this);
        datumBox.setOrientation(LinearLayout.VERTICAL);
        datumBox.setPadding(dp(16), 0, 0, 0);
        final TextView heute = text("", 17, d.text);
        heute.setTypeface(Typeface.DEFAULT_BOLD);
        heute.setSingleLine(true);
        final TextView kw = text("", 14, d.text2);
        datumBox.addView(heute);
        datumBox.addView(kw);
        uhrZeile.addView(datumBox, new LinearLayout.LayoutParams(0, -2, 1));
        uKasten.addView(uhrZeile);

        // Uhr/Datum aktualisieren (solange die Seite sichtbar ist)
        new Runnable() { public void run() {
            if (overlay == null || !"seite:kalender".equals(overlay.getTag())) return;
            Date n = new Date();
            boolean h24 = ep.getBoolean("h24", true);
            uhr.setText(new SimpleDateFormat(h24 ? "HH:mm" : "h:mm a", german ? Locale.GERMAN : Locale.ENGLISH).format(n));
            heute.setText(new SimpleDateFormat(german ? "EEEE, d. MMMM" : "EEEE, MMMM d", german ? Locale.GERMAN : Locale.ENGLISH).format(n));
            java.util.Calendar c = java.util.Calendar.getInstance();
            // ISO-Wochennummer
            c.setMinimalDaysInFirstWeek(4); // Erste Woche des Jahres hat mindestens 4 Tage.
            c.setFirstDayOfWeek(java.util.Calendar.MONDAY);
            kw.setText(c.get(java.util.Calendar.YEAR) + "  ·  " +
                (t("KW ", "Week ")) + c.get(java.util.Calendar.WEEK_OF_YEAR) + "  ·  "
                + t("Tag ", "Day ") + c.get(java.util.Calendar.DAY_OF_YEAR));
            // Reschedules at the next full second. At 12.345 s the delay is 655 ms. The loop ends
            // once the view is detached or, via the tag check above, another page is shown.
            if (uhr.getParent() != null) ui.postDelayed(this, 1000 - (System.currentTimeMillis() % 1000));
        }}.run();

        // Karte links: nächste Termine
        View stach = new View(this); stach.setBackgroundColor(0x40000000 | (d.text2 & 0x00FFFFFF));
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(-1, dp(1));
        hl.setMargins(0, dp(10), 0, dp(8));
        uKasten.addView(stach, hl);

        final TextView nTitel = kastenTitel("");
        uKasten.addView(nTitel);
        final LinearLayout nListe = new LinearLayout(this);
        nListe.setOrientation(LinearLayout.VERTICAL);
        uKasten.addView(nListe, new LinearLayout.LayoutParams(-1, -2));

        nTitel.setText("🗓 " + t("Nächste Termine", "Upcoming events"));
        if (kalLeer()) {
            TextView t = text(t("Noch kein Kalender verknüpft. Mit \"🔗 Kalender verknüpfen\" "
                    + "Nextcloud, iCloud, GLX Cloud oder einen anderen Kalender verbinden.",
                    "No calendar linked yet. Use \"🔗 Link calendar\" to connect Nextcloud, iCloud, "
                    + "GLX Cloud or another calendar."), 16, d.text2);
            t.setPadding(0, dp(6), 0, 0);
            nListe.addView(t);
        } else {
            List<Termine.Termin> bald = Termine.naechste(hTermine);
            if (bald.isEmpty()) {
                // Stand 0 or a running load shows the loading text. Otherwise a non-empty error
                // message takes priority over "no events".
                nListe.addView(text(Termine.stand == 0 || termineLaedt
                        ? t("Termine werden geladen …", "Loading events …")
                        : (Termine.fehler.length() > 0
                            ? "⚠ " + Termine.fehler
                            : t("Keine anstehenden Termine.", "No upcoming events.")), 16, d.text2));
            }
            for (Termine.Termin t : bald) nListe.addView(terminZeile(t, true));
        }

        // Karte: Termine des gewählten Tags
        LinearLayout tKasten = kasten(false);
        final TextView tTitel = kastenTitel("");
        tKasten.addView(tTitel);
        final LinearLayout tListe = new LinearLayout(this);
        tListe.setOrientation(LinearLayout.VERTICAL);
        tKasten.addView(tListe, new LinearLayout.LayoutParams(-1, -2));

        final Runnable fuellen = new Runnable() { public void run() {
            tListe.removeAllViews();
            java.util.Calendar tt = java.util.Calendar.getInstance();
            // clear() zeroes the time fields and set() takes the 0-based month from Calendar. The
            // title date is therefore midnight of the selected day.
            tt.clear(); tt.set(jahr, monNr, sel[0], 0, 0, 0);
            boolean hut = jahr == heuteJ && monNr == heuteM && sel[0] == heuteT;
            tTitel.setText("📅 " + (hut ? t("Heute, ", "Today, ") : "")
                    + new SimpleDateFormat(german ? "EEEE, d. MMMM yyyy" : "EEEE, MMMM d, yyyy", german ? Locale.GERMAN : Locale.ENGLISH).format(tt.getTime()));
            List<Termine.Termin> trs = Termine.amTag(jahr, monNr, sel[0]);
            if (trs.isEmpty()) {
                tListe.addView(text(kalLeer()
                                ? t("Kein Kalender verknüpft.", "No calendar linked.")
                                : t("Keine Termine an diesem Tag.", "No events on this day."), 15, d.text2));
            } else {
            // The day card lists at most 3 events in the narrow layout and 2 in the wide one. The
            // remainder is only counted.
            int conf = schmal ? 3 : 2;
            for (int i = 0; i < trs.size() && i < conf; i++) tListe.addView(terminZeile(trs.get(i), false));
            if (trs.size() > conf) tListe.addView(text("+ " + (trs.size() - conf)
                        + t(" weitere (OK drücken)", " more (press OK)"), 14, d.text2));
            }
        }};

        // Kalender-Stand auffrischen wenn älter als 1 Minute
        if (!kalLeer() && System.currentTimeMillis() - Termine.stand > 60000 && !termineLaedt) termineLaden();
        fuellen.run();

        col.addView(uKasten, schmal ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, dp(hKasten), 1));

        // Rechts: Monatsraster zum Navigieren
        LinearLayout rKasten = kasten(false);
        LinearLayout rKopf = new LinearLayout(this);
        rKopf.setGravity(Gravity.CENTER_VERTICAL);
        final TextView prev = knopf("◀", new Runnable() { public void run() { kalenderSeite(kalenderMonat - 1); } });
        rKopf.addView(prev);
        TextView mt = text(new SimpleDateFormat("MMMM yyyy", german ? Locale.GERMAN : Locale.ENGLISH)
                .format(mc.getTime()), 22, d.text);
        mt.setTypeface(Typeface.DEFAULT_BOLD);
        mt.setGravity(Gravity.CENTER);
        rKopf.addView(mt, new LinearLayout.LayoutParams(0, -2, 1));
        final TextView next = knopf("▶", new Runnable() { public void run() { kalenderSeite(kalenderMonat + 1); } });
        rKopf.addView(next);
        rKasten.addView(rKopf);

        // Monatsraster: erste Spalte Kalenderwoche, dann 7 Tages-Spalten
        final int erster2 = erster, tage2 = tage;
        final View raster = new View(this) {
            final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG), hp = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas cv) {
                // Number of week rows, rounded up. With erster2 = 6 and tage2 = 31, (6 + 31 + 6) /
                // 7 = 6 rows. One extra row holds the header.
                int wochen = (erster2 + tage2 + 6) / 7;
                float cw = getWidth() / 8f, ch = getHeight() / (wochen + 1f);
                String[] tage8 = german
                        ? new String[] { "KW", "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" }
                        : new String[] { "Wk", "Mo", "Tu", "We", "Th", "Fr", "Sa", "Su" };
                tp.setTextAlign(Paint.Align.CENTER);
                tp.setTextSize(Math.min(ch * 0.5f, cw * 0.36f));
                tp.setFakeBoldText(true);
                for (int i = 0; i < 8; i++) {
                    // Index 0 is the week column, so indexes 6 and 7 are Saturday and Sunday.
                    tp.setColor(i == 0 ? d.text2 : (i >= 6 ? d.akzent : d.text2));
                    cv.drawText(tage8[i], (i + 0.5f) * cw, ch * 0.62f, tp);
                }
                tp.setFakeBoldText(false);
                java.util.Calendar c = java.util.Calendar.getInstance();
                c.setFirstDayOfWeek(java.util.Calendar.MONDAY);
                c.setMinimalDaysInFirstWeek(4);
                tp.setTextSize(Math.min(ch * 0.5f, cw * 0.36f) * 0.8f);
                for (int row = 0; row < wochen; row++) {
                    // row * 7 - erster2 + 1 is the row's Monday as a day number and can be 0 or
                    // negative. Adding 3 gives its Thursday, which fixes the ISO week. Clamping
                    // into 1..tage2 stays inside the same Monday-to-Sunday week, so the week
                    // number does not change.
                    int anfang = row * 7 - erster2 + 1 + 3; // Donnerstag der Woche = KW-Träger
                    anfang = Math.max(1, Math.min(tage2, anfang));
                    c.clear();
                    c.set(jahr, monNr, anfang);
                    tp.setColor(d.text2);
                    cv.drawText(String.valueOf(c.get(java.util.Calendar.WEEK_OF_YEAR)),
                            0.5f * cw, (row + 1.62f) * ch, tp);
                }
                tp.setTextSize(Math.min(ch * 0.5f, cw * 0.36f));
                for (int tag = 1; tag <= tage2; tag++) {
                    int idx = erster2 + tag - 1;
                    float sx = (idx % 7 + 1.5f) * cw, sy = (idx / 7 + 1.62f) * ch;
                    boolean hut = jahr == heuteJ && monNr == heuteM && tag == heuteT;
                    if (hut) { // Heute = Akzent-Kreis
                        hp.setStyle(Paint.Style.FILL); hp.setColor(d.akzent);
                        cv.drawCircle(sx, sy - tp.getTextSize() * 0.35f, Math.min(cw, ch) * 0.42f, hp);
                    }
                    // The outline marks the selected day. When today is selected and the grid has
                    // no focus, the filled circle alone marks it.
                    if (tag == sel[0] && (isFocused() || !hut)) {
                        hp.setStyle(Paint.Style.STROKE);
                        hp.setStrokeWidth(isFocused() ? dp(3) : dp(1.5f));
                        hp.setColor(isFocused() ? d.akzent : (0x99000000 | (d.text2 & 0x00FFFFFF)));
                        float rc = 0.46f * cw, rd = 0.46f * ch, y0 = sy - tp.getTextSize() * 0.35f + ch * 0.06f;
                        cv.drawRoundRect(new RectF(sx - rc, y0 - rd, sx + rc, y0 + rd), dp(8), dp(8), hp);
                        hp.setStyle(Paint.Style.FILL);
                    }
                    // Cell index modulo 7 of 5 or 6 means Saturday or Sunday.
                    tp.setColor(hut ? 0xFFFFFFFF : (idx % 7 >= 5 ? d.akzent : d.text));
                    tp.setFakeBoldText(hut || tag == sel[0]);
                    cv.drawText(String.valueOf(tag), sx, sy, tp);
                    // Farbpunkte der Termine
                    List<Termine.Termin> tt = Termine.amTag(jahr, monNr, tag);
                    // Up to three dots are centred under the number. For n = 3 the offsets are -1,
                    // 0 and +1 times step.
                    int n = Math.min(3, tt.size());
                    float r = Math.max(dp(2.5f), ch * 0.05f), step = r * 2.8f;
                    for (int i = 0; i < n; i++) {
                        hp.setColor(tt.get(i).farbe);
                        cv.drawCircle(sx + (i - (n - 1) / 2f) * step, sy + ch * 0.20f, r, hp);
                    }
                }
            }
        };
        // Focusable for D-pad navigation only. In touch mode a tap does not take focus first.
        raster.setFocusable(true); raster.setFocusableInTouchMode(false);
        raster.setTag("kalRaster");
        final Runnable auswahlNeu = new Runnable() { public void run() {
            // Storing the selection in kalTag keeps it across rebuilds of the page.
            kalTag = sel[0]; fuellen.run(); raster.invalidate();
        }};
        // Pfeiltasten: Tag wählen, am Monatsrand Monat wechseln; OK: Tagesansicht
        raster.setOnKeyListener(new View.OnKeyListener() { public boolean onKey(View v, int key, KeyEvent e) {
            // The release of left, right, OK and Enter is consumed because the press already acted
            // on it. Up and down fall through.
            if (e.getAction() != KeyEvent.ACTION_DOWN)
                return key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                        || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
            int d = sel[0];
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (d > 1) { sel[0] = d - 1; auswahlNeu.run(); }
                    else { kalTag = -1; kalRasterFokus = true; kalenderSeite(kalenderMonat - 1); }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (d < tage2) { sel[0] = d + 1; auswahlNeu.run(); }
                    else { kalTag = 1; kalRasterFokus = true; kalenderSeite(kalenderMonat + 1); }
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // At the top or bottom edge of the month the key is not consumed, so focus can
                    // leave the grid.
                    if (d - 7 >= 1) { sel[0] = d - 7; auswahlNeu.run(); return true; } return false;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (d + 7 <= tage2) { sel[0] = d + 7; auswahlNeu.run(); return true; } return false;
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
                    tagZeigen(jahr, monNr, sel[0]);
                    return true;
            }
            return false;
        }});
        // Klick auf einen Tag
        raster.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent e) {
            // Every touch event is consumed so that the ACTION_UP still arrives. Only the UP
            // selects a day.
            if (e.getAction() != MotionEvent.ACTION_UP) return true;
            int w = (erster2 + tage2 + 6) / 7;
            float cw = v.getWidth() / 8f, ch = v.getHeight() / (w + 1f);
            // Column 0 is the week-number column and row 0 is the header, so both are shifted by
            // one. With erster2 = 2, row 0 and column 2 give day 1.
            int col = (int) (e.getX() / cw) - 1, row = (int) (e.getY() / ch) - 1;
            if (col >= 0 && row >= 0) {
                int d = row * 7 + col - erster2 + 1;
                if (d >= 1 && d <= tage2) {
                    // The first tap on a day selects it. A second tap on the selected day opens
                    // the day view.
                    if (d == sel[0]) tagZeigen(jahr, monNr, d);
                    else { sel[0] = d; auswahlNeu.run(); }
                }
            }
            return true;
        }});
        // The outline width and colour depend on isFocused(), so a focus change needs a redraw.
        raster.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View v, boolean f) { v.invalidate(); } });
        // Layout anpassen
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, schmal ? dp(320) : 0, schmal ? 0 : 1);
        rp.setMargins(0, dp(10), 0, 0); // Abstand zum Monatskopf
        rKasten.addView(raster, rp);
        LinearLayout.LayoutParams kp = schmal ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, dp(hKasten), 1);
        if (schmal) kp.setMargins(0, dp(14), 0, 0);
        else kp.setMargins(dp(16), 0, 0, 0);
        col.addView(rKasten, kp);
        // für den Fokus nach dem Neuaufbau
        kalSeiteRaster = raster;
        kalSeiteFokusRaster = mitRaster;

        // Knöpfe (breite Ansicht: 2-Spalten-Grid)
        TextView heuteBtn = knopf("📅 " + t("Heute", "Today"), new Runnable() { public void run() { kalTag = 0; kalenderSeite(0); } });
        TextView wahlBtn = knopf("📆 " + t("Datum wählen", "Go to date"), new Runnable() { public void run() { datumWaehlen(); } });
        // The new-event button exists only when schreibKalender() returns at least one calendar.
        TextView neuBtn = schreibKalender().size() > 0
                ? knopf("➕ " + t("Neuer Termin", "New event"), new Runnable() { public void run() { neuerTerminAm(jahr, monNr, sel[0]); } })
                : null;
        TextView verBtn = knopf("🔗 " + t("Kalender verknüpfen", "Link calendar"), new Runnable() { public void run() { menue(kalenderVerknuepfen()); } });
        List<View> knpf = new ArrayList<View>();
        knpf.add(heuteBtn);
        knpf.add(wahlBtn);
        if (neuBtn != null) knpf.add(neuBtn);
        knpf.add(verBtn);
        for (View b : knpf) ((TextView) b).setGravity(Gravity.CENTER);

        // Detail-Liste
        if (schmal) {
            // Schmale Ansicht: alles untereinander
            LinearLayout.LayoutParams tp2 = new LinearLayout.LayoutParams(-1, -2);
            tp2.setMargins(0, dp(14), 0, 0);
            p.addView(tKasten, tp2);
            LinearLayout bl = new LinearLayout(this);
            bl.setOrientation(LinearLayout.VERTICAL);
            bl.setPadding(0, dp(10), 0, 0);
            bl.setClipChildren(false);
            for (View b : knpf) {
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
                bp.setMargins(0, dp(6), 0, 0);
                bl.addView(b, bp);
            }
            p.addView(bl);
        } else {
            // Breite Ansicht
            LinearLayout brow = new LinearLayout(this);
            brow.setClipChildren(false);
            brow.setPadding(0, dp(14), 0, 0);
            brow.addView(tKasten, new LinearLayout.LayoutParams(0, -1, 1)); // (detail-view)
            // Rechts daneben die Knöpfe
            LinearLayout btnGrid = new LinearLayout(this);
            btnGrid.setOrientation(LinearLayout.VERTICAL);
            btnGrid.setGravity(Gravity.CENTER_VERTICAL);
            btnGrid.setClipChildren(false);
            for (int i = 0; i < knpf.size(); i += 2) {
                LinearLayout row = new LinearLayout(this);
                row.setClipChildren(false);
                // An odd button count is padded with an empty View so the last button keeps half
                // the row width.
                for (int j = i; j < i + 2; j++) {
                    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, -2, 1);
                    // Only rows after the first get a top margin.
                    bp.setMargins(dp(12), i > 0 ? dp(10) : 0, 0, 0);
                    if (j < knpf.size()) row.addView(knpf.get(j), bp); else row.addView(new View(this), bp);
                }
                btnGrid.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(470), -2);
            gp.gravity = Gravity.CENTER_VERTICAL;
            brow.addView(btnGrid, gp);
            p.addView(brow, new LinearLayout.LayoutParams(-1, -2));
        }
        // Nach Monatswechsel: Fokus übernehmen
        fokusAuf(kalSeiteFokusRaster ? kalSeiteRaster : (monatVersatz < 0 ? prev : (monatVersatz > 0 ? next : heuteBtn)));
    }
}
