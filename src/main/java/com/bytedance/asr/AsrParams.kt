/*
 * Groups the ASR request parameters into app, user, request and audio sections as nested immutable
 * data classes, shaped for JSON serialization with Gson.
 */
package com.bytedance.asr

import com.google.gson.annotations.SerializedName

/**
 * 描述 [AsrParams]: 构造 ASR 请求需要的参数
 */
data class AsrParams(
    val app: App,
    val user: User,
    val request: Request,
    val audio: Audio
) {

    data class App(
        val appid: String,
        val cluster: String,
        val token: String
    )

    data class Audio(
        val format: String,
        val codec: String,
        val rate: Int,
        val bits: Int,
        val channels: Int
    )

    /**
     * The annotations make Gson use the keys show_utterances and result_type for these two
     * properties; the remaining fields carry no such mapping.
     */
    data class Request(
        val reqid: String,
        val workflow: String,
        val nbest: Int,
        @SerializedName("show_utterances")
        val showUtterances: Boolean,
        @SerializedName("result_type")
        val resultType: String,
        val sequence: Int
    )

    data class User(
        val uid: String
    )
}
