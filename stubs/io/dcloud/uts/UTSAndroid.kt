// Stand-in for the host app's runtime (io.dcloud.uts.UTSAndroid): the app context, the host
// activity, the main dispatcher, runtime permissions and the activity-result hooks that the plugins
// call. The host activity (UniHostActivity) registers itself here and hands its results on.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null
    private var activityResultCallback: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null
    private var permissionsResultCallback: ((requestCode: Int, permissions: Array<String>, grantResults: IntArray) -> Unit)? = null
    private val permissionRequests = HashMap<Int, (permissions: Array<String>, grantResults: IntArray) -> Unit>()
    private var nextPermissionRequestCode = 0x5A00

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    /** Every dispatcher runs its work on the main looper; the plugins ask only for "main". */
    fun getDispatcher(name: String): UTSTaskDispatcher = UTSTaskDispatcher(Handler(Looper.getMainLooper()))

    fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean {
        return permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Asks the system; when the host activity receives the answer, granted gets (all granted, the
     * granted ones) if any was granted, and denied gets (never ask again, the granted ones) if any
     * was refused.
     */
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        granted: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        denied: (doNotAskAgain: Boolean, grantedList: UTSArray<String>) -> Unit
    ) {
        val requestCode = nextPermissionRequestCode++
        permissionRequests[requestCode] = { names, results ->
            val grantedList = UTSArray<String>()
            val deniedList = UTSArray<String>()
            names.forEachIndexed { i, name ->
                if (results.getOrNull(i) == PackageManager.PERMISSION_GRANTED) grantedList.add(name) else deniedList.add(name)
            }
            if (grantedList.isNotEmpty()) {
                granted(deniedList.isEmpty(), grantedList)
            }
            if (deniedList.isNotEmpty()) {
                denied(deniedList.any { !activity.shouldShowRequestPermissionRationale(it) }, grantedList)
            }
        }
        activity.requestPermissions(permissions.toTypedArray(), requestCode)
    }

    /** A Uri another app can open; a plain file Uri here. */
    fun getFileProviderUri(file: File): Uri = Uri.fromFile(file)

    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultCallback = callback
    }

    fun offAppActivityResult() {
        activityResultCallback = null
    }

    fun onAppActivityRequestPermissionsResult(callback: (requestCode: Int, permissions: Array<String>, grantResults: IntArray) -> Unit) {
        permissionsResultCallback = callback
    }

    internal fun attachHostActivity(activity: Activity) {
        uniActivity = activity
        appContext = activity.applicationContext
    }

    internal fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResultCallback?.invoke(requestCode, resultCode, data)
    }

    internal fun dispatchRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionRequests.remove(requestCode)?.invoke(permissions, grantResults)
        permissionsResultCallback?.invoke(requestCode, permissions, grantResults)
    }
}

class UTSTaskDispatcher(private val handler: Handler) {
    fun async(action: (param: Any?) -> Unit, param: Any?) {
        handler.post { action(param) }
    }

    fun async(action: () -> Unit) {
        handler.post { action() }
    }
}
