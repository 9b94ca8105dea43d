package de.velvitia.launcher;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Haupt extends Activity {
    static final String VERSION = "0.3.3";

    boolean touch;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so suggestion requests run one at a time in submission order.
     * Results come back to the main thread through ui.
     */
    final ExecutorService arbeit = Executors.newSingleThreadExecutor();
    Design d;

    /** Empfaengt den eingegebenen Text. */
    interface Eingabe { void fertig(String text); }

    /** Liefert Vorschlaege zu einem angefangenen Wort (laeuft im Hintergrund). */
    interface Vorschlaege { List<String> holen(String anfang); }
    Vorschlaege vorschlag;

    /** Eine Taste der GLX-Tastatur */
    static final class Taste {
        String zeichen; int art; float gewicht = 1f; TextView view;
        Taste(String z, int k, float g) { zeichen = z; art = k; gewicht = g; }
    }

    /**
     * GLX-Tastatur: eigene Bildschirmtastatur, per Fernbedienung oder Antippen bedienbar.
     * Modus:    1 = Text mit Verbergen-Taste, 2 = Schluessel (Grossbuchstaben, beginnt mit "GLX-"),
     *           3 = nur Ziffern (verdeckt), sonst normaler Text.
     * "Fertig" gibt den Text zurueck, "Abbrechen" verwirft ihn.
     */
    void glxTastatur(final String titelTxt, final String hinweis, String vorgabe,
                             final int modus, final Eingabe rueckgabe) {
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // ---- Zustand ----------------------------------------------------
        final StringBuilder t = new StringBuilder(vorgabe == null ? "" : vorgabe);
        if (modus == 2 && t.length() == 0) t.append("GLX-");
        // State is held in one-element arrays because the anonymous listeners may only capture
        // final locals but still have to change these values.
        final int[] cur = {t.length()};          // Cursor-Position im Text
        final int[] anzStart = {0};             // Index des ersten sichtbaren Zeichens
        final boolean[] gross = {modus == 2};    // Grossbuchstaben aktiv
        final boolean[] zeichen = {false};       // Zahlen- und Zeichenblock aktiv
        final boolean[] sicht = {modus != 3};   // Text sichtbar (nicht verdeckt)
        final boolean[] fertig = {false};
        final boolean[] feststell = {false};    // Feststell-Umschalter (Caps Lock): haelt gross gesetzt
        final long[] umschaltZeit = {0};
        final boolean[] sprachLang = {false};
        // The suggestion source is taken over and the field cleared, so it applies to this call
        // only. The next call gets no suggestions unless vorschlag is set again.
        final Vorschlaege quelle = vorschlag;    // gilt nur fuer diesen Aufruf
        vorschlag = null;
        final List<String> vorschlaege = new ArrayList<>();
        final String[] vorschlagFuer = {null};
        final Handler vorschlagUhr = new Handler();
        final java.util.LinkedList<String[]> undo = new java.util.LinkedList<>();
        final java.util.LinkedList<String[]> redo = new java.util.LinkedList<>();
        // The highlight starts on the first digit key. Row 0 is the action row while no
        // suggestions are shown.
        final int[] pos = {1, 0};                // aktuelle Taste (Reihe, Spalte)
        final List<List<Taste>> reihen = new ArrayList<>();

        // ---- Aufbau -----------------------------------------------------
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(10), dp(12), dp(12));
        android.graphics.drawable.GradientDrawable rk = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{mix(d.flaeche, d.akzent, 0.08f), d.flaeche});
        // Only the top corners are rounded, because the dialog sits at the bottom of the screen.
        rk.setCornerRadii(new float[]{dp(18), dp(18), dp(18), dp(18), 0, 0, 0, 0});
        rk.setStroke(dp(2), d.id.equals("silbermuschel") ? 0xFFC4A24F : 0xFFAAB4C2);
        root.setBackground(rk);
        TextView titel = text(titelTxt, 20, d.akzent);
        titel.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        root.addView(titel);

        final TextView anzeige = text("", 24, d.text);
        anzeige.setSingleLine(true);
        anzeige.setHorizontallyScrolling(true);
        android.graphics.drawable.GradientDrawable ak = new android.graphics.drawable.GradientDrawable();
        ak.setCornerRadius(dp(10)); ak.setColor(d.flaeche2);
        ak.setStroke(dp(2), d.akzent);
        anzeige.setBackground(ak); anzeige.setPadding(dp(16), dp(10), dp(16), dp(10));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, -2);
        alp.setMargins(0, dp(10), 0, dp(12));
        root.addView(anzeige, alp);

        // Breite erst nach dem ersten Zeichnen bekannt: dann neu ausrollen
        final Runnable[] anzeigeNeu = new Runnable[1];
        anzeige.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int to, int r, int b, int ol, int ot, int orr, int ob) {
                // The display's width is 0 until the first layout, so the scroll window measured
                // at that point is wrong. Redraw whenever the width actually changes.
                if (r - l != orr - ol && anzeigeNeu[0] != null) v.post(anzeigeNeu[0]);
            }
        });

        final LinearLayout tasten = new LinearLayout(this);
        tasten.setOrientation(LinearLayout.VERTICAL);
        // Clipping is off so that the highlighted key, scaled to 106%, is not cut off at the edges
        // of its row and container.
        tasten.setClipChildren(false);
        root.setClipChildren(false);
        root.addView(tasten);

        // ---- Hervorhebung -----------------------------------------------
        final Runnable[] zeichnen = new Runnable[1];
        // Blinkender Cursor-Strich in der Anzeige
        final Strich strich = new Strich(d.akzent, dp(2.5f));
        final Handler blinker = new Handler();
        final Runnable blinken = new Runnable() {
            @Override public void run() {
                strich.an = !strich.an;
                anzeige.invalidate();
                // Blink every 530 ms. The runnable reschedules itself until it is removed on
                // dismiss.
                blinker.postDelayed(this, 530);
            }
        };
        final Runnable[] druecken = new Runnable[1];
        final Runnable anzeigen = new Runnable() {
            @Override public void run() {
                // The cursor shows at once after every change, and the blink timer restarts from
                // that moment.
                strich.an = true;     // der Strich erscheint bei jeder Eingabe sofort
                blinker.removeCallbacks(blinken);
                blinker.postDelayed(blinken, 530);
                // Vorschlaege verzoegert im Hintergrund holen
                if (quelle != null && !t.toString().equals(vorschlagFuer[0])) {
                    vorschlagFuer[0] = t.toString();
                    // Debounce: a newer keystroke cancels the pending request, so holen runs only
                    // after 450 ms without typing.
                    vorschlagUhr.removeCallbacksAndMessages(null);
                    final String suche = t.toString();
                    vorschlagUhr.postDelayed(new Runnable() {
                        @Override public void run() {
                            arbeit.execute(new Runnable() {
                                @Override public void run() {
                                    // Text with fewer than two non-blank characters yields no
                                    // suggestions, and quelle is not called.
                                    List<String> neu = suche.trim().length() < 2
                                            ? new ArrayList<String>() : quelle.holen(suche);
                                    ui.post(new Runnable() {
                                        @Override public void run() {
                                            // Drop the result if the dialog has closed or the text
                                            // changed while the worker was running.
                                            if (!dlg.isShowing() || !suche.equals(t.toString())) return;
                                            boolean vorher = !vorschlaege.isEmpty();
                                            vorschlaege.clear();
                                            // Keep at most four suggestions. A null result counts
                                            // as none.
                                            for (int i = 0; neu != null && i < neu.size() && i < 4; i++)
                                                vorschlaege.add(neu.get(i));
                                            // The suggestion row is inserted at index 0, so when
                                            // it appears or disappears every other row shifts by
                                            // one. Moving pos[0] by the same amount keeps the
                                            // highlight on the same key.
                                            if (vorher != !vorschlaege.isEmpty())
                                                pos[0] = Math.max(0, pos[0] + (vorschlaege.isEmpty() ? -1 : 1));
                                            // Rebuild the keys only if a suggestion row was shown
                                            // before or is shown now.
                                            if (vorher || !vorschlaege.isEmpty()) zeichnen[0].run();
                                        }
                                    });
                                }
                            });
                        }
                    }, 450);
                }
                // Modes 1 and 3 show one bullet per character while the text is hidden.
                String s = (modus == 1 || modus == 3) && !sicht[0] ? t.toString().replaceAll(".", "\u2022") : t.toString();
                // Empty text shows the hint in the secondary colour. A leading zero-width
                // character carries the cursor span.
                if (s.length() == 0) {
                    // Nullbreites Zeichen vorn traegt den Strich
                    SpannableString ph = new SpannableString("\u200b" + (hinweis == null ? "" : hinweis));
                    ph.setSpan(strich, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    anzeige.setText(ph);
                    anzeige.setTextColor(d.text2);
                } else {
                    anzeige.setTextColor(d.text);
                    int c = Math.min(cur[0], s.length());
                    // Ausschnitt nachziehen: das Feld zeigt immer das, was man tippt.
                    int breit = Math.max(100, anzeige.getWidth() - anzeige.getPaddingLeft()
                            - anzeige.getPaddingRight() - dp(20));
                    android.graphics.Paint pm = anzeige.getPaint();
                    // If the cursor moved left of the visible start (after deleting or moving
                    // back), restart three characters before it so some context stays visible.
                    if (anzStart[0] > c) anzStart[0] = Math.max(0, c - 3);       // nach Loeschen/rueckwaerts zurueckspringen
                    // Advance the first visible character until the text before the cursor, plus a
                    // cursor-wide glyph, fits in 80% of the width. The remaining fifth leaves room
                    // for text to the right of the cursor.
                    while (anzStart[0] < c && pm.measureText(s.substring(anzStart[0], c) + "\u258f") > breit * 0.8f)
                        anzStart[0]++;
                    // If the whole string fits with 10 dp to spare, the window always starts at 0,
                    // whatever happened before.
                    if (pm.measureText(s) + dp(10) <= breit) anzStart[0] = 0;   // passt alles: ganz von vorn
                    int ende = c;
                    while (ende < s.length() && pm.measureText(s.substring(anzStart[0], ende + 1) + "\u258f") <= breit) ende++;
                    String links = (anzStart[0] > 0 ? "\u2026" : "") + s.substring(anzStart[0], c);
                    String rechts = s.substring(c, ende) + (ende < s.length() ? "\u2026" : "");
                    // A zero-width character at the cursor position carries the Strich span, so
                    // the cursor is drawn between links and rechts without taking up space.
                    SpannableString g = new SpannableString(links + "\u200b" + rechts);
                    g.setSpan(strich, links.length(), links.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Strich an der Cursor-Position
                    anzeige.setText(g);
                }
            }
        };
        anzeigeNeu[0] = anzeigen;
        final Runnable markieren = new Runnable() {
            @Override public void run() {
                for (int r = 0; r < reihen.size(); r++) for (int i = 0; i < reihen.get(r).size(); i++) {
                    final Taste tt = reihen.get(r).get(i);
                    boolean on = (r == pos[0] && i == pos[1]);
                    android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
                    g.setCornerRadius(dp(8));
                    g.setColor(on ? d.akzent : (tt.art != 0 ? d.flaeche : d.flaeche2));
                    g.setStroke(dp(on ? 3 : 1), on ? d.text : d.linie);
                    tt.view.setBackground(g);
                    tt.view.setTextColor(on ? d.akzentText : d.text);
                    tt.view.setScaleX(on ? 1.06f : 1f); tt.view.setScaleY(on ? 1.06f : 1f);
                }
            }
        };

        // ---- Tasten druecken --------------------------------------------
        final Runnable[] sprechen = {
            new Runnable() {
                @Override public void run() {
                    sprachEingabe(new Eingabe() {
                        @Override public void fertig(String erkannt) {
                            // Recognition can finish after the dialog has closed. Such a late
                            // result is ignored.
                            if (!dlg.isShowing()) return;     // Erkennung kam zu spaet
                            undo.addLast(new String[]{t.toString(), String.valueOf(cur[0])}); redo.clear();
                            // Put a space before the recognised text when the character before the
                            // cursor is not already a space.
                            if (cur[0] > 0 && t.charAt(cur[0] - 1) != ' ' && erkannt.length() > 0) erkannt = " " + erkannt;
                            tippen(t, cur, erkannt, modus);
                            anzeigen.run();
                        }
                    }, new Eingabe() {
                        @Override public void fertig(String gesagt) {
                            if (!dlg.isShowing()) return;     // Erkennung kam zu spaet
                            // A null partial result means recognition was aborted, so the normal
                            // display is restored.
                            if (gesagt == null) anzeigen.run();   // Abbruch: Anzeige wiederherstellen
                            else {                            // Feld zeigt, was gerade erkannt wird
                                anzeige.setTextColor(d.akzent);
                                anzeige.setText("\uD83C\uDFA4 " + gesagt);
                            }
                        }
                    });
                }
            }
        };

        // Baut die Tastenreihen neu auf.
        zeichnen[0] = new Runnable() {
            @Override public void run() {
                reihen.clear();
                tasten.removeAllViews();
                if (!vorschlaege.isEmpty()) {       // die Reihe gibt es nur, wenn es Vorschlaege gibt
                    List<Taste> vr = new ArrayList<>();
                    for (String v : vorschlaege) vr.add(new Taste("\uD83D\uDCCD " + v, 16, 1f));
                    reihen.add(vr);
                }
                List<Taste> unten = new ArrayList<>();
                if (modus == 2 || modus == 3) {}   // Schluessel und Ziffern: ohne Zusatztasten
                else {
                    unten.add(new Taste("\uD83C\uDFA4 " + t("Sprache", "Voice"), 1, 1.6f));
                    unten.add(new Taste("\uD83D\uDCF1 " + t("Handy", "Phone"), 2, 1.6f));
                    float randG = (getResources().getConfiguration().screenWidthDp < 760 ? 0.7f : 0.9f);
                    unten.add(new Taste("\u21B6", 13, randG));   // rueckgaengig
                    unten.add(new Taste("\u25C0", 3, randG));    // Cursor Pfeil links
                    unten.add(new Taste("\u25B6", 4, randG));    // Cursor Pfeil rechts
                    unten.add(new Taste("\u21B7", 14, randG));   // wiederherstellen
                    unten.add(new Taste("\uD83D\uDCCB " + t("Einf\u00fcgen", "Paste"), 15, 1.6f));   // Zwischenablage
                }
                if (modus == 1 || modus == 3) unten.add(new Taste((sicht[0] ? "\uD83D\uDE48 "
                        + t("Verbergen", "Hide") : "\uD83D\uDC41 " + t("Zeigen", "Show")), 10, 1.8f));
                unten.add(new Taste("\u232B", 5, 1.2f));
                unten.add(new Taste("\uD83D\uDDD1 " + t("Alles", "All"), 12, 1.2f));   // alles loeschen
                // Schmale Bildschirme: nur das Symbol
                if (getResources().getConfiguration().screenWidthDp < 760)
                    unten.add(new Taste("\u2716", 9, 0.8f));
                else
                    unten.add(new Taste("\u2716 " + t("Abbrechen", "Cancel"), 9, 1.8f));
                reihen.add(unten);
                String[] lay = modus == 3 ? new String[]{"1234567890"}
                        : (modus == 2 ? new String[]{"1234567890", "QWERTZUIOP", "ASDFGHJKL", "YXCVBNM"}
                        : zeichen[0] ? new String[]{"1234567890", "!\"\u00a7$%&/()=?", "+*#'<>[]{}\\", "\u20ac@~|^\u00b0;,:_"}
                        : new String[]{"1234567890", "qwertzuiop\u00fc", "asdfghjkl\u00f6\u00e4", "yxcvbnm\u00df-."});
                for (int r = 0; r < lay.length; r++) {
                    List<Taste> zeile = new ArrayList<>();
                    // Umschalttaste vor der untersten Buchstabenreihe
                    if (r == 3 && modus != 2 && !zeichen[0]) zeile.add(new Taste(
                            feststell[0] ? "\u21EA " + t("FEST", "LOCK")
                                    : (gross[0] ? "\u2B06 ABC" : "\u21E7 abc"), 7, 2f));
                    for (int i = 0; i < lay[r].length(); i++) {
                        String z = lay[r].substring(i, i + 1);
                        // Upper case uses the German locale, where String.toUpperCase turns "ß"
                        // into "SS". In that case the key label and typed text are "SS".
                        if (gross[0] && modus != 2) z = z.toUpperCase(java.util.Locale.GERMAN);
                        zeile.add(new Taste(z, 0, 1f));
                    }
                    // Key mode has no bottom row, so Done sits at the end of its last letter row.
                    if (r == 3 && modus == 2) zeile.add(new Taste("\u2713 " + t("Fertig", "Done"), 6, 2.4f));
                    reihen.add(zeile);
                }
                if (modus == 3) {
                    List<Taste> fertigZeile = new ArrayList<>();
                    fertigZeile.add(new Taste("\u2713 " + t("Fertig", "Done"), 6, 1f));
                    reihen.add(fertigZeile);
                } else if (modus != 2) {
                    List<Taste> u = new ArrayList<>();
                    u.add(new Taste(zeichen[0] ? "ABC" : "?123", 8, 1.4f));
                    u.add(new Taste("@", 0, 1f));
                    u.add(new Taste("_", 0, 1f));
                    u.add(new Taste("\u2423 " + t("Leerzeichen", "Space"), 11, 4f));
                    u.add(new Taste("/", 0, 1f));
                    u.add(new Taste(":", 0, 1f));
                    u.add(new Taste("\u2713 " + t("Fertig", "Done"), 6, 2f));
                    reihen.add(u);
                }
                for (int r = 0; r < reihen.size(); r++) {
                    LinearLayout zeile = new LinearLayout(Haupt.this); zeile.setOrientation(LinearLayout.HORIZONTAL);
                    zeile.setClipChildren(false); zeile.setPadding(dp(4), 0, dp(4), 0);
                    for (int i = 0; i < reihen.get(r).size(); i++) {
                        final Taste tt = reihen.get(r).get(i);
                        // Auf schmalen Bildschirmen oder bei grosser Schrift das Symbol vor dem Wort weglassen
                        String txt = tt.zeichen;
                        // Drop the leading symbol on narrow screens or at font scale above 1.12.
                        // This applies only when the label starts with a non-letter and has a
                        // space at index 1 to 3. "🎤 Voice" has its space at index 2, because the
                        // emoji takes two chars, so it becomes "Voice".
                        if (tt.art != 0 && (getResources().getConfiguration().screenWidthDp < 760
                                    || getResources().getConfiguration().fontScale > 1.12f)
                                && txt.indexOf(' ') > 0 && txt.indexOf(' ') <= 3
                                && !Character.isLetterOrDigit(txt.codePointAt(0)))
                            txt = txt.substring(txt.indexOf(' ') + 1);
                        TextView b = text(txt, tt.art == 0 ? 22 : (tt.art == 7 ? 20 : 17),
                                (tt.art == 7 && gross[0]) ? d.akzent : d.text);
                        if (tt.art == 7) b.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                        b.setGravity(Gravity.CENTER); b.setSingleLine(true);
                        b.setPadding(dp(2), dp(touch ? 8 : 9), dp(2), dp(touch ? 8 : 9));
                        final int rr = r, ii = i;
                        b.setOnClickListener(new View.OnClickListener() {
                            // A tap first moves the highlight to the key and then runs the same
                            // press path as the remote.
                            @Override public void onClick(View v) { pos[0] = rr; pos[1] = ii; markieren.run(); druecken[0].run(); }
                        });
                        if (tt.art == 1) b.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override public boolean onLongClick(View v) { sprachWahl(); return true; }
                        });   // langer Druck: Sprache waehlen
                        // Lange Beschriftungen schrumpfen statt zu schneiden
                        if (tt.art != 0 && android.os.Build.VERSION.SDK_INT >= 26)
                            b.setAutoSizeTextTypeUniformWithConfiguration(9, tt.art == 7 ? 20 : 17, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
                        tt.view = b;
                        // Width 0 with a weight: keys share the row in proportion to gewicht.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, tt.gewicht);     // Breite nach Gewicht
                        lp.setMargins(dp(3), dp(3), dp(3), dp(3));
                        zeile.addView(b, lp);
                    }
                    tasten.addView(zeile, new LinearLayout.LayoutParams(-1, -2));
                }
                // Row count and row lengths change between layouts, for example when the
                // suggestion row or symbol block appears. Clamp the highlight so it points at an
                // existing key. The action row always exists, so reihen is never empty.
                if (pos[0] >= reihen.size()) pos[0] = reihen.size() - 1;
                if (pos[1] >= reihen.get(pos[0]).size()) pos[1] = reihen.get(pos[0]).size() - 1;
                markieren.run(); anzeigen.run();
            }
        };

        druecken[0] = new Runnable() {
            @Override public void run() {
                Taste tt = reihen.get(pos[0]).get(pos[1]);
                // Jede aendernde Taste merkt sich den alten Stand.
                // Wiederherstellen und Verbergen bleiben ungemerkt.
                if (tt.art == 0 || tt.art == 11 || tt.art == 5 || tt.art == 12) {
                    undo.addLast(new String[]{t.toString(), String.valueOf(cur[0])});
                    while (undo.size() > 20) undo.removeFirst();
                    redo.clear();
                }
                switch (tt.art) {
                    case 0:
                        tippen(t, cur, tt.zeichen, modus);
                        // One-shot shift: after a single character the keys drop back to lower
                        // case, unless caps lock is set. Key mode is always upper case and is
                        // never switched back.
                        if (gross[0] && modus != 2 && !zeichen[0] && !feststell[0]) { gross[0] = false; zeichnen[0].run(); }  // Feststellen laesst gross stehen
                        break;
                    case 11: tippen(t, cur, " ", modus); break;
                    case 1: sprechen[0].run(); return;
                    case 2:                               // Systemtastatur verwenden
                        dlg.dismiss();
                        eingabeSystem(titelTxt, t.toString(), modus == 3, modus == 1, rueckgabe);
                        return;
                    case 3: if (cur[0] > 0) cur[0]--; break;
                    case 4: if (cur[0] < t.length()) cur[0]++; break;
                    case 5: loeschenTaste(t, cur, modus); break;
                    case 6:
                        fertig[0] = true; dlg.dismiss();
                        String txt = t.toString();
                        // Schluessel: Bindestriche am Ende entfernen
                        if (modus == 2) txt = txt.trim().replaceAll("-+$", "");
                        rueckgabe.fertig(txt);
                        return;
                    // Shift cycle: off, then on. A second press within 600 ms of the first turns
                    // on caps lock. A press in caps lock turns everything off. A press more than
                    // 600 ms later while on turns it off.
                    case 7:   // Umschalter mit Feststellen. Doppelter Anstoss innert 600 ms: bleibt.
                        long jetzt7 = System.currentTimeMillis();
                        if (feststell[0]) { feststell[0] = false; gross[0] = false; }
                        else if (gross[0] && jetzt7 - umschaltZeit[0] < 600) { feststell[0] = true; gross[0] = true; }
                        else gross[0] = !gross[0];
                        umschaltZeit[0] = jetzt7;
                        zeichnen[0].run();
                        return;
                    case 8: zeichen[0] = !zeichen[0]; zeichnen[0].run(); return;
                    case 9: dlg.dismiss(); return;
                    case 10: sicht[0] = !sicht[0]; zeichnen[0].run(); return;
                    // Clearing in key mode restores the "GLX-" prefix and places the cursor after
                    // it.
                    case 12: t.setLength(0); if (modus == 2) t.append("GLX-"); cur[0] = t.length(); break;
                    case 13:    // rueckgaengig
                    case 14: {  // wiederherstellen
                        // Undo and redo are mirror images. The current state goes onto the other
                        // list, and the popped state is restored with its cursor clamped to the
                        // restored length.
                        java.util.LinkedList<String[]> von = tt.art == 13 ? undo : redo;
                        java.util.LinkedList<String[]> nach = tt.art == 13 ? redo : undo;
                        if (!von.isEmpty()) {
                            nach.addLast(new String[]{t.toString(), String.valueOf(cur[0])});
                            String[] s = von.removeLast();
                            t.setLength(0); t.append(s[0]);
                            cur[0] = Math.min(t.length(), Integer.parseInt(s[1]));
                        }
                        break;
                    }
                    case 15: {  // Zwischenablage
                        try {
                            android.content.ClipboardManager cb = (android.content.ClipboardManager)
                                    getSystemService(Context.CLIPBOARD_SERVICE);
                            CharSequence roh = (cb != null && cb.hasPrimaryClip()
                                    && cb.getPrimaryClip().getItemCount() > 0)
                                    // coerceToText holt den Inhalt ab, wenn er nicht schon Text ist
                                    ? cb.getPrimaryClip().getItemAt(0).coerceToText(Haupt.this) : null;
                            if (roh == null || roh.length() == 0) {
                                hinweis(t("Die Zwischenablage ist leer.", "The clipboard is empty."));
                                return;
                            }
                            // Zeilenumbrueche werden zu Leerzeichen
                            String s = roh.toString().replace('\n', ' ').trim();
                            // Ziffernmodus: nur Ziffern uebernehmen
                            if (modus == 3) s = s.replaceAll("\\D", "");
                            undo.addLast(new String[]{t.toString(), String.valueOf(cur[0])});
                            redo.clear();
                            tippen(t, cur, s, modus);
                        } catch (Exception e) {
                            hinweis(t("Die Zwischenablage ist leer.", "The clipboard is empty."));
                        }
                        break;
                    }
                    case 16: {  // Vorschlag wurde angetippt
                        fertig[0] = true; dlg.dismiss();
                        // Return the suggestion without the symbol prefix, which is everything up
                        // to the first space.
                        rueckgabe.fertig(tt.zeichen.substring(tt.zeichen.indexOf(' ') + 1));
                        return;
                    }
                }
                anzeigen.run();
            }
        };

        // ---- Bedienung per Fernbedienung und Tastatur -------------------
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dgl, int code, KeyEvent ev) {
                if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
                    // Back and Escape close the dialog only on release, but both key-down and
                    // key-up are consumed.
                    if (ev.getAction() == KeyEvent.ACTION_UP) { sprachStopp(); dlg.dismiss(); }
                    return true;
                }
                boolean sprache = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                        || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A;
                // On the voice key, the center/enter press is handled on release. A repeated
                // key-down counts as a long press and opens the language choice once. The release
                // after it then does not start recording.
                if (sprache && reihen.get(pos[0]).get(pos[1]).art == 1) {
                    if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) { sprachLang[0] = false; return true; }
                    // langer Druck: Sprache waehlen statt direkt aufnehmen
                    if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() >= 1) {
                        if (!sprachLang[0]) { sprachLang[0] = true; sprachWahl(); }
                        return true;
                    }
                    // Erst beim Loslassen sprechen
                    if (ev.getAction() == KeyEvent.ACTION_UP) { if (!sprachLang[0]) sprechen[0].run(); sprachLang[0] = false; return true; }
                }
                // Lautstaerketasten ans System durchreichen
                if (ev.getAction() != KeyEvent.ACTION_DOWN)
                    return code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN
                            && code != KeyEvent.KEYCODE_VOLUME_MUTE;
                List<Taste> rz = reihen.get(pos[0]);
                switch (code) {
                    // Left and right wrap around within the row. Up and down stop at the first and
                    // last row.
                    case KeyEvent.KEYCODE_DPAD_LEFT: pos[1] = (pos[1] - 1 + rz.size()) % rz.size(); markieren.run(); break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: pos[1] = (pos[1] + 1) % rz.size(); markieren.run(); break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        int nr = pos[0] + (code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                        if (nr >= 0 && nr < reihen.size()) {
                            // The column in the target row is chosen by naechsteTaste from the
                            // current row and column.
                            pos[1] = naechsteTaste(rz, pos[1], reihen.get(nr));
                            pos[0] = nr; markieren.run();
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_NUMPAD_ENTER: druecken[0].run(); break;
                    case KeyEvent.KEYCODE_DEL: loeschenTaste(t, cur, modus); anzeigen.run(); break;
                    case KeyEvent.KEYCODE_SEARCH: case KeyEvent.KEYCODE_ASSIST: case KeyEvent.KEYCODE_VOICE_ASSIST:
                        // Search and assistant keys start voice input only in plain text mode and
                        // only on the first key-down, not on repeats.
                        if (modus != 1 && modus != 2 && modus != 3 && ev.getRepeatCount() == 0) sprechen[0].run(); break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: case KeyEvent.KEYCODE_MEDIA_PLAY:
                        break;
                    default:
                        // A character from a hardware keyboard is typed directly. Without a
                        // Unicode value, digit key codes are mapped by offset, for example
                        // KEYCODE_5 becomes '5'.
                        int zz = ev.getUnicodeChar();   // Zeichen von einer echten Tastatur
                        if (zz > 0 && !Character.isISOControl(zz)) { tippen(t, cur, String.valueOf((char) zz), modus); anzeigen.run(); }
                        else if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) { tippen(t, cur, String.valueOf((char) (code + '0' - KeyEvent.KEYCODE_0)), modus); anzeigen.run(); }
                        else if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN
                                || code == KeyEvent.KEYCODE_VOLUME_MUTE) return false;
                }
                return true;
            }
        });

        dlg.setContentView(root);
        android.view.Window win = dlg.getWindow();
        if (win != null) {
            // The transparent window background lets the rounded, bordered root show as the
            // visible shape.
            win.setBackgroundDrawable(new ColorDrawable(0x00000000));
            win.setLayout(-1, -2); win.getDecorView().setPadding(randX(), 0, randX(), randY());
            win.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); win.setDimAmount(0.55f);
        }
        // Beim Schliessen Cursor und Spracheingabe anhalten
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dd) {
                // Stop blinking and any running speech input however the dialog is closed.
                blinker.removeCallbacks(blinken); sprachStopp(); }
        });
        // Build the keys and the display before showing the dialog.
        zeichnen[0].run();
        dlg.show();
    }

}
