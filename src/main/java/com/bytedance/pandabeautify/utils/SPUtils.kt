/*
 * Keeps user settings and flags in one private SharedPreferences file behind a process-wide
 * singleton, with typed get and put pairs plus remove, clear and contains. getInstance builds the
 * single instance lazily and binds it to the application context, and every later call shares the
 * same preferences object. Writes go through the androidx edit extension, which applies changes
 * asynchronously by default. Getters return the caller's default when the key is absent.
 */
package com.bytedance.pandabeautify.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * SharedPreferences工具类
 * 用于存储用户设置和状态
 */
class SPUtils private constructor(context: Context) {
    
    companion object {
        private const val PREF_NAME = "panda_beautify_prefs"
        const val KEY_GUIDE_COMPLETED = "guide_completed"
        
        /**
         * Volatile so a thread reading instance outside the lock sees a fully constructed object.
         */
        @Volatile
        private var instance: SPUtils? = null
        
        /**
         * 获取SPUtils单例实例
         */
        fun getInstance(context: Context): SPUtils {
            // The first read skips locking once the instance exists; the second read inside the
            // lock stops two racing threads from each building one.
            return instance ?: synchronized(this) {
                // applicationContext is kept so the singleton never holds on to an Activity passed
                // in by a caller.
                instance ?: SPUtils(context.applicationContext).also { instance = it }
            }
        }
    }
    
    private val sp: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    
    // String类型
    fun putString(key: String, value: String) {
        // edit without commit=true applies asynchronously, but a getString right after still sees
        // the new in-memory value.
        sp.edit { putString(key, value) }
    }
    
    fun getString(key: String, defaultValue: String = ""): String {
        // The platform getter is nullable, so the elvis keeps the declared non-null return.
        return sp.getString(key, defaultValue) ?: defaultValue
    }
    
    // Int类型
    fun putInt(key: String, value: Int) {
        sp.edit { putInt(key, value) }
    }
    
    /**
     * Reading a key that was stored with a different type throws ClassCastException from
     * SharedPreferences.
     */
    fun getInt(key: String, defaultValue: Int = 0): Int {
        return sp.getInt(key, defaultValue)
    }
    
    // Long类型
    fun putLong(key: String, value: Long) {
        sp.edit { putLong(key, value) }
    }
    
    fun getLong(key: String, defaultValue: Long = 0L): Long {
        return sp.getLong(key, defaultValue)
    }
    
    // Float类型
    fun putFloat(key: String, value: Float) {
        sp.edit { putFloat(key, value) }
    }
    
    fun getFloat(key: String, defaultValue: Float = 0f): Float {
        return sp.getFloat(key, defaultValue)
    }
    
    // Boolean类型
    fun putBoolean(key: String, value: Boolean) {
        sp.edit { putBoolean(key, value) }
    }
    
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return sp.getBoolean(key, defaultValue)
    }
    
    /**
     * 删除指定key
     */
    fun remove(key: String) {
        sp.edit { remove(key) }
    }
    
    /**
     * 清除所有数据
     */
    fun clear() {
        // Wipes every key in this preferences file, including KEY_GUIDE_COMPLETED.
        sp.edit { clear() }
    }
    
    /**
     * 检查key是否存在
     */
    fun contains(key: String): Boolean {
        return sp.contains(key)
    }
}
