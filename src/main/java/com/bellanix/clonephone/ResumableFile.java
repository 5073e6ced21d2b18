package com.bellanix.clonephone;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/** SKELETON: the transfer core fills this. */
final class ResumableFile {
    interface Storage {
        String identity();
        long length() throws IOException;
        InputStream openRead() throws IOException;
        RandomAccess openWrite() throws IOException;
        void discard() throws IOException;
    }

    interface RandomAccess extends Closeable {
        void seek(long offset) throws IOException;
        void write(byte[] bytes, int offset, int count) throws IOException;
        void truncate(long size) throws IOException;
        void sync() throws IOException;
    }
}
