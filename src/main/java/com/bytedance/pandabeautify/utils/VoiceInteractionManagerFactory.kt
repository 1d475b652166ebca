/*
 * Chooses which IVoiceInteractionManager implementation to hand out based on AsrMode, using
 * non-streaming recognition when no mode is given. Each branch calls the getInstance of the
 * matching manager class and passes the context and coroutine scope through unchanged.
 */
package com.bytedance.pandabeautify.utils

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * 语音交互管理器工厂
 * 根据识别模式创建对应的语音交互管理器
 */
object VoiceInteractionManagerFactory {
    
    /**
     * 识别模式
     */
    enum class AsrMode {
        STREAMING,      // 流式识别
        NON_STREAMING   // 非流式识别
    }
    
    /**
     * 创建语音交互管理器实例
     * @param context Android Context
     * @param coroutineScope 协程作用域
     * @param mode 识别模式（默认为非流式识别）
     * @return 语音交互管理器接口实例
     */
    fun createVoiceInteractionManager(
        context: Context,
        coroutineScope: CoroutineScope,
        mode: AsrMode = AsrMode.NON_STREAMING
    ): IVoiceInteractionManager {
        // The when is exhaustive over AsrMode, so adding a mode fails to compile until it gets its
        // own branch here.
        return when (mode) {
            AsrMode.STREAMING -> {
                VoiceInteractionManager.getInstance(context, coroutineScope)
            }
            AsrMode.NON_STREAMING -> {
                NonStreamingVoiceInteractionManager.getInstance(context, coroutineScope)
            }
        }
    }
}
