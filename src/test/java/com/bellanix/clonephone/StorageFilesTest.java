/*
 * Builds small folder trees in a temporary folder and checks the two StorageFiles entry points.
 * StorageFiles.list returns one level of a folder and yields nothing for Android/data.
 * StorageFiles.collect walks a set of possibly overlapping selections into a flat file list,
 * passes the same files to a batch consumer and runs a check callback that can abort the walk by
 * throwing. A symbolic link pointing outside the root is planted to show that the walk stays
 * inside it.
 */
package com.bellanix.clonephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StorageFilesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Writes a file whose content is its own relative path, creating missing parent folders first,
     * and returns it so a caller can take its parent folder.
     */
    private static File file(File folder, String path) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), path);
        return file;
    }

    /**
     * Reduces files to bare names in a set, so assertions ignore order and folder while the size
     * check elsewhere still catches duplicates.
     */
    private static Set<String> names(List<File> files) {
        Set<String> names = new HashSet<>();
        for (File file : files) names.add(file.getName());
        return names;
    }

    @Test public void listsOneLevelAndCollectsNestedFilesInsideRoot() throws Exception {
        File root = temp.newFolder("root");
        // The outside folder sits beside root, not under it; the link planted at DCIM/link points
        // there, so secret.txt in any result would mean collect left the root.
        File outside = file(temp.getRoot(), "outside/secret.txt").getParentFile();
        file(root, "b.txt");
        file(root, "Music/song.mp3");
        file(root, "DCIM/Camera/deep/photo.jpg");
        file(root, "Android/data/app/cache.bin");
        file(root, "Android/obb/game.obb");
        file(root, "Android/media/voice.ogg");
        Files.createSymbolicLink(new File(root, "DCIM/link").toPath(), outside.toPath());

        List<String> level = new ArrayList<>();
        for (File item : StorageFiles.list(root, root, () -> {})) level.add(item.getName());
        assertEquals(List.of("Android", "DCIM", "Music", "b.txt"), level);
        // Android/data holds cache.bin, yet listing it yields an empty list.
        assertEquals(List.of(), StorageFiles.list(root, new File(root, "Android/data"), () -> {}));

        List<File> batches = new ArrayList<>();
        // DCIM and DCIM/Camera overlap, so photo.jpg is reachable twice, and the size check of 3
        // shows it comes back once. From Android only voice.ogg survives, so data and obb contents
        // are left out, and Music is not selected at all.
        List<File> files = StorageFiles.collect(root, List.of(new File(root, "DCIM"), new File(root, "Android"),
                new File(root, "b.txt"), new File(root, "DCIM/Camera")), () -> {}, batches::addAll);
        assertEquals(Set.of("b.txt", "photo.jpg", "voice.ogg"), names(files));
        assertEquals(3, files.size());
        // Everything handed to the batch consumer, in order, equals the returned list.
        assertEquals(files, batches);
    }

    @Test public void throwingCheckStopsCollect() throws Exception {
        File root = temp.newFolder("root");
        file(root, "a/b/c.txt");
        // A one-element array so the lambda can count its own calls.
        int[] calls = {0};
        // The check throws on its third call; collect must let that IOException out, and the batch
        // consumer fails the test if any batch is still delivered.
        assertThrows(IOException.class, () -> StorageFiles.collect(root, List.of(root), () -> {
            if (++calls[0] == 3) throw new IOException("stop");
        }, batch -> { throw new AssertionError("batch after stop"); }));
        // Exactly three calls: the walk stops at the throwing call and never calls the check
        // again.
        assertEquals(3, calls[0]);
    }
}
