package uts.sdk.modules.dhChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * One picked file: its file:// path in the cache dir, display name, size in bytes, MIME type,
 * lower-case extension without the dot, and duration in milliseconds (0 unless audio or video).
 */
open class ChooseFileItem(path: String, name: String, size: Number, type: String, extension: String, duration: Number) : UTSObject() {
	@JsonNotNull open var path: String = path
	@JsonNotNull open var name: String = name
	@JsonNotNull open var size: Number = size
	@JsonNotNull open var type: String = type
	@JsonNotNull open var extension: String = extension
	@JsonNotNull open var duration: Number = duration
}
