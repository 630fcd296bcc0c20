// Stand-in for react-native-webrtc's AbstractVideoCaptureController: makes a capturer and starts it
// at the size and rate it was given.
package com.oney.WebRTCModule;

import org.webrtc.VideoCapturer;

public abstract class AbstractVideoCaptureController {
    private final int width, height, fps;
    VideoCapturer videoCapturer;

    public AbstractVideoCaptureController(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public void initializeVideoCapturer() { videoCapturer = createVideoCapturer(); }

    public void startCapture() { videoCapturer.startCapture(width, height, fps); }

    protected abstract VideoCapturer createVideoCapturer();
}
