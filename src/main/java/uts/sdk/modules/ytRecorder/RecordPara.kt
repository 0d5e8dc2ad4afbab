/*
 * Carries optional recording settings; every field defaults to null, so callers may pass any
 * subset.
 */
package uts.sdk.modules.ytRecorder

import io.dcloud.uts.UTSObject

open class RecordPara (
    var sampleRate: Number? = null,
    var bitsPerSample : Number? = null,
    var numChannels: Number? = null,
    var format: String? = null,
    var isBackground : Boolean? = null,
) : UTSObject()
