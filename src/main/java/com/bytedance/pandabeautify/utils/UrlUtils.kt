/*
 * Joins a base URL and a relative path into one absolute URL, logging each step, and checks
 * whether a string starts with an http or https scheme. Invalid input is reported by returning
 * null or false rather than by throwing.
 */
package com.bytedance.pandabeautify.utils

import android.util.Log

/**
 * URL工具类
 * 用于处理URL拼接和验证
 */
object UrlUtils {
    
    private const val TAG = "UrlUtils"
    
    /**
     * 拼接完整URL
     * @param baseUrl 基础URL（如：http://203.0.113.10）
     * @param relativePath 相对路径（如：/data/default/.../image.png）
     * @return 完整URL 或 null （如果拼接失败或输入无效）
     */
    fun buildCompleteUrl(baseUrl: String?, relativePath: String?): String? {
        // The path is checked first, so a null or blank path gives null whatever the base is.
        if (relativePath.isNullOrBlank()) {
            Log.w(TAG, "相对路径为空，返回null")
            return null
        }
        
        // This check runs before the absolute-URL shortcut, so even a complete http path yields
        // null when baseUrl is blank.
        if (baseUrl.isNullOrBlank()) {
            Log.w(TAG, "基础URL为空，返回null")
            return null
        }
        
        try {
            // 检查相对路径是否已经是完整URL
            if (relativePath.startsWith("http://") || relativePath.startsWith("https://")) {
                Log.d(TAG, "输入已是完整URL: $relativePath")
                return relativePath
            }
            
            // 移除baseUrl末尾的斜杠
            val cleanedBaseUrl = baseUrl.trimEnd('/')
            
            // 移除relativePath开头的斜杠  
            val cleanedRelativePath = relativePath.trimStart('/')
            
            // 拼接完整URL
            val completeUrl = "$cleanedBaseUrl/$cleanedRelativePath"
            
            Log.d(TAG, "URL拼接成功:")
            Log.d(TAG, "  基础URL: $baseUrl")
            Log.d(TAG, "  相对路径: $relativePath") 
            Log.d(TAG, "  完整URL: $completeUrl")
            
            return completeUrl
            
        } catch (e: Exception) {
            // Any exception during joining is logged and turned into null instead of reaching the
            // caller.
            Log.e(TAG, "URL拼接过程中发生错误", e)
            return null
        }
    }
    
    /**
     * 验证URL是否有效
     * @param url 待验证的URL
     * @return 是否有效
     */
    fun isValidUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        
        return try {
            // 简单的URL格式验证
            url.startsWith("http://") || url.startsWith("https://")
        } catch (e: Exception) {
            Log.e(TAG, "URL验证时发生错误", e)
            false
        }
    }
}
