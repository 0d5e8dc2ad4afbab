package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Public counterpart of ShareWithSystemOptions with matching field names; callbacks are untyped
 * UTSCallback values rather than Kotlin function types.
 */
open class ShareWithSystemOptionsJSONObject : UTSJSONObject() {
	open var type: String? = null
	open var title: String? = null
	open var summary: String? = null
	open var text: String? = null
	open var url: String? = null
	open var path: String? = null
	open var mimeType: String? = null
	open var fileNameStrategy: String? = null
	open var targetPackage: String? = null
	open var chooserTitle: String? = null
	open var excludedActivityTypes: UTSArray<String>? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
