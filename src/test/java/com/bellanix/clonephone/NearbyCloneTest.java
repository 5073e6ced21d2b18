/*
 * Drives NearbyClone and MainActivity end to end with both phones in one Robolectric process. A
 * receiver shows a QR code holding a Pairing, and a sender takes it in by camera frame, picked
 * image or typed code, then pairs and transfers. Files are checked byte for byte in the receiver's
 * media store. The handshake runs over cross-wired pipes. The static helpers for finding views,
 * clicking, draining the looper, polling, reading QR codes, making and picking files, and checking
 * arrivals are shared with BluetoothPairingTest. Activities and clones are recorded so close() can
 * release them after each test.
 */
package com.bellanix.clonephone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.RGBLuminanceSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StubOs.class)
public class NearbyCloneTest {
    /**
     * Each NearbyClone made by clone() is kept here so close() can close it.
     */
    private final List<NearbyClone> clones = new ArrayList<>();
    private final List<ActivityController<MainActivity>> phones = new ArrayList<>();

    @After public void close() {
        // Clones are closed before their activities are destroyed, then the looper is drained.
        for (NearbyClone clone : clones) clone.close();
        for (ActivityController<MainActivity> phone : phones) phone.destroy();
        idle();
    }

    @Test public void receiverRetriesBusyGroupThenShowsQrWithPairing() throws Exception {
        MainActivity receiver = newPhone();
        shadowOf(receiver.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        NearbyClone clone = clone(receiver);
        WifiP2pManager p2p = receiver.getSystemService(WifiP2pManager.class);
        // Reason 2 is WifiP2pManager.BUSY. The shadow fails only the next action, so the failure
        // is set again before each retry.
        shadowOf(p2p).setNextActionFailure(2);
        clone.receive();
        idle();
        // Steps through P2pRetry.delay(2, attempt) until it returns a negative value, moving the
        // clock by exactly each delay. The QR button t(79) must stay absent throughout, and once
        // the schedule runs out the receiver shows t(77).
        for (int attempt = 0; P2pRetry.delay(2, attempt) >= 0; attempt++) {
            assertNull(button(receiver, UiText.t(79)));
            shadowOf(p2p).setNextActionFailure(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(P2pRetry.delay(2, attempt)));
        }
        assertNotNull(find(receiver, UiText.t(77)));
        click(receiver, UiText.t(79));
        idle();
        // The code must carry a hotspot-form SSID, the loopback host stored by newPhone() and
        // NearbyProtocol.PORT.
        Pairing pairing = Pairing.parse(qrText(receiver));
        assertTrue(NearbyProtocol.hotspotName(pairing.ssid));
        assertEquals("127.0.0.1", pairing.host);
        assertEquals(NearbyProtocol.PORT, pairing.port);
        click(receiver, UiText.t(112));
        // t(112) must put the exact pairing text on the clipboard and confirm with the toast
        // t(113).
        assertEquals(pairing.text(), receiver.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(UiText.t(113), ShadowToast.getTextOfLatestToast());
    }

    @Test public void senderReadsQrByCameraAndByPickedImage() throws Exception {
        MainActivity receiver = receiving();
        // The exact bitmap the receiver shows is reused for both the camera frame and the picked
        // image.
        Bitmap qr = ((BitmapDrawable) qrView(receiver).getDrawable()).getBitmap();

        MainActivity sender = phone();
        shadowOf(sender.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NearbyClone scanning = clone(sender);
        scanning.send(items(sender, 10));
        click(sender, UiText.t(54));
        CameraFrames.show(scanning, qr);
        waitFor(() -> find(sender, UiText.t(64)) != null);

        MainActivity picker = phone();
        NearbyClone picking = clone(picker);
        picking.send(items(picker, 10));
        click(picker, UiText.t(56));
        // t(56) must start a GET_CONTENT pick for a result; the image is then written as a PNG in
        // the cache and returned as that result.
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File image = new File(picker.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // activityResult must report true for this request code.
        assertTrue(picking.activityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image))));
        waitFor(() -> find(picker, UiText.t(64)) != null);
    }

    @Test public void badPairingCodeIsRefused() throws Exception {
        MainActivity sender = phone();
        NearbyClone clone = clone(sender);
        clone.send(items(sender, 10));
        click(sender, UiText.t(58));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) all(dialog.getWindow().getDecorView(), EditText.class).get(0);
        // This typed code is refused, and the sender shows t(62).
        input.setText("rebaritclone:wifi:1?s=DIRECT-rb-00aa11&p=short&h=10.0.0.1&o=39842&k=00112233445566778899aabbccddeeff");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(find(sender, UiText.t(62)));

        // A password with a space, semicolon, ampersand and equals sign round-trips unchanged
        // through text() and parse().
        String good = new Pairing("DIRECT-rb-00aa11", "pass word;&=", "10.0.0.1", 39842, "00112233445566778899aabbccddeeff").text();
        assertEquals("pass word;&=", Pairing.parse(good).password);
        // Each variant breaks one part of the good code: a port above 65535, an octet above 255, a
        // host name instead of an address, a non-hex key character, an unknown field, a
        // 700-character SSID, or the plain Wi-Fi QR format. parse must throw IOException for each.
        for (String bad : new String[]{good.replace("o=39842", "o=70000"), good.replace("h=10.0.0.1", "h=300.0.0.1"),
                good.replace("h=10.0.0.1", "h=example.com"), good.replace("k=0", "k=X"), good + "&x=1",
                good.replace("DIRECT-rb-00aa11", "x".repeat(700)), "WIFI:S:x;T:WPA;P:12345678;;"}) {
            try {
                Pairing.parse(bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }
    }

    @Test public void handshakeConfirmsTheSecret() throws Exception {
        String secret = "00112233445566778899aabbccddeeff";
        assertNotNull(handshakes(secret, secret));
        try {
            handshakes(secret, secret.replace('0', '1'));
            fail();
        } catch (IOException e) {
            // A mismatched secret surfaces as "Pairing failed", the message DashboardTest maps to
            // t(168).
            assertEquals("Pairing failed", e.getMessage());
        }
    }

    @Test public void pairingCodeMovesFilesAcrossACutConnection() throws Exception {
        StubMediaStore.install();
        MainActivity receiver = receiving();
        // The QR text is typed into the pairing-code dialog instead of being scanned.
        String code = qrText(receiver);
        MainActivity sender = PickerTest.oldPhone();
        List<MainActivity.Item> items = items(sender, 1 << 20);
        browse(sender, items);
        click(sender, UiText.t(58));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) all(dialog.getWindow().getDecorView(), EditText.class).get(0)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        HotspotJoin.join(sender, 300_000);
        waitFor(() -> {
            if (button(receiver, UiText.t(183)) != null) click(receiver, UiText.t(183));
            return find(receiver, UiText.t(125)) != null && find(sender, UiText.t(125)) != null;
        });
        arrived(receiver, items);
    }

    /** The old phone picks the items' files through Browse and goes on to the connect screen. */
    static void browse(MainActivity sender, List<MainActivity.Item> items) throws Exception {
        PickerTest.find(sender, UiText.t(26)).performClick();
        PickerTest.find(sender, "Browse other files").performClick();
        Intent browse = shadowOf(sender).getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        // The first URI seeds a ClipData with an empty label and the rest are added, so one result
        // carries all files; items must not be empty, or get(0) throws.
        picked.setClipData(ClipData.newRawUri("", items.get(0).uri));
        for (MainActivity.Item item : items.subList(1, items.size())) picked.getClipData().addItem(new ClipData.Item(item.uri));
        shadowOf(sender).receiveResult(browse, Activity.RESULT_OK, picked);
        PickerTest.find(sender, CloneDesign.words("بەردەوام بە", "Continue", "متابعة")).performClick();
        waitFor(() -> button(sender, UiText.t(58)) != null);
    }

    /** Each item arrived whole in the new phone's media store. */
    static void arrived(MainActivity receiver, List<MainActivity.Item> items) throws IOException {
        for (MainActivity.Item item : items) {
            try (Cursor row = receiver.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[]{item.name}, null)) {
                assertTrue(item.name, row.moveToFirst());
                Uri saved = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), row.getString(0));
                try (InputStream in = receiver.getContentResolver().openInputStream(saved)) {
                    assertArrayEquals(Files.readAllBytes(new File(item.uri.getPath()).toPath()), in.readAllBytes());
                }
            }
        }
    }

    /** The new phone, advertising 127.0.0.1 as the two phones share this process. */
    private MainActivity newPhone() {
        MainActivity receiver = phone();
        // Only the host is stored here; the receive screen is not opened, so a test can set up
        // Wi-Fi Direct failures first.
        receiver.getSharedPreferences("rebar.nearby", Context.MODE_PRIVATE).edit().putString("host", "127.0.0.1").commit();
        return receiver;
    }

    /** New phone · Receive from the home screen: Allow on the prompt goes on to the QR code without a second tap. */
    private MainActivity receiving() {
        MainActivity receiver = newPhone();
        HomeTest.described(receiver.getWindow().getDecorView(), UiText.t(7)).performClick();
        // The prompt must ask for exactly NEARBY_WIFI_DEVICES. PickerTest.answer handles it, and
        // the idle after it lets the QR screen appear.
        assertEquals(List.of(Manifest.permission.NEARBY_WIFI_DEVICES), PickerTest.answer(receiver));
        idle();
        return receiver;
    }

    private static SecureChannel handshakes(String receiverSecret, String senderSecret) throws Exception {
        // Two pipes are cross-wired: whatever the sender writes reaches toReceiver, and whatever
        // the receiver writes reaches toSender.
        PipedInputStream toReceiver = new PipedInputStream(), toSender = new PipedInputStream();
        PipedOutputStream fromSender = new PipedOutputStream(toReceiver), fromReceiver = new PipedOutputStream(toSender);
        // The sender runs on a common-pool thread because each side blocks reading what the other
        // writes. A sender IOException comes out of join() wrapped, but a receiver failure is
        // thrown before join() as the IOException itself.
        CompletableFuture<SecureChannel> sender = CompletableFuture.supplyAsync(() -> {
            try {
                return NearbyClone.handshake(toSender, fromSender, senderSecret, false);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        SecureChannel receiver = NearbyClone.handshake(toReceiver, fromReceiver, receiverSecret, true);
        assertNotNull(sender.join());
        return receiver;
    }

    static List<MainActivity.Item> items(Activity sender, int size) throws IOException {
        List<MainActivity.Item> items = new ArrayList<>();
        // Seeding with size makes the contents repeatable. Files are named photo0.jpg to
        // photo2.jpg and sized size, size+1 and size+2 bytes (10, 11 and 12 for size 10). A second
        // call in the same cache overwrites them.
        Random random = new Random(size);
        for (int i = 0; i < 3; i++) {
            File file = new File(sender.getCacheDir(), "photo" + i + ".jpg");
            byte[] data = new byte[size + i];
            random.nextBytes(data);
            Files.write(file.toPath(), data);
            items.add(new MainActivity.Item(file.getName(), "image/jpeg", data.length, file.lastModified(), Uri.fromFile(file), "DCIM/Camera"));
        }
        return items;
    }

    private MainActivity phone() {
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        phones.add(phone);
        return phone.get();
    }

    private NearbyClone clone(MainActivity activity) {
        NearbyClone clone = new NearbyClone(activity);
        clones.add(clone);
        return clone;
    }

    private static ImageView qrView(Activity activity) {
        for (View view : all(activity.getWindow().getDecorView(), ImageView.class)) {
            // The QR view is the ImageView described t(107); the first one in tree order wins.
            if (UiText.t(107).contentEquals(view.getContentDescription())) return (ImageView) view;
        }
        throw new AssertionError("no QR code");
    }

    static String qrText(Activity activity) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) qrView(activity).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Reads every pixel of the shown bitmap and decodes it with null hints, so QrDecoder gets
        // no restriction to QR codes.
        return QrDecoder.decode(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels), null).getText();
    }

    /**
     * Matches a substring on the first TextView in tree order. Button extends TextView, so this
     * can also match a button's label.
     */
    static TextView find(Activity activity, String text) {
        for (View view : all(activity.getWindow().getDecorView(), TextView.class)) {
            if (((TextView) view).getText().toString().contains(text)) return (TextView) view;
        }
        return null;
    }

    /**
     * Unlike find, the label must be equal, not just contain the text.
     */
    static Button button(Activity activity, String text) {
        for (View view : all(activity.getWindow().getDecorView(), Button.class)) {
            if (((Button) view).getText().toString().equals(text)) return (Button) view;
        }
        return null;
    }

    static void click(Activity activity, String text) {
        Button button = button(activity, text);
        // Fails with the missing label as the message instead of a NullPointerException.
        assertNotNull(text, button);
        button.performClick();
        idle();
    }

    private static List<View> all(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        // Pre-order like HomeTest.views, but keeps only views of the given type.
        if (type.isInstance(root)) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static void idle() {
        // Runs only the main-looper tasks that are already due, without moving the clock; delayed
        // retries need idleFor, as in the busy-group test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 2,000 polls 10 ms apart, about 20 seconds of sleep, before failing. The looper is
        // drained before each check so work posted back by background threads shows up in the
        // views.
        for (int i = 0; i < 2000; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
