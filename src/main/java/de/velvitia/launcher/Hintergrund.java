/*
 * Renders fixed-size launcher backgrounds from a motif number and caches them as JPEG files, and
 * it prepares user photos for display. vorlage tries the cache first and otherwise calls erzeugen,
 * which picks a motif in a switch. Each motif is built from small drawing helpers that share one
 * Canvas, one Paint and one seeded Random, and every motif ends with the same edge darkening.
 * Helpers that set a shader or the stroke style reset it afterwards, so the next helper gets a
 * plain fill paint. Photos go through ladeBild (subsampled decode plus EXIF rotation), then
 * einpassen (which may call weich and kasten), and optionally vorschau.
 */
package de.velvitia.launcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Launcher-Hintergrundbilder: prozedural gerenderte Stil-Motive, als JPEG
 * zwischengespeichert, sowie Fotos (skaliert, gedreht, weichgezeichnet).
 */
final class Hintergrund {
    /**
     * Every motif helper draws in this 1920x1080 coordinate space, and einpassen caps its output
     * width at B.
     */
    static final int B = 1920, H = 1080;

    /** Bild-Nr. -> Stilname. 0 = bezogen auf die aktuelle Design-Farbe. */
    static final String[] NAMEN_DE = {
        "Design-Farbe", "Blauer Nebel", "Polarlicht", "Abendrot", "Tiefsee", "Rubinwellen", "Platin", "Sternenhimmel", "Lavendel-Lichter", "Smaragd-Kristall", "Goldlinien"
    };
    /**
     * Both arrays are indexed by motif number and hold 11 entries each, matching cases 0 to 10 of
     * erzeugen.
     */
    static final String[] NAMEN_EN = {
        "Design colour", "Blue Mist", "Aurora", "Sunset", "Deep Sea", "Ruby Waves", "Platinum", "Starry Sky", "Lavender Lights", "Emerald Crystal", "Golden Lines"
    };

    /** Liefert die Vorlage für ein Bild/Design aus dem Cache oder erzeugt und speichert sie. */
    static Bitmap vorlage(File dir, int bild, Design d) {
        // Only motif 0 depends on the Design, so only its file name carries d.id. For example,
        // motif 3 is cached as "hg-3.jpg", while motif 0 gets one file per design id.
        File f = new File(dir, "hg-" + bild + (bild == 0 ? "-" + d.id : "") + ".jpg");
        if (f.exists()) {
            Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
            // A file that exists but cannot be decoded is not returned. It is regenerated and
            // overwritten below.
            if (b != null) return b;
        }
        Bitmap b = erzeugen(bild, d);
        try {
            FileOutputStream fo = new FileOutputStream(f);
            // Write errors are swallowed. The freshly rendered bitmap is returned anyway, so a
            // failed save only means it is rendered again next time.
            b.compress(Bitmap.CompressFormat.JPEG, 92, fo);
            fo.close();
        } catch (Exception ignored) { }
        return b;
    }

    static Bitmap erzeugen(int bild, Design d) {
        Bitmap b = Bitmap.createBitmap(B, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The fixed seed per motif makes each motif render identically on every call. Because all
        // helpers draw from this one Random in sequence, adding or reordering a helper call shifts
        // the random values of every later call.
        Random r = new Random(4711 + bild);
        // Motif numbers outside 1 to 10, including 0, fall to the default design-based motif.
        switch (bild) {
            case 1: // Blauer Nebel
                verlauf(c, p, 0xFF04101F, 0xFF0B2A52);
                for (int i = 0; i < 9; i++)
                    nebel(c, p, r, new int[]{0xFF1E6BD6, 0xFF18C8FF, 0xFF3A4FD8}[i % 3], 85);
                break;
            case 2: // Polarlicht
                verlauf(c, p, 0xFF020B12, 0xFF06202A);
                for (int i = 0; i < 6; i++)
                    band(c, p, r, new int[]{0xFF2FE0A0, 0xFF18C8FF, 0xFF7B4FE0}[i % 3]);
                sterne(c, p, r, 160, 153);
                break;
            case 3: // Abendrot
                verlauf(c, p, 0xFF2A0F3A, 0xFFFF8A3D);
                // The glow is centred at 0.7·B, 0.78·H with radius 0.6·H (1344, 842.4 and 648 px).
                kreisLicht(c, p, 1344, 842.4f, 648f, 0xFFFFD27A, 204);
                for (int i = 0; i < 5; i++)
                    welle(c, p, r, H * (0.72f + i * 0.06f),
                          Symbol.mischen(0xFF3A1240, 0xFF120614, i / 5f), 255);
                break;
            case 4: // Tiefsee
                verlauf(c, p, 0xFF021A22, 0xFF000A10);
                for (int i = 0; i < 7; i++) strahl(c, p, r, 0xFF7FE8FF);
                for (int i = 0; i < 60; i++) blase(c, p, r, 0xFFBFF6FF);
                break;
            case 5: // Rubinwellen
                verlauf(c, p, 0xFF1A0308, 0xFF3A0A16);
                for (int i = 0; i < 9; i++)
                    welle(c, p, r, H * (0.25f + i * 0.08f), Symbol.mischen(0xFFFF4D6D, 0xFF5A0B1C, i / 9f), 112);
                break;
            case 6: // Platin
                metall(c, p, r);
                break;
            case 7: // Sternenhimmel
                verlauf(c, p, 0xFF01030C, 0xFF0A1838);
                nebel(c, p, r, 0xFF3A4FD8, 48);
                nebel(c, p, r, 0xFF8A3DD8, 37);
                sterne(c, p, r, 900, 255);
                break;
            case 8: // Lavendel-Lichter
                verlauf(c, p, 0xFF1C1430, 0xFF3A2A5C);
                for (int i = 0; i < 46; i++)
                    bokeh(c, p, r, new int[]{0xFFB59CFF, 0xFFE8B5FF, 0xFF7B4FE0, 0xFFFFC8F0}[i % 4]);
                break;
            case 9: // Smaragd-Kristall
                kristall(c, p, r, 0xFF063A26, 0xFF2FD98A);
                break;
            case 10: // Goldlinien
                verlauf(c, p, 0xFF050505, 0xFF15110A);
                for (int i = 0; i < 16; i++) goldLinie(c, p, r, i);
                break;
            default: // Bild 0: bezogen auf die gewählte Design-Farbe
                // d.hell selects a smaller Symbol.mischen factor here and lower glow alphas below.
                verlauf(c, p, d.hg, Symbol.mischen(d.hg, d.akzent, d.hell ? 0.10f : 0.16f));
                // Two glows from opposite corners, (0,0) and (B,H).
                kreisLicht(c, p, 0, 0, 972f, d.akzent, d.hell ? 48 : 69);
                kreisLicht(c, p, B, H, 864f, d.akzent, d.hell ? 32 : 48);
                break;
        }
        // abschließende Abdunkelung zum Bildrand als stufenloser Radialverlauf
        p.setShader(new RadialGradient(B / 2f, H / 2f, 1440f, 0x00000000, 0x88000000, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, B, H, p);
        // The Paint is reused by the caller's next drawing, so the shader must not stay attached.
        p.setShader(null);
        return b;
    }

    // ---- Grafik-Bausteine ----

    static void verlauf(Canvas c, Paint p, int oben, int unten) {
        // The gradient axis runs diagonally from (0,0) to (0.3·B, H). CLAMP keeps the end colours
        // beyond that span.
        p.setShader(new LinearGradient(0, 0, B * 0.3f, H, oben, unten, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, B, H, p);
        p.setShader(null);
    }

    /**
     * Replaces only the top byte, so alpha is expected in 0 to 255. For example,
     * mitAlpha(0xFF18C8FF, 85) gives 0x5518C8FF.
     */
    static int mitAlpha(int argb, int alpha) { return (alpha << 24) | (argb & 0xFFFFFF); }

    static void kreisLicht(Canvas c, Paint p, float x, float y, float radius, int farbe, int alpha) {
        // Fades from the given alpha at the centre to fully transparent at the radius. Drawing a
        // circle of that radius limits the work to the visible disk.
        p.setShader(new RadialGradient(x, y, radius, mitAlpha(farbe, alpha), mitAlpha(farbe, 0), Shader.TileMode.CLAMP));
        c.drawCircle(x, y, radius, p);
        p.setShader(null);
    }

    static void nebel(Canvas c, Paint p, Random r, int farbe, int alpha) {
        // Consumes three random values in the order x, y, radius. The radius lies between 0.3·H
        // and 0.9·H, i.e. 324 to 972 px.
        kreisLicht(c, p, r.nextFloat() * B, r.nextFloat() * H, H * (0.30f + r.nextFloat() * 0.60f), farbe, alpha);
    }

    static void sterne(Canvas c, Paint p, Random r, int anzahl, int maxAlpha) {
        for (int i = 0; i < anzahl; i++) {
            float g = r.nextFloat();
            // Alpha lies between 30 % and 100 % of maxAlpha.
            int alpha = (int) (maxAlpha * (0.3f + 0.7f * r.nextFloat()));
            p.setColor(mitAlpha(0xFFFFFFFF, alpha));
            // Squaring g biases radii toward the low end of 0.6 to 3.2 px, so most stars are
            // small.
            c.drawCircle(r.nextFloat() * B, r.nextFloat() * H, 0.6f + g * g * 2.6f, p);
        }
    }

    /**
     * Builds a closed ribbon. The upper sine edge is traced left to right, and the lower edge is
     * traced back right to left. The lower edge is offset by dick and phase-shifted by 0.6, so the
     * thickness varies along x.
     */
    static void band(Canvas c, Paint p, Random r, int farbe) {
        Path pfad = new Path();
        float basis = H * (0.15f + r.nextFloat() * 0.50f);
        float amplitude = H * (0.05f + r.nextFloat() * 0.12f);
        float phase = (float) (r.nextFloat() * 6.0);
        float dick = H * (0.08f + r.nextFloat() * 0.12f);
        pfad.moveTo(0, basis);
        // B is a multiple of 24 (80 steps), so the last point lands exactly on x = B.
        for (int i = 0; i <= B; i += 24)
            pfad.lineTo(i, (float) (basis + amplitude * Math.sin(i / 260.0 + phase)));
        for (int i = B; i >= 0; i -= 24)
            pfad.lineTo(i, (float) (basis + dick + amplitude * Math.sin(i / 260.0 + phase + 0.6)));
        pfad.close();
        // A vertical fade from transparent at the top to alpha 112 at the bottom. MIRROR reflects
        // the gradient outside this span rather than clamping it.
        p.setShader(new LinearGradient(0, basis - amplitude, 0, basis + dick + amplitude,
            mitAlpha(farbe, 0), mitAlpha(farbe, 112), Shader.TileMode.MIRROR));
        c.drawPath(pfad, p);
        p.setShader(null);
    }

    /**
     * Fills the region between a sine curve and the bottom edge. The path starts at (0,H), follows
     * the curve and returns via (B,H). The frequenz divisor of 180 to 380 px per radian sets the
     * wavelength.
     */
    static void welle(Canvas c, Paint p, Random r, float basis, int farbe, int alpha) {
        Path pfad = new Path();
        float amplitude = H * (0.02f + r.nextFloat() * 0.05f);
        float phase = (float) (r.nextFloat() * 6.0);
        float frequenz = 180f + r.nextFloat() * 200f;
        pfad.moveTo(0, H);
        for (int i = 0; i <= B; i += 20)
            pfad.lineTo(i, (float) (basis + amplitude * Math.sin(i / frequenz + phase)));
        pfad.lineTo(B, H);
        pfad.close();
        p.setColor(mitAlpha(farbe, alpha));
        c.drawPath(pfad, p);
    }

    /**
     * A trapezoid with top width breite at x and bottom width 3·breite. The bottom is shifted
     * sideways by neigung, which ranges from −250 to 250 px.
     */
    static void strahl(Canvas c, Paint p, Random r, int farbe) {
        float x = r.nextFloat() * B;
        float breite = 60 + r.nextFloat() * 180;
        float neigung = (r.nextFloat() - 0.5f) * 500;
        Path pfad = new Path();
        pfad.moveTo(x, 0);
        pfad.lineTo(x + breite, 0);
        pfad.lineTo(x + breite * 3 + neigung, H);
        pfad.lineTo(x + neigung, H);
        pfad.close();
        // Fades from alpha 56 at the top to transparent at the bottom.
        p.setShader(new LinearGradient(0, 0, 0, H, mitAlpha(farbe, 56), mitAlpha(farbe, 0), Shader.TileMode.CLAMP));
        c.drawPath(pfad, p);
        p.setShader(null);
    }

    static void blase(Canvas c, Paint p, Random r, int farbe) {
        float x = r.nextFloat() * B, y = r.nextFloat() * H;
        float radius = 2 + r.nextFloat() * 9;
        // Switches to a 1.5 px outline. The style is set back to FILL afterwards, because the
        // other helpers rely on filling.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.5f);
        p.setColor(mitAlpha(farbe, 80));
        c.drawCircle(x, y, radius, p);
        p.setStyle(Paint.Style.FILL);
    }

    static void bokeh(Canvas c, Paint p, Random r, int farbe) {
        float x = r.nextFloat() * B, y = r.nextFloat() * H;
        float radius = 20 + r.nextFloat() * 110;
        // Three stops (alpha 64 at the centre, 48 at 80 % of the radius, 0 at the edge) give a
        // nearly flat disc with a soft rim. The radius ranges from 20 to 130 px.
        p.setShader(new RadialGradient(x, y, radius,
            new int[]{mitAlpha(farbe, 64), mitAlpha(farbe, 48), mitAlpha(farbe, 0)}, new float[]{0f, 0.8f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(x, y, radius, p);
        p.setShader(null);
    }

    static void metall(Canvas c, Paint p, Random r) {
        // The position array is null, so the five colours are spaced evenly along the diagonal.
        p.setShader(new LinearGradient(0, 0, B, H, new int[]{0xFF2A2F36, 0xFF5D6672, 0xFF2F343B, 0xFF6B7480, 0xFF23272D}, null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, B, H, p);
        p.setShader(null);
        // Every second row gets a 1 px line, randomly white or black, with alpha from 6 to 19.
        // That gives 540 lines of texture.
        for (int y = 0; y < H; y += 2) {
            p.setColor(mitAlpha(r.nextBoolean() ? 0xFFFFFFFF : 0xFF000000, 6 + r.nextInt(14)));
            c.drawRect(0, y, B, y + 1, p);
        }
        // The centre at 576, 216 is 0.3·B, 0.2·H.
        kreisLicht(c, p, 576, 216, 756, 0xFFFFFFFF, 40); // Lichtschein oben links
    }

    /**
     * Builds a jittered point grid of 7 rows by 10 columns and splits each cell into two shaded
     * triangles.
     */
    static void kristall(Canvas c, Paint p, Random r, int farbe1, int farbe2) {
        int zellen = 7;
        float[][] px = new float[zellen][zellen + 3];
        float[][] py = new float[zellen][zellen + 3];
        for (int j = 0; j <= zellen - 1; j++)
            for (int i = 0; i <= zellen + 2; i++) {
                boolean rand = i == 0 || i == zellen + 2;
                float jitter = rand ? 0 : (r.nextFloat() - 0.5f) * 140;
                // Columns sit at i·B/9 with ±70 px jitter. Columns 0 and 9 are not jittered, so
                // the mesh reaches exactly x = 0 and x = B.
                px[j][i] = (float) (i * B) / (zellen + 2) + jitter;
                // Rows sit at j·H/6 with ±60 px jitter, except the first and last rows. For
                // interior rows this draws one extra random value per point.
                float rj = j == 0 || j == zellen - 1 ? 0 : (r.nextFloat() - 0.5f) * 120;
                py[j][i] = (float) (j * H) / (zellen - 1) + rj;
            }
        for (int j = 0; j < zellen - 1; j++)
            for (int i = 0; i < zellen + 2; i++)
                for (int hl = 0; hl < 2; hl++) {
                    Path pfad = new Path();
                    // Triangle 0 covers the upper-left half of the cell and triangle 1 the
                    // lower-right half. They share the diagonal from (j,i+1) to (j+1,i), so the
                    // cells tile without gaps.
                    if (hl == 0) {
                        pfad.moveTo(px[j][i], py[j][i]);
                        pfad.lineTo(px[j][i + 1], py[j][i + 1]);
                        pfad.lineTo(px[j + 1][i], py[j + 1][i]);
                    } else {
                        pfad.moveTo(px[j][i + 1], py[j][i + 1]);
                        pfad.lineTo(px[j + 1][i + 1], py[j + 1][i + 1]);
                        pfad.lineTo(px[j + 1][i], py[j + 1][i]);
                    }
                    pfad.close();
                    // This is the column distance from the centre (4.5), normalised by 9. For
                    // example, i = 0 gives 0.5 and i = 4 gives about 0.056. Central columns
                    // therefore reach higher brightness: the mix factor hell·0.6 is at most 0.42
                    // there, against about 0.26 at the edge.
                    float abstand = Math.abs(i - (zellen + 2) / 2f) / (zellen + 2);
                    float hell = 0.15f + 0.55f * r.nextFloat() * (1f - abstand);
                    p.setColor(Symbol.mischen(farbe1, farbe2, hell * 0.6f));
                    c.drawPath(pfad, p);
                }
        kreisLicht(c, p, B / 2f, H * 0.4f, 864f, farbe2, 48);
    }

    static void goldLinie(Canvas c, Paint p, Random r, int i) {
        Path pfad = new Path();
        // Baselines step from 0.20·H (i = 0) to 0.80·H (i = 15), each with ±20 px jitter.
        float basis = H * (0.20f + i * 0.04f) + (r.nextFloat() - 0.5f) * 40;
        float amplitude = 80 + r.nextFloat() * 140;
        float phase = (float) (i * 0.25);
        pfad.moveTo(-20, basis);
        // The path runs from −20 past B, so the stroke ends lie outside the visible area.
        for (int x = 0; x <= B + 20; x += 16) {
            // The cos(x/900) term acts as a slow envelope on the 80 to 220 px amplitude, so the
            // sine swings grow and shrink across the width.
            float y = (float) (basis + amplitude * Math.sin(x / 420.0 + phase) * Math.cos(x / 900.0));
            pfad.lineTo(x, y);
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.4f + r.nextFloat() * 1.8f);
        // A horizontal gradient with transparent end stops fades each line out at the left and
        // right edges.
        p.setShader(new LinearGradient(0, 0, B, 0, new int[]{0x00FFD27A, 0xCCFFE3A0, 0xFFB8892D, 0xCCFFE3A0, 0x00FFD27A}, null, Shader.TileMode.CLAMP));
        c.drawPath(pfad, p);
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
    }

    // ---- Fotos: skaliert, gedreht, weichgezeichnet ----

    static Bitmap ladeBild(String pfad) {
        try {
            // ganzzahlige Vorverkleinerung auf ~Hintergrund-Format (RAM-schonend)
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first decode only reads the image size and allocates no pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pfad, o);
            int stufe = 1;
            while (o.outWidth / (stufe * 2) >= B && o.outHeight / (stufe * 2) >= H) stufe *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = stufe;
            Bitmap quelle = BitmapFactory.decodeFile(pfad, o2);
            int ausrichtung = 0;
            // A missing tag yields 1 and an exception leaves 0. Neither value leads to a rotation
            // in drehen.
            try { ausrichtung = new ExifInterface(pfad).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1); }
            catch (Throwable ignored) { }
            return drehen(quelle, ausrichtung);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Weichzeichnen mit dreifachem Kastenfilter; Stärke 1 schwach, sonst stark. */
    static Bitmap weich(Bitmap b, int staerke) {
        // In these cases the input itself is returned. Otherwise the result is a new, smaller
        // bitmap.
        if (b == null || staerke <= 0) return b;
        // auf höchstens 480 Pixel Breite verkleinerte, veränderbare Kopie
        int breite = Math.min(480, b.getWidth());
        // Keeps the aspect ratio, so for example 1920x1080 becomes 480x270. The height is at least
        // 1 px.
        int hoehe = Math.max(1, Math.round(breite * (float) b.getHeight() / b.getWidth()));
        b = Bitmap.createScaledBitmap(b, breite, hoehe, true).copy(Bitmap.Config.ARGB_8888, true);
        int n = breite * hoehe;
        int[] px = new int[n], tmp = new int[n];
        b.getPixels(px, 0, breite, 0, 0, breite, hoehe);
        // The window width is 2·radius+1, i.e. 7 px or 17 px. Three box passes together
        // approximate a Gaussian blur.
        int radius = staerke == 1 ? 3 : 8;
        for (int runde = 0; runde < 3; runde++) {
            kasten(px, tmp, breite, hoehe, radius); // horizontal
            // Each kasten call writes its output transposed. The first call turns px into a
            // column-major tmp, and the second blurs the other axis and restores row order in px.
            kasten(tmp, px, hoehe, breite, radius); // vertikal (transponiert)
        }
        b.setPixels(px, 0, breite, 0, 0, breite, hoehe);
        return b;
    }

    /** Ein Kastenfilter-Durchlauf mit Randwiederholung, ARGB-Kanäle einzeln gemittelt, Ausgabe transponiert. */
    static void kasten(int[] von, int[] nach, int breite, int hoch, int radius) {
        // Each row keeps a running sum per channel. The largest sum is 17·255, so int cannot
        // overflow.
        float skal = 1f / (2 * radius + 1);
        for (int y = 0; y < hoch; y++) {
            int zeile = y * breite;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            // The initial window covers −radius to radius with indices clamped to the row. For
            // example, with radius 3, pixel 0 is counted four times.
            for (int k = -radius; k <= radius; k++) {
                int farbe = von[zeile + Math.min(breite - 1, Math.max(0, k))];
                sa += farbe >>> 24;
                sr += (farbe >> 16) & 255;
                sg += (farbe >> 8) & 255;
                sb += farbe & 255;
            }
            for (int x = 0; x < breite; x++) {
                // The average of each channel is at most 255, so shifting alpha by 24 stays within
                // int.
                nach[x * hoch + y] = (Math.round(sa * skal) << 24) | (Math.round(sr * skal) << 16)
                    | (Math.round(sg * skal) << 8) | Math.round(sb * skal);
                // Slides the window: it drops index x−radius and adds x+radius+1, both clamped, so
                // each output costs constant time regardless of radius.
                int raus = von[zeile + Math.max(0, x - radius)];
                int rein = von[zeile + Math.min(breite - 1, x + radius + 1)];
                sa += (rein >>> 24) - (raus >>> 24);
                sr += ((rein >> 16) & 255) - ((raus >> 16) & 255);
                sg += ((rein >> 8) & 255) - ((raus >> 8) & 255);
                sb += (rein & 255) - (raus & 255);
            }
        }
    }

    /** Kleine Miniatur (320x180). */
    static Bitmap vorschau(Bitmap b) {
        Bitmap m = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(m);
        // Draws the whole source into 320x180 without keeping its aspect ratio.
        c.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(0, 0, 320, 180), new Paint(Paint.FILTER_BITMAP_FLAG));
        return m;
    }

    // ---- Bild in eine Fläche einpassen ----

    /**
     * Passt ein Bild in eine Fläche von width x height ein; die Ausgabe
     * ist höchstens B breit und hat das Seitenverhältnis der Fläche.
     */
    static Bitmap einpassen(Bitmap quelle, int width, int height) {
        return einpassen(quelle, width, height, 0);
    }

    /**
     * Mit Anzeigemodus: 1 füllend mit Zoom/Bereich, 2 gestreckt, sonst
     * vollständig vor weichgezeichnetem, abgedunkeltem Hintergrund
     * (bei nahezu gleichem Seitenverhältnis gestreckt).
     */
    static Bitmap einpassen(Bitmap quelle, int width, int height, int modus) {
        return einpassen(quelle, width, height, modus, 0, 100);
    }

    /**
     * Mit Zoom in Prozent (mindestens 100) und Bildbereich 1-9
     * (1-3 oben, ab 6 unten; 1, 4, 6 links, 3, 5, 8 rechts; sonst Mitte).
     * Zoom und Bereich gelten nur für Modus 1.
     */
    static Bitmap einpassen(Bitmap quelle, int width, int height, int modus, int bereich, int zoom) {
        // A null source or an area without size returns the input unchanged.
        if (quelle == null || width <= 0 || height <= 0) return quelle;
        float bvh = (float) quelle.getWidth() / quelle.getHeight();
        int ausgabeB = Math.min(width, B);
        // Width is capped at B, and the height follows the area's aspect ratio. For example, an
        // area of 2560x1440 yields 1920x1080, and 1080x2400 stays 1080x2400.
        int ausgabeH = Math.max(1, Math.round(ausgabeB * (float) height / width));
        Bitmap aus = Bitmap.createBitmap(ausgabeB, ausgabeH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(aus);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Mode 2 always stretches. Other modes except 1 also stretch when the aspect ratios differ
        // by less than 2 %, e.g. a 1920x1080 photo into 2560x1440. Mode 1 never stretches here.
        if (modus == 2 || (modus != 1 && Math.abs(bvh / ((float) width / height) - 1f) < 0.02f)) {
            c.drawBitmap(quelle, null, new Rect(0, 0, ausgabeB, ausgabeH), p);
        } else if (modus == 1) {
            // Zoom + Bereich: randlos füllend skaliert, dann verschoben -
            // Ecke/Mitte = sichtbarer Bildausschnitt.
            float f = Math.max(ausgabeB / (float) quelle.getWidth(),
                ausgabeH / (float) quelle.getHeight()) * Math.max(100, zoom) / 100f;
            float bw = quelle.getWidth() * f, bh = quelle.getHeight() * f;
            // gh and gv are 0 for left/top, 1 for centre and 2 for right/bottom. Bereich 0 and
            // other unlisted values centre the image on both axes.
            int gh = (bereich == 1 || bereich == 4 || bereich == 6) ? 0
                : (bereich == 3 || bereich == 5 || bereich == 8) ? 2 : 1;
            int gv = (bereich >= 1 && bereich <= 3) ? 0 : bereich >= 6 ? 2 : 1;
            // Since the scaled image is at least as large as the output, x and y are never
            // positive, so the output is fully covered. In the 1920x1440 example with centring, y
            // = (1080−1440)/2 = −180.
            float x = gh == 0 ? 0 : gh == 2 ? ausgabeB - bw : (ausgabeB - bw) / 2f;
            float y = gv == 0 ? 0 : gv == 2 ? ausgabeH - bh : (ausgabeH - bh) / 2f;
            c.drawBitmap(quelle, null, new RectF(x, y, x + bw, y + bh), p);
        } else {
            // The blurred copy is at most 480 px wide. Stretching it to cover the output softens
            // it further.
            Bitmap weichzeichnung = weich(quelle, 2);
            // randfüllende, weichgezeichnete Kopie als Hintergrund ...
            float f = Math.max(ausgabeB / (float) weichzeichnung.getWidth(), ausgabeH / (float) weichzeichnung.getHeight());
            float bw = weichzeichnung.getWidth() * f, bh = weichzeichnung.getHeight() * f;
            c.drawBitmap(weichzeichnung, null, new RectF((ausgabeB - bw) / 2, (ausgabeH - bh) / 2, (ausgabeB + bw) / 2, (ausgabeH + bh) / 2), p);
            c.drawColor(0x77000000);
            // ... davor das vollständige Originalbild
            f = Math.min(ausgabeB / (float) quelle.getWidth(), ausgabeH / (float) quelle.getHeight());
            bw = quelle.getWidth() * f;
            bh = quelle.getHeight() * f;
            c.drawBitmap(quelle, null, new RectF((ausgabeB - bw) / 2, (ausgabeH - bh) / 2, (ausgabeB + bw) / 2, (ausgabeH + bh) / 2), p);
        }
        return aus;
    }

    /** Dreht ein Bild nach seinen EXIF-Daten aufrecht. */
    static Bitmap drehen(Bitmap quelle, int ausrichtung) {
        if (quelle == null) return null;
        // Only the three pure rotation values are handled. Mirrored orientations and all other
        // values give 0 and return the source unchanged.
        int grad = ausrichtung == ExifInterface.ORIENTATION_ROTATE_90 ? 90
            : ausrichtung == ExifInterface.ORIENTATION_ROTATE_180 ? 180
            : ausrichtung == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (grad == 0) return quelle;
        Matrix m = new Matrix();
        m.postRotate(grad);
        try {
            // With a matrix, createBitmap sizes the result to the rotated bounds, so width and
            // height swap for 90 and 270 degrees.
            return Bitmap.createBitmap(quelle, 0, 0, quelle.getWidth(), quelle.getHeight(), m, true);
        } catch (Throwable t) {
            return quelle; // bei Fehler unverändert zurückgeben
        }
    }
}
