/*
 * Ties each analysis mode to a string value and a scene number, and parses strings back into
 * modes.
 */
package com.bytedance.pandabeautify.data

enum class AnalysisMode(val value: String) {
    SKIN("skin_analysis"),
    LIGHT_BEAUTIFY("light_beautify_analysis"),
    HEAVY_BEAUTIFY("heavy_beautify_analysis")
    ;


    companion object {
        /**
         * Compares exactly against each mode's value; any unmatched string, such as "skin", falls
         * back to SKIN instead of throwing.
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

fun AnalysisMode.toScene(): Int {
    return when (this) {
        AnalysisMode.SKIN -> {
            11
        }
        AnalysisMode.LIGHT_BEAUTIFY -> {
            12
        }
        AnalysisMode.HEAVY_BEAUTIFY -> {
            13
        }
    }
}
