/*
 * Wraps H.264 NAL units, given without start codes, in RTP packets that carry a 12-byte header,
 * payload type 96 and a fixed SSRC. Each packet consumes one 16-bit sequence number, and that
 * number persists across calls. Calls therefore have to be made in send order on one instance per
 * stream, and the class has no locking of its own.
 */
package com.bribevik.app.atak;

import java.util.ArrayList;
import java.util.List;

/**
 * RtpH264Packetizer — RFC 6184 packetization with PT=96, using single NAL unit
 * packets or FU-A fragments.
 */
public final class RtpH264Packetizer {
    public static final int H264_PAYLOAD_TYPE = 96;
    private static final int FU_A = 28;

    private final long ssrc;
    private final int maxPayload;
    private int sequence;

    public RtpH264Packetizer(long ssrc, int initialSequence) {
        this(ssrc, initialSequence, 1400);
    }

    public RtpH264Packetizer(long ssrc, int initialSequence, int maxPayload) {
        // Masking keeps the SSRC in the unsigned 32-bit range and the sequence in the 16-bit range
        // written to the header.
        this.ssrc = ssrc & 0xffffffffL;
        this.sequence = initialSequence & 0xffff;
        // The floor of 16 keeps the FU-A chunk budget (maxPayload - 2) positive.
        this.maxPayload = Math.max(maxPayload, 16);
    }

    public int currentSequence() {
        return sequence & 0xffff;
    }

    public List<byte[]> packetize(byte[] nal, long timestamp, boolean lastNalOfAccessUnit) {
        List<byte[]> packets = new ArrayList<>();
        if (nal == null || nal.length == 0) {
            return packets;
        }
        // A unit that fits is sent whole as a single NAL unit packet, carrying the caller's
        // marker.
        if (nal.length <= maxPayload) {
            packets.add(rtpPacket(nal, 0, nal.length, timestamp, lastNalOfAccessUnit));
            return packets;
        }
        // The original header byte is not copied into fragments. Its F/NRI bits go into the FU
        // indicator and its type into each FU header. For example, 3000 bytes with maxPayload 1400
        // leave 2999 bytes and a 1398-byte budget, giving chunks of 1398, 1398 and 203. The start
        // bit is set on the first and the end bit on the last.
        byte header = nal[0];
        int fnri = header & 0xe0;
        int nalType = header & 0x1f;
        byte fuIndicator = (byte) (fnri | FU_A);
        int offset = 1;
        int remaining = nal.length - 1;
        boolean start = true;
        int payloadBudget = maxPayload - 2;
        while (remaining > 0) {
            int chunk = Math.min(payloadBudget, remaining);
            boolean end = chunk == remaining;
            byte fuHeader = (byte) ((start ? 0x80 : 0) | (end ? 0x40 : 0) | nalType);
            byte[] payload = new byte[chunk + 2];
            payload[0] = fuIndicator;
            payload[1] = fuHeader;
            System.arraycopy(nal, offset, payload, 2, chunk);
            // Only the final fragment of the access unit's last NAL sets the marker.
            packets.add(rtpPacket(payload, 0, payload.length, timestamp, lastNalOfAccessUnit && end));
            offset += chunk;
            remaining -= chunk;
            start = false;
        }
        return packets;
    }

    private byte[] rtpPacket(byte[] payload, int off, int len, long timestamp, boolean marker) {
        byte[] out = new byte[12 + len];
        out[0] = (byte) 0x80; // V=2
        out[1] = (byte) ((marker ? 0x80 : 0x00) | (H264_PAYLOAD_TYPE & 0x7f));
        out[2] = (byte) ((sequence >> 8) & 0xff);
        out[3] = (byte) (sequence & 0xff);
        out[4] = (byte) ((timestamp >> 24) & 0xff);
        out[5] = (byte) ((timestamp >> 16) & 0xff);
        out[6] = (byte) ((timestamp >> 8) & 0xff);
        out[7] = (byte) (timestamp & 0xff);
        out[8] = (byte) ((ssrc >> 24) & 0xff);
        out[9] = (byte) ((ssrc >> 16) & 0xff);
        out[10] = (byte) ((ssrc >> 8) & 0xff);
        out[11] = (byte) (ssrc & 0xff);
        System.arraycopy(payload, off, out, 12, len);
        // The sequence advances after being written, wrapping from 65535 to 0.
        sequence = (sequence + 1) & 0xffff;
        return out;
    }
}
