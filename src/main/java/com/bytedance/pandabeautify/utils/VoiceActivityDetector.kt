/*
 * Classifies successive chunks of 16-bit little-endian PCM audio into the four VoiceActivityState
 * values. Each chunk's RMS is smoothed and compared with a fixed threshold. Three consecutive
 * voice or silence chunks are needed before the result can move, and silence is graded by how long
 * it has been since the last voice chunk. A change is also ignored if it comes within 300 ms of
 * the previous accepted change. Callers feed chunks in order to processSample, read the returned
 * state or listen through onStateChanged, and call reset before reusing the detector.
 */
package com.bytedance.pandabeautify.utils

import android.util.Log
import kotlin.math.sqrt

/**
 * 语音活动检测器
 * 用于实时检测用户语音活动状态
 */
class VoiceActivityDetector(
    private val silenceThreshold: Double = 1000.0, // 静音阈值
    private val pauseDetectionMs: Long = 1500, // 检测到停顿的最小时长（1.5秒）
    private val longSilenceMs: Long = 3500, // 检测到长静音的时长（3.5秒）
    private val sampleRate: Int = 16000 // 采样率
) {
    
    companion object {
        private const val TAG = "VoiceActivityDetector"
        private const val SMOOTHING_FACTOR = 0.5f // 音量平滑系数
        private const val MIN_VOICE_FRAMES = 3 // 最少语音帧数
        private const val MIN_SILENCE_FRAMES = 3 // 最少静音帧数
    }
    
    // 回调接口
    var onStateChanged: ((VoiceActivityState) -> Unit)? = null
    
    // 内部状态
    private var lastVoiceTime = 0L
    private var lastSilenceTime = 0L
    private var smoothedRms = 0.0
    private var consecutiveSilentFrames = 0
    private var consecutiveVoiceFrames = 0
    /**
     * Starting in LONG_SILENCE means silent chunks before any speech cause no state change and no
     * callback.
     */
    private var currentState = VoiceActivityState.LONG_SILENCE
    /**
     * Zero means no change has been accepted yet, which disables the hold check for the first
     * switch.
     */
    private var stateChangeTime = 0L // 状态改变时间
    private val minStateHoldMs = 300L // 状态最少保持时间
    
    /**
     * 处理音频数据，检测语音活动
     */
    fun processSample(audioData: ByteArray): VoiceActivityState {
        val currentTime = System.currentTimeMillis()
        val rawRms = calculateRMS(audioData)
        
        // 平滑音量值
        smoothedRms = SMOOTHING_FACTOR * rawRms + (1 - SMOOTHING_FACTOR) * smoothedRms
        
        // With smoothing 0.5 from a start of 0, a steady raw RMS of 3000 gives 1500 and then 2250,
        // so with the default threshold of 1000 the first chunk already counts as voice.
        val isVoice = smoothedRms > silenceThreshold
        
        Log.d(TAG, "原始RMS=${rawRms.toInt()}, 平滑RMS=${smoothedRms.toInt()}, 阈值=${silenceThreshold.toInt()}, 检测结果=$isVoice")
        
        // lastVoiceTime is refreshed even on the first two voice chunks, before VOICE_ACTIVE is
        // reached, so silence is timed from the latest loud chunk.
        val newState = if (isVoice) {
            // 检测到语音活动
            lastVoiceTime = currentTime
            consecutiveVoiceFrames++
            consecutiveSilentFrames = 0
            Log.v(TAG, "检测到语音活动: 连续语音帧=$consecutiveVoiceFrames")
            
            // 连续语音帧达到阈值才认为是真正的语音活动
            if (consecutiveVoiceFrames >= MIN_VOICE_FRAMES) {
                VoiceActivityState.VOICE_ACTIVE
            } else {
                currentState // 保持当前状态
            }
        } else {
            // 静音状态
            if (lastSilenceTime == 0L) {
                lastSilenceTime = currentTime
            }
            consecutiveSilentFrames++
            consecutiveVoiceFrames = 0
            
            // 需要连续多个静音帧才认为确实是静音
            if (consecutiveSilentFrames < MIN_SILENCE_FRAMES) {
                // This returns directly, so the hold check and the callback are skipped for these
                // first silent chunks.
                Log.v(TAG, "静音帧不足，保持当前状态: 连续静音帧=$consecutiveSilentFrames")
                return currentState
            }
            
            // A positive lastVoiceTime means at least one voice chunk was seen since construction
            // or reset.
            val silenceState = if (lastVoiceTime > 0) {
                val silenceDuration = currentTime - lastVoiceTime
                
                Log.v(TAG, "计算静音时长: ${silenceDuration}ms (lastVoiceTime=$lastVoiceTime, currentTime=$currentTime)")
                
                // 更精细的静音状态判断
                when {
                    // With the defaults, 1000 ms since the last voice gives SHORT_SILENCE, 2000 ms
                    // gives PAUSE_DETECTED and 4000 ms gives LONG_SILENCE; under 300 ms also gives
                    // SHORT_SILENCE.
                    silenceDuration < 300L -> {
                        VoiceActivityState.SHORT_SILENCE
                    }
                    silenceDuration < pauseDetectionMs -> {
                        VoiceActivityState.SHORT_SILENCE
                    }
                    silenceDuration < longSilenceMs -> {
                        VoiceActivityState.PAUSE_DETECTED
                    }
                    else -> {
                        VoiceActivityState.LONG_SILENCE
                    }
                }
            } else {
                // 从未检测到过语音，维持初始状态
                Log.v(TAG, "尚未检测到语音活动，保持长静音状态")
                VoiceActivityState.LONG_SILENCE
            }
            
            Log.v(TAG, "静音状态决策: 连续静音帧=$consecutiveSilentFrames -> $silenceState")
            silenceState
        }
        
        // 防抖动和最小保持时间检查
        if (newState != currentState) {
            val timeSinceLastChange = currentTime - stateChangeTime
            // A change at t=1200 after one accepted at t=1000 is dropped because 200 < 300; it is
            // not queued, and the next chunk recomputes from scratch.
            if (timeSinceLastChange < minStateHoldMs && stateChangeTime > 0) {
                Log.v(TAG, "状态切换过于频繁，保持当前状态: 距离上次切换${timeSinceLastChange}ms")
                return currentState
            }
            // Only accepted changes reach onStateChanged, on the caller's thread, and currentState
            // is updated before the callback runs.
            val oldState = currentState
            currentState = newState
            stateChangeTime = currentTime
            
            // Used only for the log lines below; it is 0 if no voice has been seen.
            val silenceDuration = if (lastVoiceTime > 0) currentTime - lastVoiceTime else 0L
            Log.i(TAG, "🔄 语音活动状态切换: $oldState -> $currentState (静音时长=${silenceDuration}ms)")
            
            // 重置计数器
            if (newState == VoiceActivityState.VOICE_ACTIVE) {
                lastSilenceTime = 0L
                Log.v(TAG, "重置静音计时器")
            }
            
            if (newState == VoiceActivityState.PAUSE_DETECTED) {
                Log.i(TAG, "⏹️ 检测到停顿！静音时长: ${silenceDuration}ms")
            }
            
            // 通知状态变化
            onStateChanged?.invoke(currentState)
        }
        
        return currentState
    }
    
    /**
     * 计算音频RMS值（音量）
     */
    private fun calculateRMS(audioData: ByteArray): Double {
        // Fewer than two bytes hold no full sample, so volume is 0.
        if (audioData.size < 2) return 0.0
        
        var sum = 0.0
        // An odd trailing byte is ignored, since samples is rounded down and the loop stops before
        // it.
        val samples = audioData.size / 2
        
        // 将字节转换为16位采样点
        for (i in 0 until audioData.size - 1 step 2) {
            // The high byte keeps its sign and the low byte is masked, so bytes 0x10 then 0x01
            // give 272; the square of any 16-bit sample fits in an Int.
            val sample = (audioData[i + 1].toInt() shl 8) or (audioData[i].toInt() and 0xFF)
            sum += (sample * sample).toDouble()
        }
        
        return sqrt(sum / samples)
    }
    
    /**
     * 重置检测器状态
     */
    fun reset() {
        // Clears all detection state, including the hold timer, but keeps onStateChanged and the
        // constructor thresholds.
        lastVoiceTime = 0L
        lastSilenceTime = 0L
        currentState = VoiceActivityState.LONG_SILENCE
        smoothedRms = 0.0
        consecutiveSilentFrames = 0
        consecutiveVoiceFrames = 0
        stateChangeTime = 0L
        Log.d(TAG, "语音活动检测器已重置")
    }
    
    /**
     * 记录静音阈值的更新请求
     */
    fun updateSilenceThreshold(newThreshold: Double) {
        Log.d(TAG, "更新静音阈值: $silenceThreshold -> $newThreshold")
        // silenceThreshold是只读属性，此处仅记录日志
    }
    
    /**
     * 获取当前音频统计信息
     */
    fun getAudioStats(): String {
        return "状态=${currentState}, 音量=${smoothedRms.toInt()}, 阈值=${silenceThreshold.toInt()}, 连续语音帧=${consecutiveVoiceFrames}, 连续静音帧=${consecutiveSilentFrames}"
    }
    
    /**
     * 校准静音阈值（基于环境噪音）
     */
    fun calibrateThreshold(audioData: ByteArray): Double {
        // Returns the raw, unsmoothed RMS of one chunk and leaves the detector's state untouched,
        // so the caller decides what to do with it.
        val rms = calculateRMS(audioData)
        Log.d(TAG, "环境噪音测试，当前音量RMS: ${rms.toInt()}")
        return rms
    }
    
    /**
     * 获取状态描述
     */
    fun getStateDescription(): String {
        // The when covers every enum value, so it needs no else branch.
        return when (currentState) {
            VoiceActivityState.VOICE_ACTIVE -> "用户正在说话"
            VoiceActivityState.SHORT_SILENCE -> "短暂静音，可能在思考"
            VoiceActivityState.PAUSE_DETECTED -> "检测到停顿，准备处理"
            VoiceActivityState.LONG_SILENCE -> "长时间静音，超时"
        }
    }
}
