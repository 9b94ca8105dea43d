package de.velvitia.launcher;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

public class Haupt extends Activity {
    static final String VERSION = "0.3.3";

    SharedPreferences ep;
    Design d;
    FrameLayout wurzel, menuePanel;

    boolean schmal, touch;
    View kopfZeile, menueVorher;

    /* Einstellungsmenüs */

    final List<Ebene> stapel = new ArrayList<>();
    /**
     * -1 means no row is remembered; then the active or first row gets focus.
     */
    int menueFokus = -1;

    /**
     * bauen() runs on every rebuild, so the items always reflect the current settings.
     */
    interface Ebene {
        Punkte bauen();
    }

    /**
     * The four lists are parallel and kept the same length by add(). aktiv is -1 when no row is
     * marked.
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

        Punkte add(String t, String w, Runnable a) {
            texte.add(t);
            werte.add(w);
            aktionen.add(a);
            bilder.add(null);
            return this;
        }

        Punkte add(String t, String w, Drawable img, Runnable a) {
            add(t, w, a);
            bilder.set(bilder.size() - 1, img);
            return this;
        }
    }

    void menueNeu() {
        if (stapel.isEmpty()) {
            menueSchliessen();
            return;
        }
        Punkte p = stapel.get(stapel.size() - 1).bauen();

        // The previously focused view is recorded only when the panel is first created, not on
        // rebuilds. If no window focus exists, the focused child inside wurzel is used.
        boolean neu = menuePanel == null;
        if (neu) {
            View f = getCurrentFocus();
            menueVorher = (f != null || wurzel == null) ? f : wurzel.findFocus();

            menuePanel = new FrameLayout(this);
            menuePanel.setBackgroundColor(0x66000000);
            // Taps on the dimmed area close the menu.
            menuePanel.setClickable(true);
            menuePanel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    menueSchliessen();
                }
            });
            wurzel.addView(menuePanel, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        hintergrundSperren(true);
        // The panel is reused across rebuilds, so its old content is cleared first.
        menuePanel.removeAllViews();

        int breite = getResources().getDisplayMetrics().widthPixels;

        LinearLayout kasten = new LinearLayout(this);
        kasten.setOrientation(LinearLayout.VERTICAL);
        // Clickable so that taps inside the panel are consumed and don't reach the close listener
        // underneath.
        kasten.setClickable(true);
        kasten.setPadding(dp(18), dp(18), dp(18), dp(14));
        kasten.setBackground(panelHg(false));
        kasten.setElevation(dp(20f));

        FrameLayout.LayoutParams klp;
        // On narrow screens the panel is full width with touch input. Without touch, a margin is
        // left on each side.
        if (schmal) {
            if (touch) {
                klp = new FrameLayout.LayoutParams(breite, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
            } else {
                breite -= 2 * randX();
                klp = new FrameLayout.LayoutParams(breite, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
            }
        } else {
            // The panel is at least 440dp or two fifths of the screen, whichever is larger, but
            // never wider than the screen minus both side margins. For example, at 1920 px and
            // density 2 this is max(880, 768) = 880 px before the cap.
            breite = Math.min(Math.max(dp(440), breite * 2 / 5), breite - 2 * randX());
            klp = new FrameLayout.LayoutParams(breite, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
        }
        // Without touch the panel floats, with margins and rounded corners instead of filling the
        // right edge.
        if (!touch) {
            klp.setMargins(0, randY(), randX(), randY());
            GradientDrawable schwebend = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{
                            0xF2000000 | (mix(d.flaeche, d.akzent, 0.10f) & 0xFFFFFF),
                            0xF2000000 | (d.flaeche & 0xFFFFFF)});
            schwebend.setCornerRadius(dp(22));
            schwebend.setStroke(dp(1), d.hell ? d.linie : 0xFF8A96A6);
            kasten.setBackground(schwebend);
            kasten.setPadding(dp(22), dp(20), dp(22), dp(16));
        }
        menuePanel.addView(kasten, klp);

        LinearLayout kopf = new LinearLayout(this);
        kopf.setGravity(Gravity.CENTER_VERTICAL);
        // Only the top level shows "Close"; deeper levels go back one step.
        String zurueckText = stapel.size() > 1
                ? "\u25C0 " + t("Zurück", "Back")
                : "\u2716 " + t("Schließen", "Close");
        View zurueckKnopf = knopf(zurueckText, new Runnable() {
            public void run() {
                menueZurueck();
            }
        });
        kopf.addView(zurueckKnopf);
        if (stapel.size() <= 1) {
            ImageView deko = new ImageView(this);
            // If loading the app icon fails, the decoration stays empty and the header is still
            // built.
            try {
                deko.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
            } catch (Throwable t) {
            }
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(34), dp(34));
            dlp.setMargins(dp(14), 0, 0, 0);
            kopf.addView(deko, dlp);
        }
        TextView titel = text(p.titel, 20f, d.text);
        titel.setTypeface(Typeface.DEFAULT_BOLD);
        titel.setMaxLines(2);
        // Lange Titel ab API 26 automatisch verkleinern
        if (Build.VERSION.SDK_INT >= 26)
            titel.setAutoSizeTextTypeUniformWithConfiguration(13, 20, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        titel.setPadding(dp(14), 0, 0, 0);
        kopf.addView(titel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        kasten.addView(kopf);

        View linie = new View(this);
        linie.setBackgroundColor(d.linie);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1));
        llp.setMargins(0, dp(12), 0, dp(8));
        kasten.addView(linie, llp);

        int abstand = dp(12);
        ScrollView schieber = new RandScroll(this, abstand);
        schieber.setVerticalScrollBarEnabled(false);
        LinearLayout liste = new LinearLayout(this);
        liste.setOrientation(LinearLayout.VERTICAL);
        liste.setPadding(dp(8), dp(8), dp(8), dp(8));
        schieber.addView(liste);
        kasten.addView(schieber, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        View fokusZiel = null;
        for (int i = 0; i < p.texte.size(); i++) {
            final Runnable a = p.aktionen.get(i);
            final int nr = i;
            String t = p.texte.get(i);
            String w = p.werte.get(i);
            boolean hakenAktiv = i == p.aktiv;
            View zeile = menueZeile(t, w, hakenAktiv, new Runnable() {
                public void run() {
                    // The row is remembered before the action runs, so a rebuild triggered by the
                    // action can focus it again.
                    menueFokus = nr;
                    if (a != null) a.run();
                }
            });
            Drawable img = p.bilder.get(i);
            if (img != null && zeile instanceof LinearLayout) {
                ImageView bv = new ImageView(this);
                // Each view gets its own mutated copy when the drawable can be copied. This keeps
                // one Drawable instance from being shared between rows or across rebuilds.
                Drawable.ConstantState zs = img.getConstantState();
                bv.setImageDrawable(zs != null ? zs.newDrawable(getResources()).mutate() : img);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(40), dp(40));
                ip.setMargins(dp(10), 0, 0, 0);
                LinearLayout zl = (LinearLayout) zeile;
                // Bild hinter ein vorhandenes Symbol setzen, sonst an den Anfang
                int idx = zl.getChildAt(0) instanceof ImageView ? 1 : 0;
                zl.addView(bv, idx, ip);
            }
            LinearLayout.LayoutParams zlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            zlp.setMargins(0, dp(3), 0, dp(3));
            liste.addView(zeile, zlp);
            // A remembered row (menueFokus) always wins. With none remembered, focus goes to the
            // active row, or to the first row when nothing is active. If menueFokus points past
            // the last row, no row matches and focus falls back to the back button.
            if (i == menueFokus || (fokusZiel == null && menueFokus < 0 && (p.aktiv < 0 || i == p.aktiv)))
                fokusZiel = zeile;
        }

        // The slide-in runs only when the menu first opens, not when a level is rebuilt.
        if (neu) {
            kasten.setTranslationX(dp(80));
            kasten.setAlpha(0f);
            kasten.animate().translationX(0).alpha(1f).setDuration(180).start();
        }
        final View fokus = fokusZiel != null ? fokusZiel : zurueckKnopf;
        // Posted because the new views are not attached yet when this method returns.
        fokus.post(new Runnable() {
            public void run() {
                fokus.requestFocus();
            }
        });
    }

    View menueZeile(String eintrag, String wert, boolean aktiv, final Runnable aktion) {
        LinearLayout zeile = new LinearLayout(this);
        zeile.setGravity(Gravity.CENTER_VERTICAL);
        zeile.setPadding(dp(12), dp(10), dp(14), dp(10));
        zeile.setFocusable(true);
        zeile.setClickable(true);
        zeile.setBackground(knopfHg(true));
        zeile.setOnFocusChangeListener(knopfFokus);
        zeile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                aktion.run();
            }
        });

        // Kurzes Zeichen vor dem ersten Leerzeichen (kein Buchstabe/keine Ziffer) wird als Symbol gezeichnet
        String icon = null;
        // Treats a short non-letter, non-digit prefix as a symbol. The first space must be at
        // index 1 to 3. For example, "⚙ Netz" draws "⚙" as an image and shows "Netz" as text. A
        // leading space never counts, because the index must be greater than 0.
        if (eintrag.indexOf(' ') > 0 && eintrag.indexOf(' ') <= 3
                && !Character.isLetterOrDigit(eintrag.codePointAt(0)))
            icon = eintrag.substring(0, eintrag.indexOf(' '));
        if (icon != null) {
            ImageView iv = new ImageView(this);
            iv.setImageDrawable(sym(icon, d.akzent));
            zeile.addView(iv, new LinearLayout.LayoutParams(dp(34), dp(34)));
            eintrag = eintrag.substring(eintrag.indexOf(' ') + 1);
        }

        TextView t = text(eintrag, 17f, d.text);
        t.setMaxLines(2);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        tlp.setMargins(dp(icon == null ? 4 : 14), 0, dp(8), 0);
        zeile.addView(t, tlp);
        if (wert != null) {
            TextView v = text(wert, 15f, d.akzent);
            v.setMaxLines(2);
            v.setMaxWidth(dp(200));
            v.setGravity(Gravity.END);
            zeile.addView(v);
        }
        if (aktiv) zeile.addView(text("  \u2714", 17f, d.akzent));
        return zeile;
    }

    /* immer wieder Verwendete Funktionen */

    void auswahl(String titel, List<String> ws, int aktiv, final Auswahl a) {
        auswahl(titel, ws, null, aktiv, a);
    }

    void auswahl(final String titel, final List<String> ws, final List<Drawable> bilder, final int aktiv,
                 final Auswahl a) {
        menue(new Ebene() {
            public Punkte bauen() {
                Punkte p = new Punkte(titel);
                p.aktiv = aktiv;
                for (int i = 0; i < ws.size(); i++) {
                    final int nr = i;
                    Drawable bild = (bilder != null && i < bilder.size()) ? bilder.get(i) : null;
                    p.add(ws.get(i), null, bild, new Runnable() {
                        public void run() {
                            // The selection level is popped before the callback runs, so h is the
                            // depth without it. If the callback pushes a level, the depth differs
                            // and this code leaves the menu alone. If the callback closes the
                            // menu, menuePanel is null and nothing happens here either.
                            if (!stapel.isEmpty()) stapel.remove(stapel.size() - 1);
                            menueFokus = -1;
                            int h = stapel.size();
                            a.gewaehlt(nr);
                            // Hat a keine neue Ebene geöffnet, Menü schließen oder neu aufbauen
                            if (menuePanel != null && stapel.size() == h) {
                                if (stapel.isEmpty()) menueSchliessen();
                                else menueNeu();
                            }
                        }
                    });
                }
                return p;
            }
        });
    }

    // Auswahl, die den Wert in den Einstellungen speichert und das Menü offen lässt
    void auswahlBleibt(final String titel, final List<String> ws, final String schluessel,
                       final int[] stufen, final int vorgabe) {
        menue(new Ebene() {
            public Punkte bauen() {
                // Maps the stored value back to a row. Without stufen, the stored value is the row
                // index. With stufen, row i stores stufen[i], so stufen must be at least as long
                // as ws. If no row matches, row 0 is marked. If several match, the last one wins.
                int nr = ep.getInt(schluessel, vorgabe);
                int aktiv = 0;
                for (int i = 0; i < ws.size(); i++)
                    if ((stufen == null ? i == nr : stufen[i] == nr)) aktiv = i;
                Punkte p = new Punkte(titel);
                p.aktiv = aktiv;
                for (int i = 0; i < ws.size(); i++) {
                    final int nnr = i;
                    // The "✔ " prefix is itself picked up as a symbol by the prefix rule in
                    // menueZeile.
                    p.add((i == aktiv ? "\u2714 " : "") + ws.get(i), null, new Runnable() {
                        public void run() {
                            // apply() writes in the background but updates the in-memory values at
                            // once, so the getInt below already sees the new value.
                            ep.edit().putInt(schluessel, stufen == null ? nnr : stufen[nnr]).apply();
                            menueFokus = nnr;
                            // Reread after every save, since any of these choices may have changed
                            // this key. It defaults to 100.
                            BalkenZeile.DECK = ep.getInt("balkenDeck", 100);
                            if (kopfZeile != null) kopfZeile.invalidate();
                            hintergrundSetzen();
                            // menueFokus was set above, so the rebuilt level keeps focus on the
                            // chosen row.
                            menueNeu();
                        }
                    });
                }
                return p;
            }
        });
    }

    // Schlüssel "tastatur" wählt die Tastatur; fehlt er, gilt "glx"
    boolean glxTastaturAn() {
        return ep.getString("tastatur", "glx").equals("glx");
    }

    void eingabe(String titel, String vorgabe, boolean secret, Eingabe e) {
        // A title that starts with a non-letter loses its first word and the following space, e.g.
        // "⚙ Name" becomes "Name". Secret input never receives the preset value.
        if (glxTastaturAn())
            glxTastatur(titel.length() > 0 && !Character.isLetterOrDigit(titel.codePointAt(0))
                            ? titel.replaceFirst("^\\S+ ", "") : titel, null,
                    secret ? "" : vorgabe, secret ? 3 : 0, e);
        else
            eingabeSystem(titel, vorgabe, secret, e);
    }

    void eingabeSystem(String titel, String vorgabe, boolean secret, Eingabe e) {
        eingabeSystem(titel, vorgabe, secret, false, e);
    }

    void eingabeSystem(String titel, String vorgabe, boolean secret, boolean sichtbar, final Eingabe e) {
        final LinearLayout root = dialogBox(titel);
        final EditText feld = new EditText(this);
        feld.setText(vorgabe);
        feld.setSelectAllOnFocus(true);
        feld.setTextColor(d.text);
        feld.setSingleLine(true);
        if (secret) {
            // Secret input is numeric only.
            feld.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                    | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else if (sichtbar) {
            feld.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        root.addView(feld, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView hinweis = text(t("Tipp: In der Google-TV-App am Handy erscheint jetzt die Tastatur. Dort kannst du tippen oder Text einfügen.",
                "Tip: the Google TV app on your phone now shows its keyboard. Type or paste text there."),
                13f, d.text2);
        hinweis.setPadding(0, dp(8), 0, 0);
        root.addView(hinweis, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        KnopfZeile leiste = new KnopfZeile(this, dp(12));
        leiste.setPadding(0, dp(12), 0, 0);
        final Dialog dialog = neuerDialog(root);
        leiste.addView(knopf("\u2716 " + t("Abbrechen", "Cancel"), new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }));
        leiste.addView(knopf("\u2714 OK", new Runnable() {
            public void run() {
                // The dialog is dismissed before the callback, so the callback may open a new
                // dialog.
                dialog.dismiss();
                e.fertig(feld.getText().toString());
            }
        }));
        root.addView(leiste, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        feld.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Any editor action confirms the input, whatever id or key event arrives.
            public boolean onEditorAction(TextView view, int id, KeyEvent k) {
                dialog.dismiss();
                e.fertig(feld.getText().toString());
                return true;
            }
        });
        // Tastatur beim Öffnen des Dialogs immer einblenden
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.show();
        feld.requestFocus();
        // Tastatur nach kurzer Verzögerung noch einmal anfordern
        feld.postDelayed(new Runnable() {
            public void run() {
                // Errors from the input service are ignored; the field stays usable without the
                // keyboard.
                try {
                    InputMethodManager immgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (immgr != null) immgr.showSoftInput(feld, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception ex) {
                }
            }
        }, 250);
    }

    void meldung(String titel, String text) {
        meldung(titel, text, null, null);
    }

    void meldung(String titel, String text, String zusatzNamn, Runnable zusatzAktion) {
        LinearLayout root = dialogBox(titel);
        ScrollView sicht = new ScrollView(this);
        TextView txt = text(text, 16f, d.text);
        txt.setLineSpacing(0, 1.25f);
        sicht.addView(txt);
        root.addView(sicht, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(getResources().getDisplayMetrics().heightPixels - dp(200), dp(520))));
        final Dialog dialog = neuerDialog(root);
        final View ok = knopf("\u2714 OK", new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        });
        View zusatz = null;
        KnopfZeile leiste = new KnopfZeile(this, dp(12));
        leiste.setPadding(0, dp(12), 0, 0);
        if (zusatzNamn != null) {
            zusatz = knopf(zusatzNamn, new Runnable() {
                public void run() {
                    // Dismissed before the extra action runs, as with OK.
                    dialog.dismiss();
                    zusatzAktion.run();
                }
            });
            leiste.addView(zusatz);
        }
        leiste.addView(ok);
        root.addView(leiste, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
        // Zusatzknopf bekommt den Fokus, falls vorhanden
        (zusatz != null ? zusatz : ok).requestFocus();
    }

    void hinweis(String nachricht) {
        Toast.makeText(this, nachricht, Toast.LENGTH_LONG).show();
    }

    /**
     * Widens the rectangle that must be scrolled into view by rand pixels above and below. A
     * focused row then keeps that margin from the edge instead of being clipped.
     */
    static class RandScroll extends ScrollView {
        final int rand;

        RandScroll(Context c, int rand) {
            super(c);
            this.rand = rand;
        }

        protected int computeScrollDeltaToGetChildRectOnScreen(Rect r) {
            Rect gross = new Rect(r);
            gross.top -= rand;
            gross.bottom += rand;
            return super.computeScrollDeltaToGetChildRectOnScreen(gross);
        }
    }

    interface Auswahl {
        void gewaehlt(int index);
    }

    interface Eingabe {
        void fertig(String wert);
    }

}
