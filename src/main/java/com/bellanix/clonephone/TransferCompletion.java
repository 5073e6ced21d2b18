/*
 * Finishes a transfer with a two-frame handshake over a SecureChannel: the receiver writes the
 * single byte 3 and waits for 4, and the sender reads the 3 and answers 4. Exceptions that
 * TransferFailure classifies as transport failures for the chosen link are swallowed, and all
 * others propagate.
 */
package com.bellanix.clonephone;

import java.io.IOException;

/**
 * Exchanges the final completion receipt; transport failures during the
 * exchange are tolerated.
 */
public final class TransferCompletion {

    private TransferCompletion() {
    }

    private static void expect(SecureChannel channel, int tag) throws Exception {
        byte[] frame = channel.read();
        // Anything other than exactly one byte equal to the tag, including an empty frame, is
        // rejected.
        if (frame.length != 1 || frame[0] != tag) {
            throw new IOException("Invalid completion receipt");
        }
    }

    private static boolean transport(Exception e, boolean usb) {
        return usb ? TransferFailure.usb(e) : TransferFailure.network(e);
    }

    /** Waits for the receiver's completion frame (3) and acknowledges it (4). */
    public static void sender(SecureChannel channel, boolean usb) throws Exception {
        try {
            expect(channel, 3);
            channel.write(new byte[]{4});
        } catch (Exception e) {
            if (!transport(e, usb)) throw e;
        }
    }

    /** Sends the completion frame (3) and waits for the sender's acknowledgement (4). */
    public static void receiver(SecureChannel channel, boolean usb) throws Exception {
        try {
            channel.write(new byte[]{3});
            expect(channel, 4);
        } catch (Exception e) {
            if (!transport(e, usb)) throw e;
        }
    }
}
