package com.bellanix.clonephone;

import android.content.Intent;

import java.util.List;

/** SKELETON: the Wi-Fi issue fills this. */
final class NearbyClone {
    interface Host {
        String approve(String name, int capabilities) throws Exception;
    }
    NearbyClone(MainActivity activity) {}
    void receive() {}
    void send(List<MainActivity.Item> items) {}
    void manualHotspot() {}
    boolean activityResult(int request, int result, Intent data) { return false; }
    void close() {}
}
