package com.bytedance.pandabeautify.utils

/**
 * 语音交互状态枚举
 */
enum class VoiceInteractionState {
    IDLE,           // 空闲状态
    PLAY_TINT_AUDIO_BEFORE_RECORD,  // 播放录音前提示音阶段
    RECORDING,      // 录音中
    PLAY_TINT_AUDIO_AFTER_RECORD, // 播放录音后提示音阶段
    PROCESSING,     // 处理中
    PLAYING,        // 播放中
    ERROR          // 错误状态
}
