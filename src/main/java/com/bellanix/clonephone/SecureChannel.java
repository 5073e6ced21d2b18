package com.bellanix.clonephone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** SKELETON: the transfer core fills this. */
public final class SecureChannel {
    SecureChannel(InputStream input, OutputStream output, byte[] context, boolean receiver) {}
    byte[] read() throws IOException { throw new IOException("TODO"); }
    void write(byte[] frame) throws IOException { throw new IOException("TODO"); }
}
