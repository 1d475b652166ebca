package com.bytedance.pandabeautify.data

fun AnalysisMode.toScene(): Int {
    // The when is exhaustive, so a new mode won't compile until it gets a scene.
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
