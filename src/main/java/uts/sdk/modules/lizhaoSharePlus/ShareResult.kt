package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * completed defaults to false when not passed; platform, activityType, targetPackage and
 * filesResolved must always be supplied.
 */
internal open class ShareResult(__props_platform: String, __props_completed: Boolean = false, __props_activityType: String, __props_targetPackage: String, __props_filesResolved: UTSArray<ShareResolvedFile>) : UTSObject() {
	@JsonNotNull open var platform: String = __props_platform
	@JsonNotNull open var completed: Boolean = __props_completed
	@JsonNotNull open var activityType: String = __props_activityType
	@JsonNotNull open var targetPackage: String = __props_targetPackage
	@JsonNotNull open var filesResolved: UTSArray<ShareResolvedFile> = __props_filesResolved
}
