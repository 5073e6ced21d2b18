/*
 * Drives two MainActivity instances, an old phone that sends and a new phone that receives, over a
 * simulated USB cable through their screens under Robolectric. Tests seed media rows, an installed
 * package, a call log and SMS, then pick roles, answer permission prompts, choose categories and
 * wait for results. Copies are checked in the one media index both phones share. The helpers find
 * views by text or description, tap buttons and poll the main looper while the transfer workers
 * run on their own threads. Every test ends with the cable unplugged.
 */
package com.bellanix.clonephone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbCable.Manager.class, UsbCable.Connection.class, StubOs.class})
public class UsbCloneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubMediaStore media;

    // English strings, so the literal texts searched for below, such as Start transfer, match.
    @Before public void setUp() {
        UiText.choose(app, "en");
        media = StubMediaStore.install();
    }

    // Unplugs after every test so the next one starts without a cable.
    @After public void unplug() throws IOException {
        UsbCable.unplug();
    }

    @Test public void chosenCategoriesAndAppCrossTheCable() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] photo = seed(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "beach.jpg", "image/jpeg", 70_000);
        byte[] report = seed(MediaStore.Files.getContentUri("external"), "report.pdf", "application/pdf", 30_000);
        seed(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3", "audio/mpeg", 20_000);
        // The package's sourceDir points at this file and its label is Notes, so the copy arrives
        // as Notes.apk with these bytes.
        byte[] apk = bytes(50_000);
        File apkFile = new File(app.getFilesDir(), "notes.apk");
        Files.write(apkFile.toPath(), apk);
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.sourceDir = apkFile.getPath();
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).installPackage(notes);

        // There is one call and one SMS, but connected refuses READ_SMS, which is why the SMS
        // category reads No accessible data.
        StubCallLog.install();
        StubCallLog.add("0750111", "Ann", CallLog.Calls.INCOMING_TYPE, 1_000L, 30);
        StubSms.install();
        StubSms.add("0750111", "hi", Telephony.Sms.MESSAGE_TYPE_INBOX, 2_000L);
        MainActivity[] phones = connected();
        // Counted after the answer: the allowed call log shows its call, the refused SMS nothing.
        assertEquals("1 items", count(phones[0], UiText.t(229)));
        assertEquals("No accessible data", count(phones[0], UiText.t(230)));
        // Photos, documents, calls and the one app stay chosen; audio is left out.
        find(phones[0].getWindow().getDecorView(), UiText.t(20), CheckBox.class).performClick();
        click(phones[0], "Start transfer");
        await(phones[0], UiText.t(125));
        await(phones[1], UiText.t(125));
        // Both phones share one media index here: each sent row is there twice, the copy last.
        assertEquals(2, copies("beach.jpg").size());
        // Rows are ordered by _ID, so index 1 is the copy written after the seeded original.
        assertArrayEquals(photo, copies("beach.jpg").get(1));
        assertEquals(2, copies("report.pdf").size());
        assertArrayEquals(report, copies("report.pdf").get(1));
        // The report was seeded under Work/ with a document type, so its copy keeps Work inside
        // Download/rebaritclone.
        assertTrue(new File(media.root(), "Download/rebaritclone/Work/report.pdf").isFile());
        // The app has no seeded row, so its single row is the copy.
        assertEquals(1, copies("Notes.apk").size());
        assertArrayEquals(apk, copies("Notes.apk").get(0));
        // Audio was unticked, so only the seeded song row exists.
        assertEquals(1, copies("song.mp3").size());
    }

    @Test public void cablePluggedBackAfterTwoMinutesConnectsAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity[] phones = connected();
        // The old phone stays on its selection past the search's two minutes, then the cable goes
        // and comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        // The first accessory the manager lists is the cable being detached.
        UsbAccessory cable = app.getSystemService(UsbManager.class).getAccessoryList()[0];
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, cable));
        // Detaching leaves the new phone offering Try again; plugging back in with the same flag
        // connected uses and retrying leads to UiText 282.
        await(phones[1], "Try again");
        UsbCable.plug(app, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED));
        click(phones[1], "Try again");
        await(phones[1], UiText.t(282));
    }

    @Test public void missingUsbOrDeniedPermissionShowsTheReasonWithRetry() throws Exception {
        // Without USB host and accessory features the new phone names the missing feature and
        // offers Try again. After the features return, plugging in with the flag false leads to
        // UiText 192, again with Try again.
        features(false);
        MainActivity phone = phone("New phone · Receive");
        await(phone, "USB Host/Accessory");
        assertNotNull(find(phone.getWindow().getDecorView(), "Try again", Button.class));
        features(true);
        UsbCable.plug(app, false);
        click(phone, "Try again");
        await(phone, UiText.t(192));
        assertNotNull(find(phone.getWindow().getDecorView(), "Try again", Button.class));
    }

    @Test public void declineEndsTheOldPhoneWithItsMessage() throws Exception {
        // Unlike the other transfers, storage is mounted read-only here. The old phone ends with
        // the failure text for REJECTED, and the new phone shows UiText 165.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        seed(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "beach.jpg", "image/jpeg", 1_000);
        MainActivity[] phones = connected();
        click(phones[0], "Start transfer");
        await(phones[0], MainActivity.failure(new IOException("REJECTED"), true));
        await(phones[1], UiText.t(165));
    }

    /** Both phones on the cable, the old phone showing its selection: {old, new}. */
    private MainActivity[] connected() throws Exception {
        // USB features on and cable plugged before either phone picks a role; the new phone picks
        // its role before the old one.
        features(true);
        UsbCable.plug(app, true);
        MainActivity newPhone = phone("New phone · Receive");
        MainActivity oldPhone = phone("Old phone · Send");
        // The old phone asks on its role for what its categories read; SMS is refused here.
        assertEquals(List.of(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_SMS), PickerTest.answer(oldPhone, Manifest.permission.READ_SMS));
        await(oldPhone, "Start transfer");
        return new MainActivity[]{oldPhone, newPhone};
    }

    // Builds a fresh activity, taps the view described by UiText 312, then taps the role button.
    private MainActivity phone(String role) {
        MainActivity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeTest.described(phone.getWindow().getDecorView(), UiText.t(312)).performClick();
        click(phone, role);
        return phone;
    }

    private void features(boolean usb) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, usb);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_ACCESSORY, usb);
    }

    // Inserts a row under Work/ with a fixed modification time, then writes the bytes to the path
    // the stub gives that row, creating its folder. Returns the bytes so copies can be compared.
    private byte[] seed(Uri collection, String name, String mime, int size) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, 1_700_000_000L);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Work/");
        byte[] bytes = bytes(size);
        File file = new File(path(app.getContentResolver().insert(collection, values)));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    // Seeded by size, so equal sizes give equal content.
    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** The contents of every media row with this name, oldest first (read by path: closing a descriptor needs java.io opened). */
    private List<byte[]> copies(String name) throws IOException {
        List<byte[]> copies = new ArrayList<>();
        // Sorting by _ID gives insertion order, so originals come before copies.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
                new String[]{name}, MediaStore.MediaColumns._ID)) {
            while (cursor.moveToNext()) copies.add(Files.readAllBytes(new File(cursor.getString(0)).toPath()));
        }
        return copies;
    }

    // Reads the DATA path of one row; the row must exist.
    private String path(Uri row) {
        try (Cursor cursor = app.getContentResolver().query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** The count line under a category's name on the selection screen. */
    private static String count(Activity phone, String category) {
        View name = find(phone.getWindow().getDecorView(), category, TextView.class);
        // The count is the second child of the name view's parent.
        return ((TextView) ((ViewGroup) name.getParent()).getChildAt(1)).getText().toString();
    }

    private static void click(Activity phone, String text) {
        find(phone.getWindow().getDecorView(), text, Button.class).performClick();
    }

    /** Idles the main looper while the workers run, until the phone shows text. */
    private static void await(Activity phone, String text) throws InterruptedException {
        // Up to 1,500 rounds of 50 ms looper time and 20 ms real sleep, then fails with an
        // AssertionError naming the text.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (find(phone.getWindow().getDecorView(), text, TextView.class) != null) return;
            Thread.sleep(20);
        }
        throw new AssertionError("Not shown: " + text);
    }

    /** The first view of this type whose text contains, or whose description equals, the given text. */
    private static View find(View view, String text, Class<? extends View> type) {
        // Depth-first, parent before children. A match needs the type and either TextView text
        // containing the string or a content description equal to it; a missing description
        // compares as the text null.
        if (type.isInstance(view) && (view instanceof TextView && ((TextView) view).getText().toString().contains(text)
                || text.contentEquals(String.valueOf(view.getContentDescription())))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
