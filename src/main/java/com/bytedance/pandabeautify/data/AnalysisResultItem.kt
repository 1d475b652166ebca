/*
 * Result entries come in two kinds, titles and content, each carrying text.
 */
package com.bytedance.pandabeautify.data

sealed class AnalysisResultItem {
    data class Title(val text: String) : AnalysisResultItem()

    data class Content(val text: String) : AnalysisResultItem()
}
