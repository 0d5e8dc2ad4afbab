package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * canShare and needsDownload default to false when omitted; every other property must be supplied
 * and is declared non-null for JSON.
 */
internal open class PrepareShareResult(__props_canShare: Boolean = false, __props_reason: String, __props_adapter: String, __props_preset: String, __props_needsDownload: Boolean = false, __props_normalized: ShareOptions, __props_filesResolved: UTSArray<ShareResolvedFile>, __props_tips: UTSArray<String>) : UTSObject() {
	@JsonNotNull open var canShare: Boolean = __props_canShare
	@JsonNotNull open var reason: String = __props_reason
	@JsonNotNull open var adapter: String = __props_adapter
	@JsonNotNull open var preset: String = __props_preset
	@JsonNotNull open var needsDownload: Boolean = __props_needsDownload
	@JsonNotNull open var normalized: ShareOptions = __props_normalized
	@JsonNotNull open var filesResolved: UTSArray<ShareResolvedFile> = __props_filesResolved
	@JsonNotNull open var tips: UTSArray<String> = __props_tips
}
