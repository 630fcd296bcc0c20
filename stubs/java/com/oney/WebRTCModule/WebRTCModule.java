// Stand-in for react-native-webrtc's WebRTCModule (it starts WebRTC's native Android engine, which
// cannot load on this JVM): local video tracks fed by a capturer, and local streams of them.
package com.oney.WebRTCModule;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.MediaStreamTrack;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class WebRTCModule extends ReactContextBaseJavaModule {
    private final Map<String, MediaStreamTrack> localTracks = new ConcurrentHashMap<>();

    public WebRTCModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() { return "WebRTCModule"; }

    /** A peer connection id of -1 names the local tracks; there are no peer connections here. */
    public MediaStreamTrack getTrack(int pcId, String trackId) {
        return pcId == -1 ? localTracks.get(trackId) : null;
    }

    /** A started local track whose frames come from the controller's capturer, or null. */
    public VideoTrack createVideoTrack(AbstractVideoCaptureController controller) {
        controller.initializeVideoCapturer();
        VideoCapturer capturer = controller.videoCapturer;
        if (capturer == null) return null;
        VideoSource source = new VideoSource();
        capturer.initialize(new SurfaceTextureHelper(), getReactApplicationContext(), source.getCapturerObserver());
        VideoTrack track = new VideoTrack(UUID.randomUUID().toString(), source);
        localTracks.put(track.id(), track);
        controller.startCapture();
        return track;
    }

    /** Groups the tracks into a new local stream; the callback gets its id and each track's info. */
    public void createStream(MediaStreamTrack[] tracks,
                             GetUserMediaImpl.BiConsumer<String, ArrayList<WritableMap>> successCallback) {
        ArrayList<WritableMap> tracksInfo = new ArrayList<>();
        for (MediaStreamTrack track : tracks) {
            WritableMap info = Arguments.createMap();
            info.putString("id", track.id());
            info.putString("kind", track.kind());
            tracksInfo.add(info);
        }
        successCallback.accept(UUID.randomUUID().toString(), tracksInfo);
    }
}
