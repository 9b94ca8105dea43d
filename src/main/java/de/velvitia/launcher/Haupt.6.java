package de.velvitia.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Haupt extends Activity {

    static final class App {
        String name, pkg, komp; Drawable sym, banner;
        long installiert;
        Intent start;
    }

    Design d;
    Daten daten;
    SharedPreferences ep;
    View overlay;
    LinearLayout reihenBox;
    boolean touch;
    Daten.Reihe zugReihe;
    Kachel zugVon;
    ImageView zugBild;
    final Handler ui = new Handler(Looper.getMainLooper());

    FrameLayout wurzel;
    final Map<String, App> apps = new LinkedHashMap<>();
    final List<Kachel> widgetKacheln = new ArrayList<>();

    interface Eingabe { void fertig(String text); }
    interface Auswahl { void gewaehlt(int i); }

    /* ---- Ordner zurück in Einzelkacheln auflösen ---- */
    void ordnerAufloesen(final Daten.Ordner or) {
        String ref = "ordner:" + or.id;
        for (Daten.Reihe r : daten.reihen) {
            int i = r.apps.indexOf(ref);
            // The folder's apps are inserted where the folder tile stood, and i++ keeps their
            // folder order. Apps the row already shows are skipped, so no app appears twice in a
            // row.
            if (i < 0) continue; r.apps.remove(i);
            for (String pk : or.apps) if (!r.apps.contains(pk)) r.apps.add(i++, pk);
        }
        daten.ordner.remove(or.id); daten.speichern();
        // If the page of the folder being dissolved is open, it is closed, because its folder no
        // longer exists.
        if (overlay != null && "seite:ordner".equals(overlay.getTag())) overlaySchliessen();
        reihenBauen();
    }

    /** In der Ordnerseite gehalten: Öffnen, aus dem Ordner nehmen, umbenennen, verstecken. */
    void appImOrdnerMenue(final App a, final Daten.Ordner or) {
        final List<String> lab = new ArrayList<>();
        final List<Runnable> aktion = new ArrayList<>();
        lab.add("▶ " + t("Öffnen", "Open"));
        aktion.add(new Runnable() { public void run() { overlaySchliessen(); starten(a, false); } });
        lab.add("📤 " + t("Aus dem Ordner nehmen", "Take out of folder"));
        aktion.add(new Runnable() { public void run() { ausOrdner(a.pkg, or); } });
        lab.add("✏ " + t("Umbenennen", "Rename"));
        aktion.add(new Runnable() { public void run() { umbenennen(a); } });
        lab.add("🙈 " + t("Verstecken", "Hide"));
        aktion.add(new Runnable() { public void run() { daten.versteckt.add(a.pkg);
            daten.speichern(); reihenBauen(); ordnerOeffnen(or); } });
        auswahl(name(a), lab, -1, new Auswahl() { public void gewaehlt(int i) { aktion.get(i).run(); } });
    }

    /** Aus dem Ordner nehmen und in jeder Reihe direkt hinter den Ordner stellen. */
    void ausOrdner(String pkg, Daten.Ordner or) {
        or.apps.remove(pkg);
        String ref = "ordner:" + or.id;
        for (Daten.Reihe r : daten.reihen) { int i = r.apps.indexOf(ref);
            // The app goes directly after the folder in every row that shows the folder, and only
            // if that row does not already hold it.
            if (i >= 0 && !r.apps.contains(pkg)) r.apps.add(i + 1, pkg); }
        // A folder left with one app or none is dissolved, so its last app returns to the rows by
        // itself.
        if (or.apps.size() <= 1) ordnerAufloesen(or);
        else { daten.speichern(); reihenBauen(); ordnerOeffnen(or); }
    }

    /** App in einen (vorhandenen oder neuen) Ordner legen. */
    void inOrdnerLegen(final App a, final Daten.Reihe r) {
        final List<Daten.Ordner> ordnerListe = new ArrayList<>(daten.ordner.values());
        final List<String> lab = new ArrayList<>();
        for (Daten.Ordner o : ordnerListe)
            lab.add("📂 " + (o.name.length() > 0 ? o.name : t("Ordner", "Folder")));
        lab.add("➕ " + t("Neuer Ordner", "New folder"));
        auswahl(t("In welchen Ordner?", "Which folder?"), lab, -1, new Auswahl() { public void gewaehlt(int i) {
            if (i < ordnerListe.size()) inOrdner(a.pkg, ordnerListe.get(i), r);
            else ordnerNeu(a.pkg, null, r); }});
    }

    /** App in einen bestehenden Ordner legen; ein dadurch fast leerer alter Ordner wird aufgelöst. */
    void inOrdner(String pkg, Daten.Ordner or, Daten.Reihe r) {
        Daten.Ordner altor = daten.ordnerVon(pkg);
        // The app is first taken out of its previous folder, so it belongs to one folder at most.
        if (altor != null && altor != or) altor.apps.remove(pkg);
        if (!or.apps.contains(pkg)) or.apps.add(pkg);
        // Only rows with their own list hold loose entries to remove.
        if (r != null && r.eigeneListe()) r.apps.remove(pkg);
        // The old folder is dissolved after the move, so the moved app is no longer in it when its
        // rest goes back into the rows.
        if (altor != null && altor != or && altor.apps.size() <= 1) ordnerAufloesen(altor);
        daten.speichern(); reihenBauen();
    }

    /** Neuer Ordner aus einer oder zwei Apps – der Name wird erfragt. */
    void ordnerNeu(final String a, final String b, final Daten.Reihe r) {
        // A blank or whitespace-only name falls back to the default folder name.
        eingabe(t("Name des neuen Ordners", "Name of the new folder"), "", false, new Eingabe() {
            public void fertig(String txt) {
                Daten.Ordner o = new Daten.Ordner("o" + System.currentTimeMillis());
                o.name = txt.trim().length() > 0 ? txt.trim() : t("Ordner", "Folder");
                Daten.Ordner altA = daten.ordnerVon(a); if (altA != null) altA.apps.remove(a);
                if (b != null) {
                    Daten.Ordner altB = daten.ordnerVon(b); if (altB != null) altB.apps.remove(b);
                    // The target app b is added before the dragged app a, so it comes first in the
                    // new folder.
                    o.apps.add(b);
                }
                o.apps.add(a);
                daten.ordner.put(o.id, o);
                if (r != null && r.eigeneListe()) {
                    // The index is taken before the removals and clamped afterwards. For example,
                    // in [x,a,y,b] b is at 3; after removing a and b the row is [x,y], and
                    // min(3,2)=2 puts the folder where b was.
                    String zIdx = b != null ? b : a; int i = r.apps.indexOf(zIdx);
                    r.apps.remove(a); if (b != null) r.apps.remove(b);
                    r.apps.add(i < 0 ? r.apps.size() : Math.min(i, r.apps.size()), "ordner:" + o.id);
                }
                daten.speichern(); reihenBauen();
            }});
    }

    /* ---- Kachel-Ziehen: lange halten, verschieben, loslassen. ---- */
    void ziehenEinrichten(final Kachel k, final Daten.Reihe r) {
        // These are one-element arrays because the anonymous listener and Runnable need state they
        // can change.
        final float[] d0 = new float[2]; final boolean[] ziehtAktiv = new boolean[1]; final boolean[] lang = new boolean[1];
        final Runnable halten = new Runnable() { public void run() {
            lang[0] = true; if (k.getParent() != null) k.getParent().requestDisallowInterceptTouchEvent(true);
            k.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS); k.setPressed(false); }};
        k.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: d0[0]=e.getRawX(); d0[1]=e.getRawY(); lang[0]=false; ziehtAktiv[0]=false;
                        // Returning true on ACTION_DOWN is needed to receive the later MOVE and UP
                        // events. The hold timer fires after the system long-press timeout.
                        k.setPressed(true); ui.postDelayed(halten, ViewConfiguration.getLongPressTimeout()); return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dx=e.getRawX()-d0[0], dy=e.getRawY()-d0[1];
                        boolean bewegt = Math.abs(dx) > dp(10) || Math.abs(dy) > dp(10);
                        // Moving more than 10dp before the hold fires counts as scrolling. The
                        // hold is cancelled and the parent may intercept the gesture again.
                        if (!lang[0] && bewegt) { ui.removeCallbacks(halten); k.setPressed(false); v.getParent().requestDisallowInterceptTouchEvent(false); return false; }
                        // After a hold, the first movement past 10dp starts the drag, and only
                        // once per gesture.
                        if (lang[0] && bewegt && !ziehtAktiv[0]) { ziehtAktiv[0]=true; v.getParent().requestDisallowInterceptTouchEvent(true); zugStart(k, r); }
                        if (ziehtAktiv[0]) zugBewegen(e.getRawX(), e.getRawY());
                        return true; }
                    case MotionEvent.ACTION_UP:
                        ui.removeCallbacks(halten); k.setPressed(false);
                        if (ziehtAktiv[0]) zugEnde(e.getRawX(), e.getRawY());
                        else if (lang[0]) k.performLongClick(); else k.performClick();
                        return true;
                    case MotionEvent.ACTION_CANCEL: ui.removeCallbacks(halten); k.setPressed(false); if (ziehtAktiv[0]) zugAbbruch(); return true;
                }
                return false; }});
    }

    /** Zieh-Geist am Hauptbildschirm erzeugen. */
    void zugStart(Kachel k, Daten.Reihe r) {
        zugVon = k; zugReihe = r;
        // The size is at least 1, because Bitmap.createBitmap rejects a zero width or height
        // before the tile is laid out.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1,k.getWidth()), Math.max(1,k.getHeight()), Bitmap.Config.ARGB_8888);
        k.draw(new Canvas(bmp));
        zugBild = new ImageView(this); zugBild.setImageBitmap(bmp); zugBild.setAlpha(0.85f); zugBild.setScaleX(1.1f); zugBild.setScaleY(1.1f); zugBild.setElevation(dp(24));
        wurzel.addView(zugBild, new FrameLayout.LayoutParams(k.getWidth(), k.getHeight()));
        k.setAlpha(0.3f);
    }
    void zugBewegen(float rx, float ry) {
        if (zugBild == null) return;
        int[] o = new int[2]; wurzel.getLocationOnScreen(o);
        // Raw screen coordinates are turned into coordinates inside wurzel, and the ghost is
        // centred under the finger.
        zugBild.setTranslationX(rx - o[0] - zugBild.getWidth()/2f); zugBild.setTranslationY(ry - o[1] - zugBild.getHeight()/2f);
        /* Kachel unter dem Finger hervorheben, die gezogene selbst nicht */
        Kachel ziel = kachelUnter(reihenBox, (int) rx, (int) ry);
        markierenNur(reihenBox, ziel == zugVon ? null : ziel);
    }
    void markierenNur(ViewGroup wz, Kachel ziel) { for (int i = 0; i < wz.getChildCount(); i++) { View q = wz.getChildAt(i);
        if (q instanceof Kachel) { Kachel kk = (Kachel) q; boolean an = kk == ziel; if (kk.markiert != an) { kk.markiert = an; kk.invalidate(); } }
        else if (q instanceof ViewGroup) markierenNur((ViewGroup) q, ziel); } }
    Kachel kachelUnter(ViewGroup wz, int rx, int ry) {
        for (int i = 0; i < wz.getChildCount(); i++) { View q = wz.getChildAt(i);
            // Only the visible part of a tile counts. The first tile found in depth-first order
            // wins.
            if (q instanceof Kachel) { Rect r2 = new Rect(); if (q.getGlobalVisibleRect(r2) && r2.contains(rx, ry)) return (Kachel) q; }
            else if (q instanceof ViewGroup) { Kachel t = kachelUnter((ViewGroup) q, rx, ry); if (t != null) return t; }
        }
        return null;
    }
    void zugAbbruch() { if (zugBild != null) wurzel.removeView(zugBild); zugBild = null; if (zugVon != null) zugVon.setAlpha(1f); markierenNur(reihenBox, null); zugVon = null; }

    void zugEnde(float rx, float ry) {
        // Source and row are copied first, because zugAbbruch clears zugVon.
        Kachel quelle = zugVon; Daten.Reihe qReihe = zugReihe;
        Kachel ziel = kachelUnter(reihenBox, (int) rx, (int) ry);
        // The ghost and highlights are removed before any early return, so a drop on nothing still
        // cleans up.
        zugAbbruch();
        if (quelle == null || ziel == null || ziel == quelle) return;
        // A target outside any known row is treated as lying in the source row.
        Daten.Reihe zielReihe = reiheVon(ziel); if (zielReihe == null) zielReihe = qReihe;
        // App on app makes a new folder, and app on folder moves the app into it. Anything else is
        // reordered only within the same row and only when that row has its own list.
        if (quelle.daten instanceof App && ziel.daten instanceof App)
            ordnerNeu(((App) quelle.daten).pkg, ((App) ziel.daten).pkg, zielReihe);
        else if (quelle.daten instanceof App && ziel.daten instanceof Daten.Ordner)
            inOrdner(((App) quelle.daten).pkg, (Daten.Ordner) ziel.daten, qReihe);
        else if (zielReihe == qReihe && qReihe.eigeneListe()) {
            String qk = schluessel(quelle), zk = schluessel(ziel);
            int i1 = qReihe.apps.indexOf(qk), i2 = qReihe.apps.indexOf(zk);
            // Remove-then-insert at the target index puts the tile after the target when moving
            // forward ([a,b,c], a onto c gives [b,c,a]) and before it when moving back (c onto a
            // gives [c,a,b]).
            if (i1 < 0 || i2 < 0) return; qReihe.apps.remove(i1); qReihe.apps.add(i2, qk);
            daten.speichern(); reihenBauen();
        }
    }
    /**
     * These keys match the strings the rows store. Any other kind of tile gives "", which no row
     * holds, so reordering is skipped.
     */
    static String schluessel(Kachel k) { Object d = k.daten; if (d instanceof App) return ((App) d).pkg; if (d instanceof Daten.Ordner) return "ordner:" + ((Daten.Ordner) d).id; if (d instanceof String) return (String) d; return ""; }

    /* ---- Reihe bauen ---- */

    Kachel plusKachel(final Daten.Reihe r) {
        Kachel k = new Kachel(this);
        k.titel = t("Hinzufügen", "Add"); k.symbol = sym("➕", d.akzent);
        k.bahnenAn = true; k.setTag(r.id + "|+");
        k.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { appsHinzufuegen(r); } });
        return k;
    }

    /* ---- TV-Eingänge (Durchleitung, z. B. HDMI) ---- */
    List<Kachel> eingangsKacheln(final Daten.Reihe r) {
        List<Kachel> liste = new ArrayList<>();
        try {
            TvInputManager tm = (TvInputManager) getSystemService(TV_INPUT_SERVICE);
            // Without the TV input service the list stays empty.
            if (tm == null) return liste;
            for (final TvInputInfo ti : tm.getTvInputList()) {
                // Only passthrough inputs such as HDMI get a tile, not tuner inputs.
                if (!ti.isPassthroughInput()) continue;
                Kachel k = new Kachel(this);
                CharSequence beschriftung = ti.loadLabel(this);
                k.titel = beschriftung != null ? beschriftung.toString() : ti.getId();
                Drawable icon = null;
                try { icon = ti.loadIcon(this); } catch (Exception e) { }
                k.symbol = icon != null ? icon : sym("🔌", 0xFF00897B);
                k.setTag(r.id + "|" + ti.getId());
                k.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                TvContract.buildChannelUriForPassthroughInput(ti.getId()))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        hinweis(t("Eingang lässt sich nicht öffnen.", "Input cannot be opened."));
                    }
                }});
                liste.add(k);
            }
        } catch (Throwable t) { }
        return liste;
    }

    /** Beim ersten Aufruf die Widget-Liste aus den Einstellungen in die Reihe übernehmen. */
    List<String> widgetListe(Daten.Reihe r) {
        // This runs once. The widget ids from the settings, or the default list, become the row's
        // entries, and the flag stops later calls from overwriting changes made in the row.
        if (!ep.getBoolean("widgetsInReihe", false)) {
            r.apps.clear();
            for (String s : ep.getString("widgets", "uhr,wetter,kalender,speicher,netz").split(",")) {
                if (s.trim().length() > 0) r.apps.add(s.trim());
            }
            ep.edit().putBoolean("widgetsInReihe", true).apply();
            daten.speichern();
        }
        return r.apps;
    }
    List<Kachel> widgetKacheln(final Daten.Reihe r) {
        List<Kachel> liste = new ArrayList<>();
        for (final String rohId : widgetListe(r)) {
            // Ids that widget() does not know give null and are skipped.
            final Kachel k = widget(rohId.trim());
            if (k == null) continue;
            // The untrimmed id is stored, so schluessel matches the entry exactly as r.apps holds
            // it.
            k.daten = rohId;
            k.setTag(r.id + "|" + rohId);
            k.setOnLongClickListener(new View.OnLongClickListener() { public boolean onLongClick(View v) { widgetMenue(rohId, r, k); return true; } });
            liste.add(k); widgetKacheln.add(k);
        }
        // An empty row still gets one tile that opens the widget choice.
        if (liste.isEmpty()) {
            Kachel k = new Kachel(this);
            k.titel = t("Widget hinzufügen", "Add widget");
            k.symbol = sym("➕", d.akzent); k.setTag(r.id + "|+");
            k.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { widgetsWahl(); } });
            liste.add(k);
        }
        return liste;
    }
    Daten.Reihe widgetReihe() {
        Daten.Reihe r = daten.finde("widgets");
        // A missing widget row is created and appended at the end, but it is not saved here.
        if (r == null) { r = new Daten.Reihe("widgets", "widgets"); daten.reihen.add(r); }
        return r;
    }
    void widgetMenue(final String rohId, final Daten.Reihe r, final Kachel k) {
        final List<String> lab = new ArrayList<>();
        final List<Runnable> aktion = new ArrayList<>();
        lab.add("▶ " + t("Öffnen", "Open"));
        aktion.add(new Runnable() { public void run() { k.performClick(); } });
        lab.add("↔ " + t("Verschieben", "Move"));
        aktion.add(new Runnable() { public void run() {
            if (touch) verschiebenTouch(rohId, widgetName(rohId), r); else verschiebenStart(k, r);
        }});
        Runnable einstellen = widgetEinstellung(rohId);
        // Only widgets that have settings get the set-up item.
        if (einstellen != null) { lab.add("⚙ " + t("Einstellen", "Set up")); aktion.add(einstellen); }
        lab.add("🙈 " + t("Verbergen", "Hide"));
        aktion.add(new Runnable() { public void run() { r.apps.remove(rohId); daten.speichern();
            reihenBauen(); hinweis(t("Zurückholen: Widget hinzufügen.", "Bring back: add widget.")); }});
        lab.add("➕ " + t("Widget hinzufügen", "Add widget"));
        aktion.add(new Runnable() { public void run() { widgetsWahl(); } });
        auswahl(widgetName(rohId), lab, -1, new Auswahl() { public void gewaehlt(int i) { aktion.get(i).run(); } });
    }
    Runnable widgetEinstellung(String rohId) {
        if (rohId.equals("weltuhr")) return new Runnable() { public void run() { weltuhrWahl(); } };
        if (rohId.equals("countdown")) return new Runnable() { public void run() { countdownEinstellen(); } };
        if (rohId.equals("notiz")) return new Runnable() { public void run() { notizBearbeiten(); } };
        return rohId.equals("wetter") || rohId.equals("wetter7") || rohId.equals("sonne") ? new Runnable() { public void run() { wetterOrtFragen(); } } : null;
    }
    void widgetsNeu() { for (Kachel k : widgetKacheln) k.invalidate(); }
    String widgetName(String s) {
        if      (s.equals("uhr")) return t("Uhr", "Clock");
        else if (s.equals("wetter")) return t("Wetter", "Weather");
        else if (s.equals("kalender")) return t("Kalender", "Calendar");
        else if (s.equals("speicher")) return t("Speicher", "Storage");
        else if (s.equals("netz")) return t("Netzwerk", "Network");
        else if (s.equals("analog")) return t("Analoguhr", "Analogue clock");
        else if (s.equals("weltuhr")) return t("Weltuhr", "World clock");
        else if (s.equals("datum")) return t("Datum", "Date");
        else if (s.equals("wetter7")) return t("Wetter 7 Tage", "Weather 7 days");
        else if (s.equals("sonne")) return t("Sonnenauf- und -untergang", "Sunrise and sunset");
        else if (s.equals("mond")) return t("Mondphase", "Moon phase");
        else if (s.equals("feiertag")) return t("Nächster Feiertag", "Next holiday");
        else if (s.equals("countdown")) return "Countdown";
        else if (s.equals("timer")) return t("Timer & Stoppuhr", "Timer & stopwatch");
        else if (s.equals("musik")) return t("Musik", "Music");
        else if (s.equals("notiz")) return t("Notizzettel", "Note");
        else if (s.equals("bilder")) return t("Bilderrahmen", "Photo frame");
        else if (s.equals("akku")) return t("Akku", "Battery");
        // Unknown ids are shown as they are.
        return s; }
}
