/*
 * Maps a content URI to one file in the web cache directory and opens it read only. getType
 * guesses the MIME type from the file name, and query, insert, delete and update do nothing, so
 * the provider only serves files.
 */
package com.jalvedex.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalvedex.CacheManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;

/**
 * Serves the web cache's files to pages, read only: content://&lt;webcache&gt;/cache/&lt;file&gt;
 * (see WebConstants.CONTENT_WEB_CACHE_PREFIX) is the file of that name in the web cache dir.
 */
public class WebCacheProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = cacheFile(uri);
        if (file == null || !file.isFile())
            throw new FileNotFoundException(uri.toString());
        // The mode argument is ignored; every file is opened read only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Guessed from the name's extension, so "a.png" gives "image/png"; a name without a known
        // extension gives null.
        return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
    }

    /** The file a cache URI names, or null when it names none directly in the cache dir. */
    private static File cacheFile(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !"cache".equals(segments.get(0)) || CacheManager.getWebCache() == null)
            return null;
        File dir = CacheManager.getWebCache().getCacheDir();
        File file = new File(dir, segments.get(1));
        try {
            // Path segments arrive decoded, so a segment "..%2Fx" becomes "../x". Its canonical
            // parent is not the cache dir, so it gives null.
            return dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
