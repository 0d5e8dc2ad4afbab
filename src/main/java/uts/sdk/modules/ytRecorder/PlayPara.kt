/*
 * Holds playback options. The file path is required and marked @JsonNotNull. Sample rate, bit
 * depth, channel count and background flag are optional and default to null.
 */
package uts.sdk.modules.ytRecorder

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PlayPara(path :String,
    sampleRate :Number? = null,
    bitsPerSample :Number?= null,
    numChannels :Number? = null,
    isBackground :Boolean? = null,) : UTSObject()
 {
    @JsonNotNull
    var path :String = path

    var sampleRate :Number? = sampleRate
    
    var bitsPerSample :Number?  = bitsPerSample
    
    var numChannels :Number?  = numChannels

    var isBackground :Boolean?  = isBackground
}
