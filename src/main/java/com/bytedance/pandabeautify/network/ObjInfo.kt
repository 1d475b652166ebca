/*
 * Gson maps one JSON object here: a bbox list of integers, a face_id string, and two attribute
 * lists that may arrive null.
 */
package com.bytedance.pandabeautify.network

import com.google.gson.annotations.SerializedName

data class ObjInfo(
    @SerializedName("bbox")
    val bbox: List<Int>,
    @SerializedName("face_id")
    val faceId: String,
    @SerializedName("val_attributes")
    val valAttributes: List<ValAttribute>?,
    @SerializedName("vec_attributes")
    val vecAttributes: List<VecAttribute>?
)
