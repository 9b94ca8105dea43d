// Stand-in for the system's TV provider (android.media.tv): holds the rows a test inserts.
package de.velvitia.launcher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the system's TV provider (authority android.media.tv): tables such as
 * watch_next_program, channel and preview_program holding the rows inserted into them.
 * query answers all rows of a table, or those matching a selection of the form "column=?".
 */
public class TvAnbieter extends ContentProvider {
    private final Map<String, List<ContentValues>> tabellen = new ConcurrentHashMap<>();

    @Override public boolean onCreate() { return true; }

    private List<ContentValues> tabelle(Uri uri) {
        return tabellen.computeIfAbsent(uri.getPathSegments().get(0), t -> new ArrayList<>());
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues werte) {
        List<ContentValues> t = tabelle(uri);
        ContentValues zeile = new ContentValues(werte);
        if (!zeile.containsKey("_id")) zeile.put("_id", (long) t.size() + 1);
        t.add(zeile);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, zeile.getAsLong("_id"));
    }

    @Override public synchronized Cursor query(Uri uri, String[] spalten, String auswahl, String[] werte, String ordnung) {
        List<ContentValues> t = tabelle(uri);
        Set<String> alle = new LinkedHashSet<>();
        for (ContentValues z : t) alle.addAll(z.keySet());
        String[] sp = spalten != null ? spalten : alle.toArray(new String[0]);
        String nach = null;
        if (auswahl != null) {
            if (!auswahl.matches("\\w+=\\?")) throw new IllegalArgumentException(auswahl);
            nach = auswahl.substring(0, auswahl.indexOf('='));
        }
        MatrixCursor c = new MatrixCursor(sp);
        for (ContentValues z : t) {
            if (nach != null && !String.valueOf(z.get(nach)).equals(werte[0])) continue;
            Object[] reihe = new Object[sp.length];
            for (int i = 0; i < sp.length; i++) reihe[i] = z.get(sp[i]);
            c.addRow(reihe);
        }
        return c;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String a, String[] b) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String a, String[] b) { return 0; }
}
