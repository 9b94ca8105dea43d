package de.velvitia.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.Layout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/** Eine Reihe mit getöntem Balken dahinter, in dessen Rahmen ein kurzer Stromstoß kriecht. */
public class BalkenZeile extends LinearLayout {

    boolean balken = true;
    /** Stromstoß darf erscheinen. */
    boolean glueh = true;

    final Paint paint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF bounds    = new RectF();
    final Random zufall   = new Random();
    final Path seg        = new Path();
    final float[] pos     = new float[2];
    final float dichte;

    /** Deckkraft des Balkenhintergrunds in %. */
    static int DECK = 100;

    /**
     * One running pulse. start is in uptime milliseconds and may lie in the future for a delayed
     * second pulse.
     */
    static final class Lauf {
        PathMeasure measure; float len;
        long dauer, start;
    }
    final List<Lauf> laeufe   = new ArrayList<>();
    /**
     * 0 means nothing has been scheduled yet. strom() then delays the first pulse by 400 ms.
     */
    long naechste;   // Zeitpunkt, ab dem der nächste Stromstoß starten darf
    int letzte = -1; // Rand, von dem der letzte Stoß kam (0=oben, 1=unten)

    public BalkenZeile(Context c) {
        super(c);
        dichte = c.getResources().getDisplayMetrics().density;
        setWillNotDraw(false); // zeichnet seinen Hintergrund selbst
    }

    /** Dichteunabhängige Pixel → echte Pixel. */
    float dp(float v) { return v * dichte; }

    /** Gleichverteilte Zufallszahl zwischen lo und hi. */
    float randomBetween(float lo, float hi) { return lo + zufall.nextFloat() * (hi - lo); }

    boolean dunkel() { return Kachel.hgDunkel; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!balken) return;
        var w = getWidth();
        var h = getHeight();
        // Eckradius höchstens 32 % der Höhe bzw. 18 dp
        var r = Math.min(h * 0.32f, dp(18));
        var rahmen = dp(1);
        // Inset by 1 dp so the 1.2 dp frame stroke is not cut off at the view edge.
        bounds.set(rahmen, rahmen, w - rahmen, h - rahmen);

        var d = Kachel.D;
        var dunkel = dunkel();
        // Farbverlauf: oben deckender als unten
        var top = Symbol.mischen(dunkel ? 0xFF0A0E15 : 0xFFFFFFFF, d.akzent, dunkel ? .14f : .06f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        var faktor = DECK / 100f; // Nutzer-Wert als Deckkraft des Hintergrunds
        // For example, dark with DECK = 100 gives 154. DECK = 200 gives 308, which is clamped to
        // 255.
        var oben = Math.min(255, Math.round((dunkel ? 154 : 176) * faktor));
        var unten = Math.min(255, Math.round((dunkel ? 120 : 150) * faktor));
        // The alpha goes into the top byte while the RGB of the mixed colour is kept.
        paint.setShader(new LinearGradient(0, 0, 0, h,
                (oben << 24) | (top & 0xFFFFFF),
                (unten << 24) | (top & 0xFFFFFF),
                Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bounds, r, r, paint);
        // Clear the shader, otherwise the frame stroke below would be painted with the gradient.
        paint.setShader(null);

        // feiner Rahmen
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.2f));
        paint.setColor(dunkel ? 0x40FFFFFF : 0x30000000);
        canvas.drawRoundRect(bounds, r, r, paint);
        paint.setStyle(Paint.Style.FILL);

        // The pulse is clipped to the rounded bar. Redrawing every 33 ms (about 30 fps) continues
        // only while both flags stay true.
        if (glueh && Kachel.GLUEH) {
            canvas.save();
            var clip = new Path();
            clip.addRoundRect(bounds, r, r, Path.Direction.CW);
            canvas.clipPath(clip);
            strom(canvas, SystemClock.uptimeMillis(), !dunkel); // im dunklen Balken heller, im hellen dunkler
            canvas.restore();
            postInvalidateDelayed(33);
        }
    }

    /** Neue Bahn für einen Stromstoß; null, wenn oben und unten kein Platz ist. */
    Path bahn() {
        var w = getWidth();
        var h = getHeight();
        var padT = getPaddingTop();
        var padB = getPaddingBottom();
        var padL = Math.max(getPaddingLeft(), dp(6));
        var padR = Math.max(getPaddingRight(), dp(6));
        var strich = dp(1.5f); // Abstand, damit der Strich im Padding bleibt

        // With both top and bottom padding under 4 dp there is no line to run on, and strom()
        // skips this pulse.
        if (padT < dp(4) && padB < dp(4)) return null; // kein Platz

        // Luecken suchen und eventuell durch eine Bahn springen
        var luecken = luecken();
        // 85 % of the time the pulse tries to weave through gaps between children. It falls back
        // to the edge route if durch() returns null.
        if (!luecken.isEmpty() && zufall.nextFloat() < .85f) {
            var sprung = durch(luecken);
            if (sprung != null) return sprung;
        }

        // obere/untere Linie innerhalb des Padding, links/rechts am Seitenrand
        var y1 = randomBetween(dp(.5f) + strich, Math.max(dp(1) + strich, padT - strich));
        var y2 = h - randomBetween(dp(.5f) + strich, Math.max(dp(1) + strich, padB - strich));
        var xl = randomBetween(dp(1) + strich, Math.max(dp(2) + strich, padL - strich));
        var xr = w - randomBetween(dp(1) + strich, Math.max(dp(2) + strich, padR - strich));

        // meist abwechselnd oben und unten beginnen
        var startRand = zufall.nextBoolean() ? 0 : 1;
        // If the random edge repeats the last one, it is flipped 70 % of the time, so the start
        // edges mostly alternate.
        if (startRand == letzte && zufall.nextFloat() < .7f) startRand = 1 - startRand;
        letzte = startRand;
        var startY = startRand == 0 ? y1 : y2; // Linie, auf der der Stoß beginnt
        var endeY = startRand == 0 ? 0f : h;
        var aussenLinks = zufall.nextBoolean();
        var nachLinks = !aussenLinks;

        var p = new Path();
        var startX = randomBetween(w * .05f, w * .95f); // Startpunkt irgendwo in der Breite
        // The short stub into the edge is at most 10 dp and never longer than the distance to that
        // edge.
        var fin = Math.min(dp(10), Math.abs(startY - endeY));
        if (zufall.nextInt(3) == 0) {
            // kurzes Stück aus dem Rand heraus auf die Linie
            var vor = (aussenLinks ? fin : -fin);
            p.moveTo(startX - vor, endeY);
            p.lineTo(startX, startY);
        } else {
            startX = aussenLinks ? -dp(2) : w + dp(2);
            p.moveTo(startX, startY); // außerhalb, dann laufen
        }
        var endX = randomBetween(w * .2f, w * .65f);
        // The turning point keeps at least 12 dp away from the side lines xl and xr.
        var kx1 = nachLinks ? Math.max(xl + dp(12), startX - endX) : Math.min(xr - dp(12), startX + endX);
        var sprung = zufall.nextFloat() < .3f;
        if (sprung) {
            // zur Ecke, daran entlang zur anderen Linie und versetzt wieder zurück
            var kecke = nachLinks ? xl : xr;
            var zielY = startRand == 0 ? y2 : y1;
            // The corner cut is at most 8 dp or 30 % of the distance between the two lines.
            var r = Math.min(dp(8), Math.abs(zielY - startY) * .3f);
            p.lineTo(kecke - (nachLinks ? -r : r), startY);
            p.lineTo(kecke, startY + (startRand == 0 ? r : -r));
            p.lineTo(kecke, zielY - (startRand == 0 ? r : -r));
            p.lineTo(kecke - (nachLinks ? -r : r), zielY);
            var back = randomBetween(w * .15f, w * .5f);
            var backX = nachLinks ? kecke + back : kecke - back;
            var zielRand = startRand == 0 ? h : 0f;
            // ganz kurzes Stück in den Rand
            var zielFin = Math.min(dp(10), Math.abs(zielY - zielRand));
            p.lineTo(backX, zielY);
            p.lineTo(backX - (nachLinks ? -zielFin : zielFin), zielRand);
        } else {
            p.lineTo(kx1, startY);
            p.lineTo(kx1 + (nachLinks ? -fin : fin), endeY); // ganz kurzes Stück in den Rand
        }
        return p;
    }

    /** Lücken von mindestens 12 dp zwischen den Kindern als [mitte, halbeBreite]. */
    List<float[]> luecken() {
        var raw = new ArrayList<float[]>();
        for (var i = 0; i < getChildCount(); i++) {
            var c = getChildAt(i);
            // Invisible, unmeasured and plain View children such as spacers never block a gap.
            if (c.getVisibility() != VISIBLE || c.getWidth() == 0 || c.getClass() == View.class) continue;
            float a = c.getLeft();
            float b = c.getRight();
            if (c instanceof TextView tv) {
                // leere Texte belegen keinen Platz
                var txt = tv.getText();
                if (txt == null || txt.toString().trim().isEmpty()) continue;
                // tatsächliche Textbreite plus etwas Abstand
                var textLayout = tv.getLayout();
                if (textLayout != null && textLayout.getLineCount() > 0) {
                    // Union of all text lines, so multi-line labels count with their widest
                    // extent.
                    var lL = Float.MAX_VALUE; var rR = -Float.MAX_VALUE;
                    for (var zeile = 0; zeile < textLayout.getLineCount(); zeile++) {
                        lL = Math.min(lL, textLayout.getLineLeft(zeile));
                        rR = Math.max(rR, textLayout.getLineRight(zeile));
                    }
                    a = c.getLeft() + tv.getTotalPaddingLeft() + lL - dp(4);
                    b = c.getLeft() + tv.getTotalPaddingLeft() + rR + dp(4);
                }
            } else if (c instanceof ImageView) {
                // nur das tatsächliche Bild überspringen, nicht seinen leeren Umschlag
                a = c.getLeft() + c.getPaddingLeft() - dp(2);
                b = c.getRight() - c.getPaddingRight() + dp(2);
            }
            raw.add(new float[]{a, b});
        }
        // The sweep below relies on the intervals being sorted by their left edge.
        Collections.sort(raw, (q, s) -> Float.compare(q[0], s[0]));
        var lück = new ArrayList<float[]>();
        var mergeGap = dp(12); // Texte näher beieinander → die Lücke ist nicht spaltbar
        var ende = -1f; // Vereinigung als Sweep über die Intervalle
        for (var r : raw) {
            // A gap is recorded only between the end of the union so far and the next start, and
            // only when it is at least 12 dp wide. Closer or overlapping intervals are merged.
            // With ende = 100 and next start 130, the gap is {115, 15}. Nothing is recorded before
            // the first child or after the last.
            if (ende < 0 || r[0] - ende >= mergeGap)
                if (ende >= 0) lück.add(new float[]{(r[0] + ende) / 2f, (r[0] - ende) / 2f});
            ende = Math.max(ende, r[1]);
        }
        return lück;
    }

    /** Bahn durch 1–3 Lücken: wechselt an der Mitte jeder Lücke zur anderen Linie. */
    Path durch(List<float[]> alle) {
        var w = getWidth();
        var h = getHeight();
        var padT = getPaddingTop();
        var padB = getPaddingBottom();
        var strich = dp(1.5f);
        var y1 = randomBetween(dp(.5f) + strich, Math.max(dp(1) + strich, padT - strich));
        var y2 = h - randomBetween(dp(.5f) + strich, Math.max(dp(1) + strich, padB - strich));

        var kopie = new ArrayList<>(alle);
        Collections.shuffle(kopie, zufall);
        // Takes 1 to min(3, size) gaps. The caller only calls this with a non-empty list.
        var anzahl = 1 + zufall.nextInt(Math.min(3, kopie.size()));
        var nimm = new ArrayList<>(kopie.subList(0, anzahl));
        // gleichmäßig von einer Seite zur anderen durchlaufen – nicht zufällig hin und her
        var nachRechts = zufall.nextBoolean();
        Collections.sort(nimm, (q, s) -> nachRechts ? Float.compare(q[0], s[0]) : Float.compare(s[0], q[0]));

        var oben = zufall.nextBoolean(); // startet auf der oberen Linie
        var y = oben ? y1 : y2; // aktuelle Linie
        var p = new Path();
        var xs = nimm.get(0)[0];
        // Mindestabstand zum Seitenrand
        var mx = dp(14);
        var vor = nachRechts ? 1f : -1f; // Laufrichtung als Vorzeichen
        if (zufall.nextFloat() < .6f) {
            var xl = xs - randomBetween(w * .06f, w * .3f) * vor; // ein Stück vor der ersten Lücke starten
            xl = Math.max(mx, Math.min(w - mx, xl));
            // The start stays at least 14 dp before the first gap, even if this overrides the side
            // clamp.
            if ((xs - xl) * vor < mx) xl = xs - mx * vor; // die Textlücke immer voll erreichen
            var endeY = oben ? 0f : h;
            var fin = Math.min(dp(10), Math.abs(y - endeY));
            p.moveTo(xl - fin * vor, endeY); // kurzes Stück aus dem Rand
            p.lineTo(xl, y);
        } else {
            p.moveTo(nachRechts ? -dp(2) : w + dp(2), y); // von außen herein
        }
        for (var lück : nimm) {
            var ziel = y == y1 ? y2 : y1; // an jeder Lücke zur anderen Linie springen
            // The hook is 1 to 6 dp, at most the half-width minus 1 dp so it fits inside the gap,
            // and at most 30 % of the line distance.
            var hk = Math.max(dp(1), Math.min(Math.min(dp(6), lück[1] - dp(1)), Math.abs(ziel - y) * .3f));
            var vz = ziel > y ? 1f : -1f;
            p.lineTo(lück[0] - vor * hk, y);
            p.lineTo(lück[0], y + vz * hk);
            p.lineTo(lück[0], ziel - vz * hk);
            p.lineTo(lück[0] + vor * hk, ziel);
            y = ziel;
        }
        var letzteMitte = nimm.get(nimm.size() - 1)[0];
        var ziel = randomBetween(w * .05f, w * .22f) * vor; // ganz kurzes Stück in die Richtung, in die es weiterläuft
        ziel = letzteMitte + ziel;
        ziel = Math.max(mx, Math.min(w - mx, ziel));
        // The path ends at least 10 dp past the last gap in the running direction.
        if ((ziel - letzteMitte) * vor < dp(10)) ziel = letzteMitte + dp(10) * vor;
        var rand = y == y1 ? 0f : h;
        var fin = Math.min(dp(10), Math.abs(y - rand));
        p.lineTo(ziel, y);
        p.lineTo(ziel + fin * vor, rand); // Stückchen in den Rand
        return p;
    }

    /** Stromstoß mit Lichtfleck und hellem Kopf. */
    void strom(Canvas canvas, long jetzt, boolean hell) {
        // neue Bahn(en) starten, wenn die Pause um ist (der allererste Stoß mit 400 ms Verzögerung)
        if (naechste == 0 || jetzt >= naechste) {
            var anzahl = zufall.nextFloat() < .55f ? 1 : 2; // manchmal zwei zugleich
            var abstand = naechste == 0 ? 400L : 0L;        // erster Stoß nicht sofort
            for (var i = 0; i < anzahl; i++) {
                var p = bahn();
                if (p == null) continue;
                var l = new Lauf();
                l.measure = new PathMeasure(p, false);
                l.len = l.measure.getLength();
                // Duration grows with length in dp at 16 to 26 ms per dp, with a minimum of 2.5 s.
                // For example, 300 dp at 20 ms gives 6000 ms.
                l.dauer = (long) Math.max(2500, l.len / dichte * randomBetween(16, 26)); // gleichmäßige Fahrt
                l.start = jetzt + abstand;
                // The delay accumulates, so a second pulse starts 400 to 3000 ms after the first.
                abstand += (long) randomBetween(400, 3000); // zweite startet kurz nach der ersten
                laeufe.add(l);
            }
            var ende = jetzt + abstand;
            // The next pulse waits until every running pulse, including its 700 ms fade-out, has
            // finished.
            for (var l : laeufe) ende = Math.max(ende, l.start + l.dauer + 700);
            naechste = ende + (long) randomBetween(1500, 5000); // kurze Pause bis zum nächsten Stoß
        }

        // Akzentfarbe, im hellen Balken schwarz
        var farbe = Kachel.D.akzent;
        if (hell) farbe = 0xFF000000;
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Iterate backwards so remove(i) does not skip the following entry.
        for (var i = laeufe.size() - 1; i >= 0; i--) {
            var l = laeufe.get(i);
            var t = jetzt - l.start;
            if (t < 0) continue;
            if (t > l.dauer + 700) { laeufe.remove(i); continue; }
            var vorn = Math.min(1f, t / (float) l.dauer);
            // nach dem Ende (t>dauer) blendet die Bahn in 700 ms aus
            var blitz = t <= l.dauer ? 1f : 1f - (t - l.dauer) / 700f;

            paint.setStyle(Paint.Style.STROKE);
            // bisher zurückgelegte Strecke als feiner Strich
            seg.reset();
            l.measure.getSegment(0f, l.len * vorn, seg, true);
            paint.setStrokeWidth(dp(1.2f));
            // 107.1 is 42 % of 255. With blitz = 0.5 the alpha is 53.
            paint.setColor((int) (blitz * 107.1f) << 24 | (farbe & 0xFFFFFF));
            canvas.drawPath(seg, paint);

            // Lichtfleck direkt am Anschlag (kein Schlepp)
            if (t <= l.dauer) {
                // heller Kopf über die letzten 4 dp
                var welleEnde = l.len * vorn;
                var welleStart = Math.max(0f, welleEnde - dp(4));
                // an Anfang und Ende sanft ein-/ausblenden
                var fade = Math.min(1f, Math.min(vorn, 1f - vorn) * 20f);
                l.measure.getPosTan(welleEnde, pos, null);
                paint.setStyle(Paint.Style.FILL);
                // weicher Kreis um die Spitze
                var r = dp(8);
                var kern = hell ? 0x000000 : farbe & 0xFFFFFF;
                paint.setShader(new RadialGradient(pos[0], pos[1], r,
                        new int[]{(int) (153 * fade) << 24 | kern, kern},
                        null, Shader.TileMode.CLAMP));
                canvas.drawCircle(pos[0], pos[1], r, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                // heller Kopf, dicker als der Strich
                paint.setStrokeWidth(dp(2.6f));
                var wOpak = (int) (255 * fade);
                var rgb = hell ? 0x000000 : 0xFFBFF6FF; // im hellen Balken schwarz, sonst helles Blauweiß
                paint.setColor((wOpak << 24) | (rgb & 0xFFFFFF));
                seg.reset();
                // A segment of at least 0.5 px, so the head is visible even at the very start.
                l.measure.getSegment(welleStart, Math.max(welleStart + .5f, welleEnde), seg, true);
                canvas.drawPath(seg, paint);
            }
        }
        // The paint is reused by onDraw, which never sets cap or join, so restore the defaults
        // here.
        paint.setShader(null);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
    }

}
