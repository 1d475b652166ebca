/*
 * Runs onCapture every two seconds in the caller's coroutine scope until stopped; captureNow calls
 * it at once.
 */
package com.bytedance.pandabeautify.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 自动截图管理器
 * 每2秒自动截图，无需用户点击
 */
class AutoCaptureManager(
    private val scope: CoroutineScope,
    private val onCapture: () -> Unit
) {
    companion object {
        private const val CAPTURE_INTERVAL_MS = 2000L // 2秒
    }

    private var captureJob: Job? = null
    private var isRunning = false

    /**
     * 启动自动截图
     */
    fun start() {
        // Calling start again while running does nothing.
        if (isRunning) return

        isRunning = true
        captureJob = scope.launch {
            while (isRunning) {
                delay(CAPTURE_INTERVAL_MS)
                // The recheck after the delay means a stop during the wait fires no capture.
                if (isRunning) {
                    onCapture()
                }
            }
        }
    }

    /**
     * 停止自动截图
     */
    fun stop() {
        isRunning = false
        captureJob?.cancel()
        captureJob = null
    }

    /**
     * 手动触发截图
     */
    fun captureNow() {
        onCapture()
    }

    fun isRunning(): Boolean = isRunning
}
