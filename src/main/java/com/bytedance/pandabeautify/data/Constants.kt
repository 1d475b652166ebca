/*
 * Holds the data keys for carrying the beautify mode and the privacy-policy return flag.
 */
package com.bytedance.pandabeautify.data

object Constants {
    /**
     * 携带美颜模式的数据键
     */
    const val KEY_DATA_MODE = "mode"

    /**
     * 标记是否从某个模式的隐私政策返回的数据键
     */
    const val KEY_DATA_IS_FROM_MODE_PRIVACY_POLICY = "is_from_mode_privacy_policy"

}
