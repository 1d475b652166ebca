/*
 * Holds a speech recognition reply that Gson reads from JSON into nested result, utterance and
 * word records. SerializedName maps the snake_case keys onto camelCase fields.
 */
package com.bytedance.asr

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor. Keys missing from
 * the JSON therefore keep these defaults.
 */
data class AsrResponse(
    val reqid: String = "unknown",
    val code: Int = 0,
    val message: String = "",
    val sequence: Int = 0,
    val result: Array<Result>? = null,
    val addition: Addition? = null
) {

    data class Addition(
        val duration: String?
    )

    /**
     * Callers reach a Result only through the nullable result array, so a reply without one gives
     * null.
     */
    data class Result(
        val text: String?,
        val confidence: Int,
        val language: String?,
        val utterances: Array<Utterances>?,
        @SerializedName("global_confidence")
        val globalConfidence: Float
    )

    data class Utterances(
        val text: String?,
        @SerializedName("start_time")
        val startTime: Int,
        @SerializedName("end_time")
        val endTime: Int,
        val definite: Boolean,
        val language: String?,
        val words: Array<Words>?
    )

    data class Words(
        val text: String?,
        @SerializedName("start_time")
        val startTime: Int,
        @SerializedName("end_time")
        val endTime: Int,
        @SerializedName("blank_duration")
        val blankDuration: Int
    )
}
