package de.velvitia.launcher;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Haupt extends Activity {

    // ===============================================================
    //   Modell
    // ===============================================================
    static final class App {
        String pkg;
        String komp;
        String name;
        Intent start;
        Drawable sym;
        Drawable banner;
        long installiert;
    }

    interface Auswahl {
        void gewaehlt(int p0);
    }

    static final String VERSION = "0.3.3";

    final Map<String, App> apps = new LinkedHashMap<>();
    final Handler ui = new Handler(Looper.getMainLooper());

    Daten daten;
    Design d;
    SharedPreferences ep;
    FrameLayout wurzel;
    // Overlays
    View overlay;
    FrameLayout menuePanel;
    View randAnsicht;
    SchonerAnsicht vorschau;
    View kopfZeile;                       // obere Leiste, für ↑ von der Reihe aus
    Kachel wiederFokus;                   // Kachel, die nach dem Neubau der Reihen den Fokus bekommt
    Kachel verschieben;                 // Kachel im Verschiebe-Modus
    Daten.Reihe verschiebenReihe;         // deren Reihe
    boolean touch;                      // Touch-Modus, ohne Fernbedienung
    Kachel menueKachel;                 // Kachel, zu der das App-Menü offen ist
    String fokusMerk = "";
    View sucheKnopf;
    ImageView hgApp;
    ScrollView reihenScroll;
    LinearLayout reihenBox;
    LinearLayout seite;
    boolean seiteOffen;
    long linksZeit;
    View linksVon;                        // Hinweis links: nur die zweite Taste öffnet
    TextView linksPille;

    // ===============================================================
    //   Video-Wahl über MediaStore
    // ===============================================================
    void videoWahl() {
        // API 33 and above uses the media-specific video permission; older versions use external
        // storage read.
        String recht = Build.VERSION.SDK_INT >= 33
                ? "android.permission.READ_MEDIA_VIDEO" : android.Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(recht) != PackageManager.PERMISSION_GRANTED) {
            // Returns without listing. Once permission is granted, the method has to be called
            // again.
            try { requestPermissions(new String[]{recht}, 10); } catch (Exception ignored) {}
            return;
        }
        final List<String> uris = new ArrayList<>();
        final List<String> namen = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                            MediaStore.Video.Media.DURATION},
                    null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
            // Capped at 300 entries, newest first because of the DATE_ADDED DESC order.
            while (cursor != null && cursor.moveToNext() && uris.size() < 300) {
                uris.add(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(0)).toString());
                // A missing duration counts as 0 and adds no time suffix.
                long dauer = cursor.isNull(2) ? 0 : cursor.getLong(2);
                // The prefix is two UTF-16 chars plus a space, 3 chars in all, which is why the
                // chosen name is stored with substring(3) below. Changing the prefix means
                // changing that offset too.
                namen.add("\uD83C\uDFAC " + cursor.getString(1)
                        + (dauer > 0 ? "  (" + dauerText(dauer, false) + ")" : ""));
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        if (uris.isEmpty()) {
            meldung(t("Keine Videos gefunden", "No videos found"),
                    t("Kopiere ein Video auf das Gerät (zum Beispiel mit dem GLX Explorer in den Ordner Movies) und wähle es dann hier.",
                    "Copy a video to the device (e.g. with GLX Explorer into the Movies folder), then choose it here."));
        } else {
            auswahl(t("Video für den Bildschirmschoner", "Video for the screensaver"), namen,
                    uris.indexOf(ep.getString("schonerVideo", "")), new Auswahl() {
                public void gewaehlt(int i) {
                    ep.edit().putString("schonerVideo", uris.get(i))
                            .putString("schonerVideoName", namen.get(i).substring(3))
                            .putString("schonerArt", "video").apply();
                }
            });
        }
    }

    void schonerAusOrdner() {}

    // Blendet den App-Hintergrund aus
    void hgFolgt(App a) {
        // Fades out only when the image is visible at all.
        if (hgApp.getAlpha() > 0) hgApp.animate().alpha(0).setDuration(300).start();
    }

    // ===============================================================
    //   Tasten
    // ===============================================================
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // The edge view takes every key before any other mode. Keep this check first.
        if (randAnsicht != null) return randTaste(ev);
        // Vorschau: jede losgelassene Taste beendet sie, alle Tasten werden verschluckt
        if (vorschau != null) {
            // Only the release ends the preview. The press is swallowed too, so it never reaches
            // the views below.
            if (ev.getAction() == KeyEvent.ACTION_UP) vorschauEnde();
            return true;
        }

        // Beim Verschieben: ◀ ▶ schieben, OK oder Zurück setzt fest, ▲ ▼ wechseln die Reihe
        if (verschieben != null && ev.getAction() == KeyEvent.ACTION_DOWN) {
            int k = ev.getKeyCode();
            if (k == KeyEvent.KEYCODE_DPAD_RIGHT || k == KeyEvent.KEYCODE_DPAD_LEFT) {
                verschiebenSchritt(k == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER || k == KeyEvent.KEYCODE_BACK) {
                verschiebenEnde();
                return true;
            }
            if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN) {
                verschiebenInReihe(k == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                return true;
            }
        }
        // Beim Verschieben wird das Loslassen einer Taste verschluckt
        if (verschieben != null && ev.getAction() == KeyEvent.ACTION_UP) {
            return true;
        }
        // Menü offen: liegt der Fokus außerhalb, wird das Menü neu gebaut
        if (ev.getAction() == KeyEvent.ACTION_DOWN && menuePanel != null) {
            View f = getCurrentFocus();
            if (f != null && istIn(f, menuePanel)) return super.dispatchKeyEvent(ev);
            menueNeu();
            return true;
        }
        // Overlay offen: Richtungs- und OK-Tasten holen den Fokus ins Overlay
        if (ev.getAction() == KeyEvent.ACTION_DOWN && overlay != null && menuePanel == null) {
            int k = ev.getKeyCode();
            boolean richtung = k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
                    || k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT
                    || k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER;
            View f = getCurrentFocus();
            // Consumed even if the overlay has no focusable view, so focus never moves behind the
            // overlay.
            if (richtung && (f == null || !istIn(f, overlay))) {
                View ersterKnopf = ersterFokus(overlay);
                if (ersterKnopf != null) ersterKnopf.requestFocus();
                return true;
            }
        }
        // Ohne Overlay und Menü
        if (ev.getAction() == KeyEvent.ACTION_DOWN && overlay == null && menuePanel == null) {
            View f = getCurrentFocus();
            int k = ev.getKeyCode();
            // If the activity reports no focus, the decor view's focused child is used instead.
            if (f == null && getWindow() != null) f = getWindow().getDecorView().findFocus();
            // Nach oben zur Suche, wenn darüber nichts außer der Kopfzeile liegt
            if (k == KeyEvent.KEYCODE_DPAD_UP && f != null && sucheKnopf != null && kopfZeile != null
                    && sucheKnopf.isAttachedToWindow() && !istIn(f, kopfZeile)) {
                View woe;
                // Innerhalb der Reihen zuerst nur dort suchen
                if (reihenBox != null && istIn(f, reihenBox)) {
                    woe = FocusFinder.getInstance().findNextFocus(reihenBox, f, View.FOCUS_UP);
                } else {
                    woe = FocusFinder.getInstance().findNextFocus(wurzel, f, View.FOCUS_UP);
                }
                boolean obenRohrFrei = woe == null || istIn(woe, kopfZeile);
                // Inside the rows, both the row-only search and the search over the whole window
                // must find nothing or only the header before ▲ jumps to search. Otherwise a view
                // between the rows and the header would be skipped.
                if (obenRohrFrei && (reihenBox == null || !istIn(f, reihenBox)
                        || FocusFinder.getInstance().findNextFocus(wurzel, f, View.FOCUS_UP) == null
                        || istIn(FocusFinder.getInstance().findNextFocus(wurzel, f, View.FOCUS_UP), kopfZeile))) {
                    sucheKnopf.requestFocus();
                    return true;
                }
            }
            // Links an der Reihe: erst nur hinweisen, erst die zweite Taste öffnet
            if (k == KeyEvent.KEYCODE_DPAD_LEFT && !seiteOffen
                    && f instanceof Kachel && f.getParent() instanceof ViewGroup
                    && ((ViewGroup) f.getParent()).indexOfChild(f) == 0
                    && f.getParent().getParent() instanceof HorizontalScrollView) {
                // The second ◀ must come on the same first tile within 4000 ms, the same span
                // after which the pill removes itself. A ◀ on another first tile, or a later one,
                // only shows the hint again.
                if (linksVon == f && System.currentTimeMillis() - linksZeit < 4000) {
                    linksHinweisWeg();
                    linksVon = null;
                    seiteOeffnen(reiheVon(f), (Kachel) f);
                } else {
                    linksVon = f;
                    linksZeit = System.currentTimeMillis();
                    linksHinweis(f);
                }
                return true;
            } else if (k != KeyEvent.KEYCODE_DPAD_LEFT && linksVon != null) {
                linksVon = null;
                linksHinweisWeg();
            }
            // Seite offen: ▲ ▼ wandern durch die Einträge der Seite
            if (seiteOffen && (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
                    || k == KeyEvent.KEYCODE_DPAD_LEFT)) {
                if (k == KeyEvent.KEYCODE_DPAD_LEFT) return true;   // ◀ bleibt ohne Wirkung
                int pos = -1;
                for (int i = 0; i < seite.getChildCount(); i++) if (f != null && istIn(f, seite.getChildAt(i))) pos = i;
                int n = k == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
                // Without a focused entry, ▼ starts at the first entry and ▲ at the last. Entries
                // that cannot take focus or are not visible are skipped.
                if (pos < 0) pos = n > 0 ? 0 : seite.getChildCount() - 1; else pos += n;
                for (int i = pos; i >= 0 && i < seite.getChildCount(); i += n) {
                    final View z = seite.getChildAt(i);
                    if (z.isFocusable() && z.getVisibility() == View.VISIBLE) {
                        z.requestFocus();
                        // The side list must sit directly in a ScrollView. Scrolling keeps a 12 dp
                        // margin above and below the focused entry.
                        final android.widget.ScrollView sv = (android.widget.ScrollView) seite.getParent();
                        sv.post(new Runnable() { public void run() {
                            int top = z.getTop() - dp(12);
                            int bot = z.getBottom() + dp(12);
                            if (bot > sv.getScrollY() + sv.getHeight()) sv.smoothScrollTo(0, bot - sv.getHeight());
                            else if (top < sv.getScrollY()) sv.smoothScrollTo(0, Math.max(0, top));
                        } });
                        break;
                    }
                }
                // Consumed even at either end, so focus never leaves the side.
                return true;
            }
            // Rechts schließt die offene Seite
            if (k == KeyEvent.KEYCODE_DPAD_RIGHT && seiteOffen) { seiteSchliessen(true); return true; }
            // Rechts am letzten Kind einer horizontalen Reihe: Taste verschlucken
            if (k == KeyEvent.KEYCODE_DPAD_RIGHT && !seiteOffen
                    && f instanceof Kachel && f.getParent() instanceof ViewGroup
                    && ((ViewGroup) f.getParent()).indexOfChild(f)
                            == ((ViewGroup) f.getParent()).getChildCount() - 1
                    && f.getParent().getParent() instanceof HorizontalScrollView) {
                return true;
            }
            // Menü-Taste der Fernbedienung: Kontextmenü der Kachel oder Seite öffnen
            if (k == KeyEvent.KEYCODE_MENU) {
                // Long-clickable tiles get their menu. Otherwise the side opens, or with the side
                // already open the key goes on to the system.
                if (f instanceof Kachel && f.isLongClickable()) { f.performLongClick(); return true; }
                if (!seiteOffen) {
                    seiteOeffnen(f instanceof Kachel ? reiheVon(f) : null, f instanceof Kachel ? (Kachel) f : null);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(ev);
    }

    // Schaltet das Beschneiden der Kinder im ganzen Baum ab
    static void nichtKappen(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            g.setClipChildren(true);
            g.setClipChildren(false);
            g.setClipToPadding(false);
            // Applies to the whole subtree.
            for (int i = 0; i < g.getChildCount(); i++) nichtKappen(g.getChildAt(i));
        }
    }

    // Kleine Hinweis-Pille über der Kachel
    void linksHinweis(View kachel) {
        linksHinweisWeg();
        TextView t = text("☰  " + t("Menü: nochmal ◀", "Menu: ◀ again"), 16, 0xFFFFFFFF);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable rahmen = new GradientDrawable();
        rahmen.setCornerRadius(dp(20));
        // Keeps the accent's RGB with alpha 0xE6, so the pill is about 90 % opaque in any accent
        // colour.
        rahmen.setColor(0xE6000000 | (d.akzent & 0xFFFFFF));
        rahmen.setStroke(dp(1), 0xCCFFFFFF);
        t.setBackground(rahmen);
        t.setElevation(dp(12));
        int[] ka = new int[2], wa = new int[2];
        kachel.getLocationInWindow(ka);
        wurzel.getLocationInWindow(wa);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Tile position relative to wurzel, 46 dp above the tile, clamped to the screen margins.
        lp.leftMargin = Math.max(randX(), ka[0] - wa[0]);
        lp.topMargin = Math.max(randY(), ka[1] - wa[1] - dp(46));
        wurzel.addView(t, lp);
        t.setAlpha(0f);
        t.animate().alpha(1f).setDuration(150).start();
        linksPille = t;
        ui.postDelayed(new Runnable() { public void run() { linksHinweisWeg(); } }, 4000);
    }

    /**
     * Does nothing if no pill is shown, so it is safe to call repeatedly.
     */
    void linksHinweisWeg() {
        if (linksPille != null) { wurzel.removeView(linksPille); linksPille = null; }
    }

    // Kachel in die nächste oder vorige sichtbare eigene Reihe verschieben, an gleicher Stelle
    void verschiebenInReihe(int richtung) {
        if (verschieben == null || verschiebenReihe == null) return;
        String id = schluessel(verschieben);
        Daten.Reihe von = verschiebenReihe;
        // Only own-list rows can give or take tiles, and the tile needs a key.
        if (id.length() == 0 || !von.eigeneListe()) {
            hinweis(t("Hier nur nach links oder rechts.", "Only left or right here."));
            return;
        }
        int i = daten.reihen.indexOf(von) + richtung;
        Daten.Reihe ziel = null;
        while (i >= 0 && i < daten.reihen.size()) {
            Daten.Reihe r = daten.reihen.get(i);
            // Hidden rows and rows without an own list are skipped.
            if (r.sichtbar && r.eigeneListe()) { ziel = r; break; }
            i += richtung;
        }
        if (ziel == null) {
            hinweis(richtung < 0 ? t("Darüber ist keine eigene Reihe.", "No own row above.")
                    : t("Darunter ist keine eigene Reihe.", "No own row below."));
            return;
        }
        if (ziel.apps.contains(id)) {
            hinweis(t("Ist in der Reihe schon vorhanden.", "Already in that row."));
            return;
        }
        int pos = von.apps.indexOf(id);
        von.apps.remove(id);
        // Keeps the same index where possible and clamps it to the target length. For example,
        // position 5 into a row of 3 is inserted at 3, the end.
        ziel.apps.add(Math.max(0, Math.min(pos, ziel.apps.size())), id);
        daten.speichern();
        // Marking is cleared before the rebuild because the old tile view is replaced.
        verschieben.markiert = false;
        verschieben = null;
        // Saved as "rowId|appId" before rebuilding. If the rebuild sets wiederFokus, moving
        // continues with that tile in the target row.
        fokusMerk = ziel.id + "|" + id;
        reihenBauen();
        if (wiederFokus != null) {
            verschieben = wiederFokus;
            verschiebenReihe = ziel;
            verschieben.markiert = true;
            verschieben.invalidate();
        }
    }

    // Zurück: Menü, Overlay oder Seite schließen, sonst an den Anfang
    @Override
    public void onBackPressed() {
        // Order: menu, then overlay, then side; only with none of these open does Back return to
        // the top of the rows.
        if (menuePanel != null) {
            menueZurueck();
        } else if (overlay != null) {
            overlaySchliessen();
        } else if (seiteOffen) {
            seiteSchliessen(true);
        } else {
            reihenScroll.smoothScrollTo(0, 0);
            ersteKachelFokus();
        }
    }

    // Kontextmenü einer App-Kachel
    void appMenue(final App a, final Daten.Reihe r, final Kachel k) {
        menueKachel = k;
        // The "fav" row must exist here; it is used without a null check.
        final Daten.Reihe fav = daten.finde("fav");
        final boolean istFav = fav.apps.contains(a.pkg);
        List<String> list = new ArrayList<>();
        // list and aktion are parallel: each label is added together with its action, so the index
        // from auswahl selects the matching Runnable. Add or remove entries only in pairs.
        final List<Runnable> aktion = new ArrayList<>();
        list.add("\u25b6 " + t("Öffnen", "Open"));
        aktion.add(new Runnable() { public void run() { starten(a, false); } });
        list.add("\u2b50 " + (istFav ? t("Aus Favoriten entfernen", "Remove from favourites")
                : t("Zu Favoriten", "Add to favourites")));
        aktion.add(new Runnable() { public void run() {
            if (istFav) fav.apps.remove(a.pkg); else fav.apps.add(a.pkg);
            daten.speichern();
            reihenBauen();
        } });
        list.add("\u2795 " + t("Zu einer Reihe hinzufügen", "Add to a row"));
        aktion.add(new Runnable() { public void run() { zuReiheHinzufuegen(a); } });
        if (r.eigeneListe() || r.typ.equals("alle")) {
            list.add("\u2194 " + t("Verschieben", "Move"));
            aktion.add(new Runnable() { public void run() {
                // "Alle Apps": aktuelle Reihenfolge als eigene Sortierung übernehmen
                if (r.typ.equals("alle")) {
                    List<String> reihenfolge = new ArrayList<>();
                    for (Object o : eintraegeFuer(r)) {
                        if (o instanceof App) reihenfolge.add(((App) o).pkg);
                    }
                    r.apps.clear();
                    r.apps.addAll(reihenfolge);
                    ep.edit().putInt("sortierung", 2).apply();
                    daten.speichern();
                }
                if (touch) verschiebenTouch(a.pkg, name(a), r);
                else verschiebenStart(k, r);
            } });
        }
        if (r.eigeneListe()) {
            list.add("\u2716 " + t("Aus dieser Reihe entfernen", "Remove from this row"));
            aktion.add(new Runnable() { public void run() {
                r.apps.remove(a.pkg);
                daten.speichern();
                reihenBauen();
            } });
        }
        list.add("\ud83d\udcc2 " + t("In Ordner legen", "Put in folder"));
        aktion.add(new Runnable() { public void run() { inOrdnerLegen(a, r); } });
        list.add("\u270f " + t("Umbenennen", "Rename"));
        aktion.add(new Runnable() { public void run() { umbenennen(a); } });
        list.add("\ud83d\ude48 " + t("Verstecken", "Hide"));
        aktion.add(new Runnable() { public void run() {
            daten.versteckt.add(a.pkg);
            daten.speichern();
            reihenBauen();
            hinweis(t("Versteckt. Zurückholen: Alle Apps > Versteckte Apps.",
                    "Hidden. Restore: All apps > Hidden apps."));
        } });
        // Lock state as it was when the menu was built; the toggle uses this value.
        final boolean gesperrt = daten.gesperrt.contains(a.pkg);
        list.add("\ud83d\udd12 " + (gesperrt ? t("Kindersperre aufheben", "Remove parental lock")
                : t("Mit PIN sperren", "Lock with PIN")));
        aktion.add(new Runnable() { public void run() {
            // Ohne PIN erst eine setzen, sonst die PIN abfragen
            if (ep.getString("pin", "").length() == 0) {
                pinSetzen(new Runnable() { public void run() {
                    daten.gesperrt.add(a.pkg);
                    daten.speichern();
                    reihenBauen();
                } });
            } else {
                pinFragen(new Runnable() { public void run() {
                    if (gesperrt) daten.gesperrt.remove(a.pkg); else daten.gesperrt.add(a.pkg);
                    daten.speichern();
                    reihenBauen();
                } });
            }
        } });
        list.add("\u2139 " + t("App-Info", "App info"));
        aktion.add(new Runnable() { public void run() {
            try {
                startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + a.pkg)));
            } catch (Exception ignored) {}
        } });
        list.add("\ud83d\uddd1 " + t("Deinstallieren", "Uninstall"));
        aktion.add(new Runnable() { public void run() {
            try {
                startActivity(new Intent("android.intent.action.DELETE", Uri.parse("package:" + a.pkg)));
            } catch (Exception ignored) {}
            // Reloads the apps after 4 s whatever the user chose, since no result comes back from
            // the uninstall screen.
            ui.postDelayed(new Runnable() { public void run() { appsLaden(); } }, 4000);
        } });
        auswahl(name(a), list, -1, new Auswahl() {
            public void gewaehlt(int i) {
                aktion.get(i).run();
            }
        });
    }

    // Touch-Verschieben: Liste aufklappen, eine Zeile wählt das Ziel.
    void verschiebenTouch(final String id, final String name, final Daten.Reihe reihe) {
        // Edits the row's own list directly; there is no copy.
        final List<String> l = reihe.apps;
        List<String> zeilen = new ArrayList<>();
        zeilen.add("◀ " + t("Nach links", "Left"));
        zeilen.add("▶ " + t("Nach rechts", "Right"));
        zeilen.add("⏮ " + t("Ganz an den Anfang", "To the start"));
        zeilen.add("⏭ " + t("Ganz ans Ende", "To the end"));
        zeilen.add("✔ " + t("Fertig", "Done"));
        auswahl(t("Verschieben: ", "Move: ") + name, zeilen, -1, new Auswahl() {
            public void gewaehlt(int w) {
                int pos = l.indexOf(id);
                // w follows the order of zeilen: 0 left, 1 right, 2 start, 3 end, 4 done. If the
                // app is no longer in the row, the dialog simply closes.
                if (pos < 0 || w == 4) return;
                // After removing, the list is one shorter. For example, [A,B,C] with B to the
                // right: pos 1 leaves [A,C], target min(2,2)=2 gives [A,C,B]. ◀ at index 0 stays
                // at 0.
                l.remove(pos);
                int ziel = pos;
                if (w == 0) ziel = Math.max(0, pos - 1);
                else if (w == 1) ziel = Math.min(l.size(), pos + 1);
                else if (w == 2) ziel = 0;
                else ziel = l.size();
                l.add(ziel, id);
                daten.speichern();
                reihenBauen();
                // Auswahl erneut zeigen
                verschiebenTouch(id, name, reihe);
            }
        });
    }

    void verschiebenStart(final Kachel k, Daten.Reihe reihe) {
        verschieben = k;
        verschiebenReihe = reihe;
        k.markiert = true;
        k.invalidate();
        k.requestFocus();
        // Focus is set again after 200 ms, but only if this same tile is still being moved and
        // still attached.
        ui.postDelayed(new Runnable() { public void run() {
            // Fokus nach kurzer Zeit noch einmal setzen
            if (verschieben == k && k.isAttachedToWindow()) k.requestFocus();
        } }, 200);
        // ▲ ▼ are offered only in own-list rows, matching the rule in verschiebenInReihe.
        hinweis(reihe.eigeneListe()
                ? t("Mit ◀ ▶ ▲ ▼ verschieben, OK setzt fest.", "Move with ◀ ▶ ▲ ▼, OK to place.")
                : t("Mit ◀ ▶ verschieben, OK setzt fest.", "Move with ◀ ▶, OK to place."));
    }

}
