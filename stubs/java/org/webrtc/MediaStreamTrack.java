// Stand-in for WebRTC's MediaStreamTrack.
package org.webrtc;

/**
 * Keeps id and kind as plain fields, where WebRTC reads them from its native track.
 */
public class MediaStreamTrack {
    private final String id;
    private final String kind;

    protected MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() { return id; }

    public String kind() { return kind; }
}
