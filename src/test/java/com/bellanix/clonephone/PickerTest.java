/* Choosing the data to send: the send picker's tabs, access, uninstall and Browse, and the records page. */
package com.bellanix.clonephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Drives MainActivity under Robolectric through its views, and answers the activities it starts
 * for a result through its shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    /**
     * Images table used by media(); the first test installs StubMediaStore before inserting into
     * it.
     */
    private static final Uri IMAGES = Uri.parse("content://media/external/images/media");

    /**
     * Polls up to 400 times: each round advances the main looper by 10 ms of virtual time, reads
     * the value, then sleeps 5 ms so background threads can finish. A null or Boolean.FALSE keeps
     * polling, so a Boolean supplier waits for true; after at least 2 s of real sleep it fails
     * with "Timed out".
     */
    private static <T> T await(Supplier<T> found) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T value = found.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("Timed out");
    }

    /** Every view on screen, and every row a list would draw. */
    private static List<View> all(View root) {
        // Rows are built with a null convertView, so rows a list would scroll to are found even
        // when nothing has drawn them.
        List<View> out = new ArrayList<>();
        for (View view : HomeTest.views(root)) {
            out.add(view);
            if (view instanceof ListView list && list.getAdapter() != null) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) out.addAll(all(list.getAdapter().getView(i, null, list)));
            }
        }
        return out;
    }

    /** The view whose description or text starts with prefix, or null. */
    private static View seek(Activity activity, String prefix) {
        // The first match in traversal order wins, checked on the content description or, for a
        // TextView, its text.
        for (View view : all(activity.getWindow().getDecorView())) {
            if (String.valueOf(view.getContentDescription()).startsWith(prefix)
                    || view instanceof TextView text && text.getText().toString().startsWith(prefix)) return view;
        }
        return null;
    }

    /**
     * Fails with "Timed out" when no matching view appears.
     */
    static View find(Activity activity, String prefix) { return await(() -> seek(activity, prefix)); }

    /**
     * Waits until a SendFilePicker is in the view tree and returns the first one.
     */
    private static SendFilePicker picker(Activity activity) {
        return (SendFilePicker) await(() -> all(activity.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof SendFilePicker).findFirst().orElse(null));
    }

    static MainActivity oldPhone() {
        // Environment.isExternalStorageManager reads the first external dir, of which Robolectric has none.
        ShadowEnvironment.addExternalDir("sdcard");
        // The dir must be added before the activity is built, since setup already runs code that
        // reads it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicks the home control described by UiText.t(5) and returns the activity on the screen
        // that follows.
        HomeTest.described(activity.getWindow().getDecorView(), UiText.t(5)).performClick();
        return activity;
    }

    /**
     * Inserts the row and then writes its bytes, so the item's size is the content length: "abc"
     * gives 3, "1234567" gives 7. Closing the stream before returning makes sure the bytes are
     * written before the test reads them.
     */
    private static Uri media(ContentValues values, String content) throws Exception {
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(IMAGES, values);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            out.write(content.getBytes());
        }
        return uri;
    }

    /**
     * Writes a stand-alone file and installs a package whose sourceDir points at it, so the app
     * list shows the label and the send item can be compared with this file's length and Uri.
     */
    private static File app(String packageName, String label) throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), packageName + ".apk");
        Files.writeString(apk.toPath(), "apk of " + label);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return apk;
    }

    /** Answers the app's next permission prompt through the request it started: Allow, except the refused ones. Returns what it asked. */
    static List<String> answer(Activity activity, String... refused) {
        // The next started activity must be the permission request; its names extra lists what was
        // asked.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // New int arrays hold 0, which is PERMISSION_GRANTED, so only refused names need an
        // explicit PERMISSION_DENIED.
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            if (List.of(refused).contains(names[i])) results[i] = PackageManager.PERMISSION_DENIED;
            else shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
        }
        // Delivers the result with the same names and results extras the platform's permission
        // request returns.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return List.of(names);
    }

    /**
     * Setup: two contacts; beach.jpg ("abc") and report.pdf ("1234567") in the images table;
     * plan.pdf in the files table with no content; two installed apps; and contacts read access
     * granted.
     */
    @Test
    public void pickerTabsUninstallBrowseAndContinueHandOnTheChoice() throws Exception {
        StubContacts.install();
        StubContacts.add("Alice", "111");
        StubContacts.add("Bob", "222");
        StubMediaStore.install();
        ContentValues photo = new ContentValues();
        photo.put("_display_name", "beach.jpg");
        photo.put("mime_type", "image/jpeg");
        photo.put("relative_path", "DCIM/Camera/");
        Uri beach = media(photo, "abc");
        photo.put("_display_name", "report.pdf");
        Uri report = media(photo, "1234567");
        ContentValues document = new ContentValues();
        document.put("_display_name", "plan.pdf");
        document.put("mime_type", "application/pdf");
        Uri plan = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), document);
        app("com.example.notes", "Notes");
        File maps = app("com.example.maps", "Maps");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Application app = RuntimeEnvironment.getApplication();
        // Setting MANAGE_EXTERNAL_STORAGE to errored denies all-files access, which is what makes
        // the Files tab use the media index.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = oldPhone();

        // Apps: both are listed; uninstalling Notes succeeds, Maps is cancelled and stays chosen.
        find(activity, "Notes, ").performClick();
        // Both apps are chosen before the uninstall.
        find(activity, "Maps, ").performClick();
        find(activity, "Uninstall selected apps").performClick();
        // Two uninstall requests follow in turn: the first is answered OK, the second cancelled.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            Intent uninstall = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
            shadowOf(activity).receiveResult(uninstall, result, null);
        }
        // Waits until the Notes row has gone from the list.
        await(() -> seek(activity, "Notes, ") == null);

        // Contacts: listed from the provider; Alice is chosen.
        find(activity, UiText.t(24)).performClick();
        // Bob is only checked for presence; Alice alone is chosen, which the vCard below relies
        // on.
        find(activity, "Bob, 222");
        find(activity, "Alice, 111").performClick();

        // Photos: denied shows the access row, which asks; granting reloads the rows.
        find(activity, UiText.t(16)).performClick();
        // The access row asks exactly READ_MEDIA_IMAGES, and once it is granted the rows load
        // again with beach.jpg.
        find(activity, "Allow access to").performClick();
        assertEquals(List.of(Manifest.permission.READ_MEDIA_IMAGES), answer(activity));
        find(activity, "beach.jpg").performClick();

        // Files: without all-files access the PDF category lists the media index's documents.
        find(activity, UiText.t(26)).performClick();
        ((View) find(activity, "PDF").getParent()).performClick();
        // plan.pdf exists only in the files table, so finding it shows the document list comes
        // from the media index.
        find(activity, "plan.pdf").performClick();

        // Browse: the document picker's picks join the selection.
        File notes = new File(activity.getFilesDir(), "notes.txt");
        // "hello" is 5 bytes, the size checked for this item at the end.
        Files.writeString(notes.toPath(), "hello");
        find(activity, "Browse other files").performClick();
        // Browse must open the system document picker.
        Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, browse.getAction());
        Intent picked = new Intent();
        // The result carries two picks in its ClipData: the report's content Uri and a file Uri
        // for notes.txt.
        picked.setClipData(ClipData.newRawUri("", report));
        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(notes)));
        shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, picked);

        // Continue: prepare writes the chosen contacts as one vCard; the items carry every choice.
        File vcf = new File(activity.getCacheDir(), "contacts.vcf");
        // The picker is fetched before Continue is clicked; its selection is read at the end.
        SendFilePicker picker = picker(activity);
        // The Continue label is looked up through CloneDesign.words, so the match follows the
        // app's current language.
        find(activity, CloneDesign.words("بەردەوام بە", "Continue", "متابعة")).performClick();
        // Waits until the file ends with a full END:VCARD line, so a half-written file is never
        // read; an IOException while it is missing counts as not ready.
        String card = await(() -> {
            try { String text = Files.readString(vcf.toPath()); return text.endsWith("END:VCARD\r\n") ? text : null; }
            catch (IOException e) { return null; }
        });
        assertTrue(card.contains("FN:Alice") && card.contains("TEL:111"));
        assertFalse(card.contains("Bob"));
        // Waits for the UiText.t(52) view before reading the items.
        find(activity, UiText.t(52));
        // Six items: contacts.vcf first, then Maps.apk, beach.jpg, report.pdf, plan.pdf and
        // notes.txt; the uninstalled Notes and the unchosen Bob are absent.
        List<MainActivity.Item> items = activity.items(picker.selection());
        assertEquals(6, items.size());
        assertEquals("contacts.vcf", items.get(0).name);
        assertEquals(Uri.fromFile(vcf), items.get(0).uri);
        List<String> shown = new ArrayList<>();
        for (MainActivity.Item item : items) shown.add(item.name + " " + item.size + " " + item.uri);
        assertTrue(shown.toString(), shown.contains("Maps.apk " + maps.length() + " " + Uri.fromFile(maps)));
        assertTrue(shown.toString(), shown.contains("beach.jpg 3 " + beach));
        assertTrue(shown.toString(), shown.contains("report.pdf 7 " + report));
        assertTrue(shown.toString(), shown.contains("plan.pdf 0 " + plan));
        assertTrue(shown.toString(), shown.contains(notes.getName() + " 5 " + Uri.fromFile(notes)));
    }

    /**
     * Three calls: two by Ann (0750111 and 0750333) and one by Bob (0770222).
     */
    @Test
    public void recordsPageAsksLoadsFiltersSelectsAndKeepsOneBackup() throws Exception {
        StubCallLog.install();
        StubCallLog.add("0750111", "Ann", CallLog.Calls.INCOMING_TYPE, 1_000L, 30);
        StubCallLog.add("0770222", "Bob", CallLog.Calls.OUTGOING_TYPE, 2_000L, 10);
        StubCallLog.add("0750333", "Ann", CallLog.Calls.MISSED_TYPE, 3_000L, 0);
        MainActivity activity = oldPhone();

        // A refusal leaves the notice and asks no more; opening the page again asks again.
        find(activity, UiText.t(229)).performClick();
        // The UiText.t(235) notice is shown while the request is pending.
        find(activity, UiText.t(235));
        // Refusing READ_CALL_LOG must be the only name asked.
        assertEquals(List.of(Manifest.permission.READ_CALL_LOG), answer(activity, Manifest.permission.READ_CALL_LOG));
        // Clicking UiText.t(124) leaves the page, and reopening it must prompt again.
        find(activity, UiText.t(124)).performClick();
        find(activity, UiText.t(229)).performClick();
        find(activity, UiText.t(235));
        // This time the permission is granted.
        assertEquals(List.of(Manifest.permission.READ_CALL_LOG), answer(activity));
        find(activity, "Bob\n");
        // After the grant no further activity is started, so the app asks only once each time the
        // page is opened.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        EditText search = (EditText) await(() -> all(activity.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof EditText).findFirst().orElse(null));
        // "ann" finds "Ann", so the search ignores case.
        search.setText("ann");
        find(activity, UiText.t(237)).performClick();
        // UiText.t(237) chooses the rows left after filtering, and the count shows both of Ann's
        // calls.
        find(activity, "2" + UiText.t(238));
        // Bob is filtered out, and Ann's 0750333 row is shown with the check mark prefix.
        assertTrue(seek(activity, "Bob\n") == null && seek(activity, "✓  Ann\n0750333") != null);

        // Continue keeps the chosen calls as one backup file that the send list carries.
        find(activity, UiText.t(124)).performClick();
        // Back on the picker, the records entry shows the chosen count, 2.
        find(activity, UiText.t(229) + " (2)");
        // The two chosen calls travel as a single backup file, not as separate items.
        List<MainActivity.Item> items = activity.items(picker(activity).selection());
        assertEquals(1, items.size());
        assertEquals("calls-backup.csv", items.get(0).name);
        String csv = Files.readString(new File(items.get(0).uri.getPath()).toPath());
        // The CSV holds only ASCII, so its character count equals the byte size the item reports.
        assertEquals(csv.length(), items.get(0).size);
        // Only Ann's two numbers are in the backup; Bob's 0770222 is left out.
        assertTrue(csv.contains("\"0750111\"") && csv.contains("\"0750333\"") && !csv.contains("0770222"));
    }
}
