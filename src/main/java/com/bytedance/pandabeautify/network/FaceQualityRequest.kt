/*
 * Gson request body: a request name, the list of requested types, and the Base caller block.
 */
package com.bytedance.pandabeautify.network

import com.google.gson.annotations.SerializedName

data class FaceQualityRequest(
    @SerializedName("req_name") val reqName: String,
    @SerializedName("req_type_list") val reqTypeList: List<String>,
    @SerializedName("Base") val base: BaseRequest,
)
