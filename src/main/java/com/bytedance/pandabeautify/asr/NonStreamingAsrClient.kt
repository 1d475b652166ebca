/*
 * Runs one-shot speech recognition over a WebSocket. connectSync opens the socket, sends a
 * gzip-compressed JSON parameter frame and waits for the server's reply. sendCompleteAudio then
 * sends the whole recording as one gzip-compressed frame and waits up to 30 s for a result. Every
 * outgoing frame is a 4-byte binary header, a 4-byte big-endian payload length and the compressed
 * payload; parseResponse reverses this for incoming frames and keeps only JSON responses whose
 * code is 1000. The OkHttp listener thread and the waiting coroutines share isConnected,
 * responseReceived, lastResponse and the latches, so connectSync must return true before
 * sendCompleteAudio can send anything.
 */
package com.bytedance.pandabeautify.asr

import android.util.Log
import com.bytedance.asr.AsrClientListener
import com.bytedance.asr.AsrParams
import com.bytedance.asr.AsrResponse
import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Instances come only from Builder, and the settings are fixed for the instance's life. The same
 * instance can connect again because connectSync resets its shared state and rebuilds the
 * parameter frame.
 */
class NonStreamingAsrClient private constructor(
    private val appId: String,
    private val token: String,
    private val secretKey: String?,
    private val cluster: String,
    private val workflow: String,
    private val uid: String,
    private val showUtterances: Boolean,
    private val resultType: String,
    private val format: String,
    private val codec: String,
    private val sampleRate: Int,
    private val channels: Int,
    private val bits: Int,
    private val authType: AuthType,
    private val listener: AsrClientListener?
) {

    companion object {
        private const val TAG = "NonStreamingAsrClient"
        /**
         * The endpoint can be overridden by the panda.asr.url system property, which is read once
         * when the companion is initialized, so later changes to the property have no effect.
         */
        private val URL = System.getProperty("panda.asr.url", "wss://openspeech.bytedance.com/api/v2/asr") // setting: panda.asr.url
        /**
         * Used as OkHttp's connect timeout and also as the wait on each of connectSync's two
         * latches, in milliseconds.
         */
        private const val CONNECT_TIMEOUT = 10000L
        /**
         * Longest wait in sendCompleteAudio for the first parsed reply to the audio frame, in
         * milliseconds.
         */
        private const val COMPLETE_AUDIO_TIMEOUT = 30000L
    }

    /**
     * The constants in these objects are 4-bit fields; each outgoing header byte packs two of
     * them, high nibble first.
     */
    object ProtocolVersion {
        const val PROTOCOL_VERSION = 0b0001
    }

    /**
     * Upper nibble of header byte 1; parseResponse handles only the three server types and drops
     * any other type.
     */
    object MessageType {
        const val FULL_CLIENT_REQUEST = 0b0001
        const val AUDIO_ONLY_CLIENT_REQUEST = 0b0010
        const val FULL_SERVER_RESPONSE = 0b1001
        const val SERVER_ACK = 0b1011
        const val ERROR_MESSAGE_FROM_SERVER = 0b1111
    }

    /**
     * Lower nibble of header byte 1; the parameter frame uses NO_SEQUENCE_NUMBER and the audio
     * frame uses NEGATIVE_SEQUENCE_SERVER_ASSIGN.
     */
    object MessageTypeFlag {
        const val NO_SEQUENCE_NUMBER = 0b0000
        const val POSITIVE_SEQUENCE_CLIENT_ASSIGN = 0b0001
        const val NEGATIVE_SEQUENCE_SERVER_ASSIGN = 0b0010
        const val NEGATIVE_SEQUENCE_CLIENT_ASSIGN = 0b0011
    }

    /**
     * Upper nibble of header byte 2; only JSON payloads are turned into an AsrResponse.
     */
    object MessageSerial {
        const val NO_SERIAL = 0b0000
        const val JSON = 0b0001
        const val CUSTOM_SERIAL = 0b1111
    }

    /**
     * Lower nibble of header byte 2; GZIP makes parseResponse decompress the payload before
     * reading the JSON.
     */
    object MessageCompress {
        const val NO_COMPRESS = 0b0000
        const val GZIP = 0b0001
        const val CUSTOM_COMPRESS = 0b1111
    }

    enum class AuthType {
        TOKEN,        // 使用token认证
        SIGNATURE     // 使用签名认证
    }

    /**
     * A read timeout of 0 disables it, so an idle socket is not dropped during long recognitions;
     * waits are bounded by the latches instead.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private var webSocket: WebSocket? = null
    /**
     * Set by onOpen and cleared by onFailure, onClosed and close(); sendCompleteAudio refuses to
     * send while it is false.
     */
    private var isConnected = false
    /**
     * Built at the start of connectSync, before the request, so SIGNATURE auth can sign these
     * exact bytes, which are then sent as the first frame.
     */
    private var paramsMessage: ByteArray? = null
    
    // 用于等待响应的同步工具
    private var responseReceived = false
    /**
     * Overwritten by every successfully parsed response, so it holds the latest one rather than
     * the first.
     */
    private var lastResponse: AsrResponse? = null
    /**
     * Replaced on each sendCompleteAudio call; onMessage counts it down on any parsed response.
     */
    private var responseLatch: CountDownLatch? = null

    /**
     * 构造器
     */
    class Builder {
        private var appId: String = ""
        private var token: String = ""
        private var secretKey: String? = null
        private var cluster: String = ""
        private var workflow: String = "audio_in,resample,partition,vad,fe,decode,itn,nlu_punctuate"
        private var uid: String = "user_id"
        private var showUtterances: Boolean = true
        private var resultType: String = "full"
        private var format: String = "wav"
        private var codec: String = "raw"
        private var sampleRate: Int = 16000
        private var channels: Int = 1
        private var bits: Int = 16
        /**
         * With TOKEN, secretKey is never read.
         */
        private var authType: AuthType = AuthType.TOKEN
        private var listener: AsrClientListener? = null

        fun appId(appId: String) = apply { this.appId = appId }
        fun token(token: String) = apply { this.token = token }
        fun secretKey(secretKey: String) = apply { this.secretKey = secretKey }
        fun cluster(cluster: String) = apply { this.cluster = cluster }
        fun workflow(workflow: String) = apply { this.workflow = workflow }
        fun uid(uid: String) = apply { this.uid = uid }
        fun showUtterances(showUtterances: Boolean) = apply { this.showUtterances = showUtterances }
        fun resultType(resultType: String) = apply { this.resultType = resultType }
        fun format(format: String) = apply { this.format = format }
        fun codec(codec: String) = apply { this.codec = codec }
        fun sampleRate(sampleRate: Int) = apply { this.sampleRate = sampleRate }
        fun channels(channels: Int) = apply { this.channels = channels }
        fun bits(bits: Int) = apply { this.bits = bits }
        fun authType(authType: AuthType) = apply { this.authType = authType }
        fun listener(listener: AsrClientListener) = apply { this.listener = listener }

        /**
         * No field is validated; empty appId, token or cluster values are passed to the server
         * unchanged.
         */
        fun build(): NonStreamingAsrClient {
            return NonStreamingAsrClient(
                appId, token, secretKey, cluster, workflow, uid,
                showUtterances, resultType, format, codec, sampleRate,
                channels, bits, authType, listener
            )
        }
    }

    /**
     * 同步连接ASR服务，成功后返回true，失败返回false
     */
    suspend fun connectSync(): Boolean = withContext(Dispatchers.IO) {
        // Any exception, including one rethrown while building the auth header, is reported to the
        // listener and turned into false.
        try {
            Log.i(TAG, "开始同步连接ASR服务")
            
            // 重置状态
            isConnected = false
            // Clearing these makes the check after the parameter frame depend only on replies that
            // arrive during this call.
            responseReceived = false
            lastResponse = null
            
            // 构造参数消息
            paramsMessage = constructParams()
            
            // 创建WebSocket请求
            val request = buildWebSocketRequest()
            
            // 用于等待连接成功的同步工具
            var connectLatch = CountDownLatch(1)
            // Written on OkHttp's listener thread and read here after the latch wait. onFailure
            // sets it to false, so a failure releases the latch without passing the check below.
            var connectSuccess = false
            
            // 创建WebSocket连接
            webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Log.i(TAG, "WebSocket连接已打开")
                    isConnected = true
                    connectSuccess = true
                    connectLatch.countDown()
                    listener?.onConnected()
                }

                // connectLatch is a captured var, so after connectSync swaps in a new latch this
                // callback counts down the new one; extra count-downs on a released latch do
                // nothing.
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    try {
                        val response = parseResponse(bytes.toByteArray())
                        // parseResponse returns null for short, unknown or non-success frames;
                        // those are ignored and release no waiter.
                        response?.let {
                            Log.i(TAG, "收到ASR响应: sequence=${it.sequence}, code=${it.code}")
                            lastResponse = it
                            responseReceived = true
                            
                            // 通知等待响应的线程
                            connectLatch.countDown()
                            // This is still null during connection, so at that stage only
                            // connectLatch is released.
                            responseLatch?.countDown()
                            
                            listener?.onResult(it)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析响应失败", e)
                        listener?.onError(e)
                    }
                }

                // Releases the latch early so connectSync does not wait out the full timeout;
                // connectSuccess being false makes it return false.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.e(TAG, "WebSocket连接失败", t)
                    isConnected = false
                    connectSuccess = false
                    connectLatch.countDown()
                    listener?.onError(t)
                }

                // No latch is touched here, so a close while a caller is waiting leaves that
                // caller to time out.
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Log.i(TAG, "WebSocket连接已关闭: code=$code, reason=$reason")
                    isConnected = false
                    listener?.onClosed(code, reason)
                }
            })
            
            // 等待连接成功
            val connectResult = connectLatch.await(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
            
            // Covers both a timeout, where await returned false, and an early failure, where
            // onFailure released the latch.
            if (!connectResult || !connectSuccess) {
                Log.e(TAG, "ASR连接失败或超时")
                // Status 1000 is the WebSocket standard's normal-closure code.
                webSocket?.close(1000, "连接超时")
                return@withContext false
            }
            
            Log.i(TAG, "ASR连接成功，发送参数消息")
            
            // 等待服务器对参数消息的响应（先建好latch，再发送，快速的回复也能释放它）
            connectLatch = CountDownLatch(1)

            // 发送初始参数消息
            webSocket?.send(ByteString.of(*paramsMessage!!))
            
            // Needs a successfully parsed reply within CONNECT_TIMEOUT. An error frame or a code
            // other than 1000 leaves the latch unreleased, so the wait times out, the socket is
            // closed and false is returned.
            if (!connectLatch.await(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS) || !responseReceived) {
                Log.e(TAG, "ASR参数未被服务器确认")
                close()
                return@withContext false
            }
            
            Log.i(TAG, "参数消息发送完成")
            return@withContext true
            
        } catch (e: Exception) {
            Log.e(TAG, "连接ASR服务异常", e)
            listener?.onError(e)
            return@withContext false
        }
    }
    
    /**
     * 发送完整音频数据并等待识别结果
     * @param audioData 完整的音频数据
     * @return 识别结果，失败时返回null
     */
    suspend fun sendCompleteAudio(audioData: ByteArray): AsrResponse? = withContext(Dispatchers.IO) {
        // Returns null without throwing when not connected, when the data is empty, on timeout, or
        // on any exception, which is also sent to the listener.
        try {
            if (!isConnected) {
                Log.e(TAG, "ASR未连接，无法发送音频数据")
                return@withContext null
            }
            
            if (audioData.isEmpty()) {
                Log.w(TAG, "音频数据为空，跳过发送")
                return@withContext null
            }
            
            Log.i(TAG, "开始发送完整音频数据，大小: ${audioData.size} 字节")
            
            // 重置响应状态
            responseReceived = false
            // State is reset and the latch created before the frame is sent, so even a very fast
            // reply finds a latch to release.
            lastResponse = null
            responseLatch = CountDownLatch(1)
            
            // 构造完整音频消息
            val completeAudioMessage = constructCompleteAudioPayload(audioData)
            
            // 发送完整音频数据
            webSocket?.send(ByteString.of(*completeAudioMessage))
            
            // 等待ASR响应
            val responseReceived = responseLatch?.await(COMPLETE_AUDIO_TIMEOUT, TimeUnit.MILLISECONDS) ?: false
            
            // Pauses one second after the first reply. Any response parsed during that time
            // replaces lastResponse, so the caller gets the latest one received.
            delay(1000)

            // The local responseReceived holds the latch result and shadows the field, so the
            // field is reached through the qualified this.
            if (responseReceived && this@NonStreamingAsrClient.responseReceived) {
                // Used only for the log line.
                val first = lastResponse?.result?.get(0)
                Log.i(TAG, "收到完整音频识别结果 ${first}")
                return@withContext lastResponse
            } else {
                Log.e(TAG, "等待ASR响应超时")
                return@withContext null
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "发送完整音频数据失败", e)
            listener?.onError(e)
            return@withContext null
        }

    }

    /**
     * 关闭连接
     */
    fun close() {
        // The null-checked webSocket lets this run again after the socket is gone;
        // sendCompleteAudio then returns null until connectSync succeeds again.
        Log.i(TAG, "关闭ASR连接")
        isConnected = false
        webSocket?.close(1000, "客户端主动关闭")
        webSocket = null
    }

    /**
     * 构造WebSocket请求
     */
    private fun buildWebSocketRequest(): Request {
        val builder = Request.Builder()
            .url(URL)
        // Auth headers must be added before build(), because the built Request cannot be changed.
        setAuthHeader(builder)
        return builder.build()
    }

    /**
     * 设置认证头
     */
    private fun setAuthHeader(requestBuilder: Request.Builder) {
        try {
            when (authType) {
                AuthType.TOKEN -> {
                    // The header value is the literal text "Bearer;", a space, then the token.
                    requestBuilder.addHeader("Authorization", "Bearer; $token")
                }
                AuthType.SIGNATURE -> {
                    requestBuilder.addHeader("Custom", "auth_custom")
                    // Built only to read the encoded path of URL for the signed text.
                    val tmpRequest = Request.Builder().url(URL).build()
                    // The signed text is "GET <path> HTTP/1.1", a newline, auth_custom, a newline
                    // and then the raw parameter frame. If paramsMessage is still null, the frame
                    // part is empty.
                    val postData = concatBytes(
                        "GET ${tmpRequest.url.encodedPath} HTTP/1.1\nauth_custom\n".toByteArray(StandardCharsets.UTF_8),
                        paramsMessage ?: ByteArray(0)
                    )
                    val digest = Mac.getInstance("HmacSHA256")
                    // HMAC-SHA256 over the text above, keyed with the UTF-8 bytes of secretKey.
                    digest.init(SecretKeySpec((secretKey ?: "").toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
                    val signatureBytes = digest.doFinal(postData)
                    // URL-safe Base64 with padding, so '+' and '/' become '-' and '_'.
                    val signature = Base64.getUrlEncoder().encodeToString(signatureBytes)
                    requestBuilder.addHeader("Authorization", """HMAC256; access_token="$token"; mac="$signature"; h="Custom"""")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "设置认证头失败", e)
            // Rethrown so that connectSync's catch reports it and returns false.
            throw e
        }
    }

    /**
     * 构造参数消息
     */
    private fun constructParams(): ByteArray {
        // Byte 0 is 0x11: version 1 and a header size of 1×4 = 4 bytes. Byte 1 is 0x10 and byte 2
        // is 0x11, meaning JSON with gzip.
        val header = byteArrayOf(
            (ProtocolVersion.PROTOCOL_VERSION shl 4 or 1).toByte(), // 头部长度（以4字节为单位）
            (MessageType.FULL_CLIENT_REQUEST shl 4 or MessageTypeFlag.NO_SEQUENCE_NUMBER).toByte(),
            (MessageSerial.JSON shl 4 or MessageCompress.GZIP).toByte(),
            0x00 // reserved
        )

        // A fresh id on each call gives every connection a different parameter frame and, under
        // SIGNATURE, a different signature.
        val reqid = UUID.randomUUID().toString()

        val params = AsrParams(
            app = AsrParams.App(appId, cluster, token),
            user = AsrParams.User(uid),
            request = AsrParams.Request(reqid, workflow, 1, showUtterances, resultType, 1),
            audio = AsrParams.Audio(format, codec, sampleRate, bits, channels)
        )

        val paramJson = gson.toJson(params)
        val paramBytes = paramJson.toByteArray(StandardCharsets.UTF_8)
        val compressed = gzipCompress(paramBytes)
        
        // ByteBuffer is big-endian by default, so a compressed size of 300 becomes 00 00 01 2C.
        val size = ByteBuffer.allocate(4).putInt(compressed.size).array()
        // The frame is 4 header bytes, then 4 length bytes, then the gzip data.
        return concatBytes(header, size, compressed)
    }

    /**
     * 构造完整音频负载
     */
    private fun constructCompleteAudioPayload(audioData: ByteArray): ByteArray {
        // Same layout as the parameter frame, but byte 1 is 0x22 (audio-only, flag 2); byte 2 is
        // the same 0x11.
        val header = byteArrayOf(
            (ProtocolVersion.PROTOCOL_VERSION shl 4 or 1).toByte(), // 头部长度（以4字节为单位）
            (MessageType.AUDIO_ONLY_CLIENT_REQUEST shl 4 or MessageTypeFlag.NEGATIVE_SEQUENCE_SERVER_ASSIGN).toByte(),
            (MessageSerial.JSON shl 4 or MessageCompress.GZIP).toByte(),
            0x00 // reserved
        )
        
        // The whole recording is compressed and sent as one frame with no chunking, so memory use
        // grows with the audio size.
        val compressed = gzipCompress(audioData)
        val size = ByteBuffer.allocate(4).putInt(compressed.size).array()
        return concatBytes(header, size, compressed)
    }

    /**
     * 解析响应
     */
    private fun parseResponse(msgBytes: ByteArray): AsrResponse? {
        // Frames shorter than the fixed header are dropped.
        if (msgBytes.size < 4) {
            Log.e(TAG, "响应消息太短")
            return null
        }

        // The low nibble of byte 0 counts 4-byte words, so 0x11 gives 4 bytes. From here on the
        // payload is a List<Byte>.
        val headerSize = 4 * (msgBytes[0].toInt() and 0x0f)
        // The and 0xff removes sign extension before the shift; for example, byte 0x90 gives 9,
        // which is FULL_SERVER_RESPONSE.
        val messageType = (msgBytes[1].toInt() and 0xff) shr 4
        val messageSerial = (msgBytes[2].toInt() and 0xff) shr 4
        val messageCompress = (msgBytes[2].toInt() and 0xff) and 0x0f

        var payload = msgBytes.drop(headerSize)
        var payloadSize = 0

        when (messageType) {
            // After the header comes a 4-byte big-endian payload size, then the payload.
            MessageType.FULL_SERVER_RESPONSE -> {
                if (payload.size < 4) return null
                payloadSize = ByteBuffer.wrap(payload.take(4).toByteArray()).int
                payload = payload.drop(4)
            }
            // A 4-byte sequence comes first, then an optional size and payload. With 4 or fewer
            // bytes left, payloadSize stays 0 and the payload is taken as empty.
            MessageType.SERVER_ACK -> {
                if (payload.size < 4) return null
                val seq = ByteBuffer.wrap(payload.take(4).toByteArray()).int
                payload = payload.drop(4)
                if (payload.size > 4) {
                    payloadSize = ByteBuffer.wrap(payload.take(4).toByteArray()).int
                    payload = payload.drop(4)
                }
            }
            // The layout is a 4-byte error code, a 4-byte size, then the payload. The code is only
            // logged; the payload is still parsed, so a JSON body reaches the code check below.
            MessageType.ERROR_MESSAGE_FROM_SERVER -> {
                if (payload.size < 8) return null
                val code = ByteBuffer.wrap(payload.take(4).toByteArray()).int
                payloadSize = ByteBuffer.wrap(payload.drop(4).take(4).toByteArray()).int
                payload = payload.drop(8)
                Log.e(TAG, "服务器返回错误: $code")
            }
            else -> {
                Log.e(TAG, "不支持的消息类型: $messageType")
                return null
            }
        }

        // A declared size larger than what arrived rejects the frame; any trailing bytes beyond
        // payloadSize are ignored.
        if (payload.size < payloadSize) {
            Log.e(TAG, "消息负载长度不足")
            return null
        }

        var payloadMsg = payload.take(payloadSize).toByteArray()

        // Only GZIP is decompressed; other compression values are read as they are.
        if (messageCompress == MessageCompress.GZIP) {
            payloadMsg = gzipDecompress(payloadMsg)
        }

        if (messageSerial == MessageSerial.JSON) {
            val response = gson.fromJson(String(payloadMsg, Charsets.UTF_8), AsrResponse::class.java)
            // Only code 1000 yields a response. Any other code logs the full body and returns
            // null, so no waiter is released.
            if (response.code != 1000) {
                Log.e(TAG, "ASR响应错误: ${String(payloadMsg, Charsets.UTF_8)}")
                return null
            }
            Log.i(TAG, "ASR响应成功: sequence=${response.sequence}")
            return response
        }

        // Payloads that are not JSON yield null.
        return null
    }

    /**
     * GZIP压缩
     */
    private fun gzipCompress(content: ByteArray): ByteArray {
        // Closing the gzip stream before toByteArray writes the gzip trailer; reading any earlier
        // would give truncated data.
        val byteArrayOutputStream = ByteArrayOutputStream(content.size)
        val gzipOutputStream = GZIPOutputStream(byteArrayOutputStream)
        gzipOutputStream.write(content)
        gzipOutputStream.close()
        val gzipContent = byteArrayOutputStream.toByteArray()
        byteArrayOutputStream.close()
        return gzipContent
    }

    /**
     * GZIP解压缩
     */
    private fun gzipDecompress(content: ByteArray): ByteArray {
        val byteArrayInputStream = ByteArrayInputStream(content)
        val gzipInputStream = GZIPInputStream(byteArrayInputStream)
        val result = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var length: Int
        // read returns -1 at the end of the stream, which ends the loop; chunks of up to 1024
        // bytes are appended.
        while (gzipInputStream.read(buffer, 0, 1024).also { length = it } > 0) {
            result.write(buffer, 0, length)
        }
        val decompressed = result.toByteArray()
        byteArrayInputStream.close()
        gzipInputStream.close()
        result.close()
        return decompressed
    }

    /**
     * 字节数组拼接
     */
    private fun concatBytes(vararg arrays: ByteArray): ByteArray {
        // Two passes: sum the sizes to allocate once, then copy each array in argument order.
        var totalLength = 0
        for (array in arrays) {
            totalLength += array.size
        }
        val result = ByteArray(totalLength)
        var currentIndex = 0
        for (array in arrays) {
            System.arraycopy(array, 0, result, currentIndex, array.size)
            currentIndex += array.size
        }
        return result
    }

}
