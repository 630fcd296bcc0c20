// Stand-in for WebRTC's JavaI420Buffer: I420 planes in Java memory, scaled in Java.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Holds I420 planes in direct ByteBuffers. release does nothing here, where WebRTC's buffer counts
 * references and frees its memory at zero. cropAndScale samples the nearest neighbour in Java,
 * where WebRTC scales through native libyuv.
 */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width, height;
    private final ByteBuffer dataY, dataU, dataV;
    private final int strideY, strideUV;

    private JavaI420Buffer(int width, int height, int strideY, int strideUV, int chromaHeight) {
        this.width = width;
        this.height = height;
        this.strideY = strideY;
        this.strideUV = strideUV;
        this.dataY = ByteBuffer.allocateDirect(strideY * height);
        this.dataU = ByteBuffer.allocateDirect(strideUV * chromaHeight);
        this.dataV = ByteBuffer.allocateDirect(strideUV * chromaHeight);
    }

    /** A blank width x height buffer with tightly packed planes. */
    public static JavaI420Buffer allocate(int width, int height) {
        int chromaWidth = (width + 1) / 2;
        return new JavaI420Buffer(width, height, width, chromaWidth, (height + 1) / 2);
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return dataY.slice(); }
    @Override public ByteBuffer getDataU() { return dataU.slice(); }
    @Override public ByteBuffer getDataV() { return dataV.slice(); }
    @Override public int getStrideY() { return strideY; }
    @Override public int getStrideU() { return strideUV; }
    @Override public int getStrideV() { return strideUV; }

    @Override
    public VideoFrame.I420Buffer toI420() { return this; }

    /** The planes are garbage-collected Java memory: nothing to free. */
    @Override
    public void release() {}

    /** Nearest-neighbour sampling of each plane. */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                          int scaleWidth, int scaleHeight) {
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(dataY, strideY, cropX, cropY, cropWidth, cropHeight, out.dataY, out.strideY, scaleWidth, scaleHeight);
        int cw = (scaleWidth + 1) / 2, ch = (scaleHeight + 1) / 2;
        scalePlane(dataU, strideUV, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.dataU, out.strideUV, cw, ch);
        scalePlane(dataV, strideUV, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.dataV, out.strideUV, cw, ch);
        return out;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int srcW, int srcH,
                                   ByteBuffer dst, int dstStride, int dstW, int dstH) {
        for (int y = 0; y < dstH; y++) {
            int srcRow = (y0 + y * srcH / dstH) * srcStride;
            for (int x = 0; x < dstW; x++) {
                dst.put(y * dstStride + x, src.get(srcRow + x0 + x * srcW / dstW));
            }
        }
    }
}
