package com.bytedance.pandabeautify.mvi

// 音频播放相关
enum class AudioPlaybackStage {
    /**
     * IDLE covers both a finished playback and one never started.
     */
    IDLE,        // 播放完毕/未播放
    TAKE_PHOTO,  // 拍照时的提示音
    THINKING,    // "正在思考"的提示
    PHONE_CALL,  // 电话中的提示音
}
