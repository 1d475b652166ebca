package com.bytedance.pandabeautify.network

import com.google.gson.annotations.SerializedName

// 基础参数
data class BaseRequest(
    @SerializedName("Caller") val caller: String
)
