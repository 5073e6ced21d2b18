package com.bellanix.clonephone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/** Pure protocol validation and coding. */
final class NearbyProtocol {
    static final int PORT = 39842;

    interface Approval {
        /** Returns pairing text, or null or empty when the request is declined. */
        String approve(String name, int capabilities) throws Exception;
    }

    interface Alive {
        boolean current();
    }

    private static final int BLUETOOTH_SERVICE_FAMILY = 0x72626332; // "rbc2"

    /** Derives a deterministic per-hotspot UUID from the SSID. */
    static UUID bluetoothService(String ssid) {
        if (!validSsid(ssid)) throw new IllegalArgumentException("Invalid SSID");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(ssid.getBytes(StandardCharsets.UTF_8));
            ByteBuffer buffer = ByteBuffer.allocate(16);
            buffer.putInt(BLUETOOTH_SERVICE_FAMILY).put(digest, 0, 12).flip();
            return new UUID(buffer.getLong(), buffer.getLong());
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    static boolean isBluetoothService(UUID service) {
        return service != null && (int) (service.getMostSignificantBits() >>> 32) == BLUETOOTH_SERVICE_FAMILY;
    }

    /** Checks that the service UUID matches the one derived from the SSID. */
    static boolean validBluetoothOffer(UUID service, String ssid, String password) {
        return isBluetoothService(service) && validSsid(ssid) && validPassword(password) &&
                bluetoothService(ssid).equals(service);
    }

    static boolean serve(DataInputStream input, DataOutputStream output,
                         Approval approval, Alive alive) throws Exception {
        String version = input.readUTF();
        boolean v2 = "REBAR-NEARBY-2".equals(version);
        if (!v2 && !"REBAR-NEARBY-1".equals(version)) throw new IOException("PROTOCOL");
        String senderName = input.readUTF();
        int capabilities = v2 ? input.readInt() & 7 : 1;
        if (senderName.length() > 100 || (capabilities & 1) == 0) throw new IOException("PEER");
        if (!alive.current()) return false;
        String details = approval.approve(senderName, capabilities);
        if (!alive.current()) return false;
        if (details == null) details = "";
        if (details.length() > 700) throw new IOException("PAIR");
        output.writeUTF(details);
        output.flush();
        if (!v2 || details.isEmpty()) return false;
        if (!"READY".equals(input.readUTF()) || !alive.current()) throw new IOException("PAIR");
        output.writeUTF("CONNECT");
        output.flush();
        return true;
    }

    static String request(DataInputStream input, DataOutputStream output, String name,
                          int capabilities) throws IOException {
        output.writeUTF("REBAR-NEARBY-2");
        output.writeUTF(name == null ? "Android" : name.substring(0, Math.min(100, name.length())));
        output.writeInt(capabilities & 7);
        output.flush();
        String response = input.readUTF();
        if (response.isEmpty()) throw new IOException("DECLINED");
        if (response.length() > 700) throw new IOException("PAIR");
        return response;
    }

    /** Signals readiness and waits for the peer's go-ahead. */
    static void confirm(DataInputStream input, DataOutputStream output) throws IOException {
        output.writeUTF("READY");
        output.flush();
        if (!"CONNECT".equals(input.readUTF())) throw new IOException("PAIR");
    }

    static boolean hotspotName(String name) {
        return name != null && (name.startsWith("DIRECT-rb-REBARIT-") ||
                name.matches("DIRECT-rb-[0-9a-fA-F]{6}") ||
                name.startsWith("AndroidShare_") || name.startsWith("AndroidShare"));
    }
    static boolean validPassword(String value) {
        if (value == null || value.length() < 8 || value.length() > 63) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 32 || c > 126) return false;
        }
        return true;
    }
    static boolean validSsid(String value) {
        return value != null && !value.isEmpty() && value.getBytes(StandardCharsets.UTF_8).length <= 32 &&
                value.indexOf('\u0000') < 0;
    }
}
