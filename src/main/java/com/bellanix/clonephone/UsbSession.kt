/*
 * Runs the USB handshake and returns a SecureChannel over the same streams. Each side sends a
 * 30-byte hello: a 4-byte magic, a version byte, its role and a fresh 24-byte random nonce. It
 * then reads and checks the peer's hello, and both sides hash the two nonces plus a fixed label
 * into one SHA-256 context.
 */
package com.bellanix.clonephone

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom

object UsbSession {
    private const val MAGIC = 0x52425533
    private const val VERSION = 3
    private const val CONTROLLER = 1
    private const val SOURCE = 2

    /**
     * Writes its own hello before reading, so neither end waits for the other to speak first.
     */
    @JvmStatic
    fun open(input: InputStream, output: OutputStream, receiver: Boolean): SecureChannel {
        val nonce = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val role = if (receiver) CONTROLLER else SOURCE
        DataOutputStream(output).apply {
            writeInt(MAGIC)
            writeByte(VERSION)
            writeByte(role)
            write(nonce)
        }.flush()
        val source = DataInputStream(input)
        if (source.readInt() != MAGIC) throw IOException("USB_PEER")
        val version = source.readUnsignedByte()
        val peerRole = source.readUnsignedByte()
        // The full peer hello is read before the version is judged, so a mismatch is only reported
        // after all 30 bytes arrive.
        val peerNonce = ByteArray(24).also(source::readFully)
        if (version != VERSION) throw IOException("USB_VERSION")
        // The peer role must be 1 or 2 and differ from ours, so two receivers or two sources are
        // refused.
        if (peerRole < CONTROLLER || peerRole > SOURCE || peerRole == role) throw IOException("USB_ROLE")
        val context = MessageDigest.getInstance("SHA-256").apply {
            // The receiver's nonce is always hashed first, so both ends feed the digest in the
            // same order and get the same context.
            if (receiver) {
                update(nonce)
                update(peerNonce)
            } else {
                update(peerNonce)
                update(nonce)
            }
            update("rebaritclone-usb-v3".toByteArray(Charsets.UTF_8))
        }.digest()
        return SecureChannel(input, output, context, receiver)
    }
}
