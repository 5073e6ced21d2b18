/*
 * Checks that PersonalRecords reads contacts, calls and SMS from stub providers, turns each record
 * into a labelled row in a fixed order, and writes only the rows it is handed to a vCard or CSV
 * file. setUp installs the three stubs, builds MainActivity and grants the three read permissions,
 * so each test starts with readable providers. Each test adds stub records, calls load with a
 * no-op check, asserts on the row labels, then passes some rows to write and reads back the file
 * it returns. The last test revokes the permissions to show that load then throws.
 */
package com.bellanix.clonephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.CallLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersonalRecordsTest {
    /**
     * A check that never throws, so a load never stops early.
     */
    private static final PickerFiles.Check GO = () -> {};
    private Activity activity;

    @Before public void setUp() {
        StubContacts.install();
        StubCallLog.install();
        StubSms.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // All three read permissions are granted here; missingPermissionThrowsSecurityException
        // denies them again inside its own test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
    }

    /**
     * The rows come back as Alice, bob, Carol, so the order ignores case; in plain character order
     * "bob" would sort after "Carol". A label is the name, a newline, then the numbers joined by
     * ", "; a contact with no number shows only its name.
     */
    @Test public void contactsListAndOnlyTheChosenGoIntoTheVcard() throws Exception {
        StubContacts.add("bob", "111", "222");
        StubContacts.add("Alice", "+964 750 000");
        StubContacts.add("Carol");
        List<PersonalRecords.Row> rows = PersonalRecords.load(activity, "contacts", GO).rows;
        assertEquals(3, rows.size());
        assertEquals("Alice\n+964 750 000", rows.get(0).label);
        assertEquals("bob\n111, 222", rows.get(1).label);
        assertEquals("Carol", rows.get(2).label);

        // Only bob and Carol are passed, so the card must hold bob's two numbers as separate TEL
        // lines and nothing from Alice.
        String vcf = Files.readString(PersonalRecords.write(activity, "contacts", List.of(rows.get(1), rows.get(2))).toPath());
        assertTrue(vcf.startsWith("BEGIN:VCARD\r\nVERSION:3.0\r\n"));
        assertTrue(vcf.contains("FN:bob\r\n") && vcf.contains("TEL:111\r\nTEL:222\r\n") && vcf.contains("FN:Carol\r\n"));
        assertFalse(vcf.contains("Alice") || vcf.contains("750"));
        // Splitting with limit -1 keeps trailing pieces, so two END:VCARD markers give three
        // pieces and the count is exactly 2.
        assertEquals(2, vcf.split("END:VCARD", -1).length - 1);
    }

    /**
     * The 2000 call comes before the 1000 one, so rows are newest first. Its name is null, so the
     * number stands in as the first line.
     */
    @Test public void callsNewestFirstWithTypeWordsAndBackupFile() throws Exception {
        StubCallLog.add("0750111", "Ann", CallLog.Calls.INCOMING_TYPE, 1_000L, 30);
        StubCallLog.add("0770222", null, CallLog.Calls.MISSED_TYPE, 2_000L, 0);
        List<PersonalRecords.Row> rows = PersonalRecords.load(activity, "calls", GO).rows;
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).label, rows.get(0).label.startsWith("0770222\n0770222 · " + UiText.t(242) + " · "));
        assertTrue(rows.get(1).label, rows.get(1).label.startsWith("Ann\n0750111 · " + UiText.t(240) + " · "));

        // The CSV keeps raw provider values (type 1, date 1000, duration 30) rather than the words
        // shown in the label. Every field is quoted and lines end in CRLF.
        String csv = Files.readString(PersonalRecords.write(activity, "calls", List.of(rows.get(1))).toPath());
        assertEquals("\"number\",\"name\",\"type\",\"date\",\"duration\"\r\n\"0750111\",\"Ann\",\"1\",\"1000\",\"30\"\r\n", csv);
    }

    /**
     * LIMIT + 2 messages exist: Bank at 10, LIMIT copies at 1 and Ali at 20. Newest first gives
     * Ali, Bank, then old ones, and the cut leaves exactly LIMIT rows with limited set.
     */
    @Test public void smsNewestFirstLimitedToFiveThousand() throws Exception {
        StubSms.add("Bank", "Pay \"now\", please", 1, 10L);
        for (int i = 0; i < PersonalRecords.LIMIT; i++) StubSms.add("Mum", "old " + i, 1, 1L);
        StubSms.add("Ali", "newest", 2, 20L);
        PersonalRecords.Result result = PersonalRecords.load(activity, "sms", GO);
        assertTrue(result.limited);
        assertEquals(PersonalRecords.LIMIT, result.rows.size());
        assertEquals("Ali\nnewest", result.rows.get(0).label);
        assertEquals("Bank\nPay \"now\", please", result.rows.get(1).label);

        // Quotes inside the body are doubled in the CSV: "now" is written as ""now"", and the
        // comma stays inside the quoted field.
        String csv = Files.readString(PersonalRecords.write(activity, "sms", List.of(result.rows.get(1))).toPath());
        assertEquals("\"address\",\"date\",\"type\",\"body\"\r\n\"Bank\",\"10\",\"1\",\"Pay \"\"now\"\", please\"\r\n", csv);
    }

    /**
     * With all three permissions denied, each kind must fail with SecurityException rather than
     * return an empty result.
     */
    @Test public void missingPermissionThrowsSecurityException() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        for (String kind : new String[]{"contacts", "calls", "sms"})
            assertThrows(kind, SecurityException.class, () -> PersonalRecords.load(activity, kind, GO));
    }
}
