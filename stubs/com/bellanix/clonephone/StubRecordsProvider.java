/*
 * Stand-in base for the phone's record providers (contacts, call log, SMS), which Robolectric does
 * not have: an in-memory SQLite database whose tables answer queries with the caller's projection,
 * selection, arguments and sort order. Subclasses name the table each URI reads.
 */
package com.bellanix.clonephone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

abstract class StubRecordsProvider extends ContentProvider {
    SQLiteDatabase db;

    /** The CREATE TABLE statements. */
    abstract String[] schema();

    /** The table a URI reads. */
    abstract String table(Uri uri);

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema()) db.execSQL(sql);
        return true;
    }

    long add(String table, ContentValues values) {
        return db.insertOrThrow(table, null, values);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query(table(uri), projection, selection, args, null, null, sort);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
