package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uniapp.UniError

open class ShareFailImpl : UniError, ShareFail {
	override lateinit var errCode: Number
	override var details: Any? = null

	constructor(errCode: Number, details: Any? = null, errMsg: String? = null) : super() {
		this.errSubject = UniErrorSubject
		var codeMsg = ShareErrors.get(errCode)
		this.errCode = errCode
		// A caller's errMsg wins; otherwise a code missing from ShareErrors yields an empty message, never null.
		this.errMsg = errMsg ?: codeMsg ?: ""
		this.data = details
		this.details = details
	}
}
