/*
 * The pairing text that the new phone shows as its QR code and as its pairing code: one line
 * carrying the hotspot name and password, the address and port to connect to, and the one-time
 * secret that the Wi-Fi handshake hashes into its context. parse reads it back and refuses
 * anything else.
 */
package com.bellanix.clonephone;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

final class Pairing {
    private static final String PREFIX = "rebaritclone:wifi:1?";
    private static final String[] KEYS = {"s=", "p=", "h=", "o=", "k="};

    final String ssid, password, host, secret;
    final int port;

    Pairing(String ssid, String password, String host, int port, String secret) {
        this.ssid = ssid; this.password = password; this.host = host; this.port = port; this.secret = secret;
    }

    /** The text for the QR code and the pairing code. */
    String text() {
        return PREFIX + KEYS[0] + encode(ssid) + "&" + KEYS[1] + encode(password) + "&" + KEYS[2] + encode(host)
                + "&" + KEYS[3] + port + "&" + KEYS[4] + secret;
    }

    static Pairing parse(String text) throws IOException {
        if (text == null || text.length() > 700 || !text.startsWith(PREFIX)) throw new IOException("PAIR");
        String[] fields = text.substring(PREFIX.length()).split("&", -1);
        if (fields.length != KEYS.length) throw new IOException("PAIR");
        String[] values = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            if (!fields[i].startsWith(KEYS[i])) throw new IOException("PAIR");
            try {
                values[i] = URLDecoder.decode(fields[i].substring(2), "UTF-8");
            } catch (IllegalArgumentException e) {
                throw new IOException("PAIR", e);
            }
        }
        if (!NearbyProtocol.validSsid(values[0]) || !NearbyProtocol.validPassword(values[1])
                || !address(values[2]) || !values[3].matches("[0-9]{1,5}") || !values[4].matches("[0-9a-f]{32}")) {
            throw new IOException("PAIR");
        }
        int port = Integer.parseInt(values[3]);
        if (port < 1 || port > 65535) throw new IOException("PAIR");
        return new Pairing(values[0], values[1], values[2], port, values[4]);
    }

    /** An IPv4 or IPv6 literal, so connecting never looks a name up. */
    private static boolean address(String host) {
        if (host.matches("([0-9]{1,3}\\.){3}[0-9]{1,3}")) {
            for (String part : host.split("\\.")) if (Integer.parseInt(part) > 255) return false;
            return true;
        }
        return host.indexOf(':') >= 0 && host.matches("[0-9a-fA-F:.]{2,45}");
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
