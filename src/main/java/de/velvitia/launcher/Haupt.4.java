package de.velvitia.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Launcher activity: loads the installed apps off the main thread, then builds one block per
 * visible row in reihenBox, either as wrapped grids on touch devices or as horizontal scroll rows
 * on TV, and restores focus after each rebuild.
 */
public class Haupt extends Activity {

    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs the app scans one at a time; the results are applied only on the
     * main thread.
     */
    final ExecutorService arbeit = Executors.newSingleThreadExecutor();

    static final class App {
        String pkg;
        String komp;
        String name;
        Drawable sym;
        Drawable banner;
        Intent start;
        long installiert;
    }

    Daten daten;
    SharedPreferences ep;
    int geraet;

    Kachel menueKachel;
    IconPaket iconPaket;
    /**
     * An empty string means no tile is remembered; the exact tag comparisons check for this before
     * matching.
     */
    String fokusMerk = "";
    boolean touch;
    FrameLayout menuePanel;
    View overlay;
    final Map<String, App> apps = new LinkedHashMap<>();
    String fokusZiel;
    LinearLayout reihenBox;
    final List<Kachel> widgetKacheln = new ArrayList<>();
    List<Programme.Prog> weiterCache = new ArrayList<>();
    List<Programme.Kanal> kanaeleCache = new ArrayList<>();

    /**
     * Widens the target rect by rand on each side, so a focused tile is scrolled to rand pixels
     * inside the edge rather than flush against it.
     */
    static class RandHScroll extends HorizontalScrollView {
        final int rand;
        RandHScroll(Context c, int rand) { super(c); this.rand = rand; }
        @Override protected int computeScrollDeltaToGetChildRectOnScreen(Rect r) {
            Rect erweitert = new Rect(r);
            erweitert.left -= rand;
            erweitert.right += rand;
            return super.computeScrollDeltaToGetChildRectOnScreen(erweitert);
        }
    }

    void appsLaden() {
        arbeit.execute(new Runnable() {
            @Override public void run() {
                final Map<String, App> neu = new LinkedHashMap<>();
                PackageManager pm = getPackageManager();
                // Leanback is queried first, and only the first activity per package is kept, so a
                // package with both entries starts through its leanback activity.
                for (String kategorie : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
                    List<ResolveInfo> treffer;
                    try {
                        treffer = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(kategorie), 0);
                    } catch (Exception e) { continue; }
                    for (ResolveInfo ri : treffer) {
                        String pkg = ri.activityInfo.packageName;
                        if (neu.containsKey(pkg)) continue;
                        App a = new App();
                        a.pkg = pkg;
                        a.komp = pkg + "/" + ri.activityInfo.name;
                        a.name = String.valueOf(ri.loadLabel(pm));
                        a.start = new Intent(Intent.ACTION_MAIN).addCategory(kategorie)
                                .setComponent(new ComponentName(pkg, ri.activityInfo.name))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        if (iconPaket != null) a.sym = iconPaket.symbol(a.komp, pkg);
                        // The icon pack symbol takes precedence; the package icon is only a
                        // fallback.
                        if (a.sym == null) try { a.sym = ri.loadIcon(pm); } catch (Exception ignored) {}
                        try { a.banner = ri.activityInfo.loadBanner(pm); } catch (Exception ignored) {}
                        if (a.banner == null) try { a.banner = ri.activityInfo.applicationInfo.loadBanner(pm); } catch (Exception ignored) {}
                        // If the lookup fails, installiert stays 0, so the app sorts last under
                        // date order.
                        try { a.installiert = pm.getPackageInfo(pkg, 0).firstInstallTime; } catch (Exception ignored) {}
                        neu.put(pkg, a);
                    }
                }
                ui.post(new Runnable() {
                    @Override public void run() {
                        // The map is replaced in one step on the main thread, so the rows never
                        // see a half-filled list; favourites are suggested before the rows are
                        // built.
                        apps.clear();
                        apps.putAll(neu);
                        if (daten.leer()) favoritenVorschlagen();
                        reihenBauen();
                        autostartPruefen();
                        programmeNeu();
                    }
                });
            }
        });
    }

    void favoritenVorschlagen() {
        Daten.Reihe fav = daten.finde("fav");
        String[] wunsch = {"de.velvitia", "com.google.android.youtube.tv", "com.netflix.ninja",
            "com.amazon.amazonvideo.livingroom", "com.disney.disneyplus", "de.ard.ardmediathek",
            "com.zdf.android.mediathek", "com.plexapp.android", "tv.emby.embyatv", "org.jellyfin.androidtv",
            "org.videolan.vlc", "com.spotify.tv.android"};
        // The wish list is the outer loop, so its order decides the favourite order; a prefix can
        // add several packages, up to 8 in total.
        for (String w : wunsch) for (App a : apps.values()) {
            if (a.pkg.startsWith(w) && !fav.apps.contains(a.pkg) && fav.apps.size() < 8) fav.apps.add(a.pkg);
        }
        // Tops up to 5 favourites with apps that have a banner, in scan order; nothing is added if
        // the wish list already gave 5 or more.
        for (App a : apps.values()) if (fav.apps.size() < 5 && !fav.apps.contains(a.pkg) && a.banner != null) fav.apps.add(a.pkg);
        daten.speichern();
    }

    String name(App a) {
        String eigen = daten.namen.get(a.pkg);
        return eigen != null ? eigen : a.name;
    }

    List<App> appsFuer(Daten.Reihe r) {
        List<App> liste = new ArrayList<>();
        if (r.typ.equals("alle")) {
            for (App a : apps.values()) if (!daten.versteckt.contains(a.pkg)) liste.add(a);
            // sortierung 0 sorts by name, 1 puts the newest install first, 2 uses the row's own
            // order, with unlisted apps after it, sorted by name.
            final boolean nachDatum = ep.getInt("sortierung", 0) == 1;
            final List<String> folge = ep.getInt("sortierung", 0) == 2 ? r.apps : null;
            Collections.sort(liste, new Comparator<App>() {
                @Override public int compare(App x, App y) {
                    if (folge != null) {
                        int fx = folge.indexOf(x.pkg), fy = folge.indexOf(y.pkg);
                        // Listed apps come before unlisted ones; if both are unlisted, the name
                        // comparison decides.
                        if (fx >= 0 || fy >= 0) return fx < 0 ? 1 : fy < 0 ? -1 : fx - fy;
                    }
                    return nachDatum ? Long.compare(y.installiert, x.installiert)
                        : name(x).compareToIgnoreCase(name(y));
                }
            });
            return liste;
        }
        // Other rows keep their stored order and drop hidden or uninstalled packages.
        for (String pkg : (r.typ.equals("zuletzt") ? daten.zuletzt : r.apps)) {
            App a = apps.get(pkg);
            if (a != null && !daten.versteckt.contains(pkg)) liste.add(a);
        }
        return liste;
    }

    void starten(final App x, boolean pinErledigt) {
        if (x == null) return;
        if (x.pkg.equals(getPackageName())) { einstellungenOeffnen(); return; }
        // The PIN is asked only for locked packages when a non-empty PIN is stored; the retry
        // passes true so it is not asked twice.
        if (!pinErledigt && daten.gesperrt.contains(x.pkg) && ep.getString("pin", "").length() > 0) {
            pinFragen(new Runnable() { @Override public void run() { starten(x, true); } });
            return;
        }
        try {
            startActivity(x.start);
            daten.benutzt(x.pkg);
            ui.postDelayed(new Runnable() {
                @Override public void run() { reihenBauen(); }
            }, 800);
        } catch (Exception e) {
            // Fallback: Start-Intent des Pakets (Leanback bevorzugt)
            Intent fb = getPackageManager().getLeanbackLaunchIntentForPackage(x.pkg);
            // If neither launch intent exists, fb is null, the call in the try throws, and the
            // hint is shown.
            if (fb == null) fb = getPackageManager().getLaunchIntentForPackage(x.pkg);
            try { startActivity(fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); daten.benutzt(x.pkg); }
            catch (Exception e2) { hinweis(t("App lässt sich nicht starten.", "App cannot be started.")); }
        }
    }

    // Kachelgröße aus der Bildschirmbreite (TV) bzw. Bildschirmhöhe (Touch).
    // doppelt: doppelte Breite für Widget-Kacheln (nur Touch)
    int[] kachelGroesse(boolean doppelt) {
        if (touch) {
            int h = getResources().getDisplayMetrics().heightPixels;
            // Kachelhöhe aus der Höhe ableiten, damit etwa drei Zeilen in den
            // sichtbaren Bereich passen; der Größenschieber skaliert (100 % = Standard).
            int basisH = (int) Math.min(dp(104), Math.max(dp(80),
                (h - dp(110)) / 3 - dp(64)));
            // appGroesse is a percentage stored per geraet; 100 keeps the base size.
            int hoehe = (int) (basisH * ep.getInt("appGroesse" + geraet, 100) / 100f);
            int breite = (int) (hoehe * 1.08f);
            int innen = breite;
            return doppelt ? new int[]{innen * 2 + dp(16), hoehe} : new int[]{innen, hoehe};
        }
        int breitePx = getResources().getDisplayMetrics().widthPixels - randX() * 2
            - dp(2 * 10);
        int gap = dp(22);
        // Divides by 4.6 so about four and a half tiles fill the width. Example at density 1:
        // (1800-88)/4.6 = 372 wide, 372/1.72/0.8 = 270 high.
        int breite = (int) ((breitePx - 4 * gap) / 4.6f * ep.getInt("appGroesse" + geraet, 100) / 100f);
        return new int[]{breite, (int) (breite / 1.72f / 0.8f)};
    }

    String reiheName(Daten.Reihe r) {
        return r.name.length() > 0 ? r.name
            : r.typ.equals("fav") ? t("Favoriten", "Favourites")
            : r.typ.equals("zuletzt") ? t("Zuletzt benutzt", "Recently used")
            : r.typ.equals("widgets") ? t("Widgets", "Widgets")
            : r.typ.equals("eingaenge") ? t("Eingänge", "Inputs")
            : r.typ.equals("alle") ? t("Alle Apps", "All apps")
            : r.typ.equals("weiter") ? t("Weiterschauen", "Continue watching")
            : r.typ.equals("kanaele") ? t("Kanäle der Apps", "App channels")
            : t("Meine Reihe", "My row");
    }

    // --- Reihen ---

    void reihenBauen() {
        // Fokus merken: Tag der fokussierten Kachel und ihre Position innerhalb der Reihe
        View f = getCurrentFocus();
        // While a menu tile is focused but not current focus, it is remembered instead.
        if (!(f instanceof Kachel) && menueKachel != null && menueKachel.isAttachedToWindow()) f = menueKachel;
        int fokusIndex = -1;
        // A requested target is used once and takes precedence over the current focus.
        if (fokusZiel != null) {
            fokusMerk = fokusZiel;
            fokusZiel = null;
        } else if (f instanceof Kachel && ((Kachel) f).getTag() != null) {
            fokusMerk = String.valueOf(((Kachel) f).getTag());
            // Tags look like "prefix|rest"; the tile's index among tiles with the same prefix lets
            // focus go to a neighbour if the tile disappears.
            int s = fokusMerk.indexOf('|');
            if (s > 0) {
                List<Kachel> gleiche = new ArrayList<>();
                kachelnMit(reihenBox, fokusMerk.substring(0, s + 1), gleiche);
                fokusIndex = gleiche.indexOf(f);
            }
        }
        reihenBox.removeAllViews();
        widgetKacheln.clear();
        // Cleared so that blockBauen can set it again by an exact tag match.
        wiederFokus = null;
        for (Daten.Reihe r : daten.reihen) {
            if (!r.sichtbar) continue;
            if (r.typ.equals("kanaele")) {
                for (Programme.Kanal k : kanaeleCache) {
                    List<Kachel> ks = new ArrayList<>();
                    Set<String> weg = ep.getStringSet("weiterWeg", new HashSet<String>());
                    for (Programme.Prog p : k.progs)
                        if (!weg.contains(progSchluessel(p))) ks.add(progKachel(p, r, "k" + k.id));
                    App ap = apps.get(k.pkg);
                    blockBauen(r, (ap != null ? name(ap) + " · " : "") + k.name, ks, 2);
                }
                continue;
            }
            if (r.typ.equals("weiter") && ep.getBoolean("weiterJeApp", true)
                && Programme.moeglich(this) && Programme.erlaubt(this)) {
                // Je App eine eigene Reihe statt einer gemischten
                Map<String, List<Kachel>> je = new LinkedHashMap<>();
                Set<String> aus = ep.getStringSet("weiterAus", new HashSet<String>());
                Set<String> weg = ep.getStringSet("weiterWeg", new HashSet<String>());
                for (Programme.Prog p : weiterCache) {
                    if (aus.contains(p.pkg) || weg.contains(progSchluessel(p))) continue;
                    List<Kachel> liste = je.get(p.pkg);
                    if (liste == null) { liste = new ArrayList<>(); je.put(p.pkg, liste); }
                    liste.add(progKachel(p, r, "w" + p.pkg));
                }
                for (Map.Entry<String, List<Kachel>> e : je.entrySet()) {
                    App ap = apps.get(e.getKey());
                    blockBauen(r, reiheName(r) + (ap != null ? " · " + name(ap) : ""), e.getValue(), 2);
                }
                continue;
            }
            List<Kachel> ks; int stil;
            if (r.typ.equals("widgets")) { ks = widgetKacheln(r); stil = 1; }
            else if (r.typ.equals("eingaenge")) { ks = eingangsKacheln(r); stil = 0; }
            else if (r.typ.equals("weiter")) { ks = weiterKacheln(r); stil = 2; }
            else {
                ks = new ArrayList<>();
                if (r.typ.equals("alle")) {
                    for (Daten.Ordner o : daten.ordner.values())
                        if (daten.ordnerFrei(o)) ks.add(ordnerKachel(o, r));
                }
                // rx_ excludes packages only in rows without their own list; ra_ caps the counted
                // entries, and 0 means no cap. Folder tiles in "alle" are added before this loop
                // and are not counted.
                Set<String> ausgelassen = ep.getStringSet("rx_" + r.id, new HashSet<String>());
                int limit = ep.getInt("ra_" + r.id, 0);
                int gezaehlt = 0;
                for (Object eintrag : eintraegeFuer(r)) {
                    if (limit > 0 && gezaehlt >= limit) break;
                    if (eintrag instanceof App && !r.eigeneListe() && ausgelassen.contains(((App) eintrag).pkg)) continue;
                    gezaehlt++;
                    if (eintrag instanceof App) ks.add(appKachel((App) eintrag, r));
                    else if (eintrag instanceof Daten.Ordner) ks.add(ordnerKachel((Daten.Ordner) eintrag, r));
                }
                if (r.eigeneListe()) ks.add(plusKachel(r));
                stil = 0;
            }
            blockBauen(r, reiheName(r), ks, stil);
        }
        // Fokus über die gemerkte Position in der Reihe wiederherstellen
        if (wiederFokus == null && fokusIndex >= 0 && fokusMerk.indexOf('|') > 0) {
            List<Kachel> gleiche = new ArrayList<>();
            kachelnMit(reihenBox, fokusMerk.substring(0, fokusMerk.indexOf('|') + 1), gleiche);
            // Exact tag matches win. Otherwise the tile before the old position is chosen, clamped
            // to the row: index 3 becomes 2, and index 0 stays 0.
            if (!gleiche.isEmpty()) wiederFokus = gleiche.get(Math.max(0, Math.min(gleiche.size() - 1, fokusIndex - 1)));
        }
        if (wiederFokus != null) {
            final Kachel ziel = wiederFokus;
            // Posted so focus is requested after layout; skipped while an overlay or menu panel is
            // open.
            ziel.post(new Runnable() { @Override public void run() {
                if (overlay == null && menuePanel == null) ziel.requestFocus();
            }});
        } else if (overlay == null && menuePanel == null) ersteKachelFokus();
    }

    static void kachelnMit(ViewGroup wurzel, String anfang, List<Kachel> ziel) {
        for (int i = 0; i < wurzel.getChildCount(); i++) {
            View c = wurzel.getChildAt(i);
            if (c instanceof Kachel) { if (c.getTag() != null && String.valueOf(c.getTag()).startsWith(anfang)) ziel.add((Kachel) c); }
            else if (c instanceof ViewGroup) kachelnMit((ViewGroup) c, anfang, ziel);
        }
    }

    Kachel wiederFokus;

    // Einträge einer Reihe (App oder Ordner)
    List<Object> eintraegeFuer(Daten.Reihe r) {
        List<Object> liste = new ArrayList<>();
        if (r.eigeneListe()) {
            for (String ref : r.apps) {
                // "ordner:" references resolve to folders; unknown folder ids and hidden or
                // uninstalled apps are dropped.
                if (ref.startsWith("ordner:")) {
                    Daten.Ordner o = daten.ordner.get(ref.substring("ordner:".length()));
                    if (o != null) liste.add(o);
                } else {
                    App a = apps.get(ref);
                    if (a != null && !daten.versteckt.contains(ref)) liste.add(a);
                }
            }
        } else {
            for (App a : appsFuer(r)) {
                // Eingeordnete Apps gehören nur in ihre Ordner, nicht zusätzlich in "alle"
                if (r.typ.equals("alle")) { Daten.Ordner o = daten.ordnerVon(a.pkg); if (o != null && daten.ordnerFrei(o)) continue; }
                liste.add(a);
            }
        }
        return liste;
    }

    void blockBauen(final Daten.Reihe r, String titel, List<Kachel> kacheln, int stil_) {
        // Empty rows produce nothing, not even a header.
        if (kacheln.isEmpty()) return;
        final int stil = stil_;

        int breitePx = getResources().getDisplayMetrics().widthPixels;
        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setClipChildren(false);
        block.setClipToPadding(false);

        LinearLayout kopf = new LinearLayout(this);
        kopf.setGravity(Gravity.CENTER_VERTICAL);
        // Indents the header to 4% of the screen width, less the existing margin, and never below
        // 0. Example: 1920 wide with randX 48 gives 76-48=28.
        int kx = touch ? 0 : Math.max(0, breitePx * 4 / 100 - randX());
        kopf.setPadding(kx + dp(touch ? 16 : 14), dp(10), dp(16), dp(2));
        TextView name = text(titel, 19, vText());
        name.setShadowLayer(dp(3), 0, dp(1), schatten());
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        kopf.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (touch) {
            TextView einst = knopf("⚙", new Runnable() {
                @Override public void run() { menue(reiheMenue(r)); }
            });
            einst.setPadding(dp(10), dp(4), dp(10), dp(4));
            kopf.addView(einst);
        }
        if (stil != 1 || touch) block.addView(kopf); // TV-Widgets bekommen ihren Namen nicht als Zusatzzeile

        int[] k = kachelGroesse(stil == 1);
        if (stil == 2) k = new int[]{(int) (k[1] * 1.6f), k[1]}; // Sendungen im Querformat
        if (!touch && stil != 1) { // Reihen-Größe gilt auch für Sendungen
            // rg_ is a per-row percentage and applies on TV only, not to widgets.
            float f = ep.getInt("rg_" + r.id, 100) / 100f;
            k = new int[]{(int) (k[0] * f), (int) (k[1] * f)};
        }
        if (touch) {
            // Touch: Kacheln in Zeilen umbrechen statt TV-Scrollreihe
            int raender = dp(12), innenBreite = breitePx - 2 * raender;
            int gapT = dp(12);
            // At least 3 columns. Example at density 1: inner width 1056, tile 112 gives
            // 1068/124=8 columns, b=(1056-84)/8=121, h=112.
            int spalten = Math.max(3, (innenBreite + gapT) / (kachelGroesse(false)[0] + gapT));
            int b = (innenBreite - (spalten - 1) * gapT) / spalten;
            int h = (int) (b / 1.08f);
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(raender, dp(8), raender, dp(8));
            box.setClipChildren(false);
            LinearLayout zeile = null;
            // Starting full forces a new line for the first tile.
            int belegt = spalten;
            for (Kachel kk : kacheln) {
                int breit = stil != 0 ? Math.min(2, spalten) : 1; // Sendungen/Widgets doppelt breit
                if (belegt + breit > spalten) {
                    zeile = new LinearLayout(this);
                    zeile.setOrientation(LinearLayout.HORIZONTAL);
                    zeile.setClipChildren(false);
                    LinearLayout.LayoutParams zp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    zp.setMargins(0, 0, 0, gapT);
                    box.addView(zeile, zp);
                    belegt = 0;
                }
                LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(
                    b * breit + (breit - 1) * gapT, h);
                kp.setMargins(belegt == 0 ? 0 : gapT, 0, 0, 0);
                zeile.addView(kk, kp);
                belegt += breit;
                // An exact tag match becomes the focus target; the last match wins.
                if (fokusMerk.length() > 0 && fokusMerk.equals(kk.getTag())) wiederFokus = kk;
            }
            block.addView(box);
        } else {
            boolean kompakt = false;
            if (stil == 1) {
                // Widgets passen komplett ins Bild: maximal 4, Breite skaliert mit
                while (kacheln.size() > 4) kacheln.remove(kacheln.size() - 1);
                int kgap = dp(12);
                int anr = (int) (kachelGroesse(false)[0] * 0.08f);
                int frei = breitePx - randX() * 2 - (kgap + anr + kx) * 2 - dp(4);
                // Counts at least 2 widgets, so a single widget takes about half the width.
                int n = Math.max(2, kacheln.size());
                int w = (int) ((breitePx - randX() * 2 - (kgap + kx) * 2 - (n - 1) * dp(22)) / (n + 0.16f));
                float f = ep.getInt("widgetGroesse" + geraet, 100) / 100f;
                // Width is never scaled above the fitted width; height follows the setting freely.
                k = new int[]{(int) (w * Math.min(1f, f)), (int) (k[1] * 0.95f * f)};
                kompakt = true;
            }
            int pad = dp(12);
            // Luft ueber einem nach oben ragenden Fokusrahmen
            int innen = pad + (int) (k[1] * 0.08f);
            int kgap = dp(12);
            // Undoes the widget scale to get the unscaled width; the 0.01 floor avoids dividing by
            // zero. Example: width 400 at 50% gives 800*0.08=64.
            int anr = (int) ((kompakt ? k[0] / Math.min(1f, Math.max(0.01f, ep.getInt("widgetGroesse" + geraet, 100) / 100f))
                : Math.max(k[0], kachelGroesse(false)[0])) * 0.08f);
            int luft = kgap + anr + kx;
            int gap = kompakt ? dp(22) : dp(22);
            RandHScroll scroll = new RandHScroll(this, luft); // Ziel-Kachel nicht genau am Rand
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.setClipChildren(false);
            scroll.setClipToPadding(false);
            LinearLayout zeile = new LinearLayout(this);
            zeile.setOrientation(LinearLayout.HORIZONTAL);
            zeile.setClipChildren(false);
            // The extra 40 dp at the right end is left out for widget rows.
            zeile.setPadding(luft, innen, luft + (kompakt ? 0 : dp(40)), innen);
            for (Kachel kk : kacheln) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(k[0], k[1]);
                lp.setMargins(0, 0, gap, 0);
                zeile.addView(kk, lp);
                if (fokusMerk.length() > 0 && fokusMerk.equals(kk.getTag())) wiederFokus = kk;
            }
            scroll.addView(zeile);
            block.addView(scroll);
        }
        reihenBox.addView(block);
        nichtKappen(block);
    }

}
