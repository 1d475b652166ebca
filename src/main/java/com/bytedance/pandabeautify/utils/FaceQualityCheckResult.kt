package com.bytedance.pandabeautify.utils

/**
 * 人脸质量检查结果
 */
data class FaceQualityCheckResult(
    val isPassed: Boolean,              // 是否完全通过
    val isComplete: Boolean,            // 是否完成（连续成功3次）
    val successCount: Int,              // 当前连续成功次数
    val requiredCount: Int,             // 需要的成功次数
    val statusMessage: String,          // 状态消息
    val guidanceMessage: String,        // 指导消息
    val suggestions: List<String>       // 改进建议列表
)
