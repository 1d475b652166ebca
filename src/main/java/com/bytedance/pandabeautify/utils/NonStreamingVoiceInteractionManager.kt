/*
 * Records microphone audio into AudioRecorder's buffer, then on finishCurrentRecording copies the
 * whole recording and, on an IO coroutine, opens a fresh ASR client, sends the audio in one piece
 * and hands the final text to the listener. State runs IDLE to RECORDING to PROCESSING, and back
 * to IDLE on errors or to PLAYING when playback starts. Transitions through changeState reach the
 * listener only when the state really changes. initialize must run before startVoiceInteraction or
 * cleanup, because both use the lateinit detector. A new ASR client is built for each recognition
 * and closed on its final result or on a failure path.
 */
package com.bytedance.pandabeautify.utils

import android.content.Context
import android.util.Log
import com.bytedance.asr.AsrClientListener
import com.bytedance.asr.AsrResponse
import com.bytedance.pandabeautify.PandaBeautifyApplication
import com.bytedance.pandabeautify.asr.NonStreamingAsrClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 语音交互管理类
 * 一次性发送音频数据模式（非流式模式）
 */
class NonStreamingVoiceInteractionManager private constructor(
    private val context: Context,
    private val coroutineScope: CoroutineScope
) : IVoiceInteractionManager {

    companion object {
        private const val TAG = "NonStreamingVIM"
        /**
         * Passed to the client builder; at 16 kHz, one channel and 16 bits, one second of audio is
         * 16000 × 1 × 2 = 32000 bytes.
         */
        private const val ASR_SAMPLE_RATE = 16000
        private const val ASR_CHANNELS = 1
        private const val ASR_BITS = 16
        /**
         * Volatile so the unlocked first read in getInstance sees a fully built instance.
         */
        @Volatile
        private var instance: NonStreamingVoiceInteractionManager? = null

        /**
         * Only the first call's arguments count: later calls return the existing manager and
         * ignore their context and scope until cleanup clears it. The application context is
         * stored, not the caller's.
         */
        fun getInstance(context: Context, coroutineScope: CoroutineScope): NonStreamingVoiceInteractionManager {
            return instance ?: synchronized(this) {
                instance ?: NonStreamingVoiceInteractionManager(context.applicationContext, coroutineScope).also {
                    instance = it
                }
            }
        }
    }

    // 组件
    private var audioRecorder: AudioRecorder? = null
    /**
     * Assigned only in initialize; resetToIdle checks isInitialized, but startVoiceInteraction and
     * cleanup read it directly.
     */
    private lateinit var voiceActivityDetector: VoiceActivityDetector
    // 非流式ASR客户端
    private var asrClient: NonStreamingAsrClient? = null
    // 监听器
    private var listener: VoiceInteractionListener? = null

    // 状态
    private var currentState = VoiceInteractionState.IDLE
    private var alreadyPlayed = false

    // ASR 客户端回调
    private val asrClientListener = object : AsrClientListener {
        override fun onConnected() {
            Log.i(TAG, "🟢 非流式ASR连接成功")
        }

        override fun onResult(response: AsrResponse) {
            Log.d(TAG, "📥 收到非流式ASR响应")
            Log.d(TAG, "  - response.result为空: ${response.result.isNullOrEmpty()}")
            Log.d(TAG, "  - sequence: ${response.sequence}")

            // 检查是否是最终结果
            val isFinalResult = response.sequence <= 0
            if (!isFinalResult) {
                Log.d(TAG, "不是最后一帧")
                return
            }

            // 处理最终识别结果
            if (!response.result.isNullOrEmpty()) {
                // Only the first entry's text is used.
                val resultText = response.result[0].text

                if (resultText != null) {
                    Log.i(TAG, "✅ 收到非流式ASR结果: $resultText")

                    if (resultText.isNotBlank()) {
                        listener?.onAsrResult(resultText)
                        // Both callbacks get the same text, onAsrResult first.
                        listener?.onPauseDetected(resultText)
                    } else {
                        Log.w(TAG, "⚠️ 非流式ASR结果为空白")
                        listener?.onError("语音识别无结果，请重新说话")
                    }
                } else {
                    Log.w(TAG, "⚠️ 非流式ASR结果text为空")
                    listener?.onError("语音识别失败，请重新说话")
                }
            } else {
                Log.w(TAG, "⚠️ 非流式ASR响应结果为空")
                listener?.onError("语音识别失败，请重新说话")
            }

            // 识别完成后自动断开连接
            disconnectAsr()
        }

        override fun onClosed(code: Int, reason: String) {
            Log.w(TAG, "🔴 非流式ASR连接关闭: $code - $reason")
        }

        // Reports to the listener only; state and client are left as they are.
        override fun onError(throwable: Throwable) {
            Log.e(TAG, "❌ 非流式ASR连接错误", throwable)
            listener?.onError("语音识别错误: ${throwable.message}")
        }
    }

    /**
     * 初始化
     */
    override fun initialize(): Boolean {
        // If setListener has not run yet, a failure is only logged and returned as false.
        return try {
            // 初始化音频录制器
            audioRecorder = AudioRecorder.getInstance(context)

            // 初始化语音活动检测器
            voiceActivityDetector = VoiceActivityDetector()

            true
        } catch (e: Exception) {
            Log.e(TAG, "初始化失败", e)
            listener?.onError("初始化失败: ${e.message}")
            false
        }
    }

    /**
     * 开始语音交互
     */
    override fun startVoiceInteraction() {
        alreadyPlayed = true
        // A call while RECORDING is ignored; from PROCESSING or PLAYING, resetToIdle first emits
        // IDLE, then RECORDING follows.
        if (currentState != VoiceInteractionState.RECORDING) {
            Log.i(TAG, "开始非流式语音交互，当前状态: $currentState")

            // 确保状态正确，如果不是IDLE状态，强制重置到IDLE
            if (currentState != VoiceInteractionState.IDLE) {
                Log.i(TAG, "从状态 $currentState 重置到IDLE")
                resetToIdle()
            }

            // 使用changeState方法来确保监听器被调用
            changeState(VoiceInteractionState.RECORDING)
            // The detector and the recorder buffer are cleared so the new recording starts empty.
            voiceActivityDetector.reset()
            audioRecorder?.clearRecordedAudioData()
            startRecording()
        } else {
            Log.w(TAG, "当前状态不允许开始语音交互: $currentState")
        }
    }

    /**
     * 停止语音交互
     */
    override fun stopVoiceInteraction() {
        Log.i(TAG, "停止非流式语音交互")
        // Moving to IDLE here does not cancel a recognition already launched; its result or error
        // still reaches the listener later.
        stopRecording()
        // The ASR connection is left to the recognition of the finished recording: releasing the
        // button stops the interaction right after finishCurrentRecording starts it.
        // 使用changeState方法确保监听器被调用
        changeState(VoiceInteractionState.IDLE)
        // 清理录音数据
        audioRecorder?.clearRecordedAudioData()
    }

    /**
     * 强制停止录音并立即处理录音数据
     */
    override fun forceStopRecording() {
        Log.i(TAG, "强制停止录音并立即处理录音数据 $currentState")
        // Only a recording in progress is sent for recognition; in any other state the call just
        // logs.
        if (currentState == VoiceInteractionState.RECORDING) {
            finishCurrentRecording()
        } else {
            Log.w(TAG, "当前状态不是录音中，无法强制停止录音: $currentState")
        }
    }

    /**
     * 开始播放AI回复
     */
    override fun startPlayback() {
        // No state check: PLAYING is entered from any state.
        changeState(VoiceInteractionState.PLAYING)
    }

    /**
     * 播放完成，回到空闲状态
     */
    override fun onPlaybackCompleted() {
        // Completion outside PLAYING is ignored, so a late callback cannot pull the manager out of
        // RECORDING or PROCESSING.
        if (currentState == VoiceInteractionState.PLAYING) {
            Log.i(TAG, "🎵 音频播放完成，准备重新开始录音")
            changeState(VoiceInteractionState.IDLE)
            if (!alreadyPlayed) {
                alreadyPlayed = true
            }
        }
    }

    /**
     * 开始请求
     */
    override fun onRequestStarted() {
        // Stops the recorder without sending the audio anywhere; the buffered data stays until the
        // next start or finish clears it.
        stopRecording()
        changeState(VoiceInteractionState.PROCESSING)
    }

    /**
     * 清理资源
     */
    override fun cleanup() {
        Log.i(TAG, "清理资源")
        stopRecording()
        disconnectAsr()
        audioRecorder = null
        // Reads the lateinit detector, so initialize must have run.
        voiceActivityDetector.onStateChanged = null
        listener = null
        currentState = VoiceInteractionState.IDLE
        // Clearing the singleton lets the next getInstance build a new manager with fresh
        // arguments.
        instance = null
    }

    // 私有方法

    /**
     * 开始录音
     */
    private fun startRecording() {
        Log.i(TAG, "🎤 开始录音（非流式模式）")

        // 确保AudioRecorder已初始化
        if (audioRecorder == null) {
            Log.w(TAG, "⚠️ AudioRecorder为空，尝试重新初始化")
            audioRecorder = AudioRecorder.getInstance(context)
        }

        // 启动录音
        Log.i(TAG, "🎬 准备开始录音，设置音频数据回调")
        // The callback only logs; the recorder keeps the audio itself, and finishCurrentRecording
        // later reads it with getRecordedAudioData.
        audioRecorder?.startRecording { audioData, size ->
            Log.v(TAG, "🎵 收到音频数据: ${size}字节，累计大小: ${audioRecorder?.getRecordedAudioSize()}")
        }
        Log.i(TAG, "🎬 录音已启动（非流式模式）")
    }

    /**
     * 停止录音
     */
    private fun stopRecording() {
        Log.i(TAG, "🎤 停止录音")
        audioRecorder?.stopRecording()
    }

    /**
     * 连接ASR（使用非流式模式）
     */
    private suspend fun connectAsr(): Boolean {
        // Each call builds a new client and overwrites asrClient. The result is connectSync's
        // answer, or false if no client was built.
        Log.i(TAG, "🔌 开始连接非流式ASR")

        // 创建非流式ASR客户端
        asrClient = NonStreamingAsrClient.Builder()
            .appId("YOUR_APP_ID")
            .token("YOUR_ACCESS_TOKEN")
            .cluster("volcengine_streaming_common")
            .uid(PandaBeautifyApplication.userId)
            .sampleRate(ASR_SAMPLE_RATE)
            .channels(ASR_CHANNELS)
            .bits(ASR_BITS)
            .format("raw")
            .codec("raw")
            .resultType("full")
            .workflow("audio_in,resample,partition,vad,fe,decode,itn,nlu_punctuate")
            .authType(NonStreamingAsrClient.AuthType.TOKEN)
            .listener(asrClientListener)
            .build()

        Log.i(TAG, "🔌 非流式ASR客户端已创建，开始同步连接")

        // 使用同步连接方法
        return asrClient?.connectSync() ?: false
    }

    /**
     * 断开ASR连接
     */
    private fun disconnectAsr() {
        Log.i(TAG, "🔌 断开非流式ASR连接")
        // Does nothing when no client is open, so it can run from onResult, the failed recognition
        // and cleanup.
        asrClient?.close()
        // Nulling the field makes a second call, for example from cleanup after onResult, a no-op.
        asrClient = null
    }

    /**
     * 改变状态
     */
    private fun changeState(newState: VoiceInteractionState) {
        // Requests for the current state are dropped, so the listener never gets two equal
        // notifications in a row; resetToIdle skips this check.
        if (currentState != newState) {
            Log.i(TAG, "状态变化: $currentState -> $newState")
            currentState = newState
            listener?.onStateChanged(newState)
        }
    }

    /**
     * 重置到IDLE状态
     */
    private fun resetToIdle() {
        Log.i(TAG, "重置状态到IDLE")
        stopRecording()
        if (::voiceActivityDetector.isInitialized) {
            voiceActivityDetector.reset()
        }
        currentState = VoiceInteractionState.IDLE
        listener?.onStateChanged(currentState)
    }

    /**
     * 结束当前录音并处理语音段
     */
    fun finishCurrentRecording() {
        Log.i(TAG, "🎤 结束当前录音，开始非流式ASR识别")

        // 停止录音
        audioRecorder?.stopRecording()
        // The state changes before the buffer is read, so a forceStopRecording arriving now no
        // longer finds RECORDING.
        changeState(VoiceInteractionState.PROCESSING)

        // 获取完整的录音音频数据并直接发送给非流式ASR
        val recordedData = audioRecorder?.getRecordedAudioData()
        // 清理录音数据（已复制出本段录音，之后开始的新录音不受影响）
        audioRecorder?.clearRecordedAudioData()
        // A missing or empty recording never opens a connection; the listener gets an error and
        // the state returns to IDLE.
        if (recordedData == null || recordedData.isEmpty()) {
            Log.w(TAG, "⚠️ 录音数据为空，无法进行ASR识别")
            listener?.onError("录音数据为空，请重新说话")
            changeState(VoiceInteractionState.IDLE)
        } else {
            Log.i(TAG, "📦 准备发送录音数据到非流式ASR，大小: ${recordedData.size} 字节")

            // 使用协程处理ASR识别
            coroutineScope.launch(Dispatchers.IO) {
                try {
                    // 连接ASR
                    val connected = connectAsr()
                    // A failed connect still closes the partly set up client before reporting.
                    if (!connected) {
                        Log.e(TAG, "❌ 非流式ASR连接失败")
                        disconnectAsr()
                        listener?.onError("语音识别服务连接失败")
                        changeState(VoiceInteractionState.IDLE)
                        return@launch
                    }

                    Log.i(TAG, "✅ 非流式ASR连接成功，发送完整音频数据")

                    // 只使用非流式模式，一次性发送完整音频
                    val response = asrClient?.sendCompleteAudio(recordedData)

                    // A non-null response leaves the state at PROCESSING; the text and the
                    // disconnect come through asrClientListener.onResult.
                    if (response != null) {
                        // 识别成功，由监听器处理结果
                    } else {
                        // A null response means sendCompleteAudio gave nothing back, reported here
                        // as a timeout.
                        Log.e(TAG, "❌ 非流式ASR识别失败或超时")
                        disconnectAsr()
                        listener?.onError("语音识别超时，请重新说话")
                        changeState(VoiceInteractionState.IDLE)
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "❌ 非流式ASR处理异常", e)
                    disconnectAsr()
                    listener?.onError("语音识别失败: ${e.message}")
                    changeState(VoiceInteractionState.IDLE)
                }
            }
        }
    }

    /**
     * 获取当前状态
     */
    override fun getCurrentState(): VoiceInteractionState {
        return currentState
    }

    /**
     * 设置监听器
     */
    override fun setListener(listener: VoiceInteractionListener) {
        // Holds a single listener: a new one replaces the old, and cleanup sets it back to null.
        this.listener = listener
    }
}
