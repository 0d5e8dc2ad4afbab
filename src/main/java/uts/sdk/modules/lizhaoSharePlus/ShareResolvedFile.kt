/*
 * Pairs a share file's original path with its resolved path and MIME type; sourcePath is stored as
 * original.
 */
package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ShareResolvedFile(sourcePath: String, path: String, mimeType: String) : UTSObject() {
	@JsonNotNull open var original: String = sourcePath
	@JsonNotNull open var path: String = path
	@JsonNotNull open var mimeType: String = mimeType
}
