/*
 * Captures 16 kHz mono 16-bit PCM from the microphone on a background thread, passing each chunk
 * to an optional callback and appending it to an in-memory buffer. startRecording checks the
 * permission, builds an AudioRecord, attaches echo cancelling, noise suppression and gain control
 * to its session, then starts the read loop. stopRecording clears the volatile flag, waits briefly
 * for the loop to end, and releases the recorder and then the effects. Recorded bytes outlive
 * stopRecording until clearRecordedAudioData or the next startRecording, which replaces the
 * buffer. release also drops the singleton, so a later getInstance builds a fresh recorder.
 */
package com.bytedance.pandabeautify.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import java.io.ByteArrayOutputStream
import java.io.IOException

class AudioRecorder private constructor(context: Context) {
    /**
     * Holds the application context, so the singleton keeps no shorter-lived context reachable.
     */
    private val context: Context = context.applicationContext
    private var mediaPlayer: MediaPlayer? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Written by the caller in stopRecording and read by the loop on the recording thread;
     * volatile makes the loop see the change and exit.
     */
    @Volatile
    private var isRecording = false
    private var recordingThread: Thread? = null

    /**
     * Invoked on the recording thread with a fresh copy of each chunk and its byte count.
     */
    private var onFrameRecordedCallback: ((ByteArray, Int) -> Unit)? = null
    /**
     * Grows for the whole session: 16000 samples/s × 2 bytes is 32,000 bytes per second, about 1.9
     * MB per minute.
     */
    private var recordedAudioOutputStream: ByteArrayOutputStream? = null
    
    // 音频增强组件
    private var acousticEchoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var automaticGainControl: AutomaticGainControl? = null

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        private const val BUFFER_SIZE_FACTOR = 2

        @Volatile
        private var INSTANCE: AudioRecorder? = null

        fun getInstance(context: Context): AudioRecorder {
            return INSTANCE ?: synchronized(this) {
                // The context is used only on the first call; later calls ignore the argument.
                INSTANCE ?: AudioRecorder(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    fun startRecording(onFrameRecordedCallback: ((ByteArray, Int) -> Unit)? = null) {
        // A second start while recording returns before touching the callback, so the earlier
        // callback stays in place.
        if (isRecording) {
            Log.w("AudioRecorder", "Already recording.")
            return
        }

        // Stored before the permission check, so a start that fails still replaces the previous
        // callback.
        this.onFrameRecordedCallback = onFrameRecordedCallback

        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED) {
            Log.e("AudioRecorder", "Record audio permission not granted.")
            return
        }
        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)
        // Example: a minimum of 1280 bytes gives 2560 bytes, which is 1280 samples or 80 ms at 16
        // kHz.
        val bufferSize = minBufferSize * BUFFER_SIZE_FACTOR

        // API 24 及以上使用VOICE_COMMUNICATION，否则使用MIC
        val audioSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MediaRecorder.AudioSource.VOICE_COMMUNICATION
        } else {
            MediaRecorder.AudioSource.MIC
        }
        
        audioRecord = AudioRecord(audioSource, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize)

        // Effects need a live session id, so they are attached only after initialisation succeeds.
        // On failure the recorder is released, nothing starts and isRecording stays false.
        if (audioRecord?.state == AudioRecord.STATE_INITIALIZED) {
            // 初始化音频增强
            val sessionId = audioRecord!!.audioSessionId
            Log.i("AudioRecorder", "AudioRecord created with session ID: $sessionId")
            initializeAudioEnhancements(sessionId)
            
            audioRecord?.startRecording()
            // Set before the thread starts so the loop condition holds on its first check.
            isRecording = true
            Log.i("AudioRecorder", "Recording started with audio source: $audioSource")

            // A fresh stream per start means data from an earlier recording is discarded.
            recordedAudioOutputStream = ByteArrayOutputStream()
            recordingThread = Thread {
                // One buffer is reused across reads, which is why the callback receives a copy
                // rather than the buffer itself.
                val buffer = ByteArray(bufferSize)
                while (isRecording) {
                    val bytesRead = audioRecord?.read(buffer, 0, buffer.size) ?: 0
                    // Only positive counts are used; zero or negative error codes from read are
                    // skipped and the loop reads again.
                    if (bytesRead > 0 && bytesRead != AudioRecord.ERROR_INVALID_OPERATION) {
                        // The callback runs on this thread before the write, so a slow callback
                        // delays the next read.
                        this.onFrameRecordedCallback?.invoke(buffer.copyOf(bytesRead), bytesRead)
                        try {
                            recordedAudioOutputStream?.write(buffer, 0, bytesRead)
                        } catch (e: IOException) {
                            Log.e("AudioRecorder", "Error writing to ByteArrayOutputStream", e)
                        }
                    }
                }
            }.apply { start() }
        } else {
            Log.e("AudioRecorder", "AudioRecord initialization failed.")
            audioRecord?.release()
            audioRecord = null
        }
    }
    
    /**
     * 初始化音频增强组件
     */
    private fun initializeAudioEnhancements(audioSessionId: Int) {
        // 检查并启用 Acoustic Echo Canceler
        if (AcousticEchoCanceler.isAvailable()) {
            try {
                acousticEchoCanceler = AcousticEchoCanceler.create(audioSessionId)
                if (acousticEchoCanceler != null) {
                    acousticEchoCanceler?.enabled = true
                    Log.i("AudioRecorder", "✅ AcousticEchoCanceler enabled successfully")
                } else {
                    Log.w("AudioRecorder", "❌ AcousticEchoCanceler create returned null")
                }
            } catch (e: Exception) {
                Log.e("AudioRecorder", "❌ Failed to create AcousticEchoCanceler", e)
            }
        } else {
            Log.w("AudioRecorder", "❌ AcousticEchoCanceler not available on this device")
        }
        
        // 检查并启用 Noise Suppressor
        if (NoiseSuppressor.isAvailable()) {
            try {
                noiseSuppressor = NoiseSuppressor.create(audioSessionId)
                if (noiseSuppressor != null) {
                    noiseSuppressor?.enabled = true
                    Log.i("AudioRecorder", "✅ NoiseSuppressor enabled successfully")
                } else {
                    Log.w("AudioRecorder", "❌ NoiseSuppressor create returned null")
                }
            } catch (e: Exception) {
                Log.e("AudioRecorder", "❌ Failed to create NoiseSuppressor", e)
            }
        } else {
            Log.w("AudioRecorder", "❌ NoiseSuppressor not available on this device")
        }
        
        // 检查并启用 Automatic Gain Control
        if (AutomaticGainControl.isAvailable()) {
            try {
                automaticGainControl = AutomaticGainControl.create(audioSessionId)
                if (automaticGainControl != null) {
                    automaticGainControl?.enabled = true
                    Log.i("AudioRecorder", "✅ AutomaticGainControl enabled successfully")
                } else {
                    Log.w("AudioRecorder", "❌ AutomaticGainControl create returned null")
                }
            } catch (e: Exception) {
                Log.e("AudioRecorder", "❌ Failed to create AutomaticGainControl", e)
            }
        } else {
            Log.w("AudioRecorder", "❌ AutomaticGainControl not available on this device")
        }
        
        // 汇总实际处于启用状态的增强功能
        val enabledEnhancements = mutableListOf<String>()
        // The summary reads back enabled, so an effect that was created but did not stay enabled
        // is not listed.
        if (acousticEchoCanceler?.enabled == true) {
            enabledEnhancements.add("AEC")
        }
        if (noiseSuppressor?.enabled == true) {
            enabledEnhancements.add("NS")
        }
        if (automaticGainControl?.enabled == true) {
            enabledEnhancements.add("AGC")
        }
        Log.i("AudioRecorder", "🔊 Enabled audio enhancements: ${enabledEnhancements.joinToString(", ")}")
        
        // 如果没有一个增强功能被启用，给出提示
        if (enabledEnhancements.isEmpty()) {
            Log.w("AudioRecorder", "⚠️ No audio enhancements available on this device")
        }
    }

    fun stopRecording() {
        if (!isRecording) {
            Log.w("AudioRecorder", "Not recording.")
            return
        }
        // Clearing the flag first lets the loop exit once its current read returns.
        isRecording = false
        try {
            // The wait is capped at 500 ms; after that, teardown proceeds whether or not the
            // thread has finished.
            recordingThread?.join(500)
        } catch (e: InterruptedException) {
            Log.e("AudioRecorder", "Recording thread interrupted", e)
            // Restores the interrupt status so the calling thread can still observe it.
            Thread.currentThread().interrupt()
        }
        recordingThread = null
        audioRecord?.run {
            // stop is called only on an initialised recorder; release is called either way.
            if (state == AudioRecord.STATE_INITIALIZED) {
                stop()
            }
            release()
        }
        audioRecord = null
        
        // 释放音频增强组件
        releaseAudioEnhancements()
        
        Log.i("AudioRecorder", "Recording stopped.")
    }
    
    /**
     * 释放音频增强组件
     */
    private fun releaseAudioEnhancements() {
        // Each effect is disabled and released in its own try, so an exception from one does not
        // skip the others; every field is nulled regardless.
        acousticEchoCanceler?.let {
            try {
                it.enabled = false
                it.release()
                Log.d("AudioRecorder", "AcousticEchoCanceler released")
            } catch (e: Exception) {
                Log.e("AudioRecorder", "Error releasing AcousticEchoCanceler", e)
            }
        }
        acousticEchoCanceler = null
        
        noiseSuppressor?.let {
            try {
                it.enabled = false
                it.release()
                Log.d("AudioRecorder", "NoiseSuppressor released")
            } catch (e: Exception) {
                Log.e("AudioRecorder", "Error releasing NoiseSuppressor", e)
            }
        }
        noiseSuppressor = null
        
        automaticGainControl?.let {
            try {
                it.enabled = false
                it.release()
                Log.d("AudioRecorder", "AutomaticGainControl released")
            } catch (e: Exception) {
                Log.e("AudioRecorder", "Error releasing AutomaticGainControl", e)
            }
        }
        automaticGainControl = null
    }

    fun releasePlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Stops recording, releases the player, then clears INSTANCE so a later getInstance builds a
     * new recorder.
     */
    fun release() {
        stopRecording()
        releasePlayer()
        INSTANCE = null
    }
    
    /**
     * 获取当前音频增强状态
     */
    fun getAudioEnhancementStatus(): Map<String, Boolean> {
        // Reflects the current fields, so every entry reads false after stopRecording has released
        // the effects.
        return mapOf(
            "AEC" to (acousticEchoCanceler?.enabled == true),
            "NS" to (noiseSuppressor?.enabled == true),
            "AGC" to (automaticGainControl?.enabled == true)
        )
    }

    /**
     * Returns a copy of all bytes captured so far, or null when no recording has started since the
     * last clear.
     */
    fun getRecordedAudioData(): ByteArray? {
        return recordedAudioOutputStream?.toByteArray()
    }

    fun clearRecordedAudioData() {
        // Closing a ByteArrayOutputStream has no effect; reset empties it, and dropping the
        // reference makes later reads return null and a size of 0.
        recordedAudioOutputStream?.close()
        recordedAudioOutputStream?.reset()
        recordedAudioOutputStream = null
    }

    fun getRecordedAudioSize(): Int {
        // A size in bytes: divide by 2 for samples or by 32,000 for seconds.
        return recordedAudioOutputStream?.size() ?: 0
    }

    fun isRecording(): Boolean = isRecording
}
