/* Stand-in for the call log provider (authority call_log, content://call_log/calls). */
package com.bellanix.clonephone;

import android.content.ContentValues;
import android.net.Uri;

import org.robolectric.Robolectric;

public final class StubCallLog extends StubRecordsProvider {
    private static StubCallLog current;

    /** Registers a fresh, empty provider for this test. */
    public static void install() {
        current = Robolectric.setupContentProvider(StubCallLog.class, "call_log");
    }

    /** Adds a call; name may be null (not in contacts); type is a CallLog.Calls *_TYPE. */
    public static void add(String number, String name, int type, long date, long duration) {
        ContentValues call = new ContentValues();
        call.put("number", number);
        call.put("name", name);
        call.put("type", type);
        call.put("date", date);
        call.put("duration", duration);
        current.add("calls", call);
    }

    @Override String[] schema() {
        return new String[]{"CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER,"
                + " date INTEGER, duration INTEGER)"};
    }

    @Override String table(Uri uri) {
        if (!"/calls".equals(uri.getPath())) throw new IllegalArgumentException(uri.toString());
        return "calls";
    }
}
