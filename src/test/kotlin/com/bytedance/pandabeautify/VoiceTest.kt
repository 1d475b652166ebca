package com.bytedance.pandabeautify

import android.view.MotionEvent
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.bytedance.pandabeautify.TestSupport.app
import com.bytedance.pandabeautify.TestSupport.pump
import com.bytedance.pandabeautify.TestSupport.resIds
import com.bytedance.pandabeautify.TestSupport.urls
import com.bytedance.pandabeautify.data.AnalysisMode
import com.bytedance.pandabeautify.mvi.AnalysisResultIntent
import com.bytedance.pandabeautify.mvi.AnalysisResultViewModel
import com.bytedance.pandabeautify.utils.SPUtils
import com.bytedance.pandabeautify.utils.VoiceInteractionState
import com.bytedance.pandabeautify.utils.VoiceInteractionState.IDLE
import com.bytedance.pandabeautify.utils.VoiceInteractionState.PLAYING
import com.bytedance.pandabeautify.utils.VoiceInteractionState.PROCESSING
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import com.bytedance.pandabeautify.utils.VoiceInteractionListener
import com.bytedance.pandabeautify.utils.VoiceInteractionManagerFactory
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.StandIns

/** The microphone: a recording, then silence, read at the pace a real one delivers it. */
class Microphone(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
    private var position = 0
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val n = minOf(sizeInBytes, 3200)
        // Paces reads at 32 bytes per millisecond, so a full 3200-byte read takes 100 ms and the
        // hold time in real time decides how much audio is read; past the end of pcm the bytes are
        // zeros.
        Thread.sleep(n / 32L)
        for (i in 0 until n) audioData[offsetInBytes + i] = pcm.getOrElse(position + i) { 0 }
        position += n
        return n
    }
    companion object {
        /** A microphone that delivers no audio at all. */
        val unplugged = object : ShadowAudioRecord.AudioRecordSource {
            // Returns 0 bytes every 10 ms, so a recording gets no data.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) =
                0.also { Thread.sleep(10) }
        }
        /**
         * Loaded from the test resources; the !! fails when the companion is first loaded if
         * /question.pcm is missing.
         */
        val question: ByteArray = Microphone::class.java.getResource("/question.pcm")!!.readBytes()
    }
}

/** Jobs 7 and 8: voice Q&A on the result screen and streaming voice, against the ASR and analysis servers' stand-ins. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private lateinit var servers: List<MockWebServer>
    private val players = TestSupport.recordPlayers()
    private lateinit var activity: MainActivity
    private lateinit var viewModel: AnalysisResultViewModel
    private val answerHeld = CountDownLatch(1)

    @Before
    fun openTheResultScreen() {
        servers = StandIns.start()
        TestSupport.grant()
        SPUtils.getInstance(app).putBoolean("guide_completed", true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment
        // Opens the result screen directly in light-makeup mode with a single plain advice line,
        // without going through the camera.
        navHost.navController.navigate(R.id.AnalysisResultFragment,
            bundleOf("mode" to AnalysisMode.LIGHT_BEAUTIFY.value, "analysisAdvice" to "底妆轻薄"))
        pump(300)
        viewModel = ViewModelProvider(navHost.childFragmentManager.primaryNavigationFragment!!)[AnalysisResultViewModel::class.java]
    }

    @After
    fun stop() {
        answerHeld.countDown()
        // The activity finishes, and its teardown gets 300 ms of looper time before the servers
        // shut down.
        activity.finish()
        pump(300)
        servers.forEach { it.shutdown() }
    }

    private fun touch(action: Int) {
        // Sends one touch at (0, 0) with the given action, down time and event time 0, through the
        // layout's touch handling.
        activity.findViewById<View>(R.id.voiceInteractionLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    }

    /** Holds the voice button for [holdMs] with [microphone] recording, then releases it by [release]. */
    private fun speak(microphone: ShadowAudioRecord.AudioRecordSource, holdMs: Long, release: () -> Unit = { touch(MotionEvent.ACTION_UP) }) {
        pump(1_200)    // a pause between questions, as a person takes
        ShadowAudioRecord.setSource(microphone)
        touch(MotionEvent.ACTION_DOWN)
        // The hold time counts from the moment recording starts, not from the touch.
        assertTrue(pump(2_000) { viewModel.state.value.voiceInteractionState == VoiceInteractionState.RECORDING })
        pump(holdMs)
        release()
    }

    /** Speaks as [speak] does; returns the states seen after release. */
    private fun ask(microphone: ShadowAudioRecord.AudioRecordSource, holdMs: Long = 2_500): List<VoiceInteractionState> {
        speak(microphone, holdMs)
        val seen = mutableListOf<VoiceInteractionState>()
        pump(8_000) {
            // Records each change of voice state; two entries at least are needed, so a state
            // still IDLE from before the release does not end the wait.
            viewModel.state.value.voiceInteractionState.let { if (seen.lastOrNull() != it) seen += it }
            seen.size > 1 && (seen.last() == IDLE || seen.last() == VoiceInteractionState.ERROR)
        }
        return seen
    }

    @Test
    fun aSpokenQuestionIsRecognisedSentToTheChatAndItsReplyPlays() {
        for (turn in 1..2) {
            // Two turns check that a second question works after the first reply; each turn adds
            // exactly one reply sound from the analysis server's /audio/ path.
            val states = ask(Microphone(Microphone.question))
            assertTrue(states.toString(), states.containsAll(listOf(PROCESSING, PLAYING)) && states.last() == IDLE)
            val text = viewModel.state.value.asrText
            assertTrue(text, text.matches(Regex("我.+说了1\\.\\d秒，.+")))
            // The text last sent to the chat must equal the recognised text.
            assertEquals(text, viewModel.state.value.lastChatText)
            assertEquals(turn, players.urls().size)
            assertTrue(players.urls().last().startsWith("http://127.0.0.1:8001/audio/"))
        }
        assertTrue(R.raw.begin_end_record in players.resIds())
    }

    @Test
    fun anEmptyRecordingAndAFailedChatRequestShowTheirErrors() {
        // An unplugged microphone gives an empty recording and its error message.
        ask(Microphone.unplugged, holdMs = 500)
        assertEquals("录音数据为空，请重新说话", viewModel.state.value.errorMessage)

        val analysis = servers[0]
        // Every analysis request now gets HTTP 500, so the chat step fails and the voice state
        // ends in ERROR.
        analysis.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
        }
        val states = ask(Microphone(Microphone.question))
        assertEquals(VoiceInteractionState.ERROR, states.last())
        assertTrue(viewModel.state.value.errorMessage!!.startsWith("网络请求失败: HTTP 500"))

        // With the ASR server down, either of two connection error texts may appear; the pump
        // waits because the message may arrive after ask returns.
        servers[1].shutdown()
        ask(Microphone(Microphone.question), holdMs = 1_000)
        val refused = Regex("语音识别(服务连接失败|错误: Failed to connect.*)")
        assertTrue(pump(5_000) { viewModel.state.value.errorMessage?.matches(refused) == true })
    }

    @Test
    fun exitingVoiceModeDuringAChatRequestStopsItsThinkingSoundAndItsReply() {
        // The chat answer is held, so the thinking sound is still playing when voice mode is
        // exited.
        TestSupport.holdAnswers(servers[0], answerHeld)
        speak(Microphone(Microphone.question), holdMs = 2_500)
        assertTrue(pump(8_000) { R.raw.thinking in players.resIds() })
        val thinking = players.last()
        viewModel.handleIntent(AnalysisResultIntent.ExitVoiceMode)
        assertEquals(ShadowMediaPlayer.State.END, thinking.state)
        answerHeld.countDown()
        pump(2_000)
        // After the held answer is released, no reply sound may play.
        assertEquals(emptyList<String>(), players.urls())
    }

    /** A release sends ReleaseToStopRecording, then ExitVoiceMode; here the exit lands once the recognition reached the ASR, as threads sometimes order it. */
    @Test
    fun theReleasesExitLandingAfterTheRecognitionStartedStillGetsTheAnswer() {
        speak(Microphone(Microphone.question), holdMs = 2_500) {
            viewModel.handleIntent(AnalysisResultIntent.ReleaseToStopRecording)
            // The exit is sent only once the ASR server has received a request, the ordering this
            // test pins down.
            assertTrue(pump(5_000) { servers[1].requestCount > 0 })
            viewModel.handleIntent(AnalysisResultIntent.ExitVoiceMode)
        }
        assertTrue(pump(8_000) { players.urls().isNotEmpty() })
    }

    @Test
    fun streamingFramesReachTheAsrAsRecordedAndAPauseEndsTheTurnWithItsText() {
        ShadowAudioRecord.setSource(Microphone(Microphone.question))
        val events = CopyOnWriteArrayList<String>()
        // Built directly on an IO scope, outside any screen; initialize must succeed before the
        // listener is set.
        val manager = VoiceInteractionManagerFactory.createVoiceInteractionManager(app, CoroutineScope(Dispatchers.IO),
            VoiceInteractionManagerFactory.AsrMode.STREAMING)
        assertTrue(manager.initialize())
        manager.setListener(object : VoiceInteractionListener {
            override fun onPauseDetected(asrText: String) { events += "pause $asrText" }
            override fun onAsrResult(text: String) { events += "asr $text" }
            // State events are plain enum names without spaces, while every other event has a
            // prefix and a space, which the filter below relies on.
            override fun onStateChanged(state: VoiceInteractionState) { events += "$state" }
            override fun onError(error: String) { events += "error $error" }
        })
        manager.startVoiceInteraction()
        // Waits up to 10 s for a pause event; the microphone turns to silence once the recording
        // is used up.
        assertTrue(pump(10_000) { events.any { it.startsWith("pause") } })
        val text = events.last().removePrefix("pause ")
        assertTrue(events.toString(), text.matches(Regex("我.+说了1\\.\\d秒，.+")))
        assertEquals("asr $text", events[events.size - 2])
        // More than five ASR results arrive before the pause, so the text is reported while frames
        // stream in.
        assertTrue(events.toString(), events.count { it.startsWith("asr ") } > 5)
        // Only RECORDING and then PROCESSING: no other state appears during the turn.
        assertEquals(listOf("RECORDING", "PROCESSING"), events.filter { !it.contains(' ') })
        manager.cleanup()
    }
}
