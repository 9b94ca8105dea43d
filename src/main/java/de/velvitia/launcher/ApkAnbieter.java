package de.velvitia.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Gibt APK-Dateien aus dem Update-Ordner per content://-Uri frei. */
public class ApkAnbieter extends ContentProvider {
    static final String AUTORITAET = "de.velvitia.launcher.tv.apk";

    /** Uri, die auf die gegebene Datei in unserem freigegebenen Ordner zeigt. */
    static Uri uri(File datei) {
        return new Uri.Builder().scheme("content").authority(AUTORITAET)
                .appendPath(datei.getName()).build();
    }

    @Override public boolean onCreate() { return true; }

    File datei(Uri uri) throws FileNotFoundException {
        var name = uri.getLastPathSegment();
        // Wir liefern ausschließlich .apk-Dateien aus dem update-Ordner –
        // niemals beliebige Pfade (kein Path-Traversal über der Dateiname-Komponente).
        if (name == null || name.contains("/") || !name.endsWith(".apk")) throw new FileNotFoundException();
        var f = new File(new File(getContext().getCacheDir(), "update"), name);
        if (!f.isFile()) throw new FileNotFoundException(name);
        return f;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens read-only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(datei(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        File f;
        try { f = datei(uri); } catch (FileNotFoundException e) { return null; }
        // Without a projection the row holds display name and size; any other requested column
        // stays null.
        var spalten = p != null ? p : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        var c = new MatrixCursor(spalten, 1);
        var zeile = new Object[spalten.length];
        for (var i = 0; i < spalten.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(spalten[i])) zeile[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(spalten[i])) zeile[i] = f.length();
        }
        c.addRow(zeile);
        return c;
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String a, String[] b) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String a, String[] b) { return 0; }
}
