/*
 * Wi-Fi transfer between two phones. The new phone (receive) creates a Wi-Fi Direct group, shows
 * the pairing text as a QR code and a pairing code, and serves NearbyProtocol.PORT. The old phone
 * (send) reads the pairing from the camera, a picked image or pasted text, joins the group through
 * WifiNetworkSpecifier and connects. Both run the handshake (the pairing's secret is hashed into
 * the context and confirmed before anything else) and hand the SecureChannel to Transfer. After a
 * lost connection the sender reconnects and Transfer resumes; the receiver keeps listening.
 * Bluetooth pairs the phones without a code: the new phone advertises its group and, once the user
 * approves the asking phone, hands over the pairing; the old phone finds it (or picks its hotspot
 * by name) and joins as with a scanned QR code.
 */
package com.bellanix.clonephone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs one phone-to-phone session in one role, with Wi-Fi Direct, a QR or Bluetooth pairing and
 * the Wi-Fi handshake. On the new phone, receive() checks permission, creates the group with
 * retries and finds the owner's address; listen() then opens the server socket, builds the Pairing
 * and starts serve() and Bluetooth advertising. On the old phone, send() shows the connect screen,
 * and its camera, picked image, pasted text and Bluetooth routes all end in join(). join()
 * requests the network and starts the one sending() worker once the network is available. Worker
 * threads reach the UI only through post() and finish(); post() drops actions once closed is set,
 * so close() silences every later callback, and completing the shared answer future releases a
 * thread blocked on the user. MainActivity must forward permissionResult and activityResult for
 * the prompts started here.
 */
final class NearbyClone {
    /**
     * Same shape as pairingFor: the asking phone's name and capability mask go in, and pairing
     * text or null comes out.
     */
    interface Host {
        /** Returns the pairing text for the asking phone, or null when the user declines. */
        String approve(String name, int capabilities) throws Exception;
    }

    /**
     * permissionResult and activityResult compare request codes against these, so they claim only
     * answers to this class's own requests.
     */
    private static final int PICK_QR = 0x7270, PERMISSION = 0x7271;
    /**
     * The hello fields. The two role values differ, so each side can check that its peer plays the
     * opposite role.
     */
    private static final int MAGIC = 0x52425731, VERSION = 1, RECEIVER = 1, SENDER = 2;
    /** Reconnects in a row after a lost connection before the sender gives up. */
    private static final int TRIES = 5;
    /** How long a Bluetooth pairing request waits for the user (NearbyBluetooth drops it at 75 s). */
    private static final long ASK_SECONDS = 60;
    /**
     * Shared by the group name, passphrase, secret and handshake nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Restricts the decoder to QR codes for both camera frames and picked images.
     */
    private static final Map<DecodeHintType, ?> QR_ONLY =
            Map.of(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE));

    private final MainActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final NearbyBluetooth bluetooth;
    /**
     * closed is set by close() and never cleared in this class. stopped is set by stop() and marks
     * an end as a cancel rather than a failure. Both are volatile because worker threads read
     * them.
     */
    private volatile boolean closed, stopped;
    /**
     * The current connection: the receiver's newest handshaken one, or the sender's current
     * attempt. Closing it is how stop, onLost and close break blocking I/O.
     */
    private volatile Socket socket;
    /**
     * Built by listen() on the new phone and replaced by join() on the old one.
     */
    private Pairing pairing;
    // New phone.
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    /**
     * Drawn fresh on every receive(), so a retry publishes a new pairing.
     */
    private String ssid, password, secret;
    /**
     * Counts createGroup failures for P2pRetry.delay; receive() resets it.
     */
    private int attempt;
    /** The band the group runs on: AUTO for the QR path, the phones' fastest shared one after Bluetooth. */
    private int groupBand = WifiBandPolicy.AUTO;
    private volatile ServerSocket server;
    /**
     * The latest unanswered question to the user, so close() can complete it with false and free
     * the waiting thread.
     */
    private volatile CompletableFuture<Boolean> answer;
    /**
     * Held for the whole of Transfer.receive, so only one connection transfers at a time.
     */
    private final Object receiving = new Object();
    // Old phone.
    private List<MainActivity.Item> items;
    private TextView status;
    private FrameLayout preview;
    /** Phones found over Bluetooth (id, name), shown again whenever the connect screen is. */
    private final Map<String, String> phones = new LinkedHashMap<>();
    private LinearLayout devices;
    /** The open camera while scanning; the camera stand-in feeds it frames. */
    Camera camera;
    private ConnectivityManager.NetworkCallback callback;
    /** The step that asked for a permission, run again on Allow while its screen is shown. */
    private Runnable afterPermission;
    /** Rebuilds the hotspot list while that page is open. */
    private BroadcastReceiver scans;
    /**
     * Set by onAvailable and cleared by onLost, so the next send attempt fails with "No network"
     * until the group is back.
     */
    private volatile Network network;
    /**
     * Non-null once the sender thread exists; start() uses it to keep that thread single.
     */
    private volatile Thread worker;

    NearbyClone(MainActivity activity) {
        this.activity = activity;
        bluetooth = new NearbyBluetooth(activity);
    }

    /**
     * NEARBY_WIFI_DEVICES covers Wi-Fi Direct from API 33; older releases need fine location
     * instead.
     */
    void receive() {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // failed() runs before ask() because page() clears afterPermission. In the other
            // order, the rerun on Allow would be lost.
            failed(185);
            ask(permission, this::receive);
            return;
        }
        manager = (WifiP2pManager) activity.getSystemService(Context.WIFI_P2P_SERVICE);
        // WifiP2pConfig.Builder exists only from API 29, so older releases stop here.
        if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            failed(77);
            return;
        }
        // The channel is kept across retries and later receive() calls.
        if (channel == null) channel = manager.initialize(activity, Looper.getMainLooper(), null);
        // Wi-Fi Direct group names set through the builder must start with "DIRECT-". The random
        // 24 bits print as six hex digits, so 0xa3f1 gives "DIRECT-rb-00a3f1".
        ssid = String.format(Locale.ROOT, "DIRECT-rb-%06x", RANDOM.nextInt(1 << 24));
        // The alphabet leaves out I, O, l, 0 and 1, which leaves 57 characters; 16 draws make the
        // WPA2 passphrase.
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder chosen = new StringBuilder();
        for (int i = 0; i < 16; i++) chosen.append(letters.charAt(RANDOM.nextInt(letters.length())));
        password = chosen.toString();
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // BigInteger(1, bytes) reads the 16 bytes as a positive number. The %032x padding keeps
        // leading zero bytes, so the secret is always 32 hex digits.
        secret = String.format(Locale.ROOT, "%032x", new BigInteger(1, bytes));
        attempt = 0;
        groupBand = WifiBandPolicy.AUTO;
        message(74, 75);
        createGroup();
    }

    /** The group's name, passphrase and band. */
    private WifiP2pConfig config() {
        // Read both for the first group and when the band moves, so the name and passphrase in the
        // pairing stay valid.
        return new WifiP2pConfig.Builder().setNetworkName(ssid).setPassphrase(password)
                .setGroupOperatingBand(band(groupBand)).build();
    }

    private void createGroup() {
        manager.createGroup(channel, config(), new WifiP2pManager.ActionListener() {
            @Override public void onSuccess() {
                if (closed) return;
                // A host saved under "host" in the preferences is used as is; without one, the
                // group owner's address is polled.
                String host = activity.getSharedPreferences("rebar.nearby", Context.MODE_PRIVATE).getString("host", null);
                if (host != null) listen(host);
                else address(0);
            }

            @Override public void onFailure(int reason) {
                if (closed) return;
                // The current count goes to P2pRetry.delay before it is raised. A negative delay
                // means give up.
                long delay = P2pRetry.delay(reason, attempt++);
                if (delay < 0) failed(77);
                else main.postDelayed(NearbyClone.this::createGroup, delay);
            }
        });
    }

    /**
     * The Wi-Fi Direct band for a WifiBandPolicy band. The QR path knows nothing of the old phone,
     * so it asks for AUTO; pairing by Bluetooth knows both phones' bands.
     */
    private static int band(int policy) {
        // Only the 5 GHz and 2.4 GHz policies pick a fixed band; every other value maps to AUTO.
        return policy == WifiBandPolicy.GHZ_5 ? WifiP2pConfig.GROUP_OWNER_BAND_5GHZ
                : policy == WifiBandPolicy.GHZ_24 ? WifiP2pConfig.GROUP_OWNER_BAND_2GHZ
                : WifiP2pConfig.GROUP_OWNER_BAND_AUTO;
    }

    /** The group owner's address, asked again while the group is still forming. */
    private void address(int tries) {
        // tries runs from 0 to 20, so up to 21 queries 500 ms apart, about 10 s in all, before the
        // failure screen.
        manager.requestConnectionInfo(channel, info -> {
            if (closed) return;
            if (info != null && info.groupFormed && info.groupOwnerAddress != null) {
                listen(info.groupOwnerAddress.getHostAddress());
            } else if (tries < 20) {
                main.postDelayed(() -> address(tries + 1), 500);
            } else {
                failed(77);
            }
        });
    }

    private void listen(String host) {
        try {
            // Address reuse must be set before bind so a later listen can bind the port while old
            // connections still linger. The socket listens on every interface; host is only
            // written into the pairing.
            ServerSocket opened = new ServerSocket();
            opened.setReuseAddress(true);
            opened.bind(new InetSocketAddress(NearbyProtocol.PORT));
            server = opened;
        } catch (IOException e) {
            failed(77);
            return;
        }
        pairing = new Pairing(ssid, password, host, NearbyProtocol.PORT, secret);
        ready(108);
        // Accepting runs on its own thread. The advertiser's callback redraws the QR screen.
        new Thread(this::serve, "rebar-wifi-server").start();
        bluetooth.advertise(this::pairingFor, ssid, () -> ready(108));
    }

    /**
     * A Bluetooth pairing request: the user approves the asking phone by name, and it gets the
     * pairing; Decline, or no answer in time, gives null.
     */
    private String pairingFor(String name, int capabilities) throws Exception {
        // answer is published before closed is checked. A racing close() either finds this future
        // and completes it, or has already set closed, so the thread never waits for nothing.
        CompletableFuture<Boolean> reply = new CompletableFuture<>();
        answer = reply;
        if (closed) return null;
        post(() -> {
            LinearLayout page = page(this::leave);
            heading(page, UiText.t(182));
            body(page, name);
            button(page, UiText.t(183), true, () -> reply.complete(true));
            button(page, UiText.t(184), false, () -> reply.complete(false));
        });
        boolean accepted;
        try {
            // A timeout and a close() completing the future with false both count as a decline.
            accepted = reply.get(ASK_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            accepted = false;
        }
        if (!accepted) {
            // Puts the QR screen back after a decline, since the approval page replaced it.
            post(() -> ready(108));
            return null;
        }
        // The group moves to the fastest band both phones share; its name, passphrase and address stay.
        int shared = WifiBandPolicy.fastestCommonBand(capabilities, bands());
        // The mapped Wi-Fi Direct bands are compared, so two policies that give the same group
        // band do not rebuild the group.
        if (band(shared) != band(groupBand)) {
            groupBand = shared;
            CompletableFuture<Boolean> moved = new CompletableFuture<>();
            WifiP2pManager.ActionListener done = new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() { moved.complete(true); }
                @Override public void onFailure(int reason) { moved.complete(false); }
            };
            // The group is removed and then recreated on the main thread. config() then reads the
            // new groupBand, and a failure at either step completes moved with false. The result
            // is not checked.
            post(() -> manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                @Override public void onSuccess() { manager.createGroup(channel, config(), done); }
                @Override public void onFailure(int reason) { done.onFailure(reason); }
            }));
            try {
                moved.get(ASK_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException ignored) {
                // The pairing is given all the same; joining tells whether the group is there.
            }
        }
        // The pairing's name, passphrase, host and secret are unchanged, so the text is the same
        // one the QR code shows.
        return pairing.text();
    }

    /** This phone's Wi-Fi bands as fastestCommonBand reads them: 1 is 2.4 GHz, 2 is 5 GHz, 4 is 6 GHz. */
    private int bands() {
        // 2.4 GHz is always counted. is6GHzBandSupported exists only from API 30, hence the
        // version check; a phone with 5 GHz but not 6 GHz gives 1|2 = 3.
        WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        return 1 | (wifi.is5GHzBandSupported() ? 2 : 0)
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && wifi.is6GHzBandSupported() ? 4 : 0);
    }

    private void serve() {
        // The socket is read once. close() closes it, accept throws, and the loop returns. Each
        // connection gets a thread so a reconnect can handshake while an older transfer still
        // holds the lock.
        ServerSocket listening = server;
        while (!closed) {
            Socket connection;
            try {
                connection = listening.accept();
            } catch (IOException e) {
                return;
            }
            new Thread(() -> connection(connection), "rebar-wifi-receive").start();
        }
    }

    /**
     * One sender connection. A connection that passes the handshake replaces the one before it
     * (the sender reconnecting to resume), and transfers run one at a time.
     */
    private void connection(Socket connection) {
        SecureChannel secure;
        try {
            // The 30 s limit bounds only the handshake. Clearing it afterwards leaves the
            // transfer's reads with no time limit.
            connection.setSoTimeout(30000);
            secure = handshake(TransferFailure.wireInput(connection.getInputStream()),
                    TransferFailure.wireOutput(connection.getOutputStream()), pairing.secret, true);
            connection.setSoTimeout(0);
        } catch (IOException e) {
            quietly(connection);
            return;
        }
        // The newest handshaken connection replaces the last. Closing the previous one makes its
        // transfer fail and release the lock. If yet another connection arrives meanwhile, the
        // check inside the lock makes this one quit.
        Socket previous = socket;
        socket = connection;
        quietly(previous);
        synchronized (receiving) {
            if (closed || socket != connection) {
                quietly(connection);
                return;
            }
            try {
                List<MainActivity.Item> saved = Transfer.receive(activity, secure, this::approve, false);
                finish(() -> activity.showDone(true, saved.size(), true, null));
            } catch (Exception e) {
                // The order matters. A Stop reports a cancel, a close ends silently, and a network
                // error goes back to the QR screen with the resume row while serve() keeps
                // accepting. Anything else is shown as a failure.
                if (stopped) finish(() -> activity.showDone(false, 0, true, cancelled()));
                else if (closed) return;
                else if (TransferFailure.network(e)) post(() -> ready(177));
                else finish(() -> activity.showDone(false, 0, true, MainActivity.failure(e, false)));
            } finally {
                quietly(connection);
            }
        }
    }

    /** Shows the offer and blocks the transfer's thread until the user answers. */
    private boolean approve(List<MainActivity.Item> offered, boolean resume) throws Exception {
        // Same publish-then-check order as pairingFor. get() has no timeout, so only the user or
        // close() ends the wait.
        CompletableFuture<Boolean> reply = new CompletableFuture<>();
        answer = reply;
        if (closed) return false;
        post(() -> offer(offered, reply));
        boolean accepted = reply.get();
        // The dashboard's Stop button calls stop().
        if (accepted) post(() -> activity.showDashboard(false, false, this::stop));
        return accepted;
    }

    private void offer(List<MainActivity.Item> offered, CompletableFuture<Boolean> reply) {
        // Items with a negative size are left out of the total and flagged. Sizes 100, -1 and 50
        // give 150 bytes plus the unknown-size text.
        long bytes = 0;
        boolean unknown = false;
        for (MainActivity.Item item : offered) {
            if (item.size < 0) unknown = true;
            else bytes += item.size;
        }
        LinearLayout page = page(this::leave);
        heading(page, UiText.t(182));
        body(page, offered.size() + UiText.t(178) + TransferStats.size(bytes) + (unknown ? UiText.t(179) : "")
                + UiText.t(180));
        button(page, UiText.t(183), true, () -> reply.complete(true));
        button(page, UiText.t(184), false, () -> reply.complete(false));
    }

    /** The QR screen; state is the row under it: waiting for the old phone, or waiting to resume. */
    private void ready(int state) {
        // The whole screen is rebuilt every time; only the last row differs by state.
        String text = pairing.text();
        LinearLayout page = page(this::leave);
        heading(page, UiText.t(105));
        body(page, UiText.t(106));
        ImageView code = new ImageView(activity);
        code.setImageBitmap(qr(text));
        code.setContentDescription(UiText.t(107));
        LinearLayout.LayoutParams square = new LinearLayout.LayoutParams(dp(260), dp(260));
        square.gravity = Gravity.CENTER_HORIZONTAL;
        square.setMargins(0, dp(12), 0, dp(12));
        page.addView(code, square);
        button(page, UiText.t(112), false, () -> {
            // The clipboard gets the same text the QR code holds, for the old phone's paste
            // dialog.
            activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("REBARIT CLONE", text));
            Toast.makeText(activity, UiText.t(113), Toast.LENGTH_SHORT).show();
        });
        NearbyUi.receiverInfo(activity, page, pairing.ssid, pairing.password);
        body(page, UiText.t(state));
    }

    /**
     * Try again calls receive(), which draws a new name, passphrase and secret.
     */
    private void failed(int row) {
        LinearLayout page = page(this::leave);
        heading(page, UiText.t(row));
        button(page, UiText.t(79), true, this::receive);
    }

    private static Bitmap qr(String text) {
        try {
            // A margin of 2 modules; the matrix may be larger than 512 when the code needs it.
            // Pixels are row-major at y*width+x, opaque black or white. WriterException is
            // rethrown unchecked.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512,
                    Map.of(EncodeHintType.MARGIN, 2));
            int width = matrix.getWidth(), height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    void send(List<MainActivity.Item> items) {
        // A copy, so later changes to the caller's list do not alter what is sent.
        this.items = new ArrayList<>(items);
        connect(null);
    }

    /** The connect screen, with an error text or null. */
    private void connect(String error) {
        LinearLayout page = page(this::back);
        page.addView(CloneDesign.steps(activity, 2));
        heading(page, UiText.t(52));
        body(page, UiText.t(53));
        preview = new FrameLayout(activity);
        page.addView(preview);
        status = body(page, error == null ? "" : error);
        button(page, UiText.t(54), true, this::scan);
        button(page, UiText.t(56), false, this::pick);
        button(page, UiText.t(58), false, this::paste);
        NearbyUi.searchActions(activity, page, this);
        devices = new LinearLayout(activity);
        devices.setOrientation(LinearLayout.VERTICAL);
        page.addView(devices);
        // The page is rebuilt, so phones found earlier get their buttons again. put returns null
        // only for a new id, so a phone seen twice gets one button.
        for (Map.Entry<String, String> phone : phones.entrySet()) {
            button(devices, phone.getValue(), false, () -> pair(phone.getKey()));
        }
        button(page, UiText.t(57), false, this::back);
        bluetooth.discover((name, id, service) -> {
            if (phones.put(id, name) == null) button(devices, name, false, () -> pair(id));
        });
    }

    /** Asks the new phone over Bluetooth for its pairing, then joins as a scanned QR code does. */
    private void pair(String id) {
        // This phone's band mask goes along so the new phone can choose a band both share. A
        // failure returns to the connect screen with an error.
        message(173, -1);
        bluetooth.connect(id, bands(), new NearbyBluetooth.Connection() {
            @Override public void ready(Pairing found) {
                join(found);
            }

            @Override public void failed() {
                connect(UiText.t(164));
            }
        });
    }

    /** Back to data selection. */
    private void back() {
        close();
        activity.backToPicker();
    }

    @SuppressWarnings("deprecation")
    private void scan() {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ask(Manifest.permission.CAMERA, this::scan);
            status.setText(UiText.t(222));
            return;
        }
        // Any earlier camera is released first. Camera.open returns null on a device without a
        // back-facing camera, and throws when the camera is busy.
        stopCamera();
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            status.setText(UiText.t(223));
            return;
        }
        Camera opened = camera;
        // Rotates only the on-screen preview; the frames passed to onPreviewFrame stay unrotated.
        opened.setDisplayOrientation(90);
        SurfaceView view = new SurfaceView(activity);
        view.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                // A later scan or stopCamera has replaced camera, so this surface belongs to a
                // stale session.
                if (camera != opened) return;
                try {
                    opened.setPreviewDisplay(holder);
                    opened.startPreview();
                } catch (IOException | RuntimeException e) {
                    stopCamera();
                    status.setText(UiText.t(223));
                }
            }

            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                if (camera == opened) stopCamera();
            }
        });
        preview.removeAllViews();
        preview.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));
        status.setText(UiText.t(221) + "\n" + UiText.t(222));
        // One-shot callbacks keep only one frame decoding at a time. Each frame is decoded on a
        // new thread; back on the main thread, a miss rearms the callback for the next frame, and
        // a hit stops the camera and parses the text.
        opened.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override public void onPreviewFrame(byte[] data, Camera from) {
                Camera.Size size = from.getParameters().getPreviewSize();
                Camera.PreviewCallback next = this;
                new Thread(() -> {
                    // Reads the luminance plane of the whole frame, with no crop and no mirror.
                    String text = decode(new PlanarYUVLuminanceSource(data, size.width, size.height,
                            0, 0, size.width, size.height, false));
                    post(() -> {
                        if (camera != from) return;
                        if (text == null) {
                            from.setOneShotPreviewCallback(next);
                        } else {
                            stopCamera();
                            pairingText(text);
                        }
                    });
                }, "rebar-qr-frame").start();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void stopCamera() {
        // camera is cleared before release, so callbacks that compare it with their own camera
        // stop acting.
        Camera opened = camera;
        camera = null;
        if (opened != null) {
            opened.setPreviewCallback(null);
            opened.stopPreview();
            opened.release();
        }
        if (preview != null) preview.removeAllViews();
    }

    private void pick() {
        // The picked image comes back through activityResult with PICK_QR.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, PICK_QR);
        } catch (ActivityNotFoundException e) {
            status.setText(UiText.t(90) + "\n" + UiText.t(91));
        }
    }

    private void ask(String permission, Runnable step) {
        // page() clears this, so moving to another screen cancels the rerun.
        afterPermission = step;
        activity.requestPermissions(new String[]{permission}, PERMISSION);
    }

    /** MainActivity hands on the answers to this class's requests; a refusal leaves the screen as it is. */
    boolean permissionResult(int request, int[] results) {
        if (request != PERMISSION) return false;
        Runnable step = afterPermission;
        afterPermission = null;
        // The step runs only when the first result is a grant and the session is still open; the
        // request code is claimed either way.
        if (step != null && !closed && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) step.run();
        return true;
    }

    boolean activityResult(int request, int result, Intent data) {
        if (request != PICK_QR) return false;
        Uri uri = data == null ? null : data.getData();
        // A null status means no connect or hotspot screen exists to report to. The request is
        // still claimed as handled.
        if (result != Activity.RESULT_OK || uri == null || status == null) return true;
        status.setText(UiText.t(89));
        // Decoding runs off the main thread; the outcome is posted back.
        new Thread(() -> {
            String text = image(uri);
            post(() -> {
                if (text == null) status.setText(UiText.t(90) + "\n" + UiText.t(91));
                else pairingText(text);
            });
        }, "rebar-qr-image").start();
        return true;
    }

    /** Reads a QR code from a picked image, scaled down to at most 2048 pixels a side. */
    private String image(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions; the stream is opened again for the real
            // decode.
            options.inJustDecodeBounds = true;
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, options);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) options.inSampleSize *= 2;
            Bitmap bitmap;
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
            if (bitmap == null) return null;
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // The ARGB pixels become a luminance source for the same decoder the camera uses.
            return decode(new RGBLuminanceSource(width, height, pixels));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String decode(LuminanceSource source) {
        try {
            // A code not found gives null, which callers show as a read failure.
            return QrDecoder.decode(source, QR_ONLY).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    private void paste() {
        Context themed = UiText.context(activity);
        EditText input = new EditText(themed);
        input.setHint(UiText.t(59));
        // The pasted text is trimmed before parsing, so stray spaces or line breaks do not break
        // it.
        new AlertDialog.Builder(themed).setTitle(UiText.t(59)).setView(input)
                .setPositiveButton(UiText.t(60), (dialog, which) -> pairingText(input.getText().toString().trim()))
                .setNegativeButton(UiText.t(61), null)
                .show();
    }

    private void pairingText(String text) {
        Pairing read;
        try {
            // Text that does not parse leaves the connect screen in place with an error.
            read = Pairing.parse(text);
        } catch (IOException e) {
            status.setText(UiText.t(62) + "\n" + UiText.t(63));
            return;
        }
        join(read);
    }

    /** Joins the new phone's group; onAvailable starts the transfer over that network. */
    private void join(Pairing target) {
        // join can come from Bluetooth while the camera still runs.
        stopCamera();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            status.setText(UiText.t(167));
            return;
        }
        // sending() reads host, port and secret from this on every attempt.
        pairing = target;
        message(64, 65);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // NetworkRequest.Builder requires INTERNET by default; the group has no internet, so that
        // capability is removed or the request would not match. The specifier names the SSID and
        // WPA2 passphrase from the pairing.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(target.ssid)
                        .setWpa2Passphrase(target.password).build())
                .build();
        callback = new ConnectivityManager.NetworkCallback() {
            // This can fire again after a loss. start() ignores repeats, and the running loop
            // picks up the new network on its next attempt.
            @Override public void onAvailable(Network available) {
                network = available;
                start();
            }

            // Closing the socket breaks blocked reads and writes, so the worker sees a network
            // error and retries.
            @Override public void onLost(Network lost) {
                if (lost.equals(network)) {
                    network = null;
                    quietly(socket);
                }
            }

            // Called off the main thread when the network cannot be joined; the callback is
            // dropped before the connect screen returns.
            @Override public void onUnavailable() {
                post(() -> {
                    unregister();
                    connect(UiText.t(167));
                });
            }
        };
        connectivity.requestNetwork(request, callback);
    }

    /**
     * Synchronized so two onAvailable calls cannot both create a worker.
     */
    private synchronized void start() {
        if (worker != null || closed) return;
        worker = new Thread(this::sending, "rebar-wifi-send");
        worker.start();
    }

    /** Connects, hands shakes and sends; after a lost connection it reconnects and sends again. */
    private void sending() {
        // Counts consecutive network failures and is reset once a handshake passes. Waits of 1, 2,
        // 3, 4 and 5 s follow failures one to five; the sixth failure in a row makes ++failures 6
        // > TRIES and ends with the failure screen.
        int failures = 0;
        while (true) {
            try {
                // A Stop is turned into an exception so the catch reports the cancel on the same
                // path.
                if (stopped) throw new IOException("CANCELLED");
                if (closed) return;
                Network current = network;
                if (current == null) throw new SocketException("No network");
                // A socket from the network's own factory is bound to the group, even when another
                // network is the default.
                Socket connection = current.getSocketFactory().createSocket();
                socket = connection;
                // Connecting waits at most 15 s.
                connection.connect(new InetSocketAddress(pairing.host, pairing.port), 15000);
                // The flag is armed only after the handshake, so the handshake's own reads do not
                // switch to the dashboard.
                AtomicBoolean offered = new AtomicBoolean();
                SecureChannel secure = handshake(TransferFailure.wireInput(answered(connection.getInputStream(), offered)),
                        TransferFailure.wireOutput(connection.getOutputStream()), pairing.secret, false);
                failures = 0;
                post(() -> message(173, -1));
                offered.set(true);
                int sent = Transfer.send(activity, secure, items, false);
                finish(() -> activity.showDone(true, sent, false, null));
                return;
            } catch (Exception e) {
                if (stopped) {
                    finish(() -> activity.showDone(false, 0, false, cancelled()));
                    return;
                }
                if (closed) return;
                // Errors that are not network errors end at once, with no retry.
                if (!TransferFailure.network(e) || ++failures > TRIES) {
                    finish(() -> activity.showDone(false, 0, false, MainActivity.failure(e, false)));
                    return;
                }
                post(() -> message(172, -1));
                try {
                    // Interrupted by stop() or close(); the checks at the loop's top then end it.
                    Thread.sleep(1000L * failures);
                } catch (InterruptedException ignored) {
                    // close or stop; the loop's first checks end it.
                }
            } finally {
                // Closes each attempt's socket, whether it failed or the transfer finished.
                quietly(socket);
            }
        }
    }

    /**
     * The sender's input: the first bytes that arrive once offered is set are the new phone's
     * answer to the offer, and the dashboard replaces the waiting screen.
     */
    private InputStream answered(InputStream raw, AtomicBoolean offered) {
        // Both read forms are overridden, and FilterInputStream's read(byte[]) calls the
        // three-argument form, so every read is seen. compareAndSet switches to the dashboard once
        // per attempt.
        return new FilterInputStream(raw) {
            @Override public int read() throws IOException {
                int value = in.read();
                if (value >= 0) arrived();
                return value;
            }

            @Override public int read(byte[] target, int offset, int length) throws IOException {
                int count = in.read(target, offset, length);
                if (count > 0) arrived();
                return count;
            }

            private void arrived() {
                if (offered.compareAndSet(true, false)) post(() -> activity.showDashboard(true, false, NearbyClone.this::stop));
            }
        };
    }

    private void unregister() {
        // Safe to call twice. An unregistered callback throws IllegalArgumentException, which is
        // ignored.
        if (callback == null) return;
        try {
            activity.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(callback);
        } catch (IllegalArgumentException ignored) {
        }
        callback = null;
    }

    /**
     * The Wi-Fi handshake: each side sends a hello (magic, version, role, a fresh nonce) and both
     * hash the nonces, a label and the pairing's secret into the channel's context. Each then
     * sends an HMAC of its role under that context and checks the peer's, so a wrong secret ends
     * with "Pairing failed" before any data moves.
     */
    static SecureChannel handshake(InputStream input, OutputStream output, String secret, boolean receiver)
            throws IOException {
        // Each side writes its 30-byte hello before reading, so both can send at once without
        // either waiting on the other.
        byte[] nonce = new byte[24];
        RANDOM.nextBytes(nonce);
        int role = receiver ? RECEIVER : SENDER;
        DataOutputStream out = new DataOutputStream(output);
        out.writeInt(MAGIC);
        out.writeByte(VERSION);
        out.writeByte(role);
        out.write(nonce);
        out.flush();
        DataInputStream in = new DataInputStream(input);
        int magic = in.readInt(), version = in.readUnsignedByte(), peerRole = in.readUnsignedByte();
        byte[] peerNonce = new byte[24];
        in.readFully(peerNonce);
        if (magic != MAGIC || version != VERSION || peerRole != (receiver ? SENDER : RECEIVER)) {
            throw new IOException("Protocol mismatch");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The receiver's nonce always goes first. With receiver nonce R and sender nonce S,
            // the receiver hashes R then S, and the sender hashes its peer's R then its own S,
            // giving the same context.
            digest.update(receiver ? nonce : peerNonce);
            digest.update(receiver ? peerNonce : nonce);
            digest.update("rebaritclone-wifi-v1".getBytes(StandardCharsets.UTF_8));
            digest.update(secret.getBytes(StandardCharsets.UTF_8));
            byte[] context = digest.digest();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(context, "HmacSHA256"));
            // The 32-byte tag covers "ok" and the sender's own role, so a tag sent straight back
            // would not match the expected peer tag. doFinal resets the Mac, so it is reused for
            // that check. isEqual takes the same time wherever the bytes differ.
            out.write(mac.doFinal(new byte[]{'o', 'k', (byte) role}));
            out.flush();
            byte[] peerConfirm = new byte[32];
            in.readFully(peerConfirm);
            if (!MessageDigest.isEqual(peerConfirm, mac.doFinal(new byte[]{'o', 'k', (byte) peerRole}))) {
                throw new IOException("Pairing failed");
            }
            // The channel gets the raw streams, not the Data wrappers, together with the context
            // and the role.
            return new SecureChannel(input, output, context, receiver);
        } catch (GeneralSecurityException e) {
            // Algorithm errors become IOException, so callers have one failure type to handle.
            throw new IOException(e);
        }
    }

    /** The dashboard's Stop: ends the transfer as cancelled. */
    private void stop() {
        // stopped is set before the socket closes, so the failing thread reports a cancel. The
        // interrupt cuts short a retry wait. closed stays unset until finish() runs.
        stopped = true;
        quietly(socket);
        Thread sender = worker;
        if (sender != null) sender.interrupt();
    }

    private static String cancelled() {
        // A cancel goes through the same failure text as other errors.
        return MainActivity.failure(new IOException("CANCELLED"), false);
    }

    /**
     * Connect by hotspot name: the new phones' hotspots among the Wi-Fi scan results; a pick pairs
     * over Bluetooth with the phone advertising that name, so no password is typed.
     */
    @SuppressWarnings("deprecation")
    void manualHotspot() {
        WifiManager wifi = activity.getApplicationContext().getSystemService(WifiManager.class);
        // Back returns to the connect screen instead of leaving the session.
        LinearLayout page = page(() -> connect(null));
        heading(page, UiText.t(66));
        body(page, UiText.t(67));
        status = body(page, "");
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);
        // Rebuilt on every scan broadcast. The set drops repeated SSIDs, and only names that pass
        // hotspotName get a button.
        Runnable show = () -> {
            list.removeAllViews();
            Set<String> names = new LinkedHashSet<>();
            for (ScanResult result : wifi.getScanResults()) {
                String name = result.SSID;
                if (NearbyProtocol.hotspotName(name) && names.add(name)) button(list, name, false, () -> hotspot(name));
            }
        };
        show.run();
        scans = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                show.run();
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // A system broadcast: API 33 and up require the export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(scans, filter, Context.RECEIVER_EXPORTED);
        else activity.registerReceiver(scans, filter);
        // The list is drawn once from earlier results, then refreshed when the new scan lands.
        // Without location permission the page asks, and on Allow it is rebuilt; page() first
        // drops the old receiver.
        wifi.startScan();
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ask(Manifest.permission.ACCESS_FINE_LOCATION, this::manualHotspot);
        }
    }

    private void hotspot(String ssid) {
        // Looks up the Bluetooth device seen advertising this SSID; null means none is known yet.
        String address = bluetooth.addressFor(ssid);
        if (address == null) {
            status.setText(CloneDesign.words("مۆبایلی نوێ بە بلوتووسی چالاکەوە دیار بهێڵەرەوە، پاشان دووبارە هۆتسپۆتەکەی هەڵبژێرە.",
                    "Keep the new phone visible with Bluetooth on, then choose its hotspot again.",
                    "أبقِ الهاتف الجديد مرئيًا مع تشغيل Bluetooth، ثم اختر نقطة الاتصال الخاصة به مجددًا."));
            return;
        }
        pair(address);
    }

    void close() {
        // closed is set first so later callbacks and posts do nothing. A pending question is
        // answered with false to free its thread, and sockets close to end accept and blocked
        // reads. Then the camera, network callback, scan receiver, group and Bluetooth are
        // released.
        closed = true;
        CompletableFuture<Boolean> reply = answer;
        if (reply != null) reply.complete(false);
        quietly(server);
        quietly(socket);
        Thread sender = worker;
        if (sender != null) sender.interrupt();
        stopCamera();
        unregister();
        stopScans();
        if (manager != null && channel != null) manager.removeGroup(channel, null);
        manager = null;
        bluetooth.close();
    }

    private void leave() {
        close();
        activity.home();
    }

    /** Ends the session on the main thread and shows the done screen. */
    private void finish(Runnable done) {
        // Uses runOnUiThread rather than post, because close() sets closed first and post would
        // then drop the done screen.
        activity.runOnUiThread(() -> {
            close();
            done.run();
        });
    }

    /** Runs on the main thread unless the session was closed meanwhile. */
    private void post(Runnable action) {
        // closed is checked when the action runs, not when it is queued.
        activity.runOnUiThread(() -> {
            if (!closed) action.run();
        });
    }

    private static void quietly(Closeable closeable) {
        try {
            // Accepts null and swallows close errors, since every caller is already ending that
            // connection.
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** A heading and a text (body -1 for none). */
    private void message(int heading, int body) {
        // A body of -1 leaves the text out.
        LinearLayout page = page(this::leave);
        heading(page, UiText.t(heading));
        if (body >= 0) body(page, UiText.t(body));
    }

    /** A new screen: what the last one asked for or listened to no longer applies. */
    private LinearLayout page(Runnable back) {
        // Clearing these here ties a permission rerun and a scan receiver to the screen that set
        // them up.
        afterPermission = null;
        stopScans();
        return activity.screen(back, null);
    }

    private void stopScans() {
        // Unregisters only when a receiver is registered, then forgets it, so repeated calls do
        // nothing.
        if (scans != null) activity.unregisterReceiver(scans);
        scans = null;
    }

    private void heading(LinearLayout page, String text) {
        TextView view = CloneDesign.text(activity, text, 24, CloneDesign.INK, true);
        view.setPadding(0, dp(12), 0, dp(6));
        page.addView(view);
    }

    private TextView body(LinearLayout page, String text) {
        TextView view = CloneDesign.text(activity, text, 15, CloneDesign.MUTED, false);
        view.setPadding(0, dp(4), 0, dp(10));
        page.addView(view);
        return view;
    }

    private void button(LinearLayout page, String text, boolean primary, Runnable action) {
        Button button = new Button(activity);
        CloneDesign.button(button, primary);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10);
        page.addView(button, params);
    }

    /**
     * Converts density-independent pixels to pixels for this activity's display.
     */
    private int dp(int value) {
        return CloneDesign.dp(activity, value);
    }
}
