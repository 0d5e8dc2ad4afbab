/*
 * Decides whether POST_NOTIFICATIONS needs a runtime grant and requests it when missing. Devices
 * or targets below API 33 count as already granted, and the request becomes a no-op there. The
 * one-argument request uses REQUEST_CODE_POST_NOTIFICATIONS, so the activity's permission-result
 * callback receives that code.
 */
package uts.sdk.modules.recorder

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 通知权限（POST_NOTIFICATIONS）的检查与请求。
 */
object AudioRecordPermissions {
    const val REQUEST_CODE_POST_NOTIFICATIONS = 41003

    fun requiresPostNotificationsRuntime(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false
        }
        // Both the device and the app's targetSdkVersion must be at least API 33; for example,
        // targetSdk 32 on an API 33 device returns false.
        return context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
    }

    /** 无运行时权限模型时视为已授权 */
    fun hasPostNotificationsPermission(context: Context): Boolean {
        if (!requiresPostNotificationsRuntime(context)) {
            return true
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun requestPostNotifications(activity: Activity) {
        requestPostNotifications(activity, REQUEST_CODE_POST_NOTIFICATIONS)
    }

    fun requestPostNotifications(activity: Activity, requestCode: Int) {
        if (!requiresPostNotificationsRuntime(activity)) {
            return
        }
        // Skips the dialog when the permission is already granted, so calling this repeatedly is
        // harmless.
        if (hasPostNotificationsPermission(activity)) {
            return
        }
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            requestCode
        )
    }

}
