/*
 * Gson model of a service reply: status code, message, optional metadata, file data and mode.
 */
package com.bytedance.pandabeautify.network

import com.google.gson.annotations.SerializedName

data class ApiResponse(
    val code: Int,
    val message: String,
    @SerializedName("metadata") val metaData: MetaData?,
    @SerializedName("file") val data: ApiResponseData?,
    @SerializedName("mode") val mode: String? = null
)
