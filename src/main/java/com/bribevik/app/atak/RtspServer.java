package com.bribevik.app.atak;

import android.util.Log;

import com.bribevik.app.gopro.NalSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small single-port, multi-path RTSP (RFC 2326) server that serves live H.264
 * (RFC 6184) over RTP/RTCP interleaved on the RTSP TCP connection. Each
 * registered URL path maps to a {@link MediaTrack} fed by a {@link NalSource};
 * all viewers of a path share that one source.
 *
 * <p>SDP is derived from the SPS/PPS seen in the source's stream. Each track
 * paces itself to its own fps.
 */
public final class RtspServer {
    private static final String TAG = "AtakRtspServer";
    private static final int RTP_CLOCK_HZ = 90_000;

    private final int port;
    private volatile boolean running = false;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    /**
     * Connection threads read this map without taking the server's lock.
     */
    private final Map<String, MediaTrack> tracks = new ConcurrentHashMap<>();
    /** How long DESCRIBE waits for SPS/PPS before answering 503. */
    private volatile long describeTimeoutMs = 20_000;

    public void setDescribeTimeoutMs(long ms) { describeTimeoutMs = ms; }

    /**
     * Demand-driven serving hooks. onDemand fires when the first client shows
     * interest in a path (DESCRIBE), onIdle when the last interested client
     * disconnects. With no listener set, tracks just serve whatever source is
     * attached.
     */
    public interface DemandListener { void onDemand(String path); void onIdle(String path); }
    private volatile DemandListener demandListener;
    public void setDemandListener(DemandListener l) { demandListener = l; }

    private final AtomicInteger sessionCounter = new AtomicInteger(1);

    /** Bind to {@code port} (0 → ephemeral; see {@link #port()}). */
    public RtspServer(int port) { this.port = Math.max(port, 0); }

    public int port() {
        // Once bound (incl. the ephemeral port-0 case) report the real port;
        // before that fall back to the requested one.
        ServerSocket s = serverSocket;
        return (s != null && s.isBound()) ? s.getLocalPort() : port;
    }

    // ─── Track registry ──────────────────────────────────────────────────

    /**
     * Register {@code path} so it answers requests, but with no source
     * attached: DESCRIBE waits and then answers 503 until
     * {@link #attachSource} feeds SPS/PPS.
     */
    public synchronized void registerPath(String path) {
        String key = normalize(path);
        if (!tracks.containsKey(key)) {
            // A placeholder fps, replaced when a source is attached.
            tracks.put(key, new MediaTrack(key, 30));
            Log.i(TAG, "registered path /" + key + " (source pending)");
        }
    }

    /** Attach/replace the source for a registered path and start streaming. */
    public synchronized void attachSource(String path, NalSource source, int fps) {
        String key = normalize(path);
        MediaTrack t = tracks.get(key);
        if (t == null) {
            t = new MediaTrack(key, fps > 0 ? fps : 30);
            tracks.put(key, t);
        }
        // A non-positive fps falls back to 30.
        t.attach(source, fps > 0 ? fps : 30);
        Log.i(TAG, "serving path /" + key + " (source attached)");
    }

    /** Detach and close the source of a path; the path stays registered. */
    public synchronized void detachSource(String path) {
        MediaTrack t = tracks.get(normalize(path));
        if (t != null) t.detach();
    }

    /** register + attach in one shot. */
    public synchronized void addPath(String path, NalSource source, int fps) {
        registerPath(path);
        attachSource(path, source, fps);
    }

    public synchronized void removePath(String path) {
        MediaTrack t = tracks.remove(normalize(path));
        if (t != null) t.stop();
    }

    /** Names of the RTSP paths currently being served. */
    public String[] servedPaths() { return tracks.keySet().toArray(new String[0]); }

    /**
     * RTSP paths whose H.264 SPS/PPS have been cached and so can answer
     * DESCRIBE with an SDP.
     */
    public String[] videoReadyPaths() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, MediaTrack> e : tracks.entrySet()) {
            if (e.getValue().isVideoReady()) out.add(e.getKey());
        }
        return out.toArray(new String[0]);
    }

    // ─── Lifecycle / accept loop ─────────────────────────────────────────

    public synchronized void start() {
        if (running) return;

        // SO_REUSEADDR is a hint, not a guarantee — retry 5× over ~1s in case
        // the port is still held by a previous socket.
        IOException lastErr = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(port));
                // Clears the error left by an earlier failed attempt.
                lastErr = null;
                break;
            } catch (IOException e) {
                lastErr = e;
                try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
                // An interrupt stops retrying, and lastErr stays set, so the bind failure is
                // thrown.
                try { Thread.sleep(200); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
            }
        }
        if (lastErr != null) {
            Log.e(TAG, "bind :" + port + " failed after retries: " + lastErr.getMessage(), lastErr);
            throw new RuntimeException("RtspServer bind failed on :" + port, lastErr);
        }
        // Set only after a successful bind. Otherwise a failed start would leave running true and
        // block later start() calls.
        running = true;
        Log.i(TAG, "listening on :" + port());

        acceptThread = new Thread(this::acceptLoop, "RtspServer:" + port());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public synchronized void stop() {
        // Cleared before closing, so the accept loop's exception from the closed socket is not
        // logged as a failure.
        running = false;
        try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
        if (acceptThread != null) {
            try { acceptThread.join(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            acceptThread = null;
        }
        // After stop() every path is gone and has to be registered again.
        for (MediaTrack t : tracks.values()) t.stop();
        tracks.clear();
    }

    private void acceptLoop() {
        try {
            while (running) {
                // Blocks until a client connects. Closing serverSocket in stop() unblocks it with
                // an exception.
                Socket client = serverSocket.accept();
                // One daemon thread per connection, so open viewers never keep the process alive.
                Thread t = new Thread(() -> handleConnection(client), "RtspConn");
                t.setDaemon(true);
                t.start();
            }
        } catch (Exception e) {
            if (running) Log.e(TAG, "accept loop failed: " + e.getMessage(), e);
        }
    }

    // ─── Per-connection RTSP handler ─────────────────────────────────────

    /** Strip leading/trailing slashes → the track-registry key. */
    private static String normalize(String path) {
        if (path == null) return "";
        // Interior slashes are kept: "//a/b/" becomes "a/b".
        return path.replaceAll("^/+", "").replaceAll("/+$", "");
    }

    private void handleConnection(Socket socket) {
        RtspConnection conn = new RtspConnection(socket);
        try {
            socket.setTcpNoDelay(true);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream rawOut = socket.getOutputStream();

            while (running && !socket.isClosed()) {
                String requestLine = in.readLine();
                if (requestLine == null) break;            // client closed
                // Skips stray blank lines between requests.
                if (requestLine.isEmpty()) continue;

                String[] parts = requestLine.split("\\s+");
                String method = parts[0].toUpperCase();

                // Consume headers up to blank line; keep interesting ones.
                String line, cseq = "0", transport = null;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon < 0) continue;
                    // Header names are case-insensitive, so they are compared lowercased.
                    String key = line.substring(0, colon).trim().toLowerCase();
                    String val = line.substring(colon + 1).trim();
                    if (key.equals("cseq")) cseq = val;
                    else if (key.equals("transport")) transport = val;
                }

                switch (method) {
                    case "OPTIONS":
                        conn.respond(rawOut, 200, cseq,
                                "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER\r\n", null);
                        break;
                    case "DESCRIBE":
                        handleDescribe(rawOut, requestLine, cseq, conn);
                        break;
                    case "SETUP":
                        handleSetup(rawOut, requestLine, cseq, transport, conn);
                        break;
                    case "PLAY": {
                        // With no prior SETUP, track is null. PLAY still answers 200 but adds no
                        // client, so nothing is streamed.
                        if (conn.track != null) {
                            conn.playing = true;
                            conn.track.addClient(conn);
                        }
                        String url = parts[1];
                        conn.respond(rawOut, 200, cseq,
                                "Session: " + conn.sessionId + "\r\n"
                                        + "RTP-Info: url=" + url + "\r\n", null);
                        break;
                    }
                    case "TEARDOWN":
                        conn.respond(rawOut, 200, cseq, null, null);
                        // The finally drops interest and removes the client.
                        return;
                    case "GET_PARAMETER":
                        conn.respond(rawOut, 200, cseq, "Session: " + conn.sessionId + "\r\n", null);
                        break;
                    default:
                        conn.respond(rawOut, 501, cseq, null, null);
                        break;
                }
            }
        } catch (IOException e) {
            // Client dropped — normal.
        } finally {
            // Any disconnect (clean TEARDOWN, dropped socket, or exception)
            // must release this connection's interest + demand AND remove it
            // from the track's client list, or the source keeps running.
            dropInterest(conn);
            conn.close();
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Demand hook: registers this connection's interest in {@code path} and
     * fires {@code onDemand} on the 0→1 transition (first DESCRIBE).
     */
    private void noteInterest(RtspConnection conn, String path, MediaTrack track) {
        // Only the connection's first DESCRIBE counts, even if a later one names another path.
        // Each connection therefore adds at most one interest, and the single decrement in
        // dropInterest balances it.
        if (conn.interestedPath == null) {
            conn.interestedPath = path;
            if (track.addInterest()) {
                DemandListener l = demandListener;
                if (l != null) try { l.onDemand(path); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Demand hook: drops this connection's interest in its path (on
     * disconnect) and fires {@code onIdle} on the →0 transition (last client gone).
     */
    private void dropInterest(RtspConnection conn) {
        String path = conn.interestedPath;
        if (path != null) {
            // Cleared before decrementing, so a second call for the same connection does nothing.
            conn.interestedPath = null;
            // If the path was removed in the meantime, there is no track to decrement and no
            // onIdle fires.
            MediaTrack track = tracks.get(path);
            if (track != null && track.dropInterest()) {
                DemandListener l = demandListener;
                if (l != null) try { l.onIdle(path); } catch (Exception ignored) {}
            }
        }
    }

    /** DESCRIBE: dynamic SDP, or 503 (retry) while the source has no SPS/PPS. */
    private void handleDescribe(OutputStream out, String requestLine, String cseq,
                                RtspConnection conn) throws IOException {
        String path = extractPath(requestLine);
        MediaTrack track = tracks.get(path);
        if (track == null) {
            Log.w(TAG, "DESCRIBE /" + path + " -> 404 (path not registered; known: " + tracks.keySet() + ")");
            conn.respond(out, 404, cseq, null, null);
            return;
        }
        // Demand hook: count this client as interested so a lazy path powers its
        // source up (only the connection's first DESCRIBE counts).
        noteInterest(conn, path, track);
        // Blocks this connection's thread, polling every 50 ms, for up to describeTimeoutMs (20 s
        // by default).
        String sdp = track.awaitSdp(describeTimeoutMs);
        if (sdp == null) {
            // No SPS/PPS yet; 503 + Retry-After asks the client to retry.
            Log.w(TAG, "DESCRIBE /" + path + " -> 503 (no SPS/PPS within " + describeTimeoutMs
                    + "ms; source " + (track.hasSource() ? "attached but frameless" : "never attached") + ")");
            conn.respond(out, 503, cseq, "Retry-After: 1\r\n", null);
            return;
        }
        Log.i(TAG, "DESCRIBE /" + path + " -> 200 (serving SDP)");
        byte[] sdpBytes = sdp.getBytes(StandardCharsets.UTF_8);
        conn.respond(out, 200, cseq,
                "Content-Type: application/sdp\r\n"
                        + "Content-Base: rtsp://127.0.0.1:" + port() + "/" + path + "/\r\n"
                        + "Content-Length: " + sdpBytes.length + "\r\n", sdpBytes);
    }

    /** SETUP: lock interleaved transport; accept rtsp://.../<path>/streamid=N. */
    private void handleSetup(OutputStream out, String requestLine, String cseq,
                             String transport, RtspConnection conn) throws IOException {
        String path = extractPath(requestLine);
        // SETUP url is "rtsp://host/<path>/streamid=0"; the registry key is <path>.
        int sid = path.indexOf("/streamid=");
        // For example, "cam1/streamid=0" becomes the key "cam1".
        String key = (sid >= 0) ? path.substring(0, sid) : path;
        MediaTrack track = tracks.get(key);
        if (track == null) {
            conn.respond(out, 404, cseq, null, null);
            return;
        }
        // These are the default channels used when a TCP Transport header has no interleaved=
        // pair.
        int rtpCh = 0, rtcpCh = 1;
        // The transport match is case-insensitive. Anything without TCP in it is treated as UDP
        // and refused.
        if (transport != null && transport.toUpperCase().contains("TCP")) {
            Matcher m = INTERLEAVED_RE.matcher(transport);
            if (m.find()) {
                rtpCh = Integer.parseInt(m.group(1));
                rtcpCh = Integer.parseInt(m.group(2));
            }
            conn.track = track;
            conn.rtpChannel = rtpCh;
            conn.rtcpChannel = rtcpCh;
            conn.sessionId = String.format("%08X",
                    (sessionCounter.getAndIncrement() * 0x9E3779B1L) & 0xFFFFFFFFL);
            conn.respond(out, 200, cseq,
                    "Transport: RTP/AVP/TCP;unicast;interleaved=" + rtpCh + "-" + rtcpCh + "\r\n"
                            + "Session: " + conn.sessionId + ";timeout=60\r\n", null);
        } else {
            // UDP not supported — RTP/RTCP ride interleaved over this TCP socket.
            conn.respond(out, 461, cseq, null, null);
        }
    }

    private static final Pattern INTERLEAVED_RE = Pattern.compile("interleaved=(\\d+)-(\\d+)");
    // Capture the URL path up to the next whitespace or query string.
    private static final Pattern PATH_RE =
            Pattern.compile("rtsp://[^/]+/([^\\s?]*)");

    /** Extracts a normalized path from e.g. {@code rtsp://host:port/path}. */
    private static String extractPath(String requestLine) {
        String[] parts = requestLine.split("\\s+");
        if (parts.length < 2) return "";
        Matcher m = PATH_RE.matcher(parts[1]);
        if (m.find()) return normalize(m.group(1));
        // Fallback for non-rtsp:// url forms (e.g. plain /path/streamid=N).
        return normalize(parts[1]);
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 404: return "Not Found";
            case 501: return "Not Implemented";
            case 503: return "Service Unavailable";
            case 461: return "Unsupported Transport";
            default:  return "Error";
        }
    }

    // ─── Per-connection state: one viewer (RTSP session) ─────────────────

    /** Per-RTSP-connection state: socket streams, transport, current track. */
    static final class RtspConnection {
        final Socket socket;
        final OutputStream rawOut;
        volatile MediaTrack track;          // set on SETUP
        volatile boolean playing = false;   // set on PLAY
        volatile String interestedPath = null; // demand hook: path this conn counted in
        int rtpChannel = 0, rtcpChannel = 1;
        String sessionId = "0";

        RtspConnection(Socket socket) {
            this.socket = socket;
            OutputStream o = null;
            // sendRtp and sendRtcp check rawOut for null before writing.
            try { o = socket.getOutputStream(); } catch (IOException e) { /* rawOut stays null */ }
            this.rawOut = o;
        }

        void respond(OutputStream out, int code, String cseq, String extraHeaders, byte[] body)
                throws IOException {
            StringBuilder sb = new StringBuilder();
            sb.append("RTSP/1.0 ").append(code).append(' ').append(reason(code)).append("\r\n");
            sb.append("CSeq: ").append(cseq).append("\r\n");
            if (extraHeaders != null) sb.append(extraHeaders);
            sb.append("\r\n");
            // Responses and the pump thread's RTP/RTCP frames share one socket stream. Holding
            // this lock keeps a response from splitting an interleaved frame.
            synchronized (rawOut) {
                out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
                if (body != null) out.write(body);
                out.flush();
            }
        }

        /** Send a binary RTP packet as RFC 2326 $-prefixed interleaved frame. */
        void sendRtp(byte[] packet) {
            if (!playing || rawOut == null) return;
            try {
                synchronized (rawOut) {
                    rawOut.write('$');
                    // Interleaved frame layout: '$', the channel byte, then a 2-byte big-endian
                    // length. The length field can only express packets up to 65535 bytes.
                    rawOut.write(rtpChannel & 0xFF);
                    rawOut.write((packet.length >> 8) & 0xFF);
                    rawOut.write(packet.length & 0xFF);
                    rawOut.write(packet);
                    rawOut.flush();
                }
            } catch (IOException e) {
                // A failed write drops only this client. The pump keeps serving the others.
                playing = false;
                if (track != null) track.removeClient(this);
            }
        }

        void sendRtcp(byte[] packet) {
            if (!playing || rawOut == null) return;
            try {
                synchronized (rawOut) {
                    rawOut.write('$');
                    rawOut.write(rtcpChannel & 0xFF);
                    rawOut.write((packet.length >> 8) & 0xFF);
                    rawOut.write(packet.length & 0xFF);
                    rawOut.write(packet);
                    rawOut.flush();
                }
            } catch (IOException e) {
                playing = false;
                if (track != null) track.removeClient(this);
            }
        }

        /** Stop feeding this connection and free its client slot on the track.
         *  Demand interest is released separately by the server's dropInterest. */
        void close() {
            playing = false;
            if (track != null) track.removeClient(this);
        }
    }

    // ─── Per-path media track: one source fanned to N clients ────────────

    /**
     * One served path: a {@link NalSource} read on a pacing thread, with each
     * packetized NAL sent to every playing client.
     */
    static final class MediaTrack {
        final String path;
        private final long ssrc;
        private final RtpH264Packetizer packetizer;
        /**
         * The pump iterates this list without locking while connection threads add and remove
         * clients.
         */
        private final CopyOnWriteArrayList<RtspConnection> clients = new CopyOnWriteArrayList<>();
        private volatile H264ParameterSets params = new H264ParameterSets();
        private volatile NalSource source;   // null until attachSource()
        private volatile int fps;
        private volatile boolean running = false;
        private Thread thread;
        /** Clients holding DESCRIBE interest on this path — the demand hook driver. */
        private final AtomicInteger interested = new AtomicInteger(0);
        /**
         * Only rtpTimestamp is reset on attach. The packet and octet counts keep accumulating over
         * the track's whole lifetime.
         */
        private long rtpTimestamp = 0;
        private long rtpPacketCount = 0;
        private long rtpOctetCount = 0;  // RTCP SR octet count = sum of payload octets sent
        private long lastRtcpWall = 0;

        MediaTrack(String path, int fps) {
            this.path = path;
            this.fps = fps;
            // String.hashCode is deterministic, so a path gets the same SSRC every run. Forcing
            // the low bit to 1 means the SSRC is never zero.
            this.ssrc = (path.hashCode() & 0xFFFFFFFFL) | 1L;
            this.packetizer = new RtpH264Packetizer(ssrc, 0);
        }

        synchronized void attach(NalSource src, int fps) {
            // Closes the old source and interrupts its pump before the new one starts. Clearing
            // params makes DESCRIBE wait for the new source's SPS/PPS rather than serving stale
            // ones.
            detach();
            source = src;
            this.fps = fps > 0 ? fps : 30;
            params = new H264ParameterSets();
            rtpTimestamp = 0;
            running = true;
            thread = new Thread(() -> pump(src), "RtspTrack:" + path);
            thread.setDaemon(true);
            thread.start();
        }

        synchronized void detach() {
            // Cleared before closing the source, so the pump's loop condition fails once its
            // blocked read returns.
            running = false;
            NalSource s = source;
            source = null;
            if (s != null) try { s.close(); } catch (Exception ignored) {}
            Thread t = thread;
            thread = null;
            if (t != null) t.interrupt();
        }

        void stop() { detach(); clients.clear(); }

        boolean hasSource() { return source != null; }

        /** Demand hook: a client took interest in this path. True on the 0→1
         *  transition — i.e. the caller should power the source up now. */
        boolean addInterest() {
            // True only on the exact step from 0 to 1.
            return interested.incrementAndGet() == 1;
        }

        /** Demand hook: a client gave up interest. True on the →0 transition —
         *  the caller should power the source down now. */
        boolean dropInterest() {
            return interested.decrementAndGet() <= 0;
        }

        /** Waits up to {@code timeoutMs} for SPS/PPS; returns the SDP, or null. */
        String awaitSdp(long timeoutMs) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < deadline) {
                if (params.isComplete()) return params.buildSdp(path, "127.0.0.1");
                // An interrupt ends the wait early and falls through to that last check.
                try { Thread.sleep(50); } catch (InterruptedException e) { break; }
            }
            // One last check, in case SPS/PPS arrived during the final sleep.
            if (params.isComplete()) return params.buildSdp(path, "127.0.0.1");
            return null;
        }

        /** True once this path's H.264 SPS/PPS are cached and DESCRIBE can 200 OK. */
        boolean isVideoReady() {
            return params.isComplete();
        }

        void addClient(RtspConnection c) {
            if (!clients.contains(c)) clients.add(c);
        }

        void removeClient(RtspConnection c) { clients.remove(c); }

        /**
         * Reads {@code own}, the source it was started for, until that is detached or replaced.
         * attach sets running again for the next pump, so running alone would let this one read
         * the new source too.
         */
        private void pump(NalSource own) {
            // fps is read once per pump, so a new fps takes effect only when attach starts a fresh
            // pump.
            int curFps = fps;
            // Integer division: 30 fps gives 3000 ticks, and 7 fps gives 12857. The max() guards
            // against a zero fps.
            long ticksPerFrame = RTP_CLOCK_HZ / Math.max(1, curFps);
            // The RTP timestamp is taken from elapsed time at the first NAL of
            // each access unit and held for every NAL up to its marker.
            long pumpStartNanos = -1;
            long frameTs = 0;
            boolean inFrame = false;
            // Pacing: the Nth finished frame is due N frame intervals after the first.
            long pacingStartMs = -1;
            long framesSent = 0;
            try {
                while (running) {
                    NalSource src = source;
                    // The pump exits once its source is detached or replaced, on end of stream
                    // (null), or when interrupted during a pacing sleep.
                    if (src == null || src != own) return;
                    byte[] nal = src.readNal();
                    if (nal == null || nal.length == 0) {
                        if (nal == null) return; // EOF; source went away
                        continue;
                    }

                    // SPS/PPS are offered before anything else, so a DESCRIBE blocked in awaitSdp
                    // can see them as soon as they stream past.
                    params.offer(nal);   // capture SPS/PPS as they stream past

                    // The low 5 bits of the H.264 NAL header hold the unit type. For example, 0x65
                    // gives 5 (IDR) and 0x67 gives 7 (SPS).
                    int type = nal[0] & 0x1F;
                    // Every coded-slice NAL (types 1 to 5) carries the marker and closes the
                    // frame. SPS, PPS, SEI and other types that come before a slice open the
                    // frame, and they share the timestamp of the slice that follows them.
                    boolean marker = type >= 1 && type <= 5;

                    if (!inFrame) {
                        if (pumpStartNanos < 0) {
                            pumpStartNanos = System.nanoTime();
                            frameTs = 0;
                        } else {
                            frameTs =
                                    (System.nanoTime() - pumpStartNanos) * RTP_CLOCK_HZ / 1_000_000_000L;
                        }
                        rtpTimestamp = frameTs;
                        inFrame = true;
                    }

                    // Prepend SPS/PPS as standalone RTP packets ahead of every
                    // IDR so a mid-stream joiner can start decoding.
                    if (type == 5 && params.isComplete()) {
                        // SPS/PPS go out with the IDR's timestamp and without the marker, so they
                        // stay inside the same access unit.
                        sendNal(params.sps(), frameTs, false);
                        sendNal(params.pps(), frameTs, false);
                    }

                    sendNal(nal, frameTs, marker);

                    if (marker) {
                        framesSent++;
                        if (pacingStartMs < 0) pacingStartMs = System.currentTimeMillis();
                        // The Nth finished frame is due N frame intervals after the first one. At
                        // 30 fps, frame 10 is due 10 * 3000 * 1000 / 90000 = 333 ms after
                        // pacingStartMs. When the source runs late, waitMs goes negative and
                        // nothing sleeps, so the track catches up. A single sleep never exceeds 1
                        // s.
                        long waitMs = pacingStartMs + framesSent * ticksPerFrame * 1000L / RTP_CLOCK_HZ
                                - System.currentTimeMillis();
                        if (waitMs > 1) Thread.sleep(Math.min(waitMs, 1000L));
                        inFrame = false;
                    }

                    long nowWall = System.currentTimeMillis();
                    // At most one sender report per second, and only while someone is listening.
                    // Because lastRtcpWall starts at 0, the first report goes out on the first NAL
                    // after a client joins.
                    if (nowWall - lastRtcpWall >= 1000 && !clients.isEmpty()) {
                        lastRtcpWall = nowWall;
                        byte[] sr = buildSenderReport(ssrc, nowWall, rtpTimestamp,
                                rtpPacketCount, rtpOctetCount);
                        for (RtspConnection c : clients) c.sendRtcp(sr);
                    }
                }
            } catch (InterruptedException ie) {
                // exit
            } catch (Exception e) {
                Log.e(TAG, "track " + path + " pump failed: " + e.getMessage(), e);
            }
        }

        private void sendNal(byte[] nal, long pts, boolean marker) {
            for (byte[] packet : packetizer.packetize(nal, pts, marker)) {
                rtpPacketCount++;
                // Assumes the 12-byte fixed RTP header with no CSRCs or extension.
                rtpOctetCount += Math.max(0, packet.length - 12);  // payload bytes
                for (RtspConnection c : clients) c.sendRtp(packet);
            }
        }

        /**
         * RFC 3550 §6.4.1 SR — 28 bytes total, no report blocks, no profile-specific
         * extension. Carries our SSRC, NTP-stamped wall time, the current RTP
         * timestamp, and cumulative send counters.
         */
        private static byte[] buildSenderReport(long ssrc, long wallMs, long rtpTs,
                                                long packetCount, long octetCount) {
            // 2208988800 is the number of seconds between the NTP epoch (1900) and the Unix epoch
            // (1970).
            long ntpSec = wallMs / 1000L + 2_208_988_800L;
            // Milliseconds become a 32-bit binary fraction, so 500 ms gives 0x80000000.
            long ntpFrac = ((wallMs % 1000L) << 32) / 1000L;
            byte[] sr = new byte[28];
            sr[0] = (byte) 0x80;  // V=2, P=0, RC=0
            sr[1] = (byte) 200;   // PT = SR
            // 28 bytes is 7 words, and the length field counts words minus one, which gives 6.
            sr[2] = 0; sr[3] = 6; // length = 6 32-bit words minus 1 = 6
            putU32(sr, 4, ssrc);
            putU32(sr, 8, ntpSec);
            putU32(sr, 12, ntpFrac);
            // putU32 keeps only the low 32 bits, so the RTP timestamp wraps as RTP expects.
            putU32(sr, 16, rtpTs);
            putU32(sr, 20, packetCount & 0xFFFFFFFFL);
            putU32(sr, 24, octetCount & 0xFFFFFFFFL);
            return sr;
        }

        private static void putU32(byte[] b, int off, long v) {
            b[off]     = (byte) (v >>> 24);
            b[off + 1] = (byte) (v >>> 16);
            b[off + 2] = (byte) (v >>> 8);
            b[off + 3] = (byte) v;
        }
    }
}
