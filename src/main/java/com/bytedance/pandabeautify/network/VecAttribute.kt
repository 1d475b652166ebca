/*
 * Gson maps one JSON object pairing an attr_name with a map of named numeric details.
 */
package com.bytedance.pandabeautify.network

import com.google.gson.annotations.SerializedName

data class VecAttribute(
    @SerializedName("attr_name")
    val attrName: String,
    @SerializedName("details")
    val details: Map<String, Double>
)
