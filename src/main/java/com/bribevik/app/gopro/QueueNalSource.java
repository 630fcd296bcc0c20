package com.bribevik.app.gopro;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A NalSource fed by a producer thread. Bounded queue to avoid unbounded buffering — if the
 * decoder falls behind, old undecoded NALs are dropped.
 */
public final class QueueNalSource implements NalSource {
    private final LinkedBlockingQueue<byte[]> queue;
    private volatile boolean ended = false;

    public QueueNalSource(int capacity) {
        this.queue = new LinkedBlockingQueue<>(Math.max(1, capacity));
    }

    public QueueNalSource() { this(256); }

    /** Offer a NAL; if the queue is full, drop the oldest to stay live. */
    public void push(byte[] nal) {
        if (nal == null || ended) return;
        if (!queue.offer(nal)) {
            queue.poll();
            queue.offer(nal);
        }
    }

    /** Signal the producer is finished; readNal returns null once the queue drains. */
    public void end() { ended = true; }

    @Override
    public byte[] readNal() throws InterruptedException {
        byte[] nal = queue.poll(1, TimeUnit.SECONDS);
        while (nal == null && !ended) {
            nal = queue.poll(1, TimeUnit.SECONDS);
        }
        return nal; // null only when ended and drained
    }

    @Override
    public void close() {
        ended = true;
        queue.clear();
    }
}
