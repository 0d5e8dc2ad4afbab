package uts.sdk.modules.dhChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * One picked file: its file:// path in the cache dir, display name, size in bytes, MIME type,
 * lower-case extension without the dot, and duration in milliseconds (0 unless audio or video).
 */
open class ChooseFileItem(__props_path: String, __props_name: String, __props_size: Number, __props_type: String, __props_extension: String, __props_duration: Number) : UTSObject() {
	@JsonNotNull open var path: String = __props_path
	@JsonNotNull open var name: String = __props_name
	@JsonNotNull open var size: Number = __props_size
	@JsonNotNull open var type: String = __props_type
	@JsonNotNull open var extension: String = __props_extension
	@JsonNotNull open var duration: Number = __props_duration
}
