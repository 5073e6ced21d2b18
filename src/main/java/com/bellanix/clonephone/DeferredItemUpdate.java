/*
 * Captures one item's transfer figures when constructed and, when run, hands them unchanged to
 * MainActivity.showItemUpdate. Every field is final, so the task always delivers the
 * values held at construction, however late it runs.
 */
package com.bellanix.clonephone;

final class DeferredItemUpdate implements Runnable {
    private final MainActivity activity;
    private final int bucket;
    private final int ok;
    private final int protocolError;
    private final int unsupported;
    private final MainActivity.Item item;
    private final double ratio;
    private final long filesPerSecond;
    private final long bytes;
    private final long bytesPerSecond;
    private final String currentFile;
    private final int active;

    DeferredItemUpdate(
            MainActivity activity, int bucket, int ok, int protocolError, int unsupported, MainActivity.Item item,
            double ratio, long filesPerSecond, long bytes, long bytesPerSecond, String currentFile, int active
    ) {
        this.activity = activity;
        this.bucket = bucket;
        this.ok = ok;
        this.protocolError = protocolError;
        this.unsupported = unsupported;
        this.item = item;
        this.ratio = ratio;
        this.filesPerSecond = filesPerSecond;
        this.bytes = bytes;
        this.bytesPerSecond = bytesPerSecond;
        this.currentFile = currentFile;
        this.active = active;
    }

    @Override
    public void run() {
        // Arguments keep the constructor's order. Several neighbours share a type, such as the int
        // counts or bytes and bytesPerSecond, so swapping two of them would still compile but
        // would deliver wrong values.
        activity.showItemUpdate(
                bucket, ok, protocolError, unsupported, item, ratio, filesPerSecond, bytes, bytesPerSecond,
                currentFile, active
        );
    }
}
