/*
 * Moves a list of files over a SecureChannel, for Wi-Fi and USB in both directions. Each frame
 * starts with a record type. The sender offers (OFFER: transfer id, count; then one ENTRY per
 * file: name, MIME type, size, folder, stable id) and the receiver answers (ANSWER: accepted with
 * every file's resume offset, or REJECTED / DENIED). Then, for each file the receiver does not
 * hold whole yet: FILE (index, offset), DATA chunks, END, and the receiver's ACK once the file is
 * checked and published. TransferCompletion closes the exchange.
 */
package com.bellanix.clonephone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * send and receive each run a whole exchange on the calling thread, blocking on channel reads. A
 * failed check throws IOException and sends no reply frame, except REJECTED and DENIED, which the
 * receiver writes before it throws.
 */
final class Transfer {
    /**
     * receive calls this once, after it has read every entry. resume is true when any entry had a
     * kept destination; returning false sends REJECTED.
     */
    interface Approval {
        boolean approve(List<MainActivity.Item> items, boolean resume) throws Exception;
    }

    /**
     * The record type is the first byte of every frame. DATA and END frames are built directly as
     * byte arrays, not through frame().
     */
    private static final int OFFER = 1, ENTRY = 2, ANSWER = 3, FILE = 4, DATA = 5, END = 6, ACK = 7;
    private static final int ACCEPTED = 0, REJECTED = 1, DENIED = 2;
    /**
     * A DATA frame is 1 type byte plus at most 65536 payload bytes, well under
     * SecureChannel.LIMIT.
     */
    private static final int CHUNK = 64 * 1024;

    private Transfer() {}

    /**
     * Each loop pass ends in progress.done, so on a normal return the count it returns equals
     * items.size().
     */
    static int send(MainActivity activity, SecureChannel channel, List<MainActivity.Item> items, boolean usb) throws Exception {
        int count = items.size();
        String[] sources = new String[count];
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < count; i++) {
            MainActivity.Item item = items.get(i);
            // Any change to the uri, size or modified time gives a new source hash, so the
            // receiver finds no kept partial file under it.
            sources[i] = hash(item.uri + "\n" + item.size + "\n" + item.modified);
            all.append(sources[i]).append('\n');
        }
        // The same items in the same order always give the same id; the receiver builds its resume
        // keys from it, such as id + "/3" for the fourth file.
        String id = hash(all.toString());
        channel.write(frame(OFFER, out -> { out.writeUTF(id); out.writeInt(count); }));
        for (int i = 0; i < count; i++) {
            MainActivity.Item item = items.get(i);
            String source = sources[i];
            channel.write(frame(ENTRY, out -> {
                out.writeUTF(item.name); out.writeUTF(item.mime == null ? "" : item.mime);
                out.writeLong(item.size); out.writeUTF(item.folder); out.writeUTF(source);
            }));
        }
        // This blocks until the receiver has read every entry and the user has answered.
        DataInputStream answer = record(channel.read(), ANSWER);
        int status = answer.readByte();
        if (status == REJECTED) throw new IOException("REJECTED");
        if (status == DENIED) throw new IOException("DENIED");
        if (status != ACCEPTED) throw new IOException("Invalid record type");
        long[] offsets = new long[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = answer.readLong();
            // An offset equal to the size means the receiver already holds the whole file, so the
            // check at 280 skips sending it.
            if (offsets[i] < 0 || offsets[i] > items.get(i).size) throw new IOException("Invalid resume offset");
        }
        Progress progress = new Progress(activity, items, offsets);
        byte[] chunk = new byte[1 + CHUNK];
        chunk[0] = DATA;
        for (int i = 0; i < count; i++) {
            MainActivity.Item item = items.get(i);
            long offset = offsets[i];
            if (offset < item.size) {
                // Before appending to a partial file, this confirms the source still matches the
                // offered size and modified time.
                if (offset > 0) unchanged(activity.getContentResolver(), item);
                try (InputStream in = activity.getContentResolver().openInputStream(item.uri)) {
                    if (in == null) throw new FileNotFoundException(item.name);
                    in.skipNBytes(offset);
                    int index = i;
                    channel.write(frame(FILE, out -> { out.writeInt(index); out.writeLong(offset); }));
                    for (long left = item.size - offset; left > 0; ) {
                        // Reading at most min(CHUNK, left) bytes never goes past item.size. A
                        // short read just makes a shorter frame.
                        int read = in.read(chunk, 1, (int) Math.min(CHUNK, left));
                        if (read < 0) throw new IOException("Incomplete file");
                        // The frame length carries the payload length: a 1000-byte read goes out
                        // as a 1001-byte frame. write encrypts into its own buffer, so chunk can
                        // be refilled right after.
                        channel.write(read == CHUNK ? chunk : Arrays.copyOf(chunk, 1 + read));
                        left -= read;
                        progress.moved(item, read);
                    }
                    // Any byte left after item.size bytes means the source grew since it was
                    // listed.
                    if (in.read() >= 0) throw new IOException("Size mismatch");
                }
                channel.write(new byte[]{END});
                // The ACK must be exactly type ACK plus this file's index, and it only arrives
                // after the receiver has published the file.
                byte[] ack = channel.read();
                if (ack.length != 5 || ack[0] != ACK || new DataInputStream(new ByteArrayInputStream(ack, 1, 4)).readInt() != i)
                    throw new IOException("Invalid ACK");
            }
            // Files skipped because the receiver already holds them still count toward ok.
            progress.done(item);
        }
        TransferCompletion.sender(channel, usb);
        return progress.ok;
    }

    /**
     * Returns the published items, each with its MediaStore row uri, in offer order.
     */
    static List<MainActivity.Item> receive(MainActivity activity, SecureChannel channel, Approval approval, boolean usb) throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        DataInputStream offer = record(channel.read(), OFFER);
        String id = offer.readUTF();
        int count = offer.readInt();
        if (count < 0) throw new IOException("Invalid record type");
        List<MainActivity.Item> items = new ArrayList<>();
        String[] sources = new String[count];
        long[] sizes = new long[count], offsets = new long[count];
        boolean[] complete = new boolean[count];
        ResumableFile[] files = new ResumableFile[count];
        boolean resume = false;
        try {
            for (int i = 0; i < count; i++) {
                DataInputStream entry = record(channel.read(), ENTRY);
                String name = entry.readUTF(), mime = entry.readUTF();
                long size = entry.readLong();
                String folder = entry.readUTF();
                sources[i] = entry.readUTF();
                if (size < 0) throw new IOException("Invalid file size");
                // The received item has no uri or modified time until it is published at 391.
                items.add(new MainActivity.Item(name, mime, size, 0, null, folder));
                sizes[i] = size;
                String kept = ResumableFile.destination(activity, key(id, i), sources[i]);
                if (kept != null) {
                    resume = true;
                    try {
                        files[i] = new ResumableFile(activity, key(id, i), sources[i], size,
                                new UriResumeStorage(resolver, Uri.parse(kept), false));
                        // If the kept partial file is gone, the offset stays 0 and its row is
                        // created later.
                        offsets[i] = files[i].received();
                    } catch (FileNotFoundException gone) {
                        // The partial file was removed since: it starts over in a new row.
                    }
                }
                // A zero-size entry counts as complete with an offset of 0. The sender skips it
                // too, since 0 < 0 is false, so no FILE frame is exchanged for it.
                complete[i] = offsets[i] == size;
            }
            if (!approval.approve(items, resume)) {
                channel.write(new byte[]{ANSWER, REJECTED});
                throw new IOException("REJECTED");
            }
            int first = 0;
            while (first < count && complete[first]) first++;
            if (first < count) {
                // Only the first incomplete file's storage is asked for free space, so its row is
                // created early if it has none.
                boolean made = files[first] == null;
                if (made) files[first] = create(activity, key(id, first), items.get(first), sources[first]);
                long available = ((UriResumeStorage) files[first].storage).availableBytes();
                if (!TransferSpace.fits(TransferSpace.remaining(sizes, offsets, complete), available)) {
                    // Only a row created just now is discarded; a kept partial file stays for a
                    // later resume.
                    if (made) {
                        files[first].storage.discard();
                        files[first].forget();
                    }
                    channel.write(new byte[]{ANSWER, DENIED});
                    throw new IOException("DENIED");
                }
            }
            // One offset per entry in offer order, which matches the sender's reads at 270-273.
            channel.write(frame(ANSWER, out -> {
                out.writeByte(ACCEPTED);
                for (long offset : offsets) out.writeLong(offset);
            }));

            Progress progress = new Progress(activity, items, offsets);
            List<MainActivity.Item> saved = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                MainActivity.Item item = items.get(i);
                // A zero-size file with no kept partial also gets an empty row here, so it is
                // published like the others.
                if (files[i] == null) files[i] = create(activity, key(id, i), item, sources[i]);
                ResumableFile file = files[i];
                if (!complete[i]) {
                    DataInputStream start = record(channel.read(), FILE);
                    // FILE must name this index and the offset that was sent, so sender and
                    // receiver agree on where the bytes go.
                    if (start.readInt() != i || start.readLong() != offsets[i]) throw new IOException("Invalid resume offset");
                    // Frames are appended until END. Any frame that is empty or not DATA ends the
                    // transfer.
                    for (byte[] frame = channel.read(); frame.length == 0 || frame[0] != END; frame = channel.read()) {
                        if (frame.length == 0 || frame[0] != DATA) throw new IOException("Invalid record type");
                        file.write(frame, 1, frame.length - 1);
                        progress.moved(item, frame.length - 1);
                    }
                }
                file.finish();
                Uri row = Uri.parse(file.storage.identity());
                ContentValues published = new ContentValues();
                // Clearing IS_PENDING makes the row visible to other apps, only after finish.
                published.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(row, published, null, null);
                // The sender waits for an ACK only when it streamed the file, the same condition
                // as here, so both sides stay in step.
                if (!complete[i]) {
                    int index = i;
                    channel.write(frame(ACK, out -> out.writeInt(index)));
                }
                // Clearing the slot keeps the finally block from closing a finished file again.
                files[i] = null;
                saved.add(new MainActivity.Item(item.name, item.mime, item.size, 0, row, item.folder));
                progress.done(item);
            }
            // The id + "/" prefix covers every per-file key of this transfer.
            ResumableFile.forget(activity, id + "/");
            TransferCompletion.receiver(channel, usb);
            return saved;
        } finally {
            // Close errors are ignored so that the exception that ended the exchange is the one
            // that propagates.
            for (ResumableFile file : files) {
                if (file != null) try { file.close(); } catch (IOException ignored) { }
            }
        }
    }

    private static String key(String id, int index) { return id + "/" + index; }

    /** A pending MediaStore row for the item, in the collection and folder its type belongs to; other files go under Download/rebaritclone. */
    private static ResumableFile create(MainActivity activity, String key, MainActivity.Item item, String source) throws IOException {
        String mime = item.mime;
        // The sender writes "" for a null MIME type, so mime is never null here, and an empty one
        // falls through to Downloads.
        Uri collection = mime.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : mime.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.name);
        if (!mime.isEmpty()) values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // Non-media files go under Download/rebaritclone: a folder "Docs" becomes
        // "Download/rebaritclone/Docs".
        String folder = collection == MediaStore.Downloads.EXTERNAL_CONTENT_URI ? "Download/rebaritclone/" + item.folder : item.folder;
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, MediaDestination.relativePath(mime, folder, Build.VERSION.SDK_INT));
        // A pending row stays hidden until 384 clears the flag.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver resolver = activity.getContentResolver();
        Uri row = resolver.insert(collection, values);
        if (row == null) throw new IOException("Storage unavailable");
        return new ResumableFile(activity, key, source, item.size, new UriResumeStorage(resolver, row, false));
    }

    /** Fails with SOURCE_CHANGED when the source's size or modified time is no longer the item's. */
    private static void unchanged(ContentResolver resolver, MainActivity.Item item) throws IOException {
        // -1 and 0 mean unknown, and an unknown value is left out of the comparison at 444.
        long size = -1, modified = 0;
        if ("file".equals(item.uri.getScheme())) {
            File file = new File(item.uri.getPath());
            size = file.length();
            modified = file.lastModified();
        } else {
            try (Cursor cursor = resolver.query(item.uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                    int document = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                    int media = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                    if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) size = cursor.getLong(sizeColumn);
                    if (document >= 0 && !cursor.isNull(document)) modified = cursor.getLong(document);
                    else if (media >= 0 && !cursor.isNull(media)) modified = cursor.getLong(media) * 1000;
                }
            }
        }
        // For example, an item offered at 500 bytes whose source now reports 600 fails here.
        if ((size >= 0 && size != item.size) || (modified > 0 && item.modified > 0 && modified != item.modified))
            throw new IOException("SOURCE_CHANGED");
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static byte[] frame(int type, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        body.write(out);
        out.flush();
        return bytes.toByteArray();
    }

    private static DataInputStream record(byte[] frame, int type) throws IOException {
        // An empty frame or one of the wrong type fails before any field is read.
        if (frame.length == 0 || frame[0] != type) throw new IOException("Invalid record type");
        return new DataInputStream(new ByteArrayInputStream(frame, 1, frame.length - 1));
    }

    /**
     * Gives 64 lowercase hex characters.
     */
    private static String hash(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Overall progress, posted when the tenth of a percent changes or a file ends. */
    private static final class Progress {
        private final MainActivity activity;
        private final int count;
        private final long start = System.nanoTime();
        /**
         * bytes starts at the resume offsets, so kept data counts as done, while moved counts only
         * bytes sent or received in this session, for the speed.
         */
        private long total, bytes, moved;
        /**
         * bucket starts at -1, so the first update always posts. earlier counts files already
         * whole before this session and keeps them out of the files-per-second figure.
         */
        private int bucket = -1, earlier;
        int ok;

        Progress(MainActivity activity, List<MainActivity.Item> items, long[] offsets) {
            this.activity = activity;
            count = items.size();
            for (int i = 0; i < count; i++) {
                total += items.get(i).size;
                bytes += offsets[i];
                if (offsets[i] > 0 && offsets[i] == items.get(i).size) earlier++;
            }
        }

        void moved(MainActivity.Item item, long count) {
            bytes += count;
            moved += count;
            post(item, false);
        }

        void done(MainActivity.Item item) {
            ok++;
            post(item, true);
        }

        private void post(MainActivity.Item item, boolean ended) {
            // When every file is empty, total is 0 and progress falls back to the share of files
            // done.
            double ratio = total > 0 ? (double) bytes / total : (double) ok / count;
            // Progress is in tenths of a percent: 750 of 3000 bytes gives 250.
            int now = (int) (ratio * 1000);
            if (now == bucket && !ended) return;
            bucket = now;
            // The 1 ms floor keeps the rates finite on the first update.
            double seconds = Math.max(0.001, (System.nanoTime() - start) / 1e9);
            activity.postItemUpdate(now, ok, 0, 0, item, ratio, (long) ((ok - earlier) / seconds), bytes,
                    (long) (moved / seconds), item.name, count - ok);
        }
    }
}
