/*
 * Bootstraps a pairing over Bluetooth Classic RFCOMM between two devices. One side hosts a server
 * socket whose service UUID is derived from its SSID; the other side scans for devices that list
 * such UUIDs, connects, and exchanges a Pairing through NearbyProtocol. Permission, enable and
 * discoverable prompts go through the Activity, and their results come back through the static
 * permissionResult and activityResult, which route to the instance held in weak static references.
 * A generation counter, bumped by connect and close, invalidates worker threads and delayed
 * callbacks that captured an older value. Hosting and discovering are mutually exclusive modes,
 * and the broadcast receiver restarts scanning or reopens the server when the adapter changes
 * state.
 */
package com.bellanix.clonephone;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class NearbyBluetooth {
    /**
     * Request codes for the permission, enable and discoverable prompts. The static result
     * handlers return false for any other code, so the caller can route those results elsewhere.
     */
    private static final int PERMISSION = 0x7263;
    private static final int ENABLE = 0x7264;
    private static final int VISIBLE = 0x7265;
    /**
     * Weak references let the static result handlers find the instance that started a request
     * without keeping it alive. Each is cleared when its result is consumed.
     */
    private static WeakReference<NearbyBluetooth> permissionOwner = new WeakReference<>(null);
    private static WeakReference<NearbyBluetooth> activityOwner = new WeakReference<>(null);
    private static WeakReference<NearbyBluetooth> hostOwner = new WeakReference<>(null);

    interface Discovery {
        void device(String name, String id, UUID service);
    }

    interface Connection {
        void ready(Pairing pairing);
        void failed();
    }

    /**
     * Pairs a seen device with a service UUID that passed NearbyProtocol.isBluetoothService.
     */
    private static final class Peer {
        final BluetoothDevice device;
        final UUID service;

        Peer(BluetoothDevice device, UUID service) {
            this.device = device;
            this.service = service;
        }
    }

    private final Activity activity;
    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by device address, so a later UUID for the same address replaces the earlier one.
     */
    private final Map<String, Peer> peers = new HashMap<>();
    private Discovery discovery;
    private NearbyClone.Host host;
    private Runnable bootstrapped;
    private Runnable afterPermission;
    private boolean discovering;
    private boolean hosting;
    private boolean awaitingActivity;
    private boolean ownsDiscovery;
    private String hostSsid;
    private BroadcastReceiver receiver;
    private Thread hostThread;
    private volatile BluetoothServerSocket server;
    private volatile BluetoothSocket active;
    private Thread pairThread;
    /**
     * Worker threads and posted callbacks capture this value as a token and stop acting once
     * current(token) sees it has changed.
     */
    private volatile int generation;

    NearbyBluetooth(Context context) {
        // Without an Activity, usable() is always false: every operation does nothing, and connect
        // reports failed.
        activity = context instanceof Activity ? (Activity) context : null;
        BluetoothAdapter found = null;
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // A missing service or an exception leaves adapter null, which also makes usable()
            // false.
            found = manager == null ? null : manager.getAdapter();
        } catch (Exception ignored) {
        }
        adapter = found;
    }

    private boolean usable() {
        return activity != null && !activity.isFinishing()
                && !activity.isDestroyed()
                && adapter != null;
    }

    private boolean current(int value) {
        return value == generation && usable();
    }

    private boolean granted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void withPermissions(boolean advertise, Runnable action) {
        if (!usable()) return;
        // On API 31 and up, CONNECT is needed plus ADVERTISE for hosting or SCAN for discovery.
        // Below 31, hosting needs nothing and discovery needs fine location.
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {Manifest.permission.BLUETOOTH_CONNECT,
                advertise ? Manifest.permission.BLUETOOTH_ADVERTISE : Manifest.permission.BLUETOOTH_SCAN}
                : advertise ? new String[0]
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        boolean ready = true;
        // Uses &= rather than a short circuit, so every permission is checked and a single denial
        // makes ready false.
        for (String permission : needed) ready &= granted(permission);
        if (ready) {
            action.run();
            return;
        }
        // Only one pending action is kept, so a second request before the result replaces the
        // first.
        afterPermission = action;
        permissionOwner = new WeakReference<>(this);
        activity.requestPermissions(needed, PERMISSION);
    }

    /**
     * Returns true for its own request code even when the instance is gone or mismatched, so the
     * caller treats the result as consumed.
     */
    static boolean permissionResult(Activity owner, int request) {
        if (request != PERMISSION) return false;
        NearbyBluetooth self = permissionOwner.get();
        permissionOwner.clear();
        if (self != null && self.activity == owner && self.usable()) {
            Runnable action = self.afterPermission;
            self.afterPermission = null;
            // Re-checks the current grants instead of reading the result arrays. The mode is taken
            // from hosting at result time, so the check follows the mode active when the user
            // answers.
            boolean ready = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? self.granted(Manifest.permission.BLUETOOTH_CONNECT)
                    && self.granted(self.hosting ? Manifest.permission.BLUETOOTH_ADVERTISE
                    : Manifest.permission.BLUETOOTH_SCAN)
                    : self.hosting || self.granted(Manifest.permission.ACCESS_FINE_LOCATION);
            if (ready && action != null) action.run();
        }
        return true;
    }

    static boolean activityResult(Activity owner, int request, int result) {
        if (request != ENABLE && request != VISIBLE) return false;
        NearbyBluetooth self = activityOwner.get();
        activityOwner.clear();
        if (self != null && self.activity == owner && self.usable()) {
            self.awaitingActivity = false;
            // The discoverable prompt reports success as a positive result code, while a refusal
            // gives RESULT_CANCELED, which is zero. The enable prompt instead reports RESULT_OK.
            if (request == VISIBLE && result > 0 && self.hosting) self.openServer();
            else if (request == ENABLE && result == Activity.RESULT_OK && self.discovering) {
                self.beginDiscovery();
            }
        }
        return true;
    }

    private void register() {
        // Idempotent: at most one receiver is registered per instance until close unregisters it.
        if (receiver != null || !usable()) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        inspect(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                    } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // ACTION_UUID delivers the SDP results requested by fetchUuidsWithSdp in
                        // inspect.
                        Parcelable[] values = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                        if (device != null && values != null) {
                            for (Parcelable value : values) {
                                if (value instanceof ParcelUuid) found(device, ((ParcelUuid) value).getUuid());
                            }
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        // Any finished scan, including one started by another app, clears
                        // ownership so that beginDiscovery starts a new one.
                        ownsDiscovery = false;
                        if (discovering) {
                            // Restart the scan shortly after it ends while still discovering.
                            int token = generation;
                            main.postDelayed(() -> {
                                if (current(token) && discovering) beginDiscovery();
                            }, 4000);
                        }
                    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                            && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                            == BluetoothAdapter.STATE_ON && !awaitingActivity) {
                        if (hosting) openServer();
                        else if (discovering) beginDiscovery();
                    }
                } catch (SecurityException ignored) {
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // API 33 and up require an explicit export flag. EXPORTED is used because these are system
        // broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    void advertise(NearbyClone.Host value, String ssid, Runnable done) {
        if (!usable() || !NearbyProtocol.validSsid(ssid)) return;
        boolean sameName = ssid.equals(hostSsid);
        host = value;
        hostSsid = ssid;
        bootstrapped = done;
        hosting = true;
        hostOwner = new WeakReference<>(this);
        // Switching to hosting ends discovery mode, so found() and the scan restarts stop acting.
        discovering = false;
        // A new SSID means the existing server advertises the wrong UUID. It is torn down here
        // because openServer returns early while server is non-null.
        if (!sameName && server != null) {
            if (hostThread != null) {
                hostThread.interrupt();
                hostThread = null;
            }
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
            try {
                if (active != null) active.close();
            } catch (IOException ignored) {
            }
        }
        withPermissions(true, () -> {
            register();
            try {
                // If the adapter is off, no server is opened now. The STATE_ON broadcast or a
                // positive discoverable result opens it later.
                if (adapter.isEnabled()) openServer();
                // Prompts only when the device is not already discoverable and no other prompt is
                // pending.
                if (!awaitingActivity && adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    makeVisible();
                }
            } catch (SecurityException ignored) {
            }
        });
    }

    @SuppressWarnings("deprecation")
    void makeVisible() {
        if (!usable() || !hosting) return;
        withPermissions(true, () -> {
            try {
                activityOwner = new WeakReference<>(this);
                awaitingActivity = true;
                // Asks for 300 seconds of discoverability.
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                        .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                activity.startActivityForResult(intent, VISIBLE);
            } catch (Exception ignored) {
                // Clears the flag if the prompt cannot start, so later STATE_ON events and
                // discover() are not blocked.
                awaitingActivity = false;
            }
        });
    }

    /**
     * Lets code that only holds the Activity re-request visibility from the current host, if that
     * host belongs to this Activity.
     */
    static void visibleFor(Activity owner) {
        NearbyBluetooth self = hostOwner.get();
        if (self != null && self.activity == owner) self.makeVisible();
    }

    private void openServer() {
        // At most one server exists, and it needs an SSID to derive its UUID.
        if (!usable() || !hosting || server != null || hostSsid == null) return;
        final int token = generation;
        final BluetoothServerSocket socket;
        try {
            if (!adapter.isEnabled()) return;
            // The UUID comes from hostSsid, which is what lets a scanner map an SSID back to this
            // device in addressFor.
            socket = adapter.listenUsingRfcommWithServiceRecord("REBARIT CLONE",
                    NearbyProtocol.bluetoothService(hostSsid));
            server = socket;
        } catch (Exception ignored) {
            return;
        }
        // Serves one client at a time and keeps accepting after each one. Once accept throws, the
        // loop ends.
        hostThread = new Thread(() -> {
            while (current(token) && hosting && server == socket) {
                BluetoothSocket channel = null;
                try {
                    channel = socket.accept();
                    active = channel;
                    BluetoothSocket client = channel;
                    // Drops a client that is still connected after the time limit.
                    Runnable abandon = () -> {
                        if (active == client) {
                            try {
                                client.close();
                            } catch (IOException ignored) {
                            }
                        }
                    };
                    // A client still held after 75 seconds is closed, which breaks any blocked
                    // read inside serve.
                    main.postDelayed(abandon, 75000L);
                    try {
                        DataInputStream input = new DataInputStream(channel.getInputStream());
                        DataOutputStream output = new DataOutputStream(channel.getOutputStream());
                        // serve receives the approval callback and a predicate for aborting once
                        // this server or generation is stale. A true result runs bootstrapped on
                        // the main thread, and only if the generation is unchanged.
                        if (NearbyProtocol.serve(input, output, host::approve,
                                () -> current(token) && server == socket)) {
                            main.post(() -> {
                                if (current(token)) bootstrapped.run();
                            });
                        }
                    } finally {
                        main.removeCallbacks(abandon);
                    }
                } catch (Exception ignored) {
                    // A failed accept means the server is dead (the adapter went off): it is
                    // dropped, so the thread ends and the STATE_ON broadcast opens a new one.
                    if (channel == null) {
                        if (server == socket) server = null;
                        try {
                            socket.close();
                        } catch (IOException alreadyClosed) {
                        }
                        break;
                    }
                } finally {
                    // Clears active only if no other socket has replaced it in the meantime.
                    if (active == channel) active = null;
                    if (channel != null) {
                        try {
                            channel.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }, "rebar-bluetooth-host");
        hostThread.start();
    }

    void discover(Discovery value) {
        if (!usable()) return;
        discovery = value;
        discovering = true;
        // Closing the server ends hosting's pending accept, so the host thread stops and this
        // phone is no longer advertised.
        hosting = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        server = null;
        withPermissions(false, () -> {
            register();
            try {
                if (adapter.isEnabled()) beginDiscovery();
                else if (!awaitingActivity) {
                    activityOwner = new WeakReference<>(this);
                    awaitingActivity = true;
                    activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE);
                }
            } catch (Exception ignored) {
                awaitingActivity = false;
            }
        });
    }

    private void beginDiscovery() {
        if (!usable() || !discovering || awaitingActivity) return;
        try {
            if (!adapter.isEnabled()) return;
            // Bonded devices are inspected on every round alongside the scan results.
            for (BluetoothDevice device : adapter.getBondedDevices()) inspect(device);
            // Records whether this instance started the scan, so stopDiscovery cancels only a scan
            // it owns.
            if (!ownsDiscovery) ownsDiscovery = adapter.startDiscovery();
        } catch (Exception ignored) {
        }
    }

    private void inspect(BluetoothDevice device) {
        if (device == null || !discovering) return;
        try {
            // Cached UUIDs are reported at once. The SDP fetch requests fresh ones, which arrive
            // through ACTION_UUID.
            ParcelUuid[] values = device.getUuids();
            if (values != null) {
                for (ParcelUuid value : values) found(device, value.getUuid());
            }
            device.fetchUuidsWithSdp();
        } catch (Exception ignored) {
        }
    }

    private void found(BluetoothDevice device, UUID service) {
        if (!discovering || discovery == null || !NearbyProtocol.isBluetoothService(service)) return;
        try {
            String address = device.getAddress();
            // Reports a device only the first time its address is seen or when its service
            // changes. Repeat sightings from the cache and from SDP just refresh the entry.
            Peer old = peers.put(address, new Peer(device, service));
            if (old == null || !old.service.equals(service)) {
                String name = device.getName();
                // The id is the address prefixed with "bt:", which connect strips off again.
                discovery.device(name == null ? "REBARIT CLONE" : name, "bt:" + address, service);
            }
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Returns the first peer whose service matches the UUID for this SSID. HashMap order is
     * unspecified, so with several matches the one returned is arbitrary.
     */
    String addressFor(String ssid) {
        if (!NearbyProtocol.validSsid(ssid)) return null;
        UUID service = NearbyProtocol.bluetoothService(ssid);
        for (Map.Entry<String, Peer> entry : peers.entrySet()) {
            if (service.equals(entry.getValue().service)) return "bt:" + entry.getKey();
        }
        return null;
    }

    void stopDiscovery() {
        discovering = false;
        discovery = null;
        // Removes every pending callback on this handler, not only scan restarts.
        main.removeCallbacksAndMessages(null);
        if (ownsDiscovery && adapter != null) {
            try {
                adapter.cancelDiscovery();
            } catch (SecurityException ignored) {
            }
            ownsDiscovery = false;
        }
    }

    void connect(String id, int identity, Connection listener) {
        // Accepts only ids of the form "bt:" plus an address already in peers.
        Peer peer = id != null && id.startsWith("bt:") ? peers.get(id.substring(3)) : null;
        if (peer == null || !usable()) {
            listener.failed();
            return;
        }
        stopDiscovery();
        // Bumping the generation invalidates any earlier pair attempt, the host accept loop and
        // all pending posts.
        generation++;
        int token = generation;
        // A one-element array so the lambdas can share a flag. It is only read and written on the
        // main thread, so the listener gets exactly one of ready or failed.
        boolean[] finished = new boolean[1];
        Runnable fail = () -> {
            if (current(token) && !finished[0]) {
                finished[0] = true;
                listener.failed();
            }
        };
        pairThread = new Thread(() -> {
            BluetoothSocket channel = null;
            Runnable abandon = null;
            try {
                channel = peer.device.createRfcommSocketToServiceRecord(peer.service);
                BluetoothSocket socket = channel;
                // After 180 seconds, closes the socket to unblock connect or a read, then reports
                // failure.
                abandon = () -> {
                    if (current(token) && !finished[0]) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                        fail.run();
                    }
                };
                active = channel;
                main.postDelayed(abandon, 180000L);
                channel.connect();
                // A superseded attempt returns silently, and finally still closes its socket.
                if (!current(token)) return;
                DataInputStream input = new DataInputStream(channel.getInputStream());
                DataOutputStream output = new DataOutputStream(channel.getOutputStream());
                Pairing pairing = Pairing.parse(NearbyProtocol.request(input, output, Build.MODEL, identity));
                // The offered SSID and password must match the service UUID this peer advertised.
                // A mismatch throws and reaches fail.
                if (!NearbyProtocol.validBluetoothOffer(peer.service, pairing.ssid, pairing.password)) {
                    throw new IOException("PAIR");
                }
                if (!current(token)) return;
                // Confirms only after the offer has been validated.
                NearbyProtocol.confirm(input, output);
                main.post(() -> {
                    if (current(token) && !finished[0]) {
                        finished[0] = true;
                        listener.ready(pairing);
                    }
                });
            } catch (Exception ignored) {
                // Posts fail, which does nothing if the attempt was superseded or already
                // finished.
                main.post(fail);
            } finally {
                if (abandon != null) {
                    main.removeCallbacks(abandon);
                }
                if (active == channel) active = null;
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, "rebar-bluetooth-pair");
        pairThread.start();
    }

    void close() {
        // Bumps the generation first, so threads and callbacks running during teardown already see
        // a stale token.
        generation++;
        stopDiscovery();
        hosting = false;
        host = null;
        afterPermission = null;
        awaitingActivity = false;
        // Clears a static reference only if it points here, so another instance's pending request
        // is kept.
        if (permissionOwner.get() == this) permissionOwner.clear();
        if (activityOwner.get() == this) activityOwner.clear();
        if (hostOwner.get() == this) hostOwner.clear();
        if (hostThread != null) {
            hostThread.interrupt();
            hostThread = null;
        }
        if (pairThread != null) {
            pairThread.interrupt();
            pairThread = null;
        }
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        server = null;
        try {
            // Closing the active socket unblocks a connect, accept or read in progress on a worker
            // thread.
            if (active != null) active.close();
        } catch (IOException ignored) {
        }
        active = null;
        if (receiver != null && activity != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            receiver = null;
        }
        // Forgets discovered peers, so addressFor and connect fail until a new discovery finds
        // them.
        peers.clear();
    }
}
