/*
 * Drives the makeup-check camera screen as one immutable BeautifyState held in a StateFlow,
 * changed only by copying it through updateState. The UI sends BeautifyIntent values to
 * handleIntent, which routes each one to a private handler. Uploads run on the IO dispatcher and
 * return to Main to write the result and raise a one-shot navigation flag. A chain of built-in
 * clips (take photo, thinking, then a phone-call clip repeated every second) is advanced by
 * analysisAudioListener callbacks, with audioPlaybackStage as its cursor. stopAnalysisAudio is the
 * shared reset point: it cancels the replay job, stops playback, detaches the listener and returns
 * the stage to IDLE.
 */
package com.bytedance.pandabeautify.mvi

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider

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
import com.bytedance.pandabeautify.utils.ImageCache
import com.bytedance.pandabeautify.utils.UrlUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 美妆模块ViewModel
 * 实现MVI(Model-View-Intent)架构
 */
class BeautifyViewModel(
    private val context: Context
) : ViewModel() {

    companion object {
        private const val TAG = "BeautifyViewModel"
        private const val BEAUTIFY_SCENE_ID_WHOLE_FACE = 9
    }

    /**
     * ViewModel工厂，用于创建BeautifyViewModel实例
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Returns a new BeautifyViewModel bound to the factory's Context when the requested
            // class is BeautifyViewModel or a supertype of it; any other class throws
            // IllegalArgumentException. The cast is unchecked because the generic T cannot be
            // verified at runtime.
            if (modelClass.isAssignableFrom(BeautifyViewModel::class.java)) {
                return BeautifyViewModel(context) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * Single source of truth: every handler writes it through updateState, and observers get only
     * the read-only state view.
     */
    private val _state = MutableStateFlow(BeautifyState())
    val state: StateFlow<BeautifyState> = _state.asStateFlow()

    // 引导音频播放监听器
    private val guidingAudioListener = object : AudioPlaybackListener {
        override fun onPlaybackStarted() {
            Log.d(TAG, "🔇 ViewModel: 引导音频播放开始")
        }

        // Completion and error both go through restoreAfterGuidingAudio, which also detaches this
        // listener, so the UI returns to camera preview on either outcome.
        override fun onPlaybackCompleted() {
            Log.i(TAG, "🎵 ViewModel: 引导音频播放完成，恢复UI状态")
            restoreAfterGuidingAudio("onPlaybackCompleted")
        }

        override fun onPlaybackError(error: String) {
            Log.e(TAG, "ViewModel: 引导音频播放错误，恢复UI状态: $error")
            restoreAfterGuidingAudio("onPlaybackError: $error")
        }
    }

    // AudioManager播放监听器（用于处理分析音频播放完成后的逻辑）
    // 这里只负责音频序列控制
    private val analysisAudioListener = object : AudioPlaybackListener {
        // isPlayingAudio is set only when playback actually starts, not when it is requested.
        override fun onPlaybackStarted() {
            Log.d(TAG, "🔊 ViewModel: 分析音频播放开始，当前阶段: ${_state.value.audioPlaybackStage}")
            // 播放开始时才更新audioPlaybackState
            updateState { it.copy(isPlayingAudio = true) }
        }

        // The playing flag is cleared first and the sequence is then advanced; the next clip's
        // start callback sets the flag again.
        override fun onPlaybackCompleted() {
            Log.i(TAG, "🎵 ViewModel: 分析音频播放完成，当前阶段: ${_state.value.audioPlaybackStage}")

            // 播放完成时清除audioPlaybackState
            updateState { it.copy(isPlayingAudio = false) }

            // 处理音频播放序列
            handleAudioPlaybackCompleted()
        }

        override fun onPlaybackError(error: String) {
            Log.e(TAG, "ViewModel: 分析音频播放错误: $error")
            // 发生错误时清除audioPlaybackState，并恢复UI状态
            updateState {
                // Moving the stage to IDLE ends the sequence: a later completion hits the IDLE
                // branch and plays nothing, and a pending phone_call replay sees the changed stage
                // and skips.
                it.copy(
                    isPlayingAudio = false,
                    error = error,
                    showError = true,
                    audioPlaybackStage = AudioPlaybackStage.IDLE
                )
            }
        }
    }

    /**
     * 处理用户意图
     */
    fun handleIntent(intent: BeautifyIntent) {
        Log.d(TAG, "处理用户意图: ${intent::class.simpleName}")

        // Each branch delegates to one private handler and passes the intent's fields through
        // unchanged.
        when (intent) {
            is BeautifyIntent.OnResume -> handleOnResume()
            is BeautifyIntent.OnPause -> handleOnPause()
            is BeautifyIntent.OnDestroy -> handleOnDestroy()
            is BeautifyIntent.InitializeCamera -> initializeCamera()
            is BeautifyIntent.CapturePhoto -> capturePhoto()
            is BeautifyIntent.RetakePhoto -> retakePhoto()
            is BeautifyIntent.UploadImage -> uploadImage(intent.imageBytes, intent.bitmap)
            is BeautifyIntent.RetryUpload -> retryUpload()
            is BeautifyIntent.OnCaptureError -> handleCaptureError(intent.errorMessage)
            is BeautifyIntent.SetAnalysisMode -> setAnalysisMode(intent.mode)
            is BeautifyIntent.ShowResults -> showResults()
            is BeautifyIntent.HideResults -> hideResults()
            is BeautifyIntent.ToggleSound -> toggleSound(intent.enabled)
            is BeautifyIntent.NavigateToResults -> navigateToResults(
                intent.analysisResults,
                intent.capturedBitmap,
                intent.analysisMode,
                intent.audioUrl,
                intent.analysisAdvice
            )

            is BeautifyIntent.ResetNavigationFlag -> resetNavigationFlag()
        }
    }

    /**
     * 处理生命周期 - OnResume
     */
    private fun handleOnResume() {
        Log.d(TAG, "处理OnResume意图")
        // Resetting hasPlayedInitialAudio makes setAnalysisMode play the mode prompt again on the
        // first selection after each resume, if sound is on.
        updateState {
            it.copy(
                isLoading = false,
                hasPlayedInitialAudio = false
            )
        }
    }

    /**
     * 处理生命周期 - OnPause
     */
    private fun handleOnPause() {
        Log.d(TAG, "处理OnPause意图")
    }

    /**
     * 处理生命周期 - OnDestroy
     */
    private fun handleOnDestroy() {
        Log.d(TAG, "处理OnDestroy意图")
        // 停止分析音频播放
        stopAnalysisAudio()

        // 取消电话重播任务
        phoneCallReplayJob?.cancel()
        phoneCallReplayJob = null

        // 清理监听器，避免内存泄漏
        AudioPlayer.getInstance().removePlaybackListener(guidingAudioListener)
        AudioManager.getInstance().removePlaybackListener(analysisAudioListener)

        // 兜底：如果当前处于引导播放状态，恢复UI
        val currentState = _state.value
        // Runs restoreAfterGuidingAudio only while the screen is still in the Guiding state, so
        // the camera state, captured image and button are put back even if no guiding callback
        // arrived.
        if (currentState.analysisState is BeautifyState.AnalysisState.Guiding) {
            restoreAfterGuidingAudio("onDestroy兜底")
        }
    }

    /**
     * 初始化相机
     * 注意：此函数仅更新ViewModel状态
     */
    private fun initializeCamera() {
        Log.d(TAG, "初始化相机")
        // Clearing capturedImage switches the screen back to preview while cameraState is
        // Initializing.
        updateState {
            it.copy(
                cameraState = BeautifyState.CameraState.Initializing,
                capturedImage = null,
            )
        }

        // 模拟相机初始化
        viewModelScope.launch {
            try {
                // Ready is set 500 ms after Initializing, on the main-thread viewModelScope.
                delay(500) // 模拟初始化时间
                // captureButtonText reads _state.value while this lambda runs, i.e. the state
                // before this copy; for example, showAnalysisResults = true yields "完成调整，重新检测"
                // rather than "拍照".
                updateState {
                    it.copy(
                        cameraState = BeautifyState.CameraState.Ready,
                        captureButtonText = captureButtonText
                    )
                }
                Log.d(TAG, "相机初始化完成")
            } catch (e: Exception) {
                Log.e(TAG, "相机初始化失败", e)
                updateState {
                    it.copy(
                        cameraState = BeautifyState.CameraState.Error,
                        error = "相机初始化失败: ${e.message}",
                        showError = true
                    )
                }
            }
        }
    }

    /**
     * 拍照
     */
    private fun capturePhoto() {
        Log.d(TAG, "开始拍照")
        // Only state changes here: the button is disabled and relabelled, which blocks repeated
        // taps until a later handler re-enables it.
        updateState {
            it.copy(
                cameraState = BeautifyState.CameraState.Capturing,
                captureButtonText = "妆容检测中...",
                enableCaptureButton = false
            )
        }
    }

    /**
     * 重新拍照
     */
    private fun retakePhoto() {
        Log.d(TAG, "重新拍照")

        // 停止正在播放的音频
        stopAnalysisAudio()

        // 清除图片缓存，释放内存资源
        ImageCache.clearAnalysisImage()

        // 恢复相机预览
        updateState {
            // Returns every capture, analysis, audio and button field to its starting value,
            // including hasPlayedInitialAudio, so the next mode selection plays the spoken prompt
            // again.
            it.copy(
                cameraState = BeautifyState.CameraState.Ready,
                capturedImage = null, // 清除拍摄的图片
                analysisState = BeautifyState.AnalysisState.Idle,
                audioPlaybackStage = AudioPlaybackStage.IDLE, // 重置音频阶段
                isPlayingAudio = false,
                showAnalysisResults = false,
                captureButtonText = "拍照", // 恢复为默认文本
                enableCaptureButton = true,
                hasPlayedInitialAudio = false
            )
        }
    }

    /**
     * 上传图片分析
     */
    private fun uploadImage(imageBytes: ByteArray, bitmap: Bitmap) {
        // The audio sequence starts before the request is sent, so it plays while the upload runs;
        // with sound off no clips play and audioPlaybackStage is left as it was.
        Log.d(TAG, "开始上传图片分析")

        // 启动分析音频播放（拍照瞬间），仅在声音开启时
        if (_state.value.isSoundEnabled) {
            startAnalysisAudioSequence()
        }

        updateState {
            it.copy(
                capturedImage = bitmap,
                analysisState = BeautifyState.AnalysisState.Uploading,
            )
        }

        // Network work runs on Dispatchers.IO; both outcomes switch back to Main before touching
        // state or audio, so the handlers run on the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            // sceneId is read from the state when this coroutine runs, so it reflects the mode at
            // that moment; request_id is always 1.
            try {
                // 根据分析模式获取对应的scene_id
                val sceneId = _state.value.analysisMode.toScene()
                // 构建multipart请求参数
                val requestParams = mapOf(
                    "request_id" to 1,
                    "scene_id" to sceneId,
                    "user_id" to PandaBeautifyApplication.userId,
                    "user_question" to "帮我检测我的妆容"
                )

                // 使用文件上传方式
                val response = HttpClient.getInstance().postWithJsonAndImage(
                    MainActivity.SERVER_URL,
                    requestParams,
                    imageBytes,
                    "captured_image.jpg",
                    ApiResponse::class.java
                )

                withContext(Dispatchers.Main) {
                    handleUploadSuccess(response)
                }
            } catch (e: Exception) {
                Log.e(TAG, "上传图片失败", e)

                withContext(Dispatchers.Main) {
                    // 上传失败时显示错误，可重新检测
                    handleUploadError(e)
                }
            }
        }
    }

    /**
     * 处理上传成功
     */
    private fun handleUploadSuccess(response: ApiResponse) {
        Log.d(TAG, "图片上传分析成功，响应模式: ${response.mode}")

        // 根据模式处理不同类型的响应
        when (response.mode) {
            "guiding", "vqa", null -> {
                Log.i(TAG, "处理VQA模式响应")
                // A missing metaData or advice becomes an empty string; split then yields one
                // empty line, so structuredList always has at least one item.
                val metadata = response.metaData
                val analysisContent = metadata?.advice ?: "" // 获取分析建议原文

                // 分割内容为字符串列表
                val stringList = analysisContent.split("\n")

                // 转换为结构化数据
                val structuredList = stringList.map {
                    // Each line, blank ones included, becomes its own Content item; for example,
                    // "A\n\nB" gives three items and the middle one is empty.
                    AnalysisResultItem.Content(
                        text = it
                    )
                }

                // 更新状态
                updateState {
                    // audioUrl is stored here as the raw downloadUrl path, while the navigation
                    // intent below receives the full URL built with MainActivity.HOST;
                    // captureButtonText is computed from the state before this copy.
                    it.copy(
                        analysisState = BeautifyState.AnalysisState.Success,
                        analysisResults = structuredList,
                        analysisAdvice = analysisContent, // 保存完整的原始分析建议
                        audioUrl = response.data?.downloadUrl,
                        captureButtonText = captureButtonText,
                        enableCaptureButton = true
                    )
                }

                // 构建音频URL：按规则拼接前缀
                val capturedImage = _state.value.capturedImage
                // capturedImage and analysisMode are read after the update above; it changes
                // neither, so they still hold the upload's values.
                val analysisMode = _state.value.analysisMode
                // Null when the response has no download path; otherwise UrlUtils joins HOST and
                // the path.
                val audioUrl = response.data?.downloadUrl?.let { path ->
                    val base = MainActivity.HOST
                    val completeUrl = UrlUtils.buildCompleteUrl(base, path)
                    Log.d(TAG, "构建音频URL: 原始=$path, 完整=$completeUrl")
                    completeUrl
                }

                // 自动导航到结果页面（在成功状态中）
                if (capturedImage != null) {
                    // Navigation goes through handleIntent like a UI intent, which stops the
                    // analysis audio, caches the bitmap and raises shouldNavigateToResults. With
                    // no captured image the state stays Success and no navigation happens.
                    handleIntent(
                        BeautifyIntent.NavigateToResults(
                            analysisResults = structuredList,
                            capturedBitmap = capturedImage,
                            analysisMode = analysisMode,  // 传递分析模式
                            audioUrl = audioUrl,  // 音频URL
                            analysisAdvice = analysisContent  // 专业建议
                        )
                    )
                }
            }

            else -> {
                Log.w(TAG, "未知的响应模式: ${response.mode}")
                // 默认按VQA模式处理
                handleUploadSuccess(response.copy(mode = "vqa"))
            }
        }
    }


    /**
     * 处理上传失败
     */
    private fun handleUploadError(error: Exception) {
        Log.e(TAG, "图片上传分析失败", error)
        // The audio is stopped first, so the waiting clips end along with the failure.
        stopAnalysisAudio()
        updateState {
            // The camera returns to Ready and the button is re-enabled with a retry label;
            // capturedImage is left unchanged.
            it.copy(
                analysisState = BeautifyState.AnalysisState.Idle,
                error = error.message,
                showError = true,
                cameraState = BeautifyState.CameraState.Ready,
                captureButtonText = "检测失败，点击重新检测",
                enableCaptureButton = true
            )
        }
    }

    /**
     * 处理拍照错误
     */
    private fun handleCaptureError(errorMessage: String) {
        // Wrapping the message in an Exception makes Log print a stack trace with it.
        Log.e(TAG, "拍照失败", Exception(errorMessage))
        updateState {
            it.copy(
                cameraState = BeautifyState.CameraState.Ready, // 恢复到就绪状态
                analysisState = BeautifyState.AnalysisState.Idle,
                error = errorMessage,
                showError = true,
                captureButtonText = "拍照失败，点击重试",
                enableCaptureButton = true
            )
        }
    }

    /**
     * 重试上传
     */
    private fun retryUpload() {
        Log.d(TAG, "重试上传")
        val lastImage = _state.value.capturedImage
        // Does nothing without a captured image. Otherwise it only resets analysis to Idle and
        // clears the error; no new upload is started here.
        if (lastImage != null) {
            updateState {
                it.copy(
                    analysisState = BeautifyState.AnalysisState.Idle,
                    error = null,
                    showError = false
                )
            }
        }
    }

    /**
     * 设置分析模式
     */
    private fun setAnalysisMode(mode: AnalysisMode) {
        Log.d(TAG, "设置分析模式: $mode")

        // 检查是否需要播放初始语音提示
        val currentState = _state.value
        // The prompt plays at most once per reset of hasPlayedInitialAudio (on resume and on
        // retake), and only with sound on. A prompt skipped because sound was off is not marked as
        // played, so it can still play after sound is turned on.
        val shouldPlayInitialAudio =
            !currentState.hasPlayedInitialAudio && currentState.isSoundEnabled

        // 更新状态
        updateState {
            it.copy(
                analysisMode = mode,
                captureButtonText = captureButtonText,
                // 如果是首次播放且声音开启，标记为已播放
                hasPlayedInitialAudio = if (shouldPlayInitialAudio) {
                    true
                } else {
                    it.hasPlayedInitialAudio
                }
            )
        }

        // 首次播放语音提示（声音开启时）
        if (shouldPlayInitialAudio) {
            // Each mode maps to its own built-in prompt clip.
            val audioType = when (mode) {
                AnalysisMode.SKIN -> AudioManager.AudioType.BEGIN_SKIN_ANALYSIS_AND_TAKE_PHOTO
                AnalysisMode.LIGHT_BEAUTIFY -> AudioManager.AudioType.BEGIN_LIGHT_ANALYSIS_AND_TAKE_PHOTO
                AnalysisMode.HEAVY_BEAUTIFY -> AudioManager.AudioType.BEGIN_HEAVY_ANALYSIS_AND_TAKE_PHOTO
            }
            Log.i(TAG, "首次播放分析模式语音提示: ${mode.value} -> ${audioType.name}")
            AudioManager.getInstance().playBuiltInAudio(context, audioType)
        } else {
            Log.d(TAG, "跳过语音播放: 已播放过(${currentState.hasPlayedInitialAudio}) 或声音已关闭(${!currentState.isSoundEnabled})")
        }
    }

    /**
     * 显示分析结果
     */
    private fun showResults() {
        Log.d(TAG, "显示分析结果")
        updateState { it.copy(showAnalysisResults = true) }
    }

    /**
     * 隐藏分析结果
     */
    private fun hideResults() {
        Log.d(TAG, "隐藏分析结果")
        updateState { it.copy(showAnalysisResults = false) }
    }

    /**
     * 切换声音状态
     */
    private fun toggleSound(enabled: Boolean) {
        Log.d(TAG, "切换声音状态: $enabled")
        updateState { it.copy(isSoundEnabled = enabled) }
        // Turning sound off stops both players at once, and stopAnalysisAudio also cancels any
        // pending phone_call replay. Turning sound on restarts nothing.
        if (!enabled) {
            // 静音时，立即停止当前正在播放的音频
            AudioPlayer.getInstance().stopAudio()
            stopAnalysisAudio()
        }
    }

    /**
     * 导航到分析结果页面
     */
    private fun navigateToResults(
        analysisResults: List<AnalysisResultItem>,
        capturedBitmap: Bitmap,
        analysisMode: AnalysisMode,  // 分析模式参数
        audioUrl: String?,    // 音频URL参数
        analysisAdvice: String?  // 专业建议参数
    ) {
        Log.i(TAG, "🚀 导航到分析结果页面")
        Log.d(TAG, "分析结果数量: ${analysisResults.size}, 分析模式: ${analysisMode.value}")
        Log.d(TAG, "音频URL: $audioUrl, 分析建议: $analysisAdvice")

        // 停止分析音频播放
        stopAnalysisAudio()

        // 使用缓存管理器存储图片
        ImageCache.cacheAnalysisImage(capturedBitmap)

        // 执行导航，设置navigateToAnalysisResults标志
        updateState {
            // shouldNavigateToResults stays true until ResetNavigationFlag clears it, so every
            // state emission until then still carries the flag.
            it.copy(
                shouldNavigateToResults = true,
                audioPlaybackStage = AudioPlaybackStage.IDLE, // 重置音频阶段
                isPlayingAudio = false,
                enableCaptureButton = true
            )
        }
    }

    /**
     * 重置导航标志
     */
    private fun resetNavigationFlag() {
        Log.d(TAG, "重置导航标志")
        updateState { it.copy(shouldNavigateToResults = false) }
    }

    /**
     * 统一恢复引导音频播放后的UI状态
     */
    private fun restoreAfterGuidingAudio(reason: String = "正常完成") {
        Log.i(TAG, "🔄 恢复引导音频播放后的状态，原因: $reason")
        // Shared by both guiding callbacks and the OnDestroy fallback. It clears the captured
        // image, resets the camera, analysis and button, then detaches the guiding listener, so a
        // repeated call only repeats the same writes.
        updateState {
            it.copy(
                cameraState = BeautifyState.CameraState.Ready, // 引导播放完成后，重置相机状态为Ready
                capturedImage = null, // 清除拍摄图片，切换到相机预览模式
                analysisState = BeautifyState.AnalysisState.Idle,
                captureButtonText = "拍照",
                enableCaptureButton = true
            )
        }
        Log.d(TAG, "🔄 已重置相机状态为Ready，清除拍摄图片，恢复相机预览")
        AudioPlayer.getInstance().removePlaybackListener(guidingAudioListener)
    }

    /**
     * 开始播放分析音频序列（拍照瞬间）
     * 序列：take_photo -> thinking -> phone_call(间隔1秒重播)
     */
    private fun startAnalysisAudioSequence() {
        // Stopping first cancels any replay job and detaches the listener, so the listener added
        // afterwards drives a single fresh sequence.
        Log.i(TAG, "开始播放分析音频序列")

        // 先停止任何正在播放的音频，避免并发播放
        stopAnalysisAudio()

        // 添加播放监听器
        AudioManager.getInstance().addPlaybackListener(analysisAudioListener)

        // 设置初始阶段并开始播放 take_photo
        updateState { it.copy(audioPlaybackStage = AudioPlaybackStage.TAKE_PHOTO) }
        // The stage is set to TAKE_PHOTO before playback, so this clip's completion callback
        // advances to THINKING.
        AudioManager.getInstance()
            .playBuiltInAudio(context, AudioManager.AudioType.TAKE_PHOTO)

        Log.i(TAG, "已开始播放 take_photo 音频")
    }

    /**
     * 停止分析音频播放
     */
    private fun stopAnalysisAudio() {
        // Common reset used by retake, upload failure, navigation, turning sound off, destroy and
        // the start of a new sequence.
        Log.i(TAG, "停止分析音频播放")

        // 取消电话重播任务
        phoneCallReplayJob?.cancel()
        phoneCallReplayJob = null

        // 停止所有音频播放
        AudioManager.getInstance().stopAudio()

        // 移除AudioManager监听器
        AudioManager.getInstance().removePlaybackListener(analysisAudioListener)

        // 重置音频阶段
        updateState { it.copy(audioPlaybackStage = AudioPlaybackStage.IDLE, isPlayingAudio = false) }
    }

    /**
     * 处理音频播放完成，根据当前阶段播放下一个音频
     */
    private fun handleAudioPlaybackCompleted() {
        // The stage acts as a cursor: take_photo, then thinking (ANALYSISING clip), then
        // phone_call, then phone_call again every second until stopped.
        val currentStage = _state.value.audioPlaybackStage
        Log.i(TAG, "处理音频播放完成，当前阶段: $currentStage")

        when (currentStage) {
            AudioPlaybackStage.TAKE_PHOTO -> {
                // take_photo 播放完成，开始播放 thinking
                Log.i(TAG, "take_photo 播放完成，准备播放 thinking")
                playNextAudio(AudioPlaybackStage.THINKING, AudioManager.AudioType.ANALYSISING, false)
            }

            AudioPlaybackStage.THINKING -> {
                // thinking 播放完成，开始播放 phone_call
                Log.i(TAG, "thinking 播放完成，准备播放 phone_call")
                playNextAudio(AudioPlaybackStage.PHONE_CALL, AudioManager.AudioType.PHONE_CALL, false)
            }

            AudioPlaybackStage.PHONE_CALL -> {
                // phone_call 播放完成，等待1秒后重播
                Log.d(TAG, "phone_call 播放完成，1秒后重新播放")
                schedulePhoneCallReplay()
            }

            AudioPlaybackStage.IDLE -> {
                // 空闲状态，不处理
                Log.d(TAG, "音频播放处于空闲状态")
            }
        }
    }

    /**
     * 播放下一个音频
     */
    private fun playNextAudio(
        nextStage: AudioPlaybackStage,
        audioType: AudioManager.AudioType,
        isLoop: Boolean
    ) {
        Log.i(TAG, "播放下一个音频: $nextStage, 类型: ${audioType.name}, 循环: $isLoop")

        // Runs on the main-thread scope. The stage changes only after the 50 ms delay, right
        // before the clip starts, so the clip's completion callback sees the new stage.
        viewModelScope.launch {
            // 略微延迟，确保状态更新完成
            delay(50)

            updateState { it.copy(audioPlaybackStage = nextStage) }

            if (isLoop) {
                AudioManager.getInstance()
                    .playBuiltInAudioLoop(context, audioType)
            } else {
                AudioManager.getInstance()
                    .playBuiltInAudio(context, audioType)
            }

            Log.i(TAG, "已开始播放音频: ${audioType.name}, 当前阶段: $nextStage")
        }
    }

    /**
     * At most one replay is pending: schedulePhoneCallReplay cancels the previous job before
     * storing a new one, and stopAnalysisAudio and OnDestroy cancel and clear it.
     */
    private var phoneCallReplayJob: Job? = null

    /**
     * 安排 phone_call 重播，间隔1秒
     */
    private fun schedulePhoneCallReplay() {
        // 取消之前的重播任务
        phoneCallReplayJob?.cancel()

        Log.i(TAG, "安排 phone_call 重播，1秒后开始")
        phoneCallReplayJob = viewModelScope.launch {
            delay(1000) // 间隔1秒

            val currentState = _state.value
            // Replays only if the sequence is still at PHONE_CALL and sound is on; the replayed
            // clip's completion schedules the next replay, which gives a 1 s gap after each play.
            if (currentState.audioPlaybackStage == AudioPlaybackStage.PHONE_CALL && currentState.isSoundEnabled) {
                Log.i(TAG, "1秒间隔结束，重新播放 phone_call")
                AudioManager.getInstance()
                    .playBuiltInAudio(context, AudioManager.AudioType.PHONE_CALL)
            } else {
                Log.d(TAG, "重播被取消，当前阶段: ${currentState.audioPlaybackStage}, 声音开启: ${currentState.isSoundEnabled}")
            }
        }
    }

    /**
     * 更新状态
     */
    private fun updateState(update: (BeautifyState) -> BeautifyState) {
        // Read-modify-write of the whole state: the lambda gets the current value, and its result
        // replaces it.
        _state.value = update(_state.value)
    }

    /**
     * 获取拍照按钮文本
     */
    private val captureButtonText: String
        get() {
            // Label priority is processing, then results shown, then the default; for example,
            // with both isProcessing and showAnalysisResults true the label is "妆容检测中...".
            val state = _state.value
            return when {
                state.isProcessing -> "妆容检测中..."
                state.showAnalysisResults -> "完成调整，重新检测"
                else -> "拍照"
            }
        }
}
