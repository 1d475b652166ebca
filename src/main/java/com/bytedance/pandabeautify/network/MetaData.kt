package com.bytedance.pandabeautify.network

import com.google.gson.annotations.SerializedName

/**
 * The "metadata" object of ApiResponse: a short summary and the advice text, which is either a
 * JSON object of title -> content or plain lines.
 */
data class MetaData(
    @SerializedName("summary") val summary: String?,
    @SerializedName("advice") val advice: String?
)
