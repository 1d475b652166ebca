/*
 * Plays one audio source at a time through a single process-wide MediaPlayer and reports start,
 * completion and error to registered listeners. playAudio first calls stopAudio to release any
 * previous player, then builds a new one, prepares it asynchronously and starts it from the
 * prepared callback. The isPlaying flag turns true only in that callback and false on completion,
 * error or stop. Adding, removing and clearing listeners, and each notification loop, all lock on
 * the listener list itself.
 */
package com.bytedance.pandabeautify.utils

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import java.io.IOException

class AudioPlayer private constructor() {
    private var mediaPlayer: MediaPlayer? = null
    private var isPlaying = false
    
    // 播放状态监听器列表
    private val playbackListeners = mutableListOf<AudioPlaybackListener>()

    companion object {
        @Volatile
        private var INSTANCE: AudioPlayer? = null

        // Double-checked creation: the unlocked read returns an existing instance at once, and the
        // second check inside the lock stops two racing threads from each building one.
        fun getInstance(): AudioPlayer {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AudioPlayer().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 添加播放状态监听器
     */
    fun addPlaybackListener(listener: AudioPlaybackListener) {
        synchronized(playbackListeners) {
            // Re-adding a registered listener is a no-op, so each event reaches it once.
            if (!playbackListeners.contains(listener)) {
                playbackListeners.add(listener)
            }
        }
    }
    
    /**
     * 移除播放状态监听器
     */
    fun removePlaybackListener(listener: AudioPlaybackListener) {
        synchronized(playbackListeners) {
            playbackListeners.remove(listener)
        }
    }
    
    /**
     * 清空所有播放状态监听器
     */
    fun clearPlaybackListeners() {
        synchronized(playbackListeners) {
            playbackListeners.clear()
        }
    }

    fun playAudio(context: Context, audioUrl: String) {
        try {
            // Releasing the old player first keeps at most one MediaPlayer alive and resets
            // isPlaying.
            stopAudio() // 停止之前的音频
            
            mediaPlayer = MediaPlayer()
            mediaPlayer?.apply {
                setDataSource(audioUrl)
                // prepareAsync returns at once; playback begins later in the prepared callback, so
                // isPlaying reads false until then.
                prepareAsync()
                
                setOnPreparedListener {
                    start()
                    this@AudioPlayer.isPlaying = true
                    Log.d("AudioPlayer", "🔊 音频播放开始")
                    
                    // 通知所有监听器播放开始
                    synchronized(playbackListeners) {
                        playbackListeners.forEach { listener ->
                            listener.onPlaybackStarted()
                        }
                    }
                }
                
                setOnCompletionListener {
                    this@AudioPlayer.isPlaying = false
                    Log.d("AudioPlayer", "✅ 音频播放完成")
                    
                    // 通知所有监听器播放完成
                    synchronized(playbackListeners) {
                        playbackListeners.forEach { listener ->
                            listener.onPlaybackCompleted()
                        }
                    }
                }
                
                setOnErrorListener { _, what, extra ->
                    val errorMsg = "播放错误: what=$what, extra=$extra"
                    Log.e("AudioPlayer", errorMsg)
                    this@AudioPlayer.isPlaying = false
                    
                    // 通知所有监听器播放错误
                    synchronized(playbackListeners) {
                        playbackListeners.forEach { listener ->
                            listener.onPlaybackError(errorMsg)
                        }
                    }
                    
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    true
                }
            }
        } catch (e: IOException) {
            // If setDataSource throws, the new player is released and mediaPlayer cleared.
            Log.e("AudioPlayer", "播放音频失败", e)
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    fun stopAudio() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
        }
        mediaPlayer = null
        isPlaying = false
    }
    
    fun stopPlayback() {
        stopAudio()
    }

    /**
     * Reports this class's flag, not the MediaPlayer's own state.
     */
    fun isPlaying(): Boolean = isPlaying
}
