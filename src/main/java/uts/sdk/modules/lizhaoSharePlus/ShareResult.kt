/*
 * Describes the outcome of a share: the platform, activity type, target package and the resolved
 * files involved.
 */
package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

internal open class ShareResult(adapter: String, started: Boolean = false, activityType: String, targetPackage: String, files: UTSArray<ShareResolvedFile>) : UTSObject() {
	@JsonNotNull open var platform: String = adapter
	/**
	 * completed is filled from the started argument, which defaults to false, and platform comes
	 * from adapter.
	 */
	@JsonNotNull open var completed: Boolean = started
	@JsonNotNull open var activityType: String = activityType
	@JsonNotNull open var targetPackage: String = targetPackage
	@JsonNotNull open var filesResolved: UTSArray<ShareResolvedFile> = files
}
