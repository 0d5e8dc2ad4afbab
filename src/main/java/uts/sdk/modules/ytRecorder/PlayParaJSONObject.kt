/*
 * JSON-shaped playback options that playByJs copies field by field into PlayPara.
 */
package uts.sdk.modules.ytRecorder

import io.dcloud.uts.UTSJSONObject

open class PlayParaJSONObject : UTSJSONObject() {
    lateinit var path: String

    var sampleRate: Number? = null

    var bitsPerSample: Number? = null

    var numChannels: Number? = null

    var isBackground: Boolean? = null
}
