/*
 * Holds four playback callbacks, called in turn for progress, pause, cancellation and completion.
 */
package uts.sdk.modules.ytRecorder

import io.dcloud.uts.UTSObject

open class PlayerLister(
    var playingAction: ((Number, Number,Number, Number) -> Unit),
    var onPlayerPaused: (() -> Unit),
    var onPlayerCancelled: (() -> Unit),
    var onPlayerComplete: (() -> Unit),
) : UTSObject() {}
