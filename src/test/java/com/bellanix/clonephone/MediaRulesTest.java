/*
 * Pins the placement, document-type and QR-reading rules with fixed inputs and expected outputs.
 * relativePath is checked at several API levels, matches against file names and MIME types, and
 * decode against QR codes generated in memory with ZXing. Plain JUnit suffices, because the API
 * levels are compile-time constants passed in as arguments.
 */
package com.bellanix.clonephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/* Rules of MediaDestination (where a received file goes), DocumentTypes and QrDecoder. */
public class MediaRulesTest {
    /**
     * Decode hint that restricts reading to QR codes, passed to every decode call in this class.
     */
    private static final Map<DecodeHintType, ?> QR = Map.of(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE));

    @Test public void relativePathKeepsAcceptedRootsAndNestsTheRest() {
        // API 35; the later cases pass lower levels to show where some roots start being kept.
        int api = Build.VERSION_CODES.VANILLA_ICE_CREAM;
        assertEquals("Pictures/", MediaDestination.relativePath("image/png", null, api));
        // MIME case is ignored, and a folder made only of slashes counts the same as none.
        assertEquals("Music/", MediaDestination.relativePath("AUDIO/MPEG", "//", api));
        assertEquals("Download/", MediaDestination.relativePath(null, "", api));
        // A root that matches regardless of case, like dcim, is written in its standard case and
        // kept when it suits the type.
        assertEquals("DCIM/Camera/", MediaDestination.relativePath("video/mp4", "dcim/Camera", api));
        assertEquals("Movies/Clips/a/", MediaDestination.relativePath("video/mp4", "Clips/a", api));
        // Movies does not suit an image, so it nests under Pictures instead of being kept as a
        // root.
        assertEquals("Pictures/Movies/", MediaDestination.relativePath("image/jpeg", "Movies", api));
        // The Java literal holds one leading backslash; it and the doubled slash collapse, giving
        // Pictures/a/b/.
        assertEquals("Pictures/a/b/", MediaDestination.relativePath("image/jpeg", "\\Pictures//a/b/", api));
        assertEquals("Documents/Work/", MediaDestination.relativePath("application/pdf", "documents/Work", api));
        // text/plain falls to Download, and DCIM then nests inside it.
        assertEquals("Download/DCIM/", MediaDestination.relativePath("text/plain", "DCIM", api));
        assertEquals("Ringtones/", MediaDestination.relativePath("audio/ogg", "ringtones", api));
        // Audiobooks from Q, Recordings from S; below those they nest under Music.
        assertEquals("Audiobooks/x/", MediaDestination.relativePath("audio/mp4", "Audiobooks/x", Build.VERSION_CODES.Q));
        assertEquals("Music/Audiobooks/x/", MediaDestination.relativePath("audio/mp4", "Audiobooks/x", Build.VERSION_CODES.P));
        assertEquals("Recordings/", MediaDestination.relativePath("audio/mp4", "recordings", Build.VERSION_CODES.S));
        assertEquals("Music/Recordings/", MediaDestination.relativePath("audio/mp4", "Recordings", Build.VERSION_CODES.R));
    }

    @Test public void documentsNeedADocumentExtensionOrTypeAndNoBlockedOne() {
        // The extension is taken after the last dot and its case is ignored, so report.v2.PDF
        // counts as pdf.
        assertTrue(DocumentTypes.matches("report.v2.PDF", null));
        assertTrue(DocumentTypes.matches("notes", "application/pdf"));
        // An unknown extension still passes when the MIME type is a document type.
        assertTrue(DocumentTypes.matches("sheet.bin2", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        // MIME case and parameters such as charset are ignored.
        assertTrue(DocumentTypes.matches("readme", "Text/Plain; charset=UTF-8"));
        assertTrue(DocumentTypes.matches("readme.", "text/markdown"));
        // A known non-document extension or type wins: cfg fails despite text/plain, zip despite
        // application/pdf, and image/jpeg fails despite pdf.
        assertFalse(DocumentTypes.matches("readme.cfg", "text/plain"));
        assertFalse(DocumentTypes.matches("data.zip", "application/pdf"));
        assertFalse(DocumentTypes.matches("scan.pdf", "image/jpeg"));
        assertFalse(DocumentTypes.matches("song.txt", "Audio/mpeg"));
        // With neither name nor type there is nothing to match.
        assertFalse(DocumentTypes.matches(null, null));
    }

    @Test public void decodesUprightAndFallsBackToReversedPixels() throws Exception {
        // A 200-pixel upright code is read on the first attempt.
        assertEquals("clone", QrDecoder.decode(source(qr("clone", 200), false), QR).getText());
        // The code touching the top-left edges after a 180° turn: both binarizers miss it on its
        // own, so only the reversed-pixel attempt reads it.
        LuminanceSource turned = source(qr("clone", 22), true);
        assertThrows(NotFoundException.class, () -> new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(turned)), QR));
        assertThrows(NotFoundException.class, () -> new MultiFormatReader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(turned)), QR));
        assertEquals("clone", QrDecoder.decode(turned, QR).getText());
        // A blank 50 by 50 image (2,500 pixels) holds no code, so every attempt fails and
        // NotFoundException reaches the caller.
        assertThrows(NotFoundException.class, () -> QrDecoder.decode(new RGBLuminanceSource(50, 50, new int[2500]), QR));
    }

    private static BitMatrix qr(String text, int size) throws Exception {
        // MARGIN 0 removes the quiet zone, so the matrix is the code alone, scaled to the
        // requested size.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, Map.of(EncodeHintType.MARGIN, 0));
    }

    /**
     * Builds ARGB pixels from the matrix. When turned, each pixel is written at the mirrored
     * index, a 180° rotation; in a 22 by 22 matrix (0,0) goes to index 21*22+21 = 483, the last of
     * 484.
     */
    private static LuminanceSource source(BitMatrix matrix, boolean turned) {
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = turned ? (height - 1 - y) * width + (width - 1 - x) : y * width + x;
                // Opaque black for set modules and opaque white for the rest.
                pixels[index] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        return new RGBLuminanceSource(width, height, pixels);
    }
}
