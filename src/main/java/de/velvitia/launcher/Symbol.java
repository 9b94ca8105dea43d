package de.velvitia.launcher;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import java.util.HashMap;
import java.util.Map;

/** Ein Zeichen (Emoji oder Zeichen wie ⚙ 🔍 📺) als Drawable, gezeichnet in einem von 15 Stilen. */
final class Symbol extends Drawable {
    /** Assets der App, aus denen eine eigene Schrift geladen wird. */
    static AssetManager AM;
    /** Stil in Gebrauch, Index in STIL_DE/STIL_EN. */
    static int STIL = 13;
    static final String[] STIL_DE = {"Einfach", "Kreis", "Quadrat", "Abgerundet", "Ring", "Rahmen", "Raute",
            "Sechseck", "Schatten", "Leuchten", "Verlauf", "Glas", "Flach", "Akzent", "Kontur"};
    static final String[] STIL_EN = {"Plain", "Circle", "Square", "Rounded", "Ring", "Frame", "Diamond",
            "Hexagon", "Shadow", "Glow", "Gradient", "Glass", "Flat", "Accent", "Outline"};
    /** Fläche und Akzentfarbe des Designs. */
    static int GRUND = 0xFF0C1624, AKZENT = 0xFF18C8FF;
    /** Gezeichnete Symbole, nach Zeichen, Farbe, Stil und Größe. */
    static final Map<String, Bitmap> CACHE = new HashMap<>();

    final String glyph;
    final int farbe;
    final String schrift;
    /** Stil dieses Symbols; anfangs der in Gebrauch. */
    int stil = STIL;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /** schrift: Schriftdatei in den Assets, null für die des Systems. */
    Symbol(String glyph, int farbe, String schrift) {
        this.glyph = glyph;
        this.farbe = farbe;
        this.schrift = schrift;
    }

    /** Mischt zwei ARGB-Farben; f ist der Anteil von b. */
    static int mischen(int a, int b, float f) {
        f = Math.max(0f, Math.min(1f, f));
        int e = 0;
        for (int s = 0; s <= 24; s += 8) {
            int x = (a >>> s) & 0xFF, y = (b >>> s) & 0xFF;
            e |= Math.round(x + (y - x) * f) << s;
        }
        return e;
    }

    /** Helle Farbe (wahrgenommene Helligkeit über der Mitte). */
    static boolean hell(int farbe) {
        int r = (farbe >> 16) & 0xFF, g = (farbe >> 8) & 0xFF, b = farbe & 0xFF;
        return r * 299 + g * 587 + b * 114 > 140000;
    }

    /** Ob der Stil in Gebrauch Symbole in ihren eigenen Farben zeichnet statt in der Akzentfarbe. */
    static boolean eigeneFarben() {
        return STIL < 12;
    }

    @Override
    public void draw(Canvas c) {
        Rect r = getBounds();
        int w = r.width(), h = r.height();
        if (w <= 0 || h <= 0) return;
        String k = glyph + '|' + farbe + '|' + stil + '|' + w + 'x' + h + '|' + schrift;
        Bitmap b;
        synchronized (CACHE) {
            b = CACHE.get(k);
            if (b == null) {
                b = malen(w, h);
                CACHE.put(k, b);
            }
        }
        c.drawBitmap(b, r.left, r.top, p);
    }

    /** Zeichnet Platte und Zeichen des Stils in ein neues Bild. */
    Bitmap malen(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint f = new Paint(Paint.ANTI_ALIAS_FLAG);
        float s = Math.min(w, h), cx = w / 2f, cy = h / 2f, rad = s / 2f;
        int zeichen = farbe;
        f.setColor(farbe);
        switch (stil) {
            case 1: c.drawCircle(cx, cy, rad, f); zeichen = hell(farbe) ? GRUND : 0xFFFFFFFF; break;
            case 2: c.drawRect(0, 0, w, h, f); zeichen = hell(farbe) ? GRUND : 0xFFFFFFFF; break;
            case 3: c.drawRoundRect(0, 0, w, h, s / 4f, s / 4f, f); zeichen = hell(farbe) ? GRUND : 0xFFFFFFFF; break;
            case 4: case 5:
                f.setStyle(Paint.Style.STROKE);
                f.setStrokeWidth(s / 14f);
                if (stil == 4) c.drawCircle(cx, cy, rad - s / 28f, f);
                else c.drawRect(s / 28f, s / 28f, w - s / 28f, h - s / 28f, f);
                break;
            case 6: case 7: {
                Path pf = new Path();
                int ecken = stil == 6 ? 4 : 6;
                for (int i = 0; i < ecken; i++) {
                    double a = Math.PI * 2 * i / ecken - Math.PI / 2;
                    float x = cx + (float) Math.cos(a) * rad, y = cy + (float) Math.sin(a) * rad;
                    if (i == 0) pf.moveTo(x, y); else pf.lineTo(x, y);
                }
                pf.close();
                c.drawPath(pf, f);
                zeichen = hell(farbe) ? GRUND : 0xFFFFFFFF;
                break;
            }
            case 10:
                f.setShader(new LinearGradient(0, 0, 0, h, mischen(farbe, 0xFFFFFFFF, 0.35f),
                        mischen(farbe, 0xFF000000, 0.35f), Shader.TileMode.CLAMP));
                c.drawCircle(cx, cy, rad, f);
                zeichen = 0xFFFFFFFF;
                break;
            case 11:
                f.setColor((mischen(GRUND, farbe, 0.35f) & 0xFFFFFF) | 0x99000000);
                c.drawCircle(cx, cy, rad, f);
                f.setColor(0x40FFFFFF);
                c.drawOval(cx - rad * 0.7f, cy - rad * 0.9f, cx + rad * 0.7f, cy - rad * 0.1f, f);
                break;
            default:
                break;
        }
        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean platte = stil >= 1 && stil <= 3 || stil == 6 || stil == 7 || stil == 10 || stil == 11;
        boolean einfaerben = platte || stil >= 12;
        // Zielfarbe beim Einfärben; einfarbige Zeichen werden zu ihr hin schwarz (dunkle) oder weiß (helle) gemalt
        int ziel = stil == 12 ? mischen(farbe, GRUND, 0.25f) : stil >= 13 ? farbe : zeichen;
        boolean licht = hell(ziel);
        t.setColor(einfaerben ? (licht ? 0xFFFFFFFF : 0xFF000000) : zeichen);
        if (schrift != null && AM != null) t.setTypeface(Typeface.createFromAsset(AM, schrift));
        t.setTextSize(s * (platte || stil == 4 || stil == 5 ? 0.56f : 0.8f));
        t.setTextAlign(Paint.Align.CENTER);
        if (stil == 8) t.setShadowLayer(s / 12f, s / 24f, s / 16f, 0xAA000000);
        if (stil == 9) t.setShadowLayer(s / 6f, 0, 0, farbe);
        float y = cy - (t.descent() + t.ascent()) / 2f;
        // Zeichen erst in eigenen Farben, dann je nach Stil eingefärbt (flach, Akzent, Kontur)
        Bitmap z = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas zc = new Canvas(z);
        if (stil == 14) {
            t.setStyle(Paint.Style.STROKE);
            t.setStrokeWidth(s / 30f);
        }
        zc.drawText(glyph, cx, y, t);
        Paint farbig = null;
        if (einfaerben) {
            // Zielfarbe je nach Helligkeit des Zeichens: eine dunkle hellt sich zu Weiß hin auf, eine helle
            // dunkelt an den dunklen Stellen ab; einfarbig, Einzelheiten bleiben sichtbar
            float[] m = new float[20];
            for (int i = 0; i < 3; i++) {
                int k = (ziel >> (16 - 8 * i)) & 0xFF;
                float weiss = (licht ? k : 255 - k) / 255f * 0.7f;
                m[i * 5] = weiss * 0.299f;
                m[i * 5 + 1] = weiss * 0.587f;
                m[i * 5 + 2] = weiss * 0.114f;
                m[i * 5 + 4] = licht ? k * 0.3f : k;
            }
            m[18] = 1f;
            farbig = new Paint();
            farbig.setColorFilter(new ColorMatrixColorFilter(m));
        }
        c.drawBitmap(z, 0, 0, farbig);
        z.recycle();
        return b;
    }

    @Override
    public void setAlpha(int alpha) {
        p.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        p.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return 96;
    }

    @Override
    public int getIntrinsicHeight() {
        return 96;
    }
}
