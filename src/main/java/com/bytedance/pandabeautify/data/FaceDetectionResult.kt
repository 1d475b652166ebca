/*
 * Holds one face detection's image size, bounding box, quality scores and head angles, and judges
 * whether the capture is usable. Each check compares fields with fixed thresholds.
 * isDetectionPassed needs all six checks to hold. getFailureReasons reruns the same checks and
 * adds a user-facing hint for each one that fails.
 */
package com.bytedance.pandabeautify.data

import kotlin.math.abs

data class FaceDetectionResult(
    val imgWidth: Int,
    val imgHeight: Int,
    val bbox: List<Int>,
    val faceId: String,
    val comprehensiveScore: Double,
    val faceClarity: Double,
    val brightness: Double,
    val exposure: Double,
    val pitch: Double,
    val yaw: Double,
    val roll: Double,
    val leftEyeOcclude: Double,
    val rightEyeOcclude: Double,
    val mouthOcclude: Double,
    val haveCap: Double
) {
    fun isFaceCentered(): Boolean {
        // bbox must have at least four entries: indices 0 and 1 are one corner and 2 and 3 the
        // opposite corner. For example, imgWidth 1000 with x from 300 to 500 gives centerX 400, an
        // offset of 100, which is within the allowed 200.
        val centerX = (bbox[0] + bbox[2]) / 2.0
        val centerY = (bbox[1] + bbox[3]) / 2.0
        
        return abs(centerX - imgWidth / 2.0) <= imgWidth * 0.2 && 
               abs(centerY - imgHeight / 2.0) <= imgHeight * 0.2
    }

    fun isPostureCorrect(): Boolean {
        return abs(pitch) <= 15.0 && 
               abs(yaw) <= 15.0 && 
               abs(roll) <= 10.0
    }

    fun isClearEnough(): Boolean {
        return faceClarity >= 3.0
    }

    fun isBrightnessGood(): Boolean {
        return brightness > 0.08 && exposure < 0.6
    }

    fun isNotOccluded(): Boolean {
        return leftEyeOcclude <= 0.1 &&
               rightEyeOcclude <= 0.1 &&
               mouthOcclude <= 0.1
    }

    fun isQualityGood(): Boolean {
        return comprehensiveScore >= 50.0
    }

    fun isDetectionPassed(): Boolean {
        // && stops at the first failing check, so the later checks are not evaluated.
        return isQualityGood() &&
               isFaceCentered() &&
               isPostureCorrect() &&
               isClearEnough() &&
               isBrightnessGood() &&
               isNotOccluded()
    }

    fun getFailureReasons(): List<String> {
        val reasons = mutableListOf<String>()
        
        if (!isQualityGood()) {
            reasons.add("图像质量不够好，综合得分：${String.format("%.1f", comprehensiveScore)}")
        }
        
        if (!isFaceCentered()) {
            reasons.add("人脸位置偏移，请居中")
        }
        
        if (!isPostureCorrect()) {
            // Only the first out-of-range angle gives a hint, so there is at most one posture
            // message, and pitch is checked before yaw and roll.
            when {
                abs(pitch) > 15.0 -> {
                    if (pitch > 0) reasons.add("请抬头一些")
                    else reasons.add("请低头一些")
                }
                abs(yaw) > 15.0 -> {
                    if (yaw > 0) reasons.add("请向左转头")
                    else reasons.add("请向右转头")
                }
                abs(roll) > 10.0 -> {
                    reasons.add("请保持头部正直，不要歪头")
                }
            }
        }
        
        if (!isClearEnough()) {
            reasons.add("图像不够清晰，请保持静止")
        }
        
        if (!isBrightnessGood()) {
            // These are two separate ifs, so dim light and strong exposure can both be reported.
            if (brightness <= 0.08) reasons.add("光线太暗，请移到明亮处")
            if (exposure >= 0.6) reasons.add("光线过强，请避免直射光")
        }
        
        if (!isNotOccluded()) {
            // Either eye over the limit gives one shared eye message.
            if (leftEyeOcclude > 0.1 || rightEyeOcclude > 0.1) {
                reasons.add("眼部有遮挡，请移除遮挡物")
            }
            if (mouthOcclude > 0.1) {
                reasons.add("嘴部有遮挡，请移除遮挡物")
            }
        }
        
        return reasons
    }
}
