/*
 * Holds a single Bitmap in a process-wide object so one screen can hand an analysis image to
 * another. Storing a new image or clearing the cache recycles the previous Bitmap, so no holder of
 * an old reference may keep drawing it.
 */
package com.bytedance.pandabeautify.utils

import android.graphics.Bitmap
import android.util.Log

/**
 * 全局图片缓存工具类
 * 用于在页面间传递Bitmap数据
 */
object ImageCache {
    
    private const val TAG = "ImageCache"
    
    // 缓存的分析图片
    private var cachedAnalysisImage: Bitmap? = null
    
    /**
     * 缓存分析图片
     * @param bitmap 要缓存的Bitmap，null表示清除缓存
     */
    fun cacheAnalysisImage(bitmap: Bitmap?) {
        // 回收旧的图片
        cachedAnalysisImage?.let {
            // If the same Bitmap that is already cached is passed in, it is recycled here and then
            // stored, and hasAnalysisImage then reports false.
            if (!it.isRecycled) {
                Log.d(TAG, "回收旧的缓存图片")
                it.recycle()
            }
        }
        
        cachedAnalysisImage = bitmap
        Log.d(TAG, "缓存分析图片: ${bitmap?.let { "${it.width}x${it.height}" } ?: "null"}")
    }
    
    /**
     * 获取缓存的分析图片
     * @return 缓存的Bitmap，如果没有则返回null
     */
    fun getCachedAnalysisImage(): Bitmap? {
        return cachedAnalysisImage
    }
    
    /**
     * 清除分析图片缓存
     */
    fun clearAnalysisImage() {
        cachedAnalysisImage?.let {
            if (!it.isRecycled) {
                Log.d(TAG, "回收并清除缓存图片")
                it.recycle()
            }
        }
        cachedAnalysisImage = null
        Log.d(TAG, "已清除分析图片缓存")
    }
    
    /**
     * 检查是否有缓存的分析图片
     */
    fun hasAnalysisImage(): Boolean {
        // A recycled Bitmap counts as absent even though the reference is still held.
        return cachedAnalysisImage != null && !cachedAnalysisImage!!.isRecycled
    }
}
