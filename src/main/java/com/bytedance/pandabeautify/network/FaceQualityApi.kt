/*
 * Produces FaceDetectionResult values that describe a face's position, pose, occlusion and image
 * quality. detectFace is the entry point, and it returns one of three fixed mock results picked by
 * wall-clock time after a 500 ms delay. parseFaceDetectionResult maps a decoded
 * FaceQualityResponse into the same result type, using only the first frame and the first face.
 * DetectFaceCallback decodes response bodies with this class's gson and then hands them to that
 * parser.
 */
package com.bytedance.pandabeautify.network

import android.util.Log
import com.bytedance.pandabeautify.data.FaceDetectionResult
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient

/**
 * 人脸质量检测API
 * 用于分析人脸图片的质量和位置
 */
class FaceQualityApi {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Internal so DetectFaceCallback can decode bodies with this instance before calling
     * parseFaceDetectionResult.
     */
    internal val gson = Gson()

    /**
     * 检测人脸质量和位置
     * @param imageData 图片的字节数组
     * @return 检测结果，包含人脸位置、评分等信息
     */
    suspend fun detectFace(imageData: ByteArray): FaceDetectionResult? {
        // 测试模式下不发起网络请求，直接返回模拟结果
        Log.d("FaceQualityApi", "运行在测试模式，使用模拟数据")
        // Always returns the mock result, so imageData is never read and no network call is made
        // here.
        return generateMockResult()
    }

    /**
     * 解析人脸检测结果
     */
    internal fun parseFaceDetectionResult(response: FaceQualityResponse): FaceDetectionResult? {
        // No frames, or below no faces, yields null rather than an error, so callers must treat
        // null as no face found.
        if (response.frameInfoList.isEmpty()) return null

        // Only the first frame and its first face are used, and any further ones are ignored.
        val frameInfo = response.frameInfoList[0]
        if (frameInfo.objInfoList.isEmpty()) return null

        val objInfo = frameInfo.objInfoList[0]
        // A missing attribute list is handled like an empty one, which leaves every value at its
        // 0.0 default.
        val valAttributes = objInfo.valAttributes ?: emptyList()
        val vecAttributes = objInfo.vecAttributes ?: emptyList()

        // 提取各种评分
        var comprehensiveScore = 0.0
        var faceClarity = 0.0
        var brightness = 0.0
        var exposure = 0.0

        // Names are matched exactly, and unknown names are skipped. If a name repeats, the last
        // value wins, so brightness 0.4 then brightness 0.7 gives 0.7.
        for (attr in valAttributes) {
            when (attr.attrName) {
                "Comprehensive_score" -> comprehensiveScore = attr.value
                "face_clarity" -> faceClarity = attr.value
                "brightness" -> brightness = attr.value
                "exposure" -> exposure = attr.value
            }
        }

        // 提取姿态信息
        var pitch = 0.0  // 俯仰角
        var yaw = 0.0    // 偏航角
        var roll = 0.0   // 翻滚角
        var leftEyeOcclude = 0.0  // 左眼遮挡
        var rightEyeOcclude = 0.0 // 右眼遮挡
        var mouthOcclude = 0.0    // 口鼻遮挡
        var haveCap = 0.0         // 是否戴帽子

        // Each vector attribute carries a details map, and each field falls back to 0.0 when its
        // key is absent, so a missing reading cannot be told apart from a real 0.0.
        for (attr in vecAttributes) {
            when (attr.attrName) {
                "pose" -> {
                    // A pose entry sets all three angles together, so a second pose entry
                    // overwrites all three, even with defaults for keys it lacks.
                    pitch = attr.details["pitch"] ?: 0.0
                    yaw = attr.details["yaw"] ?: 0.0
                    roll = attr.details["roll"] ?: 0.0
                }
                "left_eye_occlude" -> leftEyeOcclude = attr.details["occlude"] ?: 0.0
                "right_eye_occlude" -> rightEyeOcclude = attr.details["occlude"] ?: 0.0
                "mouth_occlude" -> mouthOcclude = attr.details["occlude"] ?: 0.0
                "have_cap" -> haveCap = attr.details["yes"] ?: 0.0
            }
        }

        // Image size, bbox and faceId come straight from the chosen frame and face; only the
        // scores and pose values are gathered from the attribute lists.
        return FaceDetectionResult(
            imgWidth = frameInfo.imgWidth,
            imgHeight = frameInfo.imgHeight,
            bbox = objInfo.bbox,
            faceId = objInfo.faceId,
            comprehensiveScore = comprehensiveScore,
            faceClarity = faceClarity,
            brightness = brightness,
            exposure = exposure,
            pitch = pitch,
            yaw = yaw,
            roll = roll,
            leftEyeOcclude = leftEyeOcclude,
            rightEyeOcclude = rightEyeOcclude,
            mouthOcclude = mouthOcclude,
            haveCap = haveCap
        )
    }

    /**
     * 生成模拟的检测结果（用于测试）
     */
    private suspend fun generateMockResult(): FaceDetectionResult {
        // 延迟一段时间，模拟网络请求
        delay(500)

        // All three share a 720x1280 frame and bbox is x1, y1, x2, y2. The first face is 200 px
        // wide, centred at (360, 540). The second is centred 160 px further left at (200, 540),
        // and the third is centred like the first but only 160 px wide.
        val mockResults = listOf(
            // 好的人脸
            FaceDetectionResult(
                imgWidth = 720,
                imgHeight = 1280,
                bbox = listOf(260, 440, 460, 640), // x1, y1, x2, y2
                faceId = "mock_face_1",
                comprehensiveScore = 75.5,
                faceClarity = 4.2,
                brightness = 0.6,
                exposure = 0.1,
                pitch = 2.0,
                yaw = -1.5,
                roll = 0.8,
                leftEyeOcclude = 0.02,
                rightEyeOcclude = 0.01,
                mouthOcclude = 0.03,
                haveCap = 0.1
            ),
            // 位置偏移的人脸
            FaceDetectionResult(
                imgWidth = 720,
                imgHeight = 1280,
                bbox = listOf(100, 440, 300, 640), // 偏左
                faceId = "mock_face_2",
                comprehensiveScore = 65.0,
                faceClarity = 3.8,
                brightness = 0.5,
                exposure = 0.2,
                pitch = 5.0,
                yaw = 18.0, // 偏头角度较大
                roll = 2.0,
                leftEyeOcclude = 0.05,
                rightEyeOcclude = 0.03,
                mouthOcclude = 0.02,
                haveCap = 0.15
            ),
            // 质量不佳的人脸
            FaceDetectionResult(
                imgWidth = 720,
                imgHeight = 1280,
                bbox = listOf(280, 460, 440, 620),
                faceId = "mock_face_3",
                comprehensiveScore = 35.0, // 分数较低
                faceClarity = 2.1,
                brightness = 0.05, // 太暗
                exposure = 0.0,
                pitch = -20.0,
                yaw = 3.0,
                roll = 15.0,
                leftEyeOcclude = 0.08,
                rightEyeOcclude = 0.12,
                mouthOcclude = 0.06,
                haveCap = 0.8
            )
        )

        // 按时间循环返回一个结果，确保能看到所有状态
        val index = ((System.currentTimeMillis() / 3000) % 10).toInt() // 每3秒变化一次
        // index runs from 0 to 9 and changes every 3 s, so the cycle repeats every 30 s. Values 0
        // to 3 give the third result for 12 s, 4 and 5 the second for 6 s, and 6 to 9 the first
        // for 12 s. For example, 16,000 ms gives 16000 / 3000 = 5, which selects the offset face.
        return when {
            index < 2 -> {
                Log.d("FaceQualityApi", "模拟结果: 无人脸")
                mockResults[2] // 质量不佳
            }
            index < 4 -> {
                Log.d("FaceQualityApi", "模拟结果: 质量不佳 (分数: ${mockResults[2].comprehensiveScore})")
                mockResults[2] // 质量不佳
            }
            index < 6 -> {
                Log.d("FaceQualityApi", "模拟结果: 位置偏移 (偏航角: ${mockResults[1].yaw})")
                mockResults[1] // 位置偏移
            }
            else -> {
                Log.d("FaceQualityApi", "模拟结果: 检测良好 (分数: ${mockResults[0].comprehensiveScore})")
                mockResults[0] // 好的人脸
            }
        }
    }

    companion object {
        private const val FACE_QUALITY_URL = "https://ml.service.example/deployment/serviceList/service/detail/labcv.face_quality_hc.default_v2/deploy"

        // 使用测试模式
        private const val TEST_MODE = true
    }
}
