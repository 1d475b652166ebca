package com.bytedance.pandabeautify.utils

/**
 * 语音活动状态枚举
 */
enum class VoiceActivityState {
    VOICE_ACTIVE,      // 检测到语音活动
    SHORT_SILENCE,     // 短暂静音（可能是思考停顿）
    PAUSE_DETECTED,    // 检测到停顿（准备处理）
    LONG_SILENCE       // 长时间静音（超时）
}
