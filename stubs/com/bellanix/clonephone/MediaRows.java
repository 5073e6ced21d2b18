/*
 * Stands in for Android's MediaStore provider (authority "media"), which Robolectric lacks. Rows
 * live in an in-memory SQLite table, each with its collection (images, video, audio, downloads...)
 * taken from the URI; the files collection covers them all. A row's bytes are a real file (its _data
 * path) under the app's files dir, one folder per row, opened through openFile.
 */
package com.bellanix.clonephone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class MediaRows extends ContentProvider {
    private SQLiteDatabase rows;

    @Override public boolean onCreate() {
        rows = SQLiteDatabase.create(null);
        rows.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, collection TEXT, _display_name TEXT, mime_type TEXT,"
                + " _size INTEGER, date_added INTEGER, date_modified INTEGER, relative_path TEXT,"
                + " is_pending INTEGER DEFAULT 0, _data TEXT)");
        return true;
    }

    /** content://media/external/images/media/7 → "images"; content://media/external/file → "file". */
    private static String collection(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static String where(Uri uri, String selection, String[] arguments, List<String> values) {
        StringBuilder where = new StringBuilder("1");
        if (!"file".equals(collection(uri))) {
            where.append(" AND collection = ?");
            values.add(collection(uri));
        }
        if (uri.getLastPathSegment().matches("\\d+")) {
            where.append(" AND _id = ?");
            values.add(uri.getLastPathSegment());
        }
        if (selection != null) where.append(" AND (").append(selection).append(')');
        if (arguments != null) values.addAll(Arrays.asList(arguments));
        return where.toString();
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        List<String> values = new ArrayList<>();
        String where = where(uri, selection, arguments, values);
        return rows.query("media", projection, where, values.toArray(new String[0]), null, null, order);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("collection", collection(uri));
        // _data is the file's path, as in Android's own index; each row gets a folder of its own.
        row.put("_data", new File(getContext().getFilesDir(), "media/" + UUID.randomUUID() + "/"
                + values.getAsString("_display_name")).getPath());
        return ContentUris.withAppendedId(uri, rows.insertOrThrow("media", null, row));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        List<String> bound = new ArrayList<>();
        String where = where(uri, selection, arguments, bound);
        return rows.update("media", values, where, bound.toArray(new String[0]));
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        List<String> values = new ArrayList<>();
        String where = where(uri, selection, arguments, values);
        try (Cursor cursor = rows.query("media", new String[]{"_data"}, where, values.toArray(new String[0]),
                null, null, null)) {
            while (cursor.moveToNext()) file(cursor).delete();
        }
        return rows.delete("media", where, values.toArray(new String[0]));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = rows.query("media", new String[]{"_data"}, where(uri, null, null, values),
                values.toArray(new String[0]), null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = file(cursor);
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    private static File file(Cursor row) {
        return new File(row.getString(0));
    }

    @Override public String getType(Uri uri) {
        return null;
    }
}
