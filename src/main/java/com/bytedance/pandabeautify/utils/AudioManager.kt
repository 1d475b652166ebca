/*
 * Plays bundled raw audio clips through one shared MediaPlayer and reports start, completion and
 * errors to registered listeners. Any earlier clip is stopped and released before a new one
 * starts. Callers get the single instance from getInstance, register AudioPlaybackListener
 * objects, then call playBuiltInAudio or playBuiltInAudioLoop with an AudioType whose mp3 field is
 * the resource id. Both play methods follow the same steps: stopAudio, create the player, attach
 * the prepared, completion and error callbacks, start, then notify. The player lives in the
 * companion object, so it is shared by every caller, and the listener list is guarded by
 * synchronizing on itself.
 */
package com.bytedance.pandabeautify.utils

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import com.bytedance.pandabeautify.R

/**
 * 全局音频管理器
 * 确保在项目任意位置播音时只会播放一个音频流
 * 当发起一个新的播音请求时，自动停止上一个正在播放的音频
 */
class AudioManager private constructor() {
    
    companion object {
        private var instance: AudioManager? = null
        /**
         * Because it sits in the companion, there is one current player for the whole process.
         * Null means nothing is loaded, and stopAudio resets it to null after release.
         */
        private var mediaPlayer: MediaPlayer? = null
        
        /**
         * 获取AudioManager单例实例
         */
        fun getInstance(): AudioManager {
            // The first call creates the instance, and later calls return that same object.
            if (instance == null) {
                instance = AudioManager()
            }
            return instance!!
        }
    }
    
    /**
     * 音频类型枚举
     */
    enum class AudioType(val mp3: Int) {
        /**
         * Each entry's mp3 is a raw resource id that is passed to MediaPlayer.create.
         */
        WELCOME(R.raw.welcome),
        WELCOME_AND_PERMISSION_REQUEST(R.raw.welcome_and_permission),
        CHOOSE_MODE(R.raw.choose_mode),
        BEGIN_SKIN_ANALYSIS(R.raw.begin_skin_analysis),
        BEGIN_SKIN_ANALYSIS_AND_TAKE_PHOTO(R.raw.begin_skin_analysis_and_take_photo),
        BEGIN_LIGHT_ANALYSIS(R.raw.begin_light_analysis),
        BEGIN_LIGHT_ANALYSIS_AND_TAKE_PHOTO(R.raw.begin_light_anaylysis_and_take_photo),
        BEGIN_HEAVY_ANALYSIS(R.raw.begin_heavy_analysis),
        BEGIN_HEAVY_ANALYSIS_AND_TAKE_PHOTO(R.raw.begin_heavy_analysis_and_take_photo),
        SCANNING(R.raw.scanning),
        ANALYSISING(R.raw.analysis),
        THINKING(R.raw.thinking),
        TAKE_PHOTO(R.raw.take_photo),
        PHONE_CALL(R.raw.phone_call),
        BEGIN_END_RECORD(R.raw.begin_end_record),

        // 人脸检测场景
        FACE_DETECTION_START(R.raw.switch_to_scan_mode),
        /**
         * FACE_POSITION_ADJUST, FACE_TOO_FAR, FACE_TOO_CLOSE and FACE_NOT_CENTERED all use the
         * same scanning clip as SCANNING, and FACE_DETECTION_SUCCESS reuses welcome, so these cues
         * sound alike.
         */
        FACE_POSITION_ADJUST(R.raw.scanning),
        FACE_DETECTION_SUCCESS(R.raw.welcome),
        FACE_TOO_FAR(R.raw.scanning),
        FACE_TOO_CLOSE(R.raw.scanning),
        FACE_NOT_CENTERED(R.raw.scanning),
    }
    
    /**
     * 播音监听器列表
     */
    private val playbackListeners = mutableListOf<AudioPlaybackListener>()
    
    /**
     * 添加播音监听器
     */
    fun addPlaybackListener(listener: AudioPlaybackListener) {
        synchronized(playbackListeners) {
            // Duplicates are skipped by equals, so a listener registered twice still gets only one
            // callback per event.
            if (!playbackListeners.contains(listener)) {
                playbackListeners.add(listener)
                Log.d("AudioManager", "添加播放监听器，当前监听器数量: ${playbackListeners.size}")
            }
        }
    }
    
    /**
     * 移除播音监听器
     */
    fun removePlaybackListener(listener: AudioPlaybackListener) {
        synchronized(playbackListeners) {
            // Removing a listener that was never added changes nothing except the log line.
            playbackListeners.remove(listener)
            Log.d("AudioManager", "移除播放监听器，当前监听器数量: ${playbackListeners.size}")
        }
    }
    
    /**
     * 通知播音开始
     */
    private fun notifyPlaybackStarted() {
        synchronized(playbackListeners) {
            // Listeners run on a copy of the list, so a callback may add or remove listeners.
            playbackListeners.toList().forEach { listener ->
                listener.onPlaybackStarted()
            }
        }
    }
    
    /**
     * 通知播音完成
     */
    private fun notifyPlaybackCompleted() {
        // This uses the same snapshot approach as notifyPlaybackStarted. Callbacks run while the
        // list lock is held, so a listener on another thread that calls add or remove waits until
        // every callback has returned.
        synchronized(playbackListeners) {
            playbackListeners.toList().forEach { listener ->
                listener.onPlaybackCompleted()
            }
        }
    }
    
    /**
     * 通知播音出错
     */
    private fun notifyPlaybackError(error: String) {
        synchronized(playbackListeners) {
            playbackListeners.toList().forEach { listener ->
                listener.onPlaybackError(error)
            }
        }
    }
    
    /**
     * 播放内置音频
     * @param context 上下文
     * @param audioType 音频类型
     */
    fun playBuiltInAudio(
        context: Context,
        audioType: AudioType,
    ) {
        // 停止当前正在播放的音频
        stopAudio()
        
        // stopAudio runs before the try, so the previous player is released even if creating the
        // new one fails.
        try {
            // MediaPlayer.create returns an already prepared player, or null on failure. On null,
            // the apply block and the isPlaying check are skipped and no listener is told
            // anything.
            mediaPlayer = MediaPlayer.create(context, audioType.mp3)
            mediaPlayer?.apply {
                setOnPreparedListener {
                    Log.d("AudioManager", "🔊 内置音频播放开始: ${audioType.name}")
                    this@AudioManager.notifyPlaybackStarted()
                }
                
                setOnCompletionListener {
                    Log.d("AudioManager", "✅ 内置音频播放完成: ${audioType.name}")
                    this@AudioManager.notifyPlaybackCompleted()
                    // Listeners are notified first. stopAudio then releases this player and leaves
                    // mediaPlayer null for the next request.
                    this@AudioManager.stopAudio()
                }
                
                setOnErrorListener { _, what, extra ->
                    val error = "内置音频播放错误: what=$what, extra=$extra"
                    Log.e("AudioManager", error)
                    this@AudioManager.notifyPlaybackError(error)
                    this@AudioManager.stopAudio()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                
                // 开始播放
                start()
            }
            
            // 若已在播放则立即通知开始
            if (mediaPlayer?.isPlaying == true) {
                // The player was already prepared by create before the prepared listener was
                // attached, so once start has begun playback, this check sends the start notice.
                Log.d("AudioManager", "🔊 内置音频立即播放开始: ${audioType.name}")
                this@AudioManager.notifyPlaybackStarted()
            }
            
        } catch (e: Exception) {
            // Any exception from create, listener setup or start is logged and becomes a single
            // onPlaybackError call, so it never reaches the caller.
            Log.e("AudioManager", "播放内置音频失败: ${audioType.name}", e)
            val error = "播放内置音频失败: ${e.message}"
            this@AudioManager.notifyPlaybackError(error)
        }
    }
    
    /**
     * 循环播放内置音频
     * @param context 上下文
     * @param audioType 音频类型
     */
    fun playBuiltInAudioLoop(
        context: Context,
        audioType: AudioType,
    ) {
        // 停止当前正在播放的音频
        stopAudio()
        
        try {
            mediaPlayer = MediaPlayer.create(context, audioType.mp3)
            mediaPlayer?.apply {
                // 设置循环播放
                isLooping = true
                
                setOnPreparedListener {
                    Log.d("AudioManager", "🔊 内置音频循环播放开始: ${audioType.name}")
                    this@AudioManager.notifyPlaybackStarted()
                }
                
                // While looping is on, MediaPlayer restarts the clip instead of reporting
                // completion, so this normally runs only if looping is turned off later. A loop
                // usually ends through stopAudio, which notifies no listener.
                setOnCompletionListener {
                    Log.d("AudioManager", "✅ 内置音频循环播放完成: ${audioType.name}")
                    this@AudioManager.notifyPlaybackCompleted()
                    this@AudioManager.stopAudio()
                }
                
                setOnErrorListener { _, what, extra ->
                    val error = "内置音频循环播放错误: what=$what, extra=$extra"
                    Log.e("AudioManager", error)
                    this@AudioManager.notifyPlaybackError(error)
                    this@AudioManager.stopAudio()
                    true
                }
                
                // 开始播放
                start()
            }
            
            // 若已在播放则立即通知开始
            if (mediaPlayer?.isPlaying == true) {
                Log.d("AudioManager", "🔊 内置音频循环播放立即开始: ${audioType.name}")
                this@AudioManager.notifyPlaybackStarted()
            }
            
        } catch (e: Exception) {
            Log.e("AudioManager", "循环播放内置音频失败: ${audioType.name}", e)
            val error = "循环播放内置音频失败: ${e.message}"
            this@AudioManager.notifyPlaybackError(error)
        }
    }
    
    /**
     * 停止所有音频播放
     */
    fun stopAudio() {
        // Stop is called only while playing, but release always follows so the player's resources
        // are freed. Clearing the field lets the next play call start fresh, and calling this with
        // no player does nothing.
        mediaPlayer?.apply {
            if (isPlaying) stop()
            release()
        }
        mediaPlayer = null
    }
    
}
