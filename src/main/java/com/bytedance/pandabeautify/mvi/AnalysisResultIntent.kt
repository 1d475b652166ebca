package com.bytedance.pandabeautify.mvi

import com.bytedance.pandabeautify.utils.VoiceInteractionState

/**
 * 分析结果页面的用户意图
 */
sealed class AnalysisResultIntent {
    /**
     * 长按开始录音意图
     */
    object PressToStartRecording : AnalysisResultIntent()
    
    /**
     * 松开麦克风录音结束意图
     */
    object ReleaseToStopRecording : AnalysisResultIntent()
    
    /**
     * 退出语音交互模式
     */
    object ExitVoiceMode : AnalysisResultIntent()
    
    /**
     * 检测到停顿，携带ASR识别文本
     */
    data class OnPauseDetected(val asrText: String) : AnalysisResultIntent()
    
    /**
     * ASR识别结果
     */
    data class OnAsrResult(val text: String) : AnalysisResultIntent()
    
    /**
     * 接收到Chat接口返回的音频播放地址
     */
    data class OnChatResponse(val audioUrl: String) : AnalysisResultIntent()
    
    /**
     * Chat请求出错
     */
    data class OnChatError(val error: String) : AnalysisResultIntent()
    
    /**
     * 语音交互状态变更
     */
    data class OnVoiceInteractionStateChanged(val state: VoiceInteractionState) : AnalysisResultIntent()
    
    /**
     * 语音交互发生错误
     */
    data class OnVoiceInteractionError(val error: String) : AnalysisResultIntent()
    
    /**
     * 发送Chat请求
     */
    data class SendChatRequest(val text: String) : AnalysisResultIntent()

    /**
     * 音频开始播放
     */
    object OnAudioPlaybackStarted : AnalysisResultIntent()

    /**
     * 音频播放完成
     */
    object OnAudioPlaybackCompleted : AnalysisResultIntent()

    /**
     * 音频播放错误
     */
    data class OnAudioPlaybackError(val error: String) : AnalysisResultIntent()
    
    /**
     * 点击重拍按钮意图
     */
    object OnRetakePhoto : AnalysisResultIntent()

    /**
     * 清除错误状态
     */
    object ClearError : AnalysisResultIntent()

    /**
     * 页面暂停
     */
    object OnPause : AnalysisResultIntent()

    /**
     * 页面恢复
     */
    object OnResume : AnalysisResultIntent()

    /**
     * 页面销毁
     */
    object OnDestroy : AnalysisResultIntent()

    /**
     * 返回键按下
     */
    object OnBackPressed : AnalysisResultIntent()
}
