// Stand-in for WebRTC's YuvHelper: plane packing in Java.
package org.webrtc;

import java.nio.ByteBuffer;

public final class YuvHelper {
    private YuvHelper() {}

    /** Packs I420 planes into dst as NV12: the Y plane, then U and V interleaved. */
    public static void I420ToNV12(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int width, int height) {
        int pos = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) dst.put(pos++, srcY.get(y * srcStrideY + x));
        }
        int chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
        for (int y = 0; y < chromaHeight; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                dst.put(pos++, srcU.get(y * srcStrideU + x));
                dst.put(pos++, srcV.get(y * srcStrideV + x));
            }
        }
    }
}
