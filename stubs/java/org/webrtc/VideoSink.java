// Stand-in for WebRTC's VideoSink.
package org.webrtc;

/** Receives the frames of a track. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
