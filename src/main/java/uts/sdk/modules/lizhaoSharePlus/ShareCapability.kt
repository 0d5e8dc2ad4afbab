package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * supported defaults to false, so a capability is unsupported unless it is stated.
 */
internal open class ShareCapability(__props_supported: Boolean = false, __props_adapter: String, __props_reason: String) : UTSObject() {
	@JsonNotNull open var supported: Boolean = __props_supported
	@JsonNotNull open var adapter: String = __props_adapter
	@JsonNotNull open var reason: String = __props_reason
}
