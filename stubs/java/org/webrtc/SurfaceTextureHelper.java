// Stand-in for WebRTC's SurfaceTextureHelper: owns the SurfaceTexture that a decoder renders
// into. Turning its GPU texture into frames takes OpenGL, which this JVM has not, so this
// stand-in hands its listener no frames.
package org.webrtc;

import android.graphics.SurfaceTexture;

public class SurfaceTextureHelper {
    private final SurfaceTexture surfaceTexture = new SurfaceTexture(0);

    public SurfaceTexture getSurfaceTexture() { return surfaceTexture; }

    public void setTextureSize(int width, int height) {
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    public void startListening(VideoSink listener) {}

    public void stopListening() {}
}
