package com.bribevik.app.atak

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.net.Socket

/** An RTSP viewer on one TCP connection, with RTP interleaved on it. */
class RtspClient(port: Int) : Closeable {
    class Response(val status: Int, val headers: Map<String, String>, val body: String)

    private val socket = Socket("127.0.0.1", port).apply { soTimeout = 10_000 }
    private val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
    private var cseq = 0

    fun request(method: String, url: String, vararg headers: String): Response {
        val text = "$method $url RTSP/1.0\r\nCSeq: ${++cseq}\r\n" + headers.joinToString("") { "$it\r\n" } + "\r\n"
        socket.getOutputStream().write(text.toByteArray())
        var statusLine = line()
        // Interleaved packets may come before the answer.
        while (statusLine.isEmpty()) statusLine = line()
        val fields = generateSequence { line().takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
        val body = ByteArray(fields["content-length"]?.toInt() ?: 0).also { input.readFully(it) }
        return Response(statusLine.split(' ')[1].toInt(), fields, String(body))
    }

    /** The next RTP packet of channel 0; RTCP (channel 1) is passed over. */
    fun rtp(): ByteArray {
        while (true) {
            check(input.readUnsignedByte() == '$'.code)
            val channel = input.readUnsignedByte()
            val packet = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
            if (channel == 0) return packet
        }
    }

    /** A text line; a '$' that opens an interleaved frame is read whole and gives "". */
    private fun line(): String {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.readUnsignedByte()
            if (b == '$'.code && out.size() == 0) {
                input.readUnsignedByte()
                input.readFully(ByteArray(input.readUnsignedShort()))
                return ""
            }
            if (b == '\n'.code) return out.toString().trimEnd('\r')
            out.write(b)
        }
    }

    override fun close() = socket.close()
}
