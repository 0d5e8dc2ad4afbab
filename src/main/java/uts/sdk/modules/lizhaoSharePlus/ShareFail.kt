/*
 * Extends IUniError with a numeric errCode and untyped, nullable details.
 */
package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uniapp.IUniError

interface ShareFail : IUniError {
	override var errCode: Number
	var details: Any?
}
