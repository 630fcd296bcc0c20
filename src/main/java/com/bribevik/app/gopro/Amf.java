package com.bribevik.app.gopro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The AMF0 values that RTMP commands carry, as far as {@link RtmpNalSource} reads and writes them. */
final class Amf {
    private static final int NUMBER = 0x00, STRING = 0x02, OBJECT = 0x03, NULL = 0x05, OBJECT_END = 0x09;

    private Amf() {}

    /** Reads typed values one after another from a command payload. */
    static final class Reader {
        private final byte[] data;
        private int pos;

        Reader(byte[] payload, int offset) {
            this.data = payload;
            this.pos = offset;
        }

        /** A string value: marker 0x02, u16 length, UTF-8 bytes. */
        String readString() throws IOException {
            expect(STRING, 2);
            int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            pos += 2;
            need(len);
            String s = new String(data, pos, len, StandardCharsets.UTF_8);
            pos += len;
            return s;
        }

        /** A number value: marker 0x00, 8-byte big-endian IEEE 754 double. */
        double readNumber() throws IOException {
            expect(NUMBER, 8);
            long bits = 0;
            for (int i = 0; i < 8; i++) bits = (bits << 8) | (data[pos++] & 0xFF);
            return Double.longBitsToDouble(bits);
        }

        private void expect(int marker, int bodyBytes) throws IOException {
            need(1);
            int got = data[pos] & 0xFF;
            if (got != marker) throw new IOException("AMF0 marker " + got + " at " + pos + ", expected " + marker);
            pos++;
            need(bodyBytes);
        }

        private void need(int n) throws IOException {
            if (pos + n > data.length) throw new IOException("AMF0 value cut short at " + pos);
        }
    }

    /** Builds a command payload value by value. */
    static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void writeString(String s) {
            out.write(STRING);
            utf(s);
        }

        void writeNumber(double d) {
            out.write(NUMBER);
            long bits = Double.doubleToLongBits(d);
            for (int shift = 56; shift >= 0; shift -= 8) out.write((int) (bits >> shift) & 0xFF);
        }

        void writeNull() { out.write(NULL); }

        void beginObject() { out.write(OBJECT); }

        /** A property name inside an object: u16 length and UTF-8, with no marker. */
        void objKey(String key) { utf(key); }

        /** An empty name followed by the object-end marker. */
        void endObject() {
            out.write(0);
            out.write(0);
            out.write(OBJECT_END);
        }

        byte[] toBytes() { return out.toByteArray(); }

        private void utf(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.write((b.length >> 8) & 0xFF);
            out.write(b.length & 0xFF);
            out.write(b, 0, b.length);
        }
    }
}
