/*
 * Bridges an OkHttp callback to a suspended coroutine by resuming the given continuation from each
 * outcome. A transport error, a non-2xx status, an absent body and a parse failure all resume with
 * an IOException. A good body is decoded with the shared FaceQualityApi's gson and mapped by its
 * parseFaceDetectionResult, so the result may be null.
 */
package com.bytedance.pandabeautify.network

import com.bytedance.pandabeautify.data.FaceDetectionResult
import java.io.IOException
import kotlin.coroutines.Continuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 人脸检测回调
 */
class DetectFaceCallback internal constructor(
    private val continuation: Continuation<FaceDetectionResult?>,
    private val api: FaceQualityApi
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWith(Result.failure(e))
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including both early returns.
        response.use {
            if (!response.isSuccessful) {
                continuation.resumeWith(Result.failure(IOException("人脸检测请求失败: ${response.code}")))
                return
            }

            val body = response.body?.string()
            if (body == null) {
                continuation.resumeWith(Result.failure(IOException("响应体为空")))
                return
            }

            try {
                // Gson errors, the !! on a null decode and exceptions from
                // parseFaceDetectionResult all reach the catch below.
                val faceQualityResponse = api.gson.fromJson(body, FaceQualityResponse::class.java)!!
                val result = api.parseFaceDetectionResult(faceQualityResponse)
                continuation.resumeWith(Result.success(result))
            } catch (e: Exception) {
                // The original exception type is lost; only its message is kept in the new
                // IOException.
                continuation.resumeWith(Result.failure(IOException("解析响应数据失败: ${e.message}")))
            }
        }
    }
}
