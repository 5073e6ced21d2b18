/*
 * The storage browser's file access: one folder level for browsing, and every readable file under
 * chosen folders and files for a folder selection. Both stay inside the storage root by canonical
 * path and skip Android/data and Android/obb, as PickerFiles does. The Check runs before each
 * folder and each entry, so an exception it throws stops the walk.
 */
package com.bellanix.clonephone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class StorageFiles {
    private StorageFiles() {}

    /** Folders first, then files, each by name ignoring case; an unlistable folder is an error. */
    static List<File> list(File root, File folder, PickerFiles.Check check) throws IOException {
        check.run();
        List<File> items = new ArrayList<>();
        if (inside(root, folder) == null) return items;
        File[] children = folder.listFiles();
        if (children == null) throw new IOException("Storage is not readable");
        for (File child : children) {
            check.run();
            if (inside(root, child) == null) continue;
            if (child.isDirectory() || readable(child)) items.add(child);
        }
        items.sort((a, b) -> a.isDirectory() != b.isDirectory() ? a.isDirectory() ? -1 : 1
                : a.getName().compareToIgnoreCase(b.getName()));
        return items;
    }

    /**
     * Every readable file under the targets (a target may be a file), each canonical path once,
     * handed to batch one folder's worth at a time and returned whole in the order found.
     */
    static List<File> collect(File root, List<File> targets, PickerFiles.Check check, PickerFiles.Batch batch)
            throws IOException {
        List<File> files = new ArrayList<>();
        List<File> pending = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        ArrayDeque<File> folders = new ArrayDeque<>();
        for (File target : targets) {
            check.run();
            if (target.isDirectory()) folders.add(target);
            else add(root, target, seen, files, pending);
        }
        emit(pending, batch);
        while (!folders.isEmpty()) {
            check.run();
            File folder = folders.removeFirst();
            String path = inside(root, folder);
            // Canonical paths keep a folder reached twice, or through a link loop, from being walked again.
            if (path == null || !seen.add(path)) continue;
            File[] children = folder.listFiles();
            if (children == null) continue;
            for (File child : children) {
                check.run();
                if (child.isDirectory()) folders.addLast(child);
                else add(root, child, seen, files, pending);
            }
            emit(pending, batch);
        }
        return files;
    }

    private static void add(File root, File file, Set<String> seen, List<File> files, List<File> pending)
            throws IOException {
        String path = inside(root, file);
        if (path == null || !readable(file) || !seen.add(path)) return;
        files.add(file);
        pending.add(file);
    }

    private static void emit(List<File> pending, PickerFiles.Batch batch) throws IOException {
        if (pending.isEmpty()) return;
        List<File> snapshot = Collections.unmodifiableList(new ArrayList<>(pending));
        pending.clear();
        batch.found(snapshot);
    }

    private static boolean readable(File file) {
        return file.isFile() && file.canRead() && !file.getName().equals(".nomedia");
    }

    /** The canonical path when the file lies in root (or is root) outside the skipped folders, else null. */
    private static String inside(File root, File file) throws IOException {
        String rootPath = root.getCanonicalPath();
        String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        String path = file.getCanonicalPath();
        if (path.equals(rootPath)) return path;
        if (!path.startsWith(rootPrefix)) return null;
        String relative = path.substring(rootPrefix.length()).replace(File.separatorChar, '/');
        return PickerFiles.restricted(relative) ? null : path;
    }
}
