/*
 * Builds content URIs whose path is a file's absolute path, and serves those URIs back to other
 * apps. getUriForFile makes the URI. The provider then reads the same path out of the URI:
 * openFile opens that path read-only, query gives its name and size, and getType guesses a MIME
 * type from its extension. Nothing is kept between calls, so every call works from the URI alone.
 * Insert, delete and update each throw UnsupportedOperationException.
 */
package com.q1.sdk.permission;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares app files as content://<authority><absolute path> URIs (read-only), so other apps can
 * open a file the SDK hands them. Declared in the manifest under <package>.file.path.share.
 */
public class FileUriProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored, so every open is read-only; a path that cannot be opened
        // throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(uri.getPath());
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // The projection, selection and sort arguments are ignored, and exactly one row comes
        // back; for a missing file File.length gives 0.
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // A file named report.pdf maps to application/pdf, while an unknown or missing extension
        // falls back to octet-stream.
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
