/*
 * Draws one launcher tile as a custom View in one of four layouts chosen by aufbauen: box cover
 * with title below, embedded Inhalt renderer, large cover image, or icon with name. aufbauen
 * computes the outline paths and the rectangles for icon, text and the protected area frei, then
 * bahnenErzeugen resets the flare state and sets inhaltB, the box that flare paths must route
 * around. While the tile is focused or pressed, onDraw (or boxZeichnen) paints a border whose
 * metallic sheen sweeps with time since fokusSeit, plus the optional flare stream, and requests
 * another frame so the animation keeps running. Static fields are settings shared by all tiles,
 * and the single Paint and TextPaint are reused by every drawing step, so each step sets the paint
 * state it needs.
 */
package de.velvitia.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Apple-TV-Kachel mit Spiegel-Akzent-Rand. Standard: galaktischer Strom (viele
 * Microflares gleichzeitig). BOX: klassische EA-Box-Optik mit Icon + Titel.
 *
 * Strom-Engine: zu einem Zeitpunkt laufen mehrere Microflares parallel. Bahnen
 * werden pro Welle am Kachelrand erzeugt: Start am Kachelrand, ein Stueck
 * geradeaus, knickt um Ecken, endet wieder am Rand.
 */
class Kachel extends View {
    /**
     * Static, so every tile draws with the same Design; its colours are read on each draw, so a
     * change shows on the next invalidate.
     */
    static Design D = Design.ALLE[0];
    /** Rahmenmetall: 0 Silber, 1 Gold, 2 Akzentfarbe. */
    static int RAHMEN = 0;
    /**
     * Global master switch: the stream is drawn only when this and the per-tile bahnenAn are both
     * true.
     */
    static boolean GLUEH = true;         // Microflare-Strom (fokussiert, wirbelt)
    static boolean ZOOM = true;          // Fokus-Skalierung
    static boolean GLUEH_W = true;       // Strom bei Web-Kacheln
    static boolean GLUEH_A = true;       // Strom bei System/Apps-Kacheln
    /**
     * Read only in the constructor to build dichte, so changing it later affects only tiles
     * created afterwards.
     */
    static float SKALA = 1f;
    /** true = dunkler Hintergrund: Titel ausserhalb des Fokus weiss mit Schatten. */
    static boolean hgDunkel = false;
    static boolean BOX = false;          // Box-Kacheloptik mit Titel unter dem Cover

    /**
     * Custom renderer for embedded content; onDraw hands it the rect spanning 7%..93% of width and
     * 9%..91% of height, and the tile itself.
     */
    interface Inhalt { void zeichnen(Canvas c, RectF b, Kachel k); }

    // Eines der parallel laufenden Microflares
    static final class Lauf { Path pfad; PathMeasure pm; float len; long start, dauer; }

    /**
     * Opaque payload; nothing here reads it.
     */
    Object daten;
    boolean schloss, markiert;     // Schloss-Symbol / Verschiebe-Markierung
    Drawable symbol;
    /**
     * Non-null switches to the group layout; only the first four entries are drawn, and null
     * entries leave their cell empty.
     */
    List<Drawable> mini;        // bis zu 4 Mini-Symbole: belegte Gruppenplaetze (Apple-TV-Ordner)
    Bitmap bild;                // benutzerdefiniertes Cover-Bild (wird angeschnitten)
    boolean bildKachel;         // Cover-Kachel-Darstellung erzwingen (ohne Bild: Symbol auf Flaeche)
    String titel = "";
    boolean bahnenAn;           // Strom anzeigen (Flags Web/Apps beruecksichtigt)
    boolean appBahnen;          // Kachel-Art erlaubt Strom
    Drawable banner;            // Banner-Bild, fuellt das ganze Cover
    Inhalt inhalt;              // eigene Inhalts-Darstellung (Stream-Vorschau) statt Box
    /**
     * Origin of the sheen phase; reset on focus and on press so the sweep restarts from phase 0.
     */
    long fokusSeit;
    /**
     * Uptime in ms when the next wave of flares is spawned; 0 means no wave yet, which makes the
     * first wave start after a 150 ms delay.
     */
    long naechsteWelle;

    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final Path form = new Path(), innen = new Path();
    final RectF aussen = new RectF(), frei = new RectF(), symRect = new RectF(), textRect = new RectF();
    final List<PathMeasure> masse = new ArrayList<>();
    final List<Path> bahnen = new ArrayList<>();
    final List<float[]> enden = new ArrayList<>();
    final Path seg = new Path();
    final float[] pos = new float[2];
    final RectF raumB = new RectF();
    /**
     * Rectangle in view coordinates that generated paths stay outside of; set in bahnenErzeugen.
     */
    final RectF inhaltB = new RectF();           // Schutzbereich, den die Bahnen umlaufen
    final RectF kern = new RectF();            // geschuetzter Kern
    final Random zufall = new Random();
    float radius, dichte, boxH;
    final List<Lauf> laeufe = new ArrayList<>();
    /**
     * Side index (0 top, 1 right, 2 bottom, 3 left) of the last path's start, so consecutive paths
     * prefer different sides; -1 before the first path.
     */
    int letzteSeite = -1;
    final RectF scheinR = new RectF();

    Kachel(Context ctx) {
        super(ctx);
        // Density times SKALA, so dp() scales every measurement by both; at density 2 and SKALA 1,
        // dp(3) is 6 px.
        dichte = ctx.getResources().getDisplayMetrics().density * SKALA;
        setFocusable(true); setClickable(true);
    }

    /**
     * Converts a dp value to pixels with the scaled density.
     */
    float dp(float v) { return v * dichte; }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        // All layout rectangles and paths are only recomputed by aufbauen, so a change to BOX,
        // banner, mini, inhalt or bildKachel needs a fresh aufbauen call to take effect.
        super.onSizeChanged(w, h, ow, oh); aufbauen(w, h);
    }

    void aufbauen(int w, int h) {
        // A zero-size pass leaves the previous layout untouched.
        if (w <= 0 || h <= 0) return;
        float rand = dp(3), ri = dp(3);
        // Corner radius is 16% of the shorter side, e.g. a 200x100 tile gets radius 16.
        radius = Math.min(w, h) * 0.16f;
        // Outline sits 3 dp inside the view so the stroked metal border is not clipped; at density
        // 2 a 200x100 tile gives aussen (6,6,194,94).
        aussen.set(rand, rand, w - rand, h - rand);
        form.reset(); form.addRoundRect(aussen, radius, radius, Path.Direction.CW);
        innen.reset(); RectF ib = new RectF(aussen); ib.inset(ri, ri);
        // innen is the outline shrunk by another 3 dp with a slightly smaller radius; onDraw clips
        // the stream to it.
        innen.addRoundRect(ib, radius * 0.85f, radius * 0.85f, Path.Direction.CW);

        // The box layout is used only when no embedded content and no forced cover image are
        // present; it overrides the outline computed above.
        if (BOX && inhalt == null && !bildKachel) {
            // Box-Optik: Cover oben, Titel im unteren Fuenftel
            boxH = h * 0.80f;                                       // Hoehe des Covers
            radius = dp(12);
            aussen.set(rand, rand, w - rand, boxH - rand);
            form.reset(); form.addRoundRect(aussen, radius, radius, Path.Direction.CW);
            ib = new RectF(aussen); ib.inset(ri, ri);
            innen.reset(); innen.addRoundRect(ib, radius * 0.85f, radius * 0.85f, Path.Direction.CW);
            if (banner != null) {
                symRect.set(aussen);                                // App-Banner bedeckt das ganze Cover
            } else {
                // Symbol mittig im Cover
                float dm = aussen.height() * (mini != null ? 0.84f : 0.66f);  // Ordner-Mosaik groesser als Einzelsymbol
                symRect.set(aussen.centerX() - dm / 2, aussen.centerY() - dm / 2,
                        aussen.centerX() + dm / 2, aussen.centerY() + dm / 2);
            }
            textRect.set(w * 0.01f, boxH + h * 0.02f, w * 0.99f, h);   // Titel unter dem Cover
            // With an icon, the stream keeps a 6 dp margin around it; with a banner the whole
            // cover is protected.
            frei.set(symRect); frei.inset(-dp(6), -dp(6));             // Symbol bleibt frei vom Strom
            if (banner != null) frei.set(aussen);
        } else if (inhalt != null) {
            // Eingebetteter Inhalt: ganze Kachel frei
            frei.set(0f, 0f, w, h);
        } else if (bildKachel) {
            // Cover: grosses Bild, Titel darunter
            symRect.set(w * 0.06f, h * 0.07f, w * 0.94f, h * 0.74f);
            textRect.set(w * 0.05f, symRect.bottom + h * 0.03f, w * 0.95f, h * 0.97f);
            // Protected area covers the image and the title strip down to 97% of the height.
            frei.set(symRect.left, symRect.top, symRect.right, h * 0.97f);
        } else {
            // Icon edge is the smaller of 60% of height and 64% of width, centred horizontally;
            // e.g. 200x160 gives ss 96 at (52, 14.4).
            float ss = Math.min(h * 0.60f, w * 0.64f), sx = w / 2f - ss / 2, sy = h * 0.09f;
            symRect.set(sx, sy, sx + ss, sy + ss);
            textRect.set(w * 0.05f, symRect.bottom + h * 0.04f, w * 0.95f, h * 0.97f);
            // Text size must be set before measuring, since the protected area widens to the
            // title's drawn width.
            tp.setTextSize(textGroesse(h)); tp.setFakeBoldText(true);
            float tb = Math.min(textRect.width(), tp.measureText(titel));
            // Horizontal extent is the wider of icon and centred title (title capped at textRect
            // width); vertical extent runs to about 1.3 text lines below the text top.
            frei.set(Math.min(symRect.left, w / 2f - tb / 2), symRect.top, Math.max(symRect.right, w / 2f + tb / 2),
                    textRect.top + tp.getTextSize() * 1.3f);
            frei.inset(-dp(7), -dp(6)); // Strom haelt Abstand zu Symbol + Namen (grosszuegig)
        }
        // Inhaltskacheln: Schalter GLUEH_W; App-Kacheln: GLUEH_A, nicht mit Banner
        if (inhalt != null) bahnenAn = GLUEH_W;
        else if (appBahnen) bahnenAn = GLUEH_A && banner == null;
        // Runs last because it reads bahnenAn, frei and aussen as set above.
        bahnenErzeugen(ib);
    }

    /**
     * Title size is 11.5% of the tile height but never below 11 dp; at density 2 a 100 px tile
     * gets 22 px.
     */
    float textGroesse(int h) { return Math.max(dp(11), h * 0.115f); }

    void bahnenErzeugen(RectF ib) {
        // Clearing the runs and zeroing naechsteWelle means any relayout restarts the stream from
        // scratch with a new first wave.
        bahnen.clear(); masse.clear(); enden.clear(); laeufe.clear(); naechsteWelle = 0;
        // With the stream off, inhaltB keeps its old value; it is only read when paths are
        // generated.
        if (!bahnenAn) return;
        raumB.set(aussen); // wirbelt  a l l e  ueber die ganze Kachel
        if (inhalt != null) {
            // Inhaltskachel: Bahnen laufen nur um den Inhaltsbereich herum
            frei.setEmpty();
            // Since aussen is inset equally on both sides, left plus right equals the view width
            // (and top plus bottom the height), so inhaltB becomes the Inhalt drawing rect grown
            // by 1 dp.
            float bw = aussen.left + aussen.right, bh = aussen.top + aussen.bottom;
            inhaltB.set(bw * 0.07f - dp(1), bh * 0.09f - dp(1), bw * 0.93f + dp(1), bh * 0.91f + dp(1));
        } else if (!frei.isEmpty()) {
            inhaltB.set(frei);
        } else {
            inhaltB.set(aussen);
            // Without a protected area, paths route around the central half of the tile, 25% in
            // from each side.
            inhaltB.inset(aussen.width() * 0.25f, aussen.height() * 0.25f);
        }
    }

    /**
     * Uniform random float in [lo, hi).
     */
    float zufallZwischen(float lo, float hi) { return lo + zufall.nextFloat() * (hi - lo); }

    /** Neue Bahn: Start am Kachelrand -> Wege jeweils AUSSERHALB der Inhalts-Box -> Ende am Rand. */
    Path neueBahn() {
        // Path geometry is built in coordinates local to raumB and shifted back by ox, oy only
        // when the Path is emitted.
        float ox = raumB.left, oy = raumB.top, rw = raumB.width(), rh = raumB.height();
        RectF bl = new RectF(inhaltB.left - ox, inhaltB.top - oy, inhaltB.right - ox, inhaltB.bottom - oy);
        float g = dp(3); // Luft zum Bild
        // Each lane is a random coordinate in the free band on one side of the box, kept g away
        // from box and edge; a band not wider than 2g gets -1. Example with g 6: box top at 20
        // gives yo in [6, 14).
        float yo = bl.top - g > g ? zufallZwischen(g, bl.top - g) : -1;
        float yu = rh - bl.bottom - g > g ? zufallZwischen(bl.bottom + g, rh - g) : -1;
        float xl = bl.left - g > g ? zufallZwischen(g, bl.left - g) : -1;
        float xr = rw - bl.right - g > g ? zufallZwischen(bl.right + g, rw - g) : -1;
        boolean[] gut = { yo >= 0, xr >= 0, yu >= 0, xl >= 0 }; // 0 oben,1 rechts,2 unten,3 links
        List<Integer> ok = new ArrayList<>();
        // Prefer sides other than the previous start side; fall back to all usable sides if that
        // leaves none, and give up with null if no side has a lane.
        for (int s = 0; s < 4; s++) if (gut[s] && s != letzteSeite) ok.add(s); // nicht gleiche Seite
        if (ok.isEmpty()) for (int s = 0; s < 4; s++) if (gut[s]) ok.add(s);
        if (ok.isEmpty()) return null;
        int seite = ok.get(zufall.nextInt(ok.size()));
        letzteSeite = seite;
        // richtung 1 turns clockwise around the box, -1 counter-clockwise.
        int richtung = zufall.nextBoolean() ? 1 : -1; // links- oder rechtsrum um die Inhaltsbox
        // Missing lanes fall back to g inside the tile edge, so every corner point in ecken is
        // defined.
        if (!(xl >= 0)) xl = g;
        if (!(xr >= 0)) xr = rw - g;
        if (!(yo >= 0)) yo = g;
        if (!(yu >= 0)) yu = rh - g;
        // ecken[i] is the corner between side i and side i+1 clockwise. Going clockwise from side s
        // passes ecken[s]; going counter-clockwise passes ecken[s-1].
        float[][] ecken = { { xr, yo }, { xr, yu }, { xl, yu }, { xl, yo } }; // Eckpunkte am Freiraum-Rand
        // Bahn laeuft an 1-3 Seiten um die Inhaltsbox, immer im Freiraum
        int wenden = 1 + zufall.nextInt(3);
        // n counts the sides walked, starting with the start side; it grows only while the next
        // side in the turning direction has its own lane, e.g. seite 0 with richtung -1 checks
        // side 3, then side 2.
        int n = 1;
        while (n < wenden && gut[(seite + richtung * n + 4) % 4]) n++;
        List<float[]> pt = new ArrayList<>();
        // Start point lies between 10% and 90% along the start side's lane.
        float[] start = punktAufSeite(seite, rw, rh, xl, xr, yo, yu, 0.10f, 0.90f);
        // The point before it is its perpendicular projection onto the tile edge, so the path
        // enters straight from the border.
        pt.add(rausAnKante(seite, start, rw, rh));   // Start am Kachelrand
        pt.add(start);
        for (int k = 1; k < n; k++) {
            int naechste = (seite + richtung + 4) % 4;       // naechste Seite ringsum
            pt.add(ecken[richtung > 0 ? seite : naechste]);  // Ecke zwischen beiden Seiten
            seite = naechste;
        }
        // nach is a random point on the final side's lane; the code below pushes it forward from
        // vor, the last corner (or the start point when n is 1).
        float[] vor = pt.get(pt.size() - 1), nach = punktAufSeite(seite, rw, rh, xl, xr, yo, yu, 0.10f, 0.90f);
        // Letzter Punkt: Mindestabstand dp(30) zum vorigen Punkt in Laufrichtung
        boolean waagrecht = seite == 0 || seite == 2;   // Lauf am oberen/unteren Rand
        float versatz = waagrecht ? vor[0] : vor[1];
        float band = waagrecht ? nach[0] : nach[1];
        // True when travel along the final side runs toward larger coordinates: clockwise moves
        // right on top and down on the right, counter-clockwise the reverse. With a single side
        // there is no corner to set the direction, so it is random.
        boolean aufsteigend = (seite == 0 || seite == 1) == (richtung > 0);
        if (n == 1) aufsteigend = zufall.nextBoolean();
        float tief = dp(30);
        // Forces at least dp(30) of travel past vor, capped 4 dp before the lane's far end.
        // Example at density 2: vor x 50, nach x 60 ascending gives band min(xr - 8, 110).
        if (aufsteigend && band < versatz + tief)
            band = Math.min((waagrecht ? xr : yu) - dp(4), versatz + Math.max(tief, Math.abs(band - versatz)));
        if (!aufsteigend && band > versatz - tief)
            band = Math.max((waagrecht ? xl : yo) + dp(4), versatz - Math.max(tief, Math.abs(band - versatz)));
        if (waagrecht) nach[0] = band; else nach[1] = band;
        pt.add(nach);
        pt.add(rausAnKante(seite, nach, rw, rh)); // an dieser Seite zum Rand hinaus
        // nahe Doppelpunkte entfernen
        List<float[]> f = new ArrayList<>();
        // Drops a point when it lies within 0.5 px of the previously kept point in both x and y.
        for (float[] q : pt) if (f.isEmpty() || Math.abs(q[0] - f.get(f.size() - 1)[0]) > .5f || Math.abs(q[1] - f.get(f.size() - 1)[1]) > .5f) f.add(q);
        // Fewer than three points would leave no corner and no run along the box, so the attempt
        // is discarded.
        if (f.size() < 3) return null;
        // Linienzug mit abgeschraegten Knicken
        Path bp = new Path();
        bp.moveTo(ox + f.get(0)[0], oy + f.get(0)[1]);
        for (int k = 1; k < f.size() - 1; k++) {
            float[] a = f.get(k - 1), c = f.get(k), d = f.get(k + 1);
            float la = (float) Math.hypot(c[0] - a[0], c[1] - a[1]), lb = (float) Math.hypot(d[0] - c[0], d[1] - c[1]);
            if (la < 1 || lb < 1) continue;
            // Each corner is cut by r: a random 14..30 dp, capped at 45% of the shorter adjacent
            // leg. Example: legs 100 and 40 px cap r at 18.
            float r = Math.min(zufallZwischen(dp(14), dp(30)), Math.min(la, lb) * 0.45f);
            // Line to the point r before the corner along the incoming leg, then straight to the
            // point r after it, which draws a bevel instead of a sharp turn.
            bp.lineTo(ox + c[0] - (c[0] - a[0]) / la * r, oy + c[1] - (c[1] - a[1]) / la * r);
            bp.lineTo(ox + c[0] + (d[0] - c[0]) / lb * r, oy + c[1] + (d[1] - c[1]) / lb * r);
        }
        float[] z = f.get(f.size() - 1);
        bp.lineTo(ox + z[0], oy + z[1]);
        return bp;
    }

    /** Punkt auf einer Seite der Box (0 oben,1 rechts,2 unten,3 links). */
    float[] punktAufSeite(int s, float rw, float rh, float xl, float xr, float yo, float yu, float lo, float hi) {
        // Top and bottom interpolate x between the left and right lanes at the lane y; right and
        // left interpolate y between the top and bottom lanes.
        if (s == 0) return new float[] { (xr - xl) * zufallZwischen(lo, hi) + xl, yo };
        if (s == 2) return new float[] { (xr - xl) * zufallZwischen(lo, hi) + xl, yu };
        if (s == 1) return new float[] { xr, (yu - yo) * zufallZwischen(lo, hi) + yo };
        return new float[] { xl, (yu - yo) * zufallZwischen(lo, hi) + yo };
    }

    /** Projiziert einen Punkt auf den Kachelrand der jeweiligen Seite. */
    static float[] rausAnKante(int s, float[] p, float rw, float rh) {
        // Keeps the coordinate along the side and replaces the other with the edge at 0 or the
        // full width or height.
        if (s == 0) return new float[] { p[0], 0 };
        if (s == 2) return new float[] { p[0], rh };
        if (s == 1) return new float[] { rw, p[1] };
        return new float[] { 0, p[1] };
    }

    /**
     * Spawns new runs when a wave is due, then draws every started run with the canvas clip
     * already set by the caller; hellAuto switches to dark strokes for light backgrounds.
     */
    void stromZeichnen(Canvas c, long jetzt, boolean hellAuto) {
        if (naechsteWelle == 0 || jetzt >= naechsteWelle) {
            // Pro Welle 1-4 Bahnen, meist wenige; die erste Welle startet nach 150 ms
            float r = zufall.nextFloat();
            // Wave size: 1 run with 30% chance, 2 with 30%, 3 with 25%, 4 with 15%.
            int n = r < .3f ? 1 : r < .6f ? 2 : r < .85f ? 3 : 4;
            // Only the very first wave after a reset waits 150 ms.
            long gap = naechsteWelle == 0 ? 150 : 0;
            for (int i = 0; i < n; i++) {
                Path np = neueBahn();
                // A failed path is skipped without retrying, so a wave can contain fewer runs or
                // none.
                if (np == null) continue;
                Lauf L = new Lauf();
                L.pfad = np; L.pm = new PathMeasure(np, false); L.len = L.pm.getLength();
                // Duration is 20..33 ms per dp of path, at least 3 s; e.g. a 400 px path at
                // density 2 is 200 dp and at 25 ms/dp takes 5000 ms.
                L.dauer = (long) Math.max(3000, L.len / dichte * zufallZwischen(20f, 33f));
                L.start = jetzt + gap;
                // Runs in one wave start staggered by 300..2600 ms each.
                gap += (long) zufallZwischen(300, 2600);
                laeufe.add(L);
            }
            // Pause bis zur naechsten Welle
            naechsteWelle = jetzt + gap + (long) zufallZwischen(3500, 8000);
        }
        // Spur in Akzentfarbe (helles Design: schwarz), feiner Strich
        int akz = D.akzent;
        int trackRgb = hellAuto ? 0xFF000000 : akz;
        p.setStyle(Paint.Style.STROKE); p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND);
        // Iterating backwards lets finished runs be removed without skipping the next entry.
        for (int li = laeufe.size() - 1; li >= 0; li--) {
            Lauf L = laeufe.get(li);
            long lt = jetzt - L.start;
            if (lt < 0) continue;
            // A run stays visible for 700 ms after finishing while its trail fades, then is
            // dropped.
            if (lt > L.dauer + 700) { laeufe.remove(li); continue; }
            float end = Math.min(1f, (float) lt / L.dauer);
            // fade goes from 1 at the end of the run to 0 at 700 ms later.
            float fade = lt <= L.dauer ? 1f : 1f - (lt - L.dauer) / 700f;
            // Trail is the path from its start to the current head position; end is the fraction
            // completed, from 0 to 1.
            seg.reset(); L.pm.getSegment(0, L.len * end, seg, true);
            p.setStrokeWidth(dp(1.3f));
            // Trail alpha is 45% of 255 (42% on light backgrounds) scaled by fade, combined with
            // the colour's RGB.
            p.setColor(((int) (fade * ((hellAuto ? 0.42f : 0.45f) * 255)) << 24) | (trackRgb & 0x00FFFFFF));
            c.drawPath(seg, p);
            if (lt <= L.dauer) {
                float kopfStart = Math.max(0f, L.len * end - dp(4)), kopfEnde = L.len * end;
                // Head opacity ramps over the first and last 5% of the run, e.g. end 0.02 gives
                // 0.4.
                float a = Math.min(1f, Math.min(end, 1f - end) * 20f); // Kopf blendet an Anfang und Ende ein/aus
                L.pm.getPosTan(kopfEnde, pos, null);
                // Kopf: Leuchthof in Akzentfarbe und heller Funke (helles Design: dunkel)
                p.setStyle(Paint.Style.FILL);
                float rr = dp(9);
                int kopfFarbe = hellAuto ? 0xFF000000 : 0xFFBFF6FF;
                int hofRgb = hellAuto ? 0 : (0x00FFFFFF & akz);
                // Halo of radius 9 dp fades from alpha a*170 at the head to fully transparent at
                // its edge.
                p.setShader(new RadialGradient(pos[0], pos[1], rr,
                        new int[] { ((int) (a * 170) << 24) | hofRgb, hofRgb }, null, Shader.TileMode.CLAMP));
                c.drawCircle(pos[0], pos[1], rr, p); p.setShader(null);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2.8f)); p.setColor(((int) (a * 255) << 24) | (0x00FFFFFF & kopfFarbe));
                // Bright head is the last 4 dp of the trail, at least 0.5 px long so a stroke is
                // drawn even at the very start.
                seg.reset(); L.pm.getSegment(kopfStart, Math.max(kopfStart + .5f, kopfEnde), seg, true);
                c.drawPath(seg, p);
            }
        }
        // Restores the shared paint to fill, white, no shader, miter join and butt cap, since
        // onDraw keeps using it.
        p.setShader(null); p.setColor(0xFFFFFFFF);
        p.setStrokeJoin(Paint.Join.MITER); p.setStrokeCap(Paint.Cap.BUTT); p.setStyle(Paint.Style.FILL);
    }

    /** Ist das Segment in der Schutzzone (Box-Inhalt / geschuetzter Kern)? */
    boolean gesperrt(float ax, float ay, float bx, float by, RectF b) {
        // Samples 11 evenly spaced points from a to b inclusive; a segment counts as blocked if
        // any sample lies in frei or kern, or more than 1 px outside b.
        for (int i = 0; i <= 10; i++) {
            float f = i / 10f, x = ax + (bx - ax) * f, y = ay + (by - ay) * f;
            if (frei.contains(x, y) || kern.contains(x, y)) return true;
            // Punkt ausserhalb von b
            if (x < b.left - 1 || x > b.right + 1 || y < b.top - 1 || y > b.bottom + 1) return true;
        }
        return false;
    }

    /** Metall-Farbe nach RAHMEN-Modus: 1 Gold, 2 Spiegel-Akzent, sonst Silber. */
    int metall(int i) {
        // i must be 0..4, the stop index in the border gradient; gold and silver use fixed
        // colours, mode 2 derives all five from D.akzent via Symbol.mischen.
        int mode = RAHMEN;
        if (mode == 1) return new int[] { 0xFFFFF3C4, 0xFFB8892D, 0xFFFFE08A, 0xFF7A5A1C, 0xFFF2D27A }[i];
        if (mode == 2) return new int[] { Symbol.mischen(D.akzent, 0xFFFFFFFF, 0.6f), Symbol.mischen(D.akzent, 0xFF000000, 0.35f),
                Symbol.mischen(D.akzent, 0xFFFFFFFF, 0.3f), Symbol.mischen(D.akzent, 0xFF000000, 0.5f), D.akzent }[i];
        return new int[] { 0xFFF4F7FB, 0xFF7D8898, 0xFFE2E8F0, 0xFF4F5866, 0xFFC9D1DC }[i];
    }

    /**
     * Focus and touch press both count as active, so every focus effect also shows while pressed.
     */
    boolean aktiv() { return isFocused() || isPressed(); }

    void schein(Canvas c) {
        // Eigene Kachelfarbe (hell: abgedunkelt, dunkel: aufgehellt)
        int glow = D.hell ? Symbol.mischen(D.akzent, 0xFF000000, 0.20f)
                          : Symbol.mischen(D.akzent, 0xFFFFFFFF, 0.35f);
        p.setShader(null); p.setStyle(Paint.Style.STROKE);
        float st = dp(2.2f);
        // Nine rings from outermost (9 steps out) inwards; alpha grows with t squared, e.g. on
        // dark designs 150*0.01 gives 1 at the outer ring and 150*0.81 gives 121 at the inner one.
        for (int i = 9; i >= 1; i--) {
            float d = i * st;
            scheinR.set(aussen.left - d, aussen.top - d, aussen.right + d, aussen.bottom + d);
            p.setStrokeWidth(st + 1);
            float t = 1 - i / 10f;
            p.setColor(((int) ((D.hell ? 120 : 150) * (t * t)) << 24) | (0x00FFFFFF & glow));
            // Ring radius grows with its offset so every ring stays parallel to the rounded
            // outline.
            c.drawRoundRect(scheinR, radius + d, radius + d, p);
        }
        p.setStyle(Paint.Style.FILL);
    }

    @Override protected void onFocusChanged(boolean fokus, int dir, Rect prev) {
        super.onFocusChanged(fokus, dir, prev);
        // Also restarts the stream's sheen phase each time focus is gained or lost.
        fokusSeit = SystemClock.uptimeMillis(); // Metallic-Spiegelglanz startet neu
        // BOX-Kacheln staerker vergroessern
        float s = ZOOM ? (BOX && inhalt == null ? 1.10f : 1.06f) : 1f;
        // Scale animates over 160 ms; with ZOOM off both targets are 1, so nothing visibly
        // changes.
        animate().scaleX(fokus ? s : 1f).scaleY(fokus ? s : 1f).setDuration(160).start();
        invalidate();
    }

    @Override public void setPressed(boolean pressed) {
        boolean warGedrueckt = isPressed();
        super.setPressed(pressed);
        // Acts only on a real change of press state and only while unfocused, so a press does not
        // override the larger focus zoom.
        if (pressed != warGedrueckt && !isFocused()) {
            if (pressed) fokusSeit = SystemClock.uptimeMillis(); // Spiegelglanz auch bei Tap
            float s = ZOOM ? 1.05f : 1f;
            animate().scaleX(pressed ? s : 1f).scaleY(pressed ? s : 1f).setDuration(120).start();
            invalidate();
        }
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w <= 0) return;
        boolean fok = aktiv();
        long jetzt = SystemClock.uptimeMillis();
        // The glow ring lies outside aussen; it is skipped for embedded content.
        if (fok && inhalt == null) schein(c);
        // Box layout is fully handled by boxZeichnen, which returns here before the standard
        // surface and border code.
        if (BOX && inhalt == null && !bildKachel) { boxZeichnen(c, w, h, fok, jetzt); return; }
        // Flaechenverlauf je nach hellem/dunklem Design
        int top, bot, mid;
        if (D.hell) {
            top = D.flaeche; mid = Symbol.mischen(D.flaeche, D.akzent, fok ? 0.22f : 0.10f); bot = Symbol.mischen(D.flaeche2, D.linie, 0.50f);
        } else {
            int basis = Symbol.mischen(D.flaeche2, D.akzent, 0.16f);
            top = basis; mid = Symbol.mischen(Symbol.mischen(basis, D.akzent, fok ? 0.50f : 0.32f), 0xFFFFFFFF, 0.06f);
            bot = Symbol.mischen(basis, 0xFF000000, 0.40f);
        }
        boolean mitFlaeche = fok || inhalt != null; // Flaeche und Metallrand nur bei Fokus oder eingebettetem Inhalt
        if (mitFlaeche) {
            p.setStyle(Paint.Style.FILL);
            // Vertical gradient dark at both ends, base colour at 20% and 80%, and the
            // accent-tinted mid colour at the centre.
            p.setShader(new LinearGradient(0, 0, 0, h, new int[] { bot, top, mid, top, bot },
                    new float[] { 0f, 0.20f, 0.50f, 0.80f, 1f }, Shader.TileMode.CLAMP));
            p.setAlpha(inhalt != null ? 165 : 215); // Flaeche bleibt leicht transparent
            c.drawPath(form, p); p.setAlpha(255);
            // Second pass adds a white sheen over the top half, stronger on light designs.
            p.setShader(new LinearGradient(0, 0, 0, h * 0.5f, D.hell ? 0x66FFFFFF : 0x2EFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            c.drawPath(form, p); p.setShader(null);
        }
        if (fok && GLUEH && bahnenAn) {
            c.save(); c.clipPath(innen); // Strom bleibt IN der Kachel
            // Passes D.hell as hellAuto, so light designs get dark strokes.
            stromZeichnen(c, jetzt, D.hell);
            c.restore();
        }

        // Inhalt
        if (inhalt != null) {
            // This rect matches inhaltB from bahnenErzeugen shrunk by 1 dp, so flares circle
            // around the content.
            inhalt.zeichnen(c, new RectF(w * 0.07f, h * 0.09f, w * 0.93f, h * 0.91f), this);
        } else {
            if (bildKachel) {
                // Cover corner radius is 10% of the shorter side of the image area.
                float kr = Math.min(symRect.width(), symRect.height()) * 0.10f;
                c.save();
                Path cp = new Path(); cp.addRoundRect(symRect, kr, kr, Path.Direction.CW);
                c.clipPath(cp);
                if (bild != null) { // Bild anschneiden (center-crop), nicht stauchen
                    // Center-crop: the larger scale fills both sides, e.g. a 100x100 bitmap into
                    // 176x134 scales by 1.76 to 176x176, and the clip cuts 21 px from top and
                    // bottom.
                    float sc = Math.max(symRect.width() / bild.getWidth(), symRect.height() / bild.getHeight());
                    float gw = bild.getWidth() * sc, gh = bild.getHeight() * sc;
                    c.drawBitmap(bild, null, new RectF(symRect.centerX() - gw / 2, symRect.centerY() - gh / 2,
                            symRect.centerX() + gw / 2, symRect.centerY() + gh / 2), p);
                } else {
                    p.setStyle(Paint.Style.FILL);
                    // Without a bitmap, a tinted square shows the symbol at 55% of the area
                    // height.
                    p.setColor(Symbol.mischen(D.flaeche2, D.akzent, 0.20f)); c.drawRect(symRect, p);
                    if (symbol != null) {
                        float ds = symRect.height() * 0.55f;
                        symbol.setBounds((int) (symRect.centerX() - ds / 2), (int) (symRect.centerY() - ds / 2),
                                (int) (symRect.centerX() + ds / 2), (int) (symRect.centerY() + ds / 2));
                        symbol.draw(c);
                    }
                }
                c.restore();
            } else if (mini != null) {
                // Ordner-Gruppe: Container in der jeweiligen Hell/Dunkel-Optik,
                // darin bis zu 4 Mini-Symbole
                float cr = symRect.width() * 0.22f;
                p.setStyle(Paint.Style.FILL); p.setColor(D.hell ? 0x33000000 : 0x40FFFFFF);
                c.drawRoundRect(symRect, cr, cr, p);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1));
                p.setColor(D.hell ? 0x44000000 : 0x66FFFFFF);
                c.drawRoundRect(symRect, cr, cr, p);
                p.setStyle(Paint.Style.FILL);
                // 2x2 grid: cell = (W - 2*inset - gap) / 2, e.g. W 120 gives inset 14.4, gap 7.2
                // and 42 px cells; m%2 picks the column and m/2 the row.
                float inset = symRect.width() * 0.12f, gap = symRect.width() * 0.06f;
                float cell = (symRect.width() - inset * 2 - gap) / 2;
                for (int m = 0; m < mini.size() && m < 4; m++) {
                    Drawable d = mini.get(m); if (d == null) continue;
                    float cx = symRect.left + inset + (m % 2) * (cell + gap);
                    float cy = symRect.top + inset + (m / 2) * (cell + gap);
                    d.setBounds((int) cx, (int) cy, (int) (cx + cell), (int) (cy + cell));
                    d.draw(c);
                }
            } else if (symbol != null) {
                symbol.setBounds((int) symRect.left, (int) symRect.top, (int) symRect.right, (int) symRect.bottom);
                symbol.draw(c);
            }
            // Titel: bei hellem Design ohne Schatten (mit HG-Abdunklung nur im Fokus), sonst weiss mit Schatten
            tp.setColor(D.hell && (fok || !hgDunkel) ? D.text : 0xFFFFFFFF);
            tp.setTextSize(textGroesse(h)); tp.setFakeBoldText(true);
            if (D.hell && (!hgDunkel || fok)) tp.clearShadowLayer();
            else tp.setShadowLayer(dp(2.5f), 0, dp(1), 0xDD000000);
            tp.setTextAlign(Paint.Align.CENTER);
            // Truncates the title with an ellipsis to textRect's width; the baseline sits one text
            // size below its top.
            String label = TextUtils.ellipsize(titel, tp, textRect.width(), TextUtils.TruncateAt.END).toString();
            c.drawText(label, textRect.centerX(), textRect.top + tp.getTextSize(), tp);
            tp.clearShadowLayer();
        }

        if (!mitFlaeche) { // ohne Flaeche: kein Metallrand, nur Schloss
            schlossZeichnen(c, w); return;
        }
        // Border stroke is 3.2 dp when active and 2.2 dp when only embedded content triggers the
        // surface.
        float rw = dp(fok ? 3.2f : 2.2f);
        Shader sh = new LinearGradient(0, 0, w, h, new int[] { metall(0), metall(1), metall(2), metall(3), metall(4) },
                null, Shader.TileMode.MIRROR);
        if (fok) {
            // Phase runs 0..1 every 2600 ms; the shift of twice the tile size is one full period
            // of the mirrored gradient, so the loop wraps without a jump.
            float phase = (jetzt - fokusSeit) % 2600 / 2600f; // Spiegelglanz fegt ueber den Rand
            Matrix m = new Matrix();
            m.setTranslate(w * phase * 2f, h * phase * 2f);
            sh.setLocalMatrix(m);
        }
        p.setColor(0xFFFFFFFF); p.setShader(sh); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(rw);
        c.drawPath(form, p); p.setShader(null);
        if (fok) { // Akzentfarbe als Glow-Ring
            // Accent ring at alpha 0xDD, drawn 0.6 border widths outside the outline with a
            // matching larger radius.
            p.setStrokeWidth(dp(1.5f)); p.setColor(0xDD000000 | (0x00FFFFFF & D.akzent));
            RectF glow = new RectF(aussen); glow.inset(-rw * 0.6f, -rw * 0.6f);
            c.drawRoundRect(glow, radius + rw * 0.6f, radius + rw * 0.6f, p);
        }
        p.setStyle(Paint.Style.FILL);
        schlossZeichnen(c, w);
        // Requesting the next frame only while active keeps both the sheen and the flares moving;
        // an unfocused tile redraws only when invalidated.
        if (fok) postInvalidateOnAnimation(); // Spiegelglanz animiert
    }

    /** BOX-Darstellung: Cover mit Banner oder Symbol, Metallrand im Fokus, Titel darunter. */
    void boxZeichnen(Canvas c, int w, int h, boolean fok, long jetzt) {
        // The edge colour is sampled only on the first box draw and cached, including a result of
        // 0.
        if (!fuellOk) { fuell = randFarbe(); fuellOk = true; } // Randfarbe nur einmal bestimmen
        // Cover fill, banner, stream and icon are all clipped to the rounded cover outline.
        c.save(); c.clipPath(form);
        p.setStyle(Paint.Style.FILL); p.setShader(null);
        if (banner != null) { // App-Banner bedeckt volle Breite
            banner.setBounds((int) aussen.left, (int) aussen.top, (int) Math.ceil(aussen.right), (int) Math.ceil(aussen.bottom));
            banner.draw(c);
        } else {
            // Cover-Flaeche in der Randfarbe des Symbols, sonst Akzent-Verlauf
            if (fuell != 0) { p.setColor(fuell); c.drawRect(aussen, p); }
            else {
                int f = Symbol.mischen(D.flaeche2, D.akzent, D.hell ? 0.25f : 0.35f);
                int dk = Symbol.mischen(f, 0xFF000000, 0.35f);
                p.setShader(new LinearGradient(0, aussen.top, 0, aussen.bottom,
                        new int[] { Symbol.mischen(f, 0xFFFFFFFF, 0.12f), f, dk }, null, Shader.TileMode.CLAMP));
                c.drawRect(aussen, p); p.setShader(null);
            }
            // Stream runs on the cover under the icon; its dark-or-light choice follows
            // Symbol.hell on the sampled fill when there is one, else D.hell.
            if (fok && GLUEH && bahnenAn) stromZeichnen(c, jetzt, fuell != 0 ? Symbol.hell(fuell) : D.hell);
            // Kachelbild darauf: Mini-Symbole (Gruppe) oder Symbol
            if (mini != null) {
                // Same 2x2 grid as onDraw but with 4% padding and 8% gaps inside symRect.
                float pad = symRect.width() * 0.04f, gap = symRect.width() * 0.08f;
                float cell = (symRect.width() - pad * 2 - gap) / 2;
                for (int m = 0; m < mini.size() && m < 4; m++) {
                    Drawable d = mini.get(m); if (d == null) continue;
                    float cx = symRect.left + pad + (m % 2) * (cell + gap);
                    float cy = symRect.top + pad + (m / 2) * (cell + gap);
                    d.setBounds((int) cx, (int) cy, (int) (cx + cell), (int) (cy + cell));
                    d.draw(c);
                }
            } else if (symbol != null) {
                symbol.setBounds((int) symRect.left, (int) symRect.top, (int) symRect.right, (int) symRect.bottom);
                symbol.draw(c);
            }
        }
        // Spiegel-Lichtweg ueber dem Cover (Apple-TV-Reflektion)
        p.setShader(new LinearGradient(0, aussen.top, 0, aussen.top + aussen.height() * 0.45f,
                fok ? 0x30FFFFFF : 0x18FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        c.drawRect(aussen, p); p.setShader(null);
        c.restore();
        p.setStyle(Paint.Style.STROKE);
        if (fok) { // Metallic-Spiegelrand (wie Standard-/Streamkacheln)
            float rw = dp(3.2f);
            Shader sh = new LinearGradient(0, 0, w, boxH, new int[] { metall(0), metall(1), metall(2), metall(3), metall(4) },
                    null, Shader.TileMode.MIRROR);
            // Same 2600 ms sheen as onDraw, but the gradient spans only the cover height boxH.
            float phase = (jetzt - fokusSeit) % 2600 / 2600f;
            Matrix m = new Matrix(); m.setTranslate(w * phase * 2f, boxH * phase * 2f); sh.setLocalMatrix(m);
            p.setColor(0xFFFFFFFF); p.setShader(sh); p.setStrokeWidth(rw);
            c.drawPath(form, p); p.setShader(null);
            p.setStrokeWidth(dp(1.6f)); p.setColor(0xEE000000 | (0x00FFFFFF & D.akzent));
            RectF glow = new RectF(aussen); glow.inset(-rw * 0.7f, -rw * 0.7f);
            c.drawRoundRect(glow, radius + rw * 0.7f, radius + rw * 0.7f, p);
        } else { // ruhig: feiner heller Rand
            p.setStrokeWidth(dp(1)); p.setColor(0x40FFFFFF);
            c.drawPath(form, p);
        }
        p.setStyle(Paint.Style.FILL);
        if (fok || markiert) { // App-Name im Fokus / bei Markierung
            // Title size is 62% of the strip below the cover but at least 12 dp, e.g. h 150 with
            // boxH 120 gives 18.6 px.
            tp.setColor(0xFFFFFFFF); tp.setTextSize(Math.max(dp(12), (h - boxH) * 0.62f));
            tp.setFakeBoldText(true); tp.setShadowLayer(dp(3), 0, dp(1), 0xEE000000);
            tp.setTextAlign(Paint.Align.CENTER);
            String label = TextUtils.ellipsize(titel, tp, textRect.width(), TextUtils.TruncateAt.END).toString();
            c.drawText(label, textRect.centerX(), textRect.top + tp.getTextSize() * 1.02f, tp);
            tp.clearShadowLayer();
        }
        schlossZeichnen(c, w);
        if (fok) postInvalidateOnAnimation(); // Spiegelglanz animiert
    }

    /**
     * Cache for boxZeichnen: fuell holds the sampled edge colour (0 for none), fuellOk marks it as
     * computed.
     */
    int fuell; boolean fuellOk;
    /** Mittlere opake Randfarbe des Symbols; 0, wenn der Rand nicht ueberwiegend opak ist. */
    int randFarbe() {
        // No symbol means no edge colour, which boxZeichnen treats as the accent-gradient case.
        Drawable s = symbol;
        if (s == null) return 0;
        if (Build.VERSION.SDK_INT >= 26 && s instanceof AdaptiveIconDrawable) {
            Drawable bg = ((AdaptiveIconDrawable) s).getBackground();
            // For adaptive icons only the background layer is sampled.
            if (bg != null) s = bg; // Adaptive: der Hintergrund IST die Markenfarbe
        }
        try {
            // Renders into a 48x48 ARGB scratch bitmap, restoring the drawable's own bounds
            // afterwards.
            Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(b);
            Rect prev = new Rect(s.getBounds());
            s.setBounds(0, 0, 48, 48); s.draw(cv); s.setBounds(prev);
            long r = 0, g = 0, bl = 0; int n = 0, total = 0;
            // Samples rows 2 and 45 and columns 2 and 45, near but not on the border; each i adds
            // one row and one column pixel per line, giving 192 samples in total.
            int[] spur = { 2, 45 };
            for (int i = 0; i < 48; i++)
                for (int line : spur)
                    for (int px : new int[] { b.getPixel(i, line), b.getPixel(line, i) }) {
                        total++;
                        // nur weitgehend opake Pixel zaehlen
                        if (Color.alpha(px) > 200) { r += Color.red(px); g += Color.green(px); bl += Color.blue(px); n++; }
                    }
            b.recycle();
            // Randfarbe nur, wenn der Rand ueberwiegend opak ist
            if (n < total * 0.55f) return 0; // fehlende Ecken = Form = echtes Icon
            // Channel averages over the opaque samples only; any failure while rendering or
            // sampling yields 0 instead.
            return Color.rgb((int) (r / n), (int) (g / n), (int) (bl / n));
        } catch (Throwable t) { return 0; }
    }

    /**
     * Badge is drawn only for locked or marked tiles: a 10 dp circle 17 dp in from the top right
     * corner, accent-coloured when marked, else translucent black.
     */
    void schlossZeichnen(Canvas c, int w) {
        if (!schloss && !markiert) return;
        p.setColor(markiert ? D.akzent : 0xCC000000); float r = dp(10);
        c.drawCircle(w - dp(17), dp(17), r, p);
        tp.setTextAlign(Paint.Align.CENTER); tp.setTextSize(dp(11));
        tp.setColor(0xFFFFFFFF); tp.setFakeBoldText(false);
        // The glyph depends on markiert; its baseline at 21 dp sits roughly centred in the circle.
        c.drawText(markiert ? "\u2194" : "\uD83D\uDD12", w - dp(17), dp(21), tp);
    }
}
