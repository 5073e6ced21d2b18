/*
 * Decides whether a file counts as a document from its name and MIME type. The checks run in a
 * fixed order: image, video and audio MIME types are rejected first, then blocked extensions, then
 * a document extension or a known office or PDF MIME type is accepted. Files without an extension
 * can also pass through a small set of text MIME types.
 */
package com.bellanix.clonephone;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class DocumentTypes {
  /**
   * Document extensions in lowercase, compared after the name is lowercased with Locale.ROOT.
   */
  private static final Set<String> EXTENSIONS = new HashSet<>(Arrays.asList(
      "pdf", "doc", "docx", "docm", "dot", "dotx", "dotm",
      "xls", "xlsx", "xlsm", "xlsb", "xlt", "xltx", "xltm",
      "ppt", "pptx", "pptm", "pot", "potx", "potm", "pps", "ppsx", "ppsm",
      "odt", "ods", "odp", "odg", "ott", "ots", "otp",
      "rtf", "txt", "csv", "tsv", "md", "markdown", "html", "htm",
      "epub", "mobi", "azw", "azw3", "fb2", "djvu", "djv",
      "xps", "oxps", "pages", "numbers", "key", "wps", "wpd", "tex", "ps"));
  /**
   * Blocked extensions that override any MIME match, so "data.zip" reported as application/pdf is
   * rejected.
   */
  private static final Set<String> EXCLUDED = new HashSet<>(Arrays.asList(
      "apk", "rbapp", "zip", "rar", "7z", "tar", "gz", "bin",
      "db", "sqlite", "sqlite3", "json", "xml", "log", "tmp", "bak",
      "vcf", "exe", "dll", "so"));

  static boolean matches(String name, String mime) {
    name = name == null ? "" : name.toLowerCase(Locale.ROOT);
    // Parameters are stripped, so "Text/Plain; charset=UTF-8" becomes "text/plain". A null name or
    // MIME type becomes empty instead of throwing.
    mime = mime == null ? "" : mime.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
    if (mime.startsWith("image/") || mime.startsWith("video/") || mime.startsWith("audio/")) {
      return false;
    }
    // Only the last dot counts, so "report.v2.PDF" yields "pdf". A name with no dot, or one ending
    // in a dot, gives an empty extension.
    int dot = name.lastIndexOf('.');
    String extension = dot >= 0 ? name.substring(dot + 1) : "";
    if (EXCLUDED.contains(extension)) {
      return false;
    }
    // Either test is enough on its own, so "notes" with MIME application/pdf and "a.docx" with no
    // MIME type are both accepted.
    if (EXTENSIONS.contains(extension)
        || mime.equals("application/pdf")
        || mime.equals("application/msword")
        || mime.equals("application/rtf")
        || mime.equals("application/postscript")
        || mime.equals("application/epub+zip")
        || mime.equals("application/vnd.ms-xpsdocument")
        || mime.equals("application/oxps")
        || mime.startsWith("application/vnd.openxmlformats-officedocument.")
        || mime.startsWith("application/vnd.oasis.opendocument.")
        || mime.startsWith("application/vnd.ms-excel")
        || mime.startsWith("application/vnd.ms-word")
        || mime.startsWith("application/vnd.ms-powerpoint")) {
      return true;
    }
    // Files without an extension count as documents only when their MIME type
    // is one of the text document types.
    return extension.isEmpty() && (mime.equals("text/plain") || mime.equals("text/csv")
        || mime.equals("text/tab-separated-values") || mime.equals("text/rtf")
        || mime.equals("text/html") || mime.equals("text/markdown"));
  }

  /**
   * Holds only static checks, so it has no instances.
   */
  private DocumentTypes() {
  }
}
