/*
 * Tells whether sharing is supported, naming the adapter and a reason; supported defaults to false
 * when omitted.
 */
package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ShareCapability(supported: Boolean = false, adapter: String, reason: String) : UTSObject() {
	@JsonNotNull open var supported: Boolean = supported
	@JsonNotNull open var adapter: String = adapter
	@JsonNotNull open var reason: String = reason
}
