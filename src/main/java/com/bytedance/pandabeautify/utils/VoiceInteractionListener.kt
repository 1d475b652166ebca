package com.bytedance.pandabeautify.utils

/**
 * 语音交互监听器接口
 * 用于回调通知外部组件
 */
interface VoiceInteractionListener {
    /**
     * 检测到停顿时的回调
     * @param asrText 当前识别的文本内容
     */
    fun onPauseDetected(asrText: String)
    
    /**
     * ASR识别结果回调
     * @param text 识别到的文本
     */
    fun onAsrResult(text: String)
    
    /**
     * 状态变化回调
     * @param state 新的交互状态
     */
    fun onStateChanged(state: VoiceInteractionState)
    
    /**
     * 错误回调
     * @param error 错误信息
     */
    fun onError(error: String)
}
