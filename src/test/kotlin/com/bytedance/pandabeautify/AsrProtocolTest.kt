/*
 * Checks the frames that the non-streaming and the streaming ASR clients send to a local
 * MockWebServer WebSocket, and which of the server's answers reach the listener. It then walks a
 * VoiceActivityDetector through its states, using real sleeps. The dispatcher answers a frame
 * whose second byte is 0x10 with a three-byte frame, a code 1001 answer and a code 1000 answer. It
 * answers any other frame with a single code 1000 answer, whose sequence is negated when the
 * second byte is 0x22. The listener's lists are copy-on-write, so the test thread can read them
 * while callbacks add to them.
 */
package com.bytedance.pandabeautify

import com.bytedance.asr.AsrClient
import com.bytedance.asr.AsrClientListener
import com.bytedance.asr.AsrResponse
import com.bytedance.pandabeautify.asr.NonStreamingAsrClient
import com.bytedance.pandabeautify.utils.VoiceActivityDetector
import com.bytedance.pandabeautify.utils.VoiceActivityState
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ASR clients' frames and answers, and the voice activity detector the streaming turn rests on. */
@RunWith(RobolectricTestRunner::class)
class AsrProtocolTest {
    private val received = CopyOnWriteArrayList<ByteArray>()
    private val results = CopyOnWriteArrayList<AsrResponse>()
    private val errors = CopyOnWriteArrayList<String>()
    private val listener = object : AsrClientListener {
        override fun onResult(response: AsrResponse) { results += response }
        override fun onError(throwable: Throwable) { errors += throwable.message.toString() }
        override fun onConnected() {}
        override fun onClosed(code: Int, reason: String) {}
    }

    /** An ASR service that answers the params with a short frame, a code 1001 and a valid answer, and closes late. */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                // A new listener object is made per upgrade, so each connection counts its
                // sequences from 1 again.
                var sequence = 0
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    val frame = bytes.toByteArray().also { received += it }
                    if (frame[1].toInt() == 0x10) {
                        Thread.sleep(300)           // answered after the last socket's late close
                        webSocket.send(byteArrayOf(0x11, 0x90.toByte(), 0x11).toByteString())
                        webSocket.send(answer(1001, 0, null))
                        webSocket.send(answer(1000, ++sequence, null))
                    } else {
                        val last = frame[1].toInt() == 0x22
                        webSocket.send(answer(1000, if (last) -(++sequence) else ++sequence, if (last) "好" else "部分"))
                    }
                }
                // Delaying the server's close reply by 150 ms leaves the old socket still closing
                // while the streaming client reconnects for its second round.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { Thread.sleep(150); webSocket.close(1000, null) }
            })
        }
        // The fixed address and port must match where the clients connect. shutdown in stop frees
        // the port for the next test.
        start(java.net.InetAddress.getByName("127.0.0.1"), 8002)
    }

    @After
    fun stop() = server.shutdown()

    private fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write(bytes) } }.toByteArray()
    private fun gunzipBody(frame: ByteArray): ByteArray {
        // Frames carry 8 header bytes, the last 4 being a big-endian payload length. For example,
        // a 108-byte frame must hold 100 there before the rest is gunzipped.
        assertEquals(frame.size - 8, ByteBuffer.wrap(frame, 4, 4).int)
        return GZIPInputStream(frame.inputStream(8, frame.size - 8)).readBytes()
    }
    private fun answer(code: Int, sequence: Int, text: String?): ByteString {
        val json = gzip(Gson().toJson(mapOf("code" to code, "sequence" to sequence,
            "result" to text?.let { listOf(mapOf("text" to it)) })).toByteArray())
        // Builds an answer as four fixed bytes, the big-endian length of the gzipped JSON, and
        // then the JSON itself.
        return (byteArrayOf(0x11, 0x90.toByte(), 0x11, 0) + ByteBuffer.allocate(4).putInt(json.size).array() + json).toByteString()
    }

    @Test
    fun bothClientsFrameParamsAndAudioAndKeepOnlyValidAnswers() {
        // 6400 bytes is 200 ms of 16 kHz, 16-bit mono audio.
        val pcm = ByteArray(6400) { (it % 50).toByte() }
        val nonStreaming = NonStreamingAsrClient.Builder().appId("app").token("t").cluster("c").listener(listener).build()
        assertTrue(runBlocking { nonStreaming.connectSync() })
        // The params frame gets sequence 1 and the single audio frame gets -2 with "好". The short
        // frame and the code 1001 answer never reach onResult, which the list [1, -2] confirms.
        val final = runBlocking { nonStreaming.sendCompleteAudio(pcm) }!!
        assertEquals(-2 to "好", final.sequence to final.result!![0].text)
        assertEquals(listOf(1, -2), results.map { it.sequence })
        nonStreaming.close()

        // The first two received frames are the params frame and then the whole PCM in one frame.
        val (params, audio) = received.toList()
        assertArrayEquals(byteArrayOf(0x11, 0x10, 0x11, 0), params.copyOf(4))
        val json = Gson().fromJson(gunzipBody(params).decodeToString(), JsonObject::class.java)
        assertEquals(16000, json["audio"].asJsonObject["rate"].asInt)
        assertEquals(1, json["audio"].asJsonObject["channels"].asInt)
        assertEquals(1, json["request"].asJsonObject["nbest"].asInt)
        // The non-streaming client sends all the audio in one frame whose second byte is 0x22.
        assertArrayEquals(byteArrayOf(0x11, 0x22, 0x11, 0), audio.copyOf(4))
        assertArrayEquals(pcm, gunzipBody(audio))

        val streaming = AsrClient.Builder().appId("app").token("t").cluster("c").listener(listener).build()
        repeat(2) {                         // the second time on the same client, after close
            received.clear(); results.clear(); errors.clear()
            streaming.connect()
            // Waits up to 3 s for the params answer, sequence 1, before any audio is sent.
            assertTrue(TestSupport.pump(3_000) { results.size == 1 })
            // sendAudio returns the answer to its own frame: sequence 2 with "部分" for a non-last
            // frame, then -3 with "好" for the last one.
            assertEquals(2 to "部分", runBlocking { streaming.sendAudio(pcm, false) }!!.let { it.sequence to it.result!![0].text })
            assertEquals(-3 to "好", runBlocking { streaming.sendAudio(pcm, true) }!!.let { it.sequence to it.result!![0].text })
            assertTrue(TestSupport.pump(3_000) { results.size == 3 })
            assertEquals(listOf(1, 2, -3), results.map { it.sequence })
            // The second bytes in order: params frame, non-last audio, last audio.
            assertEquals(listOf(0x10, 0x20, 0x22), received.map { it[1].toInt() })
            assertArrayEquals(pcm, gunzipBody(received[1]))
            // The code 1001 answer surfaces through onError, with a message ending in 1001.
            assertTrue(errors.toString(), errors.any { it.endsWith("1001") })
            streaming.close()
        }
    }

    @Test
    fun voiceActivityDetectorMovesFromVoiceThroughShortSilenceAndPauseToLongSilence() {
        val states = mutableListOf<VoiceActivityState>()
        // The pause threshold is 600 ms and the long-silence threshold 1200 ms, both measured in
        // wall time.
        val detector = VoiceActivityDetector(pauseDetectionMs = 600, longSilenceMs = 1200)
        detector.onStateChanged = { states += it }
        val loud = ByteArray(3200) { if (it % 2 == 0) 0x40 else 0x1f }      // samples of 8000
        val quiet = ByteArray(3200)
        // 3200 bytes is 100 ms of audio. A fresh detector reports LONG_SILENCE for silence without
        // firing the callback, since states later holds only VOICE_ACTIVE.
        assertEquals(VoiceActivityState.LONG_SILENCE, detector.processSample(quiet))
        repeat(3) { detector.processSample(loud) }
        repeat(6) { detector.processSample(quiet) }                           // too soon to leave VOICE_ACTIVE
        assertEquals(listOf(VoiceActivityState.VOICE_ACTIVE), states)
        // Silence of about 350 ms gives SHORT_SILENCE, about 700 ms passes 600 and gives
        // PAUSE_DETECTED, and about 1300 ms passes 1200 and gives LONG_SILENCE.
        Thread.sleep(350)
        assertEquals(VoiceActivityState.SHORT_SILENCE, detector.processSample(quiet))
        Thread.sleep(350)
        assertEquals(VoiceActivityState.PAUSE_DETECTED, detector.processSample(quiet))
        Thread.sleep(600)
        assertEquals(VoiceActivityState.LONG_SILENCE, detector.processSample(quiet))
        detector.reset()
        assertEquals(VoiceActivityState.LONG_SILENCE, (1..3).map { detector.processSample(quiet) }.last())
        // The four callbacks are VOICE_ACTIVE, SHORT_SILENCE, PAUSE_DETECTED and LONG_SILENCE. The
        // reset and the quiet frames after it add none.
        assertEquals(4, states.size)
    }
}
