package uts.sdk.modules.ytRecorder

import io.dcloud.uts.UTSObject

/**
 * All five listeners are required constructor arguments; recordingAction receives the frame
 * data untyped, as Any.
 */
open class RecordListen (
    var onRecordBegin: () -> Unit, // 开始录制
    var recordingAction : (data: Any, dataLength: Number) -> Unit, // 录制中
    var onRecordPaused: () -> Unit, // 暂停录制
    var onRecordCancelled: () -> Unit, // 取消录制
    var onRecordComplete: (path: String) -> Unit, // 结束录制
) : UTSObject()
