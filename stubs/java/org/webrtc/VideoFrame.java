// Stand-in for WebRTC's VideoFrame (WebRTC's engine is native Android code that cannot load on
// this JVM): a picture buffer with its rotation.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();

        /** This buffer as I420, or null where it cannot be converted. */
        I420Buffer toI420();

        void release();

        /** Crops to the given rectangle and scales that to scaleWidth x scaleHeight. */
        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    private final Buffer buffer;
    private final int rotation;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
    }

    public Buffer getBuffer() { return buffer; }

    /** Clockwise rotation, in degrees, that makes the picture upright. */
    public int getRotation() { return rotation; }
}
