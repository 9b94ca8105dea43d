/*
 * Full-screen idle view that shows a muted looping video, a widget tile over a dimmed slideshow,
 * or an image slideshow, with a drifting clock and date on top. starten reads "schonerArt" from
 * the "einstellungen" preferences and picks the mode; stoppen cancels every runnable on the shared
 * ui handler and releases both players. Video uses two TextureView/MediaPlayer pairs indexed by
 * aktiv: loopWache polls the active player and starts the other shortly before the end, and
 * ueberblenden fades across once the new one renders. Images are decoded on a worker thread by
 * naechstesBild, from a media-store bucket or from bundled assets, and faded in on the ui thread.
 */
package de.velvitia.launcher;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** Schoner Ansicht: Vollbild mit Video (zwei Player, Ueberblendung kurz vor dem Ende,
    stumm), Widget-Kachel oder Bild-Diashow, dazu Uhr und Datum. */
public class SchonerAnsicht extends FrameLayout {

    final Context ctx;
    SharedPreferences ep;
    FrameLayout wurzel;
    ImageView bild;
    /**
     * Both arrays are indexed 0 and 1; aktiv picks the pair currently shown and 1 - aktiv is the
     * standby pair.
     */
    final TextureView[] flaeche = new TextureView[2];
    final MediaPlayer[] spieler = new MediaPlayer[2];
    int aktiv = 0;
    /**
     * Turns true on the first fade-in so einblenden animates only once, until the error path
     * clears it again.
     */
    boolean sichtbar;
    String videoUri;
    TextView uhr, datum;
    View uhrBox;
    final Handler ui = new Handler();
    final Random zufall = new Random();
    /**
     * Asset numbers read from hg/liste.txt on the first glxBild call and kept for the life of the
     * view.
     */
    List<Integer> glxNummern;

    final Runnable bildTakt = new Runnable() { @Override public void run() {
        naechstesBild();
        // Repost interval in minutes from "hgMinuten", at least 1; for the default 5 that is
        // 300000 ms.
        ui.postDelayed(this, Math.max(1, ep.getInt("hgMinuten", 5)) * 60000L);
    } };
    /** langsames, glattes Wandern der Uhr */
    final Runnable uhrTakt = new Runnable() { @Override public void run() {
        Date d = new Date();
        uhr.setText(DateFormat.getTimeFormat(ctx).format(d));
        datum.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL, Locale.getDefault()).format(d));
        // Before the first layout the width or height is 0, so the drift is skipped and only the
        // text is updated.
        int bw = wurzel.getWidth(), bh = wurzel.getHeight();
        if (bw > 0 && bh > 0)
            ((View) uhr.getParent()).animate()
                .translationX(bw * (zufall.nextFloat() - 0.5f) * 0.45f)
                .translationY((zufall.nextFloat() - 0.5f) * bh * 0.35f)
                .setDuration(28000).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        // Each 28 s drift ends before the next 30 s tick, so the clock keeps moving; offsets stay
        // within plus or minus 22.5 % of the width and 17.5 % of the height.
        ui.postDelayed(this, 30000L);
    } };
    /** Loop-Wache: kurz vor dem Videoende ueberblenden (Cross-Fade = nahtlos) */
    final Runnable loopWache = new Runnable() { @Override public void run() {
        try {
            MediaPlayer p = spieler[aktiv];
            // wechselt blocks a second switch while a cross-fade is pending; it is cleared in
            // ueberblenden's end action or when the standby surface has no texture yet.
            if (p != null && p.isPlaying() && !wechselt) {
                int rest = p.getDuration() - p.getCurrentPosition();
                // Clips of 3 s or less are left to the completion restart; for a 10000 ms clip at
                // 8700 ms, rest is 1300 and the switch starts.
                if (p.getDuration() > 3000 && rest < 1400) {
                    wechselt = true;
                    int neu = 1 - aktiv;
                    if (flaeche[neu] != null && flaeche[neu].getSurfaceTexture() != null)
                        abspielen(neu);
                    else wechselt = false;
                }
            }
        } catch (Throwable e) {}
        // A 200 ms poll gives several chances inside the 1400 ms window, and the watch keeps
        // polling even when a player call above throws.
        ui.postDelayed(this, 200);
    } };
    boolean wechselt;

    SchonerAnsicht(Context ctx) {
        super(ctx);
        this.ctx = ctx;
        ep = ctx.getSharedPreferences("einstellungen", Context.MODE_PRIVATE);
        wurzel = this;
        // The black backdrop shows while no picture or video frame is ready.
        wurzel.setBackgroundColor(0xFF000000);
        // Hintergrundbild-Ebene (Bild-Modus)
        bild = new ImageView(ctx);
        bild.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Index 0 is the picture layer; video surfaces and the widget plate are later inserted at
        // index 1, above it and below the clock.
        wurzel.addView(bild, new LayoutParams(-1, -1));
        // Uhr & Datum (mittig, mit zartem Schatten lesbar)
        LinearLayout uhrZeile = new LinearLayout(ctx);
        uhrZeile.setOrientation(LinearLayout.VERTICAL);
        uhrZeile.setGravity(Gravity.CENTER);
        uhr = new TextView(ctx);
        uhr.setTextColor(0xFFFFFFFF); uhr.setTextSize(72); uhr.setShadowLayer(12, 0, 3, 0xCC000000); uhr.setGravity(Gravity.CENTER);
        datum = new TextView(ctx);
        datum.setTextColor(0xEEFFFFFF); datum.setTextSize(22); datum.setShadowLayer(10, 0, 2, 0xCC000000); datum.setGravity(Gravity.CENTER);
        uhrZeile.addView(uhr); uhrZeile.addView(datum);
        wurzel.addView(uhrZeile, new LayoutParams(-2, -2, Gravity.CENTER));
        // The clock is hidden here for widget mode; starten shows it again if the widget cannot be
        // opened.
        uhrZeile.setVisibility(ep.getBoolean("schonerUhr", true)
            && !ep.getString("schonerArt", "glx").startsWith("widget:") ? View.VISIBLE : View.GONE);
        uhrBox = uhrZeile;
    }

    void starten() {
        String art = ep.getString("schonerArt", "glx");
        // Widget als Inhalt ("widget:<kennung>")
        if (art.startsWith("widget:") && widgetStarten(art.substring(7))) {
            // Widget-Modus: Bild-Diashow laeuft im Hintergrund
        } else {
        // A widget that could not be shown leaves the slideshow, which shows the clock as set.
        uhrBox.setVisibility(ep.getBoolean("schonerUhr", true) ? View.VISIBLE : View.GONE);
        Date startZeit = new Date();
        uhr.setText(DateFormat.getTimeFormat(ctx).format(startZeit));
        datum.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL, Locale.getDefault()).format(startZeit));
        String videoQuelle = ep.getString("schonerVideo", "");
        // Video is tried only for the "video" mode with a non-empty source; a false result falls
        // back to the slideshow.
        boolean videoOK = art.equals("video") && videoQuelle.length() > 0 && videoStarten(videoQuelle);
        if (videoOK) {
            // The clock starts transparent and einblenden brings it in on the first rendered frame
            // or after 6 s, whichever comes first, since sichtbar turns the second call into a
            // no-op.
            uhrBox.setAlpha(0f);
            ui.postDelayed(new Runnable() { @Override public void run() { einblenden(); } }, 6000);
        } else {
            ui.post(bildTakt);
        }
        // The first clock text is set above, so the ticker starts after 30 s.
        if (ep.getBoolean("schonerUhr", true)) ui.postDelayed(uhrTakt, 30000);
        }
    }

    void stoppen() {
        // Passing null drops every pending callback on ui: slideshow, clock, loop watch, widget
        // drift and the delayed fade-in.
        ui.removeCallbacksAndMessages(null);
        for (int i = 0; i < 2; i++) {
            // Release failures are swallowed so the second player is still released and both slots
            // end up null.
            try { if (spieler[i] != null) spieler[i].release(); } catch (Throwable e) {}
            spieler[i] = null;
        }
    }

    /** Widget-Kachel als Inhalt zeigen */
    boolean widgetStarten(String kid) {
        Haupt haupt = Haupt.INSTANZ;
        // A missing Haupt instance or a throwing lookup means no widget mode, and starten falls
        // back to the slideshow.
        if (haupt == null) return false;
        Kachel k;
        try {
            k = haupt.widget(kid);
        } catch (Throwable t) { return false; }
        if (k == null || k.inhalt == null) return false;
        ui.post(bildTakt); // Bild-Diashow im Hintergrund
        // gedimmte Platte ueber dem Bild, darauf das Widget zentriert in mittlerer Groesse
        View platte = new View(ctx);
        platte.setBackgroundColor(0x99000000);
        // Index 1 puts the plate above the picture layer and below the clock added in the
        // constructor.
        addView(platte, 1, new LayoutParams(-1, -1));
        final View inhaltsAnsicht = new View(ctx) {
            final RectF r = new RectF();
            @Override protected void onDraw(Canvas c) {
                r.set(0, 0, getWidth(), getHeight());
                // Drawing errors are swallowed so the next one-second redraw below is still
                // scheduled.
                try { k.inhalt.zeichnen(c, r, k); } catch (Throwable e) {}
                postInvalidateDelayed(1000); // Uhrzeit-Widgets mitticken lassen
            }
        };
        int bw = getResources().getDisplayMetrics().widthPixels;
        int bh = getResources().getDisplayMetrics().heightPixels;
        // Size comes from the display metrics, 62 % by 55 %; on 1920x1080 that is 1190x594.
        addView(inhaltsAnsicht, new LayoutParams((int) (bw * 0.62f), (int) (bh * 0.55f), Gravity.CENTER));
        // alle 60 Sekunden weich an eine neue Position schweben
        ui.post(new Runnable() { @Override public void run() {
            // Uses this view's size, which is 0 before layout, so the first drift may have no
            // offset; later ones reach plus or minus 12.5 % of the width and 10 % of the height.
            float versatzX = (zufall.nextFloat() - 0.5f) * getWidth() * 0.25f;
            float versatzY = (zufall.nextFloat() - 0.5f) * getHeight() * 0.2f;
            inhaltsAnsicht.animate().translationX(versatzX).translationY(versatzY)
                .setDuration(3000).start();
            ui.postDelayed(this, 60000);
        } });
        return true;
    }

    void einblenden() {
        if (sichtbar) return;
        sichtbar = true;
        uhrBox.animate().alpha(1f).setDuration(700).start();
        // The active surface fades in with the clock; on the error path flaeche is null, so only
        // the clock appears.
        if (flaeche[aktiv] != null) flaeche[aktiv].animate().alpha(1f).setDuration(700).start();
    }

    boolean videoStarten(String uri) {
        try {
            videoUri = uri;
            for (int i = 0; i < 2; i++) {
                final int nr = i;
                TextureView tv = new TextureView(ctx);
                tv.setAlpha(0f); // erst sichtbar machen wenn es laeuft
                tv.setOpaque(false);
                flaeche[i] = tv;
                // Both surfaces go to index 1, so surface 1 ends below surface 0; ueberblenden
                // later brings the incoming one to the front.
                wurzel.addView(tv, 1, new LayoutParams(-1, -1));
                // Only surface 0 starts playback when its texture is ready; surface 1 is played by
                // loopWache once its texture exists.
                if (i == 0) tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { abspielen(nr); }
                    public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { return true; }
                    public void onSurfaceTextureUpdated(SurfaceTexture s) {}
                });
            }
            // True means the views are set up; playback failures arrive later through the error
            // listener, not through this result.
            ui.postDelayed(loopWache, 250);
            return true;
        } catch (Throwable t) { return false; }
    }

    void abspielen(final int nr) {
        final TextureView tv = flaeche[nr];
        // Nothing happens until the texture exists, which loopWache also checks before calling.
        if (tv == null || tv.getSurfaceTexture() == null) return;
        // A source that cannot be opened at all throws below; it falls back the same way.
        final MediaPlayer.OnErrorListener fehler = new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Video-Fehler -> zurueck auf Bilder
                for (int i = 0; i < 2; i++) {
                    // Both surfaces are removed and nulled, so loopWache and ueberblenden find
                    // nothing left to show.
                    try { wurzel.removeView(flaeche[i]); } catch (Throwable e) {}
                    flaeche[i] = null;
                }
                ui.removeCallbacks(loopWache);
                // Clearing sichtbar lets einblenden run again, which brings the clock back to full
                // opacity before the slideshow starts.
                sichtbar = false;
                einblenden();
                ui.post(bildTakt);
                // Returning true marks the error as handled, so the player does not also call its
                // completion listener.
                return true;
            }
        };
        try {
            // A player left in this slot from an earlier round is released before the slot is
            // reused.
            if (spieler[nr] != null) try { spieler[nr].release(); } catch (Throwable e) {}
            MediaPlayer p = new MediaPlayer();
            spieler[nr] = p;
            p.setDataSource(ctx, Uri.parse(videoUri));
            Surface leinwand = new Surface(tv.getSurfaceTexture());
            p.setSurface(leinwand);
            // The player holds the surface itself, so this reference is let go at once.
            leinwand.release();
            p.setVolume(0, 0); // stumm
            p.setLooping(false); // Endlos-Optik uebernimmt der Cross-Fade
            p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    // The crop is applied once the video size is known and before start, so the
                    // first frame already fills the view.
                    fuellen(tv, mp.getVideoWidth(), mp.getVideoHeight());
                    mp.start();
                }
            });
            p.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        // The first rendered frame makes this player active and fades the view in;
                        // a later start on the standby index is a loop switch and cross-fades.
                        if (!sichtbar) { aktiv = nr; einblenden(); }
                        else if (nr != aktiv) ueberblenden(nr);
                    }
                    return false;
                }
            });
            p.setOnErrorListener(fehler);
            p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (nr == aktiv && !wechselt) { mp.seekTo(0); mp.start(); } // Loop-Wache verpasst -> Neustart
                }
            });
            p.prepareAsync();
        } catch (Throwable t) { fehler.onError(spieler[nr], MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); }
    }

    /** Cross-Fade zur anderen Flaeche, danach den alten Player freigeben */
    void ueberblenden(final int neu) {
        final int alt = aktiv;
        aktiv = neu;
        flaeche[neu].bringToFront();
        // The clock is raised again so it stays above the surface just brought forward.
        uhrBox.bringToFront();
        flaeche[neu].setAlpha(0f);
        flaeche[neu].animate().alpha(1f).setDuration(600).withEndAction(new Runnable() { @Override public void run() {
            // After the 600 ms fade the old surface is hidden and its player freed, which ends the
            // switch and lets loopWache arm again.
            if (flaeche[alt] != null) flaeche[alt].setAlpha(0f);
            try { if (spieler[alt] != null) { spieler[alt].release(); spieler[alt] = null; } } catch (Throwable e) {}
            wechselt = false;
        } }).start();
    }

    /** Center-Crop: Video fuellt die Flaeche randlos (cover) */
    void fuellen(TextureView tv, int bw, int bh) {
        int w = tv.getWidth(), h = tv.getHeight();
        if (bw <= 0 || bh <= 0 || w <= 0 || h <= 0) return;
        // s is the larger fit ratio so the video covers the view; TextureView already stretches
        // the frame to w by h, so the matrix scales relative to that.
        float s = Math.max(w / (float) bw, h / (float) bh);
        Matrix m = new Matrix();
        // Example: a 1920x1080 video in a 1080x1920 view gives s = 1.778, an x scale of 3.16 and a
        // y scale of 1.0 about the centre, cropping the sides.
        m.setScale(bw * s / w, s * bh / h, w / 2f, h / 2f);
        tv.setTransform(m);
    }

    /** Bild-Quellen-Mix: eigener Ordner oder mitgelieferte glx-Bilder, weich abgeblendet */
    void naechstesBild() {
        final String art = ep.getString("schonerArt", "glx");
        final String hgWert = ep.getString("hintergrund", "");
        // Target width is at least 640 pixels; it sets the decode size in glxBild and ordnerBild.
        final int breite = Math.max(640, getResources().getDisplayMetrics().widthPixels);
        // Decoding and media queries run on a new thread; only the view update is posted to ui.
        new Thread(new Runnable() { public void run() {
            Bitmap bm = null;
            try {
                if (art.equals("ordner") && hgWert.startsWith("ordner:"))
                    bm = ordnerBild(hgWert.substring(7), breite);
                // A folder failure, an empty bucket or any other mode falls back to a bundled
                // image.
                if (bm == null) bm = glxBild(breite);
            } catch (Throwable t) {}
            // Bild auf Bildschirmgroesse einpassen
            DisplayMetrics dm = getResources().getDisplayMetrics();
            final Bitmap fertig = Hintergrund.einpassen(bm, dm.widthPixels, dm.heightPixels);
            ui.post(new Runnable() { public void run() {
                // A null result leaves the current image on screen.
                if (fertig != null)
                    bild.animate().alpha(0f).setDuration(700).withEndAction(new Runnable() {
                        public void run() {
                            bild.setImageBitmap(fertig);
                            bild.animate().alpha(1f).setDuration(900).start();
                        }
                    }).start();
            } });
        } }).start();
    }

    Bitmap glxBild(int breite) {
        if (glxNummern == null) {
            glxNummern = new ArrayList<Integer>();
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(ctx.getAssets().open("hg/liste.txt"), "UTF-8"));
                String z;
                while ((z = r.readLine()) != null) {
                    // A line needs at least two ;-separated fields, and the first, minus ".jpg",
                    // must parse as an int; otherwise the line is skipped.
                    String[] t = z.split(";");
                    if (t.length >= 2) try {
                        glxNummern.add(Integer.valueOf(Integer.parseInt(t[0].replace(".jpg", ""))));
                    } catch (Exception e) {}
                }
                r.close();
            } catch (Exception e) {}
            // An empty or unreadable list falls back to number 0, so the random pick below always
            // has an entry.
            if (glxNummern.isEmpty()) glxNummern.add(Integer.valueOf(0));
        }
        try {
            int n = glxNummern.get(zufall.nextInt(glxNummern.size())).intValue();
            // Names are two digits, e.g. 7 becomes hg/07.jpg.
            InputStream in = ctx.getAssets().open(String.format(Locale.ROOT, "hg/%02d.jpg", n));
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The loop below doubles the sample size while 1920 divided by the doubled size still
            // reaches breite: 640 gives 2, 1080 stays at 1.
            o.inSampleSize = 1;
            while (1920 / (o.inSampleSize * 2) >= breite) o.inSampleSize *= 2;
            Bitmap b = BitmapFactory.decodeStream(in, null, o);
            in.close();
            return b;
        } catch (Throwable t) { return null; }
    }

    Bitmap ordnerBild(String bucket, int breite) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Images.Media._ID },
                MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{ bucket }, null);
            // No cursor or no match gives null, and the caller switches to an asset image.
            if (c == null || c.getCount() == 0) return null;
            // A random row picks the picture; its _ID is column 0 of the projection.
            c.moveToPosition(zufall.nextInt(c.getCount()));
            Uri u = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
            return Programme.bild(ctx, u.toString(), breite);
        } catch (Throwable t) { return null; } finally {
            // Closed on every path, including the early returns.
            if (c != null) c.close();
        }
    }
}
