/*
 * Runs Transfer.send and Transfer.receive end to end on a Robolectric MainActivity, with the two
 * sides joined by piped streams wrapped in SecureChannel and backed by StubMediaStore and StubOs.
 * The transfer helper starts each side on its own thread and pumps the main looper until both
 * finish. It returns both outcomes and the bytes sent, and can cut the sender's wire after a given
 * byte count. The tests cover where saved files land, refusals for approval and for space, a short
 * source, resuming only missing checkpoints after a cut, and detection of an altered frame.
 */
package com.bellanix.clonephone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubOs.class)
public class TransferTest {
    private MainActivity activity;
    private StubMediaStore media;
    /**
     * Records, in order, the resume flag each approval callback receives; approve is the answer
     * that callback gives.
     */
    private final List<Boolean> approvals = new ArrayList<>();
    private boolean approve = true;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        media = StubMediaStore.install();
    }

    @Test public void mediaKeepsItsFolderAndOtherFilesGoUnderRebaritclone() throws Exception {
        List<MainActivity.Item> items = List.of(item("beach.jpg", "image/jpeg", "DCIM/Camera", 200_000),
                item("report.pdf", "application/pdf", "", 300_000));
        // A cut of Long.MAX_VALUE means the wire is never cut.
        Object[] run = transfer(items, Long.MAX_VALUE);
        assertEquals(2, run[0]);
        @SuppressWarnings("unchecked") List<MainActivity.Item> saved = (List<MainActivity.Item>) run[1];
        // A single approval with resume false: nothing was pending, so this is a fresh transfer.
        assertEquals(List.of(false), approvals);
        // The photo keeps its own DCIM/Camera folder, while the PDF with an empty folder goes
        // under Download/rebaritclone.
        String[] folders = {"DCIM/Camera/", "Download/rebaritclone/"};
        for (int i = 0; i < 2; i++) {
            MainActivity.Item sent = items.get(i);
            File file = new File(media.root(), folders[i] + sent.name);
            assertArrayEquals(Files.readAllBytes(new File(sent.uri.getPath()).toPath()), Files.readAllBytes(file.toPath()));
            // Each saved row must be published (IS_PENDING 0) and carry the size that was sent.
            try (Cursor row = activity.getContentResolver().query(saved.get(i).uri,
                    new String[]{MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.SIZE}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(0, row.getInt(0));
                assertEquals(sent.size, row.getLong(1));
            }
        }
    }

    @Test public void refusalsEndBothSides() throws Exception {
        List<MainActivity.Item> items = List.of(item("a.pdf", "application/pdf", "", 5_000));
        // The receiver's callback declines, and the sender ends with REJECTED.
        approve = false;
        Object[] declined = transfer(items, Long.MAX_VALUE);
        assertEquals("REJECTED", ((Exception) declined[0]).getMessage());

        approve = true;
        // 4,999 bytes free for a 5,000-byte file: the sender sees DENIED, the receiver's failure
        // text is UiText 215 and no media row is created.
        StubOs.available = 4_999;
        Object[] full = transfer(items, Long.MAX_VALUE);
        assertEquals("DENIED", ((Exception) full[0]).getMessage());
        assertEquals(UiText.t(215), MainActivity.failure((Exception) full[1], false));
        assertEquals(0, rows());
        // StubOs.available is static and outlives this test, so it is set back to −1 here.
        StubOs.available = -1;
    }

    @Test public void shortSourceFailsIncomplete() throws Exception {
        MainActivity.Item real = item("clip.mp4", "video/mp4", "", 1_000);
        // The item claims 1,500 bytes while its file holds 1,000, so the sender fails with
        // Incomplete file, which is not a resumable network failure.
        MainActivity.Item claimed = new MainActivity.Item(real.name, real.mime, 1_500, real.modified, real.uri, "");
        Object[] run = transfer(List.of(claimed), Long.MAX_VALUE);
        assertEquals("Incomplete file", ((Exception) run[0]).getMessage());
        assertFalse(TransferFailure.network((Exception) run[0]));
    }

    @Test public void resumeSendsOnlyTheMissingBytes() throws Exception {
        MainActivity.Item photo = item("beach.jpg", "image/jpeg", "Pictures", 200_000);
        MainActivity.Item pdf = item("book.pdf", "application/pdf", "Documents", 3_500_000);
        List<MainActivity.Item> items = List.of(photo, pdf);
        // The cut falls after the photo plus 2.5 checkpoints of the PDF, midway through its third
        // checkpoint, and is seen as a resumable network failure.
        Object[] cut = transfer(items, photo.size + 5 * ResumableFile.CHECKPOINT / 2);
        assertTrue(TransferFailure.network((Exception) cut[0]));

        File source = new File(pdf.uri.getPath());
        // Moving the PDF's modification time makes the resume attempt fail with SOURCE_CHANGED;
        // restoring the time makes the source acceptable again.
        assertTrue(source.setLastModified(pdf.modified + 5_000));
        assertEquals("SOURCE_CHANGED", ((Exception) transfer(items, Long.MAX_VALUE)[0]).getMessage());
        assertTrue(source.setLastModified(pdf.modified));

        // A new activity, as after a restart: the checkpoints are kept by the app.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object[] resumed = transfer(items, Long.MAX_VALUE);
        assertEquals(2, resumed[0]);
        // False for the first run, then true both for the attempt refused as SOURCE_CHANGED and
        // for the final one.
        assertEquals(List.of(false, true, true), approvals);
        // Worked: two whole checkpoints survived the cut, so only size − 2·CHECKPOINT bytes are
        // missing. The wire count may exceed that by under 4,096 bytes of framing and messages,
        // which also shows the finished 200,000-byte photo is not sent again.
        long missing = pdf.size - 2 * ResumableFile.CHECKPOINT;
        long wire = (Long) resumed[2];
        assertTrue("sent " + wire + " for " + missing, wire >= missing && wire < missing + 4_096);
        assertArrayEquals(Files.readAllBytes(source.toPath()),
                Files.readAllBytes(new File(media.root(), "Download/rebaritclone/Documents/book.pdf").toPath()));
        // Two rows, the photo and the PDF, with no leftovers from the cut or refused attempts.
        assertEquals(2, rows());
    }

    @Test public void alteredFrameFailsTheRead() throws Exception {
        // Both ends share the same 32-byte context; the last constructor argument differs between
        // sender and receiver.
        byte[] context = new byte[32];
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        SecureChannel sender = new SecureChannel(new ByteArrayInputStream(new byte[0]), wire, context, false);
        sender.write("first".getBytes());
        sender.write("second".getBytes());
        byte[] bytes = wire.toByteArray();
        // Flips one bit near the end, inside the second frame, so the first frame still reads
        // while the second fails authentication.
        bytes[bytes.length - 3] ^= 1;
        SecureChannel receiver = new SecureChannel(new ByteArrayInputStream(bytes), new ByteArrayOutputStream(), context, true);
        assertEquals("first", new String(receiver.read()));
        try {
            receiver.read();
            fail();
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof GeneralSecurityException);
            // The GeneralSecurityException cause makes this failure terminal, not resumable.
            assertFalse(TransferFailure.network(e));
        }
        try {
            // A payload one byte over SecureChannel.LIMIT is refused when written, with Frame
            // limit.
            sender.write(new byte[SecureChannel.LIMIT + 1]);
            fail();
        } catch (IOException e) {
            assertEquals("Frame limit", e.getMessage());
        }
    }

    /**
     * The random source is seeded with the size, so equal sizes give equal bytes. The file sits in
     * the cache folder, and its file Uri lets tests read the source back by path.
     */
    private MainActivity.Item item(String name, String mime, String folder, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return new MainActivity.Item(name, mime, size, file.lastModified(), Uri.fromFile(file), folder);
    }

    /**
     * Counts every row in the stub media store's external files collection.
     */
    private int rows() {
        try (Cursor all = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            return all.getCount();
        }
    }

    /** Runs a sender and a receiver over pipes; the sender's wire closes after cut bytes. Returns both outcomes and the bytes sent. */
    private Object[] transfer(List<MainActivity.Item> items, long cut) throws Exception {
        // 1 MiB pipe buffers let each side write well ahead of the other's reads.
        PipedOutputStream toReceiver = new PipedOutputStream(), toSender = new PipedOutputStream();
        PipedInputStream receiverIn = new PipedInputStream(toReceiver, 1 << 20), senderIn = new PipedInputStream(toSender, 1 << 20);
        long[] sent = new long[1];
        // Counts bytes sent to the receiver through array writes. A write that would pass cut
        // closes the pipe and throws instead, so none of that write's bytes arrive.
        OutputStream counted = new FilterOutputStream(toReceiver) {
            @Override public void write(byte[] bytes, int offset, int count) throws IOException {
                if (sent[0] + count > cut) {
                    out.close();
                    throw new IOException("cut");
                }
                out.write(bytes, offset, count);
                sent[0] += count;
            }
        };
        byte[] context = new byte[32];
        MainActivity phone = activity;
        FutureTask<Object> sender = task(toReceiver, () -> Transfer.send(phone,
                new SecureChannel(TransferFailure.wireInput(senderIn), TransferFailure.wireOutput(counted), context, false), items, false));
        FutureTask<Object> receiver = task(toSender, () -> Transfer.receive(phone,
                new SecureChannel(TransferFailure.wireInput(receiverIn), TransferFailure.wireOutput(toSender), context, true),
                (offered, resume) -> {
                    assertEquals(items.size(), offered.size());
                    approvals.add(resume);
                    return approve;
                }, false));
        new Thread(sender).start();
        new Thread(receiver).start();
        // Waits at most 60 seconds, idling the main looper meanwhile so work the activity posts
        // there can run; the idle after the loop flushes anything posted at the very end.
        long end = System.currentTimeMillis() + 60_000;
        while (!(sender.isDone() && receiver.isDone()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
        // get() returns failures as values here, because task returns the exception instead of
        // throwing it.
        return new Object[]{sender.get(), receiver.get(), sent[0]};
    }

    /** The outcome is the result or the exception; the side's output closes when it ends. */
    private static FutureTask<Object> task(OutputStream output, Callable<Object> side) {
        // Closing this side's output in finally ends the peer's reads with end of stream, so a
        // side that fails never leaves the other blocked.
        return new FutureTask<>(() -> {
            try {
                return side.call();
            } catch (Exception e) {
                return e;
            } finally {
                output.close();
            }
        });
    }
}
