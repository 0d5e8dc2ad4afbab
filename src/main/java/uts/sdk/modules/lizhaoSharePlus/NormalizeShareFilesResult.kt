/*
 * Holds a list of resolved share files together with one MIME type string, returned as a single
 * object.
 */
package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

internal open class NormalizeShareFilesResult(files: UTSArray<ShareResolvedFile>, mimeType: String) : UTSObject() {
	@JsonNotNull open var filesResolved: UTSArray<ShareResolvedFile> = files
	@JsonNotNull open var resolvedMimeType: String = mimeType
}
