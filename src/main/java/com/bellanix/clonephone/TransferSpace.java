/*
 * Sums the bytes still expected across files, treating completed or non-positive-size entries as
 * needing nothing, and compares that need against free space.
 */
package com.bellanix.clonephone;

/** Computes the storage still required by a transfer. */
public final class TransferSpace {
    private TransferSpace() {}

    public static long remaining(long[] sizes, long[] received, boolean[] complete) {
        if (sizes == null || received == null || complete == null
                || sizes.length != received.length || sizes.length != complete.length)
            throw new IllegalArgumentException("Mismatched transfer sizes");
        long total = 0;
        for (int i = 0; i < sizes.length; i++) {
            long remaining = remaining(sizes[i], received[i], complete[i]);
            // Saturates at Long.MAX_VALUE instead of wrapping to a negative total when the sum
            // would overflow.
            if (remaining > Long.MAX_VALUE - total) return Long.MAX_VALUE;
            total += remaining;
        }
        return total;
    }

    public static long remaining(long declaredSize, long receivedBytes, boolean complete) {
        if (complete || declaredSize <= 0) return 0;
        // Received is clamped into 0..declaredSize, e.g. size 100 with 150 received needs 0, and
        // with -5 received needs 100.
        long received = Math.min(declaredSize, Math.max(0, receivedBytes));
        return declaredSize - received;
    }

    /** A negative available size counts as unknown and always fits. */
    public static boolean fits(long requiredBytes, long availableBytes) {
        if (requiredBytes < 0) throw new IllegalArgumentException("Invalid required space");
        return availableBytes < 0 || requiredBytes <= availableBytes;
    }
}
