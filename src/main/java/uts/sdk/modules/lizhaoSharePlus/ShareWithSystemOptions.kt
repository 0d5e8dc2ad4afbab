/*
 * Holds the options for a system share call as mutable properties on a UTSObject, each copied
 * unchanged from its same-named, nullable constructor parameter that defaults to null, so a caller
 * can set any subset either at construction or afterwards.
 */
package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ShareWithSystemOptions (
	type: String? = null
	,title: String? = null
	,summary: String? = null
	,text: String? = null
	,url: String? = null
	,path: String? = null
	,mimeType: String? = null
	,fileNameStrategy: String? = null
	,targetPackage: String? = null
	,chooserTitle: String? = null
	,excludedActivityTypes: UTSArray<String>? = null
	,success: ((result: Any?) -> Unit)? = null
	,fail: ((error: ShareFail) -> Unit)? = null
	,complete: ((result: Any?) -> Unit)? = null
): UTSObject() {
	var type: String? = type
	var title: String? = title
	var summary: String? = summary
	var text: String? = text
	var url: String? = url
	var path: String? = path
	var mimeType: String? = mimeType
	var fileNameStrategy: String? = fileNameStrategy
	var targetPackage: String? = targetPackage
	var chooserTitle: String? = chooserTitle
	var excludedActivityTypes: UTSArray<String>? = excludedActivityTypes
	/**
	 * Three optional callbacks: fail receives a ShareFail, while success and complete receive an
	 * untyped result.
	 */
	var success: ((result: Any?) -> Unit)? = success
	var fail: ((error: ShareFail) -> Unit)? = fail
	var complete: ((result: Any?) -> Unit)? = complete
}
