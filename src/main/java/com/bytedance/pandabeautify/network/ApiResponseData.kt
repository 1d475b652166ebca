/*
 * Gson model for the reply's file entry: its name and download URL.
 */
package com.bytedance.pandabeautify.network

import com.google.gson.annotations.SerializedName

data class ApiResponseData(
    @SerializedName("name") val fileName: String,
    @SerializedName("download_url") val downloadUrl: String
)
