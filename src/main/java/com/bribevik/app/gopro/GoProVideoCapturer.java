/*
 * Decodes H.264 NAL units pulled from a NalSource with a MediaCodec that renders straight onto the
 * WebRTC helper's SurfaceTexture, and the helper passes each texture frame on to the capturer
 * observer. initialize must run before startCapture, because it stores the helper and observer
 * that startCapture uses. startCapture starts a decode thread that pulls NALs, adds a start code
 * and queues them with made-up timestamps. stopCapture clears the running flag, closes the source,
 * joins the thread and releases the decoder and surface.
 */
package com.bribevik.app.gopro;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

public class GoProVideoCapturer implements VideoCapturer {
    private static final String TAG = "GoProVideoCapturer";
    private static final String MIME = "video/avc";

    private final NalSource nalSource;
    private final int width, height, fps;

    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;

    private MediaCodec decoder;
    private Surface outputSurface;
    private Thread decodeThread;
    private volatile boolean running = false;

    public GoProVideoCapturer(NalSource nalSource, int width, int height, int fps) {
        this.nalSource = nalSource;
        this.width = width;
        this.height = height;
        // A zero or negative fps falls back to 30, which also keeps the frameUs division away from
        // zero.
        this.fps = fps > 0 ? fps : 30;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context,
                            CapturerObserver observer) {
        this.surfaceTextureHelper = helper;
        this.capturerObserver = observer;
    }

    @Override
    public void startCapture(int w, int h, int fps) {
        if (running) return;
        running = true;
        capturerObserver.onCapturerStarted(true);

        // The texture is sized from the constructor's dimensions; the startCapture arguments are
        // not used.
        surfaceTextureHelper.setTextureSize(width, height);
        surfaceTextureHelper.startListening(frame -> capturerObserver.onFrameCaptured(frame));

        // The decoder's output surface wraps the helper's SurfaceTexture, so each rendered output
        // reaches the listener above as a texture frame.
        outputSurface = new Surface(surfaceTextureHelper.getSurfaceTexture());
        decodeThread = new Thread(this::decodeLoop, "GoProDecodeThread");
        decodeThread.start();
    }

    private void decodeLoop() {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            decoder = MediaCodec.createDecoderByType(MIME);
            decoder.configure(format, outputSurface, null, 0);
            decoder.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Timestamps are synthetic: at 30 fps each frame is 33333 µs, so the third picture NAL
            // is stamped 66666 µs.
            long frameUs = 1_000_000L / fps;
            long ptsCounter = 0;
            // A NAL that found no free input buffer; it is queued again after the outputs drain.
            byte[] pending = null;

            while (running) {
                byte[] nal = pending != null ? pending : nalSource.readNal();
                pending = null;
                // Null means the source ended or was closed; the loop exits and the finally block
                // releases the decoder.
                if (nal == null) break;

                // Waits at most 10 ms for a free input buffer.
                int inputIdx = decoder.dequeueInputBuffer(10_000);
                if (inputIdx >= 0) {
                    ByteBuffer buf = decoder.getInputBuffer(inputIdx);
                    buf.clear();
                    // NalSource yields NALs without a start code, so a 4-byte Annex-B prefix is
                    // written first, and the queued size is nal.length + 4.
                    buf.put(new byte[]{0x00, 0x00, 0x00, 0x01});
                    buf.put(nal);

                    // The low five bits of the NAL header give its type. SPS (7) and PPS (8) are
                    // flagged as codec config and do not advance the timestamp counter.
                    int nalType = nal.length > 0 ? (nal[0] & 0x1F) : 0;
                    boolean isConfig = (nalType == 7 || nalType == 8);
                    int flags = isConfig ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0;

                    decoder.queueInputBuffer(inputIdx, 0, nal.length + 4, ptsCounter * frameUs, flags);
                    if (!isConfig) ptsCounter++;
                } else {
                    pending = nal;
                }

                // Outputs are drained without blocking after each input. Config outputs are
                // released without rendering.
                int outIdx = decoder.dequeueOutputBuffer(info, 0);
                while (outIdx >= 0) {
                    boolean render = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0;
                    decoder.releaseOutputBuffer(outIdx, render);
                    outIdx = decoder.dequeueOutputBuffer(info, 0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "decode loop failed", e);
        } finally {
            releaseDecoder();
        }
    }

    private void releaseDecoder() {
        // When the decode thread has already released the decoder and surface, both fields are
        // null, so the call from stopCapture does nothing.
        try { if (decoder != null) { decoder.stop(); decoder.release(); } } catch (Exception ignored) {}
        decoder = null;
        try { if (outputSurface != null) outputSurface.release(); } catch (Exception ignored) {}
        outputSurface = null;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        if (!running) return;
        running = false;
        // Closed before the join: the decode thread may be blocked in readNal, which ends only
        // with the source, and must release the decoder itself before this one looks at it.
        try { nalSource.close(); } catch (Exception ignored) {}
        if (decodeThread != null) {
            // Waits at most 1.5 s for the decode thread to finish.
            decodeThread.join(1500);
            decodeThread = null;
        }
        try { if (surfaceTextureHelper != null) surfaceTextureHelper.stopListening(); } catch (Exception ignored) {}
        releaseDecoder();
        if (capturerObserver != null) capturerObserver.onCapturerStopped();
    }

    @Override
    public void dispose() {
        // Restores the interrupt status that the join may have cleared.
        try { stopCapture(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    @Override public void changeCaptureFormat(int w, int h, int fps) {}
    public boolean isScreencast() { return false; }
}
