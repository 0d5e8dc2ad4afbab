/*
 * Carries four player callbacks as lateinit UTSCallback fields, so reading one before it is
 * assigned throws.
 */
package uts.sdk.modules.ytRecorder

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PlayerListerJSONObject : UTSJSONObject() {
    lateinit var onPlayerPaused: UTSCallback
    lateinit var onPlayerComplete: UTSCallback
    lateinit var onPlayerCancelled: UTSCallback
    lateinit var playingAction: UTSCallback
}
