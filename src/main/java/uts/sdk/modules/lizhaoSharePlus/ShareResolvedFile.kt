package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Keeps the original reference next to the resolved path and its MIME type.
 */
internal open class ShareResolvedFile(__props_original: String, __props_path: String, __props_mimeType: String) : UTSObject() {
	@JsonNotNull open var original: String = __props_original
	@JsonNotNull open var path: String = __props_path
	@JsonNotNull open var mimeType: String = __props_mimeType
}
