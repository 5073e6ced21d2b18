/*
 * Decides whether a failure should end a transfer for good or count as a recoverable link loss. It
 * also wraps raw streams so their I/O errors arrive in a form it recognises. Both network and usb
 * first flatten the cause chain and reject it if any link looks terminal, then search the chain
 * for a transport marker. The stream wrappers turn every IOException and every end of stream into
 * a TransportException, tagged as USB-only for the USB variants.
 */
package com.bellanix.clonephone;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

/** Classifies whether a transfer failure is a recoverable transport failure. */
public final class TransferFailure {

    /** An IOException marking a transport failure. */
    public static final class TransportException extends IOException {
        /**
         * Set only by the wrappers made through usbInput and usbOutput; network ignores such an
         * exception itself, though it still checks that exception's causes.
         */
        private final boolean usbOnly;
        /**
         * Exceptions built here are not USB-only, so both network and usb accept them.
         */
        public TransportException(String message, Throwable cause) { this(message, cause, false); }
        private TransportException(String message, Throwable cause, boolean usbOnly) {
            super(message, cause);
            this.usbOnly = usbOnly;
        }
    }

    private TransferFailure() {
    }

    private static List<Throwable> causes(Throwable error) {
        List<Throwable> out = new ArrayList<>();
        // The identity set stops the walk when a cause chain loops back on itself, so a cycle ends
        // instead of running forever; the list is ordered outermost first.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (error != null && seen.add(error)) {
            out.add(error);
            error = error.getCause();
        }
        return out;
    }

    /**
     * Any terminal link wins over transport markers, e.g. a TransportException caused by a
     * GeneralSecurityException is never treated as recoverable.
     */
    private static boolean terminal(List<Throwable> errors) {
        for (Throwable error : errors) {
            if (error instanceof GeneralSecurityException
                    || error instanceof SecurityException
                    || error instanceof CancellationException
                    || error instanceof InterruptedException) return true;
            // Most messages must match exactly; only SOURCE_CHANGED and Protocol mismatch are
            // prefix matches, so those may carry extra detail.
            String message = error.getMessage();
            if (message != null && (message.startsWith("SOURCE_CHANGED")
                    || message.startsWith("Protocol mismatch")
                    || message.equals("Size mismatch")
                    || message.equals("Incomplete file")
                    || message.equals("Invalid resume offset")
                    || message.equals("Invalid stored checkpoint")
                    || message.equals("Invalid file size")
                    || message.equals("Invalid file size or chunk")
                    || message.equals("Pairing failed")
                    || message.equals("Frame limit")
                    || message.equals("Invalid record type")
                    || message.equals("Invalid ACK")
                    || message.equals("CANCEL")
                    || message.equals("CANCELLED")
                    || message.equals("Cancelled")
                    || message.equals("USB_CANCELLED")
                    || message.equals("Interrupted")
                    || message.equals("REJECTED")
                    || message.equals("DENIED"))) return true;
        }
        return false;
    }

    /** True when the failure is a recoverable network transport failure. */
    public static boolean network(Throwable error) {
        List<Throwable> errors = causes(error);
        if (terminal(errors)) return false;
        for (Throwable current : errors) {
            if (current instanceof TransportException && !((TransportException) current).usbOnly) return true;
            // Plain socket errors and a CONNECT message also count, even without a wrapper.
            if (current instanceof SocketException || current instanceof SocketTimeoutException
                    || "CONNECT".equals(current.getMessage())) return true;
        }
        return false;
    }

    public static boolean usb(Throwable error) {
        List<Throwable> errors = causes(error);
        if (terminal(errors)) return false;
        for (Throwable current : errors) {
            // Any TransportException counts here, whether it came from a network or a USB wrapper.
            if (current instanceof TransportException || "USB_DISCONNECTED".equals(current.getMessage())) return true;
        }
        return false;
    }

    private static TransportException wire(IOException error, boolean usb) {
        // An existing TransportException passes through unchanged, so stacked wrappers keep the
        // innermost flag and message instead of nesting.
        return error instanceof TransportException ? (TransportException) error :
                new TransportException(usb ? "USB_DISCONNECTED" : "Connection lost", error, usb);
    }

    static InputStream wireInput(InputStream raw) { return input(raw, false); }
    static OutputStream wireOutput(OutputStream raw) { return output(raw, false); }

    /**
     * Public, unlike the wire variants, and marks failures as USB-only with the USB_DISCONNECTED
     * message.
     */
    public static InputStream usbInput(InputStream raw) { return input(raw, true); }
    public static OutputStream usbOutput(OutputStream raw) { return output(raw, true); }

    private static InputStream input(InputStream raw, boolean usb) {
        return new FilterInputStream(raw) {
            @Override public int read() throws IOException {
                try {
                    int value = in.read();
                    // End of stream is raised as EOFException and then wrapped, so callers never
                    // get -1 and a closed peer reads as a transport failure.
                    if (value < 0) throw new EOFException();
                    return value;
                } catch (IOException e) { throw wire(e, usb); }
            }
            @Override public int read(byte[] target, int offset, int length) throws IOException {
                try {
                    int value = in.read(target, offset, length);
                    if (value < 0) throw new EOFException();
                    return value;
                } catch (IOException e) { throw wire(e, usb); }
            }
            // Close failures are wrapped too, so a failing close is also seen as a transport loss.
            @Override public void close() throws IOException {
                try { in.close(); } catch (IOException e) { throw wire(e, usb); }
            }
        };
    }

    private static OutputStream output(OutputStream raw, boolean usb) {
        return new FilterOutputStream(raw) {
            @Override public void write(int value) throws IOException {
                try { out.write(value); } catch (IOException e) { throw wire(e, usb); }
            }
            @Override public void write(byte[] source, int offset, int length) throws IOException {
                try { out.write(source, offset, length); } catch (IOException e) { throw wire(e, usb); }
            }
            @Override public void flush() throws IOException {
                try { out.flush(); } catch (IOException e) { throw wire(e, usb); }
            }
            @Override public void close() throws IOException {
                try { out.close(); } catch (IOException e) { throw wire(e, usb); }
            }
        };
    }
}
