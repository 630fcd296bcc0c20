package com.bribevik.app.gopro;

/**
 * Pure-JVM YUV plane-packing helpers with no Android/WebRTC dependency, converting a strided
 * I420 frame into tightly-packed I420 or NV12 layouts.
 */
public final class YuvFrameConverter {

    private YuvFrameConverter() {}

    /** Chroma width/height are half the luma dims, rounded up (odd luma dims still get a chroma pixel). */
    public static int chromaWidth(int w) { return (w + 1) / 2; }

    public static int chromaHeight(int h) { return (h + 1) / 2; }

    /** Byte size of a tightly-packed planar YUV frame of the given luma dims (3/2 bytes per pixel). */
    public static int packedSize(int w, int h) {
        return w * h + 2 * chromaWidth(w) * chromaHeight(h);
    }

    /**
     * Pack an I420 frame that may have row strides larger than its width into a tightly-packed
     * NV12 buffer: full-size Y plane, then one interleaved CbCr plane at half resolution
     * (U and V interleaved, NV12 chroma order is U then V).
     *
     * @param y Y plane
     * @param yStride Y row stride in bytes (>= w)
     * @param u U plane
     * @param uStride U row stride in bytes (>= chromaWidth)
     * @param v V plane
     * @param vStride V row stride in bytes (>= chromaWidth)
     * @param w luma width
     * @param h luma height
     * @return packed NV12 frame
     */
    public static byte[] i420ToNv12(byte[] y, int yStride, byte[] u, int uStride, byte[] v,
                                    int vStride, int w, int h) {
        int cw = chromaWidth(w), ch = chromaHeight(h);
        byte[] out = new byte[packedSize(w, h)];
        int pos = copyPlane(y, yStride, w, h, out, 0);
        for (int row = 0; row < ch; row++) {
            int uRow = row * uStride, vRow = row * vStride;
            for (int col = 0; col < cw; col++) {
                out[pos++] = u[uRow + col];
                out[pos++] = v[vRow + col];
            }
        }
        return out;
    }

    /**
     * Pack an I420 frame that may have row strides larger than its width into a tightly-packed I420
     * buffer (separate Y plane, then U, then V), suitable for a WebRTC I420 video frame buffer.
     *
     * @param y Y plane
     * @param yStride Y row stride in bytes (>= w)
     * @param u U plane
     * @param uStride U row stride in bytes (>= chromaWidth)
     * @param v V plane
     * @param vStride V row stride in bytes (>= chromaWidth)
     * @param w luma width
     * @param h luma height
     * @return packed I420 frame
     */
    public static byte[] i420ToI420Packed(byte[] y, int yStride, byte[] u, int uStride, byte[] v,
                                          int vStride, int w, int h) {
        int cw = chromaWidth(w), ch = chromaHeight(h);
        byte[] out = new byte[packedSize(w, h)];
        int pos = 0;
        pos = copyPlane(y, yStride, w, h, out, pos);
        pos = copyPlane(u, uStride, cw, ch, out, pos);
        copyPlane(v, vStride, cw, ch, out, pos);
        return out;
    }

    /** Copy `height` rows of `rowBytes` each from a strided source into a tightly-packed destination. */
    private static int copyPlane(byte[] src, int srcStride, int rowBytes, int height, byte[] dst, int dstPos) {
        for (int row = 0; row < height; row++) {
            System.arraycopy(src, row * srcStride, dst, dstPos, rowBytes);
            dstPos += rowBytes;
        }
        return dstPos;
    }
}
