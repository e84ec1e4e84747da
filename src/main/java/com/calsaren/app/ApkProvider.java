/*
 * Exposes one cached package file to other apps through a single fixed content URI. openFile,
 * getType and query each pass the URI through ours first, so only that exact authority and path
 * get a descriptor, a type or a row. insert, delete and update never change anything.
 */
package com.calsaren.app;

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

// serves update.apk from cacheDir/apk read-only through a content:// URI
public class ApkProvider extends ContentProvider {
    static final String AUTH = "com.calsaren.app.apk";
    static final String NAME = "update.apk";
    /**
     * Built from AUTH and NAME, so it always matches the check in ours.
     */
    static final Uri URI = Uri.parse("content://" + AUTH + "/" + NAME);

    /**
     * openFile reads this path and query measures it.
     */
    static File file(Context c) {
        return new File(new File(c.getCacheDir(), "apk"), NAME);
    }

    // allow only our fixed path; no traversal, no other provider
    static boolean ours(Uri uri) {
        return uri != null
            && AUTH.equals(uri.getAuthority())
            && ("/" + NAME).equals(uri.getPath());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode must be exactly "r"; "rw", "w" or even "rt" are refused with
        // FileNotFoundException.
        if (!ours(uri) || !"r".equals(mode)) throw new FileNotFoundException("not allowed");
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return ours(uri) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] p, String sel, String[] a, String sort) {
        if (!ours(uri)) return null;
        MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // The size comes from File.length, which is 0 when the file does not exist yet, so a
        // missing file still yields a row rather than null.
        c.addRow(new Object[] { "CafeApp.apk", file(getContext()).length() });
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
