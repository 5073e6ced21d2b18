/*
 * The receiver's resumable write of one file onto a Storage. A checkpoint (bytes received, the
 * source's stable id, the destination) is kept in the app's SharedPreferences under a key, and is
 * only moved forward after the bytes it counts were synced, so it survives a lost connection and
 * an activity restart. Reopening truncates whatever was written past the checkpoint.
 */
package com.bellanix.clonephone;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

final class ResumableFile implements Closeable {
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

    /** Bytes written between two checkpoints. */
    static final long CHECKPOINT = 1 << 20;
    private static final String PREFERENCES = "rebar.resume";

    final Storage storage;
    private final SharedPreferences preferences;
    private final String key, source;
    private final long size;
    private long received, saved;
    private RandomAccess output;

    /**
     * Continues the checkpoint kept under key when it was made for the same source and
     * destination, otherwise starts one at 0.
     */
    ResumableFile(Context context, String key, String source, long size, Storage storage) throws IOException {
        this.preferences = preferences(context);
        this.key = key; this.source = source; this.size = size; this.storage = storage;
        String[] kept = kept(preferences, key);
        if (kept != null && kept[1].equals(source) && kept[2].equals(storage.identity())) {
            received = Long.parseLong(kept[0]);
            if (received > size || storage.length() < received) throw new IOException("Invalid stored checkpoint");
        }
        saved = received;
        save();
    }

    /** The destination of the checkpoint kept under key for this source, or null. */
    static String destination(Context context, String key, String source) throws IOException {
        String[] kept = kept(preferences(context), key);
        return kept != null && kept[1].equals(source) ? kept[2] : null;
    }

    /** Drops every checkpoint whose key starts with prefix. */
    static void forget(Context context, String prefix) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) if (key.startsWith(prefix)) editor.remove(key);
        editor.apply();
    }

    /** Drops this file's checkpoint. */
    void forget() {
        preferences.edit().remove(key).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String[] kept(SharedPreferences preferences, String key) throws IOException {
        String value = preferences.getString(key, null);
        if (value == null) return null;
        String[] parts = value.split("\n", -1);
        try {
            if (parts.length == 3 && Long.parseLong(parts[0]) >= 0) return parts;
        } catch (NumberFormatException ignored) {
        }
        throw new IOException("Invalid stored checkpoint");
    }

    private void save() {
        preferences.edit().putString(key, received + "\n" + source + "\n" + storage.identity()).apply();
    }

    long received() { return received; }

    void write(byte[] bytes, int offset, int count) throws IOException {
        if (count <= 0 || count > size - received) throw new IOException("Invalid file size or chunk");
        if (output == null) {
            output = storage.openWrite();
            output.truncate(received);
            output.seek(received);
        }
        output.write(bytes, offset, count);
        received += count;
        if (received - saved >= CHECKPOINT) checkpoint();
    }

    private void checkpoint() throws IOException {
        output.sync();
        saved = received;
        save();
    }

    /** Checks that the whole file arrived and is stored at its size. */
    void finish() throws IOException {
        if (received != size) throw new IOException("Incomplete file");
        if (output != null) {
            checkpoint();
            output.close();
            output = null;
        }
        if (storage.length() != size) throw new IOException("Size mismatch");
    }

    /** Stops writing; the checkpoint stays for a later resume. */
    @Override public void close() throws IOException {
        if (output != null) output.close();
        output = null;
    }
}
