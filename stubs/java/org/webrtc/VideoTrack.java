// Stand-in for WebRTC's VideoTrack: hands each frame of its source to every sink added.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    public VideoTrack(String id, VideoSource source) {
        super(id, "video");
        source.addTrack(this);
    }

    public void addSink(VideoSink sink) { sinks.add(sink); }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    void deliver(VideoFrame frame) {
        for (VideoSink sink : sinks) sink.onFrame(frame);
    }
}
