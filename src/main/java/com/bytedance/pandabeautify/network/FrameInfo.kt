package com.bytedance.pandabeautify.network

import com.google.gson.annotations.SerializedName

/**
 * One analysed frame: its image size and the faces found in it.
 */
data class FrameInfo(
    @SerializedName("img_width")
    val imgWidth: Int,
    @SerializedName("img_height")
    val imgHeight: Int,
    @SerializedName("obj_info_list")
    val objInfoList: List<ObjInfo>
)
