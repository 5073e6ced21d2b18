/*
 * Encrypted frames over a pair of streams. Each frame is a 4-byte length and then AES-GCM
 * ciphertext with its tag; the length is authenticated too. Each direction has its own key,
 * derived with HMAC-SHA256 from the shared context and the writing side, and its own counter as
 * the nonce, so a frame that is altered, dropped, replayed or reordered fails to open.
 */
package com.bellanix.clonephone;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureChannel {
    /** The largest plaintext a frame may carry. */
    static final int LIMIT = 1 << 20;
    private static final int TAG = 16;

    private final DataInputStream input;
    private final OutputStream output;
    private final SecretKeySpec readKey, writeKey;
    private final Cipher reader, writer;
    private long readCounter, writeCounter;

    public SecureChannel(InputStream input, OutputStream output, byte[] context, boolean receiver) {
        this.input = new DataInputStream(input);
        this.output = output;
        try {
            SecretKeySpec receiverKey = key(context, "receiver"), senderKey = key(context, "sender");
            writeKey = receiver ? receiverKey : senderKey;
            readKey = receiver ? senderKey : receiverKey;
            reader = Cipher.getInstance("AES/GCM/NoPadding");
            writer = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec key(byte[] context, String side) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(context, "HmacSHA256"));
        return new SecretKeySpec(mac.doFinal(("rebaritclone-channel-" + side).getBytes(StandardCharsets.UTF_8)), "AES");
    }

    private static byte[] nonce(long counter) {
        return ByteBuffer.allocate(12).putLong(4, counter).array();
    }

    public byte[] read() throws IOException {
        synchronized (input) {
            return open();
        }
    }

    private byte[] open() throws IOException {
        int length = input.readInt();
        if (length < TAG || length > LIMIT + TAG) throw new IOException("Frame limit");
        byte[] sealed = new byte[length];
        input.readFully(sealed);
        try {
            reader.init(Cipher.DECRYPT_MODE, readKey, new GCMParameterSpec(TAG * 8, nonce(readCounter++)));
            reader.updateAAD(ByteBuffer.allocate(4).putInt(length).array());
            return reader.doFinal(sealed);
        } catch (GeneralSecurityException e) {
            throw new IOException("Frame authentication failed", e);
        }
    }

    public void write(byte[] frame) throws IOException {
        synchronized (output) {
            seal(frame);
        }
    }

    private void seal(byte[] frame) throws IOException {
        if (frame.length > LIMIT) throw new IOException("Frame limit");
        ByteBuffer out = ByteBuffer.allocate(4 + frame.length + TAG).putInt(frame.length + TAG);
        try {
            writer.init(Cipher.ENCRYPT_MODE, writeKey, new GCMParameterSpec(TAG * 8, nonce(writeCounter++)));
            writer.updateAAD(out.array(), 0, 4);
            writer.doFinal(ByteBuffer.wrap(frame), out);
        } catch (GeneralSecurityException e) {
            throw new IOException("Frame encryption failed", e);
        }
        output.write(out.array());
        output.flush();
    }
}
