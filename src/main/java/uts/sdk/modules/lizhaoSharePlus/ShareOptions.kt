/*
 * Holds one share request: its content, remote-download settings, target and chooser choices, and
 * the callbacks that report the outcome.
 */
package uts.sdk.modules.lizhaoSharePlus

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Every property is nullable and defaults to null; fail receives a ShareFail, while success and
 * complete receive untyped results.
 */
open class ShareOptions(open var preset: String? = null, open var text: String? = null, open var title: String? = null, open var subject: String? = null, open var url: String? = null, open var file: String? = null, open var files: UTSArray<String>? = null, open var mimeType: String? = null, open var autoDownloadRemote: Boolean? = null, open var downloadDir: String? = null, open var fileNameStrategy: String? = null, open var targetPackage: String? = null, open var chooserTitle: String? = null, open var excludedActivityTypes: UTSArray<String>? = null, open var success: ((result: Any?) -> Unit)? = null, open var fail: ((error: ShareFail) -> Unit)? = null, open var complete: ((result: Any?) -> Unit)? = null) : UTSObject() {
}
