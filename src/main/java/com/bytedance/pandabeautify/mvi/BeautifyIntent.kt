/*
 * Defines the closed set of lifecycle, camera, photo, results, config and control intents for the
 * beautify MVI flow. Parameterless events are singleton objects, and the rest are data classes
 * carrying image data, analysis output or a setting. Because the class is sealed, a when over an
 * intent can handle every case without an else branch.
 */
package com.bytedance.pandabeautify.mvi

import android.graphics.Bitmap
import com.bytedance.pandabeautify.data.AnalysisMode
import com.bytedance.pandabeautify.data.AnalysisResultItem

sealed class BeautifyIntent {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class check runs first, so the casts in the branches below cannot throw.
        if (javaClass != other?.javaClass) return false
        return when (this) {
            is UploadImage -> {
                other as UploadImage
                imageBytes.contentEquals(other.imageBytes) && bitmap == other.bitmap
            }
            is NavigateToResults -> {
                other as NavigateToResults
                analysisResults == other.analysisResults &&
                        capturedBitmap == other.capturedBitmap &&
                        analysisMode == other.analysisMode &&
                        audioUrl == other.audioUrl &&
                        analysisAdvice == other.analysisAdvice
            }
            else -> super.equals(other)
        }
    }

    /**
     * Each branch sums the hashes of the same fields that equals compares. A null audioUrl adds 0.
     */
    override fun hashCode(): Int {
        return when (this) {
            is UploadImage -> imageBytes.contentHashCode() + bitmap.hashCode()
            is NavigateToResults -> analysisResults.hashCode() + capturedBitmap.hashCode() +
                    analysisMode.hashCode() + (audioUrl?.hashCode() ?: 0) + analysisAdvice.hashCode()
            else -> super.hashCode()
        }
    }

    // Life cycle
    object OnResume : BeautifyIntent()
    /**
     * Each object is a single instance, so every use of it is the same reference and equal only to
     * itself.
     */
    object OnPause : BeautifyIntent()
    object OnDestroy : BeautifyIntent()
    
    // Camera init
    object InitializeCamera : BeautifyIntent()
    
    // Photo actions
    object CapturePhoto : BeautifyIntent()
    /**
     * Carries a byte array and a Bitmap together.
     */
    data class UploadImage(val imageBytes: ByteArray, val bitmap: Bitmap) : BeautifyIntent() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UploadImage) return false
            if (imageBytes !== other.imageBytes) return false
            if (bitmap != other.bitmap) return false
            return true
        }
        
        override fun hashCode(): Int {
            // contentHashCode makes the hash depend on the array's bytes rather than on the array
            // instance.
            var result = imageBytes.contentHashCode()
            // Multiplying by 31 before adding makes the hash depend on field order as well as
            // field values.
            result = 31 * result + bitmap.hashCode()
            return result
        }
    }
    object RetakePhoto : BeautifyIntent()
    object RetryUpload : BeautifyIntent()
    
    // Results
    object ShowResults : BeautifyIntent()
    object HideResults : BeautifyIntent()
    /**
     * Bundles the result list, bitmap, mode, optional audio URL and advice text in one intent.
     * audioUrl defaults to null and analysisAdvice has a default, so callers can omit either.
     */
    data class NavigateToResults(
        val analysisResults: List<AnalysisResultItem>,
        val capturedBitmap: Bitmap,
        val analysisMode: AnalysisMode,
        val audioUrl: String? = null,
        val analysisAdvice: String = ""
    ) : BeautifyIntent() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NavigateToResults) return false
            // List equality compares element by element, so two separately built lists with equal
            // items match.
            return analysisResults == other.analysisResults &&
                    capturedBitmap == other.capturedBitmap &&
                    analysisMode == other.analysisMode &&
                    audioUrl == other.audioUrl &&
                    analysisAdvice == other.analysisAdvice
        }
        
        override fun hashCode(): Int {
            var result = analysisResults.hashCode()
            result = 31 * result + capturedBitmap.hashCode()
            result = 31 * result + analysisMode.hashCode()
            // When audioUrl is null, this step multiplies the running result by 31 and adds 0.
            result = 31 * result + (audioUrl?.hashCode() ?: 0)
            result = 31 * result + analysisAdvice.hashCode()
            return result
        }
    }
    object ResetNavigationFlag : BeautifyIntent()
    
    // Config
    data class SetAnalysisMode(val mode: AnalysisMode) : BeautifyIntent()
    
    // Control
    data class ToggleSound(val enabled: Boolean) : BeautifyIntent()
    /**
     * As a data class, two errors with the same message compare equal.
     */
    data class OnCaptureError(val errorMessage: String) : BeautifyIntent()
}
