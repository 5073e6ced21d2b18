/* Stand-in for the SMS provider (authority sms, content://sms). */
package com.bellanix.clonephone;

import android.content.ContentValues;
import android.net.Uri;

import org.robolectric.Robolectric;

public final class StubSms extends StubRecordsProvider {
    private static StubSms current;

    /** Registers a fresh, empty provider for this test. */
    public static void install() {
        current = Robolectric.setupContentProvider(StubSms.class, "sms");
    }

    /** Adds a message; type is a Telephony.Sms MESSAGE_TYPE_*. */
    public static void add(String address, String body, int type, long date) {
        ContentValues sms = new ContentValues();
        sms.put("address", address);
        sms.put("body", body);
        sms.put("type", type);
        sms.put("date", date);
        current.add("sms", sms);
    }

    @Override String[] schema() {
        return new String[]{"CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, type INTEGER, date INTEGER)"};
    }

    @Override String table(Uri uri) {
        String path = uri.getPath();
        if (path != null && !path.isEmpty() && !path.equals("/")) throw new IllegalArgumentException(uri.toString());
        return "sms";
    }
}
