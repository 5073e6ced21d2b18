package com.bellanix.clonephone;

import java.io.IOException;

/** SKELETON: the Wi-Fi issue fills this. */
final class Pairing {
    final String ssid, password, host, secret;
    final int port;
    Pairing(String ssid, String password, String host, int port, String secret) {
        this.ssid = ssid; this.password = password; this.host = host; this.port = port; this.secret = secret;
    }
    static Pairing parse(String text) throws IOException { throw new IOException("TODO"); }
}
