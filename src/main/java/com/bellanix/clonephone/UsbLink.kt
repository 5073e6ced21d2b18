/*
 * Sets up a byte-stream link to another phone over USB, either as USB host or as an Android Open
 * Accessory, and hands the connected InputStream and OutputStream to a Listener. start() registers
 * a broadcast receiver and drives a main-thread poll loop. The loop scans accessories and attached
 * devices, asks for permission through UsbPermissionGate, and passes opening work to a single
 * background thread. Peers that are not yet in accessory mode are first switched with vendor
 * control requests and then found again. Every background task and posted callback carries the
 * generation value from when it was scheduled, and valid() drops it once close, destroy, fail or a
 * new start has changed that value.
 */
package com.bellanix.clonephone

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

/**
 * USB transport that connects either as host (switching a generic peer to AOA first)
 * or as an Android Open Accessory.
 */
class UsbLink(private val context: Context) {
    /**
     * Callbacks are always posted to the main looper. status and ready are dropped if the link
     * stopped or the listener changed before delivery, while failed is delivered regardless.
     */
    interface Listener {
        fun status(message: String)
        fun failed(reason: String)
        fun ready(input: InputStream, output: OutputStream)
    }

    companion object {
        /**
         * Per-transfer request sizes are MODERN_BULK on API 28 and up and LEGACY_BULK below.
         * MIN_BULK is the floor that the adaptive halving in the bulk streams never goes under.
         */
        private const val MODERN_BULK = 256 * 1024
        private const val LEGACY_BULK = 16 * 1024
        private const val MIN_BULK = 16 * 1024
        private const val STREAM_BUFFER = 256 * 1024
        /**
         * All timings are in milliseconds against elapsedRealtime: the overall discovery window,
         * the wait for a switched peer to reappear with AOA IDs, the time a fresh grant may take
         * to show in hasPermission, and the delay before host mode is tried when accessory mode is
         * preferred.
         */
        private const val DISCOVERY_TIMEOUT_MS = 120_000L
        private const val AOA_ENUMERATION_TIMEOUT_MS = 15_000L
        private const val PERMISSION_SETTLE_MS = 3_000L
        private const val SOURCE_HOST_FALLBACK_MS = 3_500L
        private const val POLL_MS = 350L
        private const val AOA_REENUMERATE_MS = 850L
        private const val CONTROL_TIMEOUT_MS = 5_000
        private const val IO_TIMEOUT_MS = 60_000
        /**
         * Vendor control request codes used by switchPeerToAoa, in the order they are sent: read
         * the protocol version, send each identity string, then start accessory mode.
         */
        private const val AOA_GET_PROTOCOL = 51
        private const val AOA_SEND_IDENT = 52
        private const val AOA_START = 53
        /**
         * Extra keys stamped on the permission PendingIntent so onPermissionResult can match a
         * reply to the generation, device key and request id that produced it.
         */
        private const val PERMISSION_GENERATION = "rebar.usb.permissionGeneration"
        private const val PERMISSION_KEY = "rebar.usb.permissionKey"
        private const val PERMISSION_REQUEST = "rebar.usb.permissionRequest"
        // Manufacturer and model must match what matchesAccessory() accepts.
        private val AOA_STRINGS = arrayOf(
            "REBARIT",
            "REBARIT CLONE",
            "Android phone transfer",
            "3.0",
            "https://downloads.example/apk",
            "rebaritclone-usb-v3"
        )

        /**
         * Also sizes BulkInputStream's fixed buffer, so below API 28 every inbound request is
         * pinned at 16 KiB by the coerceIn in transferIn.
         */
        @JvmStatic
        fun bulkSize(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) MODERN_BULK else LEGACY_BULK

        /**
         * Builds the accessory part of a permission key. Each getter is guarded separately, so a
         * failing or null field becomes an empty segment; for example, manufacturer M, a throwing
         * model and version 2 give M::2.
         */
        private fun safeAccessoryIdentity(accessory: UsbAccessory): String {
            val manufacturer = try {
                accessory.manufacturer.orEmpty()
            } catch (_: Throwable) {
                ""
            }
            val model = try {
                accessory.model.orEmpty()
            } catch (_: Throwable) {
                ""
            }
            val version = try {
                accessory.version.orEmpty()
            } catch (_: Throwable) {
                ""
            }
            return "$manufacturer:$model:$version"
        }

        /**
         * Accepts only an accessory whose manufacturer and model equal, ignoring case, the first
         * two AOA_STRINGS entries that switchPeerToAoa sends. A getter that throws makes the match
         * fail.
         */
        private fun matchesAccessory(accessory: UsbAccessory): Boolean {
            val manufacturer = try {
                accessory.manufacturer.orEmpty()
            } catch (_: Throwable) {
                ""
            }
            val model = try {
                accessory.model.orEmpty()
            } catch (_: Throwable) {
                ""
            }
            return manufacturer.equals("REBARIT", true) &&
                model.equals("REBARIT CLONE", true)
        }
        /**
         * Recognises a device already in accessory mode by the fixed vendor ID and product ID set
         * tested here. tryHost opens such devices directly and sends every other candidate through
         * switchPeerToAoa.
         */
        private fun isAoa(device: UsbDevice): Boolean =
            device.vendorId == 0x18D1 && device.productId in setOf(0x2D00, 0x2D01, 0x2D04, 0x2D05)

        /**
         * Picks attached devices worth switching. The early true for classes such as communications
         * means the interface scan below only runs for devices whose class is in neither list, or
         * per-interface devices with interfaces.
         */
        private fun phoneCandidate(device: UsbDevice): Boolean {
            // HID, mass storage and hubs are never a phone peer.
            if (device.deviceClass == UsbConstants.USB_CLASS_HID ||
                device.deviceClass == UsbConstants.USB_CLASS_MASS_STORAGE ||
                device.deviceClass == UsbConstants.USB_CLASS_HUB
            ) return false

            // A per-interface device without interfaces (a phone charging only) stays a candidate;
            // otherwise its interfaces decide, so a flash drive or a mouse is left out.
            if (device.deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE && device.interfaceCount == 0 ||
                device.deviceClass == UsbConstants.USB_CLASS_COMM ||
                device.deviceClass == UsbConstants.USB_CLASS_STILL_IMAGE ||
                device.deviceClass == UsbConstants.USB_CLASS_MISC ||
                device.deviceClass == UsbConstants.USB_CLASS_VENDOR_SPEC
            ) return true
            // One matching interface is enough to count the device as a candidate.
            for (i in 0 until device.interfaceCount) {
                val face = device.getInterface(i)
                if (face.interfaceClass == UsbConstants.USB_CLASS_COMM ||
                    face.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE ||
                    face.interfaceClass == UsbConstants.USB_CLASS_MISC ||
                    face.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC
                ) return true
            }
            return false
        }

        /**
         * Returns the first interface that has both a bulk IN and a bulk OUT endpoint. If an
         * interface has several endpoints in one direction, the last one seen wins, and non-bulk
         * endpoints are ignored.
         */
        private fun findBulkPair(device: UsbDevice): BulkPair? {
            for (interfaceIndex in 0 until device.interfaceCount) {
                val face = device.getInterface(interfaceIndex)
                var input: UsbEndpoint? = null
                var output: UsbEndpoint? = null
                for (endpointIndex in 0 until face.endpointCount) {
                    val endpoint = face.getEndpoint(endpointIndex)
                    if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                    if (endpoint.direction == UsbConstants.USB_DIR_IN) input = endpoint
                    else if (endpoint.direction == UsbConstants.USB_DIR_OUT) output = endpoint
                }
                if (input != null && output != null) return BulkPair(face, input, output)
            }
            return null
        }

        /**
         * API 33 added the typed getParcelableExtra overload; older releases use the deprecated
         * untyped form.
         */
        private fun Intent.usbDeviceExtra(): UsbDevice? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            } else {
                @Suppress("DEPRECATION") getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            }

        /**
         * Uses the same version split as usbDeviceExtra, for the accessory extra carried by
         * accessory attach and detach broadcasts.
         */
        private fun Intent.usbAccessoryExtra(): UsbAccessory? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory::class.java)
            } else {
                @Suppress("DEPRECATION") getParcelableExtra<UsbAccessory>(UsbManager.EXTRA_ACCESSORY)
            }
    }

    /**
     * OPENING and SWITCHING mark an io task in flight. poll and the attach and detach handlers
     * leave the link alone until that task posts a completion, a retry or a rescan.
     */
    private enum class State {
        IDLE,
        DISCOVERING,
        WAITING_PERMISSION,
        SWITCHING,
        OPENING,
        CONNECTED,
        CLOSED
    }

    /**
     * Holds an interface with its bulk IN and OUT endpoints as chosen by findBulkPair. openHost
     * claims the interface and builds one stream on each endpoint.
     */
    private data class BulkPair(val face: UsbInterface, val input: UsbEndpoint, val output: UsbEndpoint)

    private val manager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Runs poll, the completions posted from io, and every listener callback.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread, so opening and AOA switching tasks run one at a time and never block
     * the main thread. destroy shuts it down for good.
     */
    private val io = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "rebar-usb").apply { isDaemon = true } }
    private val permissionAction = "${context.packageName}.USB_PERMISSION"
    /**
     * Appended to permissionAction so each start() listens for a distinct action. Replies from
     * PendingIntents of an earlier session do not match the new receiver filter.
     */
    private var permissionSession = UUID.randomUUID().toString()
    /**
     * Set by closeInternal and cleared by start; valid() checks it alongside generation.
     */
    private val closed = AtomicBoolean(false)

    @Volatile private var listener: Listener? = null
    @Volatile private var running = false
    @Volatile private var connected = false
    @Volatile private var state = State.IDLE
    /**
     * Incremented on every closeInternal. Tokens captured from it let io tasks, main-thread posts
     * and permission replies recognise that they belong to a finished session.
     */
    @Volatile private var generation = 0
    /**
     * deadline starts DISCOVERY_TIMEOUT_MS after discoveryStartedAt and is pushed out again when
     * permission is granted or the connected cable is unplugged. discoveryStartedAt also gates the
     * host fallback in poll.
     */
    @Volatile private var discoveryStartedAt = 0L
    @Volatile private var deadline = 0L
    @Volatile private var preferHost = true
    /**
     * Set after a peer was told to start AOA. tryHost then skips non-AOA devices until one appears
     * or aoaDeadline passes.
     */
    private var waitingForAoa = false
    private var aoaDeadline = 0L
    /**
     * Marks the end of the settle window after a grant. permissionUserRetry records that the last
     * failure came through failPermission.
     */
    private var permissionGrantDeadline = 0L
    private var permissionUserRetry = false
    private var registered = false

    /**
     * Resources of the live connection. They are owned here once a complete* call accepts them and
     * are released through closeStreams.
     */
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var deviceConnection: UsbDeviceConnection? = null
    private var accessoryDescriptor: ParcelFileDescriptor? = null
    private var activeDeviceName: String? = null
    private var activeAccessory: UsbAccessory? = null

    /**
     * Shared by both bulk streams of a host connection, so a size reduction learned in one
     * direction also applies to the other. start resets it.
     */
    private val bulkRequestSize = AtomicInteger(bulkSize())
    private val permissionGate = UsbPermissionGate()
    /**
     * A single Runnable instance, so pollSoon can cancel any queued poll before posting a new one.
     */
    private val pollTask = Runnable { poll() }

    /**
     * Reacts to this session's permission replies and to attach and detach events. It catches
     * every exception, so a bad broadcast only changes the status or schedules another poll.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            if (!running || intent == null) return
            try {
            when (intent.action) {
                // The action includes the session id, so this only matches replies to
                // PendingIntents created since the last start.
                permissionAction + "." + permissionSession -> onPermissionResult(intent)

                UsbManager.ACTION_USB_DEVICE_ATTACHED,
                UsbManager.ACTION_USB_ACCESSORY_ATTACHED -> {
                    // Attach events only nudge the poll loop. They are ignored while a permission
                    // request is outstanding or an io task is opening or switching.
                    if (!connected && !permissionGate.isPending() && state != State.OPENING && state != State.SWITCHING) {
                        state = State.DISCOVERING
                        pollSoon(60)
                    }
                }

                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = intent.usbDeviceExtra()
                    // A detach without a device extra is treated as the active device. After
                    // closing, no poll is scheduled here, so rediscovery waits for the next attach
                    // event.
                    if (connected && (device == null || device.deviceName == activeDeviceName)) {
                        status("USB پچڕا")
                        closeStreams()
                        connected = false
                        state = State.DISCOVERING
                        // The search for the cable plugged back in gets its full time again.
                        deadline = SystemClock.elapsedRealtime() + DISCOVERY_TIMEOUT_MS
                    } else if (!connected && state != State.OPENING && state != State.SWITCHING) {
                        // An unrelated detach lets the gate drop any request tied to that device.
                        // The loop restarts only when no request is still pending.
                        device?.let { permissionGate.detached(devicePermissionKey(it)) }
                        if (permissionGate.isPending()) return
                        state = State.DISCOVERING
                        pollSoon(120)
                    }
                }

                UsbManager.ACTION_USB_ACCESSORY_DETACHED -> {
                    val accessory = intent.usbAccessoryExtra()
                    // Handled the same way as a device detach, matching against the accessory that
                    // completeAccessory stored.
                    if (connected && (accessory == null || accessory == activeAccessory)) {
                        status("USB پچڕا")
                        closeStreams()
                        connected = false
                        state = State.DISCOVERING
                        deadline = SystemClock.elapsedRealtime() + DISCOVERY_TIMEOUT_MS
                    } else if (!connected && state != State.OPENING && state != State.SWITCHING) {
                        accessory?.let { permissionGate.detached(accessoryPermissionKey(it)) }
                        if (permissionGate.isPending()) return
                        state = State.DISCOVERING
                        pollSoon(120)
                    }
                }
            }
            } catch (_: SecurityException) {
                status("USB permission پێویستە")
            } catch (_: Throwable) {
                status("USB دووبارە دەپشکنرێت…")
                if (!connected) pollSoon(POLL_MS)
            }
        }
    }

    /**
     * @param preferHost try host mode before accessory mode.
     * @param callback main-thread callbacks.
     */
    fun start(preferHost: Boolean, callback: Listener) {
        // closeInternal first changes the generation and unregisters the old receiver, so tasks
        // and posts from a previous run are discarded before any field is reset.
        closeInternal(false)
        this.preferHost = preferHost
        bulkRequestSize.set(bulkSize())
        listener = callback
        running = true
        connected = false
        closed.set(false)
        state = State.DISCOVERING
        discoveryStartedAt = SystemClock.elapsedRealtime()
        deadline = discoveryStartedAt + DISCOVERY_TIMEOUT_MS
        permissionGate.reset()
        permissionGrantDeadline = 0L
        permissionUserRetry = false
        waitingForAoa = false
        aoaDeadline = 0L
        // The new session id must be set before registerReceiverSafely builds its filter, since
        // both use permissionAction plus the id.
        permissionSession = UUID.randomUUID().toString()

        val features = context.packageManager
        val hasHost = features.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
        val hasAccessory = features.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY)
        // With neither feature, the run ends through fail, which also posts failed to the
        // callback.
        if (!hasHost && !hasAccessory) {
            fail("ئەم مۆبایلە USB Host/Accessory پشتگیری ناکات")
            return
        }
        // If registration throws, registered stays false and discovery proceeds by polling alone,
        // without attach, detach or permission broadcasts.
        registerReceiverSafely()

        status("USB دەپشکنرێت…")
        pollSoon(0)
    }

    /**
     * Skipped when already registered. On API 33 and up it passes the explicit RECEIVER_EXPORTED
     * flag, which that release makes available.
     */
    private fun registerReceiverSafely() {
        if (registered) return
        val filter = IntentFilter(permissionAction + "." + permissionSession).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
            addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
            registered = true
        } catch (_: Throwable) {
            registered = false
        }
    }

    /**
     * True after a failure that came through failPermission; start clears it.
     */
    fun permissionNeedsUserRetry(): Boolean = permissionUserRetry

    /**
     * The request id doubles as the PendingIntent request code, so different requests get distinct
     * PendingIntents. FLAG_MUTABLE on API 31 and up lets the USB service add
     * EXTRA_PERMISSION_GRANTED to the reply.
     */
    private fun permissionIntent(key: String, requestId: Int): PendingIntent {
        val intent = Intent(permissionAction + "." + permissionSession).setPackage(context.packageName)
            .putExtra(PERMISSION_GENERATION, generation)
            .putExtra(PERMISSION_KEY, key)
            .putExtra(PERMISSION_REQUEST, requestId)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = flags or PendingIntent.FLAG_MUTABLE
        return PendingIntent.getBroadcast(context, requestId, intent, flags)
    }

    /**
     * Drops replies from an older generation, replies that arrive after connecting, and any whose
     * key and request id the gate does not accept.
     */
    private fun onPermissionResult(intent: Intent) {
        if (intent.action != permissionAction + "." + permissionSession) return
        if (intent.getIntExtra(PERMISSION_GENERATION, -1) != generation || connected) {
            return
        }
        val key = intent.getStringExtra(PERMISSION_KEY) ?: return
        if (!permissionGate.complete(key, intent.getIntExtra(PERMISSION_REQUEST, -1))) return
        // A grant opens a PERMISSION_SETTLE_MS window in which requestPermissionOnce keeps polling
        // instead of failing while hasPermission still reports false. A denial ends the run as a
        // permission failure.
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            permissionGrantDeadline = SystemClock.elapsedRealtime() + PERMISSION_SETTLE_MS
            // Reset the overall discovery timeout after user interaction.
            deadline = SystemClock.elapsedRealtime() + DISCOVERY_TIMEOUT_MS
            state = State.DISCOVERING
            pollSoon(100)
        } else {
            failPermission("USB permission ڕەتکرایەوە • بۆ دووبارەکردنەوە هەوڵ بدە")
        }
    }

    /**
     * Always returns true, so the caller stops scanning this round. A begin result of ALREADY_ASKED
     * fails unless a recent grant is still settling. A result of WAIT returns without requesting or
     * scheduling a poll. Any other value enters WAITING_PERMISSION, schedules a poll and issues
     * the system request.
     */
    private fun requestPermissionOnce(key: String, request: (PendingIntent) -> Unit): Boolean {
        val begin = permissionGate.begin(key)
        if (begin != UsbPermissionGate.ALREADY_ASKED) {
            if (begin != UsbPermissionGate.WAIT) {
                state = State.WAITING_PERMISSION
                status("USB permission چاوەڕێ دەکات…")
                // Scheduled before the request so poll keeps checking the discovery deadline while
                // the dialog is open.
                pollSoon(POLL_MS)
                try {
                    request(permissionIntent(key, permissionGate.requestId()))
                } catch (_: Throwable) {
                    failPermission("USB permission نەکرا • دووبارە هەوڵ بدە")
                }
            }
            return true
        }
        // Example: a grant at 10 000 ms sets the window to 13 000 ms, so a begin of -1 at 11 000
        // ms retries after 150 ms, while one at 13 500 ms fails.
        if (SystemClock.elapsedRealtime() < permissionGrantDeadline) {
            // A grant was just reported; keep probing while it settles.
            pollSoon(150)
        } else failPermission("مۆڵەتی USB لە Android ئامادە نەبوو؛ کێبڵ دووبارە پەیوەست بکە و هەوڵ بدە")
        return true
    }

    private fun failPermission(message: String) {
        permissionUserRetry = true
        fail(message)
    }

    /**
     * Cancels any queued poll first, so at most one poll is pending and the latest delay wins.
     * Negative delays become 0.
     */
    private fun pollSoon(delayMillis: Long) {
        main.removeCallbacks(pollTask)
        main.postDelayed(pollTask, delayMillis.coerceAtLeast(0))
    }

    /**
     * Returns without rescheduling when stopped, connected or while an io task is in flight. retry
     * or the AOA switch post restarts the loop.
     */
    private fun poll() {
        if (!running || connected || state == State.OPENING || state == State.SWITCHING) return
        // The deadline is checked before the pending test, so a request the user never answers
        // still times out and is reported as a permission failure.
        if (SystemClock.elapsedRealtime() > deadline) {
            if (permissionGate.isPending()) failPermission("کاتی چاوەڕوانی مۆڵەتی USB تەواو بوو؛ دووبارە هەوڵ بدە")
            else fail("USB پەیوەندی نەکرا • Data cable و Allow پشکنە")
            return
        }
        if (permissionGate.isPending()) {
            pollSoon(POLL_MS)
            return
        }
        try {
            state = State.DISCOVERING
            // A true result means something was scheduled or the run ended, so only false queues
            // the next scan. Example with preferHost false: 2 000 ms after start only accessories
            // are scanned, and from 3 500 ms host devices are tried when no accessory matched.
            val triedAny = if (preferHost) {
                tryHost() || tryAccessory()
            } else {
                // Accessory first; host mode only after a short grace period.
                tryAccessory() || (SystemClock.elapsedRealtime() - discoveryStartedAt >= SOURCE_HOST_FALLBACK_MS && tryHost())
            }
            if (!triedAny) pollSoon(POLL_MS)
        } catch (_: SecurityException) {
            state = State.DISCOVERING
            status("USB permission پێویستە • Allow هەڵبژێرە")
            pollSoon(POLL_MS * 2)
        } catch (_: Throwable) {
            state = State.DISCOVERING
            status("USB دووبارە دەپشکنرێت…")
            pollSoon(450)
        }
    }

    private fun accessoryPermissionKey(accessory: UsbAccessory): String =
        "A:" + safeAccessoryIdentity(accessory)

    /**
     * Includes the device name and IDs, so the same phone reappearing under AOA IDs after a switch
     * needs a fresh permission request.
     */
    private fun devicePermissionKey(device: UsbDevice): String =
        "D:${device.deviceName}:${device.vendorId}:${device.productId}"

    /**
     * Only the first matching accessory is used. The token is captured here on the main thread
     * before the open moves to io.
     */
    private fun tryAccessory(): Boolean {
        val accessories = try {
            manager.accessoryList
        } catch (_: SecurityException) {
            null
        } ?: return false
        for (accessory in accessories) {
            if (!matchesAccessory(accessory)) continue
            if (!manager.hasPermission(accessory)) {
                return requestPermissionOnce(accessoryPermissionKey(accessory)) { intent ->
                    manager.requestPermission(accessory, intent)
                }
            }
            state = State.OPENING
            val token = generation
            io.execute { openAccessory(accessory, token) }
            return true
        }
        return false
    }

    /**
     * AOA devices sort first, then by device name, so a peer that already switched wins over other
     * candidates and the scan order stays stable across polls.
     */
    private fun tryHost(): Boolean {
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) return false
        val devices = try {
            manager.deviceList.values.toList()
        } catch (_: SecurityException) {
            emptyList<UsbDevice>()
        }
            .sortedWith(compareByDescending<UsbDevice> { isAoa(it) }.thenBy { it.deviceName })
        for (device in devices) {
            val usable = isAoa(device) || phoneCandidate(device)
            // While waiting for a switched peer, only AOA devices are considered.
            if (!usable || (waitingForAoa && !isAoa(device))) continue
            if (!manager.hasPermission(device)) {
                return requestPermissionOnce(devicePermissionKey(device)) { intent ->
                    manager.requestPermission(device, intent)
                }
            }
            // SWITCHING is used for a non-AOA device because openHost sends it the AOA handshake
            // instead of opening streams.
            state = if (isAoa(device)) State.OPENING else State.SWITCHING
            val token = generation
            io.execute { openHost(device, token) }
            return true
        }
        // Reached only when no usable device was found. Past aoaDeadline the switched peer is
        // treated as not coming back in AOA mode, and the run ends.
        if (waitingForAoa && SystemClock.elapsedRealtime() > aoaDeadline) {
            failPermission("مۆبایلی بەرامبەر نەچووە دۆخی AOA؛ کێبڵ دووبارە پەیوەست بکە و ڕۆڵی USB پشکنە")
            return true
        }
        return false
    }

    /**
     * Runs on io. A null from openAccessory becomes an IOException, so it takes the same retry
     * path. The descriptor is closed here only if setup fails before it is handed to
     * completeAccessory.
     */
    private fun openAccessory(accessory: UsbAccessory, token: Int) {
        var descriptor: ParcelFileDescriptor? = null
        try {
            if (!valid(token)) return
            val opened = manager.openAccessory(accessory) ?: throw IOException("USB_ACCESSORY_OPEN")
            descriptor = opened
            // The streams are wrapped by usbInput and usbOutput and buffered at STREAM_BUFFER
            // bytes.
            val streamIn = BufferedInputStream(TransferFailure.usbInput(FileInputStream(opened.fileDescriptor)), STREAM_BUFFER)
            val streamOut = BufferedOutputStream(TransferFailure.usbOutput(FileOutputStream(opened.fileDescriptor)), STREAM_BUFFER)
            main.post { completeAccessory(accessory, opened, streamIn, streamOut, token) }
        } catch (error: Throwable) {
            try {
                descriptor?.close()
            } catch (_: Throwable) {
            }
            retry(token, error)
        }
    }

    /**
     * Runs on io. A non-AOA device goes to switchPeerToAoa, which closes the connection itself.
     * For an AOA device the bulk interface is claimed with force, which detaches any kernel
     * driver, and both streams wrap the one connection.
     */
    private fun openHost(device: UsbDevice, token: Int) {
        var connection: UsbDeviceConnection? = null
        try {
            if (!valid(token)) return
            val usb = manager.openDevice(device) ?: throw IOException("USB_DEVICE_OPEN")
            connection = usb
            if (!isAoa(device)) {
                switchPeerToAoa(usb, token)
                return
            }

            val pair = findBulkPair(device) ?: throw IOException("USB_BULK_INTERFACE")
            if (!usb.claimInterface(pair.face, true)) throw IOException("USB_CLAIM_INTERFACE")
            val streamIn = BulkInputStream(usb, pair.input, bulkRequestSize)
            val streamOut = BulkOutputStream(usb, pair.output, bulkRequestSize)
            main.post { completeHost(device, usb, streamIn, streamOut, token) }
        } catch (error: Throwable) {
            try {
                connection?.close()
            } catch (_: Throwable) {
            }
            retry(token, error)
        }
    }

    /**
     * Runs on io. Example of the version check: a reply of 02 00 reads little-endian as version 2
     * and passes, while 00 00 or a short reply throws AOA_UNSUPPORTED, which retry turns into a
     * permission failure.
     */
    private fun switchPeerToAoa(connection: UsbDeviceConnection, token: Int) {
        try {
            val protocol = ByteArray(2)
            val length = connection.controlTransfer(
                UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_VENDOR,
                AOA_GET_PROTOCOL,
                0,
                0,
                protocol,
                protocol.size,
                CONTROL_TIMEOUT_MS
            )
            if (length != 2 || (protocol[0].toInt() and 0xFF) or ((protocol[1].toInt() and 0xFF) shl 8) < 1) {
                throw IOException("AOA_UNSUPPORTED")
            }

            // Each array position is sent as the string index, so the order of AOA_STRINGS fixes
            // which identity field each value fills. Values are null terminated and must be
            // accepted in full. The token is rechecked before each string so a close stops the
            // handshake early.
            AOA_STRINGS.forEachIndexed { index, value ->
                if (!valid(token)) throw IOException("USB_CANCELLED")
                val bytes = "$value\u0000".toByteArray(StandardCharsets.UTF_8)
                val sent = connection.controlTransfer(
                    UsbConstants.USB_DIR_OUT or UsbConstants.USB_TYPE_VENDOR,
                    AOA_SEND_IDENT,
                    0,
                    index,
                    bytes,
                    bytes.size,
                    CONTROL_TIMEOUT_MS
                )
                if (sent != bytes.size) throw IOException("AOA_IDENT")
            }
            if (!valid(token)) throw IOException("USB_CANCELLED")
            // After the start request the peer drops off the bus and re-enumerates in accessory
            // mode, so this connection is closed and rediscovery takes over.
            connection.controlTransfer(
                UsbConstants.USB_DIR_OUT or UsbConstants.USB_TYPE_VENDOR,
                AOA_START,
                0,
                0,
                null,
                0,
                CONTROL_TIMEOUT_MS
            )
            connection.close()

            // Back on the main thread, the first rescan waits AOA_REENUMERATE_MS. tryHost then
            // waits up to AOA_ENUMERATION_TIMEOUT_MS for an AOA device.
            main.post {
                if (!valid(token)) return@post
                waitingForAoa = true
                aoaDeadline = SystemClock.elapsedRealtime() + AOA_ENUMERATION_TIMEOUT_MS
                state = State.DISCOVERING
                status("USB Transfer mode دەکرێتەوە…")
                pollSoon(AOA_REENUMERATE_MS)
            }
        } catch (error: Throwable) {
            try {
                connection.close()
            } catch (_: Throwable) {
            }
            retry(token, error)
        }
    }

    /**
     * Runs on main. If the session ended while io was opening, everything opened is closed here
     * instead of being stored.
     */
    private fun completeAccessory(
        accessory: UsbAccessory,
        descriptor: ParcelFileDescriptor,
        input: InputStream,
        output: OutputStream,
        token: Int
    ) {
        if (!valid(token)) {
            try {
                input.close()
            } catch (_: Throwable) {
            }
            try {
                output.close()
            } catch (_: Throwable) {
            }
            try {
                descriptor.close()
            } catch (_: Throwable) {
            }
            return
        }
        // From here the descriptor and streams belong to this instance until closeStreams.
        accessoryDescriptor = descriptor
        this.input = input
        this.output = output
        activeAccessory = accessory
        connected = true
        state = State.CONNECTED
        status("USB پەیوەست بوو ✓")
        dispatchReady(input, output, token)
    }

    /**
     * Uses the same hand-off as completeAccessory. Closing the connection on a stale token also
     * makes the unstored bulk streams fail, since they transfer through it.
     */
    private fun completeHost(
        device: UsbDevice,
        connection: UsbDeviceConnection,
        input: InputStream,
        output: OutputStream,
        token: Int
    ) {
        if (!valid(token)) {
            try {
                connection.close()
            } catch (_: Throwable) {
            }
            return
        }
        deviceConnection = connection
        this.input = input
        this.output = output
        activeDeviceName = device.deviceName
        connected = true
        state = State.CONNECTED
        status("USB پەیوەست بوو ✓")
        dispatchReady(input, output, token)
    }

    /**
     * Posts ready once more rather than calling it inline, so the connected status posted just
     * before is delivered first. A listener exception tears the link down and reports failure.
     */
    private fun dispatchReady(input: InputStream, output: OutputStream, token: Int) {
        val target = listener ?: return
        main.post {
            if (!valid(token) || !connected || target !== listener) return@post
            try {
                target.ready(input, output)
            } catch (_: Throwable) {
                closeStreams()
                connected = false
                state = State.DISCOVERING
                fail("USB session نەکرا")
            }
        }
    }

    /**
     * The decision runs on main. Only SecurityException and the AOA_UNSUPPORTED message end the
     * run, and the match is on the message text, so renaming that message changes the outcome.
     * Every other error rescans after 450 ms.
     */
    private fun retry(token: Int, error: Throwable) {
        main.post {
            if (!valid(token) || connected) return@post
            state = State.DISCOVERING
            val permissionProblem = error is SecurityException || error.message == "AOA_UNSUPPORTED"
            if (permissionProblem) {
                failPermission(
                    if (error is SecurityException)
                        "مۆڵەتی USB ئامادە نییە؛ کێبڵ دووبارە پەیوەست بکە"
                    else
                        "مۆبایلی بەرامبەر AOA پشتگیری ناکات یان ڕۆڵی USB نەگونجاوە"
                )
            } else {
                status("USB دووبارە دەپشکنرێت…")
                pollSoon(450)
            }
        }
    }

    /**
     * Returns false after any closeInternal, since that changes generation. running alone is not
     * enough because start sets it true again.
     */
    private fun valid(token: Int): Boolean = running && token == generation && !closed.get()

    /**
     * Checks listener identity and running when the post runs, so statuses queued before a close
     * or failure are dropped.
     */
    private fun status(message: String) {
        val target = listener ?: return
        main.post {
            if (target === listener && running) {
                try { target.status(message) } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Captures the listener before closing. The close stops the poll loop and releases resources,
     * and failed is posted even though running is now false.
     */
    private fun fail(message: String) {
        val target = listener
        closeInternal(false)
        target?.let { callback ->
            main.post {
                try { callback.failed(message) } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Leaves running, connected and state untouched, so callers set those themselves, as the
     * detach handlers do. Clearing the active device and accessory stops later detach events from
     * matching.
     */
    fun closeStreams() {
        try { input?.close() } catch (_: Throwable) {}
        try { output?.close() } catch (_: Throwable) {}
        try { deviceConnection?.close() } catch (_: Throwable) {}
        try { accessoryDescriptor?.close() } catch (_: Throwable) {}
        input = null
        output = null
        deviceConnection = null
        accessoryDescriptor = null
        activeDeviceName = null
        activeAccessory = null
    }

    /**
     * close can be followed by another start. destroy also shuts down the io executor, which
     * cannot run tasks afterwards.
     */
    fun close() = closeInternal(false)
    fun destroy() = closeInternal(true)

    /**
     * The generation changes first, so io tasks and queued posts see an invalid token while
     * resources are being released below.
     */
    private fun closeInternal(shutdown: Boolean) {
        generation += 1
        running = false
        connected = false
        closed.set(true)
        state = State.CLOSED
        permissionGate.reset()
        main.removeCallbacks(pollTask)
        if (registered) {
            try { context.unregisterReceiver(receiver) } catch (_: Throwable) {}
            registered = false
        }
        closeStreams()
        if (shutdown) io.shutdownNow()
    }

    /** Bulk input with immediate abort capability. Normal timeouts are retryable. */
    private class BulkInputStream(
        private val connection: UsbDeviceConnection,
        private val endpoint: UsbEndpoint,
        private val requestSize: AtomicInteger
    ) : InputStream() {
        /**
         * The buffer size is fixed at construction from bulkSize(). count and offset mark the
         * unread part of the last transfer.
         */
        private val buffer = ByteArray(bulkSize())
        private var count = 0
        private var offset = 0
        private val closed = AtomicBoolean(false)

        override fun read(): Int {
            val one = ByteArray(1)
            val read = read(one, 0, 1)
            return if (read < 0) -1 else one[0].toInt() and 0xff
        }

        /**
         * Serves bytes from the buffer and refills only when it is empty, so one call returns at
         * most what is left of a single transfer. A failed refill surfaces as EOFException rather
         * than -1.
         */
        override fun read(out: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (offset >= count) {
                val transferred = transferIn()
                if (transferred <= 0) throw EOFException("USB_DISCONNECTED")
                count = transferred
                offset = 0
            }
            val copied = min(len, count - offset)
            System.arraycopy(buffer, offset, out, off, copied)
            offset += copied
            return copied
        }

        /**
         * Loops until data arrives or close is called; a 0 result waits 80 ms without counting as
         * a failure. Two failures at one size halve the shared size, for example 262 144 to 131
         * 072, down to MIN_BULK. Three failures at MIN_BULK give up with -1, and a size change by
         * the other stream restarts the count.
         */
        private fun transferIn(): Int {
            var lastRequest = -1
            var failures = 0
            while (!closed.get()) {
                val request = requestSize.get().coerceIn(MIN_BULK, buffer.size)
                val result = try { connection.bulkTransfer(endpoint, buffer, request, IO_TIMEOUT_MS) } catch (_: Throwable) { -1 }
                if (result > 0) return result
                if (result == 0) {
                    SystemClock.sleep(80)
                    continue
                }
                if (request != lastRequest) { lastRequest = request; failures = 0 }
                failures += 1
                if (failures >= 2 && request > MIN_BULK) {
                    requestSize.compareAndSet(request, max(MIN_BULK, request / 2))
                    lastRequest = -1
                    failures = 0
                } else if (failures >= 3) break
                // The back-off grows with the count: 120 ms, then 240 ms. Right after a halving
                // the count is 0 and the wait is 120 ms.
                SystemClock.sleep(failures.coerceAtLeast(1) * 120L)
            }
            return -1
        }

        /**
         * Setting closed ends a retry loop at its next check. Closing the shared connection also
         * ends the other stream's transfers.
         */
        override fun close() {
            closed.set(true)
            try { connection.close() } catch (_: Throwable) {}
        }
    }

    private class BulkOutputStream(
        private val connection: UsbDeviceConnection,
        private val endpoint: UsbEndpoint,
        private val requestSize: AtomicInteger
    ) : OutputStream() {
        private val closed = AtomicBoolean(false)

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        /**
         * Writes in chunks from the shared size, never below MIN_BULK unless fewer bytes remain,
         * and accepts partial writes by advancing the cursor.
         */
        override fun write(data: ByteArray, off: Int, len: Int) {
            var cursor = off
            var remaining = len
            while (remaining > 0) {
                if (closed.get()) throw IOException("USB_DISCONNECTED")
                var request = min(remaining, requestSize.get().coerceAtLeast(MIN_BULK))
                var written = -1
                var failures = 0
                // Example: 300 000 bytes at size 262 144 first try 262 144 bytes, and two failures
                // halve this to 131 072 and lower the shared size for both streams. A chunk
                // already at or under MIN_BULK gets three attempts, then the write throws.
                while (failures < 3 && written <= 0) {
                    written = try { connection.bulkTransfer(endpoint, data, cursor, request, IO_TIMEOUT_MS) } catch (_: Throwable) { -1 }
                    if (written > 0) break
                    failures += 1
                    if (failures >= 2 && request > MIN_BULK) {
                        request = max(MIN_BULK, request / 2)
                        requestSize.set(min(requestSize.get(), request))
                        failures = 0
                    }
                    // Waits 100 ms after the first failure and 200 ms after the second. A close
                    // during the wait is seen before the next attempt.
                    SystemClock.sleep(failures.coerceAtLeast(1) * 100L)
                    if (closed.get()) throw IOException("USB_DISCONNECTED")
                }
                if (written <= 0) throw IOException("USB_DISCONNECTED")
                cursor += written
                remaining -= written
            }
        }

        /**
         * Nothing is buffered here, since each write goes straight to bulkTransfer.
         */
        override fun flush() = Unit

        override fun close() {
            closed.set(true)
            try { connection.close() } catch (_: Throwable) {}
        }
    }
}
