package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uniapp.UniError

internal open class ShareFailImpl : UniError, ShareFail {
	override lateinit var errCode: Number
	override var details: Any? = null

	constructor(errCode: Number, details: Any? = null) : super() {
		this.errSubject = UniErrorSubject
		var errMsg = shareErrors.get(errCode)
		this.errCode = errCode
		// A code missing from shareErrors yields an empty message, never null.
		this.errMsg = errMsg ?: ""
		this.data = details
		this.details = details
	}
}
