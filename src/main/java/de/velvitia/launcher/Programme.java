/*
 * Reads the system TV provider's watch-next programs and its preview channels with their programs,
 * and loads program images. Every query first checks erlaubt, meaning API 26 or newer and a
 * granted listings permission, and returns an empty list otherwise. Errors are swallowed, and
 * whatever was read up to that point is kept. prog turns one cursor row into a Prog through the
 * helpers s and l, which give "" or 0 for missing or NULL columns. bild fetches an image over HTTP
 * or through the ContentResolver, decodes it with power-of-two subsampling and hands it to
 * Hintergrund.drehen with its EXIF orientation.
 */
package de.velvitia.launcher;

// Holt die Programmtafeln vom System (TvContract): die Reihe „Weiter schauen“ und die
// Vorschau-Kanäle mit ihren Programmen. Ohne Erlaubnis bleiben die Listen leer.
final class Programme {

    /**
     * erlaubt checks this permission; moeglich separately checks for the leanback feature, and the
     * query methods here do not call it.
     */
    static final String RECHT = "android.permission.READ_TV_LISTINGS";

    static final class Prog {
        String titel = "";      // Sendungs- bzw. Filmname
        String untertitel = ""; // etwa "S2 E5 · Folgentitel"
        String bildUri = "";    // poster_art_uri, sonst thumbnail_uri
        String intentUri = "";  // intent_uri zum Starten
        String pkg = "";        // Paketname der anbietenden App
        long zeit = 0;          // last_engagement: wann zuletzt gesehen
        /**
         * Holds 0, 1 or 2; weiterschauen sorts these ascending, so started programs come first.
         */
        int art = 2;            // aus watch_next_type, fuers Sortieren
    }

    static final class Kanal {
        long id;
        String name = "";
        String pkg = "";
        final java.util.List<Prog> progs = new java.util.ArrayList<>();
    }

    static boolean moeglich(android.content.Context ctx) {
        return android.os.Build.VERSION.SDK_INT >= 26
            && ctx.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK);
    }

    static boolean erlaubt(android.content.Context ctx) {
        return android.os.Build.VERSION.SDK_INT >= 26
            && ctx.checkSelfPermission(RECHT) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    static String s(android.database.Cursor c, String spalte) {
        // A missing column (index −1) and an SQL NULL both give "", so callers only ever need to
        // test length.
        int i = c.getColumnIndex(spalte);
        if (i < 0 || c.isNull(i)) return "";
        String v = c.getString(i);
        return v == null ? "" : v;
    }

    /**
     * Also returns 0 for a missing column, which is why the browsable checks first test that the
     * column exists.
     */
    static long l(android.database.Cursor c, String spalte) {
        int i = c.getColumnIndex(spalte);
        return (i < 0 || c.isNull(i)) ? 0 : c.getLong(i);
    }

    // Eine Programmzeile einlesen.
    static Prog prog(android.database.Cursor c) {
        Prog p = new Prog();
        p.titel = s(c, "title");
        String folgenTitel = s(c, "episode_title");
        String staffel = s(c, "season_display_number");
        String folge   = s(c, "episode_display_number");
        // Example: season "2", episode "5", title "Pilot" gives "S2 E5 · Pilot"; an episode number
        // alone gives " E5" with a leading space.
        if (staffel.length() > 0 || folge.length() > 0)
            p.untertitel = (staffel.length() > 0 ? "S" + staffel : "")
                + (folge.length() > 0 ? " E" + folge : "")
                + (folgenTitel.length() > 0 ? " · " + folgenTitel : "");
        else p.untertitel = folgenTitel;
        p.bildUri = s(c, "poster_art_uri");
        // When neither URI is set, bildUri stays "", and bild then returns null for it.
        if (p.bildUri.length() == 0)
            p.bildUri = s(c, "thumbnail_uri");
        p.intentUri = s(c, "intent_uri");
        p.pkg = s(c, "package_name");
        p.zeit = l(c, "last_engagement_time_utc_millis");
        // Typ 0 (angefangen) und 1 (naechste Folge) bleiben, alles andere wird 2.
        int artSpalte = c.getColumnIndex("watch_next_type");
        // A missing or NULL watch_next_type counts as 2, as does any value other than 0 or 1.
        p.art = (artSpalte < 0 || c.isNull(artSpalte)) ? 2
            : (c.getInt(artSpalte) == 0 ? 0
            : c.getInt(artSpalte) == 1 ? 1 : 2);
        return p;
    }

    // Reihe „Weiter schauen“: zuerst angefangene, dann naechste Folgen, dann der Rest;
    // bei gleichem Typ die jüngste Aktivität zuerst. Auf 20 Einträge gekappt.
    static java.util.List<Prog> weiterschauen(android.content.Context ctx) {
        java.util.List<Prog> liste = new java.util.ArrayList<>();
        if (!erlaubt(ctx)) return liste;
        android.database.Cursor c = null;
        try {
            c = ctx.getContentResolver().query(
                android.net.Uri.parse("content://android.media.tv/watch_next_program"),
                null, null, null, null);
            while (c != null && c.moveToNext()) {
                // Only rows whose browsable column exists and is 0 are skipped; rows without the
                // column are kept.
                if (l(c, "browsable") == 0
                        && c.getColumnIndex("browsable") >= 0) continue;
                Prog p = prog(c);
                // Rows without a title or an intent URI are dropped, because they could be neither
                // labelled nor started.
                if (p.titel.length() > 0 && p.intentUri.length() > 0) liste.add(p);
            }
        } catch (Throwable ignored) {
        } finally { if (c != null) c.close(); }
        // Sorts by art ascending, then by last engagement descending, so the newest entries come
        // first within each type.
        java.util.Collections.sort(liste, new java.util.Comparator<Prog>() {
            @Override
            public int compare(Prog a, Prog b) {
                if (a.art != b.art) return Integer.compare(a.art, b.art);
                return Long.compare(b.zeit, a.zeit); // wer jüngst lief, steht weiter vorne
            }
        });
        while (liste.size() > 20) liste.remove(liste.size() - 1);
        return liste;
    }

    // Vorschau-Kanaele samt ihren Programmen (je hoechstens 20); Kanaele ohne Programm entfallen.
    static java.util.List<Kanal> kanaele(android.content.Context ctx) {
        java.util.List<Kanal> kanaele = new java.util.ArrayList<>();
        if (!erlaubt(ctx)) return kanaele;
        android.database.Cursor c = null;
        try {
            c = ctx.getContentResolver().query(
                android.net.Uri.parse("content://android.media.tv/channel"),
                null, null, null, null);
            while (c != null && c.moveToNext()) {
                // Only channels whose type column holds the string TYPE_PREVIEW are used.
                if (!"TYPE_PREVIEW".equals(s(c, "type"))) continue;
                if (c.getColumnIndex("browsable") >= 0
                        && l(c, "browsable") == 0)
                    continue;
                Kanal k = new Kanal();
                k.id = l(c, "_id");
                k.name = s(c, "display_name");
                k.pkg = s(c, "package_name");
                kanaele.add(k);
            }
        } catch (Throwable ignored) {
        } finally { if (c != null) c.close(); }
        // Programs are fetched with one query per channel after the channel cursor is closed; a
        // failure in one channel keeps what that channel had read so far.
        for (Kanal k : kanaele) {
            android.database.Cursor q = null;
            try {
                q = ctx.getContentResolver().query(
                    android.net.Uri.parse("content://android.media.tv/preview_program"), null,
                    "channel_id=?",
                    new String[] { String.valueOf(k.id) }, null);
                // Reading stops once 20 programs are stored; skipped rows do not count toward the
                // limit.
                while (q != null && q.moveToNext() && k.progs.size() < 20) {
                    if (q.getColumnIndex("browsable") >= 0
                            && l(q, "browsable") == 0)
                        continue;
                    Prog p = prog(q);
                    if (p.titel.length() > 0 && p.intentUri.length() > 0) k.progs.add(p);
                }
            } catch (Throwable ignored) {
            } finally { if (q != null) q.close(); }
        }
        java.util.List<Kanal> mit = new java.util.ArrayList<>();
        // Channels left without any usable program are dropped from the result.
        for (Kanal k : kanaele) if (!k.progs.isEmpty()) mit.add(k);
        return mit;
    }

    // Programmbild laden; HTTP(S) direkt, sonst ueber den ContentResolver. Nicht
    // breiter decodiert als noetig.
    static android.graphics.Bitmap bild(android.content.Context ctx, String uri, int breite) {
        if (uri == null || uri.length() == 0) return null;
        try {
            byte[] daten;
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                java.net.HttpURLConnection h = (java.net.HttpURLConnection) new java.net.URL(uri).openConnection();
                // Timeouts are in milliseconds: 8 s to connect and 12 s for each read.
                h.setConnectTimeout(8000);
                h.setReadTimeout(12000);
                daten = lesen(h.getInputStream());
            } else {
                java.io.InputStream is = ctx.getContentResolver().openInputStream(android.net.Uri.parse(uri));
                // openInputStream can return null, so this is checked before reading.
                if (is == null) return null;
                daten = lesen(is);
            }
            android.graphics.BitmapFactory.Options kopf = new android.graphics.BitmapFactory.Options();
            kopf.inJustDecodeBounds = true;
            // A bounds-only decode fills outWidth without allocating any pixels.
            android.graphics.BitmapFactory.decodeByteArray(daten, 0, daten.length, kopf);
            int faktor = 1;
            while (kopf.outWidth / (faktor * 2) >= breite) faktor *= 2;
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            o.inSampleSize = faktor;
            android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeByteArray(daten, 0, daten.length, o);
            // Lage aus den EXIF-Daten beachten.
            int lage = android.media.ExifInterface.ORIENTATION_UNDEFINED;
            try {
                // A missing tag counts as normal; if EXIF parsing throws, lage stays undefined.
                lage = new android.media.ExifInterface(new java.io.ByteArrayInputStream(daten))
                    .getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                        android.media.ExifInterface.ORIENTATION_NORMAL);
            } catch (Throwable ignored) {}
            return Hintergrund.drehen(bm, lage);
        } catch (Throwable t) {
            return null;
        }
    }

    static byte[] lesen(java.io.InputStream is) throws java.io.IOException {
        java.io.ByteArrayOutputStream aus = new java.io.ByteArrayOutputStream();
        byte[] puffer = new byte[16384];
        try {
            // The loop ends when read returns 0 or −1. It also stops after the first chunk that
            // takes the total past 8 MiB, so the result can be up to one buffer more than 8 MiB
            // and is then cut short.
            for (int n; (n = is.read(puffer)) > 0; ) {
                aus.write(puffer, 0, n);
                if (aus.size() > 8 * 1024 * 1024) break; // hoechstens etwa 8 MiB lesen
            }
        } finally {
            // The stream is closed here, also when a read fails, so callers don't close it themselves.
            is.close();
        }
        return aus.toByteArray();
    }

}
