/*
 * Turns each face detection result into a FaceQualityCheckResult and counts how many frames in a
 * row have passed. checkFaceQuality requires six checks on the result to all succeed. A pass
 * raises the shared successCount and reports completion once it reaches REQUIRED_SUCCESS_COUNT; a
 * null result or any failed check sets the count back to zero. On failure, getStatusMessage and
 * getGuidanceMessage each pick text for the first failing check in their own priority order, and
 * the suggestions come from the result's failure reasons. The count lives in the instance, so
 * frames must go through one checker in order, and resetSuccessCount starts a new run.
 */
package com.bytedance.pandabeautify.utils

import com.bytedance.pandabeautify.data.FaceDetectionResult
import kotlin.math.abs

/**
 * 人脸质量检查器
 * 负责判断检测结果是否达到拍照标准
 */
class FaceQualityChecker {
    
    companion object {
        // 检测参数阈值
        private const val MIN_FACE_CLARITY = 3.0    // 最小人脸清晰度
        private const val MIN_COMPREHENSIVE_SCORE = 50.0  // 最小综合评分
        private const val MAX_OCCLUDE_RATIO = 0.1   // 最大遮挡比例 (10%)
        private const val MAX_EXPOSURE = 0.6        // 最大曝光度 (60%)
        private const val MIN_BRIGHTNESS = 0.08     // 最小亮度 (8%)
        
        // 中心检测阈值 (20% = 0.2)
        private const val CENTER_THRESHOLD_RATIO = 0.2 // 允许人脸偏离中心最大20%
        
        // 角度阈值
        private const val MAX_YAW_ANGLE = 15.0      // 最大偏航角
        /**
         * The yaw, pitch and roll limits decide which head-turn hint getGuidanceMessage gives once
         * the posture check has failed.
         */
        private const val MAX_PITCH_ANGLE = 15.0    // 最大俯仰角
        private const val MAX_ROLL_ANGLE = 10.0     // 最大翻滚角
        
        // 连续成功次数要求
        private const val REQUIRED_SUCCESS_COUNT = 3
    }
    
    // 连续成功计数
    private var successCount = 0
    
    /**
     * 检查人脸质量
     */
    fun checkFaceQuality(result: FaceDetectionResult?): FaceQualityCheckResult {
        
        // A missing face breaks the streak just like a failed frame, so the required passes must
        // be consecutive detected frames.
        if (result == null) {
            // 无检测结果
            successCount = 0
            return FaceQualityCheckResult(
                isPassed = false,
                isComplete = false,
                successCount = successCount,
                requiredCount = REQUIRED_SUCCESS_COUNT,
                statusMessage = "未检测到人脸",
                guidanceMessage = "请确保人脸在画面中",
                suggestions = listOf("调整位置，确保人脸完整在画面内")
            )
        }
        
        // 质量检查
        val allPassed = result.isQualityGood() && result.isFaceCentered() && result.isPostureCorrect() && 
                        result.isClearEnough() && result.isBrightnessGood() && result.isNotOccluded()
        
        // Example: three passing frames give counts 1, 2, 3, and the third reports complete; a
        // fourth gives 4 and still reports complete because the test is >=. One failing frame in
        // between returns the count to 0.
        if (allPassed) {
            successCount++
            val isComplete = successCount >= REQUIRED_SUCCESS_COUNT
            
            return FaceQualityCheckResult(
                isPassed = true,
                isComplete = isComplete,
                successCount = successCount,
                requiredCount = REQUIRED_SUCCESS_COUNT,
                statusMessage = if (isComplete) "检测完成" else "检测中...",
                guidanceMessage = if (isComplete) "准备进入妆容识别" else "保持当前姿势",
                suggestions = listOf(if (isComplete) "检测成功，即将跳转" else "继续保持当前姿势")
            )
        } else {
            // 检查失败，重置成功计数
            successCount = 0
            
            return FaceQualityCheckResult(
                isPassed = false,
                isComplete = false,
                successCount = successCount,
                requiredCount = REQUIRED_SUCCESS_COUNT,
                statusMessage = getStatusMessage(result),
                guidanceMessage = getGuidanceMessage(result),
                suggestions = result.getFailureReasons()
            )
        }
    }
    
    /**
     * 获取状态消息
     */
    private fun getStatusMessage(result: FaceDetectionResult): String {
        // Image quality is tested first here but last in getGuidanceMessage. A frame that fails
        // both quality and centering therefore gets the quality status but the centering guidance.
        return when {
            !result.isQualityGood() -> "图像质量不佳"
            !result.isFaceCentered() -> "人脸位置偏移"
            !result.isPostureCorrect() -> "头部姿态不正"
            !result.isClearEnough() -> "图像不够清晰"
            !result.isBrightnessGood() -> "光线条件不佳"
            !result.isNotOccluded() -> "检测到遮挡"
            else -> "检测中..."
        }
    }
    
    /**
     * 获取指导消息
     */
    private fun getGuidanceMessage(result: FaceDetectionResult): String {
        return when {
            !result.isFaceCentered() -> "请将人脸移至画面中央"
            !result.isPostureCorrect() -> {
                when {
                    // Only the first angle out of range gets a hint, in the order pitch, yaw,
                    // roll. Example: pitch 20 is above 15, so it asks to lower the head; pitch -20
                    // asks to raise it.
                    abs(result.pitch) > MAX_PITCH_ANGLE -> if (result.pitch > 0.0) "请稍微低头" else "请稍微抬头"
                    abs(result.yaw) > MAX_YAW_ANGLE -> if (result.yaw > 0.0) "请向右转头" else "请向左转头"
                    abs(result.roll) > MAX_ROLL_ANGLE -> "请保持头部正直"
                    else -> "请调整头部姿态"
                }
            }
            !result.isClearEnough() -> "请保持静止，确保画面清晰"
            !result.isBrightnessGood() -> {
                // At or below MIN_BRIGHTNESS the hint is to find more light; any other brightness
                // failure gets the hint to avoid strong direct light.
                if (result.brightness <= MIN_BRIGHTNESS) "请移到光线充足的地方"
                else "请避免强光直射"
            }
            !result.isNotOccluded() -> "请移除遮挡物"
            !result.isQualityGood() -> "请调整环境和姿态"
            else -> "继续检测中..."
        }
    }
    
    /**
     * 重置成功计数
     */
    fun resetSuccessCount() {
        // This clears the streak without producing a result, so the next passing frame counts as
        // 1.
        successCount = 0
    }
}
