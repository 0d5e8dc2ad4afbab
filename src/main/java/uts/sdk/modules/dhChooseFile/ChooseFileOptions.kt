package uts.sdk.modules.dhChooseFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Every option is nullable and defaults to null; chooseFile falls back to one file of any type.
 * complete runs after success or fail.
 */
open class ChooseFileOptions(open var count: Number? = null, open var fileTypes: UTSArray<String>? = null, open var extensions: UTSArray<String>? = null, open var success: ((result: ChooseFileSuccess) -> Unit)? = null, open var fail: ((error: ChooseFileFail) -> Unit)? = null, open var complete: (() -> Unit)? = null) : UTSObject() {
}
