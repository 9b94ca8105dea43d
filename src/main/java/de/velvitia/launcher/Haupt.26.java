package de.velvitia.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class Haupt extends Activity {

    static final String VERSION = "0.3.3";

    // ------------------------------------------------------------------
    // Daten
    // ------------------------------------------------------------------

    /** Eintrag der App-Liste. */
    static final class App {
        String name;
        String pkg, komp;
        Drawable sym, banner;
        long installiert;
        Intent start;
    }

    // ------------------------------------------------------------------
    // Ansicht
    // ------------------------------------------------------------------

    Design d;
    SharedPreferences ep;
    View overlay;
    ScrollView reihenScroll;
    FrameLayout wurzel;

    boolean german;
    boolean schmal;
    boolean touch;
    float faktor = 1.0f;

    // ------------------------------------------------------------------
    // Assistent (Erststart)
    // ------------------------------------------------------------------

    void assistent(final int schritt) {
        // Every step rebuilds the whole overlay, so the previous one must go first or layers would
        // stack.
        overlaySchliessen();
        FrameLayout boden = new FrameLayout(this);
        // Keeps the RGB of the design background and forces alpha to 0xE8 (about 91 % opaque). For
        // example, 0xFF101820 becomes 0xE8101820, so the screen behind stays faintly visible.
        boden.setBackgroundColor((d.hg & 0x00FFFFFF) | 0xE8000000);
        // A clickable full-screen layer swallows touches, so nothing underneath reacts while the
        // assistant is shown.
        boden.setClickable(true);
        LinearLayout box = dialogBox("");
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        // The box is the screen width minus 60 dp, capped at 760 dp. For example, at 1920 px and
        // density 2 this is min(1800, 1520) = 1520 px.
        FrameLayout.LayoutParams lpBox = new FrameLayout.LayoutParams(
                Math.min(getResources().getDisplayMetrics().widthPixels - dp(60), dp(760)),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        boden.addView(box, lpBox);
        TextView ueber = text("", 26, d.text);
        ueber.setTypeface(Typeface.DEFAULT_BOLD);
        ueber.setGravity(Gravity.CENTER);
        TextView hinweis = text("", 17, d.text2);
        hinweis.setGravity(Gravity.CENTER);
        hinweis.setLineSpacing(0, 1.25f);
        hinweis.setPadding(dp(10), dp(10), dp(10), dp(18));
        // großes Logo auf der ersten und letzten Seite
        if (schritt == 0 || schritt == 4) {
            // getIdentifier returns 0 when the drawable does not exist, and then no logo is added.
            int logo = getResources().getIdentifier(schritt == 0 ? "logo_name" : "logo", "drawable", getPackageName());
            if (logo != 0) {
                ImageView bildLogo = new ImageView(this);
                bildLogo.setImageResource(logo);
                LinearLayout.LayoutParams lpLogo = new LinearLayout.LayoutParams(dp(schmal ? 110 : 140), dp(schmal ? 110 : 140));
                lpLogo.gravity = Gravity.CENTER_HORIZONTAL;
                lpLogo.setMargins(0, 0, 0, dp(8));
                box.addView(bildLogo, lpLogo);
            }
        }
        box.addView(ueber);
        box.addView(hinweis);
        LinearLayout knoepfe = new LinearLayout(this);
        knoepfe.setGravity(Gravity.CENTER);
        if (schmal)
            knoepfe.setOrientation(LinearLayout.VERTICAL);
        box.addView(knoepfe);
        // Steps run from 0 to 4 and are shown as 1 to 5. Any value other than 0–3 falls into the
        // final page.
        TextView info = text(t("Schritt ", "Step ") + (schritt + 1) + " / 5", 13, d.text2);
        info.setPadding(0, dp(14), 0, 0);
        box.addView(info);

        View erster = null;
        if (schritt == 0) {
            ueber.setText("GLX Launcher");
            hinweis.setText("Willkommen! Bitte wähle deine Sprache.\nWelcome! Please choose your language.");
            erster = assKnopf(knoepfe, "Deutsch", new Runnable() {
                public void run() {
                    ep.edit().putString("sprache", "de").apply();
                    // Runs after the language is stored and before step 1 is built.
                    einstellungenUebernehmen();
                    assistent(1);
                }
            });
            assKnopf(knoepfe, "English", new Runnable() {
                public void run() {
                    ep.edit().putString("sprache", "en").apply();
                    einstellungenUebernehmen();
                    assistent(1);
                }
            });
        } else if (schritt == 1) {
            ueber.setText(t("Design wählen", "Choose a design"));
            hinweis.setText(t("Wie soll dein Fernseher aussehen? Du kannst das später jederzeit ändern.",
                    "How should your TV look? You can change this any time later."));
            erster = assKnopf(knoepfe, "🎨 " + (german ? d.name : d.nameEn), new Runnable() {
                public void run() {
                    designWahl(new Runnable() {
                        // Returns to step 1 after the design dialog, so the button label shows the
                        // newly chosen design name.
                        public void run() { assistent(1); }
                    });
                }
            });
            assKnopf(knoepfe, t("Weiter ▶", "Next ▶"), new Runnable() {
                public void run() { assistent(2); }
            });
        } else if (schritt == 2) {
            ueber.setText(t("Wetter", "Weather"));
            hinweis.setText(t("Für welchen Ort soll das Wetter angezeigt werden?",
                    "Which place should the weather be shown for?")
                    + (!ep.getString("wetterOrt", "").isEmpty()
                    ? "\n\n" + t("Gewählt: ", "Chosen: ") + ep.getString("wetterOrt", "") : ""));
            erster = assKnopf(knoepfe, "🌤 " + t("Ort eingeben", "Enter place"), new Runnable() {
                public void run() {
                    ortEingabe(t("Wetter-Ort (z. B. Berlin)", "Weather place (e.g. London)"), "",
                            new OrtFertig() {
                                public void fertig(String[] orte) {
                                    hauptOrtSetzen(orte);
                                    // Step 2 is reopened so the hint now lists the place just set.
                                    assistent(2);
                                }
                            });
                }
            });
            assKnopf(knoepfe, t("Weiter ▶", "Next ▶"), new Runnable() {
                public void run() { assistent(3); }
            });
        } else if (schritt == 3 && touch) {
            boolean gesetzt = istStandard();
            ueber.setText(t("Startseite", "Home screen"));
            hinweis.setText(gesetzt
                    ? t("✔ Erledigt! Der GLX Launcher ist deine Startseite.",
                    "✔ Done! GLX Launcher is your home screen.")
                    : t("Damit die Home-Taste den GLX Launcher öffnet, wähle ihn einmal als Startseite:\n\n"
                    + "1. Unten auf „Als Startseite festlegen“ tippen\n2. „GLX Launcher“ auswählen\n3. Zurück",
                    "To make the Home button open GLX Launcher, choose it once as home screen:\n\n"
                    + "1. Tap \"Set as home screen\" below\n2. Select \"GLX Launcher\"\n3. Go back"));
            if (!gesetzt) {
                erster = assKnopf(knoepfe, "🏠 " + t("Als Startseite festlegen", "Set as home screen"), new Runnable() {
                    public void run() {
                        standardWaehlen();
                        // This flag makes onPostResume rebuild step 3 on return, so the text shows
                        // whether the launcher is now the home screen.
                        ep.edit().putBoolean("assistentWartet", true).apply();
                    }
                });
            }
            View weiter2 = assKnopf(knoepfe, gesetzt ? t("Weiter ▶", "Next ▶") : t("Später", "Later"), new Runnable() {
                public void run() { assistent(4); }
            });
            // If nothing is left to set, the continue button gets the initial focus.
            if (erster == null) erster = weiter2;
        } else if (schritt == 3) {
            boolean an = waechterAn();
            ueber.setText(t("Home-Taste", "Home button"));
            hinweis.setText(an
                    ? t("✔ Erledigt! Die Home-Taste öffnet jetzt immer den GLX Launcher.",
                    "✔ Done! The Home button now always opens GLX Launcher.")
                    : t("Damit die Home-Taste immer den GLX Launcher öffnet, schalte ihn einmal unter Bedienungshilfen ein:\n\n"
                    + "1. Unten auf „Bedienungshilfe öffnen“ drücken\n2. „GLX Launcher“ auswählen\n3. Einschalten und bestätigen\n4. Zweimal Zurück drücken\n\n"
                    + "Der GLX Launcher liest dabei keine Inhalte, er merkt nur, wann die alte Startseite erscheint.",
                    "To make the Home button always open GLX Launcher, switch it on once under Accessibility:\n\n"
                    + "1. Press \"Open accessibility\" below\n2. Select \"GLX Launcher\"\n3. Switch it on and confirm\n4. Press Back twice\n\n"
                    + "GLX Launcher does not read any content, it only notices when the old home screen appears."));
            if (!an) {
                erster = assKnopf(knoepfe, "♿ " + t("Bedienungshilfe öffnen", "Open accessibility"), new Runnable() {
                    public void run() {
                        try {
                            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e2) {
                            hinweis(t("Bitte manuell öffnen: Einstellungen > Bedienungshilfen.",
                                    "Please open manually: Settings > Accessibility."));
                        }
                        // The flag is set even when the settings screen could not be opened.
                        ep.edit().putBoolean("assistentWartet", true).apply();
                    }
                });
                // The extra default button is offered only on API level 24 and higher.
                if (Build.VERSION.SDK_INT >= 24) {
                    assKnopf(knoepfe, "🏠 " + t("Als Standard wählen", "Set as default"), new Runnable() {
                        public void run() {
                            // The flag is set before the launch, so it is stored even if
                            // startActivity throws.
                            ep.edit().putBoolean("assistentWartet", true).apply();
                            try {
                                startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
                            } catch (Exception e2) {
                                hinweis(t("Auf diesem Gerät nicht möglich, bitte Bedienungshilfe nutzen.",
                                        "Not possible on this device, please use accessibility."));
                            }
                        }
                    });
                }
            }
            View weiter = assKnopf(knoepfe, an ? t("Weiter ▶", "Next ▶") : t("Später", "Later"), new Runnable() {
                public void run() { assistent(4); }
            });
            // Same as on the touch path: without the accessibility button, focus starts on
            // continue.
            if (erster == null) erster = weiter;
        } else {
            ueber.setText(t("Fertig!", "Done!"));
            if (touch) {
                hinweis.setText(t("Tipps:\n"
                        + "• Oben rechts „⚙ Menü“: Wetter, Kalender, Gerät und Einstellungen\n"
                        + "• ⚙ neben einer Reihe: diese Reihe anpassen\n"
                        + "• App lange drücken: Favoriten, Reihen, Kindersperre …",
                        "Tips:\n• Top right \"⚙ Menu\": weather, calendar, device and settings\n"
                        + "• ⚙ next to a row: customise this row\n• Long-press an app: favourites, rows, parental lock …"));
            } else {
                hinweis.setText(t("Tipps:\n"
                        + "• An der ersten App zweimal nach links: Leiste mit Wetter, Kalender, Gerät und Einstellungen\n"
                        + "• Oben die Buttons: Suche, Apps, Netzwerk, Wecker, Einstellungen\n"
                        + "• Lange OK auf einer App: Menü mit Verschieben, Favoriten, Reihen, Kindersperre …",
                        "Tips:\n• At the first app press left twice: panel with weather, calendar, device and settings\n"
                        + "• Buttons at the top: search, apps, network, alarm, settings\n"
                        + "• Long-press OK on an app: menu with move, favourites, rows, parental lock …"));
            }
            erster = assKnopf(knoepfe, "✔ " + t("Los geht's", "Let's go"), new Runnable() {
                public void run() {
                    // Marks the setup as finished.
                    ep.edit().putBoolean("eingerichtet", true).apply();
                    allesNeu(false);
                }
            });
        }
        wurzel.addView(boden, new FrameLayout.LayoutParams(-1, -1));
        overlay = boden;
        // onPostResume reads this tag to recognise step 3, so the "assistent:" prefix and the step
        // number must stay in this form.
        boden.setTag("assistent:" + schritt);
        // Blocks focus into the container of the rows, so D-pad navigation cannot leave the
        // overlay.
        if (reihenScroll != null)
            ((ViewGroup) reihenScroll.getParent()).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (erster != null) {
            final View e = erster;
            // Posted so that focus is requested only after the new views are attached and laid
            // out.
            erster.post(new Runnable() {
                public void run() { e.requestFocus(); }
            });
        }
    }

    View assKnopf(LinearLayout zeile, String beschriftung, Runnable aktion) {
        TextView b = knopf(beschriftung, aktion);
        // Button text is 18 sp, scaled by faktor and Kachel.SKALA.
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 * faktor * Kachel.SKALA);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // On narrow screens the buttons are stacked vertically, so the gap goes above and below;
        // otherwise it goes left and right.
        if (schmal)
            lp.setMargins(0, dp(4), 0, dp(4));
        else
            lp.setMargins(dp(8), 0, dp(8), 0);
        zeile.addView(b, lp);
        return b;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // zurück aus den Systemeinstellungen: Schritt 3 des Assistenten neu aufbauen
        if (ep.getBoolean("assistentWartet", false) && overlay != null
                && String.valueOf(overlay.getTag()).equals("assistent:3")) {
            // The flag is cleared before rebuilding, so returning to the launcher rebuilds step 3
            // only once per settings visit.
            ep.edit().putBoolean("assistentWartet", false).apply();
            assistent(3);
        }
    }

    interface Ebene {
        Punkte bauen();
    }

    // ------------------------------------------------------------------
    // Hilfsschnittstellen
    // ------------------------------------------------------------------

    static class RandScroll extends ScrollView {
        final int rand;

        RandScroll(Context c, int rand) {
            super(c);
            this.rand = rand;
        }

        @Override
        protected int computeScrollDeltaToGetChildRectOnScreen(android.graphics.Rect rect) {
            // Works on a copy, so the caller's rectangle is not changed. Widening it by rand makes
            // the scroll stop rand pixels short of the edge.
            android.graphics.Rect r = new android.graphics.Rect(rect);
            r.top -= rand;
            r.bottom += rand;
            return super.computeScrollDeltaToGetChildRectOnScreen(r);
        }
    }

    /**
     * Horizontal counterpart of RandScroll: the margin is applied left and right.
     */
    static class RandHScroll extends HorizontalScrollView {
        final int rand;

        RandHScroll(Context c, int rand) {
            super(c);
            this.rand = rand;
        }

        @Override
        protected int computeScrollDeltaToGetChildRectOnScreen(android.graphics.Rect rect) {
            android.graphics.Rect r = new android.graphics.Rect(rect);
            r.left -= rand;
            r.right += rand;
            return super.computeScrollDeltaToGetChildRectOnScreen(r);
        }
    }

    interface Auswahl {
        void gewaehlt(int i);
    }

    interface Eingabe {
        void fertig(String wert);
    }

    interface OrtFertig {
        void fertig(String[] orte);
    }

    /**
     * Titled list of entries held in four parallel lists. Index i refers to the same entry in
     * texte, werte, aktionen and bilder, so every add must append to all four.
     */
    final class Punkte {
        final String titel;
        final List<String> texte = new ArrayList<>();
        final List<String> werte = new ArrayList<>();
        final List<Runnable> aktionen = new ArrayList<>();
        final List<Drawable> bilder = new ArrayList<>();
        /**
         * Starts at -1, which is not a valid index into the lists.
         */
        int aktiv = -1;

        Punkte(String t) {
            titel = t;
        }

        Punkte add(String t, String v, Runnable a) {
            texte.add(t);
            werte.add(v);
            aktionen.add(a);
            // A null image keeps bilder the same length as the other lists.
            bilder.add(null);
            return this;
        }

        Punkte add(String t, String v, Drawable bild, Runnable a) {
            add(t, v, a);
            // Replaces the null placeholder that the three-argument add just appended.
            bilder.set(bilder.size() - 1, bild);
            return this;
        }
    }

    interface Vorschlaege {
        List<String> holen(String eingabe);
    }

    /** Farbiger Balken in Texthöhe; mit an = false bleibt nur der Abstand. */
    static class Strich extends ReplacementSpan {
        final int farbe;
        final float breite;
        boolean an = true;

        Strich(int farbe, float breite) {
            this.farbe = farbe;
            this.breite = breite;
        }

        @Override
        public int getSize(Paint p, CharSequence t, int a, int b, Paint.FontMetricsInt fm) {
            if (fm != null) {
                // Copies the paint's own font metrics, so the span does not change the line
                // height.
                Paint.FontMetricsInt m = p.getFontMetricsInt();
                fm.ascent = m.ascent;
                fm.descent = m.descent;
                fm.top = m.top;
                fm.bottom = m.bottom;
            }
            // Span width in whole pixels. For example, a width of 6.6 becomes 7.
            return Math.round(breite);
        }

        @Override
        public void draw(Canvas c, CharSequence t, int a, int b, float x, int top, int y, int bottom, Paint p) {
            if (!an)
                return;
            Paint.FontMetrics fm = p.getFontMetrics();
            int alteFarbe = p.getColor();
            Paint.Style alterStil = p.getStyle();
            p.setColor(farbe);
            p.setStyle(Paint.Style.FILL);
            // The bar runs from 95 % of the ascent above the baseline to 90 % of the descent below
            // it.
            c.drawRect(x, y + fm.ascent * 0.95f, x + breite, y + fm.descent * 0.9f, p);
            // The paint is shared with the surrounding text, so its colour and style must be
            // restored.
            p.setColor(alteFarbe);
            p.setStyle(alterStil);
        }
    }

    /** Eine Taste der Bildschirmtastatur. */
    static final class Taste {
        String zeichen;
        int art;
        float gewicht = 1f;
        TextView view;

        /**
         * Every Taste built here takes its weight from g, overriding the default of 1.
         */
        Taste(String z, int k, float g) {
            zeichen = z;
            art = k;
            gewicht = g;
        }
    }
}
