// Stand-in for WebRTC's VideoSource: the frames its capturer observer gets go to its tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        // Ignored here; WebRTC's observer passes started and stopped state to its native source.
        @Override public void onCapturerStarted(boolean success) {}

        @Override public void onCapturerStopped() {}

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) track.deliver(frame);
        }
    };

    public CapturerObserver getCapturerObserver() { return capturerObserver; }

    void addTrack(VideoTrack track) { tracks.add(track); }
}
