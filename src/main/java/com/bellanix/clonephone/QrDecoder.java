/*
 * Reads a barcode from a luminance image using ZXing, making up to three attempts with one shared
 * MultiFormatReader and the same hints. It tries the HybridBinarizer first, then the
 * GlobalHistogramBinarizer, then the pixels in reverse order. The first success is returned.
 */
package com.bellanix.clonephone;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

/**
 * Utility methods to decode a {@link LuminanceSource} into a barcode result using the
 * ZXing decoding engine (com.google.zxing:core).
 */
public final class QrDecoder {

    private QrDecoder() {}

    /**
     * Tries several binarizers in turn, and finally the image rotated by 180 degrees.
     *
     * @throws NotFoundException if no code can be read by any of the attempts.
     */
    public static Result decode(LuminanceSource source, Map<DecodeHintType, ?> hints)
            throws NotFoundException {
        MultiFormatReader reader = new MultiFormatReader();
        try {
            // Try a binarizer based on the local neighbourhood of every pixel (slightly
            // resistant to harsh or uneven lighting).
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException ignored) {
            // Again, but using a cheaper/rougher strategy.
        }
        try {
            return reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
        } catch (NotFoundException ignored) {
            // Fall through to the rotated attempt below.
        }
        // Now try the image with its pixel order reversed, i.e. rotated by 180 degrees.
        int width = source.getWidth();
        int height = source.getHeight();
        byte[] matrix = source.getMatrix();
        // The matrix holds width times height bytes, one per pixel, row by row.
        int length = width * height;
        byte[] reversedMatrix = new byte[length];
        for (int i = 0; i < length; i++) {
            // Reversing the flat index sends pixel (x, y) to (width-1-x, height-1-y); in a 2x2
            // image index 0 swaps with 3 and 1 swaps with 2.
            reversedMatrix[i] = matrix[length - 1 - i];
        }
        // The crop is the whole image from (0, 0), with no horizontal flip.
        PlanarYUVLuminanceSource rotatedSource = new PlanarYUVLuminanceSource(
                reversedMatrix, width, height, 0, 0, width, height, false);
        // This last attempt is not caught, so a NotFoundException here goes to the caller.
        return reader.decode(new BinaryBitmap(new HybridBinarizer(rotatedSource)), hints);
    }
}
