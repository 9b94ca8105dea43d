// Stand-in for the device's calendar provider (CalendarContract's authority): holds the instances a test inserts.
package de.velvitia.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps inserted rows in memory and answers range queries from the uri's last two path segments;
 * unlike the system calendar provider, it ignores the selection, its arguments and sort order.
 */
public class KalenderAnbieter extends ContentProvider {
    final List<ContentValues> instanzen = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues werte) {
        instanzen.add(new ContentValues(werte));
        return Uri.withAppendedPath(uri, String.valueOf(instanzen.size()));
    }

    /** Instances/when/begin/end: the instances overlapping the range, in the asked columns. */
    @Override public Cursor query(Uri uri, String[] spalten, String auswahl, String[] args, String ordnung) {
        List<String> teile = uri.getPathSegments();
        long von = Long.parseLong(teile.get(teile.size() - 2)), bis = Long.parseLong(teile.get(teile.size() - 1));
        MatrixCursor c = new MatrixCursor(spalten);
        for (ContentValues w : instanzen) {
            if (w.getAsLong(CalendarContract.Instances.END) < von || w.getAsLong(CalendarContract.Instances.BEGIN) > bis) continue;
            Object[] zeile = new Object[spalten.length];
            for (int i = 0; i < spalten.length; i++) zeile[i] = w.get(spalten[i]);
            c.addRow(zeile);
        }
        return c;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
