/*
 * Builds a chooseFile error from a code alone. The subject is always UniErrorSubject, and the
 * message is looked up in ChooseFileErrors.
 */
package uts.sdk.modules.dhChooseFile

import io.dcloud.uniapp.UniError

open class ChooseFileFailImpl : UniError, ChooseFileFail {
	override lateinit var errCode: Number

	constructor(errCode: Number) : super() {
		this.errSubject = UniErrorSubject
		this.errCode = errCode
		// A code missing from ChooseFileErrors yields an empty message, never null.
		this.errMsg = ChooseFileErrors.get(errCode) ?: ""
	}
}
