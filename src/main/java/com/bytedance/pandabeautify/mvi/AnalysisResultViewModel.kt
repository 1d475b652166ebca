/*
 * Drives the voice chat on the analysis result screen. UI events and callbacks from the voice
 * manager and the audio players all enter through handleIntent, which passes each one to a private
 * handler that replaces the immutable AnalysisResultState held in a StateFlow. A press plays a cue
 * tone and starts recording only after the tone ends. A detected pause stores the recognised text,
 * plays a second cue, and posts the text with the scene and user id once that cue finishes; a
 * thinking sound plays while the request is in flight. The reply's audio plays through
 * AudioPlayer, whose callbacks are passed on to the voice manager, which exists only after an
 * OnResume intent until OnDestroy releases it.
 */
package com.bytedance.pandabeautify.mvi

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.bytedance.pandabeautify.MainActivity
import com.bytedance.pandabeautify.PandaBeautifyApplication
import com.bytedance.pandabeautify.data.AnalysisMode
import com.bytedance.pandabeautify.data.AnalysisResultItem
import com.bytedance.pandabeautify.data.toScene
import com.bytedance.pandabeautify.network.ApiResponse
import com.bytedance.pandabeautify.network.HttpClient
import com.bytedance.pandabeautify.utils.AudioManager
import com.bytedance.pandabeautify.utils.AudioPlaybackListener
import com.bytedance.pandabeautify.utils.AudioPlayer
import com.bytedance.pandabeautify.utils.IVoiceInteractionManager
import com.bytedance.pandabeautify.utils.UrlUtils
import com.bytedance.pandabeautify.utils.VoiceInteractionListener
import com.bytedance.pandabeautify.utils.VoiceInteractionManagerFactory
import com.bytedance.pandabeautify.utils.VoiceInteractionState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 分析结果页面的ViewModel
 */
class AnalysisResultViewModel(private val context: Context) : ViewModel() {
    /**
     * Holds only the log tag that every handler in this class uses.
     */
    companion object {
        private const val TAG = "AnalysisResultViewModel"
    }

    // 状态管理
    private val _state = MutableStateFlow(AnalysisResultState())
    /**
     * Read-only view for the screen. All writes go through updateState, so each change replaces
     * the whole state object with a copy.
     */
    val state: StateFlow<AnalysisResultState> = _state.asStateFlow()

    // 语音交互管理器
    private var voiceInteractionManager: IVoiceInteractionManager? = null

    // 当前语音交互状态
    private var voiceInteractionState: VoiceInteractionState? = VoiceInteractionState.IDLE

    /**
     * These two fields are set together in sendChatRequest and cleared together on a chat
     * response, a chat error, pause, exit and destroy. The stored text is sent only when both are
     * still set as the after-record tone finishes.
     */
    private var pendingChatRequest: String? = null // 存储待发送的聊天请求
    private var isWaitingForTintAudio: Boolean = false // 标记是否正在等待提示音播放完成
    /**
     * Each call to sendActualChatRequest overwrites this field, so only the most recent launch can
     * be cancelled.
     */
    private var chatRequestJob: Job? = null // 进行中的聊天请求，退出语音模式时取消


    // 语音交互监听器
    private val voiceInteractionListener = object : VoiceInteractionListener {
        // Every manager callback is wrapped in an intent, so it goes through the same dispatch as
        // user actions.
        override fun onStateChanged(state: VoiceInteractionState) {
            Log.d(TAG, "语音交互状态变化: $state")
            handleIntent(AnalysisResultIntent.OnVoiceInteractionStateChanged(state))
        }

        override fun onAsrResult(text: String) {
            Log.d(TAG, "收到ASR结果: $text")
            handleIntent(AnalysisResultIntent.OnAsrResult(text))
        }

        override fun onPauseDetected(asrText: String) {
            Log.i(TAG, "检测到停顿，ASR文本: $asrText")
            handleIntent(AnalysisResultIntent.OnPauseDetected(asrText))
        }

        override fun onError(error: String) {
            Log.e(TAG, "语音交互错误: $error")
            handleIntent(AnalysisResultIntent.OnVoiceInteractionError(error))
        }
    }

    // 音频播放监听器
    private val audioPlaybackListener = object : AudioPlaybackListener {
        // These callbacks come from AudioPlayer, which plays the chat reply. They are wired to the
        // voice manager through the playback handlers below.
        override fun onPlaybackStarted() {
            Log.d(TAG, "音频播放开始")
            handleIntent(AnalysisResultIntent.OnAudioPlaybackStarted)
        }

        override fun onPlaybackCompleted() {
            Log.d(TAG, "音频播放完成")
            handleIntent(AnalysisResultIntent.OnAudioPlaybackCompleted)
        }

        override fun onPlaybackError(error: String) {
            Log.e(TAG, "音频播放错误: $error")
            handleIntent(AnalysisResultIntent.OnAudioPlaybackError(error))
        }
    }

    // 提示音播放监听器
    private val tintAudioListener = object : AudioPlaybackListener {
        // startTintAudio registers this listener and handleTintAudioCompleted removes it, so it
        // lives for one tone at a time.
        override fun onPlaybackStarted() {
            Log.d(TAG, "提示音播放开始")
        }

        override fun onPlaybackCompleted() {
            Log.i(TAG, "提示音播放完成，当前阶段: $voiceInteractionState")
            handleTintAudioCompleted()
        }

        // A failed tone is handled like a finished one, so recording or the pending request still
        // goes ahead when the cue cannot play.
        override fun onPlaybackError(error: String) {
            Log.e(TAG, "提示音播放错误: $error")
            handleTintAudioCompleted()
        }
    }

    // 思考音频播放监听器
    private val thinkingAudioListener = object : AudioPlaybackListener {
        // Only logs. It is attached to AudioManager while the thinking sound runs, and the request
        // flow does not wait on it.
        override fun onPlaybackStarted() {
            Log.d(TAG, "thinking 音频播放开始")
        }

        override fun onPlaybackCompleted() {
            Log.d(TAG, "thinking 音频播放完成")
        }

        override fun onPlaybackError(error: String) {
            Log.e(TAG, "thinking 音频播放错误: $error")
        }
    }

    /**
     * 处理用户意图
     */
    fun handleIntent(intent: AnalysisResultIntent) {
        // Single entry point for UI actions and for callbacks from the manager, the players and
        // the request coroutine.
        Log.d(TAG, "处理用户意图: ${intent::class.simpleName}")

        // ReleaseToStopRecording only asks the manager to stop and changes no state here.
        // PressToStartRecording goes through the cue tone before any recording starts.
        when (intent) {
            is AnalysisResultIntent.OnResume -> handleOnResume()
             is AnalysisResultIntent.OnPause -> handleOnPause()
             is AnalysisResultIntent.OnDestroy -> handleOnDestroy()
             is AnalysisResultIntent.PressToStartRecording -> startVoiceInteraction()
             is AnalysisResultIntent.ReleaseToStopRecording -> forceStopRecording()
             is AnalysisResultIntent.ExitVoiceMode -> exitVoiceMode()
            is AnalysisResultIntent.OnAsrResult -> updateAsrResult(intent.text)
            is AnalysisResultIntent.OnPauseDetected -> handlePauseDetected(intent.asrText)
            is AnalysisResultIntent.OnVoiceInteractionStateChanged -> updateVoiceInteractionState(intent.state)
            is AnalysisResultIntent.OnVoiceInteractionError -> handleVoiceInteractionError(intent.error)
            is AnalysisResultIntent.SendChatRequest -> sendChatRequest(intent.text)
            is AnalysisResultIntent.OnChatResponse -> handleChatResponse(intent.audioUrl)
            is AnalysisResultIntent.OnChatError -> handleChatError(intent.error)
            is AnalysisResultIntent.OnAudioPlaybackStarted -> handleAudioPlaybackStarted()
            is AnalysisResultIntent.OnAudioPlaybackCompleted -> handleAudioPlaybackCompleted()
            is AnalysisResultIntent.OnAudioPlaybackError -> handleAudioPlaybackError(intent.error)
             is AnalysisResultIntent.OnBackPressed -> handleBackPressed()
             is AnalysisResultIntent.OnRetakePhoto -> handleRetakePhoto()
             is AnalysisResultIntent.ClearError -> clearError()
        }
    }

    /**
     * 初始化数据
     */
    fun initializeData(
        analysisMode: AnalysisMode,
        analysisResults: List<AnalysisResultItem>,
        capturedImage: Bitmap?,
        audioUrl: String?,
        analysisAdvice: String
    ) {
        // Resets all voice fields for a fresh screen. It sets isVoiceInteractionEnabled back to
        // true, so it overwrites a failure flag from initializeVoiceInteractionManager if it runs
        // after that step.
        Log.d(TAG, "初始化页面数据")
        updateState {
            it.copy(
                analysisMode = analysisMode,
                analysisResults = analysisResults,
                capturedImage = capturedImage,
                audioUrl = audioUrl,
                analysisAdvice = analysisAdvice,
                voiceInteractionState = VoiceInteractionState.IDLE,
                asrText = "",
                isVoiceInteractionEnabled = true,
                isVoiceExitMode = false,
                showVoiceStatus = false
            )
        }
    }

    /**
     * 处理页面恢复
     */
    private fun handleOnResume() {
        // Safe to call on every resume because the manager is created only when it is still null.
        // The reply-player listener is added each time.
        Log.d(TAG, "处理OnResume意图")

        // 初始化语音交互管理器
        initializeVoiceInteractionManager()

        // 重新添加音频播放监听器
        AudioPlayer.getInstance().addPlaybackListener(audioPlaybackListener)
    }

    /**
     * 处理页面暂停
     */
    private fun handleOnPause() {
        Log.d(TAG, "处理OnPause意图")

        // 停止语音交互（如果正在进行中）
        if (_state.value.voiceInteractionState != VoiceInteractionState.IDLE) {
            voiceInteractionManager?.stopVoiceInteraction()
        }

        // 停止所有音频播放
        AudioPlayer.getInstance().stopPlayback()
        // AudioManager plays the built-in cue and thinking sounds, while AudioPlayer plays the
        // chat reply. Both are stopped here.
        AudioManager.getInstance().stopAudio()

        // 停止 thinking 音频
        stopThinkingAudio()

        // Drops any text waiting for its cue, so a tone that finishes later will not send it.
        pendingChatRequest = null
        isWaitingForTintAudio = false

        Log.d(TAG, "已停止所有音频播放")
    }

    /**
     * 处理页面销毁
     */
    private fun handleOnDestroy() {
        // Runs in reverse order of setup: it releases the manager, removes the three listeners and
        // nulls the stage, so a late tone callback falls into the warning branch.
        Log.d(TAG, "处理OnDestroy意图")

        // 清理语音交互管理器
        voiceInteractionManager?.cleanup()
        // Clearing the field lets a later OnResume build a new manager through the null check.
        voiceInteractionManager = null

        // 移除音频播放监听器
        AudioPlayer.getInstance().removePlaybackListener(audioPlaybackListener)
        AudioManager.getInstance().removePlaybackListener(tintAudioListener)
        AudioManager.getInstance().removePlaybackListener(thinkingAudioListener)

        // 重置状态
        voiceInteractionState = null
        pendingChatRequest = null
        isWaitingForTintAudio = false
    }

    /**
     * 初始化语音交互管理器
     */
    private fun initializeVoiceInteractionManager() {
        // A manager is created only once per instance. Every call made on it elsewhere uses ?. and
        // does nothing while it is null.
        if (voiceInteractionManager == null) {
            // 使用viewModelScope自动管理协程生命周期
            voiceInteractionManager =
                VoiceInteractionManagerFactory.createVoiceInteractionManager(
                    context,
                    viewModelScope,
                    VoiceInteractionManagerFactory.AsrMode.NON_STREAMING
                )

            // The listener is attached before initialize, so callbacks raised during setup still
            // reach handleIntent.
            voiceInteractionManager?.setListener(voiceInteractionListener)

            // 初始化管理器
            if (voiceInteractionManager?.initialize() != true) {
                updateState {
                    it.copy(
                        isVoiceInteractionEnabled = false,
                        errorMessage = "语音交互初始化失败"
                    )
                }
            }
        }
    }

    /**
     * 开始语音交互
     */
    private fun startVoiceInteraction() {
        // Recording is not started here. The tint listener starts it after the cue finishes.
        Log.i(TAG, "开始语音交互")

        // 停止聊天音频播放
        AudioPlayer.getInstance().stopPlayback()

        // 设置提示音播放状态，而不是直接开始录音
        updateVoiceInteractionState(VoiceInteractionState.PLAY_TINT_AUDIO_BEFORE_RECORD)

        // This runs after startTintAudio has already set showVoiceStatus to true. It also turns on
        // exit mode.
        updateState {
            it.copy(
                isVoiceExitMode = true,
                showVoiceStatus = true
            )
        }
    }

    /**
     * 强制停止录音
     */
    private fun forceStopRecording() {
        // Only forwards the request to the manager and leaves this ViewModel's state as it is.
        voiceInteractionManager?.forceStopRecording()
    }

    /**
     * 停止语音交互
     */
    private fun stopVoiceInteraction() {
        // Used by back and retake. It hides the status but does not reset the stage, unlike
        // exitVoiceMode.
        Log.i(TAG, "停止语音交互")
        voiceInteractionManager?.stopVoiceInteraction()
        updateState {
            it.copy(showVoiceStatus = false)
        }
    }

    /**
     * 退出语音模式
     */
    private fun exitVoiceMode() {
        // Full teardown of a voice session while the screen stays open.
        Log.i(TAG, "退出语音模式")

        // 停止语音交互
        voiceInteractionManager?.stopVoiceInteraction()

        // 停止音频播放
        AudioPlayer.getInstance().stopPlayback()
        // 取消进行中的聊天请求及其 thinking 音频
        if (chatRequestJob?.isActive == true) {
            // The thinking sound belongs to the request coroutine, so it is stopped only when a
            // live job is cancelled. A finished job has already stopped it in the response or
            // error handler.
            chatRequestJob?.cancel()
            stopThinkingAudio()
        }

        pendingChatRequest = null
        isWaitingForTintAudio = false

        // 重置状态
        updateState {
            // Unlike stopVoiceInteraction, this returns the UI to IDLE and clears the loading and
            // sending flags.
            it.copy(
                voiceInteractionState = VoiceInteractionState.IDLE,
                isVoiceExitMode = false,
                isSendingChatRequest = false,
                isLoading = false,
                showVoiceStatus = false
            )
        }

    }

    /**
     * 更新ASR结果
     */
    private fun updateAsrResult(text: String) {
        // Stores the latest recognised text for display. Nothing is sent until a pause is
        // detected.
        Log.d(TAG, "更新ASR结果: '$text' (长度: ${text.length})")
        updateState {
            it.copy(asrText = text)
        }
    }

    /**
     * 处理停顿检测
     */
    private fun handlePauseDetected(asrText: String) {
        // A pause is the only place in the ViewModel's own code that calls sendChatRequest. Blank
        // text is dropped inside sendChatRequest.
        Log.i(TAG, "处理停顿检测，发送聊天请求: $asrText")
        // 自动发送聊天请求
        sendChatRequest(asrText)
    }

    /**
     * 更新语音交互状态
     */
    private fun updateVoiceInteractionState(newState: VoiceInteractionState) {
        // The two cue stages are sent to startTintAudio. Every other stage is stored in the
        // private field and in the UI state directly.
        Log.d(TAG, "更新语音交互状态: $voiceInteractionState -> $newState")

        // 先判断是否是需要播放提示音的状态转换，并直接处理
        when (newState) {
            VoiceInteractionState.PLAY_TINT_AUDIO_BEFORE_RECORD -> {
                // 开始录音前播放提示音
                Log.i(TAG, "🎤 准备开始录音，先播放提示音")
                startTintAudio(newState)
            }
            VoiceInteractionState.PLAY_TINT_AUDIO_AFTER_RECORD -> {
                Log.i(TAG, "🎤 录音结束，先播放提示音")
                startTintAudio(newState)
            }
            // 其他状态直接处理，不播放提示音
            else -> {
                // 更新当前状态
                Log.d(TAG, "直接状态转换: $voiceInteractionState -> $newState")
                // The private field is what handleTintAudioCompleted reads, so a manager callback
                // such as PROCESSING changes which branch runs when a tone ends.
                voiceInteractionState = newState

                // showVoiceStatus is true only for active stages. IDLE, ERROR and any unlisted
                // stage hide it.
                updateState {
                    it.copy(
                        voiceInteractionState = newState,
                        showVoiceStatus = newState in listOf(
                            VoiceInteractionState.PLAY_TINT_AUDIO_BEFORE_RECORD,
                            VoiceInteractionState.PLAY_TINT_AUDIO_AFTER_RECORD,
                            VoiceInteractionState.RECORDING,
                            VoiceInteractionState.PROCESSING,
                            VoiceInteractionState.PLAYING
                        )
                    )
                }
            }
        }

    }

    /**
     * Stores the real stage in the private field but shows the before-record stage in the UI for
     * both cues, so the two copies differ during the after-record tone.
     */
    private fun startTintAudio(newState: VoiceInteractionState) {
        Log.i(TAG, "开始播放提示音，阶段: $newState")

        //  更新当前状态
        voiceInteractionState = newState

        // 更新UI状态，显示提示音播放信息
        updateState {
            it.copy(
                voiceInteractionState = VoiceInteractionState.PLAY_TINT_AUDIO_BEFORE_RECORD, // 统一显示为开始录音前状态
                showVoiceStatus = true
            )
        }

        // 添加提示音播放监听器
        AudioManager.getInstance().addPlaybackListener(tintAudioListener)

        // 播放提示音
        AudioManager.getInstance().playBuiltInAudio(
            context,
            AudioManager.AudioType.BEGIN_END_RECORD
        )
    }

    /**
     * 处理提示音播放完成
     */
    private fun handleTintAudioCompleted() {
        // Decides what happens after a cue by reading the private stage. The stage was set by
        // startTintAudio or by a later manager callback.
        Log.i(TAG, "处理提示音播放完成，当前阶段: $voiceInteractionState")

        // 移除提示音播放监听器
        AudioManager.getInstance().removePlaybackListener(tintAudioListener)

        when (voiceInteractionState) {
            VoiceInteractionState.PLAY_TINT_AUDIO_BEFORE_RECORD -> {
                Log.i(TAG, "录音前提示音播放完成，开始录音")
                // The manager starts listening only now, after the cue, so the tone is not
                // recorded.
                voiceInteractionManager?.startVoiceInteraction()
                directUpdateVoiceInteractionState(VoiceInteractionState.RECORDING)
            }
            VoiceInteractionState.PROCESSING -> {
                Log.i(TAG, "录音后提示音播放完成，开始处理")
                directUpdateVoiceInteractionState(VoiceInteractionState.PROCESSING)

                // Both guards must hold. The fields are cleared before sending, so a second
                // completion callback cannot send the same text again.
                if (isWaitingForTintAudio) {
                    val pendingRequest = pendingChatRequest
                    if (!pendingRequest.isNullOrBlank()) {
                        Log.i(TAG, "提示音播放完成，发送待发送的聊天请求: $pendingChatRequest")
                        pendingChatRequest = null
                        isWaitingForTintAudio = false
                        sendActualChatRequest(pendingRequest)
                    }
                }
            }
            else -> {
                // This branch is reached for any stage except BEFORE_RECORD and PROCESSING,
                // including the null stage set after destroy.
                Log.w(TAG, "提示音播放完成，但当前阶段为空")
            }
        }
    }

    /**
     * 直接更新语音交互状态（不播放提示音）
     */
    private fun directUpdateVoiceInteractionState(newState: VoiceInteractionState) {
        Log.d(TAG, "直接更新语音交互状态: $voiceInteractionState -> $newState")
        voiceInteractionState = newState

        updateState {
            it.copy(
                voiceInteractionState = newState,
                showVoiceStatus = newState in listOf(
                    VoiceInteractionState.PLAY_TINT_AUDIO_BEFORE_RECORD,
                    VoiceInteractionState.RECORDING,
                    VoiceInteractionState.PROCESSING,
                    VoiceInteractionState.PLAYING
                )
            )
        }
    }


    /**
     * 处理语音交互错误
     */
    private fun handleVoiceInteractionError(error: String) {
        updateState {
            it.copy(
                voiceInteractionState = VoiceInteractionState.ERROR,
                isLoading = false,
                errorMessage = error
            )
        }
    }

    /**
     * 发送聊天请求（ASR完成后触发）
     */
    private fun sendChatRequest(text: String) {
        // Whitespace-only text counts as blank. In that case no cue plays, no pending text is
        // stored, and loading is not shown.
        if (text.isBlank()) {
            Log.w(TAG, "ASR文本为空，跳过发送请求")
            return
        }

        Log.i(TAG, "准备发送聊天请求，等待提示音播放完成: $text")
        // 不立即显示AI回答，等提示音播放完成后再显示

        //  存储待发送的请求文本
        pendingChatRequest = text
        // The request is deferred here. sendActualChatRequest is called only from
        // handleTintAudioCompleted.
        isWaitingForTintAudio = true

        // 播放录音后提示音
        updateVoiceInteractionState(VoiceInteractionState.PLAY_TINT_AUDIO_AFTER_RECORD)

        // lastChatText is set now for display, before the network call that happens after the cue.
        updateState {
            it.copy(
                lastChatText = text,
                isLoading = true
            )
        }

        // 通知语音交互管理器：请求已开始
        voiceInteractionManager?.onRequestStarted()
    }

    /**
     * 发送实际的聊天请求（在提示音播放完成后调用）
     */
    private fun sendActualChatRequest(text: String) {
        // Runs on the caller's thread. The network work happens inside the launched job below.
        Log.i(TAG, "提示音播放完成，开始发送聊天请求: $text")

        // 显示AI回答内容
        updateState {
            it.copy(
                isSendingChatRequest = true
            )
        }

        // The coroutine runs in viewModelScope, so clearing the ViewModel cancels it. It is also
        // kept so that exitVoiceMode can cancel it.
        chatRequestJob = viewModelScope.launch {
            try {
                Log.d(TAG, "等待 AudioManager 清理状态...")
                delay(100) // 给 AudioManager 一点时间清理状态

                // 开始播放 thinking 音频
                Log.d(TAG, "开始播放 thinking 音频")
                startThinkingAudio()

                // The body map is built and the blocking post runs on the IO dispatcher, then the
                // result is handled back on the launching dispatcher.
                val response = withContext(Dispatchers.IO) {
                    val requestData = createChatRequestData(text)
                    HttpClient.getInstance().postWithJsonAndImage(
                        url = MainActivity.CHAT_USER_INTENT_URL,
                        jsonData = requestData,
                        responseClass = ApiResponse::class.java
                    )
                }

                // Success needs both conditions. For example, code 0 with a null downloadUrl, or
                // code 1 with a URL, both produce OnChatError carrying the server message.
                if (response.code == 0 && response.data?.downloadUrl != null) {
                    Log.i(TAG, "聊天请求成功，音频URL: ${response.data.downloadUrl}")
                    handleIntent(AnalysisResultIntent.OnChatResponse(response.data.downloadUrl))
                } else {
                    handleIntent(AnalysisResultIntent.OnChatError("服务器返回错误: ${response.message}"))
                }
            } catch (e: Exception) {
                // Cancellation from exitVoiceMode or from clearing the scope is rethrown, so it is
                // not reported as a chat error.
                if (e is CancellationException) throw e
                Log.e(TAG, "发送聊天请求失败", e)
                // The error text shown to the user includes the full stack trace after the
                // exception message.
                handleIntent(AnalysisResultIntent.OnChatError("网络请求失败: ${e.message}" + " ${e.stackTraceToString()}"))
            }
        }
    }


    /**
     * 创建聊天请求数据
     */
    private fun createChatRequestData(text: String): Map<String, Any?> {
        // Reads the state at call time, so the scene follows the analysisMode set by
        // initializeData.
        val currentState = _state.value

        // The body carries a fixed request_id, a scene derived from analysisMode, the
        // application's user id, and the recognised text as the question.
        return mapOf(
            "request_id" to 1,
            "scene_id" to currentState.analysisMode.toScene(),
            "user_id" to PandaBeautifyApplication.userId,
            "user_question" to text
        )
    }

    /**
     * 处理聊天响应
     */
    private fun handleChatResponse(audioUrl: String?) {

        // 停止 thinking 音频
        stopThinkingAudio()

        // The request has finished, so the deferral flags are cleared in case a cue is still
        // pending.
        pendingChatRequest = null
        isWaitingForTintAudio = false

        updateState {
            it.copy(
                isSendingChatRequest = false,
                currentPlayingAudioUrl = audioUrl,
                isLoading = false
            )
        }

        // 播放音频
        val completeAudioUrl = UrlUtils.buildCompleteUrl(MainActivity.HOST, audioUrl)
        // A URL that cannot be completed is routed as a playback error. That handler still calls
        // onPlaybackCompleted, so the manager leaves its request stage.
        if (completeAudioUrl != null) {
            AudioPlayer.getInstance().playAudio(context, completeAudioUrl)
        } else {
            handleIntent(AnalysisResultIntent.OnAudioPlaybackError("无效的音频URL"))
        }
    }

    /**
     * 处理聊天错误
     */
    private fun handleChatError(error: String) {
        // 停止 thinking 音频
        stopThinkingAudio()

        pendingChatRequest = null
        isWaitingForTintAudio = false

        // A chat failure moves the UI to ERROR and stops loading. The voice manager is not
        // notified here.
        updateState {
            it.copy(
                voiceInteractionState = VoiceInteractionState.ERROR,
                isSendingChatRequest = false,
                isLoading = false,
                errorMessage = error
            )
        }
    }

    /**
     * 处理音频播放开始
     */
    private fun handleAudioPlaybackStarted() {
        // Called through AudioPlayer's listener once the reply actually starts, and the manager is
        // then marked as playing.
        updateState {
            it.copy(
                isPlayingAudio = true
            )
        }

        // 设置语音交互管理器状态为播放中
        voiceInteractionManager?.startPlayback()
    }

    /**
     * 处理音频播放完成
     */
    private fun handleAudioPlaybackCompleted() {
        // Clears the URL so the UI no longer shows a reply as playing.
        updateState {
            it.copy(
                isPlayingAudio = false,
                currentPlayingAudioUrl = null
            )
        }

        // 通知语音交互管理器播放完成
        voiceInteractionManager?.onPlaybackCompleted()
    }

    /**
     * 处理音频播放错误
     */
    private fun handleAudioPlaybackError(error: String) {
        updateState {
            it.copy(
                isPlayingAudio = false,
                currentPlayingAudioUrl = null,
                errorMessage = error
            )
        }

        // 通知语音交互管理器播放完成（即使出错也要恢复状态）
        voiceInteractionManager?.onPlaybackCompleted()
    }

    /**
     * 处理返回按钮
     */
    private fun handleBackPressed() {
        // 停止语音交互（如果正在进行中）
        if (_state.value.voiceInteractionState != VoiceInteractionState.IDLE) {
            // Only runs when a session is active, judged by the UI stage. It hides the status but
            // keeps the stage value.
            stopVoiceInteraction()
        }
    }

    /**
     * 处理重新拍照
     */
    private fun handleRetakePhoto() {
        // 停止语音交互（如果正在进行中）
        if (_state.value.voiceInteractionState != VoiceInteractionState.IDLE) {
            stopVoiceInteraction()
        }
    }

    /**
     * 清除错误信息
     */
    private fun clearError() {
        // Only the message is cleared. The ERROR stage, if set, remains until another transition.
        updateState {
            it.copy(
                errorMessage = null
            )
        }
    }

    /**
     * 开始播放 thinking 音频
     */
    private fun startThinkingAudio() {
        // Failures are logged and swallowed, so a missing thinking sound never stops the chat
        // request.
        Log.i(TAG, "开始播放 thinking 音频")
        try {
            // 添加思考音频播放监听器
            AudioManager.getInstance().addPlaybackListener(thinkingAudioListener)
            // 播放 thinking 音频
            AudioManager.getInstance().playBuiltInAudio(
                context,
                AudioManager.AudioType.THINKING
            )
        } catch (e: Exception) {
            Log.e(TAG, "播放 thinking 音频失败", e)
        }
    }

    /**
     * 停止播放 thinking 音频
     */
    private fun stopThinkingAudio() {
        Log.i(TAG, "停止播放 thinking 音频")
        // Removes the listener before stopping, so the stop does not reach thinkingAudioListener.
        // stopAudio also halts any cue tone that AudioManager is playing.
        try {
            // 移除思考音频播放监听器
            AudioManager.getInstance().removePlaybackListener(thinkingAudioListener)
            // 停止音频播放
            AudioManager.getInstance().stopAudio()
        } catch (e: Exception) {
            Log.e(TAG, "停止 thinking 音频失败", e)
        }
    }

    /**
     * 更新状态
     */
    private fun updateState(update: (AnalysisResultState) -> AnalysisResultState) {
        // Reads and then writes the value in two steps. Every handler builds its new state through
        // this single function.
        _state.value = update(_state.value)
    }

    /**
     * ViewModel工厂类
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any class that AnalysisResultViewModel is assignable to gets a new instance bound to
            // the given context. Other classes cause an IllegalArgumentException.
            if (modelClass.isAssignableFrom(AnalysisResultViewModel::class.java)) {
                return AnalysisResultViewModel(context) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
