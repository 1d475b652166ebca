/*
 * Gson maps one JSON object pairing an attr_name with a single numeric value.
 */
package com.bytedance.pandabeautify.network

import com.google.gson.annotations.SerializedName

data class ValAttribute(
    @SerializedName("attr_name")
    val attrName: String,
    @SerializedName("value")
    val value: Double
)
