package com.bellanix.clonephone;

import java.util.List;

/** SKELETON: the transfer core fills this. */
final class Transfer {
    interface Approval {
        boolean approve(List<MainActivity.Item> items, boolean resume) throws Exception;
    }
    static int send(MainActivity activity, SecureChannel channel, List<MainActivity.Item> items, boolean usb) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }
    static List<MainActivity.Item> receive(MainActivity activity, SecureChannel channel, Approval approval, boolean usb) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }
}
