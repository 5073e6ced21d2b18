/*
 * Builds a relative path ending in '/' from a MIME type and an optional directory. normalize
 * cleans the directory, acceptedPrimary tests its first segment against the roots allowed for the
 * type and API level, and first matches case-insensitively. The class has no state.
 */
package com.bellanix.clonephone;

import android.os.Build;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Maps received media files to a relative path under the Android media collection that matches
 * their MIME type. A directory whose first segment is not an accepted collection root for that
 * type is placed below the type's default collection.
 */
final class MediaDestination {

    private MediaDestination() {}

    static String relativePath(@Nullable String mimeType, @Nullable String relativeDirectory, int apiVersion) {
        // A null MIME type becomes empty, which matches no prefix and so falls to Download.
        // Lowercasing makes the prefix tests case-insensitive.
        String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
        String fallback = mime.startsWith("image/")
                ? "Pictures"
                : mime.startsWith("video/")
                ? "Movies"
                : mime.startsWith("audio/")
                ? "Music"
                : "Download";
        String directory = normalize(relativeDirectory);
        // A null, empty or slash-only directory gives just the default root, for example image/png
        // with null gives "Pictures/".
        if (directory.isEmpty()) return fallback + '/';
        int separator = directory.indexOf('/');
        String firstSegment = separator < 0 ? directory : directory.substring(0, separator);
        String accepted = acceptedPrimary(mime, firstSegment, apiVersion);
        // For video/mp4, "dcim/Camera" gives "DCIM/Camera/", while "Clips/a" is rejected and gives
        // "Movies/Clips/a/".
        return accepted == null
                ? fallback + '/' + directory + '/'
                : accepted + (separator < 0 ? '/' : directory.substring(separator) + '/');
    }

    @Nullable
    private static String acceptedPrimary(String mime, String primary, int apiVersion) {
        if (mime.startsWith("image/")) return first(primary, "DCIM", "Pictures");
        if (mime.startsWith("video/")) return first(primary, "DCIM", "Movies");
        if (mime.startsWith("audio/")) {
            String base = first(
                    primary, "Music", "Podcasts", "Ringtones", "Alarms", "Notifications"
            );
            if (base != null) return base;
            // Audiobooks needs API Q and Recordings needs API S; on lower levels both go under
            // "Music/".
            if (apiVersion >= Build.VERSION_CODES.Q && primary.equalsIgnoreCase("Audiobooks")) {
                return "Audiobooks";
            }
            if (apiVersion >= Build.VERSION_CODES.S && primary.equalsIgnoreCase("Recordings")) {
                return "Recordings";
            }
            return null;
        }
        return first(primary, "Download", "Documents");
    }

    @Nullable
    private static String first(String primary, String... candidates) {
        for (String candidate : candidates) {
            // It returns the candidate's spelling, so "dcim" becomes "DCIM".
            if (primary.equalsIgnoreCase(candidate)) return candidate;
        }
        return null;
    }

    private static String normalize(@Nullable String path) {
        if (path == null || path.isEmpty()) return "";
        StringBuilder normalized = new StringBuilder();
        // Backslashes become '/', and empty segments are dropped, so "\a//b/" becomes "a/b".
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.isEmpty()) continue;
            if (normalized.length() > 0) normalized.append('/');
            normalized.append(segment);
        }
        return normalized.toString();
    }
}
