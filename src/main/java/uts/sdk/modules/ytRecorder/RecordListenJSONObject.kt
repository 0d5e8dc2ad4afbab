/*
 * Holds callbacks named like RecordListen's five listeners, as untyped UTSCallback values; each is
 * lateinit, so reading one unset throws.
 */
package uts.sdk.modules.ytRecorder

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class RecordListenJSONObject : UTSJSONObject() {
    lateinit var onRecordBegin: UTSCallback
    lateinit var recordingAction: UTSCallback
    lateinit var onRecordPaused: UTSCallback
    lateinit var onRecordCancelled: UTSCallback
    lateinit var onRecordComplete: UTSCallback
}
