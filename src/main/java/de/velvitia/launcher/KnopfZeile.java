/*
 * Lays its visible children out in one row, all the same width and height, packed against the
 * right edge. onMeasure first measures each child at its natural size, starting from the text size
 * remembered in grund. If the row would overflow, it splits the space equally and shrinks each
 * TextView's text in 6 % steps until it fits or reaches the floor. It then measures every child at
 * that width and the tallest height. onLayout places the children from the measured sizes with
 * luecke between neighbours. Entries in grund are added on first sight and never removed here.
 */
package de.velvitia.launcher;

import android.widget.TextView;

// Ordnet Knöpfe rechtsbündig in einer Zeile an und schrumpft ihre Schrift, wenn sie
// nicht mehr nebeneinander passen.
public class KnopfZeile extends android.view.ViewGroup {

    /**
     * Pixel gap between neighbouring visible children; there is no gap before the first child or
     * after the last.
     */
    final int luecke;
    // Ausgangsgröße der Schrift je Knopf — zum Zurückholen, sobald wieder Platz da ist.
    final java.util.Map<android.view.View, Float> grund = new java.util.HashMap<>();

    public KnopfZeile(android.content.Context ctx, int luecke) {
        super(ctx);
        this.luecke = luecke;
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    protected void onMeasure(int breiteMass, int hoeheMass) {
        int sichtbar = 0;
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i).getVisibility() != android.view.View.GONE) sichtbar++;

        // Ohne Vorgabe der Breite: praktisch unbegrenzt.
        boolean horizontal = android.view.View.MeasureSpec.getMode(breiteMass)
            == android.view.View.MeasureSpec.UNSPECIFIED;
        // With an unspecified width the limit is 2^29 − 1, so the overflow test in step 2 never
        // triggers.
        int verfuegbar = horizontal ? (1 << 29) - 1 :
            android.view.View.MeasureSpec.getSize(breiteMass) - getPaddingLeft() - getPaddingRight();

        // With no visible children the width follows the spec and the height is only the vertical
        // padding.
        if (sichtbar == 0) {
            setMeasuredDimension(resolveSize(0, breiteMass), getPaddingTop() + getPaddingBottom());
            return;
        }

        // 1. Wir fragen uns, wie weit jeder Knopf sich ausbreitet.
        int breitesteBreite = 0;
        for (int i = 0; i < getChildCount(); i++) {
            android.view.View k = getChildAt(i);
            if (k.getVisibility() == android.view.View.GONE) continue;
            if (k instanceof TextView) {
                TextView t = (TextView) k;
                // Größe einmal merken: das Schrumpfen verbraucht das ursprüngliche Maß sonst.
                if (!grund.containsKey(k)) {
                    grund.put(k, t.getTextSize());
                    // Text zentrieren.
                    t.setGravity(android.view.Gravity.CENTER);
                }
                // Immer von der Ausgangsgröße aus — nicht von der zuletzt geschrumpften.
                t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, grund.get(k));
            }
            // Both specs are unspecified, so getMeasuredWidth gives the child's natural width at
            // its original text size.
            k.measure(android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
            breitesteBreite = Math.max(breitesteBreite, k.getMeasuredWidth());
        }

        // 2. Ist es zu breit, dann teilen wir die Breite auf und schrumpfen die Schrift, bis es passt.
        if (sichtbar * breitesteBreite + (sichtbar - 1) * luecke > verfuegbar) {
            // Math.max keeps the width at least 1 when the gaps alone use up the available space.
            breitesteBreite = Math.max(1, (verfuegbar - (sichtbar - 1) * luecke) / sichtbar);
            for (int i = 0; i < getChildCount(); i++) {
                android.view.View k = getChildAt(i);
                // Children that are not TextViews keep their content size and are only forced to
                // the shared width in step 3.
                if (k.getVisibility() == android.view.View.GONE || !(k instanceof TextView)) continue;
                TextView t = (TextView) k;
                float a = grund.get(k), groesse = a;
                // Nicht unter 55 % der Ausgangsgröße.
                while (groesse > a * 0.55f && breite(t, groesse) > breitesteBreite) groesse *= 0.94f;
                t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, groesse);
            }
        }

        // 3. Alle Knöpfe gleich breit messen und auf die gemeinsame Höhe bringen.
        int hoehe = 0;
        for (int i = 0; i < getChildCount(); i++) {
            android.view.View k = getChildAt(i);
            if (k.getVisibility() == android.view.View.GONE) continue;
            // Measured at exactly the shared width with free height, so each child reports the
            // height it needs at that width.
            k.measure(android.view.View.MeasureSpec.makeMeasureSpec(breitesteBreite, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
            hoehe = Math.max(hoehe, k.getMeasuredHeight());
        }
        // A second pass measures only the shorter children again, at the tallest height, so the
        // whole row has one height.
        for (int i = 0; i < getChildCount(); i++) {
            android.view.View k = getChildAt(i);
            if (k.getVisibility() == android.view.View.GONE) continue;
            if (k.getMeasuredHeight() != hoehe)
                k.measure(android.view.View.MeasureSpec.makeMeasureSpec(breitesteBreite, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(hoehe, android.view.View.MeasureSpec.EXACTLY));
        }

        // The summed width is only used when the width spec is unspecified; in every other mode
        // the row takes the full size from the spec.
        int gesamt = sichtbar * breitesteBreite + (sichtbar - 1) * luecke
            + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(android.view.View.MeasureSpec.getMode(breiteMass) != android.view.View.MeasureSpec.UNSPECIFIED
            ? android.view.View.MeasureSpec.getSize(breiteMass) : gesamt,
            hoehe + getPaddingTop() + getPaddingBottom());
    }

    static float breite(TextView t, float groesse) {
        // The paint is copied so that changing the text size for this test does not touch the
        // TextView's own paint.
        android.graphics.Paint p = new android.graphics.Paint(t.getPaint());
        p.setTextSize(groesse);
        // Zwei Pixel Sicherheitsabstand.
        return p.measureText(t.getText().toString())
            + t.getCompoundPaddingLeft() + t.getCompoundPaddingRight() + 2f;
    }

    @Override
    protected void onLayout(boolean veraendert, int l, int o, int r, int u) {
        int sichtbar = 0, gesamt = 0;
        for (int i = 0; i < getChildCount(); i++) {
            android.view.View k = getChildAt(i);
            if (k.getVisibility() == android.view.View.GONE) continue;
            gesamt += k.getMeasuredWidth();
            sichtbar++;
        }
        // Math.max prevents a negative gap total when there are no visible children.
        gesamt += Math.max(0, sichtbar - 1) * luecke;
        // Rechtsbündig, aber nie links über das Innenpolster hinaus.
        int x = Math.max(getPaddingLeft(), (r - l) - getPaddingRight() - gesamt);
        for (int i = 0; i < getChildCount(); i++) {
            android.view.View k = getChildAt(i);
            if (k.getVisibility() == android.view.View.GONE) continue;
            k.layout(x, getPaddingTop(), x + k.getMeasuredWidth(),
                getPaddingTop() + k.getMeasuredHeight());
            x += k.getMeasuredWidth() + luecke;
        }
    }
}
