/*
 * Types the fail callback's error with a numeric code, e.g. 8020001 for a cancelled pick.
 */
package uts.sdk.modules.dhChooseFile

import io.dcloud.uniapp.IUniError

/**
 * Redeclares errCode as a Number; the codes and their messages are in ChooseFileErrors.
 */
interface ChooseFileFail : IUniError {
	override var errCode: Number
}
