/*
 * Walks a storage tree breadth-first to collect files for a picker, either every readable file,
 * files of one category, or app package files. It skips Android/data and Android/obb and anything
 * whose canonical path leaves the root. The category and package walks visit some folders before
 * others and hand new matches to a Batch callback in small groups while the walk is still running.
 * They return the full list sorted newest first. The Check callback runs before each folder and
 * each entry, so an exception it throws stops the walk and reaches the caller.
 */
package com.bellanix.clonephone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PickerFiles {
    /**
     * Runs between scan steps with no result; any IOException it throws ends the scan at that
     * point.
     */
    interface Check {
        void run() throws IOException;
    }

    /**
     * Receives each group of newly found files as an unmodifiable copy, so it may keep the list
     * while scanning goes on.
     */
    interface Batch {
        void found(List<File> files) throws IOException;
    }

    /**
     * Takes the text after the last dot, lowercased with the root locale so results do not depend
     * on the device language: "Report.PDF" gives "pdf", "a.tar.gz" gives "gz", "name." and
     * "README" give "".
     */
    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
    /**
     * Decides by extension only, so "Game.APK" counts but a package file with no extension does
     * not.
     */
    static boolean packageFile(String name) {
        String ext = extension(name);
        return switch (ext) {
            case "apk", "apks", "xapk", "apkm", "rbapp" -> true;
            default -> false;
        };
    }

    /**
     * Passes an empty MIME type, so only the extension, size and path can decide the match.
     */
    static boolean matches(String name, long size, String path, String category) {
        return matches(name, "", size, path, category);
    }

    /**
     * Matches if either the extension or the MIME type fits the category. Parameters are cut from
     * the type, so "text/plain; charset=utf-8" becomes "text/plain". The path is lowercased with
     * forward slashes for the WhatsApp folder checks. An unknown category matches everything, and
     * a null name, path or MIME type is treated as empty; category itself must not be null.
     */
    static boolean matches(String name, String mime, long size, String path, String category) {
        String ext = extension(name == null ? "" : name);
        String folder = (path == null ? "" : path).replace('\\', '/').toLowerCase(Locale.ROOT);
        String type = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
        int parameter = type.indexOf(';');
        if (parameter >= 0) type = type.substring(0, parameter);
        type = type.trim();
        return switch (category) {
            case "PDF" -> ext.equals("pdf") || type.equals("application/pdf");
            case "EXCEL" -> Arrays.asList("xls", "xlsx", "xlsm", "xlsb", "xlt", "xltx", "xltm", "csv", "ods", "ots").contains(ext)
                    || type.equals("application/vnd.ms-excel")
                    || type.startsWith("application/vnd.ms-excel.")
                    || type.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.")
                    || type.equals("text/csv")
                    || type.equals("application/vnd.oasis.opendocument.spreadsheet")
                    || type.equals("application/vnd.oasis.opendocument.spreadsheet-template");
            case "PPT" -> Arrays.asList("ppt", "pptx", "pptm", "pot", "potx", "potm", "pps", "ppsx", "ppsm", "odp", "otp").contains(ext)
                    || type.equals("application/vnd.ms-powerpoint")
                    || type.startsWith("application/vnd.ms-powerpoint.")
                    || type.startsWith("application/vnd.openxmlformats-officedocument.presentationml.")
                    || type.equals("application/vnd.oasis.opendocument.presentation")
                    || type.equals("application/vnd.oasis.opendocument.presentation-template");
            case "WPS" -> Arrays.asList("wps", "wpt", "et", "ett", "dps", "dpt").contains(ext)
                    || type.startsWith("application/kswps")
                    || type.startsWith("application/kset")
                    || type.startsWith("application/ksdps")
                    || type.startsWith("application/vnd.kingsoft.")
                    || type.equals("application/vnd.ms-works");
            case "DOC" -> Arrays.asList("doc", "docx", "docm", "dot", "dotx", "dotm", "rtf", "odt", "ott").contains(ext)
                    || type.equals("application/msword")
                    || type.startsWith("application/vnd.ms-word.")
                    || type.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml.")
                    || type.equals("application/rtf")
                    || type.equals("text/rtf")
                    || type.equals("application/vnd.oasis.opendocument.text")
                    || type.equals("application/vnd.oasis.opendocument.text-template");
            case "TXT" -> Arrays.asList("txt", "text", "log", "md", "json", "xml", "yaml", "yml").contains(ext)
                    || type.equals("text/plain")
                    || type.equals("text/markdown")
                    || type.equals("application/json")
                    || type.equals("application/xml")
                    || type.equals("text/xml");
            case "Zip" -> Arrays.asList("zip", "rar", "iso", "7z", "tar", "gz", "bz2", "xz", "tgz").contains(ext)
                    || type.equals("application/zip")
                    || type.equals("application/x-zip-compressed")
                    || type.equals("application/vnd.rar")
                    || type.equals("application/x-rar-compressed")
                    || type.equals("application/x-7z-compressed")
                    || type.equals("application/x-tar")
                    || type.equals("application/gzip");
            // Passes the already normalized type down to the other categories, and leaves out Zip,
            // so archives are not part of ALL.
            case "ALL" -> matches(name, type, size, path, "PDF") || matches(name, type, size, path, "EXCEL")
                    || matches(name, type, size, path, "PPT") || matches(name, type, size, path, "TXT")
                    || matches(name, type, size, path, "DOC") || matches(name, type, size, path, "WPS");
            // The limit is 50 MiB, 52,428,800 bytes, and a file of exactly that size does not
            // count. Size is the only test here, so the name and type are ignored.
            case "Large Files" -> size > 50L * 1024L * 1024L;
            // Media and Status split the same WhatsApp media folders by whether the path runs
            // through a ".statuses" folder.
            case "Media" -> whatsappMedia(folder) && !folder.contains("/.statuses/");
            case "Status" -> whatsappMedia(folder) && folder.contains("/.statuses/");
            default -> true;
        };
    }

    /**
     * Each pattern needs a slash before the app folder, so it is meant for absolute paths such as
     * "/storage/emulated/0/whatsapp/media/...".
     */
    private static boolean whatsappMedia(String folder) {
        return folder.contains("/whatsapp/media/")
                || folder.contains("/whatsapp business/media/")
                || folder.contains("/whatsappbusiness/media/");
    }

    /**
     * Throws at once if the root is not a readable directory. Otherwise it returns every matching
     * file under it, each canonical path at most once.
     */
    static List<File> scanDocuments(File root, String category, Check check, Batch batch) throws IOException {
        if (!root.isDirectory() || !root.canRead()) throw new IOException("Storage is not readable");
        List<File> files = new ArrayList<>();
        List<File> pending = new ArrayList<>();
        ArrayDeque<File> folders = new ArrayDeque<>();
        ArrayDeque<File> priority = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        Set<String> seenFiles = new HashSet<>();
        Map<File, Long> modified = new HashMap<>();
        // rootPrefix ends in exactly one separator even when the canonical root already ends in
        // one, such as "/", so the prefix tests and substring offsets below stay correct.
        String rootPath = root.getCanonicalPath();
        String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        folders.add(root);
        long nextEmit = System.nanoTime();
        boolean firstEmit = true;

        while (!folders.isEmpty() || !priority.isEmpty()) {
            check.run();
            // Download/document folders and everything below them are scanned first.
            boolean priorityFolder = !priority.isEmpty();
            File folder = priorityFolder ? priority.removeFirst() : folders.removeFirst();
            String folderPath = folder.getCanonicalPath();
            // Symbolic links can make a canonical path leave the root; such folders are dropped.
            if (!folderPath.equals(rootPath) && !folderPath.startsWith(rootPrefix)) continue;
            // Canonical paths keep a folder reached through two links from being listed twice and
            // stop link loops.
            if (!seen.add(folderPath)) continue;
            String folderName = folderPath.equals(rootPath) ? "" : folderPath.substring(rootPrefix.length()).replace(File.separatorChar, '/');
            if (restricted(folderName)) continue;

            File[] children = folder.listFiles();
            if (children == null) {
                // Only an unreadable root is an error; any other folder that cannot be listed is
                // skipped quietly.
                if (folderPath.equals(rootPath)) throw new IOException("Storage is not readable");
                continue;
            }
            for (File child : children) {
                check.run();
                if (child.isDirectory()) {
                    String name = child.getName().toLowerCase(Locale.ROOT);
                    // Once a folder is in the priority queue, all its subfolders go there too, so
                    // a whole Download tree is scanned before the rest.
                    if (priorityFolder || name.equals("download") || name.equals("downloads") || name.equals("documents")) {
                        priority.addLast(child);
                    } else folders.addLast(child);
                } else if (!child.getName().equals(".nomedia")) {
                    // length() is only read for Large Files, the one category that uses the size.
                    long size = category.equals("Large Files") ? child.length() : 0L;
                    // The name test comes before the file-system calls, so most entries that do
                    // not match cost no isFile or canRead lookup.
                    if (matches(child.getName(), size, child.getAbsolutePath(), category) && child.isFile() && child.canRead()) {
                        String path = child.getCanonicalPath();
                        if (!path.startsWith(rootPrefix)) continue;
                        String relative = path.substring(rootPrefix.length()).replace(File.separatorChar, '/');
                        // seenFiles drops a file already reached through another link, compared by
                        // canonical path.
                        if (restricted(relative) || !seenFiles.add(path)) continue;
                        files.add(child);
                        modified.put(child, child.lastModified());
                        pending.add(child);
                        // The first match is sent alone at once; after that a group is sent at 24
                        // files or 120 ms (120,000,000 ns) after the last send, whichever comes
                        // first.
                        if (firstEmit || pending.size() >= 24 || System.nanoTime() - nextEmit >= 120_000_000L) {
                            emit(pending, batch, check);
                            nextEmit = System.nanoTime();
                            firstEmit = false;
                        }
                    }
                }
                // Checked for every entry, matching or not, so files found before a long run of
                // non-matches are not held back more than about 120 ms.
                if (!pending.isEmpty() && System.nanoTime() - nextEmit >= 120_000_000L) {
                    emit(pending, batch, check);
                    nextEmit = System.nanoTime();
                }
            }
            // Pending files are always sent when a folder is done, so no match waits past the end
            // of its folder.
            if (!pending.isEmpty()) {
                emit(pending, batch, check);
                nextEmit = System.nanoTime();
            }
        }
        check.run();
        // Uses the times saved when each file was found, so every comparison sees the same value
        // even if a file changes during the sort.
        files.sort((a, b) -> Long.compare(modified.get(b), modified.get(a)));
        check.run();
        return files;
    }

    /**
     * Lists every readable file under root, without batching, and returns it newest first. Unlike
     * the other scans, an unreadable root is not an error and simply gives an empty list.
     */
    static List<File> scan(File root, Check check) throws IOException {
        List<File> files = new ArrayList<>();
        ArrayDeque<File> folders = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        Map<File, Long> modified = new HashMap<>();
        String rootPath = root.getCanonicalPath();
        folders.add(root);
        while (!folders.isEmpty()) {
            check.run();
            File folder = folders.removeFirst();
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.equals(rootPath) && !folderPath.startsWith(rootPath + File.separator)) continue;
            if (!seen.add(folderPath)) continue;
            String folderName = folderPath.equals(rootPath) ? "" : folderPath.substring(rootPath.length() + 1).replace(File.separatorChar, '/');
            // Only the exact relative paths are tested; the folders below are still left out
            // because a skipped folder is never listed.
            if (folderName.equals("Android/data") || folderName.equals("Android/obb")) continue;
            File[] children = folder.listFiles();
            if (children == null) continue;
            for (File child : children) {
                check.run();
                if (child.isDirectory()) folders.addLast(child);
                else if (child.isFile() && child.canRead() && !child.getName().equals(".nomedia")
                        && child.getCanonicalPath().startsWith(rootPath + File.separator)) {
                    files.add(child);
                    modified.put(child, child.lastModified());
                }
            }
        }
        // Uses the times saved when each file was found, so every comparison sees the same value
        // even if a file changes during the sort.
        files.sort((a, b) -> Long.compare(modified.get(b), modified.get(a)));
        return files;
    }

    /**
     * Collects package files such as .apk under root, emitting them in groups the same way
     * scanDocuments does. Folders named Download or Downloads and their subtrees come first, then
     * Bluetooth folders, then everything else.
     */
    static List<File> scanPackages(File root, Check check, Batch batch) throws IOException {
        List<File> files = new ArrayList<>();
        List<File> pending = new ArrayList<>();
        ArrayDeque<File> folders = new ArrayDeque<>();
        ArrayDeque<File> downloadFolders = new ArrayDeque<>();
        ArrayDeque<File> bluetoothFolders = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        Map<File, Long> modified = new HashMap<>();
        String rootPath = root.getCanonicalPath();
        String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        folders.add(root);
        long nextEmit = System.nanoTime();
        boolean firstEmit = true;
        while (!folders.isEmpty() || !downloadFolders.isEmpty() || !bluetoothFolders.isEmpty()) {
            check.run();
            // Download folders are scanned first, then Bluetooth folders, then the rest.
            int priority = !downloadFolders.isEmpty() ? 2 : !bluetoothFolders.isEmpty() ? 1 : 0;
            File folder = priority == 2 ? downloadFolders.removeFirst()
                    : priority == 1 ? bluetoothFolders.removeFirst() : folders.removeFirst();
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.equals(rootPath) && !folderPath.startsWith(rootPrefix)) continue;
            if (!seen.add(folderPath)) continue;
            String folderName = folderPath.equals(rootPath) ? ""
                    : folderPath.substring(rootPrefix.length()).replace(File.separatorChar, '/');
            if (restricted(folderName)) continue;
            File[] children = folder.listFiles();
            if (children == null) continue;
            for (File child : children) {
                check.run();
                // The package test comes first, so an entry is only considered as a folder when
                // its name is not a package name.
                if (packageFile(child.getName()) && child.isFile() && child.canRead()) {
                    String path = child.getCanonicalPath();
                    if (path.startsWith(rootPrefix)
                            && !restricted(path.substring(rootPrefix.length()).replace(File.separatorChar, '/'))) {
                        files.add(child);
                        modified.put(child, child.lastModified());
                        pending.add(child);
                        if (firstEmit || pending.size() >= 24 || System.nanoTime() - nextEmit >= 120_000_000L) {
                            emit(pending, batch, check);
                            nextEmit = System.nanoTime();
                            firstEmit = false;
                        }
                    }
                } else if (child.isDirectory()) {
                    String name = child.getName().toLowerCase(Locale.ROOT);
                    // In the download tier, every subfolder stays there. A Bluetooth subfolder
                    // named "download" moves up to tier 2; other Bluetooth subfolders stay in tier
                    // 1.
                    if (priority == 2 || name.equals("download") || name.equals("downloads")) {
                        downloadFolders.addLast(child);
                    } else if (priority == 1 || name.equals("bluetooth")) {
                        bluetoothFolders.addLast(child);
                    } else folders.addLast(child);
                }
                if (!pending.isEmpty() && System.nanoTime() - nextEmit >= 120_000_000L) {
                    emit(pending, batch, check);
                    nextEmit = System.nanoTime();
                }
            }
            if (!pending.isEmpty()) {
                emit(pending, batch, check);
                nextEmit = System.nanoTime();
            }
        }
        check.run();
        files.sort((a, b) -> Long.compare(modified.get(b), modified.get(a)));
        check.run();
        return files;
    }

    /**
     * Expects a path relative to the root with forward slashes, and compares case-sensitively. The
     * check includes everything below the two folders, while the trailing slash keeps a name such
     * as "Android/database" from matching.
     */
    static boolean restricted(String folderName) {
        return folderName.equals("Android/data") || folderName.startsWith("Android/data/")
                || folderName.equals("Android/obb") || folderName.startsWith("Android/obb/");
    }

    /**
     * Copies and clears pending before calling found, so the callback gets a fixed list. pending
     * is already empty if found throws.
     */
    private static void emit(List<File> pending, Batch batch, Check check) throws IOException {
        check.run();
        List<File> snapshot = Collections.unmodifiableList(new ArrayList<>(pending));
        pending.clear();
        batch.found(snapshot);
        check.run();
    }
}
