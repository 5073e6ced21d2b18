/*
 * Keeps a resumable transfer's destination behind a content URI and opens a fresh descriptor for
 * each operation. Every open goes through one private routine that admits only regular, seekable
 * files. Length comes from fstat, reads restart at byte zero, and writes go through a positioned
 * writer that the caller must close. The URI can be replaced after a rename, which also changes
 * the identity string. Discard deletes the destination either as a document or as a plain content
 * row.
 */
package com.bellanix.clonephone;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStatVfs;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/** Resumable storage backed by a content URI that must resolve to a regular file. */
final class UriResumeStorage implements ResumableFile.Storage {
    private final ContentResolver resolver;
    /**
     * Chooses how discard deletes: through the documents contract when true, through a plain
     * resolver delete otherwise.
     */
    private final boolean document;
    private Uri uri;

    UriResumeStorage(ContentResolver resolver, Uri uri, boolean document) {
        if (resolver == null || uri == null) throw new IllegalArgumentException("Missing destination");
        this.resolver = resolver; this.uri = uri; this.document = document;
    }
    Uri uri() { return uri; }
    /**
     * Later opens, identity and discard use the new URI; descriptors already open still refer to
     * the file they were opened on.
     */
    void renamed(Uri renamed) {
        if (renamed == null) throw new IllegalArgumentException("Missing destination");
        uri = renamed;
    }
    @Override public String identity() { return uri.toString(); }
    @Override public long length() throws IOException {
        // Reports the size from fstat on a read-only descriptor, which is closed again before
        // returning.
        try (ParcelFileDescriptor descriptor = open("r")) {
            try { return Os.fstat(descriptor.getFileDescriptor()).st_size; }
            catch (ErrnoException e) { throw io("Cannot inspect destination", e); }
        }
    }
    @Override public InputStream openRead() throws IOException {
        ParcelFileDescriptor descriptor = open("r");
        try {
            // Rewinds to byte zero so the stream always starts at the beginning; the stream then
            // owns the descriptor, but if this step fails the descriptor is closed here because
            // the stream never took it.
            Os.lseek(descriptor.getFileDescriptor(), 0, OsConstants.SEEK_SET);
            return new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
        } catch (ErrnoException | RuntimeException e) {
            closeAfterFailure(descriptor, e); throw io("Cannot read destination", e);
        }
    }
    @Override public ResumableFile.RandomAccess openWrite() throws IOException {
        // The writer takes ownership of the read-write descriptor and the caller must close it;
        // open has already checked that the file is regular and seekable.
        return new DestinationWriter(open("rw"));
    }
    void validateWritable() throws IOException {
        try (ResumableFile.RandomAccess ignored = openWrite()) {
            // Opening for write is enough to prove the destination is writable.
        }
    }
    long availableBytes() throws IOException {
        try (ParcelFileDescriptor descriptor = open("r")) {
            StructStatVfs vfs =
                    Os.fstatvfs(descriptor.getFileDescriptor());
            long free = vfs.f_bavail;
            long block = vfs.f_frsize;
            // Returns -1 when the figures are unusable or fstatvfs fails, so callers must treat a
            // negative result as unknown.
            if (free < 0 || block <= 0) return -1;
            // Clamps instead of overflowing: 1,000,000 available blocks of 4096 bytes give
            // 4,096,000,000, while any product past Long.MAX_VALUE is reported as Long.MAX_VALUE.
            if (free > Long.MAX_VALUE / block) return Long.MAX_VALUE;
            return free * block;
        } catch (ErrnoException ignored) {
            return -1;
        }
    }
    @Override public void discard() throws IOException {
        try {
            if (document) {
                // A false result from deleteDocument becomes an IOException, and runtime failures
                // from either path are wrapped below.
                if (!DocumentsContract.deleteDocument(resolver, uri)) {
                    throw new IOException("Cannot remove partial destination");
                }
            } else {
                resolver.delete(uri, null, null);
            }
        } catch (RuntimeException e) { throw io("Cannot remove partial destination", e); }
    }

    private ParcelFileDescriptor open(String mode) throws IOException {
        ParcelFileDescriptor result = null;
        try {
            // From here on, any failure closes the descriptor before the exception leaves the
            // method.
            result = resolver.openFileDescriptor(uri, mode);
            if (result == null) throw new IOException("Storage unavailable");
            FileDescriptor descriptor = result.getFileDescriptor();
            // Rejects pipes, sockets and other non-regular targets, since resuming needs a stable
            // length and writes at chosen offsets.
            if (!OsConstants.S_ISREG(Os.fstat(descriptor).st_mode)) {
                throw new IOException("Destination does not support resumable files; choose local device storage");
            }
            // Asks only for the current offset, which moves nothing but fails on descriptors that
            // cannot seek, sending them to the same message below.
            Os.lseek(descriptor, 0, OsConstants.SEEK_CUR);
            return result;
        } catch (ErrnoException | RuntimeException | IOException e) {
            closeAfterFailure(result, e);
            // IOExceptions, including the two thrown above, pass through unchanged; errno and
            // runtime failures are wrapped with the storage message.
            if (e instanceof IOException) throw (IOException) e;
            throw io("Destination does not support resumable files; choose local device storage", e);
        }
    }
    private static IOException io(String message, Exception cause) { return new IOException(message, cause); }
    private static void closeAfterFailure(ParcelFileDescriptor descriptor, Exception failure) {
        if (descriptor == null) return;
        // A failure while closing is attached to the original exception as suppressed instead of
        // replacing it.
        try { descriptor.close(); } catch (IOException cleanup) { failure.addSuppressed(cleanup); }
    }
    /**
     * Writes at explicit offsets through raw Os calls on one descriptor, which it owns and closes.
     */
    private static final class DestinationWriter implements ResumableFile.RandomAccess {
        private final ParcelFileDescriptor descriptor;
        private final FileDescriptor fd;
        DestinationWriter(ParcelFileDescriptor descriptor) {
            this.descriptor = descriptor; this.fd = descriptor.getFileDescriptor();
        }
        @Override public void seek(long offset) throws IOException {
            if (offset < 0) throw new IOException("Invalid destination offset");
            try {
                // A seek that lands anywhere other than the requested offset counts as a failure.
                if (Os.lseek(fd, offset, OsConstants.SEEK_SET) != offset) {
                    throw new IOException("Invalid destination offset");
                }
            } catch (ErrnoException e) { throw io("Cannot seek destination", e); }
        }
        @Override public void write(byte[] bytes, int offset, int count) throws IOException {
            // Uses subtraction so that offset plus count cannot overflow; with a 10-byte array,
            // offset 8 and count 3 fail because 8 exceeds 7.
            if (offset < 0 || count < 0 || offset > bytes.length - count) {
                throw new IndexOutOfBoundsException();
            }
            // Loops because Os.write may write fewer bytes than asked; a zero or negative return
            // would loop forever, so it is treated as an error.
            while (count > 0) {
                int written;
                try { written = Os.write(fd, bytes, offset, count); }
                catch (ErrnoException e) { throw io("Cannot write destination", e); }
                if (written <= 0) throw new IOException("Cannot write destination");
                offset += written; count -= written;
            }
        }
        @Override public void truncate(long size) throws IOException {
            if (size < 0) throw new IOException("Invalid destination length");
            // Sets the length exactly, dropping bytes past size or extending the file.
            try { Os.ftruncate(fd, size); }
            catch (ErrnoException e) { throw io("Cannot truncate destination", e); }
        }
        @Override public void sync() throws IOException {
            // Flushes the written data to storage before returning.
            try { Os.fsync(fd); } catch (ErrnoException e) { throw io("Cannot sync destination", e); }
        }
        @Override public void close() throws IOException { descriptor.close(); }
    }
}
