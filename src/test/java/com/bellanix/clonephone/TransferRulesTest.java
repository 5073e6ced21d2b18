/*
 * Checks the rules TransferFailure uses to decide whether a failure may resume over the network or
 * over USB, plus its stream wrappers and TransferSpace's free-space arithmetic. network and usb
 * walk an exception's cause chain looking for transport markers such as a SocketException, the
 * CONNECT or USB_DISCONNECTED messages or a TransferFailure.TransportException. Any terminal link
 * (a security, cancellation or interruption exception, or a REJECTED, SOURCE_CHANGED, protocol or
 * exact size-mismatch message) overrides them. The wrappers turn stream failures into exceptions
 * those rules recognise.
 */
package com.bellanix.clonephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.concurrent.CancellationException;

/* Rules of TransferFailure (what may resume) and TransferSpace (space still needed). */
public class TransferRulesTest {
    /**
     * Builds the same TransportException the wire wrappers throw, with an optional cause, so tests
     * can nest terminal links inside it or wrap it in others.
     */
    private static IOException transport(Throwable cause) {
        return new TransferFailure.TransportException("Connection lost", cause);
    }

    @Test public void terminalLinksWinOverTransportMarkers() {
        assertTrue(TransferFailure.network(new SocketException("reset")));
        assertTrue(TransferFailure.network(new IOException("CONNECT")));
        // Wrapped in a RuntimeException the transport error still counts, because network looks
        // through the cause chain and not just the outer exception.
        assertTrue(TransferFailure.network(new RuntimeException(transport(null))));
        assertFalse(TransferFailure.network(new IOException("other")));
        // A bare SocketException is a network marker only; usb does not accept it, while a
        // TransportException satisfies both.
        assertFalse(TransferFailure.usb(new SocketException("reset")));
        assertTrue(TransferFailure.usb(new IOException("USB_DISCONNECTED")));
        assertTrue(TransferFailure.usb(transport(null)));
        // Any terminal link anywhere in the chain, outer or inner, ends the transfer.
        assertFalse(TransferFailure.network(transport(new GeneralSecurityException())));
        // Here the terminal message is on the outer exception and the transport error is its
        // cause; the terminal link still wins.
        assertFalse(TransferFailure.usb(new IOException("REJECTED", transport(null))));
        assertFalse(TransferFailure.network(transport(new SecurityException())));
        assertFalse(TransferFailure.usb(transport(new CancellationException())));
        assertFalse(TransferFailure.network(transport(new InterruptedException())));
        // Prefix matches for SOURCE_CHANGED / Protocol mismatch, exact matches for the rest.
        assertFalse(TransferFailure.network(transport(new IOException("SOURCE_CHANGED photo.jpg"))));
        assertFalse(TransferFailure.usb(transport(new IOException("Protocol mismatch 3"))));
        assertFalse(TransferFailure.network(transport(new IOException("Size mismatch"))));
        // A message that only starts with Size mismatch is not the exact terminal text, so the
        // transport marker decides and the failure may resume.
        assertTrue(TransferFailure.network(transport(new IOException("Size mismatch at 4"))));
        // A cause chain that loops back ends the walk.
        IOException a = new IOException("a");
        SocketException b = new SocketException("b");
        a.initCause(b);
        b.initCause(a);
        // The cycle a→b→a still reaches the SocketException b and returns true instead of looping
        // forever.
        assertTrue(TransferFailure.network(a));
        // Neither link carries a USB marker, so usb is false for the same cycle.
        assertFalse(TransferFailure.usb(a));
    }

    @Test public void wrappersTurnStreamFailuresIntoTaggedTransportErrors() {
        InputStream empty = new ByteArrayInputStream(new byte[0]);
        // Reading past the end of an empty source becomes a TransportException from wireInput,
        // which both classifiers accept.
        IOException eof = assertThrows(TransferFailure.TransportException.class, () -> TransferFailure.wireInput(empty).read());
        assertTrue(TransferFailure.network(eof) && TransferFailure.usb(eof));
        // The array form of read is wrapped the same way.
        assertThrows(TransferFailure.TransportException.class,
                () -> TransferFailure.wireInput(new ByteArrayInputStream(new byte[0])).read(new byte[4]));
        // USB wrappers tag their failures: usb accepts them, network only through a socket cause.
        InputStream broken = new InputStream() {
            @Override public int read() throws IOException { throw new IOException("pipe"); }
            @Override public void close() throws IOException { throw new IOException("close"); }
        };
        // usbInput replaces the underlying failure with a new IOException carrying
        // USB_DISCONNECTED; its plain pipe cause is no socket exception, so network rejects it.
        IOException usb = assertThrows(IOException.class, () -> TransferFailure.usbInput(broken).read());
        assertEquals("USB_DISCONNECTED", usb.getMessage());
        assertTrue(TransferFailure.usb(usb));
        assertFalse(TransferFailure.network(usb));
        // A failing close is tagged the same way as a failing read.
        assertTrue(TransferFailure.usb(assertThrows(IOException.class, () -> TransferFailure.usbInput(broken).close())));
        OutputStream reset = new OutputStream() {
            @Override public void write(int b) throws IOException { throw new SocketException("reset"); }
            @Override public void flush() throws IOException { throw new IOException("flush"); }
        };
        // The SocketException thrown by the inner write stays reachable in the chain, so network
        // accepts the USB-tagged failure.
        IOException written = assertThrows(IOException.class, () -> TransferFailure.usbOutput(reset).write(new byte[2]));
        assertTrue(TransferFailure.network(written));
        // Through wireOutput even a plain IOException from flush counts as a network failure.
        assertTrue(TransferFailure.network(assertThrows(IOException.class, () -> TransferFailure.wireOutput(reset).flush())));
        // Stacked wrappers keep the innermost exception and its flag.
        IOException stacked = assertThrows(IOException.class,
                () -> TransferFailure.usbInput(TransferFailure.wireInput(new ByteArrayInputStream(new byte[0]))).read());
        // The outer USB wrapper kept the inner TransportException's message instead of
        // substituting USB_DISCONNECTED.
        assertEquals("Connection lost", stacked.getMessage());
        assertTrue(TransferFailure.network(stacked));
    }

    @Test public void remainingSpaceClampsSkipsAndSaturates() {
        // Worked per entry, totals minus held: 100 minus a negative held counts as 100, held above
        // total gives 0, 100−40 gives 60, a zero total gives 0 and the skipped 50 gives 0, so the
        // sum is 160.
        assertEquals(100 + 0 + 60 + 0 + 0, TransferSpace.remaining(
                new long[] {100, 100, 100, 0, 50}, new long[] {-5, 150, 40, 0, 0},
                new boolean[] {false, false, false, false, true}));
        // Long.MAX_VALUE plus 2 saturates at Long.MAX_VALUE instead of wrapping negative.
        assertEquals(Long.MAX_VALUE, TransferSpace.remaining(
                new long[] {Long.MAX_VALUE, 2}, new long[] {0, 0}, new boolean[2]));
        // Arrays of different lengths, or a null skip array, are refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> TransferSpace.remaining(new long[1], new long[2], new boolean[1]));
        assertThrows(IllegalArgumentException.class,
                () -> TransferSpace.remaining(new long[1], new long[1], null));
        // The first argument is the space needed and the second the space available: equal values
        // fit, one byte more does not, an available value of −1 accepts even Long.MAX_VALUE, and a
        // negative need is refused.
        assertTrue(TransferSpace.fits(100, 100));
        assertFalse(TransferSpace.fits(101, 100));
        assertTrue(TransferSpace.fits(Long.MAX_VALUE, -1));
        assertThrows(IllegalArgumentException.class, () -> TransferSpace.fits(-1, 100));
    }
}
