package de.velvitia.launcher;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Haupt extends Activity {

    Runnable offeneSeite;            // Seiten-Öffner (für Auffrischen nach Rückkehr)
    boolean appsGeaendert;           // muss die App-Seite neu aufgebaut werden?
    final Handler ui = new Handler(Looper.getMainLooper());

    interface Ebene { Punkte bauen(); }

    interface Eingabe { void fertig(String text); }

    interface Auswahl { void gewaehlt(int index); }

    final class Punkte {
        final String titel;
        final java.util.List<String> texte = new java.util.ArrayList<>();
        final java.util.List<String> werte = new java.util.ArrayList<>();
        final java.util.List<Runnable> aktionen = new java.util.ArrayList<>();
        final java.util.List<Drawable> bilder = new java.util.ArrayList<>();
        /**
         * -1 means no item is marked.
         */
        int aktiv = -1;
        Punkte(String t) { titel = t; }
        /**
         * The four lists always grow together, so one index addresses text, value, action and
         * image. The image defaults to null.
         */
        Punkte add(String t, String w, Runnable a) { texte.add(t); werte.add(w); aktionen.add(a); bilder.add(null); return this; }
        Punkte add(String t, String w, Drawable bild, Runnable a) { add(t, w, a); bilder.set(bilder.size()-1, bild); return this; }
    }

    FrameLayout wurzel;                    // die ganze Bühne
    FrameLayout menuePanel;         // offenes Menü
    final List<Ebene> stapel = new ArrayList<>();
    final List<Integer> stapelFokus = new ArrayList<>();
    int menueFokus = -1, menueMerkFokus = -1;

    static final class App {
        String name, pkg, komp;
        long installiert;
        Intent start;
        Drawable sym;             // für Auswahl-Listen
        Drawable banner;
    }

    final Map<String, App> apps = new LinkedHashMap<>();

    // Fokus im Hintergrund sperren bzw. wieder freigeben
    void hintergrundSperren(boolean zu) {
        if (reihenScroll != null) {
            ((ViewGroup) reihenScroll.getParent()).setDescendantFocusability(zu
                    ? ViewGroup.FOCUS_BLOCK_DESCENDANTS : ViewGroup.FOCUS_AFTER_DESCENDANTS);
            // Locking the background also closes an open row page.
            if (seiteOffen && zu) seiteSchliessen(false);
        }
    }

    // Sicherheitsnetz: liegt der Fokus nicht mehr im offenen Menü bzw. in der
    // offenen Seite, ihn dorthin zurückholen.
    @Override public void onWindowFocusChanged(boolean fokus) {
        super.onWindowFocusChanged(fokus);
        if (!fokus) return;
        View vf = getCurrentFocus();
        // If the menu is open but focus has left it, the menu is rebuilt. Otherwise focus is
        // pulled back into an open page.
        if (menuePanel != null && (vf == null || !istIn(vf, menuePanel))) menueNeu();
        else if (menuePanel == null && overlay != null && (vf == null || !istIn(vf, overlay)))
            fokusAuf(ersterFokus(overlay));
    }

    static boolean istIn(View v, View r) {
        // Walks up the parents until a parent is no longer a View.
        for (; v != null; v = (v.getParent() instanceof View) ? (View) v.getParent() : null)
            if (v == r) return true;
        return false;
    }

    static View ersterFokus(View v) {
        // Depth-first search. Only the view's own visibility is checked before its children are
        // searched.
        if (v.isFocusable() && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = ersterFokus(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Pops one level and focuses the item remembered for the new top level, or -1 if none was
     * stored. stapelFokus is then trimmed to the depth of stapel, and popping the last level
     * closes the menu.
     */
    void menueZurueck() {
        if (stapel.size() > 0) stapel.remove(stapel.size() - 1);
        // Wohin nachher? → dort markieren, wo man vorher war
        menueFokus = (stapel.size() > 0 && stapelFokus.size() >= stapel.size())
                ? stapelFokus.get(stapel.size() - 1) : -1;
        while (stapelFokus.size() > stapel.size()) stapelFokus.remove(stapelFokus.size() - 1);
        if (stapel.isEmpty()) menueSchliessen(); else menueNeu();
    }

    void menueSchliessen() {
        stapel.clear();
        if (menuePanel != null) {
            // menuePanel is set to null before the 120 ms fade so that onWindowFocusChanged and
            // the posted focus checks already treat the menu as closed. The view itself is only
            // removed when the animation ends.
            View alt = menuePanel;
            menuePanel = null;
            alt.animate().alpha(0f).setDuration(120)
                    .withEndAction(() -> wurzel.removeView(alt)).start();
            if (overlay == null) hintergrundSperren(false);
                // Hat sich was verändert? → die offene App-Seite frisch aufbauen
                if (appsGeaendert && overlay != null && "seite:apps".equals(overlay.getTag())
                        && offeneSeite != null) {
                    // The flag is cleared before the page is reopened so the rebuild runs once.
                    // Posting delays it until the menu close has finished.
                    appsGeaendert = false;
                    final Runnable r = offeneSeite;
                        ui.post(r);
                }
                // Cleared on every close, so a change noticed while another page or no page was
                // open triggers no later rebuild.
                appsGeaendert = false;
            if (overlay == null) {
                // Reihenfolge der Prioritäten für den Fokus:
                //  1. die Kachel, die gerade verschoben wird
                //  2. die Kachel, von der aus das Menü geöffnet wurde
                //  3. die gemerkte Kachel für die Rückkehr
                //  4. die Kachel, von der aus die Seite geöffnet wurde
                // Sonst die erste Kachel.
                View zurueck = null;
                if (verschieben != null && verschieben.isAttachedToWindow()) zurueck = verschieben;
                else if (menueKachel != null && menueKachel.isAttachedToWindow()) zurueck = menueKachel;
                else if (wiederFokus != null && wiederFokus.isAttachedToWindow()) zurueck = wiederFokus;
                else if (seiteVon != null && seiteVon.isAttachedToWindow()) zurueck = seiteVon;
                // Cleared so a later close does not return focus to a tile the menu was opened
                // from earlier.
                menueKachel = null;
                if (zurueck != null) {
                    zurueck.requestFocus();
                    // Sicherheitsnetz: ganz sicher bleiben
                    final View ziel = zurueck;
                    // The retry runs only if no new menu was opened in the meantime.
                    ui.post(() -> { if (menuePanel == null) ziel.requestFocus(); });
                } else ersteKachelFokus();
            } else {
                // In der offenen Seite → an die vorher gemerkte Stelle zurück,
                // sonst auf das erste fokussierbare Element
                final View ov = overlay;
                // The remembered element is used only if it is still attached and still inside the
                // same page. Otherwise focus goes to the first focusable element.
                View z = (menueVorher != null && menueVorher.isAttachedToWindow()
                        && istIn(menueVorher, ov))
                        ? menueVorher : ersterFokus(ov);
                if (z != null) {
                    fokusAuf(z);
                    final View ziel = z;
                    ui.post(() -> {
                        // NUR wenn das Menü nicht wieder geöffnet wurde UND der
                        // Fokus NICHT ohnehin schon in der Seite liegt
                        if (menuePanel == null && overlay == ov
                                && (getCurrentFocus() == null || !istIn(getCurrentFocus(), ov)))
                            fokusAuf(ziel.isAttachedToWindow() ? ziel : ersterFokus(ov));
                    });
                }
            }
            menueVorher = null;
        }
    }

    Daten daten;
    Design d;

    View overlay;               // offene Seite
    Kachel seiteVon;            // Kachel, von der aus die Seite geöffnet wurde
    View menueVorher;           // Fokus in der offenen Seite vor dem Menü
    ScrollView reihenScroll;        // für Fokus-Sperre bei offenem Menü
    Kachel menueKachel;         // Kachel, von der aus das Menü geöffnet wurde
    Kachel verschieben;         // Kachel, die gerade verschoben wird
    Daten.Reihe verschiebenReihe;
    Kachel wiederFokus;         // Kachel, auf die der Fokus später zurückspringen soll
    String fokusZiel;

    /**
     * dir is the step in the row, e.g. -1 or +1. With i = 2 and dir = -1, entries 2 and 1 swap.
     * Nothing changes if the key is not in the list or the step would leave the list.
     */
    void verschiebenSchritt(int dir) {
        java.util.List<String> liste = verschiebenReihe.apps;
        String pkg = schluessel(verschieben);
        int i = liste.indexOf(pkg);
        int j = i + dir;
        if (i < 0 || j < 0 || j >= liste.size()) return;
        Collections.swap(liste, i, j);
        ViewGroup box = (ViewGroup) verschieben.getParent();
        int k = box.indexOfChild(verschieben);
        int kZiel = k + dir;
        if (kZiel < 0 || kZiel >= box.getChildCount()) return;
        final Kachel fokusKachel = verschieben;
        box.removeViewAt(k);
        box.addView(fokusKachel, kZiel);
        fokusKachel.requestFocus();
        // Posted so the tile's size and position are read after the layout pass that follows
        // re-adding it.
        fokusKachel.post(() -> fokusKachel.requestRectangleOnScreen(
                new android.graphics.Rect(0, 0, fokusKachel.getWidth(),
                        fokusKachel.getHeight()), false));
    }

    /**
     * The new order is saved once here, not on every step.
     */
    void verschiebenEnde() {
        verschieben.markiert = false;
        verschieben.invalidate();
        verschieben = null;
        daten.speichern();
    }

    // ───── Reihen-Verwaltung ─────

    // App einer bestehenden oder einer neuen eigenen Reihe hinzufügen
    void zuReiheHinzufuegen(App gewaehlt) {
        // Nur Reihen mit eigener App-Liste stehen zur Wahl
        final java.util.List<Daten.Reihe> eig = new java.util.ArrayList<>();
        java.util.List<String> namen = new java.util.ArrayList<>();
        for (Daten.Reihe r : daten.reihen) {
            if (r.eigeneListe()) { eig.add(r); namen.add(reiheName(r)); }
        }
        namen.add("➕ " + t("Neue Reihe …", "New row …"));
        auswahl(t("Zu welcher Reihe?", "Which row?"), namen, -1, idx -> {
            // The extra "new row" entry comes after all own rows, so its index equals eig.size().
            if (idx == eig.size()) { neueReihe(gewaehlt.pkg); return; }
            Daten.Reihe r = eig.get(idx);
            // Prevents the same package from appearing twice in one row.
            if (!r.apps.contains(gewaehlt.pkg)) r.apps.add(gewaehlt.pkg);
            daten.speichern();
            // The focus target is written as "row id|package".
            fokusZiel = r.id + "|" + gewaehlt.pkg;
            reihenBauen();
        });
    }

    Ebene reihenSichtbarMenue() {
        return new Ebene() { public Punkte bauen() {
            Punkte p = new Punkte(t("Reihen ein- und ausblenden", "Show and hide rows"));
            for (Daten.Reihe r : daten.reihen) {
                p.add((r.sichtbar ? "☑ " : "☐ ") + reiheName(r),
                        r.sichtbar ? t("sichtbar", "shown") : t("ausgeblendet", "hidden"),
                        () -> { r.sichtbar = !r.sichtbar; daten.speichern(); reihenBauen(); menueNeu(); });
            }
            // The menu is closed before the name input opens.
            p.add("➕ " + t("Ganz neue Reihe anlegen", "Create a brand-new row"), null,
                    () -> { menueSchliessen(); neueReihe(null); });
            return p;
        }};
    }

    // Gibt es ausgeblendete Reihen, das Reihen-Menü öffnen – sonst direkt
    // die Eingabe für eine neue (leere) Reihe.
    void reiheHinzufuegen() {
        boolean versteckt = false;
        for (Daten.Reihe r : daten.reihen) if (!r.sichtbar) versteckt = true;
        if (versteckt) menue(reihenMenue()); else neueReihe(null);
    }

    void neueReihe(String mitApp) {
        eingabe(t("Name der neuen Reihe", "Name of the new row"), "", false, text -> {
            // A blank name cancels without creating a row.
            if (text.trim().length() == 0) return;
            Daten.Reihe r = new Daten.Reihe("r" + System.currentTimeMillis(), "eigen");
            r.name = text.trim(); r.stil = 1;
            if (mitApp != null) r.apps.add(mitApp);
            // Unmittelbar vor der festen Reihe "Alle"
            int p = Math.max(0, daten.reihen.indexOf(daten.finde("alle")));
            daten.reihen.add(p, r);
            daten.speichern();
            reihenBauen();
        });
    }

    // ───── Umbenennen ─────

    void umbenennen(App app) {
        eingabe(t("Neuer Name (leer = Original)", "New name (empty = original)"), name(app), false, text -> {
            // An empty name, or one equal to the app's own name, removes the override instead of
            // storing it.
            if (text.trim().length() == 0 || text.trim().equals(app.name))
                daten.namen.remove(app.pkg);
            else daten.namen.put(app.pkg, text.trim());
            daten.speichern();
            reihenBauen();
        });
    }

    // ───── App zu einer Reihe hinzufügen ─────

    void appsHinzufuegen(Daten.Reihe r) {
        // Only apps not yet in the row are offered, sorted case-insensitively by display name.
        // namen, syms and alle share the same indices.
        java.util.List<App> alle = new ArrayList<>();
        for (App a : apps.values())
            if (!r.apps.contains(a.pkg)) alle.add(a);
        Collections.sort(alle, (a, b) -> name(a).compareToIgnoreCase(name(b)));
        java.util.List<String> namen = new ArrayList<>();
        java.util.List<Drawable> syms = new ArrayList<>();
        for (App a : alle) { namen.add(name(a)); syms.add(a.sym); }
        auswahl(t("App hinzufügen: ", "Add app: ") + reiheName(r), namen, syms, -1, i -> {
            r.apps.add(alle.get(i).pkg);
            daten.speichern();
            fokusZiel = r.id + "|" + alle.get(i).pkg;
            reihenBauen();
        });
    }

    Dialog neuerDialog(View inhalt) {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Maximum dialog height. Example: with 1080 px screen height, randY() = 40 and dp(24) =
        // 48, maxH = 1080 − 80 − 48 = 952.
        int maxH = getResources().getDisplayMetrics().heightPixels - randY() * 2 - dp(24);
        ScrollView sc = new ScrollView(this) {
            @Override protected void onMeasure(int bx, int by) {
                // AT_MOST caps the height, so long content scrolls inside the dialog instead of
                // growing past the screen.
                super.onMeasure(bx, MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST));
            }
        };
        sc.setVerticalScrollBarEnabled(false); sc.setClipToPadding(false);
        sc.addView(inhalt);
        d.setContentView(sc);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window lets the rounded dialogBox background show without a rectangle
            // behind it.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is 40 dp less than the screen, but at most 620 dp.
            w.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(40),
                    dp(620)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return d;
    }

    LinearLayout dialogBox(String titel) {
        LinearLayout k = new LinearLayout(this);
        k.setOrientation(LinearLayout.VERTICAL);
        k.setPadding(dp(22), dp(18), dp(22), dp(18));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{mix(d.flaeche, d.akzent, 0.08f), d.flaeche});
        bg.setCornerRadius(dp(16));
        bg.setStroke(dp(2), d.id.equals("silbermuschel") ? 0xFFC4A24F : 0xFFAAB4C2);
        k.setBackground(bg);
        TextView t = text(titel, 20, d.text);
        t.setPadding(dp(4), 0, 0, dp(12));
        t.setTypeface(Typeface.DEFAULT_BOLD);
        k.addView(t);
        return k;
    }

    List<Ebene> menueMerk;

    // Menü-Zustand merken und wiederherstellen
    void menueMerken() {
        // Only an open menu is saved.
        if (!stapel.isEmpty()) {
            // A copy is stored so that clearing stapel later does not empty the saved state.
            this.menueMerk = new ArrayList<>(stapel);
            this.menueMerkFokus = menueFokus;
        }
    }

    /**
     * Works once: returns false if nothing is saved, and the saved state is dropped after
     * restoring.
     */
    boolean menueWieder() {
        if (menueMerk == null) return false;
        stapel.clear(); stapel.addAll(menueMerk);
        menueFokus = menueMerkFokus;
        this.menueMerk = null;
        menueNeu();
        return true;
    }

    /**
     * Pads stapelFokus to the depth of stapel and stores the current focus for the level being
     * left. The rule is that stapelFokus[i] holds the item focused in level i when a deeper level
     * was opened; menueZurueck reads it back.
     */
    void menue(Ebene e) {
        while (stapelFokus.size() < stapel.size()) stapelFokus.add(-1);
        if (!stapel.isEmpty()) stapelFokus.set(stapel.size() - 1, menueFokus);
        stapel.add(e);
        menueFokus = -1;
        menueNeu();
    }

}
