/*
 * Lets other apps read one file on disk through a content URI that carries the file's path.
 * openFile and query both turn the URI back into a File. query answers with a single row of
 * display name and size, getType picks the MIME type from the extension, and every insert, delete
 * or update throws.
 */
package com.dalletra.secretsafefull.persistence;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands a backup file to another app (share) as a read-only content URI whose path is the
 * file's absolute path. Declared in the manifest, not exported; read access is granted per URI.
 */
public class CustomFileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.dalletra.secretsafefull.fileprovider";

    /**
     * The URI's path is the file's absolute path, which fileOf reads back as is, so the two
     * methods are inverses.
     */
    public static Uri getContentUri(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .path(file.getAbsolutePath()).build();
    }

    private static File fileOf(Uri uri) {
        return new File(uri.getPath());
    }

    @Override
    public boolean onCreate() {
        // Nothing needs setting up, because every call works from the URI path alone.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode the caller asks for is ignored, so even a "w" request gets a read-only
        // descriptor. A file that cannot be opened throws FileNotFoundException.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri);
        // A null projection gets the two OpenableColumns that receiving apps read for a file's
        // name and size.
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        // The cursor always has exactly one row, and any requested column other than the two known
        // ones stays null.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                // File.length() gives 0 for a missing file, so the query still answers.
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only the path's ending decides, so "a/backup.zip" is application/zip and any other name
        // is text/plain.
        return uri.getPath().endsWith(".zip") ? "application/zip" : "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused, which keeps the provider read-only for every caller.
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
