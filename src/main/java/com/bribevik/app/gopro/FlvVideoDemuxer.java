package com.bribevik.app.gopro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Splits the body of one RTMP video message (an FLV VIDEODATA tag body) into H.264 NAL units
 * without start codes. Only AVC (codec id 7) is read; a body of any other kind, or one cut
 * short, yields nothing.
 */
final class FlvVideoDemuxer {
    private static final int CODEC_AVC = 7;
    /** Frame type/codec byte, AVCPacketType byte, 3-byte composition time. */
    private static final int HEADER = 5;

    private FlvVideoDemuxer() {}

    static void demux(byte[] body, Consumer<byte[]> out) {
        if (body == null || body.length < HEADER || (body[0] & 0x0F) != CODEC_AVC) return;
        List<byte[]> nals = new ArrayList<>();
        int packetType = body[1] & 0xFF;
        boolean whole = packetType == 0 ? readConfigRecord(body, nals)
                : packetType == 1 && readLengthPrefixed(body, nals);
        // Nothing of a message that is cut short is handed on.
        if (!whole) return;
        for (byte[] nal : nals) out.accept(nal);
    }

    /** AVCDecoderConfigurationRecord: 5 header bytes, then the SPS list and the PPS list. */
    private static boolean readConfigRecord(byte[] b, List<byte[]> nals) {
        int p = HEADER + 5;
        if (p >= b.length) return false;
        int spsCount = b[p++] & 0x1F;
        p = readSets(b, p, spsCount, nals);
        if (p < 0 || p >= b.length) return false;
        int ppsCount = b[p++] & 0xFF;
        return readSets(b, p, ppsCount, nals) >= 0;
    }

    /** count entries of u16 length and bytes; returns the position after them, or -1 if cut short. */
    private static int readSets(byte[] b, int p, int count, List<byte[]> nals) {
        for (int i = 0; i < count; i++) {
            if (p + 2 > b.length) return -1;
            int len = ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
            p += 2;
            if (p + len > b.length) return -1;
            nals.add(Arrays.copyOfRange(b, p, p + len));
            p += len;
        }
        return p;
    }

    /** NAL units, each behind a 4-byte big-endian length. */
    private static boolean readLengthPrefixed(byte[] b, List<byte[]> nals) {
        int p = HEADER;
        while (p < b.length) {
            if (p + 4 > b.length) return false;
            long len = ((long) (b[p] & 0xFF) << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
            p += 4;
            if (p + len > b.length) return false;
            nals.add(Arrays.copyOfRange(b, p, p + (int) len));
            p += (int) len;
        }
        return true;
    }
}
