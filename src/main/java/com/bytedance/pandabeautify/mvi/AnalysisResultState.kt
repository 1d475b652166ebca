/*
 * Holds the immutable UI state for the analysis result screen: the analysis mode, result items,
 * captured image, audio, voice-interaction flags, loading and error fields. Derived properties
 * turn these raw fields into display values such as the title, button icon and label, and status
 * text, so the view reads them instead of branching itself. getVoiceInteractionButtonSpannableText
 * combines the exit-mode icon and label into one styled string. Every property is a val, so a
 * change needs a new instance, for example through the generated copy function.
 */
package com.bytedance.pandabeautify.mvi

import android.content.Context
import android.graphics.Bitmap
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan

import androidx.core.content.ContextCompat

import com.bytedance.pandabeautify.R
import com.bytedance.pandabeautify.data.AnalysisMode
import com.bytedance.pandabeautify.data.AnalysisResultItem
import com.bytedance.pandabeautify.utils.VoiceInteractionState

/**
 * Equality, hashCode and copy use only the primary constructor fields. The computed properties
 * below are recalculated on each read and are not part of equals.
 */
data class AnalysisResultState(
    // 当前展示的分析模式（皮肤/淡妆/浓妆）
    val analysisMode: AnalysisMode = AnalysisMode.SKIN,

    // 分析结果列表
    val analysisResults: List<AnalysisResultItem> = emptyList(),

    // 截图后的图片数据
    val capturedImage: Bitmap? = null,

    // 音频URL（可选）
    val audioUrl: String? = null,

    // 文本建议（用于展示分析建议）
    val analysisAdvice: String = "",

    // 语音交互状态
    val voiceInteractionState: VoiceInteractionState = VoiceInteractionState.IDLE,

    // 语音交互ASR结果
    val asrText: String = "",

    // 语音交互功能开关（默认开启）
    val isVoiceInteractionEnabled: Boolean = true,

    // 语音交互按钮进入退出模式（true=当前显示“退出语音”，false=当前显示“长按录音”）
    val isVoiceExitMode: Boolean = false,

    // 是否正在请求 chat_req（用于禁用按钮避免重复触发）
    val isSendingChatRequest: Boolean = false,

    // 最近一次 chat_req 的文本
    val lastChatText: String = "",

    // 音频播放状态
    val isPlayingAudio: Boolean = false,

    // 当前正在播放的音频URL
    val currentPlayingAudioUrl: String? = null,

    // 加载状态
    val isLoading: Boolean = false,

    // 错误信息
    val errorMessage: String? = null,

    // UI交互状态：控制语音状态文字的显示
    val showVoiceStatus: Boolean = false,
) {
    // =================== UI状态相关计算属性 ===================

    /**
     * 根据 analysisMode 计算顶部展示文案。
     */
    val titleText: String
        get() = when (analysisMode) {
            // The when has no else branch, so it must cover every AnalysisMode. Adding a mode
            // fails to compile until a title is added here.
            AnalysisMode.SKIN -> "肤质分析结果"
            AnalysisMode.LIGHT_BEAUTIFY -> "淡妆分析结果"
            AnalysisMode.HEAVY_BEAUTIFY -> "浓妆分析结果"
        }

    /**
     * 根据退出语音模式状态获取对应的按钮图标
     */
    val voiceInteractionButtonIcon: Int
        get() = if (isVoiceExitMode) {
            // This icon and voiceInteractionButtonText both switch on isVoiceExitMode, so the icon
            // and label always change together.
            R.drawable.btn_gradient_recording  // 当前显示“退出语音”
        } else {
            R.drawable.btn_gradient            // 当前显示“长按录音”
        }

    /**
     * 获取录音按钮图标
     */
    val voiceInteractionIconResource: Int
        get() = when (voiceInteractionState) {
            VoiceInteractionState.RECORDING -> R.drawable.record
            else -> R.drawable.record
        }

    /**
     * 获取语音状态文字
     */
    val voiceStatusText: String
        get() = when (voiceInteractionState) {
            VoiceInteractionState.PLAY_TINT_AUDIO_BEFORE_RECORD -> "正在播放开始录音提示音..."
            VoiceInteractionState.RECORDING -> "正在录音，松开停止..."
            VoiceInteractionState.PROCESSING -> "正在处理语音..."
            VoiceInteractionState.PLAYING -> "正在播放回复..."
            VoiceInteractionState.PLAY_TINT_AUDIO_AFTER_RECORD -> "正在播放结束录音提示音..."
            VoiceInteractionState.ERROR -> "语音交互错误"
            // IDLE yields an empty string. Unlike the other branches, it never reaches the screen
            // as text.
            VoiceInteractionState.IDLE -> ""
        }

    /**
     * 获取语音交互按钮文字
     * - 语音模式：固定显示"退出语音"
     * - 默认模式：固定显示"长按录音"
     */
    val voiceInteractionButtonText: String
        get() = if (isVoiceExitMode) {
            "退出语音"
        } else {
            "长按录音"
        }

    /**
     * 检查语音交互按钮是否启用
     */
    val isVoiceInteractionButtonEnabled: Boolean
        get() = isVoiceInteractionEnabled && !isLoading && !isSendingChatRequest

    /**
     * 返回带语音按钮的SpannableStringBuilder
     */
    fun getVoiceInteractionButtonSpannableText(context: Context): SpannableStringBuilder {
        val icon = ContextCompat.getDrawable(context, voiceInteractionButtonIcon)
        // Converts 20 dp to pixels. At density 2.75 this gives 55 px; at 1.33 it gives 26.6, which
        // toInt truncates to 26.
        val iconSize = (20 * context.resources.displayMetrics.density).toInt()
        // ImageSpan draws the drawable within these bounds. Both sides get the same size, so the
        // icon is drawn square whatever its intrinsic shape.
        icon?.setBounds(0, 0, iconSize, iconSize)
        val builder = SpannableStringBuilder()
        // The space at index 0 is the character the ImageSpan replaces with the icon, so it must
        // stay first for the span range 0..1 to match.
        builder.append(" ") // 占位符
        builder.append(" ") // 和按钮文字之间的间隙
        builder.append(voiceInteractionButtonText)
        // If the drawable cannot be loaded, the label is returned with two leading spaces and no
        // icon.
        if (icon != null) {
            // SPAN_EXCLUSIVE_EXCLUSIVE stops text inserted at either edge of the placeholder from
            // being covered by the image.
            builder.setSpan(
                ImageSpan(icon, ImageSpan.ALIGN_BOTTOM),
                0, 1,
                SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return builder
    }

    /**
     * 是否应该显示语音交互ASR结果（ASR文本非空时显示）
     */
    fun shouldShowAsrResult(): Boolean = asrText.isNotEmpty()

    /**
     * 是否应该显示语音状态文字
     */
    fun shouldShowVoiceStatus(): Boolean =
        when (voiceInteractionState) {
            // Only these four states show status text. PLAY_TINT_AUDIO_AFTER_RECORD and ERROR fall
            // to else and stay hidden, even though voiceStatusText returns text for them.
            VoiceInteractionState.PLAY_TINT_AUDIO_BEFORE_RECORD,      // 播放开始录音提示音时显示
            VoiceInteractionState.RECORDING,                          // 录音状态时显示文字
            VoiceInteractionState.PROCESSING,                         // 处理状态时显示文字
            VoiceInteractionState.PLAYING -> true                     // 播放状态时显示文字
            else -> false
        }
}
