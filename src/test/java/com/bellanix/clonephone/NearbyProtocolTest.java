package com.bellanix.clonephone;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

public class NearbyProtocolTest {
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final List<String> asked = new ArrayList<>();

    /** Runs serve against a peer that has already said everything (UTF strings and ints). */
    private boolean serve(String details, NearbyProtocol.Alive alive, Object... peer) throws Exception {
        return NearbyProtocol.serve(input(peer), new DataOutputStream(sent),
                (name, capabilities) -> { asked.add(name + "/" + capabilities); return details; }, alive);
    }

    private static DataInputStream input(Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object value : values) if (value instanceof String text) out.writeUTF(text); else out.writeInt((Integer) value);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private List<String> replies() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
        List<String> replies = new ArrayList<>();
        while (in.available() > 0) replies.add(in.readUTF());
        return replies;
    }

    private static void fails(String message, ThrowingRunnable run) {
        assertEquals(message, assertThrows(IOException.class, run).getMessage());
    }

    @Test public void v2ExchangeOverPipesHandsOverPairingAndConnects() throws Exception {
        PipedInputStream toServer = new PipedInputStream(4096), toClient = new PipedInputStream(4096);
        DataOutputStream clientOut = new DataOutputStream(new PipedOutputStream(toServer));
        DataOutputStream serverOut = new DataOutputStream(new PipedOutputStream(toClient));
        FutureTask<Boolean> server = new FutureTask<>(() -> NearbyProtocol.serve(new DataInputStream(toServer), serverOut,
                (name, capabilities) -> { asked.add(name + "/" + capabilities); return "PAIRING"; }, () -> true));
        new Thread(server).start();
        DataInputStream clientIn = new DataInputStream(toClient);
        assertEquals("PAIRING", NearbyProtocol.request(clientIn, clientOut, "n".repeat(150), 0x0d));
        NearbyProtocol.confirm(clientIn, clientOut);
        assertTrue(server.get(5, TimeUnit.SECONDS));
        // The name is cut to 100 chars and the capabilities to their three bits.
        assertEquals(List.of("n".repeat(100) + "/5"), asked);
    }

    @Test public void v1AndDeclinedRequestsEndWithoutConnect() throws Exception {
        // v1 has no capabilities field (taken as 1) and no READY step; a null answer declines.
        assertFalse(serve("PAIRING", () -> true, "REBAR-NEARBY-1", "Old"));
        assertFalse(serve(null, () -> true, "REBAR-NEARBY-2", "Old", 3));
        assertEquals(List.of("PAIRING", ""), replies());
        assertEquals(List.of("Old/1", "Old/3"), asked);
        sent.reset();
        fails("DECLINED", () -> NearbyProtocol.request(input(""), new DataOutputStream(sent), null, 1));
        DataInputStream request = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
        assertEquals("REBAR-NEARBY-2 Android", request.readUTF() + " " + request.readUTF());
    }

    @Test public void peerProtocolAndLengthLimits() throws Exception {
        fails("PROTOCOL", () -> serve("P", () -> true, "REBAR-NEARBY-3", "Old", 1));
        fails("PEER", () -> serve("P", () -> true, "REBAR-NEARBY-1", "n".repeat(101)));
        fails("PEER", () -> serve("P", () -> true, "REBAR-NEARBY-2", "Old", 6));
        fails("PAIR", () -> serve("p".repeat(701), () -> true, "REBAR-NEARBY-2", "Old", 1));
        fails("PAIR", () -> serve("P", () -> true, "REBAR-NEARBY-2", "Old", 1, "WAIT"));
        fails("PAIR", () -> NearbyProtocol.request(input("p".repeat(701)), new DataOutputStream(sent), "a", 1));
        fails("PAIR", () -> NearbyProtocol.confirm(input("NO"), new DataOutputStream(sent)));
        sent.reset();
        assertTrue(serve("p".repeat(700), () -> true, "REBAR-NEARBY-2", "n".repeat(100), 1, "READY"));
        assertEquals(List.of("p".repeat(700), "CONNECT"), replies());
        assertEquals(700, NearbyProtocol.request(input("p".repeat(700)), new DataOutputStream(sent), "a", 1).length());
    }

    @Test public void aliveAbortsBeforeAndAfterApprovalAndBeforeConnect() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        assertFalse(serve("P", () -> false, "REBAR-NEARBY-2", "Old", 1));
        assertEquals(List.of(), asked);
        assertFalse(serve("P", () -> calls.incrementAndGet() < 2, "REBAR-NEARBY-2", "Old", 1));
        assertEquals(1, asked.size());
        assertEquals(0, sent.size());
        calls.set(0);
        fails("PAIR", () -> serve("P", () -> calls.incrementAndGet() < 3, "REBAR-NEARBY-2", "Old", 1, "READY"));
        assertEquals(List.of("P"), replies());
    }

    @Test public void hotspotCredentialAndBluetoothServiceRules() {
        for (String name : new String[] {"DIRECT-rb-a1B2c3", "DIRECT-rb-REBARIT-x", "AndroidShare_1234"}) {
            assertTrue(name, NearbyProtocol.hotspotName(name));
        }
        for (String name : new String[] {null, "DIRECT-rb-12345", "DIRECT-rb-1234567", "DIRECT-rb-12345g", "DIRECT-xy-abcdef"}) {
            assertFalse(name, NearbyProtocol.hotspotName(name));
        }
        assertTrue(NearbyProtocol.validPassword(" ~".repeat(31) + "a"));
        for (String bad : new String[] {null, "1234567", "p".repeat(64), "pass\tword", "passwörd"}) {
            assertFalse(bad, NearbyProtocol.validPassword(bad));
        }
        // The SSID bound is 32 UTF-8 bytes, not chars.
        assertTrue(NearbyProtocol.validSsid("é".repeat(16)));
        for (String bad : new String[] {null, "", "é".repeat(17), "a\u0000b"}) assertFalse(bad, NearbyProtocol.validSsid(bad));

        UUID service = NearbyProtocol.bluetoothService("DIRECT-rb-a1b2c3");
        assertTrue(NearbyProtocol.isBluetoothService(service));
        assertFalse(NearbyProtocol.isBluetoothService(UUID.nameUUIDFromBytes(new byte[] {1})));
        assertFalse(NearbyProtocol.isBluetoothService(null));
        assertTrue(NearbyProtocol.validBluetoothOffer(service, "DIRECT-rb-a1b2c3", "12345678"));
        assertFalse(NearbyProtocol.validBluetoothOffer(service, "DIRECT-rb-a1b2c4", "12345678"));
        assertFalse(NearbyProtocol.validBluetoothOffer(service, "DIRECT-rb-a1b2c3", "short"));
        assertFalse(NearbyProtocol.validBluetoothOffer(service, "", "12345678"));
        assertThrows(IllegalArgumentException.class, () -> NearbyProtocol.bluetoothService(""));
    }
}
