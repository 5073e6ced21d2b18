/* Pairing by Bluetooth (find the new phone, approve or decline) and by the new phone's hotspot name. */
package com.bellanix.clonephone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.bellanix.clonephone.NearbyCloneTest.button;
import static com.bellanix.clonephone.NearbyCloneTest.click;
import static com.bellanix.clonephone.NearbyCloneTest.find;
import static com.bellanix.clonephone.NearbyCloneTest.idle;
import static com.bellanix.clonephone.NearbyCloneTest.qrText;
import static com.bellanix.clonephone.NearbyCloneTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;


import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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

/**
 * Robolectric runs with native graphics so the QR bitmap has real pixels for qrText to decode, and
 * StubOs plus the BluetoothRadio adapter and device shadows stand in for platform classes in every
 * test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StubOs.class, BluetoothRadio.Adapter.class, BluetoothRadio.Device.class})
public class BluetoothPairingTest {
    // Name given to the shared default adapter. The sender's connect screen lists the new phone
    // under this name, so connecting() waits for a button with exactly this text.
    private static final String NAME = "Pixel 9";
    // Each activity built by phone() is recorded so close() can destroy it after the test.
    private final List<ActivityController<MainActivity>> phones = new ArrayList<>();

    // Both phones live in this one process and share the default adapter, so it is enabled, made
    // discoverable and named once before each test. The permissions are granted up front rather
    // than answered through prompts.
    @Before public void radio() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        adapter.setName(NAME);
    }

    // Destroys every phone, then drains the main looper so callbacks posted during teardown run
    // before the next test starts.
    @After public void close() {
        for (ActivityController<MainActivity> phone : phones) phone.destroy();
        idle();
    }

    @Test public void senderFindsReceiverAndADeclineEndsItThenApprovedFilesArrive() throws Exception {
        StubMediaStore.install();
        MainActivity receiver = receiving();
        MainActivity sender = oldPhone();
        List<MainActivity.Item> items = connecting(sender);

        // The first request is declined with t(184). The sender then shows t(164), the text
        // DashboardTest expects failure() to give for REJECTED, while the receiver still shows a
        // QR code for another attempt.
        click(sender, NAME);
        waitFor(() -> button(receiver, UiText.t(184)) != null);
        assertNotNull(find(receiver, UiText.t(182)));
        click(receiver, UiText.t(184));
        waitFor(() -> find(sender, UiText.t(164)) != null);
        assertNotNull(qrText(receiver));

        // A second request on the same screens is approved with t(183), and the sender reaches
        // t(64).
        click(sender, NAME);
        waitFor(() -> button(receiver, UiText.t(183)) != null);
        click(receiver, UiText.t(183));
        waitFor(() -> find(sender, UiText.t(64)) != null);
        HotspotJoin.join(sender, 0);
        // An approval button can show on the receiver while the transfer sets up, so each poll
        // taps it if present, until both phones show t(125).
        waitFor(() -> {
            if (button(receiver, UiText.t(183)) != null) click(receiver, UiText.t(183));
            return find(receiver, UiText.t(125)) != null && find(sender, UiText.t(125)) != null;
        });
        NearbyCloneTest.arrived(receiver, items);
    }

    @Test public void hotspotNameFindsTheReceiverAndPairsWithoutPassword() throws Exception {
        MainActivity receiver = receiving();
        // The SSID is read from the receiver's own QR code, so the test offers exactly the hotspot
        // name this receiver advertises.
        String ssid = Pairing.parse(qrText(receiver)).ssid;
        MainActivity sender = oldPhone();
        connecting(sender);
        BluetoothRadio.inRange(sender);

        // The list follows the scan's results, which arrive after the page opens.
        click(sender, CloneDesign.words("پەیوەندی دەستی بە ناوی هۆتسپۆت (بەبێ نووسینی ڕەمز)",
                "Connect manually by hotspot name (no password entry)", "اتصال يدوي باسم نقطة الاتصال (دون كتابة كلمة مرور)"));
        // Three names: a plain network, a hotspot-style name that belongs to no phone here, and
        // the receiver's own SSID.
        BluetoothRadio.inRange(sender, "HomeWifi", "DIRECT-rb-00aa11", ssid);
        idle();
        // A name outside the hotspot form gets no button, yet DIRECT-rb-00aa11 does, since click()
        // below asserts that its button exists.
        assertNull(button(sender, "HomeWifi"));
        // Choosing a hotspot name other than the receiver's does not pair; the sender shows a hint
        // to keep the new phone visible and choose again.
        click(sender, "DIRECT-rb-00aa11");
        assertNotNull(find(sender, CloneDesign.words("مۆبایلی نوێ بە بلوتووسی چالاکەوە دیار بهێڵەرەوە، پاشان دووبارە هۆتسپۆتەکەی هەڵبژێرە.",
                "Keep the new phone visible with Bluetooth on, then choose its hotspot again.",
                "أبقِ الهاتف الجديد مرئيًا مع تشغيل Bluetooth، ثم اختر نقطة الاتصال الخاصة به مجددًا.")));
        // Choosing the receiver's own name leads to the receiver's approval button with no
        // password typed.
        click(sender, ssid);
        waitFor(() -> button(receiver, UiText.t(183)) != null);
        click(receiver, UiText.t(183));
        waitFor(() -> find(sender, UiText.t(64)) != null);
    }

    @Test public void bluetoothOffAndOnAgainKeepsTheNewPhoneReachable() throws Exception {
        // Threads alive before the receiver starts, so the host thread is told apart from any
        // thread of the same name that an earlier test left running.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        MainActivity receiver = receiving();
        Thread host = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("rebar-bluetooth-host") && !earlier.contains(thread))
                .findFirst().orElseThrow();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        // Its server failed with the radio, so the thread that served it ends.
        waitFor(() -> !host.isAlive());
        // The receiver screen is not reopened after the radio comes back, yet the sender still
        // finds it by name and gets approval.
        adapter.enable();
        MainActivity sender = oldPhone();
        connecting(sender);
        click(sender, NAME);
        waitFor(() -> button(receiver, UiText.t(183)) != null);
        click(receiver, UiText.t(183));
        waitFor(() -> find(sender, UiText.t(64)) != null);
    }

    /** The new phone, advertising 127.0.0.1 as the two phones share this process, on its QR screen. */
    private MainActivity receiving() {
        MainActivity receiver = phone();
        // commit() writes synchronously, and the host is stored before the receive action is
        // tapped.
        receiver.getSharedPreferences("rebar.nearby", Context.MODE_PRIVATE).edit().putString("host", "127.0.0.1").commit();
        // Taps the home view described t(7), then drains the looper so the QR screen is built
        // before the activity is returned.
        HomeTest.described(receiver.getWindow().getDecorView(), UiText.t(7)).performClick();
        idle();
        return receiver;
    }

    /** Picks three files through Browse and goes on to the connect screen, where the new phone shows. */
    private List<MainActivity.Item> connecting(MainActivity sender) throws Exception {
        // Three files of 100,000, 100,001 and 100,002 bytes.
        List<MainActivity.Item> items = NearbyCloneTest.items(sender, 100_000);
        NearbyCloneTest.browse(sender, items);
        // The new phone only appears under the adapter name set in radio(), so this wait depends
        // on that setup.
        waitFor(() -> button(sender, NAME) != null);
        return items;
    }

    /** PickerTest.oldPhone, kept here so the phone is destroyed after the test. */
    private MainActivity oldPhone() {
        // Registers an external storage directory named sdcard before the phone is built, then
        // taps the home view described t(5).
        ShadowEnvironment.addExternalDir("sdcard");
        MainActivity sender = phone();
        HomeTest.described(sender.getWindow().getDecorView(), UiText.t(5)).performClick();
        return sender;
    }

    private MainActivity phone() {
        // setup() runs the activity through create, start and resume, so the home screen exists
        // when it is returned.
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        phones.add(phone);
        return phone.get();
    }
}
