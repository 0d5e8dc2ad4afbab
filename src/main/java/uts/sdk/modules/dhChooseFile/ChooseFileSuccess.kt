/*
 * Carries the copied items to the success callback. A pick with nothing copied fails with 8020003
 * instead.
 */
package uts.sdk.modules.dhChooseFile

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * The picked files that could be copied into the cache dir, in the picker's order.
 */
open class ChooseFileSuccess(files: UTSArray<ChooseFileItem>) : UTSObject() {
	@JsonNotNull open var files: UTSArray<ChooseFileItem> = files
}
