/*
 * Reports whether a share can proceed, with its reason, adapter, preset, normalized options,
 * resolved files and tips.
 */
package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class PrepareShareResult(ok: Boolean = false, reason: String, adapter: String, preset: String, hasRemoteFiles: Boolean = false, normalizedOptions: ShareOptions, resolvedFiles: UTSArray<ShareResolvedFile>, tips: UTSArray<String>) : UTSObject() {
	/**
	 * Constructor parameters are renamed on the way in: ok becomes canShare and hasRemoteFiles
	 * becomes needsDownload, and both default to false.
	 */
	@JsonNotNull open var canShare: Boolean = ok
	@JsonNotNull open var reason: String = reason
	@JsonNotNull open var adapter: String = adapter
	@JsonNotNull open var preset: String = preset
	@JsonNotNull open var needsDownload: Boolean = hasRemoteFiles
	@JsonNotNull open var normalized: ShareOptions = normalizedOptions
	@JsonNotNull open var filesResolved: UTSArray<ShareResolvedFile> = resolvedFiles
	@JsonNotNull open var tips: UTSArray<String> = tips
}
