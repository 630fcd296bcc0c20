// Stand-in for the phone's JPEG encoder: under Robolectric YuvImage.compressToJpeg writes nothing.
// This one turns the NV21 picture into pixels and compresses them with Bitmap's JPEG encoder.
package com.bribevik.app.shadows;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowNv21YuvImage {
    @RealObject private YuvImage yuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] data = yuvImage.getYuvData();
        int[] strides = yuvImage.getStrides();
        int chromaStart = strides[0] * yuvImage.getHeight();
        int w = rectangle.width(), h = rectangle.height();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            int sy = rectangle.top + y;
            for (int x = 0; x < w; x++) {
                int sx = rectangle.left + x;
                int luma = data[sy * strides[0] + sx] & 0xFF;
                // NV21: one V, U pair for each 2x2 block of luma.
                int c = chromaStart + (sy / 2) * strides[1] + (sx & ~1);
                int v = (data[c] & 0xFF) - 128, u = (data[c + 1] & 0xFF) - 128;
                argb[y * w + x] = 0xFF000000 | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
