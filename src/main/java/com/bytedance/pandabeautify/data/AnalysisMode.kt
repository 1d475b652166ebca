package com.bytedance.pandabeautify.data

enum class AnalysisMode(val value: String) {
    SKIN("skin_analysis"),
    LIGHT_BEAUTIFY("light_beautify_analysis"),
    HEAVY_BEAUTIFY("heavy_beautify_analysis")
    ;


    companion object {
        /**
         * Unknown or unmatched values fall back to SKIN rather than failing, so callers always get
         * a mode.
         */
        fun fromValue(value: String): AnalysisMode {
            for (mode in AnalysisMode.values()) {
                if (mode.value == value) {
                    return mode
                }
            }
            return SKIN
        }
    }
}
