/*
 * Exposes a single file, update.apk, through a content provider that only reads. The file sits in
 * the app's external files folder, or in the internal files folder when getExternalFilesDir
 * returns null. Every file operation resolves its URI through apk, which accepts only a last path
 * segment of update.apk. openFile also refuses any mode other than "r", query returns the file's
 * name and size, and insert, update and delete always throw.
 */
package com.dorvania.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves update.apk from the data folder, read-only, as content://com.gameclient.client.apk/update.apk
 * for the package installer (DownloadWorker 2).
 */
public final class UpdateApkProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    private File apk(Uri uri) throws FileNotFoundException {
        // Any URI whose last segment is not exactly update.apk is refused, so no other file in the
        // folder can be reached.
        if (!"update.apk".equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        File dir = getContext().getExternalFilesDir(null);
        return new File(dir != null ? dir : getContext().getFilesDir(), "update.apk");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Modes such as "w" or "rw" are refused before the file is looked up.
        if (!"r".equals(mode)) throw new FileNotFoundException("read-only");
        return ParcelFileDescriptor.open(apk(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        File f;
        // A URI naming another file yields no cursor rather than an exception.
        try { f = apk(uri); } catch (FileNotFoundException e) { return null; }
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // File.length returns 0 when the file does not exist yet, so the row is still built.
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
