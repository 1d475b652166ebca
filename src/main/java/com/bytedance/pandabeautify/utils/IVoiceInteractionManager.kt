/*
 * Contract for a voice interaction component, covering setup, listener, recording start and stop,
 * playback, state query and cleanup.
 */
package com.bytedance.pandabeautify.utils

interface IVoiceInteractionManager {
    fun initialize(): Boolean
    fun setListener(listener: VoiceInteractionListener)
    fun onRequestStarted()  // 请求开始时调用
    fun startVoiceInteraction()
    fun stopVoiceInteraction()
    fun forceStopRecording()
    fun onPlaybackCompleted()  // 播放完成时调用
    fun startPlayback()
    fun getCurrentState(): VoiceInteractionState
    fun cleanup()
}
