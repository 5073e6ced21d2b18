/*
 * Checks the UsbCloneProtocol packet codecs, the UsbPermissionGate request bookkeeping and the
 * UsbSession handshake. Each packet starts with a type byte and a version byte, followed by counts
 * and writeUTF strings. The tests round-trip values and push every count and string length just
 * past its limit. They also append a stray byte, feed one packet type to another decoder and build
 * packets by hand with a wrong version or count. Most refusals are IOExceptions with the message
 * USB_PROTOCOL; the app catalog size cap has its own message.
 */
package com.bellanix.clonephone;

import static com.bellanix.clonephone.UsbCloneProtocol.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.io.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;

public class UsbProtocolTest {
    /** A hand-made packet: type and version bytes, then each value as writeUTF, writeInt or writeLong. */
    private static byte[] packet(int type, int version, Object... values) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.write(new byte[] {(byte) type, (byte) version});
        for (Object value : values) {
            if (value instanceof String text) out.writeUTF(text);
            else if (value instanceof Long number) out.writeLong(number); else out.writeInt((Integer) value);
        }
        return buffer.toByteArray();
    }

    /**
     * Appends one zero byte; each decoder must reject trailing data after a valid packet.
     */
    private static byte[] plus(byte[] packet) { return Arrays.copyOf(packet, packet.length + 1); }

    private static void fails(String message, ThrowingRunnable run) {
        assertEquals(message, assertThrows(IOException.class, run).getMessage());
    }

    private static void protocol(ThrowingRunnable... runs) {
        for (ThrowingRunnable run : runs) fails("USB_PROTOCOL", run);
    }

    @Test public void commandsAreSingleBytes() {
        // is() is true only for a one-byte array holding that value: a second byte, a different
        // value or null gives false, and 0xaf as an int still matches the signed byte.
        assertTrue(UsbCloneProtocol.is(command(ACCEPTED), ACCEPTED));
        assertTrue(UsbCloneProtocol.is(new byte[] {(byte) 0xaf}, 0xaf));
        assertFalse(UsbCloneProtocol.is(command(ACCEPTED), DECLINED));
        assertFalse(UsbCloneProtocol.is(new byte[] {0x2f, 0}, ERROR));
        assertFalse(UsbCloneProtocol.is(null, ERROR));
    }

    @Test public void inventoryRoundTripsAndBounds() throws Exception {
        // Worked 21 bytes: type and version 2, category count 4, the id a as writeUTF 3, an int
        // count 4 and a long byte total 8.
        assertEquals(21, encodeInventory(List.of(new Category("a", 2, 10))).length);
        // A 32-character id and a byte total of −1 survive the round trip; 33 categories, a
        // 33-character id, count −1 or total −2 are refused.
        byte[] packet = encodeInventory(List.of(new Category("a", 2, 10), new Category("i".repeat(32), 0, -1)));
        Category back = decodeInventory(packet).get(1);
        assertEquals("i".repeat(32) + " 0 -1", back.id + " " + back.count + " " + back.bytes);
        protocol(() -> encodeInventory(Collections.nCopies(33, new Category("a", 0, 0))),
                () -> encodeInventory(List.of(new Category("i".repeat(33), 0, 0))),
                () -> encodeInventory(List.of(new Category("a", -1, 0))), () -> encodeInventory(List.of(new Category("a", 0, -2))),
                () -> decodeInventory(plus(packet)), () -> decodeInventory(encodeSelection(List.of("a"))),
                () -> decodeInventory(packet(INVENTORY, 1, 0)), () -> decodeInventory(packet(INVENTORY, 3, 33)),
                () -> decodeInventory(packet(INVENTORY, 3, -1)),
                () -> decodeInventory(packet(INVENTORY, 3, 1, "a", 0, -2L)));
        // A lone type byte fails with EOFException rather than USB_PROTOCOL, because reading the
        // version runs off the end.
        assertThrows(EOFException.class, () -> decodeInventory(new byte[] {INVENTORY}));
    }

    @Test public void appListRoundTripsAndBounds() throws Exception {
        // Package names up to 255 characters and labels up to 512 are accepted, and an empty label
        // is allowed. An empty package name, a −1 size, 2001 entries or an oversized packet are
        // refused.
        byte[] packet = encodeApps(List.of(new AppEntry("p".repeat(255), "l".repeat(512), 0), new AppEntry("b", "", 7)));
        AppEntry back = decodeApps(packet).get(1);
        assertEquals("b  7", back.packageName + " " + back.label + " " + back.bytes);
        protocol(() -> encodeApps(Collections.nCopies(2001, new AppEntry("a", "", 0))),
                () -> encodeApps(List.of(new AppEntry("", "l", 0))), () -> encodeApps(List.of(new AppEntry("p".repeat(256), "l", 0))),
                () -> encodeApps(List.of(new AppEntry("a", "l".repeat(513), 0))), () -> encodeApps(List.of(new AppEntry("a", "l", -1))),
                // 2000 full-size entries are about 1.5 MiB, over the packet ceiling.
                () -> encodeApps(Collections.nCopies(2000, new AppEntry("p".repeat(255), "l".repeat(512), 0))),
                () -> decodeApps(plus(packet)), () -> decodeApps(encodeAppSelection(List.of("a"))),
                () -> decodeApps(packet(0x32, 3, 2001)),
                () -> decodeApps(packet(0x32, 3, 1, "", "l", 0L)));
    }

    @Test public void appSelectionAndCategorySelection() throws Exception {
        // Duplicates are dropped while first-seen order is kept: a, b, a, c decodes as a, b, c.
        assertEquals(List.of("a", "b", "c"), new ArrayList<>(decodeAppSelection(encodeAppSelection(List.of("a", "b", "a", "c")))));
        // Worked: 0x2b type, version 3, int count 1, then writeUTF of a as length 0,1 and the
        // character.
        assertArrayEquals(new byte[] {0x2b, 3, 0, 0, 0, 1, 0, 1, 'a'}, encodeSelection(List.of("a")));
        // Category selections drop duplicates too, but accept an empty id, which app selections
        // refuse.
        assertEquals(List.of("", "b"), new ArrayList<>(decodeSelection(encodeSelection(List.of("", "b", "")))));
        protocol(() -> encodeAppSelection(Collections.nCopies(2001, "a")),
                () -> encodeAppSelection(List.of("")), () -> encodeAppSelection(List.of("p".repeat(256))),
                () -> decodeAppSelection(plus(encodeAppSelection(List.of("a")))),
                () -> decodeAppSelection(packet(0x33, 3, 1, "")),
                () -> encodeSelection(Collections.nCopies(33, "a")), () -> encodeSelection(List.of("i".repeat(33))),
                () -> decodeSelection(plus(encodeSelection(List.of("a")))), () -> decodeSelection(encodeAppSelection(List.of("a"))),
                () -> decodeSelection(packet(SELECTION, 3, 33)));
    }

    @Test public void appCatalogAndCloneSelection() throws Exception {
        // The catalog has its own APP_CATALOG_TOO_LARGE message for 3001 entries or an oversized
        // total, while a 513-character package or a −1 size gives USB_PROTOCOL. A blank package
        // name encodes but is refused on decode.
        byte[] catalog = encodeAppCatalog(List.of(new CloneAppPicker.App("com.a", "A", 5), new CloneAppPicker.App("com.b", "", 0)));
        CloneAppPicker.App app = decodeAppCatalog(catalog).get(0);
        assertEquals("com.a A 5", app.packageName + " " + app.name + " " + app.bytes);
        CloneAppPicker.App big = new CloneAppPicker.App("p".repeat(512), "n".repeat(512), 0);
        fails("APP_CATALOG_TOO_LARGE", () -> encodeAppCatalog(Collections.nCopies(3001, new CloneAppPicker.App("a", "", 0))));
        fails("APP_CATALOG_TOO_LARGE", () -> encodeAppCatalog(Collections.nCopies(3000, big)));
        protocol(() -> encodeAppCatalog(List.of(new CloneAppPicker.App("p".repeat(513), "", 0))),
                () -> encodeAppCatalog(List.of(new CloneAppPicker.App("a", "", -1))),
                () -> decodeAppCatalog(encodeAppCatalog(List.of(new CloneAppPicker.App(" ", "", 0)))),
                () -> decodeAppCatalog(plus(catalog)), () -> decodeAppCatalog(packet(CLONE_APP_CATALOG, 3, 0)),
                () -> decodeAppCatalog(packet(CLONE_APP_CATALOG, 1, 3001)));

        byte[] selection = encodeCloneSelection(List.of("a"), List.of("p"));
        // Worked 16 bytes: type and version 2, category count 4, a as writeUTF 3, package count 4,
        // p as writeUTF 3.
        assertEquals(16, selection.length);
        // Both lists drop duplicates and keep first-seen order.
        CloneSelection back = decodeCloneSelection(encodeCloneSelection(List.of("b", "a", "b"), List.of("p", "q", "p")));
        assertEquals(List.of("b", "a"), new ArrayList<>(back.categories));
        assertEquals(List.of("p", "q"), new ArrayList<>(back.packages));
        protocol(() -> encodeCloneSelection(Collections.nCopies(33, "a"), List.of()),
                () -> encodeCloneSelection(List.of(), Collections.nCopies(3001, "p")),
                () -> encodeCloneSelection(List.of("i".repeat(33)), List.of()), () -> encodeCloneSelection(List.of(), List.of(" ")),
                () -> encodeCloneSelection(List.of(), List.of("p".repeat(513))),
                () -> encodeCloneSelection(List.of(), Collections.nCopies(3000, "p".repeat(512))),
                () -> decodeCloneSelection(plus(selection)), () -> decodeCloneSelection(packet(CLONE_SELECTION, 3, 0, 0)),
                () -> decodeCloneSelection(packet(CLONE_SELECTION, 1, 0, 1, " ")));
    }

    @Test public void permissionGateAsksEachDeviceOnceAndDropsStaleCallbacks() {
        UsbPermissionGate gate = new UsbPermissionGate();
        // The first device gets REQUEST and a request id; a second device gets WAIT while it is
        // pending. Completion needs the matching device and current id, succeeds once, and leaves
        // that device ALREADY_ASKED.
        assertEquals(UsbPermissionGate.REQUEST, gate.begin("A"));
        int first = gate.requestId();
        assertEquals(UsbPermissionGate.WAIT, gate.begin("B"));
        assertFalse(gate.complete("B", first) || gate.complete("A", first + 1));
        assertTrue(gate.complete("A", first));
        assertFalse(gate.complete("A", first));
        assertEquals(UsbPermissionGate.ALREADY_ASKED, gate.begin("A"));
        // Detaching the pending device drops its late callback and lets it be asked again.
        assertEquals(UsbPermissionGate.REQUEST, gate.begin("B"));
        int second = gate.requestId();
        // Detaching the pending device drops its callback and lets it be asked again; detaching A,
        // already answered, leaves B pending.
        gate.detached("B");
        assertFalse(gate.complete("B", second));
        assertEquals(UsbPermissionGate.REQUEST, gate.begin("B"));
        gate.detached("A");
        assertTrue(gate.isPending());
        // Reset forgets every device and invalidates the pending request.
        int third = gate.requestId();
        gate.reset();
        assertEquals(UsbPermissionGate.REQUEST, gate.begin("B"));
        // After reset the old id no longer completes, the new one does, and A can be requested
        // again.
        assertFalse(gate.complete("B", third));
        assertTrue(gate.complete("B", gate.requestId()));
        assertEquals(UsbPermissionGate.REQUEST, gate.begin("A"));
    }

    @Test public void sessionHandshakeGivesBothEndsOneChannel() throws Exception {
        PipedInputStream toReceiver = new PipedInputStream(4096), toSender = new PipedInputStream(4096);
        PipedOutputStream senderOut = new PipedOutputStream(toReceiver), receiverOut = new PipedOutputStream(toSender);
        // The sending end opens on its own thread so both handshakes can proceed together over the
        // 4,096-byte pipes.
        FutureTask<byte[]> sender = new FutureTask<>(() -> {
            SecureChannel channel = UsbSession.open(toSender, senderOut, false);
            channel.write(new byte[] {1, 2, 3});
            return channel.read();
        });
        new Thread(sender).start();
        SecureChannel receiver = UsbSession.open(toReceiver, receiverOut, true);
        assertArrayEquals(new byte[] {1, 2, 3}, receiver.read());
        receiver.write(new byte[] {4});
        // The sender's read must return within five seconds.
        assertArrayEquals(new byte[] {4}, sender.get(5, TimeUnit.SECONDS));
    }

    private static void hello(String message, int magic, int version, int role, boolean receiver) {
        // A 30-byte hello with the magic int, then a version byte and a role byte, the rest zero;
        // open must fail with the given message.
        byte[] hello = ByteBuffer.allocate(30).putInt(magic).put((byte) version).put((byte) role).array();
        fails(message, () -> UsbSession.open(new ByteArrayInputStream(hello), new ByteArrayOutputStream(), receiver));
    }

    @Test public void sessionRefusesWrongMagicVersionAndRole() {
        // 0x52425533 with version 3 passes the magic and version checks. A different magic gives
        // USB_PEER, version 2 gives USB_VERSION, and the receiving end refuses roles 1 and 3 while
        // the sending end refuses 2 and 0.
        hello("USB_PEER", 0x52425534, 3, 2, true);
        hello("USB_VERSION", 0x52425533, 2, 2, true);
        hello("USB_ROLE", 0x52425533, 3, 1, true);
        hello("USB_ROLE", 0x52425533, 3, 2, false);
        hello("USB_ROLE", 0x52425533, 3, 0, false);
        hello("USB_ROLE", 0x52425533, 3, 3, true);
    }
}
