package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.UTSAndroid

// Resolves the share files (downloading remote ones if needed), then shares on the UI thread.
internal open class AndroidShareRemoteResolveRunnable : Runnable {
	open lateinit var options: ShareOptions
	constructor(options: ShareOptions) : super() {
		this.options = options
	}
	override fun run() {
		var resolved = resolveShareFilesForAndroid(options)
		var activity = UTSAndroid.getUniActivity()
		// No activity means there is nothing to post the share to, so the failure is reported from
		// this thread instead.
		if (activity == null) {
			failByAndroid(options, ShareFailImpl(9011008, "activity unavailable"))
			return
		}
		activity.runOnUiThread(AndroidShareUiRunnable(options, resolved))
	}
}
