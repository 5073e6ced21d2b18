/*
 * Contacts, recent calls and SMS read from the phone's providers for the picker and the records
 * page, and the file each choice travels as: contacts as one vCard 3.0 file, calls and SMS as one
 * CSV backup file each, written in the cache folder.
 */
package com.bellanix.clonephone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads contacts, calls and SMS for the picker and writes the chosen ones to a file. Calls and SMS
 * rows keep their columns in values, in the same order as the CSV header that write builds, so the
 * file needs no second query. Contacts keep only an id and a label, and vcard reads each one again
 * from the provider.
 */
final class PersonalRecords {
    /**
     * Cap on call and SMS rows per load. Contacts are not capped.
     */
    static final int LIMIT = 5_000;
    /**
     * _ID must stay first: load and write both skip index 0, and load reads the call type at
     * cursor index 3 and the date at index 4.
     */
    private static final String[] CALL_COLUMNS = {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
            CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};
    private static final String[] SMS_COLUMNS = {Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.DATE,
            Telephony.Sms.TYPE, Telephony.Sms.BODY};

    private PersonalRecords() {}

    static final class Row {
        final String id, label;
        /** A call's or message's columns as the backup file keeps them (after _id); null for contacts. */
        final String[] values;
        Row(String id, String label) { this(id, label, null); }
        Row(String id, String label, String[] values) { this.id = id; this.label = label; this.values = values; }
    }

    static final class Result {
        final List<Row> rows = new ArrayList<>();
        /** More calls or messages existed than the LIMIT shown. */
        boolean limited;
    }

    /**
     * An unknown kind throws IllegalArgumentException before any permission check. A missing
     * permission throws SecurityException, not IOException.
     */
    static Result load(Activity activity, String kind, PickerFiles.Check check) throws IOException {
        String permission = switch (kind) {
            case "contacts" -> Manifest.permission.READ_CONTACTS;
            case "calls" -> Manifest.permission.READ_CALL_LOG;
            case "sms" -> Manifest.permission.READ_SMS;
            default -> throw new IllegalArgumentException(kind);
        };
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) throw new SecurityException(permission);
        Result result = new Result();
        if (kind.equals("contacts")) {
            loadContacts(activity, check, result);
            return result;
        }
        boolean calls = kind.equals("calls");
        Uri uri = calls ? CallLog.Calls.CONTENT_URI : Telephony.Sms.CONTENT_URI;
        String[] columns = calls ? CALL_COLUMNS : SMS_COLUMNS;
        DateFormat dates = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // Sorting by date, newest first, means the cap keeps the newest rows.
        try (Cursor cursor = activity.getContentResolver().query(uri, columns, null, null, "date DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // check.run() is called once for each row read, so the caller can act during a
                // long read.
                check.run();
                // Reading one row past the limit tells whether more existed.
                if (result.rows.size() == LIMIT) { result.limited = true; break; }
                String[] values = new String[columns.length - 1];
                for (int i = 1; i < columns.length; i++) values[i - 1] = text(cursor, i);
                String label;
                if (calls) {
                    // values[0] is the number and values[1] the cached name. An empty name falls
                    // back to the number, for example "555 1234\n555 1234 · …".
                    String number = values[0], name = values[1].isEmpty() ? number : values[1];
                    label = name + "\n" + number + " · " + callType(cursor.getInt(3)) + " · "
                            + dates.format(cursor.getLong(4));
                } else label = values[0] + "\n" + values[3];
                result.rows.add(new Row(text(cursor, 0), label, values));
            }
        }
        return result;
    }

    private static void loadContacts(Context context, PickerFiles.Check check, Result result) throws IOException {
        // First pass: maps each contact id to all of its numbers, joined with ", ". This gives one
        // label per contact instead of one per phone row.
        Map<String, StringBuilder> phones = new HashMap<>();
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                check.run();
                StringBuilder numbers = phones.computeIfAbsent(text(cursor, 0), id -> new StringBuilder());
                numbers.append(numbers.length() == 0 ? "" : ", ").append(text(cursor, 1));
            }
        }
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE")) {
            while (cursor != null && cursor.moveToNext()) {
                check.run();
                String id = text(cursor, 0);
                StringBuilder numbers = phones.get(id);
                result.rows.add(new Row(id, text(cursor, 1) + (numbers == null ? "" : "\n" + numbers)));
            }
        }
    }

    private static String callType(int type) {
        // A call type outside incoming, outgoing and missed, such as rejected, uses text 243.
        return UiText.t(switch (type) {
            case CallLog.Calls.INCOMING_TYPE -> 240;
            case CallLog.Calls.OUTGOING_TYPE -> 241;
            case CallLog.Calls.MISSED_TYPE -> 242;
            default -> 243;
        });
    }

    /** Writes the chosen rows of one kind into the cache folder and returns the file. */
    static File write(Context context, String kind, Collection<Row> rows) throws IOException {
        boolean contacts = kind.equals("contacts");
        // Each call reuses the fixed name calls-backup.csv, sms-backup.csv or contacts.vcf, and
        // opening it replaces whatever an earlier write left.
        File file = new File(context.getCacheDir(), contacts ? "contacts.vcf" : kind + "-backup.csv");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            if (contacts) {
                for (Row row : rows) vcard(context, row.id, out);
            } else {
                String[] columns = kind.equals("calls") ? CALL_COLUMNS : SMS_COLUMNS;
                String[] header = new String[columns.length - 1];
                // The header is the column names without _id, matching the order of each row's
                // values.
                System.arraycopy(columns, 1, header, 0, header.length);
                csv(out, header);
                for (Row row : rows) csv(out, row.values);
            }
        }
        return file;
    }

    /** One contact read back by id; a contact deleted since it was listed is left out. */
    private static void vcard(Context context, String id, Writer out) throws IOException {
        String name;
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts._ID + "=?",
                new String[]{id}, null)) {
            // A contact deleted since listing writes nothing, not even BEGIN:VCARD, so the file
            // never holds an empty card.
            if (cursor == null || !cursor.moveToFirst()) return;
            name = escape(text(cursor, 0));
        }
        // vCard lines end in CRLF. The display name goes in FN and as the given-name part of N,
        // with the family part left empty.
        out.write("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nN:;" + name + ";;;\r\n");
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null)) {
            while (cursor != null && cursor.moveToNext()) out.write("TEL:" + escape(text(cursor, 0)) + "\r\n");
        }
        out.write("END:VCARD\r\n");
    }

    private static String escape(String value) {
        // The backslash is replaced first, so the backslashes added for commas and semicolons are
        // not doubled again. For example, "Smith, J." becomes "Smith\, J.".
        return value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n");
    }

    private static void csv(Writer out, String[] fields) throws IOException {
        StringBuilder line = new StringBuilder();
        for (String field : fields) {
            if (line.length() > 0) line.append(',');
            // Every field is quoted and inner quotes are doubled, so commas and line breaks in an
            // SMS body stay inside one field. For example, say "hi" becomes "say ""hi""".
            line.append('"').append(field.replace("\"", "\"\"")).append('"');
        }
        out.write(line.append("\r\n").toString());
    }

    private static String text(Cursor cursor, int column) {
        // Null columns become "", so labels, vCards and CSV fields never hold the text "null" and
        // replace is never called on null.
        return cursor.isNull(column) ? "" : cursor.getString(column);
    }
}
