/*
 * Streams audio to a speech recognition service over one WebSocket using a binary framed protocol,
 * and hands decoded JSON replies back to the caller. connect builds a gzip-compressed parameter
 * frame. It attaches either a bearer token header or an HMAC-SHA256 signature computed over a
 * fixed request line plus that same frame, then opens the socket, and onOpen sends the frame. The
 * first parsed reply fires onConnected; later replies from the current socket are queued in
 * responseChannel, where each sendAudio call waits up to RECV_TIMEOUT for one, so connect must run
 * before sendAudio.
 */
package com.bytedance.asr

import android.util.Log
import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * ASR WebSocket客户端
 * 
 * 通过WebSocket连接ASR服务，支持Token和签名两种认证方式
 */
class AsrClient private constructor(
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
        private const val TAG = "AsrClient"
        /**
         * Read once when the class is initialised, so setting the panda.asr.url system property
         * after that has no effect on this client.
         */
        private val URL = System.getProperty("panda.asr.url", "wss://openspeech.bytedance.com/api/v2/asr") // setting: panda.asr.url
        /**
         * Milliseconds, passed to withTimeoutOrNull in sendAudio.
         */
        private const val RECV_TIMEOUT = 5000L // 5秒超时
    }

    /**
     * 认证类型枚举
     */
    enum class AuthType {
        TOKEN,      // Token认证
        SIGNATURE   // 签名认证
    }

    // 协议常量
    object ProtocolVersion {
        /**
         * Occupies the high nibble of the first header byte; the low nibble there is the header
         * size in 4-byte units, which both frame builders write as 1.
         */
        const val PROTOCOL_VERSION = 0b0001
    }

    /**
     * Values for the high nibble of the second header byte; the client sends the two request
     * types, and parseResponse accepts only the three server types, returning null for anything
     * else.
     */
    object MessageType {
        const val FULL_CLIENT_REQUEST = 0b0001
        const val FULL_SERVER_RESPONSE = 0b1001
        const val AUDIO_ONLY_CLIENT_REQUEST = 0b0010
        const val SERVER_ACK = 0b1011
        const val ERROR_MESSAGE_FROM_SERVER = 0b1111
    }

    /**
     * Low nibble of the second header byte. The parameter frame and ordinary audio chunks use
     * NO_SEQUENCE_NUMBER, while the last audio chunk carries NEGATIVE_SEQUENCE_SERVER_ASSIGN.
     */
    object MessageTypeFlag {
        const val NO_SEQUENCE_NUMBER = 0b0000
        const val POSITIVE_SEQUENCE_CLIENT_ASSIGN = 0b0001
        const val NEGATIVE_SEQUENCE_SERVER_ASSIGN = 0b0010
        const val NEGATIVE_SEQUENCE_CLIENT_ASSIGN = 0b0011
    }

    /**
     * High nibble of the third header byte; parseResponse decodes only JSON payloads and returns
     * null for any other value.
     */
    object MessageSerial {
        const val NO_SERIAL = 0b0000
        const val JSON = 0b0001
        const val CUSTOM_SERIAL = 0b1111
    }

    /**
     * Low nibble of the third header byte. Outgoing frames are always gzip-compressed, and
     * incoming payloads are inflated only when this nibble is GZIP, otherwise used as received.
     */
    object MessageCompress {
        const val NO_COMPRESS = 0b0000
        const val GZIP = 0b0001
        const val CUSTOM_COMPRESS = 0b1111
    }

    // 内部状态管理
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS) // WebSocket 读取超时设为0
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    /**
     * Holds the socket from the latest connect; listener callbacks compare against it with === so
     * that events from an older socket leave the flags and the response queue alone.
     */
    private var webSocket: WebSocket? = null
    /**
     * Unbounded, so trySend in onMessage never drops a reply for lack of space; replies nobody
     * waits for stay queued and are returned by later sendAudio calls in arrival order.
     */
    private val responseChannel = Channel<AsrResponse>(Channel.UNLIMITED)
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * Both flags are reset on connect, close, and the current socket's onClosed and onFailure (an
     * earlier socket's late close leaves them alone), so each new connection fires onConnected again.
     */
    private var isConnectedCallbackTriggered = false
    /**
     * Set in onOpen; together with isConnectedCallbackTriggered it makes the first parsed reply
     * after opening count as the handshake instead of an audio result.
     */
    private var isWebSocketConnected = false
    /**
     * Built once per connect and used twice, as part of the signed input in addSignatureAuth and
     * as the first frame sent in onOpen, so both carry the same request id.
     */
    private var paramsMessage: ByteArray? = null


    /**
     * 建立WebSocket连接
     */
    fun connect() {
        try {
            isConnectedCallbackTriggered = false
            isWebSocketConnected = false
            // Must come before buildWebSocketRequest, because signature auth reads paramsMessage
            // with !! and would throw on a first connect if it were still null.
            paramsMessage = constructParams()
            val request = buildWebSocketRequest()
            
            // newWebSocket returns at once and connects in the background; success shows up later
            // in onOpen and the first onMessage, and failure in onFailure, not in the catch below.
            webSocket = okHttpClient.newWebSocket(request, createWebSocketListener())
        } catch (e: Exception) {
            // Only exceptions thrown while building the frame or the request, such as a failed
            // signature, reach here; they go to the listener instead of being thrown to the
            // caller.
            Log.e(TAG, "连接失败", e)
            listener?.onError(e)
        }
    }

    /**
     * 发送音频数据并等待响应
     */
    suspend fun sendAudio(audioData: ByteArray, isLast: Boolean): AsrResponse? {
        return try {
            // Marks the final chunk through the header flag when isLast is true; every chunk is
            // compressed on its own.
            val audioPayload = constructAudioPayload(audioData, isLast)
            // If connect was never called or close cleared the socket, nothing is sent, and the
            // call still waits and returns any reply already queued, or null after the timeout.
            webSocket?.send(ByteString.of(*audioPayload))
            
            // 等待响应，超时时间5秒
            withTimeoutOrNull(RECV_TIMEOUT) {
                // Returns the oldest queued response. The reply to the parameter message is not
                // queued, so each call receives the reply to its own chunk. A timeout yields null
                // without calling onError.
                responseChannel.receive()
            }
        } catch (e: Exception) {
            // Reached when compression or sending throws; the caller receives null.
            Log.e(TAG, "发送音频数据失败", e)
            listener?.onError(e)
            null
        }
    }

    /**
     * 主动关闭ASR连接
     */
    fun close() {
        Log.i(TAG, "主动关闭ASR连接")
        // Flags are cleared here because the later onClosed for this socket no longer matches the
        // nulled field and so skips its own reset.
        isWebSocketConnected = false
        isConnectedCallbackTriggered = false
        // Starts a graceful close with status 1000; the listener's onClosed may still fire
        // afterwards.
        webSocket?.close(1000, "客户端主动关闭")
        webSocket = null
        // Only the current socket's responses are queued, so replies arriving after close are
        // dropped while a later connect still receives its own.
        coroutineScope.cancel()
    }

    /**
     * 构建WebSocket请求
     */
    private fun buildWebSocketRequest(): Request {
        val requestBuilder = Request.Builder().url(URL)
        
        // TOKEN sends the token in a Bearer header written with a semicolon after the scheme;
        // SIGNATURE needs paramsMessage already set and a non-null secretKey, which build()
        // enforces.
        when (authType) {
            AuthType.TOKEN -> {
                requestBuilder.addHeader("Authorization", "Bearer; $token")
            }
            AuthType.SIGNATURE -> {
                try {
                    addSignatureAuth(requestBuilder)
                } catch (e: Exception) {
                    // Rethrown so that connect's catch reports it through onError.
                    Log.e(TAG, "添加签名认证失败", e)
                    throw e
                }
            }
        }
        
        return requestBuilder.build()
    }

    /**
     * 添加签名认证
     */
    private fun addSignatureAuth(requestBuilder: Request.Builder) {
        // 1. 设置固定的Custom头部
        requestBuilder.addHeader("Custom", "auth_custom")
        
        // 2. 计算签名
        val signatureOriginStr = "GET /api/v2/asr HTTP/1.1\n" +
                "auth_custom\n"
        // The request line (25 bytes) and the Custom header value (12 bytes), each ending in a
        // newline, give 37 bytes; the binary parameter frame is appended, so a 300-byte frame
        // makes a 337-byte MAC input.
        val signatureOriginBytes = signatureOriginStr.toByteArray(Charsets.UTF_8)
        
        // 3. 组合签名数据：原始字符串字节 + 参数字节
        val signatureInputData = concatBytes(signatureOriginBytes, paramsMessage!!)
        
        // 4. 计算HMAC-SHA256签名
        val secretKeyBytes = secretKey!!.toByteArray(Charsets.UTF_8)
        // HMAC-SHA256 yields 32 bytes, which padded URL-safe Base64 turns into a 44-character
        // string.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secretKeyBytes, "HmacSHA256"))
        val signatureData = mac.doFinal(signatureInputData)
        
        // 5. Base64 URL安全编码
        val signatureDataBase64Str = Base64.getUrlEncoder().encodeToString(signatureData)
        
        // 6. 构造Authorization头部
        val authStr = "access_token=\"$token\"; mac=\"$signatureDataBase64Str\"; h=\"Custom\""
        // h lists Custom, the header added above whose value auth_custom also appears in the
        // signed string.
        requestBuilder.addHeader("Authorization", "HMAC256; $authStr")
    }

    /**
     * 创建WebSocket监听器
     */
    private fun createWebSocketListener(): WebSocketListener {
        return object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "WebSocket连接已打开，发送参数消息...")
                // The socket is marked open, but onConnected waits for the first reply that parses
                // successfully.
                isWebSocketConnected = true
                
                // 发送参数消息，但不立即触发onConnected回调
                paramsMessage?.let { paramsPayload ->
                    val success = webSocket.send(ByteString.of(*paramsPayload))
                    // OkHttp returns false when it refuses to queue the frame, for example once
                    // the socket has begun closing; the error is reported but the socket is left
                    // as it is.
                    if (success) {
                        Log.i(TAG, "参数消息发送成功，等待服务器确认...")
                    } else {
                        Log.e(TAG, "参数消息发送失败")
                        listener?.onError(Exception("参数消息发送失败"))
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                try {
                    // parseResponse returns null for unsupported types, non-JSON payloads and
                    // replies whose code is not 1000; those reach neither onConnected, the queue
                    // nor onResult.
                    val response = parseResponse(bytes.toByteArray())
                    response?.let {
                        // 第一次收到服务器响应时触发onConnected
                        if (isWebSocketConnected && !isConnectedCallbackTriggered) {
                            Log.i(TAG, "收到服务器响应，ASR连接建立成功")
                            isConnectedCallbackTriggered = true
                            listener?.onConnected()
                        } else if (webSocket === this@AsrClient.webSocket) {
                            // 发送到channel供sendAudio等待，按到达顺序入队；已关闭连接的迟到响应不入队
                            responseChannel.trySend(it)
                        }
                        // Every parsed reply, including the one that fired onConnected, also
                        // reaches onResult, whether or not it was queued.
                        listener?.onResult(it)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "解析响应消息失败", e)
                    // A frame too short for the fields read, or an invalid gzip or JSON body,
                    // throws inside parseResponse and ends here, leaving the socket open.
                    listener?.onError(e)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text frames are only logged; they reach neither the listener nor the queue, so a
                // sendAudio waiting on one times out.
                Log.w(TAG, "收到文本消息，应该收到二进制消息 ${text}") 
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WebSocket正在关闭: $code - $reason")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WebSocket已关闭: $code - $reason")
                if (webSocket === this@AsrClient.webSocket) {
                    isWebSocketConnected = false
                    isConnectedCallbackTriggered = false
                }
                // onClosed and onError are forwarded to the listener for any socket, old or
                // current.
                listener?.onClosed(code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket连接失败", t)
                if (webSocket === this@AsrClient.webSocket) {
                    isWebSocketConnected = false
                    isConnectedCallbackTriggered = false
                }
                listener?.onError(t)
            }
        }
    }

    /**
     * 构造参数消息
     */
    private fun constructParams(): ByteArray {
        // Worked out: version 1 shl 4 or header size 1 gives 0x11, FULL_CLIENT_REQUEST shl 4 with
        // no sequence flag gives 0x10, JSON shl 4 or GZIP gives 0x11, and the last byte is 0x00.
        val header = byteArrayOf(
            ((ProtocolVersion.PROTOCOL_VERSION shl 4) or 1).toByte(),
            ((MessageType.FULL_CLIENT_REQUEST shl 4) or MessageTypeFlag.NO_SEQUENCE_NUMBER).toByte(),
            ((MessageSerial.JSON shl 4) or MessageCompress.GZIP).toByte(),
            0x00.toByte()
        )
        
        // A fresh random reqid is generated on every connect; nbest and sequence are fixed at 1.
        val params = AsrParams(
            app = AsrParams.App(appId, cluster, token),
            user = AsrParams.User(uid),
            request = AsrParams.Request(
                reqid = UUID.randomUUID().toString(),
                workflow = workflow,
                nbest = 1,
                showUtterances = showUtterances,
                resultType = resultType,
                sequence = 1
            ),
            audio = AsrParams.Audio(
                format = format,
                codec = codec,
                rate = sampleRate,
                bits = bits,
                channels = channels
            )
        )
        
        val paramsJson = gson.toJson(params)
        // 日志中隐藏token
        val maskedParams = AsrParams(
            app = AsrParams.App(appId, cluster, "***"),
            user = params.user,
            request = params.request,
            audio = params.audio
        )
        // The logged copy replaces only the token; appId, uid and the audio settings still appear
        // in the log.
        Log.i(TAG, "参数JSON: ${gson.toJson(maskedParams)}")
        val paramsBytes = paramsJson.toByteArray(Charsets.UTF_8)
        val compressedParams = gzipCompress(paramsBytes)
        
        // ByteBuffer writes the length big-endian, so a 300-byte compressed body is preceded by 00
        // 00 01 2C.
        return concatBytes(
            header,
            ByteBuffer.allocate(4).putInt(compressedParams.size).array(),
            compressedParams
        )
    }

    /**
     * 构造音频载荷
     */
    private fun constructAudioPayload(audio: ByteArray, isLast: Boolean): ByteArray {
        // Same layout as the parameter frame; the second byte is 0x20 for ordinary chunks and 0x22
        // for the last, from AUDIO_ONLY_CLIENT_REQUEST shl 4 combined with the chosen flag.
        val header = byteArrayOf(
            ((ProtocolVersion.PROTOCOL_VERSION shl 4) or 1).toByte(),
            ((MessageType.AUDIO_ONLY_CLIENT_REQUEST shl 4) or 
             if (!isLast) MessageTypeFlag.NO_SEQUENCE_NUMBER 
             else MessageTypeFlag.NEGATIVE_SEQUENCE_SERVER_ASSIGN).toByte(),
            ((MessageSerial.JSON shl 4) or MessageCompress.GZIP).toByte(),
            0x00.toByte()
        )
        
        // Even a zero-length chunk yields a non-empty gzip body, because the gzip header and
        // trailer are always written.
        val compressedAudio = gzipCompress(audio)
        return concatBytes(
            header,
            ByteBuffer.allocate(4).putInt(compressedAudio.size).array(),
            compressedAudio
        )
    }

    /**
     * 解析服务器响应
     */
    private fun parseResponse(msgBytes: ByteArray): AsrResponse? {
        var index = 0
        
        // 解析头部
        val headerSize = msgBytes[index++].toInt() and 0x0f
        // headerSize from the low nibble of byte 0 counts 4-byte words, so the usual first byte
        // 0x11 puts the type-specific fields at offset 4 and skips any extension bytes.
        val messageType = (msgBytes[index].toInt() and 0xF0) shr 4
        val messageTypeFlag = msgBytes[index].toInt() and 0x0F
        index++
        
        val serializationMethod = (msgBytes[index].toInt() and 0xF0) shr 4
        val messageCompression = msgBytes[index].toInt() and 0x0F
        
        // 跳过头部扩展
        index = headerSize * 4
        
        Log.d(TAG, "解析服务器消息 - messageType: $messageType, messageTypeFlag: $messageTypeFlag")
        
        when (messageType) {
            MessageType.FULL_SERVER_RESPONSE -> {
                Log.d(TAG, "收到完整服务器响应")
                // The 4-byte sequence is read only to advance the index; every byte after it is
                // taken as the payload.
                val sequence = ByteBuffer.wrap(msgBytes, index, 4).int
                index += 4
            }
            MessageType.SERVER_ACK -> {
                Log.d(TAG, "收到服务器确认消息")
                val seq = ByteBuffer.wrap(msgBytes, index, 4).int
                index += 4
                // More than 8 bytes means more than a 4-byte header plus the sequence, and the
                // next 4 bytes are then read as a payload size and skipped.
                if (msgBytes.size > 8) {
                    val payloadSize = ByteBuffer.wrap(msgBytes, index, 4).int
                    index += 4
                }
            }
            MessageType.ERROR_MESSAGE_FROM_SERVER -> {
                Log.w(TAG, "收到服务器错误消息")
                // The error code and payload size are read only to advance the index; the payload
                // is then parsed like any other, so the JSON code alone decides what the listener
                // sees.
                val errorCode = ByteBuffer.wrap(msgBytes, index, 4).int
                index += 4
                val payloadSize = ByteBuffer.wrap(msgBytes, index, 4).int
                index += 4
            }
            else -> {
                Log.e(TAG, "不支持的消息类型: $messageType")
                return null
            }
        }
        
        // 解析载荷
        val payload = msgBytes.copyOfRange(index, msgBytes.size)
        val decompressedPayload = if (messageCompression == MessageCompress.GZIP) {
            gzipDecompress(payload)
        } else {
            payload
        }
        
        return when (serializationMethod) {
            MessageSerial.JSON -> {
                val response = gson.fromJson(
                    String(decompressedPayload, Charsets.UTF_8),
                    AsrResponse::class.java
                )
                
                // 检查服务器响应是否成功
                if (response.code != 1000) {
                    // A reply with any code other than 1000 is logged in full, reported through
                    // onError and dropped, so it is neither queued nor passed to onResult.
                    Log.e(TAG, "ASR响应错误: ${String(decompressedPayload, Charsets.UTF_8)}")
                    listener?.onError(Exception("ASR响应错误: ${response.code}"))
                    return null
                }
                
                // 检查是否是最后一个包
                if (response.sequence < 0) {
                    // A negative sequence only logs; the reply is still returned and handled like
                    // any other.
                    Log.d(TAG, "收到最后一个响应")
                }
                
                Log.i(TAG, "ASR响应成功: 消息类型=$messageType, 响应码=${response.code}")
                response
            }
            else -> null
        }
    }

    /**
     * 构建器类
     */
    class Builder {
        /**
         * appId, token and cluster start empty and build() rejects them unless set; the other
         * fields default to 16 kHz, mono, 16-bit wav audio with the raw codec and token auth.
         */
        private var appId: String = ""
        private var token: String = ""
        /**
         * Checked only when authType is SIGNATURE; with TOKEN it is kept but not read.
         */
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

        fun build(): AsrClient {
            // require throws IllegalArgumentException with the given message, so a missing field
            // fails here instead of during connect.
            require(appId.isNotEmpty()) { "AppId不能为空" }
            require(token.isNotEmpty()) { "Token不能为空" }
            require(cluster.isNotEmpty()) { "Cluster不能为空" }
            
            if (authType == AuthType.SIGNATURE) {
                require(!secretKey.isNullOrEmpty()) { "使用签名认证时，SecretKey不能为空" }
            }
            
            return AsrClient(
                appId = appId,
                token = token,
                secretKey = secretKey,
                cluster = cluster,
                workflow = workflow,
                uid = uid,
                showUtterances = showUtterances,
                resultType = resultType,
                format = format,
                codec = codec,
                sampleRate = sampleRate,
                channels = channels,
                bits = bits,
                authType = authType,
                listener = listener
            )
        }
    }

    // 工具方法
    private fun gzipCompress(content: ByteArray): ByteArray {
        // The buffer is sized to the input length as a first guess and grows if the compressed
        // output turns out larger.
        val bos = ByteArrayOutputStream(content.size)
        val gos = GZIPOutputStream(bos)
        gos.write(content)
        // close finishes deflating and writes the gzip trailer, so the bytes must be taken only
        // after it; reading earlier would give an incomplete stream.
        gos.close()
        val compressed = bos.toByteArray()
        bos.close()
        return compressed
    }

    private fun gzipDecompress(content: ByteArray): ByteArray {
        val bis = ByteArrayInputStream(content)
        val gzipInputStream = GZIPInputStream(bis)
        val bos = ByteArrayOutputStream()
        
        val buffer = ByteArray(1024)
        var len: Int
        // Copies in 1 KB steps until read reports the end of the stream; a corrupt or truncated
        // body throws an IOException, which onMessage catches.
        while (gzipInputStream.read(buffer, 0, buffer.size).also { len = it } > 0) {
            bos.write(buffer, 0, len)
        }
        
        val decompressed = bos.toByteArray()
        
        bis.close()
        gzipInputStream.close()
        bos.close()
        
        return decompressed
    }

    private fun concatBytes(vararg arrays: ByteArray): ByteArray {
        // Sizes the result from the summed lengths and copies each array after the previous one,
        // so 4 + 4 + 200 bytes gives 208, with the body starting at offset 8.
        val result = ByteArray(arrays.sumOf { it.size })
        var offset = 0
        arrays.forEach { array ->
            System.arraycopy(array, 0, result, offset, array.size)
            offset += array.size
        }
        return result
    }
}
