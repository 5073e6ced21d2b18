/*
 * Stands in for the Wi-Fi radio on the old phone: Robolectric never answers
 * ConnectivityManager.requestNetwork, so this hands the pending NetworkCallbacks a Network, as
 * the radio does once the phone has joined the new phone's group. A cut > 0 makes that network's
 * link drop once, after the sender has written that many bytes (a lost connection).
 */
package com.bellanix.clonephone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.SocketFactory;

import org.robolectric.shadows.ShadowNetwork;

final class HotspotJoin {
    private HotspotJoin() {}

    static Network join(Activity sender, long cut) {
        ConnectivityManager connectivity = sender.getSystemService(ConnectivityManager.class);
        Network network = ShadowNetwork.newInstance(4242);
        if (cut > 0) shadowOf(network).setSocketFactory(new Cutting(cut));
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(network);
        }
        return network;
    }

    /** Plain sockets whose output, across all of them, fails once after the budget of bytes. */
    private static final class Cutting extends SocketFactory {
        private final AtomicLong left;

        Cutting(long budget) { left = new AtomicLong(budget); }

        @Override public Socket createSocket() {
            return new Socket() {
                @Override public OutputStream getOutputStream() throws IOException {
                    Socket socket = this;
                    return new FilterOutputStream(super.getOutputStream()) {
                        @Override public void write(byte[] source, int offset, int length) throws IOException {
                            long before = left.getAndAdd(-length);
                            if (before > 0 && before <= length) {
                                out.write(source, offset, (int) before);
                                out.flush();
                                socket.close();
                                throw new SocketException("Connection reset");
                            }
                            out.write(source, offset, length);
                        }

                        @Override public void write(int value) throws IOException {
                            write(new byte[]{(byte) value}, 0, 1);
                        }
                    };
                }
            };
        }

        @Override public Socket createSocket(String host, int port) throws IOException { return new Socket(host, port); }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return new Socket(host, port, local, localPort);
        }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException { return new Socket(host, port); }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
            return new Socket(host, port, local, localPort);
        }
    }
}
