/* Pairing by Bluetooth (find the new phone, approve or decline) and by the new phone's hotspot name. */
package com.bellanix.clonephone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.RGBLuminanceSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StubOs.class, BluetoothRadio.Adapter.class, BluetoothRadio.Device.class})
public class BluetoothPairingTest {
    private static final String NAME = "Pixel 9";
    private final List<ActivityController<MainActivity>> phones = new ArrayList<>();

    @Before public void radio() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        adapter.setName(NAME);
    }

    @After public void close() {
        for (ActivityController<MainActivity> phone : phones) phone.destroy();
        idle();
    }

    @Test public void senderFindsReceiverAndADeclineEndsItThenApprovedFilesArrive() throws Exception {
        StubMediaStore.install();
        MainActivity receiver = receiving();
        MainActivity sender = oldPhone();
        List<MainActivity.Item> items = connecting(sender);

        click(sender, NAME);
        waitFor(() -> button(receiver, UiText.t(184)) != null);
        assertNotNull(find(receiver, UiText.t(182)));
        click(receiver, UiText.t(184));
        waitFor(() -> find(sender, UiText.t(164)) != null);
        assertNotNull(qr(receiver));

        click(sender, NAME);
        waitFor(() -> button(receiver, UiText.t(183)) != null);
        click(receiver, UiText.t(183));
        waitFor(() -> find(sender, UiText.t(64)) != null);
        HotspotJoin.join(sender, 0);
        waitFor(() -> {
            if (button(receiver, UiText.t(183)) != null) click(receiver, UiText.t(183));
            return find(receiver, UiText.t(125)) != null && find(sender, UiText.t(125)) != null;
        });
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

    @Test public void hotspotNameFindsTheReceiverAndPairsWithoutPassword() throws Exception {
        MainActivity receiver = receiving();
        String ssid = Pairing.parse(qr(receiver)).ssid;
        MainActivity sender = oldPhone();
        connecting(sender);
        BluetoothRadio.inRange(sender, "HomeWifi", "DIRECT-rb-00aa11", ssid);

        click(sender, CloneDesign.words("پەیوەندی دەستی بە ناوی هۆتسپۆت (بەبێ نووسینی ڕەمز)",
                "Connect manually by hotspot name (no password entry)", "اتصال يدوي باسم نقطة الاتصال (دون كتابة كلمة مرور)"));
        assertNull(button(sender, "HomeWifi"));
        click(sender, "DIRECT-rb-00aa11");
        assertNotNull(find(sender, CloneDesign.words("مۆبایلی نوێ بە بلوتووسی چالاکەوە دیار بهێڵەرەوە، پاشان دووبارە هۆتسپۆتەکەی هەڵبژێرە.",
                "Keep the new phone visible with Bluetooth on, then choose its hotspot again.",
                "أبقِ الهاتف الجديد مرئيًا مع تشغيل Bluetooth، ثم اختر نقطة الاتصال الخاصة به مجددًا.")));
        click(sender, ssid);
        waitFor(() -> button(receiver, UiText.t(183)) != null);
        click(receiver, UiText.t(183));
        waitFor(() -> find(sender, UiText.t(64)) != null);
    }

    /** The new phone, advertising 127.0.0.1 as the two phones share this process, on its QR screen. */
    private MainActivity receiving() {
        MainActivity receiver = phone();
        receiver.getSharedPreferences("rebar.nearby", Context.MODE_PRIVATE).edit().putString("host", "127.0.0.1").commit();
        HomeTest.described(receiver.getWindow().getDecorView(), UiText.t(7)).performClick();
        idle();
        return receiver;
    }

    /** Picks three files through Browse and goes on to the connect screen. */
    private List<MainActivity.Item> connecting(MainActivity sender) throws Exception {
        List<MainActivity.Item> items = new ArrayList<>();
        Random random = new Random(7);
        for (int i = 0; i < 3; i++) {
            File file = new File(sender.getCacheDir(), "photo" + i + ".jpg");
            byte[] data = new byte[100_000 + i];
            random.nextBytes(data);
            Files.write(file.toPath(), data);
            items.add(new MainActivity.Item(file.getName(), "image/jpeg", data.length, file.lastModified(), Uri.fromFile(file), ""));
        }
        PickerTest.find(sender, UiText.t(26)).performClick();
        PickerTest.find(sender, "Browse other files").performClick();
        Intent browse = shadowOf(sender).getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", items.get(0).uri));
        for (MainActivity.Item item : items.subList(1, items.size())) picked.getClipData().addItem(new ClipData.Item(item.uri));
        shadowOf(sender).receiveResult(browse, Activity.RESULT_OK, picked);
        PickerTest.find(sender, CloneDesign.words("بەردەوام بە", "Continue", "متابعة")).performClick();
        waitFor(() -> button(sender, NAME) != null);
        return items;
    }

    /** PickerTest.oldPhone, kept here so the phone is destroyed after the test. */
    private MainActivity oldPhone() {
        ShadowEnvironment.addExternalDir("sdcard");
        MainActivity sender = phone();
        HomeTest.described(sender.getWindow().getDecorView(), UiText.t(5)).performClick();
        return sender;
    }

    private MainActivity phone() {
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        phones.add(phone);
        return phone.get();
    }

    private static String qr(Activity activity) throws Exception {
        for (View view : HomeTest.views(activity.getWindow().getDecorView())) {
            if (view instanceof ImageView image && UiText.t(107).contentEquals(view.getContentDescription())) {
                Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                return QrDecoder.decode(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels), null).getText();
            }
        }
        throw new AssertionError("no QR code");
    }

    private static TextView find(Activity activity, String text) {
        for (View view : HomeTest.views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView found && found.getText().toString().contains(text)) return found;
        }
        return null;
    }

    private static Button button(Activity activity, String text) {
        for (View view : HomeTest.views(activity.getWindow().getDecorView())) {
            if (view instanceof Button found && found.getText().toString().equals(text)) return found;
        }
        return null;
    }

    private static void click(Activity activity, String text) {
        Button button = button(activity, text);
        assertNotNull(text, button);
        button.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
