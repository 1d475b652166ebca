// Stand-in for the speech recognition service (the ASR WebSocket both ASR clients use), which is
// not available here. It speaks the clients' binary protocol for real: each frame is a 4-byte
// header (version/size, message type and flags, serialisation and compression), a 4-byte
// big-endian size and a gzip body; the first client frame holds the JSON params, the others gzip
// PCM (16 kHz mono 16-bit), the last flagged NEGATIVE_SEQUENCE_SERVER_ASSIGN. It answers every
// frame with a full-server-response (code 1000, a sequence that is negative on the last answer,
// result[0].text). No served package recognises speech, so the text is computed from the audio
// received: its voiced length and loudness; an empty or silent recording gets no words.
package stubs

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.sqrt
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString

class AsrServerStub : Dispatcher() {
    private val gson = Gson()

    /** Starts on [port]; the clients reach it at ws://127.0.0.1:[port]/api/v2/asr. */
    fun start(port: Int = 8002): MockWebServer =
        MockWebServer().apply { dispatcher = this@AsrServerStub; start(java.net.InetAddress.getByName("127.0.0.1"), port) }

    override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(Session())

    /** One connection: the audio received so far and the answers' sequence. */
    private inner class Session : WebSocketListener() {
        private val audio = ByteArrayOutputStream()
        private var sequence = 0

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val frame = bytes.toByteArray()
            if (frame.size < 8) return
            val type = (frame[1].toInt() and 0xf0) shr 4
            val isLast = (frame[1].toInt() and 0x0f) == 0b0010
            val size = ByteBuffer.wrap(frame, 4, 4).int
            val body = GZIPInputStream(frame.inputStream(8, size)).readBytes()
            sequence++
            val answer = when (type) {
                0b0001 -> mapOf("code" to 1000, "message" to "Success", "sequence" to sequence,
                    "reqid" to (gson.fromJson(body.decodeToString(), Map::class.java)["request"] as? Map<*, *>)?.get("reqid"))
                0b0010 -> {
                    audio.write(body)
                    mapOf("code" to 1000, "message" to "Success", "sequence" to if (isLast) -sequence else sequence,
                        "result" to listOf(mapOf("text" to recognise(audio.toByteArray()), "confidence" to 0)))
                }
                else -> mapOf("code" to 1001, "message" to "unsupported message type $type", "sequence" to sequence)
            }
            val json = ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write(gson.toJson(answer).toByteArray()) } }.toByteArray()
            webSocket.send((byteArrayOf(0x11, 0x90.toByte(), 0x11, 0) + ByteBuffer.allocate(4).putInt(json.size).array() + json).toByteString())
        }
    }

    /** Words from 16 kHz 16-bit PCM: the length of the voiced 100 ms windows and their loudness. */
    fun recognise(pcm: ByteArray): String {
        val window = 3200
        val loudness = (0 until pcm.size / window).map { w ->
            var sum = 0.0
            for (i in w * window until (w + 1) * window step 2) {
                val s = (pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xff)
                sum += s.toDouble() * s
            }
            sqrt(sum / (window / 2))
        }.filter { it > 500 }
        if (loudness.isEmpty()) return ""
        val level = loudness.average().let { if (it < 2000) "轻声" else if (it < 8000) "正常音量" else "大声" }
        return "我${level}说了${"%.1f".format(loudness.size / 10.0)}秒，请问我的妆容需要怎么调整？"
    }
}
