// Stand-in for the device's MediaStore image provider: serves the pictures in the folders under Pictures/ of the device's storage.
package de.velvitia.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;

/** MediaStore.Images for Robolectric: _id, bucket_id, bucket_display_name and _data of each picture. */
public final class Bilder extends ContentProvider {

    /**
     * Registers the provider under the "media" authority and each picture's content uri with Robolectric's
     * content resolver, which opens it as a stream (a ParcelFileDescriptor stream can't close on JDK 17).
     */
    public static void einrichten(Context c) {
        Robolectric.setupContentProvider(Bilder.class, MediaStore.AUTHORITY);
        List<File> bilder = bilder();
        for (int i = 0; i < bilder.size(); i++) {
            File f = bilder.get(i);
            shadowOf(c.getContentResolver()).registerInputStreamSupplier(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1), () -> {
                        try {
                            return new FileInputStream(f);
                        } catch (FileNotFoundException e) {
                            return null;
                        }
                    });
        }
    }

    /** The pictures (jpg, png) in the folders under Pictures/, in name order; the id of one is its index + 1. */
    static List<File> bilder() {
        List<File> aus = new ArrayList<>();
        File[] ordner = new File(Environment.getExternalStorageDirectory(), "Pictures").listFiles();
        if (ordner == null) return aus;
        java.util.Arrays.sort(ordner);
        for (File o : ordner) {
            File[] dateien = o.listFiles((d, n) -> n.toLowerCase().matches(".*\\.(jpe?g|png)"));
            if (dateien == null) continue;
            java.util.Arrays.sort(dateien);
            for (File f : dateien) aus.add(f);
        }
        return aus;
    }

    /** MediaStore's bucket id: the hash of the folder's lower-case path. */
    static String bucket(File f) {
        return String.valueOf(f.getParentFile().getAbsolutePath().toLowerCase().hashCode());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Answers the projection asked for; the only selection known is "bucket_id=?". */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(projection);
        List<File> bilder = bilder();
        for (int i = 0; i < bilder.size(); i++) {
            File f = bilder.get(i);
            if (selection != null && !(selection.replace(" ", "").equals("bucket_id=?") && bucket(f).equals(args[0])))
                continue;
            Object[] zeile = new Object[projection.length];
            for (int k = 0; k < projection.length; k++) {
                switch (projection[k]) {
                    case MediaStore.Images.Media._ID: zeile[k] = (long) i + 1; break;
                    case MediaStore.Images.Media.BUCKET_ID: zeile[k] = bucket(f); break;
                    case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: zeile[k] = f.getParentFile().getName(); break;
                    case MediaStore.Images.Media.DATA: zeile[k] = f.getAbsolutePath(); break;
                    default: zeile[k] = null;
                }
            }
            c.addRow(zeile);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues v, String s, String[] a) {
        throw new UnsupportedOperationException();
    }
}
