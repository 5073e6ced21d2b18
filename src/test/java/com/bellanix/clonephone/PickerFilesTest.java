/*
 * Tests PickerFiles' name helpers, its category matcher and its three walks over a temporary
 * storage root: scan, scanDocuments and scanPackages. tree writes files with chosen modification
 * times so the newest-first order can be checked, and names reduces results to bare file names.
 * Each walk takes a Check that it calls while walking; most tests pass GO, which never throws, and
 * the last test passes one that throws to stop the walk. scanDocuments and scanPackages also take
 * a consumer that receives batches of files while the walk runs, separate from the sorted list
 * they return.
 */
package com.bellanix.clonephone;

import static com.bellanix.clonephone.PickerFiles.matches;
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

public class PickerFilesTest {
    /**
     * A fresh folder for each test, deleted afterwards by the rule.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private static final PickerFiles.Check GO = () -> {};

    /** Writes each "path@seconds" file under root with that modification time. */
    private static File tree(File root, String... entries) throws IOException {
        // Stays null when no entries are given.
        File file = null;
        for (String entry : entries) {
            // The text before '@' is the path under root; "DCIM/old.jpg@1" becomes DCIM/old.jpg
            // with time 1 s.
            file = new File(root, entry.substring(0, entry.indexOf('@')));
            file.getParentFile().mkdirs();
            // The entry string itself is the content, so every file is non-empty.
            Files.writeString(file.toPath(), entry);
            // Seconds are turned into the milliseconds File.setLastModified expects: 1 becomes
            // 1000.
            file.setLastModified(Long.parseLong(entry.substring(entry.indexOf('@') + 1)) * 1000);
        }
        // Returns the last file written, which the symlink test uses to point links at a file
        // outside root.
        return file;
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) names.add(file.getName());
        return names;
    }

    /**
     * Under Turkish rules "ISO" lower-cases with a dotless i, so "iso" shows the extension is
     * lower-cased without the default locale. The default is restored before asserting, so a
     * failure does not leave Turkish set for later tests.
     */
    @Test public void extensionAndPackageFile() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr"));
        String turkish = PickerFiles.extension("DISC.ISO");
        Locale.setDefault(locale);
        assertEquals("iso", turkish);
        assertEquals("pdf", PickerFiles.extension("Report.PDF"));
        // Only the last dot counts: "a.tar.gz" gives "gz", and a name ending in a dot or with no
        // dot gives "".
        assertEquals("gz", PickerFiles.extension("a.tar.gz"));
        assertEquals("", PickerFiles.extension("name."));
        assertEquals("", PickerFiles.extension("README"));
        assertTrue(PickerFiles.packageFile("Game.APK"));
        assertTrue(PickerFiles.packageFile("backup.rbapp"));
        // "apk" has no dot and "a.apk.txt" ends in txt, so neither is a package file; case does
        // not matter, as "Game.APK" shows.
        assertFalse(PickerFiles.packageFile("apk"));
        assertFalse(PickerFiles.packageFile("a.apk.txt"));
    }

    /**
     * The four-argument form matches by name and size, the five-argument form also by MIME type.
     * MIME is compared ignoring case, surrounding spaces and anything after ';'.
     */
    @Test public void matchesByExtensionMimeSizeAndWhatsAppFolder() {
        assertTrue(matches("Report.PDF", 0, null, "PDF"));
        assertTrue(matches("blob", "Application/PDF; q=1", 0, "", "PDF"));
        assertTrue(matches("t.csv", 0, "", "EXCEL"));
        assertTrue(matches("x", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", 0, "", "EXCEL"));
        assertTrue(matches("s.ppsx", 0, "", "PPT"));
        assertTrue(matches("k.et", 0, "", "WPS"));
        assertTrue(matches("d.odt", 0, "", "DOC"));
        assertTrue(matches("x", " text/plain ; charset=utf-8", 0, "", "TXT"));
        assertTrue(matches("a.tgz", 0, "", "Zip"));
        // ALL is every document category but Zip.
        assertTrue(matches("x", "Text/Markdown; x=y", 0, "", "ALL"));
        assertTrue(matches("w.wps", 0, "", "ALL"));
        assertFalse(matches("a.zip", "application/zip", 0, "", "ALL"));
        assertFalse(matches("photo.jpg", "image/jpeg", 0, "", "ALL"));
        // The Large Files bound is strict: exactly 50 MiB (52,428,800 bytes) fails, one byte more
        // passes, whatever the extension.
        assertFalse(matches("big.pdf", 50L * 1024 * 1024, "", "Large Files"));
        assertTrue(matches("big.bin", 50L * 1024 * 1024 + 1, "", "Large Files"));
        // Backslash paths count too; a relative path starting with WhatsApp is not taken as Media,
        // and .Statuses files go to Status, not Media.
        assertTrue(matches("i.jpg", 0, "C:\\Storage\\WhatsApp\\Media\\Images\\i.jpg", "Media"));
        assertFalse(matches("v.mp4", 0, "/s/WhatsApp Business/Media/.Statuses/v.mp4", "Media"));
        assertTrue(matches("v.mp4", 0, "/s/WhatsApp Business/Media/.Statuses/v.mp4", "Status"));
        assertFalse(matches("i.jpg", 0, "WhatsApp/Media/i.jpg", "Media"));
        assertFalse(matches("i.jpg", 0, "/s/Pictures/i.jpg", "Status"));
        // Photos accepts a row with no name, MIME type or path.
        assertTrue(matches(null, null, 0, null, "Photos"));
    }

    /**
     * Newest first by modification time: new 4, mid 3, voice 2, old 1, base.db 0. Android/data,
     * Android/obb and .nomedia are left out while Android/media and Android/database are kept.
     * Links that lead outside root or back into it add nothing.
     */
    @Test public void scansSkipRestrictedFoldersStayInsideRootAndSortNewestFirst() throws Exception {
        File root = temp.newFolder("root");
        File outside = tree(temp.getRoot(), "outside/secret.txt@9");
        tree(root, "new.txt@4", "DCIM/old.jpg@1", "Music/mid.mp3@3", "Android/media/voice.ogg@2", "Android/data/app/cache.txt@8",
                "Android/obb/game/main.obb@8", "Android/database/base.db@0", ".nomedia@9");
        Files.createSymbolicLink(new File(root, "out").toPath(), outside.getParentFile().toPath());
        Files.createSymbolicLink(new File(root, "leak.txt").toPath(), outside.toPath());
        Files.createSymbolicLink(new File(root, "DCIM/loop").toPath(), root.toPath());

        List<String> expected = List.of("new.txt", "mid.mp3", "voice.ogg", "old.jpg", "base.db");
        assertEquals(expected, names(PickerFiles.scan(root, GO)));
        List<File> batched = new ArrayList<>();
        // The batches hold the same files as the returned list, though not necessarily in the same
        // order.
        assertEquals(expected, names(PickerFiles.scanDocuments(root, "any", GO, batched::addAll)));
        assertEquals(new HashSet<>(expected), new HashSet<>(names(batched)));
        assertEquals(List.of("new.txt"), names(PickerFiles.scanDocuments(root, "TXT", GO, files -> {})));

        // A missing root gives an empty list from scan but an IOException from scanDocuments.
        File missing = new File(root, "missing");
        assertEquals(List.of(), PickerFiles.scan(missing, GO));
        assertEquals("Storage is not readable",
                assertThrows(IOException.class, () -> PickerFiles.scanDocuments(missing, "PDF", GO, files -> {})).getMessage());
    }

    /**
     * 32 PDFs exist: a.pdf at 50, s.pdf at 40 and f0 to f29 at 0 to 29; notes.txt is not a PDF.
     * The returned list is newest first, so it begins a, s, f29.
     */
    @Test public void scanDocumentsBatchesDocumentFoldersFirst() throws Exception {
        File root = temp.newFolder("root");
        tree(root, "Alpha/a.pdf@50", "Alpha/notes.txt@60", "Documents/sub/s.pdf@40");
        for (int i = 0; i < 30; i++) tree(root, "Documents/f" + i + ".pdf@" + i);
        List<List<File>> batches = new ArrayList<>();
        List<File> files = PickerFiles.scanDocuments(root, "PDF", GO, batches::add);

        assertEquals(32, files.size());
        assertEquals(List.of("a.pdf", "s.pdf", "f29.pdf"), names(files.subList(0, 3)));
        // The first batch holds a single file, and no batch holds more than 24.
        assertEquals(1, batches.get(0).size());
        List<File> found = new ArrayList<>();
        for (List<File> batch : batches) {
            assertTrue(batch.size() <= 24);
            found.addAll(batch);
        }
        // In batch order the 30 files directly in Documents come first, then Documents/sub's
        // s.pdf, then Alpha's a.pdf.
        assertEquals(List.of("s.pdf", "a.pdf"), names(found.subList(30, 32)));
        assertEquals(new HashSet<>(files), new HashSet<>(found));
        // Batches are handed over as unmodifiable lists.
        assertThrows(UnsupportedOperationException.class, () -> batches.get(0).clear());
    }

    /**
     * Batch order: the root's own h.rbapp, then Download, then Bluetooth with its download
     * subfolder, then other folders. Android/obb's f.apk and the non-package readme are skipped.
     * The returned list is still newest first, 5 down to 1.
     */
    @Test public void scanPackagesWalksDownloadThenBluetoothThenTheRestAndCheckStopsEveryWalk() throws Exception {
        File root = temp.newFolder("root");
        tree(root, "Other/a.apk@5", "Other/readme.txt@9", "Bluetooth/b.APKS@4", "Download/c.xapk@3",
                "Bluetooth/download/d.apkm@2", "h.rbapp@1", "Android/obb/f.apk@9");
        List<File> found = new ArrayList<>();
        List<File> files = PickerFiles.scanPackages(root, GO, found::addAll);
        assertEquals(List.of("h.rbapp", "c.xapk", "b.APKS", "d.apkm", "a.apk"), names(found));
        assertEquals(List.of("a.apk", "b.APKS", "c.xapk", "d.apkm", "h.rbapp"), names(files));

        AtomicInteger calls = new AtomicInteger();
        // Throws on the fourth call only, so a walk that goes on calling the check after that
        // would push the count past 4.
        PickerFiles.Check stop = () -> { if (calls.incrementAndGet() == 4) throw new IOException("stop"); };
        for (ThrowingRunnable walk : List.<ThrowingRunnable>of(() -> PickerFiles.scan(root, stop),
                () -> PickerFiles.scanDocuments(root, "ALL", stop, batch -> {}), () -> PickerFiles.scanPackages(root, stop, batch -> {}))) {
            // The counter is reset for each walk so every one is measured from zero.
            calls.set(0);
            assertEquals("stop", assertThrows(IOException.class, walk).getMessage());
            assertEquals(4, calls.get());
        }
    }
}
