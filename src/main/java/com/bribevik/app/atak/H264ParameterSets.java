/*
 * Keeps the most recently offered H.264 SPS and PPS NAL units and turns them into the SDP
 * description of one H.264 RTP stream. offer() stores copies of parameter-set units, and
 * buildSdp() reads them back through profileLevelId() and spropParameterSets(). Every public
 * method is synchronized on the instance, so a thread feeding NAL units and a thread building SDP
 * see a consistent pair.
 */
package com.bribevik.app.atak;

/**
 * H264ParameterSets keeps the latest H.264 SPS and PPS NAL units and derives
 * SDP parameters from them.
 */
public final class H264ParameterSets {
    private static final char[] B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        .toCharArray();

    private byte[] sps;
    private byte[] pps;

    public synchronized boolean isComplete() {
        return sps != null && pps != null;
    }

    public synchronized byte[] sps() {
        return sps;
    }

    public synchronized byte[] pps() {
        return pps;
    }

    /** Offers a NAL unit without start code. Stores and returns true for an SPS (type 7) or PPS (type 8). */
    public synchronized boolean offer(byte[] nal) {
        if (nal == null || nal.length == 0) {
            return false;
        }
        // The low five bits of the NAL header are the unit type; for example, header 0x67 gives 7
        // (SPS) and 0x68 gives 8 (PPS).
        final int nalType = nal[0] & 0x1f;
        if (nalType == 7) {
            // The copy keeps the caller's later reuse of its buffer from altering the stored set,
            // and each new SPS replaces the previous one.
            sps = nal.clone();
            return true;
        }
        if (nalType == 8) {
            pps = nal.clone();
            return true;
        }
        return false;
    }

    public synchronized String profileLevelId() {
        if (sps == null || sps.length < 4) {
            return "42001e"; // Baseline profile, level 3.0 fallback
        }
        // Bytes 1 to 3 after the NAL header are profile, constraint flags and level, so an SPS
        // starting 67 42 00 1f yields "42001f".
        return String.format("%02x%02x%02x", sps[1] & 0xff, sps[2] & 0xff, sps[3] & 0xff);
    }

    public synchronized String spropParameterSets() {
        if (!isComplete()) {
            return "";
        }
        return base64(sps) + "," + base64(pps);
    }

    static String base64(byte[] in) {
        // Base64 emits four characters per three input bytes, rounded up, so 5 bytes reserve 8
        // characters.
        StringBuilder out = new StringBuilder(((in.length + 2) / 3) * 4);
        int i = 0;
        for (; i + 3 <= in.length; i += 3) {
            // Three bytes are packed into 24 bits and split into four 6-bit alphabet indices.
            int x = ((in[i] & 0xff) << 16) | ((in[i + 1] & 0xff) << 8) | (in[i + 2] & 0xff);
            out.append(B64[(x >> 18) & 0x3f]).append(B64[(x >> 12) & 0x3f])
                .append(B64[(x >> 6) & 0x3f]).append(B64[x & 0x3f]);
        }
        // A leftover byte gives two characters plus "==", and two leftover bytes give three
        // characters plus "=".
        int rem = in.length - i;
        if (rem == 1) {
            int x = (in[i] & 0xff) << 16;
            out.append(B64[(x >> 18) & 0x3f]).append(B64[(x >> 12) & 0x3f]).append("==");
        } else if (rem == 2) {
            int x = ((in[i] & 0xff) << 16) | ((in[i + 1] & 0xff) << 8);
            out.append(B64[(x >> 18) & 0x3f]).append(B64[(x >> 12) & 0x3f])
                .append(B64[(x >> 6) & 0x3f]).append('=');
        }
        return out.toString();
    }

    /** SDP for a single H.264 stream; includes sprop-parameter-sets once both SPS and PPS are known. */
    public synchronized String buildSdp(String streamId, String serverIp) {
        // packetization-mode=1 announces the FU-A fragmentation that RtpH264Packetizer produces
        // for large units.
        String fmtp = "a=fmtp:" + RtpH264Packetizer.H264_PAYLOAD_TYPE
            + " packetization-mode=1;profile-level-id=" + profileLevelId();
        String sprop = spropParameterSets();
        // The attribute is omitted until both SPS and PPS are known, because spropParameterSets()
        // returns an empty string before then.
        if (!sprop.isEmpty()) {
            fmtp += ";sprop-parameter-sets=" + sprop;
        }
        return "v=0\r\n"
            + "o=- 0 0 IN IP4 " + serverIp + "\r\n"
            + "s=BribeVik " + streamId + "\r\n"
            + "c=IN IP4 " + serverIp + "\r\n"
            + "t=0 0\r\n"
            + "m=video 0 RTP/AVP " + RtpH264Packetizer.H264_PAYLOAD_TYPE + "\r\n"
            + "a=rtpmap:" + RtpH264Packetizer.H264_PAYLOAD_TYPE + " H264/90000\r\n"
            + fmtp + "\r\n"
            + "a=control:streamid=0\r\n";
    }
}
