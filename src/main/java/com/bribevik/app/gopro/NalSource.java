package com.bribevik.app.gopro;

/** A source of H.264 NAL units (without Annex-B start codes). Blocks until one is available or the source ends. */
public interface NalSource {
    /** @return the NAL bytes (no start code), or null when the source has ended. */
    byte[] readNal() throws InterruptedException;

    void close();
}
