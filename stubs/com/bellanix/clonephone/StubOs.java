/*
 * Stands in for android.system.Os, whose calls are no-ops under Robolectric: fstat, lseek, write,
 * ftruncate, fsync and fstatvfs act for real on the descriptor (a ParcelFileDescriptor that
 * Robolectric opened on a real file), through java.nio channels on it. fstatvfs reports the host
 * disk that holds java.io.tmpdir, unless a test sets available (bytes; a test that sets it sets it
 * back to -1).
 * Register it with @Config(shadows = StubOs.class).
 */
package com.bellanix.clonephone;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.system.StructStatVfs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class StubOs {
    /** Free bytes fstatvfs reports when not negative. */
    public static volatile long available = -1;

    private static FileChannel reader(FileDescriptor fd) { return new FileInputStream(fd).getChannel(); }
    private static FileChannel writer(FileDescriptor fd) { return new FileOutputStream(fd).getChannel(); }

    private static ErrnoException errno(String call, IOException e) {
        return new ErrnoException(call, OsConstants.EIO, e);
    }

    @Implementation
    protected static StructStat fstat(FileDescriptor fd) throws ErrnoException {
        try {
            long size = reader(fd).size();
            return new StructStat(0, 0, OsConstants.S_IFREG | 0600, 1, 0, 0, 0, size, 0, 0, 0, 4096, (size + 511) / 512);
        } catch (IOException e) { throw errno("fstat", e); }
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        try {
            FileChannel channel = reader(fd);
            long base = whence == OsConstants.SEEK_SET ? 0 : whence == OsConstants.SEEK_CUR ? channel.position() : channel.size();
            channel.position(base + offset);
            return channel.position();
        } catch (IOException e) { throw errno("lseek", e); }
    }

    @Implementation
    protected static int write(FileDescriptor fd, byte[] bytes, int offset, int count) throws ErrnoException {
        try { return writer(fd).write(ByteBuffer.wrap(bytes, offset, count)); }
        catch (IOException e) { throw errno("write", e); }
    }

    @Implementation
    protected static void ftruncate(FileDescriptor fd, long size) throws ErrnoException {
        try {
            FileChannel channel = writer(fd);
            long position = channel.position();
            // FileChannel only shrinks; growing writes a last zero byte, as ftruncate extends.
            if (size > channel.size()) channel.write(ByteBuffer.allocate(1), size - 1);
            else channel.truncate(size);
            channel.position(position);
        } catch (IOException e) { throw errno("ftruncate", e); }
    }

    @Implementation
    protected static void fsync(FileDescriptor fd) throws ErrnoException {
        try { reader(fd).force(true); } catch (IOException e) { throw errno("fsync", e); }
    }

    @Implementation
    protected static StructStatVfs fstatvfs(FileDescriptor fd) throws ErrnoException {
        try {
            FileStore store = Files.getFileStore(Path.of(System.getProperty("java.io.tmpdir")));
            long block = available >= 0 ? 1 : store.getBlockSize();
            long free = available >= 0 ? available : store.getUsableSpace() / block;
            return new StructStatVfs(block, block, store.getTotalSpace() / block, free, free, 0, 0, 0, 0, 0, 255);
        } catch (IOException e) { throw errno("fstatvfs", e); }
    }
}
