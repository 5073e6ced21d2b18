package com.bellanix.clonephone;

/** SKELETON: the Wi-Fi issue fills this. */
final class NearbyClone {
    interface Host {
        String approve(String name, int capabilities) throws Exception;
    }
    void manualHotspot() {}
}
