// Stand-in for the device's MediaStore picture list: the picture files in the device's Pictures folder.
package de.velvitia.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import org.robolectric.Robolectric;

/**
 * Lists the files of the Pictures folder as MediaStore.Images.Media rows (_ID is the place in the sorted
 * list, counted from 1; _display_name and _data the file) and opens a row's file. Used by the tests and the start.
 */
public class Bilder extends ContentProvider {

    /** Registers the stand-in under MediaStore's authority and returns the Pictures folder it lists. */
    public static File einrichten(Context c) {
        Robolectric.setupContentProvider(Bilder.class, MediaStore.AUTHORITY);
        File ordner = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ordner.mkdirs();
        return ordner;
    }

    static File[] dateien() {
        File[] fs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (fs == null) return new File[0];
        Arrays.sort(fs);
        return fs;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] spalten, String auswahl, String[] werte, String ordnung) {
        if (spalten == null) spalten = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA};
        MatrixCursor c = new MatrixCursor(spalten);
        File[] fs = dateien();
        for (int i = 0; i < fs.length; i++) {
            Object[] zeile = new Object[spalten.length];
            for (int s = 0; s < spalten.length; s++) {
                if (spalten[s].equals(MediaStore.Images.Media._ID)) zeile[s] = (long) i + 1;
                else if (spalten[s].equals(MediaStore.Images.Media.DISPLAY_NAME)) zeile[s] = fs[i].getName();
                else if (spalten[s].equals(MediaStore.Images.Media.DATA)) zeile[s] = fs[i].getPath();
            }
            c.addRow(zeile);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modus) throws FileNotFoundException {
        File[] fs = dateien();
        int i = (int) Long.parseLong(uri.getLastPathSegment()) - 1;
        if (i < 0 || i >= fs.length) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(fs[i], ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "image/*"; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
