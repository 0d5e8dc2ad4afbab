/*
 * Holds the same five recording settings as RecordPara as nullable fields, each null until set.
 */
package uts.sdk.modules.ytRecorder

import io.dcloud.uts.UTSJSONObject

open class RecordParaJSONObject : UTSJSONObject() {
    var sampleRate: Number? = null
    var bitsPerSample : Number? = null
    var numChannels: Number? = null
    var format: String? = null
    var isBackground : Boolean? = null
}
