package com.bytedance.pandabeautify.network

import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Process-wide HTTP client for the analysis server. Calls block, so callers run them off the main
 * thread, and every failure is thrown for them to catch.
 */
class HttpClient private constructor() {

    companion object {
        @Volatile
        private var instance: HttpClient? = null

        fun getInstance(): HttpClient {
            return instance ?: synchronized(this) {
                instance ?: HttpClient().also { instance = it }
            }
        }
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /**
     * POSTs the fields as multipart form parts, plus the photo as the part "image" when given, and
     * parses the JSON answer into [responseClass].
     */
    fun <T> postWithJsonAndImage(
        url: String,
        jsonData: Map<String, Any?>,
        imageBytes: ByteArray? = null,
        fileName: String = "image.jpg",
        responseClass: Class<T>
    ): T {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            jsonData.forEach { (key, value) -> if (value != null) addFormDataPart(key, value.toString()) }
            if (imageBytes != null) {
                addFormDataPart("image", fileName, imageBytes.toRequestBody("image/jpeg".toMediaType()))
            }
        }.build()
        client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}: ${response.message}")
            val text = response.body?.string() ?: throw IOException("响应体为空")
            return gson.fromJson(text, responseClass) ?: throw IOException("响应体为空")
        }
    }
}
