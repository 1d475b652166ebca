/*
 * Gson model of the face quality reply, holding its per-frame results.
 */
package com.bytedance.pandabeautify.network

import com.google.gson.annotations.SerializedName

data class FaceQualityResponse(
    @SerializedName("frame_info_list") val frameInfoList: List<FrameInfo>
)
