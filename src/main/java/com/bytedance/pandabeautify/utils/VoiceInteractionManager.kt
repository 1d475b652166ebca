/*
 * Drives one spoken turn. startVoiceInteraction opens a new streaming ASR client and a fresh frame
 * channel, and the recorder callback pushes each frame both into that channel and into the voice
 * activity detector, while a coroutine on the IO dispatcher drains the channel into the client in
 * recording order. When the detector reports PAUSE_DETECTED, forceStopRecording stops the
 * recorder, queues an empty frame marked last and closes the channel. The response with a negative
 * sequence then hands the latest text to onPauseDetected and drops the connection. initialize must
 * run before any turn starts, because the detector is lateinit and is used without a check.
 */
package com.bytedance.pandabeautify.utils

import android.content.Context
import android.util.Log
import com.bytedance.asr.AsrClient
import com.bytedance.asr.AsrClientListener
import com.bytedance.asr.AsrResponse
import com.bytedance.pandabeautify.PandaBeautifyApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * 语音交互管理类
 * 流式模式：录音帧边录边发送给ASR，检测到停顿时结束本轮并回调识别文本
 */
class VoiceInteractionManager private constructor(
    private val context: Context,
    private val coroutineScope: CoroutineScope
) : IVoiceInteractionManager {

    /**
     * These audio format values go to the ASR client builder and must match the recorder's frames:
     * 16000 Hz, one channel, 16 bits per sample.
     */
    companion object {
        private const val TAG = "VoiceInteractionManager"
        private const val ASR_SAMPLE_RATE = 16000
        private const val ASR_CHANNELS = 1
        private const val ASR_BITS = 16
        @Volatile
        private var instance: VoiceInteractionManager? = null

        /**
         * Double-checked singleton. The first caller's scope is kept, and later callers' arguments
         * are ignored until cleanup clears instance. Only the application context is stored.
         */
        fun getInstance(context: Context, coroutineScope: CoroutineScope): VoiceInteractionManager {
            return instance ?: synchronized(this) {
                instance ?: VoiceInteractionManager(context.applicationContext, coroutineScope).also {
                    instance = it
                }
            }
        }
    }

    private var audioRecorder: AudioRecorder? = null
    private lateinit var voiceActivityDetector: VoiceActivityDetector
    private var asrClient: AsrClient? = null
    // 待发送的音频帧（帧数据, 是否最后一帧），按录音顺序逐帧发送
    private var audioFrames: Channel<Pair<ByteArray, Boolean>>? = null
    private var listener: VoiceInteractionListener? = null

    private var currentState = VoiceInteractionState.IDLE
    /**
     * Holds the latest non-blank recognised text. Each result replaces it rather than appending to
     * it.
     */
    private var asrText = ""

    private val asrClientListener = object : AsrClientListener {
        override fun onConnected() {
            Log.i(TAG, "🟢 流式ASR连接成功")
        }

        override fun onResult(response: AsrResponse) {
            // Only the first result's text is read. A response with a null or empty result leaves
            // asrText as it was, so a final response without text still reports the last partial
            // text.
            val text = response.result?.firstOrNull()?.text
            if (!text.isNullOrBlank()) {
                asrText = text
                listener?.onAsrResult(text)
            }
            // 负序号表示最后一个响应：本轮识别结束
            if (response.sequence < 0) {
                Log.i(TAG, "✅ 流式ASR最终结果: $asrText")
                listener?.onPauseDetected(asrText)
                // Dropping the client and channel here means the next startVoiceInteraction builds
                // both anew.
                disconnectAsr()
            }
        }

        override fun onClosed(code: Int, reason: String) {
            Log.w(TAG, "🔴 流式ASR连接关闭: $code - $reason")
        }

        override fun onError(throwable: Throwable) {
            Log.e(TAG, "❌ 流式ASR连接错误", throwable)
            // An error only notifies the listener. The state and the connection stay as they are.
            listener?.onError("语音识别错误: ${throwable.message}")
        }
    }

    override fun initialize(): Boolean {
        return try {
            audioRecorder = AudioRecorder.getInstance(context)
            voiceActivityDetector = VoiceActivityDetector()
            // The detector calls this on every state change, but only PAUSE_DETECTED ends the
            // turn. Because each call launches its own coroutine, forceStopRecording's state guard
            // decides which call takes effect.
            voiceActivityDetector.onStateChanged = { state ->
                // 回调在录音线程上，结束本轮要停止录音，所以转到IO线程
                if (state == VoiceActivityState.PAUSE_DETECTED) {
                    coroutineScope.launch(Dispatchers.IO) { forceStopRecording() }
                }
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "初始化失败", e)
            listener?.onError("初始化失败: ${e.message}")
            false
        }
    }

    override fun startVoiceInteraction() {
        // Only an active recording blocks a new turn. From IDLE, PROCESSING or PLAYING, a call
        // starts over with a new connection.
        if (currentState == VoiceInteractionState.RECORDING) {
            Log.w(TAG, "当前状态不允许开始语音交互: $currentState")
            return
        }
        changeState(VoiceInteractionState.RECORDING)
        // Clears the detector's timing from the previous turn, so old silence cannot end the new
        // turn at once.
        voiceActivityDetector.reset()
        asrText = ""
        // Connects before recording starts so that audioFrames exists when the first frame
        // arrives.
        connectAsr()
        audioRecorder?.startRecording { audioData, _ ->
            audioFrames?.trySend(audioData to false)
            voiceActivityDetector.processSample(audioData)
        }
    }

    /**
     * Ends the turn without a last frame, so no final response and no onPauseDetected follow.
     */
    override fun stopVoiceInteraction() {
        Log.i(TAG, "停止流式语音交互")
        audioRecorder?.stopRecording()
        disconnectAsr()
        changeState(VoiceInteractionState.IDLE)
    }

    /**
     * 结束本轮录音：发送最后一帧，识别文本由最终响应回调
     */
    override fun forceStopRecording() {
        // Only the first call per turn gets past this guard, because the state moves to PROCESSING
        // right after it.
        if (currentState != VoiceInteractionState.RECORDING) {
            Log.w(TAG, "当前状态不是录音中，无法结束录音: $currentState")
            return
        }
        audioRecorder?.stopRecording()
        changeState(VoiceInteractionState.PROCESSING)
        // The empty frame flagged true marks the end of audio for the client. Closing the channel
        // afterwards lets the drain loop send it and then finish.
        audioFrames?.trySend(ByteArray(0) to true)
        audioFrames?.close()
    }

    override fun startPlayback() {
        changeState(VoiceInteractionState.PLAYING)
    }

    override fun onPlaybackCompleted() {
        if (currentState == VoiceInteractionState.PLAYING) {
            changeState(VoiceInteractionState.IDLE)
        }
    }

    /**
     * Stops capture without a last frame, unlike forceStopRecording.
     */
    override fun onRequestStarted() {
        audioRecorder?.stopRecording()
        changeState(VoiceInteractionState.PROCESSING)
    }

    override fun cleanup() {
        Log.i(TAG, "清理资源")
        stopVoiceInteraction()
        audioRecorder = null
        voiceActivityDetector.onStateChanged = null
        listener = null
        // Clearing the singleton makes the next getInstance build a fresh manager with the
        // caller's context and scope.
        instance = null
    }

    override fun getCurrentState(): VoiceInteractionState = currentState

    override fun setListener(listener: VoiceInteractionListener) {
        this.listener = listener
    }

    private fun connectAsr() {
        // Unlimited capacity means trySend fails only after close, never because the buffer is
        // full.
        val frames = Channel<Pair<ByteArray, Boolean>>(Channel.UNLIMITED)
        val client = AsrClient.Builder()
            .appId("YOUR_APP_ID")
            .token("YOUR_ACCESS_TOKEN")
            .cluster("volcengine_streaming_common")
            .uid(PandaBeautifyApplication.userId)
            .sampleRate(ASR_SAMPLE_RATE)
            .channels(ASR_CHANNELS)
            .bits(ASR_BITS)
            .format("raw")
            .codec("raw")
            .listener(asrClientListener)
            .build()
        // The fields are set before connect, so callbacks and recorder frames see this turn's
        // client and channel.
        audioFrames = frames
        asrClient = client
        client.connect()
        // A single coroutine sends the frames one at a time, keeping their order. The loop ends
        // once the channel is closed and emptied.
        coroutineScope.launch(Dispatchers.IO) {
            for ((audioData, isLast) in frames) {
                client.sendAudio(audioData, isLast)
            }
        }
    }

    private fun disconnectAsr() {
        // Closing an already closed channel does nothing, so this may follow forceStopRecording
        // safely.
        audioFrames?.close()
        audioFrames = null
        asrClient?.close()
        asrClient = null
    }

    private fun changeState(newState: VoiceInteractionState) {
        // Setting the same state again does not notify the listener.
        if (currentState != newState) {
            Log.i(TAG, "状态变化: $currentState -> $newState")
            currentState = newState
            listener?.onStateChanged(newState)
        }
    }
}
