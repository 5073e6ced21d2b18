/*
 * Stand-in for the Contacts provider (authority com.android.contacts): the contacts table and the
 * phone-number data rows, enough for the contact list and the vCard export.
 */
package com.bellanix.clonephone;

import android.content.ContentValues;
import android.net.Uri;

import org.robolectric.Robolectric;

public final class StubContacts extends StubRecordsProvider {
    private static StubContacts current;

    /** Registers a fresh, empty provider for this test. */
    public static void install() {
        current = Robolectric.setupContentProvider(StubContacts.class, "com.android.contacts");
    }

    /** Adds a contact with its phone numbers and returns its id. */
    public static long add(String name, String... phones) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        long id = current.add("contacts", contact);
        for (String phone : phones) {
            ContentValues data = new ContentValues();
            data.put("contact_id", id);
            data.put("data1", phone);
            current.add("phones", data);
        }
        return id;
    }

    @Override String[] schema() {
        return new String[]{"CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)",
                "CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)"};
    }

    @Override String table(Uri uri) {
        return switch (uri.getPath()) {
            case "/contacts" -> "contacts";
            case "/data/phones" -> "phones";
            default -> throw new IllegalArgumentException(uri.toString());
        };
    }
}
