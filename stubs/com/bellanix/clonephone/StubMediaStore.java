/*
 * Stands in for Android's MediaStore provider (authority "media"), which Robolectric lacks. Rows
 * live in an in-memory SQLite table and every row's file lives for real under root(), a fresh
 * temp folder per install.
 *
 * Use, in a Robolectric test after the activity is set up: StubMediaStore media =
 * StubMediaStore.install(); then the app's ContentResolver reaches it. Register
 * @Config(shadows = StubOs.class) in a test that writes through UriResumeStorage.
 *
 * - Collections: content://media/<volume>/{images,video,audio}/media and
 *   content://media/<volume>/{downloads,file}; a trailing /<id> names one row. Insert returns the
 *   collection uri + /<id>; a query on .../file sees every row, other collections their own.
 * - Columns: _id, _display_name, mime_type, _size, date_added, date_modified (seconds),
 *   relative_path, _data, is_pending, title, artist, duration, album_id, media_type (from the
 *   collection, else the MIME type, as Android sets it). The file is _data when
 *   given, else root/relative_path/_display_name (renamed "name (n).ext" when taken); insert
 *   creates it empty. _size and date_modified follow the file; delete removes it.
 * - openFile gives a ParcelFileDescriptor on the real file (modes as ParcelFileDescriptor.parseMode).
 */
package com.bellanix.clonephone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;

public final class StubMediaStore extends ContentProvider {
    private SQLiteDatabase db;
    private File root;

    public static StubMediaStore install() {
        return Robolectric.setupContentProvider(StubMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The folder that stands for the shared storage; relative paths start here. */
    public File root() { return root; }

    @Override public boolean onCreate() {
        try {
            root = Files.createTempDirectory("media").toFile();
        } catch (IOException e) { throw new UncheckedIOException(e); }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, collection TEXT,"
                + " _display_name TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " relative_path TEXT, _data TEXT, is_pending INTEGER DEFAULT 0, title TEXT, artist TEXT,"
                + " duration INTEGER, album_id INTEGER, media_type INTEGER)");
        return true;
    }

    /** The collection named by the uri ("file" for all rows) and the row id or null. */
    private static String[] scope(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) throw new IllegalArgumentException("Unknown uri " + uri);
        String last = segments.get(segments.size() - 1);
        return new String[]{segments.get(1), last.matches("\\d+") ? last : null};
    }

    /** The uri's rows, then the caller's selection. */
    private static String where(Uri uri, String selection, String[] args, List<String> values) {
        String[] scope = scope(uri);
        List<String> parts = new ArrayList<>();
        if (!scope[0].equals("file")) { parts.add("collection = ?"); values.add(scope[0]); }
        if (scope[1] != null) { parts.add("_id = ?"); values.add(scope[1]); }
        if (selection != null && !selection.isEmpty()) parts.add("(" + selection + ")");
        if (args != null) values.addAll(List.of(args));
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    private void refresh() {
        try (Cursor rows = db.query("files", new String[]{"_id", "_data"}, null, null, null, null, null)) {
            while (rows.moveToNext()) {
                File file = new File(rows.getString(1));
                ContentValues values = new ContentValues();
                values.put("_size", file.length());
                values.put("date_modified", file.lastModified() / 1000);
                db.update("files", values, "_id = ?", new String[]{rows.getString(0)});
            }
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        File file;
        if (row.containsKey("_data")) {
            file = new File(row.getAsString("_data"));
        } else {
            String name = row.getAsString("_display_name");
            File folder = new File(root, row.containsKey("relative_path") ? row.getAsString("relative_path") : "Download");
            file = new File(folder, name);
            for (int n = 1; file.exists(); n++) {
                int dot = name.lastIndexOf('.');
                file = new File(folder, dot < 0 ? name + " (" + n + ")" : name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            }
            row.put("_display_name", file.getName());
        }
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) { throw new UncheckedIOException(e); }
        row.put("_data", file.getPath());
        row.put("collection", scope(uri)[0]);
        row.put("media_type", mediaType(scope(uri)[0], row.getAsString("mime_type")));
        row.put("date_added", System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, row));
    }

    /** The images, video and audio collections fix the type; other rows take it from the MIME type. */
    private static int mediaType(String collection, String mime) {
        String type = collection.equals("images") ? "image/" : collection.equals("video") ? "video/"
                : collection.equals("audio") ? "audio/" : mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        if (type.startsWith("image/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        if (type.startsWith("video/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        if (type.startsWith("audio/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        return type.startsWith("text/") || type.equals("application/pdf") || type.equals("application/msword")
                || type.equals("application/rtf") || type.startsWith("application/vnd.ms-")
                || type.startsWith("application/vnd.openxmlformats-officedocument.")
                || type.startsWith("application/vnd.oasis.opendocument.")
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_DOCUMENT : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        refresh();
        List<String> values = new ArrayList<>();
        String where = where(uri, selection, args, values);
        return db.query("files", projection, where, values.toArray(new String[0]), null, null, sort);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> all = new ArrayList<>();
        String where = where(uri, selection, args, all);
        return db.update("files", values, where, all.toArray(new String[0]));
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        List<String> values = new ArrayList<>();
        String where = where(uri, selection, args, values);
        String[] bound = values.toArray(new String[0]);
        try (Cursor rows = db.query("files", new String[]{"_data"}, where, bound, null, null, null)) {
            while (rows.moveToNext()) new File(rows.getString(0)).delete();
        }
        return db.delete("files", where, bound);
    }

    @Override public String getType(Uri uri) {
        try (Cursor row = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[]{"_data"}, null, null, null)) {
            if (scope(uri)[1] == null || !row.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
