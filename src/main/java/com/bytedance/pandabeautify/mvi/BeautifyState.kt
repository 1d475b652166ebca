/*
 * Holds one immutable snapshot of the beautify analysis screen, where every field has a default,
 * so a plain constructor call gives the initial screen. Two sealed hierarchies track the camera
 * phase and the analysis phase separately. The derived properties statusText and isProcessing read
 * only those phases plus isLoading. They are recomputed on each access, so they always match the
 * snapshot they belong to.
 */
package com.bytedance.pandabeautify.mvi

import android.graphics.Bitmap
import com.bytedance.pandabeautify.data.AnalysisMode
import com.bytedance.pandabeautify.data.AnalysisResultItem

/**
 * 美肤分析界面的状态数据类
 *
 * 包含UI显示所需的所有状态信息
 */
data class BeautifyState(
    // 基本状态
    val isLoading: Boolean = false,
    val analysisMode: AnalysisMode = AnalysisMode.SKIN, // 默认为美肤模式
    val isSoundEnabled: Boolean = true,

    // 相机相关状态
    val cameraState: CameraState = CameraState.Uninitialized,
    val capturedImage: Bitmap? = null,
    val showCameraPreview: Boolean = true,

    // 分析相关状态
    val analysisState: AnalysisState = AnalysisState.Idle,
    val analysisResults: List<AnalysisResultItem> = emptyList(),
    val analysisAdvice: String = "",
    val audioUrl: String? = null,

    // 音频播放状态
    val audioPlaybackStage: AudioPlaybackStage = AudioPlaybackStage.IDLE,
    val isPlayingAudio: Boolean = false,

    // 错误处理
    val error: String? = null,
    val showError: Boolean = false,

    // UI显示状态
    val showScannerAnimation: Boolean = false,
    val showAnalysisResults: Boolean = false,
    val captureButtonText: String = "拍照",
    val enableCaptureButton: Boolean = true,

    // 其他状态
    val hasPlayedInitialAudio: Boolean = false,
    val shouldNavigateToResults: Boolean = false
) {
    /**
     * 相机状态密封类
     */
    sealed class CameraState {
        /**
         * Uninitialized is the default cameraState, and statusText shows an empty string for it.
         */
        object Uninitialized : CameraState()
        object Initializing : CameraState()
        object Ready : CameraState()
        /**
         * Capturing is the only camera phase that makes isProcessing true.
         */
        object Capturing : CameraState()
        object Error : CameraState()
    }

    /**
     * 分析状态密封类
     */
    sealed class AnalysisState {
        /**
         * Idle is the default; Idle, Success and Error never count as processing.
         */
        object Idle : AnalysisState()
        object Uploading : AnalysisState()
        object Analyzing : AnalysisState()
        object Guiding : AnalysisState()
        object Success : AnalysisState()
        /**
         * Error is the only phase carrying data, so two Error states are equal only when their
         * messages match; statusText falls through to empty for it.
         */
        data class Error(val message: String) : AnalysisState()
    }

    /**
     * 计算属性：获取当前状态的显示文本
     */
    val statusText: String
        get() = when {
            // Analysis phases are checked before camera phases, so Uploading with a Capturing
            // camera shows the upload text.
            analysisState is AnalysisState.Uploading -> "正在上传图片..."
            analysisState is AnalysisState.Analyzing -> "正在分析妆容..."
            analysisState is AnalysisState.Guiding -> "正在播放引导语音..."
            cameraState is CameraState.Capturing -> "正在拍照..."
            // Initializing produces status text yet leaves isProcessing false, because
            // isProcessing does not check it.
            cameraState is CameraState.Initializing -> "正在初始化相机..."
            else -> ""
        }

    /**
     * 计算属性：判断是否正在处理中
     */
    val isProcessing: Boolean
        get() = isLoading ||
                cameraState is CameraState.Capturing ||
                analysisState is AnalysisState.Uploading ||
                analysisState is AnalysisState.Analyzing ||
                analysisState is AnalysisState.Guiding
}
