/*
 * Checks, requests and interprets the camera and microphone permissions for a Fragment through one
 * lazily created instance. requestPermissions asks only for the permissions still missing, or
 * calls onAllPermissionsGranted at once if none are. The Fragment must pass its permission result
 * to handlePermissionResult. That method ignores other request codes, recomputes the state from
 * the live check, then calls onPermissionResult followed by either onAllPermissionsGranted or
 * onPermissionDenied. openAppSettings opens the system app details page for this package.
 */
package com.bytedance.pandabeautify.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * 权限管理工具类
 * 统一管理相机和录音权限的检查、请求和处理
 */
class PermissionManager private constructor() {
    
    companion object {
        private const val TAG = "PermissionManager"
        
        // 权限请求码
        const val PERMISSION_REQUEST_CODE = 1001
        
        @Volatile
        private var instance: PermissionManager? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(): PermissionManager {
            return instance ?: synchronized(this) {
                instance ?: PermissionManager().also { instance = it }
            }
        }
    }
    
    /**
     * 权限状态枚举
     */
    enum class PermissionState {
        ALL_GRANTED,        // 所有权限已授予
        PARTIAL_GRANTED,    // 部分权限已授予  
        NONE_GRANTED,       // 没有权限已授予
        DENIED_PERMANENTLY  // 用户永久拒绝权限
    }
    
    /**
     * 权限结果回调接口
     */
    interface PermissionCallback {
        /**
         * handlePermissionResult always calls this before the granted or denied callback.
         */
        fun onPermissionResult(state: PermissionState, grantedPermissions: List<String>, deniedPermissions: List<String>)
        fun onAllPermissionsGranted()
        fun onPermissionDenied(deniedPermissions: List<String>, shouldShowRationale: Boolean)
    }
    
    /**
     * 获取所需的权限列表
     */
    private fun getRequiredPermissions(): Array<String> {
        return arrayOf(
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO
        )
    }
    
    /**
     * 检查权限状态
     */
    fun checkRequiredPermissions(context: Context): PermissionState {
        val permissions = getRequiredPermissions()
        val grantedPermissions = mutableListOf<String>()
        val deniedPermissions = mutableListOf<String>()
        
        permissions.forEach { permission ->
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permission)
            } else {
                deniedPermissions.add(permission)
            }
        }
        
        Log.d(TAG, "权限检查结果: 已授予=${grantedPermissions.size}, 未授予=${deniedPermissions.size}")
        
        // Example: camera granted but audio denied gives PARTIAL_GRANTED; neither granted gives
        // NONE_GRANTED.
        return when {
            deniedPermissions.isEmpty() -> PermissionState.ALL_GRANTED
            grantedPermissions.isEmpty() -> PermissionState.NONE_GRANTED
            else -> PermissionState.PARTIAL_GRANTED
        }
    }
    
    /**
     * 请求权限
     * @param fragment 当前Fragment
     * @param callback 权限结果回调
     */
    fun requestPermissions(fragment: Fragment, callback: PermissionCallback) {
        val permissions = getRequiredPermissions()
        val deniedPermissions = mutableListOf<String>()
        
        // 检查哪些权限需要请求
        permissions.forEach { permission ->
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission)
            }
        }
        
        // No system dialog is shown in this case, and the callback runs synchronously before the
        // method returns.
        if (deniedPermissions.isEmpty()) {
            // 所有权限都已授予
            Log.i(TAG, "所有权限已授予")
            callback.onAllPermissionsGranted()
            return
        }
        
        Log.i(TAG, "请求权限: ${deniedPermissions.joinToString()}")
        // The answer arrives later in the Fragment's onRequestPermissionsResult, under
        // PERMISSION_REQUEST_CODE; no callback fires from this method in this case.
        fragment.requestPermissions(deniedPermissions.toTypedArray(), PERMISSION_REQUEST_CODE)
    }
    
    /**
     * 处理权限请求结果
     * @param requestCode 请求码
     * @param permissions 权限列表
     * @param grantResults 授权结果
     * @param fragment 当前Fragment
     * @param callback 权限结果回调
     * @return 是否已处理此请求
     */
    fun handlePermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        fragment: Fragment,
        callback: PermissionCallback
    ): Boolean {
        // 检查是否是权限请求码
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return false
        }
        
        // These lists cover only the permissions in this request, matched by index to
        // grantResults. A cancelled request can deliver empty arrays, which leaves both lists
        // empty.
        val grantedPermissions = mutableListOf<String>()
        val deniedPermissions = mutableListOf<String>()
        
        // 处理权限结果
        permissions.forEachIndexed { index, permission ->
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permission)
            } else {
                deniedPermissions.add(permission)
            }
        }
        
        Log.d(TAG, "权限请求结果: 已授予=${grantedPermissions.size}, 拒绝=${deniedPermissions.size}")
        
        // The state comes from the current permission status rather than from the lists above, so
        // a permission granted before this request still counts.
        val state = checkRequiredPermissions(fragment.requireContext())
        callback.onPermissionResult(state, grantedPermissions, deniedPermissions)
        
        if (state == PermissionState.ALL_GRANTED) {
            callback.onAllPermissionsGranted()
        } else {
            // Android returns false both before the first request and after the user chose not to
            // be asked again, so false alone does not tell those cases apart.
            val shouldShowRationale = shouldShowRationaleDialog(fragment)
            callback.onPermissionDenied(deniedPermissions, shouldShowRationale)
        }
        
        return true
    }
    
    /**
     * 检查是否应该显示权限说明对话框
     */
    fun shouldShowRationaleDialog(fragment: Fragment): Boolean {
        // This checks every required permission, not only the ones just denied.
        val permissions = getRequiredPermissions()
        return permissions.any { permission ->
            fragment.shouldShowRequestPermissionRationale(permission)
        }
    }
    
    /**
     * 跳转到应用设置页面
     */
    fun openAppSettings(context: Context) {
        // Any exception, such as no activity handling the intent, is logged and swallowed, so the
        // caller gets no sign of failure.
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", context.packageName, null)
            }
            context.startActivity(intent)
            Log.i(TAG, "跳转到应用设置页面")
        } catch (e: Exception) {
            Log.e(TAG, "跳转到设置页面失败", e)
        }
    }
}
