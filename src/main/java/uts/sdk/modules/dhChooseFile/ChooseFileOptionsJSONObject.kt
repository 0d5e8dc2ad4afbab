/*
 * Gathers the arguments of a chooseFileByJs call, with every field starting null. Each callback
 * receives its result as the first argument, which the tests read as args[0].
 */
package uts.sdk.modules.dhChooseFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Public counterpart of ChooseFileOptions with matching field names; callbacks are untyped
 * UTSCallback values rather than Kotlin function types.
 */
open class ChooseFileOptionsJSONObject : UTSJSONObject() {
	open var count: Number? = null
	open var fileTypes: UTSArray<String>? = null
	open var extensions: UTSArray<String>? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
