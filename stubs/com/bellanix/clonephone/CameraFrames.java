/*
 * Stands in for the camera's preview frames: Robolectric's camera never produces any, so this
 * draws an image (a QR code the test read off the other phone's screen) into an NV21 frame of the
 * camera's preview size and delivers it to the preview callback the app set.
 */
package com.bellanix.clonephone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.util.Arrays;

@SuppressWarnings("deprecation")
final class CameraFrames {
    private CameraFrames() {}

    static void show(NearbyClone clone, Bitmap image) {
        Camera camera = clone.camera;
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getPreviewSize() == null) {
            parameters.setPreviewSize(640, 480);
            camera.setParameters(parameters);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width, height = size.height, side = Math.min(width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 0xFF);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        Bitmap scaled = Bitmap.createScaledBitmap(image, side, side, false);
        int[] pixels = new int[side * side];
        scaled.getPixels(pixels, 0, side, 0, 0, side, side);
        int left = (width - side) / 2, top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int color = pixels[y * side + x];
                int luma = (299 * ((color >> 16) & 0xFF) + 587 * ((color >> 8) & 0xFF) + 114 * (color & 0xFF)) / 1000;
                frame[(top + y) * width + left + x] = (byte) luma;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
