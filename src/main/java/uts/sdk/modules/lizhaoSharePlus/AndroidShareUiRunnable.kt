/*
 * Completes a share on the UI thread by passing the resolved files on to the Android share step.
 */
package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.UTSArray

internal open class AndroidShareUiRunnable : Runnable {
	open lateinit var options: ShareOptions
	open var resolved: UTSArray<ShareResolvedFile>? = null
	constructor(options: ShareOptions, resolved: UTSArray<ShareResolvedFile>?) : super() {
		this.options = options
		this.resolved = resolved
	}
	override fun run() {
		var files = this.resolved
		// A null list ends the share through failByAndroid with code 9011004 instead of sharing.
		if (files == null) {
			failByAndroid(options, ShareFailImpl(9011004, "remote download failed"))
			return
		}
		shareResolvedByAndroid(options, files)
	}
}
