package com.bytedance.pandabeautify.utils

/**
 * 播音监听器接口
 * 用于监听播音状态变化
 */
interface AudioPlaybackListener {
    /**
     * 播音开始回调
     */
    fun onPlaybackStarted()
    
    /**
     * 播音完成回调
     */
    fun onPlaybackCompleted()
    
    /**
     * 播音错误回调
     * @param error 错误信息
     */
    fun onPlaybackError(error: String)
}
