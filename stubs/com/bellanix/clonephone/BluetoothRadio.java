/*
 * Stands in for the Bluetooth and Wi-Fi radio between the two phones of a run. Robolectric's one
 * adapter (both phones share it) opens RFCOMM server sockets that nothing reaches, and its devices
 * hand out one shared, unconnected socket. Here each server is kept under its service UUID; a scan
 * (startDiscovery) finds every phone with a server and reports it by ACTION_FOUND with the
 * adapter's name and that UUID; a socket made for the UUID is accepted by that server, and the
 * two sockets' streams are joined so each side reads what the other writes. Turning the adapter off
 * ends its servers, as on a phone, and the adapter reports each state change. inRange gives the Wi-Fi
 * scan the hotspots around and reports its results. Register Adapter and Device with @Config(shadows = ...).
 */
package com.bellanix.clonephone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

public final class BluetoothRadio {
    private BluetoothRadio() {}

    /** The Wi-Fi networks the phones' scans see. */
    @SuppressWarnings("deprecation")
    static void inRange(Context context, String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf(context.getApplicationContext().getSystemService(WifiManager.class)).setScanResults(results);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        private final Map<UUID, BluetoothServerSocket> servers = new LinkedHashMap<>();

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID service) throws IOException {
            BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, service);
            synchronized (servers) {
                servers.put(service, server);
            }
            return server;
        }

        @Implementation
        protected boolean startDiscovery() {
            List<UUID> services;
            synchronized (servers) {
                services = new ArrayList<>(servers.keySet());
            }
            for (int i = 0; i < services.size(); i++) {
                BluetoothDevice device = getRemoteDevice(String.format(Locale.ROOT, "02:00:00:00:00:%02X", i + 1));
                shadowOf(device).setName(getName());
                shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(services.get(i))});
                RuntimeEnvironment.getApplication().sendBroadcast(
                        new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
            return super.startDiscovery();
        }

        /**
         * The servers are gone, as when the user turns Bluetooth off: they accept no more, and a
         * pending accept is woken by a connection that is already closed.
         */
        @Implementation
        protected boolean disable() {
            List<BluetoothServerSocket> open;
            synchronized (servers) {
                open = new ArrayList<>(servers.values());
                servers.clear();
            }
            for (BluetoothServerSocket server : open) {
                try {
                    server.close();
                    BluetoothSocket gone = shadowOf(server).deviceConnected(getRemoteDevice("02:00:00:00:00:00"));
                    gone.close();
                    shadowOf(gone).getInputStreamFeeder().close();
                } catch (IOException ignored) {
                    // Already closed.
                }
            }
            return state(BluetoothAdapter.STATE_OFF);
        }

        @Implementation
        protected boolean enable() {
            return state(BluetoothAdapter.STATE_ON);
        }

        private boolean state(int value) {
            setState(value);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, value));
            return true;
        }

        private BluetoothServerSocket server(UUID service) {
            synchronized (servers) {
                return servers.get(service);
            }
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID service) throws IOException {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothServerSocket server = ((Adapter) Shadow.extract(adapter)).server(service);
            if (server == null) throw new IOException("Service discovery failed");
            BluetoothSocket near = Shadow.newInstanceOf(BluetoothSocket.class);
            BluetoothSocket far = shadowOf(server).deviceConnected(adapter.getRemoteDevice("02:00:00:00:00:00"));
            shadowOf(near).setOutputStream(shadowOf(far).getInputStreamFeeder());
            // The server may already be writing to far's own stream, so its bytes are carried over.
            PipedInputStream from = shadowOf(far).getOutputStreamSink();
            PipedOutputStream to = shadowOf(near).getInputStreamFeeder();
            Thread carry = new Thread(() -> {
                try {
                    from.transferTo(to);
                } catch (IOException ignored) {
                    // A side went away.
                }
            }, "bluetooth-radio");
            carry.setDaemon(true);
            carry.start();
            return near;
        }
    }
}
