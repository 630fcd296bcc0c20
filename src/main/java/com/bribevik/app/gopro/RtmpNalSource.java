package com.bribevik.app.gopro;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A NalSource that acts as a minimal RTMP server for a GoPro publisher.
 *
 * <ol>
 *   <li>Listen for TCP connections on the given port.</li>
 *   <li>Do a minimal RTMP server handshake, ack chunk sizes, answer connect/createStream, and
 *       accept the publish.</li>
 *   <li>Demux the incoming H.264 video tags into NALs (see {@link FlvVideoDemuxer}) and
 *       feed the {@link NalSource} the decoder pulls from.</li>
 * </ol>
 */
public class RtmpNalSource implements NalSource {

    private static final String TAG = "RtmpNalSource";

    /** Chunk stream ids for outgoing protocol control and command messages. */
    private static final int PROTO_CSID = 2;
    private static final int CMD_CSID = 3;

    private final LinkedBlockingQueue<byte[]> nalQueue = new LinkedBlockingQueue<>(512);

    // ---- signaling ----
    /** Fired once, on the first H.264 NAL after a fresh publish — i.e. "the GoPro is actually connected". */
    public void setOnFirstFrame(Runnable r) { onFirstFrame = r; }
    /** Fired when a publisher's connection drops. */
    public void setOnDisconnect(Runnable r) { onDisconnect = r; }

    private volatile Runnable onFirstFrame;
    private volatile Runnable onDisconnect;
    private volatile boolean firstFrameSeen = false;

    private final int port;
    private volatile boolean running = false;

    private ServerSocket serverSocket;
    private Thread acceptThread;
    /** The publisher's connection while one is open, so that close can end its session. */
    private volatile Socket clientSocket;

    // RTMP framing state (per accepted connection)
    private int inChunkSize = 128;
    private int outChunkSize = 4096;

    /** A previously-seen message header on a chunk stream, so fmt=1/2/3 chunks can reuse its fields. */
    private static class ChunkStream {
        long timestamp; int length; int typeId; int streamId;
        // in-progress reassembly
        byte[] buf; int bufPos;
    }
    private final Map<Integer, ChunkStream> chunkStreams = new HashMap<>();

    public RtmpNalSource(int port) {
        this.port = port;
        start();
    }

    /** Start the RTMP server. */
    private void start() {
        running = true;
        acceptThread = new Thread(this::acceptLoop, "RtmpServer:" + port);
        acceptThread.start();
        Log.i(TAG, "RTMP server starting on :" + port);
    }

    private void acceptLoop() {
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            Log.i(TAG, "listening on :" + port + " — waiting for GoPro publisher");
            while (running) {
                Socket client = serverSocket.accept();
                clientSocket = client;
                Log.i(TAG, "publisher connected from " + client.getRemoteSocketAddress());
                try {
                    handleClient(client);
                } catch (Exception e) {
                    Log.e(TAG, "client session ended: " + e.getMessage(), e);
                } finally {
                    try { client.close(); } catch (Exception ignored) {}
                }
                // A publisher came and went — signal so the app can reset/reconnect.
                if (firstFrameSeen) {
                    firstFrameSeen = false;
                    Runnable d = onDisconnect;
                    if (d != null) { try { d.run(); } catch (Exception ignored) {} }
                }
                if (running) Log.i(TAG, "publisher disconnected — waiting for reconnect");
            }
        } catch (Exception e) {
            if (running) Log.e(TAG, "accept loop failed (port in use? MediaMTX still holding 1935?): " + e.getMessage(), e);
        }
    }

    /** 1536-byte simplified handshake. */
    private void handshake(InputStream in, OutputStream out) throws IOException {
        DataInputStream din = new DataInputStream(in);
        int c0 = din.readUnsignedByte();
        byte[] c1 = new byte[1536];
        din.readFully(c1);
        Log.i(TAG, "handshake: got C0=" + c0 + " C1(" + c1.length + ")");

        byte[] s1 = new byte[1536];
        for (int i = 8; i < s1.length; i++) s1[i] = (byte) (i & 0xFF);

        out.write(0x03);        // S0
        out.write(s1);          // S1
        out.write(c1);          // S2 = echo C1
        out.flush();

        byte[] c2 = new byte[1536];
        din.readFully(c2);
        Log.i(TAG, "handshake complete");
    }

    // ---------------- framing ----------------

    private static int readU24(DataInputStream in) throws IOException {
        return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
    }

    /**
     * Read one RTMP message, reassembling chunks. Returns the chunk stream id, typeId, message
     * stream id and the message payload bytes, or null on EOF. Compressed headers (fmt 1/2/3) are
     * resolved against the state of their chunk stream.
     */
    private Object[] readMessage(DataInputStream in) throws IOException {
        while (true) {
            int byte0;
            try { byte0 = in.readUnsignedByte(); } catch (EOFException e) { return null; }
            int fmt = (byte0 >> 6) & 0x03;
            int csid = byte0 & 0x3F;
            if (csid == 0) csid = in.readUnsignedByte() + 64;
            else if (csid == 1) csid = in.readUnsignedByte() + 64 + (in.readUnsignedByte() << 8);

            ChunkStream cs = chunkStreams.get(csid);
            if (cs == null) { cs = new ChunkStream(); chunkStreams.put(csid, cs); }

            long ts = cs.timestamp;
            if (fmt == 0)      { ts = readU24(in); cs.length = readU24(in); cs.typeId = in.readUnsignedByte();
                                 cs.streamId = in.readUnsignedByte() | (in.readUnsignedByte() << 8) | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 24); }
            else if (fmt == 1) { ts = readU24(in); cs.length = readU24(in); cs.typeId = in.readUnsignedByte(); }
            else if (fmt == 2) { ts = readU24(in); }
            // fmt==3: continuation, inherits everything.
            if (ts == 0xFFFFFF) ts = in.readInt() & 0xFFFFFFFFL;
            cs.timestamp = ts;

            // The buffer grows with the bytes actually received rather than the advertised length.
            if (cs.buf == null) { cs.buf = new byte[Math.min(cs.length, inChunkSize)]; cs.bufPos = 0; }
            int take = Math.min(cs.length - cs.bufPos, inChunkSize);
            if (take < 0) throw new IOException("chunk stream " + csid + " length changed mid-message");
            if (cs.bufPos + take > cs.buf.length) {
                int grown = Math.max(cs.bufPos + take, Math.min(cs.length, cs.buf.length * 2));
                cs.buf = Arrays.copyOf(cs.buf, grown);
            }
            in.readFully(cs.buf, cs.bufPos, take);
            cs.bufPos += take;
            if (cs.bufPos >= cs.length) {
                byte[] payload = cs.buf;
                int typeId = cs.typeId, streamId = cs.streamId;
                cs.buf = null; cs.bufPos = 0;
                return new Object[]{csid, typeId, streamId, payload};
            }
        }
    }

    // ---------------- session ----------------

    private void handleClient(Socket client) throws IOException {
        BufferedInputStream in = new BufferedInputStream(client.getInputStream());
        BufferedOutputStream out = new BufferedOutputStream(client.getOutputStream());

        handshake(in, out);

        DataInputStream din = new DataInputStream(in);
        chunkStreams.clear();
        inChunkSize = 128;

        while (running) {
            Object[] msg = readMessage(din);
            if (msg == null) { Log.i(TAG, "EOF from publisher"); return; }
            int typeId = (int) msg[1];
            byte[] payload = (byte[]) msg[3];

            switch (typeId) {
                case 1: // Set Chunk Size (client -> us)
                    if (payload.length < 4) throw new IOException("short Set Chunk Size message");
                    int requested = beInt(payload, 0) & 0x7FFFFFFF; // high bit is reserved (0)
                    if (requested < 1) throw new IOException("invalid chunk size " + requested);
                    inChunkSize = requested;
                    Log.i(TAG, "client Set Chunk Size = " + inChunkSize);
                    break;
                case 9: // video
                    demuxVideo(payload);
                    break;
                case 20: // AMF0 command
                case 17: // AMF3-wrapped command
                    handleCommand(payload, out, typeId == 17);
                    break;
                default:
                    // ignore (set ack size, ack, user control, audio)
                    break;
            }
        }
    }

    private void handleCommand(byte[] payload, OutputStream out, boolean amf3) throws IOException {
        Amf.Reader r = new Amf.Reader(payload, amf3 ? 1 : 0); // amf3 payloads start with an encoding byte
        String name = r.readString();
        double txn = r.readNumber();
        Log.i(TAG, "command: " + name + " txn=" + txn);

        if ("connect".equals(name)) {
            sendWindowAckSize(out, 2500000);
            sendSetPeerBandwidth(out, 2500000, 2);
            sendSetChunkSize(out, outChunkSize);
            sendConnectResult(out, txn);
        } else if ("createStream".equals(name)) {
            sendCreateStreamResult(out, txn, 1);
        } else if ("publish".equals(name)) {
            sendOnStatus(out, "NetStream.Publish.Start", "Publishing live", 1);
            Log.i(TAG, "publish accepted — expecting video");
        }
        // releaseStream, FCPublish, deleteStream and anything else need no reply.
        out.flush();
    }

    private void demuxVideo(byte[] payload) {
        FlvVideoDemuxer.demux(payload, this::enqueueNal);
    }

    private void enqueueNal(byte[] nal) {
        // A video NAL arriving means the publisher is actually live; fire the first-frame callback once.
        if (!firstFrameSeen) {
            firstFrameSeen = true;
            Log.i(TAG, "first video NAL received — publisher is live");
            Runnable f = onFirstFrame;
            if (f != null) { try { f.run(); } catch (Exception ignored) {} }
        }
        // Drop oldest if the decoder falls behind (keep latency low).
        if (!nalQueue.offer(nal)) {
            nalQueue.poll();
            nalQueue.offer(nal);
        }
    }

    // ---------------- outgoing messages (we -> client) ----------------

    private void writeMessage(OutputStream out, int csid, int typeId, int streamId, byte[] payload) throws IOException {
        // Chunk header: fmt=0, chunk stream id < 64, full 11-byte message header.
        out.write(csid & 0x3F);
        int length = payload.length;
        out.write(0); out.write(0); out.write(0);          // timestamp (0)
        out.write((length >> 16) & 0xFF);                  // message length
        out.write((length >> 8) & 0xFF);
        out.write(length & 0xFF);
        out.write(typeId);
        out.write(streamId & 0xFF);                        // message stream id (LE)
        out.write((streamId >> 8) & 0xFF);
        out.write((streamId >> 16) & 0xFF);
        out.write((streamId >> 24) & 0xFF);
        out.write(payload);
        // written as a single chunk; payloads larger than outChunkSize would need fmt=3 continuations
    }

    private void sendWindowAckSize(OutputStream out, int size) throws IOException {
        writeMessage(out, PROTO_CSID, 5, 0, beBytes(size));
    }

    private void sendSetPeerBandwidth(OutputStream out, int size, int type) throws IOException {
        writeMessage(out, PROTO_CSID, 6, 0, new byte[]{ (byte)(size >> 24), (byte)(size >> 16), (byte)(size >> 8), (byte)size, (byte) type });
    }

    private void sendSetChunkSize(OutputStream out, int size) throws IOException {
        writeMessage(out, PROTO_CSID, 1, 0, beBytes(size));
    }

    private void sendConnectResult(OutputStream out, double txn) throws IOException {
        Amf.Writer w = new Amf.Writer();
        w.writeString("_result"); w.writeNumber(txn);
        w.beginObject();
        w.objKey("fmsVer"); w.writeString("FMS/3,0,1,123");
        w.objKey("capabilities"); w.writeNumber(31);
        w.endObject();
        w.beginObject();
        w.objKey("level"); w.writeString("status");
        w.objKey("code"); w.writeString("NetConnection.Connect.Success");
        w.objKey("description"); w.writeString("Connection succeeded.");
        w.objKey("objectEncoding"); w.writeNumber(0);
        w.endObject();
        writeMessage(out, CMD_CSID, 20, 0, w.toBytes());
    }

    private void sendCreateStreamResult(OutputStream out, double txn, int streamId) throws IOException {
        Amf.Writer w = new Amf.Writer();
        w.writeString("_result"); w.writeNumber(txn); w.writeNull(); w.writeNumber(streamId);
        writeMessage(out, CMD_CSID, 20, 0, w.toBytes());
    }

    private void sendOnStatus(OutputStream out, String code, String description, int streamId) throws IOException {
        Amf.Writer w = new Amf.Writer();
        w.writeString("onStatus"); w.writeNumber(0); w.writeNull();
        w.beginObject();
        w.objKey("level"); w.writeString("status");
        w.objKey("code"); w.writeString(code);
        w.objKey("description"); w.writeString(description);
        w.endObject();
        writeMessage(out, CMD_CSID, 20, streamId, w.toBytes());
    }

    private static int beInt(byte[] b, int o) {
        return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
    }
    private static byte[] beBytes(int v) {
        return new byte[]{ (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte) v };
    }

    // ---------------- NalSource ----------------

    @Override
    public byte[] readNal() throws InterruptedException {
        byte[] nal = nalQueue.poll(1, TimeUnit.SECONDS);
        while (nal == null && running) nal = nalQueue.poll(1, TimeUnit.SECONDS);
        return nal;
    }

    @Override
    public void close() {
        running = false;
        try { if (serverSocket != null) serverSocket.close(); } catch (Exception ignored) {}
        try { Socket c = clientSocket; if (c != null) c.close(); } catch (Exception ignored) {}
        nalQueue.clear();
    }
}
