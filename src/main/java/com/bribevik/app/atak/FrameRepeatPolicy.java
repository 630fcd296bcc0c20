package com.bribevik.app.atak;

/**
 * FrameRepeatPolicy decides when the last frame should be sent again.
 *
 * <p>Once no new frame has arrived for the idle threshold, the last frame is
 * repeated at the frame interval to keep the stream alive.
 */
public final class FrameRepeatPolicy {
    private final long frameIntervalMs;
    private final long idleThresholdMs;

    public FrameRepeatPolicy(int targetFps) {
        // Non-positive fps falls back to 30. At 30 fps the interval is 33 ms and the threshold
        // max(200, 66) = 200 ms; above 1000 fps the interval clamps to 1 ms.
        int fps = targetFps <= 0 ? 30 : targetFps;
        this.frameIntervalMs = Math.max(1L, 1000L / fps);
        this.idleThresholdMs = Math.max(200L, frameIntervalMs * 2L);
    }

    FrameRepeatPolicy(long frameIntervalMs, long idleThresholdMs) {
        this.frameIntervalMs = Math.max(1L, frameIntervalMs);
        this.idleThresholdMs = Math.max(1L, idleThresholdMs);
    }

    public long frameIntervalMs() {
        return frameIntervalMs;
    }

    public long idleThresholdMs() {
        return idleThresholdMs;
    }

    public boolean shouldRepeat(boolean hasFrame, long newestFrameMs, long lastSentFrameMs, long nowMs) {
        if (!hasFrame) {
            return false;
        }
        // No repeats while the newest frame is younger than the threshold.
        if (nowMs - newestFrameMs < idleThresholdMs) {
            return false;
        }
        return nowMs - lastSentFrameMs >= frameIntervalMs;
    }
}
