package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Holds the resolved files together with a single MIME type for the whole set.
 */
internal open class NormalizeShareFilesResult(__props_filesResolved: UTSArray<ShareResolvedFile>, __props_resolvedMimeType: String) : UTSObject() {
	@JsonNotNull open var filesResolved: UTSArray<ShareResolvedFile> = __props_filesResolved
	@JsonNotNull open var resolvedMimeType: String = __props_resolvedMimeType
}
