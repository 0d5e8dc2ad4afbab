// Stand-in for the host app's activity: no UI. It makes itself what UTSAndroid.getUniActivity()
// returns and hands its activity and permission results to what UTSAndroid registered.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class UniHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.attachHostActivity(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        UTSAndroid.dispatchRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
