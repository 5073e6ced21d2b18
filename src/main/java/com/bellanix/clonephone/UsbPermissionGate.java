/*
 * Allows one outstanding USB permission request and asks each device identity at most once until
 * that device detaches or the gate resets. Each request gets a sequence number that complete must
 * match. Detaching the pending device or resetting bumps that number, so late callbacks fail.
 */
package com.bellanix.clonephone;

import java.util.HashSet;
import java.util.Set;

/**
 * Pure state machine for Android USB permission. It makes one request per
 * exact device identity and ignores stale or duplicate callbacks.
 */
final class UsbPermissionGate {
    static final int REQUEST = 1;
    static final int WAIT = 0;
    static final int ALREADY_ASKED = -1;

    private final Set<String> attempted = new HashSet<>();
    private String pending;
    private int sequence;

    int begin(String deviceId) {
        if (pending != null) return WAIT;
        // The device stays recorded after completion, so it cannot be asked again until detached
        // or reset is called.
        if (!attempted.add(deviceId)) return ALREADY_ASKED;
        pending = deviceId;
        sequence++;
        return REQUEST;
    }

    int requestId() { return sequence; }
    boolean isPending() { return pending != null; }

    boolean complete(String deviceId, int requestId) {
        if (pending == null || !pending.equals(deviceId) || requestId != sequence) {
            return false;   // stale, duplicate, or a different device's callback
        }
        pending = null;
        return true;
    }

    void detached(String deviceId) {
        attempted.remove(deviceId);
        if (deviceId.equals(pending)) {
            pending = null;
            sequence++;
        }
    }

    void reset() {
        pending = null;
        attempted.clear();
        sequence++;
    }
}
