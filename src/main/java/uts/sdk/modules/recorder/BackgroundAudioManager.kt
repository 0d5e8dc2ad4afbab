/*
 * Gives app code one shared handle to a bound audio service. It binds lazily, forwards recorder
 * and player commands to the service, and relays UI callbacks to it. Connection state lives in
 * audioService and bound, which only serviceConnection and disconnect change, and listeners hear
 * of changes on the main thread. Local recording and playback flags go up before the service
 * confirms a foreground start and come down through the notify*SessionEnded methods. disconnect
 * keeps the binding while a flag or the service reports an active session. Calls made before
 * binding completes start connect() and return null or false, so callers retry after
 * onAudioServiceConnected.
 */
package uts.sdk.modules.recorder

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 后台音频客户端（单例）。
 * UI 层绑定到这里，不直接管理长时任务；真正的录制/播放执行在 AudioForegroundService。
 */
class BackgroundAudioManager private constructor(context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: BackgroundAudioManager? = null

        @JvmStatic
        fun getInstance(context: Context): BackgroundAudioManager {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside the lock stops two threads from each creating an instance. Only the
            // application context is kept.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: BackgroundAudioManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    interface ConnectionListener {
        fun onAudioServiceConnected(manager: BackgroundAudioManager)
        fun onAudioServiceDisconnected()
    }

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    private val connectionListeners = CopyOnWriteArrayList<ConnectionListener>()

    private var audioService: AudioForegroundService? = null
    private var bound = false

    @Volatile
    private var localRecordingActive = false

    @Volatile
    private var localPlaybackActive = false

    private var recorderCallback: ((ByteBuffer, Int, Int, String) -> Unit)? = null
    private var playerCallback: ((Double, Double, Double, Int, Float) -> Unit)? = null

    fun addConnectionListener(listener: ConnectionListener) {
        connectionListeners.add(listener)
        // A listener added after the connection is already up still gets one connected call,
        // posted to the main thread.
        if (bound && audioService != null) {
            mainHandler.post { listener.onAudioServiceConnected(this) }
        }
    }

    fun removeConnectionListener(listener: ConnectionListener) {
        connectionListeners.remove(listener)
    }

    val isConnected: Boolean
        get() = bound && audioService != null

    fun connect() {
        // When already connected, every listener is told again instead of rebinding. Otherwise
        // each call asks for a new bind until onServiceConnected lands.
        if (isConnected) {
            notifyConnected()
            return
        }
        AudioForegroundService.bind(appContext, serviceConnection)
    }

    fun disconnect() {
        if (!bound) return
        // The binding stays while either local flag is set or the service still has a session, so
        // disconnect then does nothing.
        val shouldKeepAlive = localRecordingActive
            || localPlaybackActive
            || (audioService?.hasActiveAudioSession() == true)

        if (!shouldKeepAlive) {
            // Callbacks are cleared while audioService is still set, so the sync reaches the
            // service. After audioService is nulled it would return early and leave the old
            // lambdas in place.
            setRecorderCallback(null)
            setPlayerCallback(null)
            try {
                // A failing unbind is ignored, and the local state is reset anyway.
                appContext.unbindService(serviceConnection)
            } catch (_: Exception) {
            }
            bound = false
            audioService = null
        }
    }

    fun setRecorderCallback(callback: ((ByteBuffer, Int, Int, String) -> Unit)?) {
        recorderCallback = callback
        syncCallbacksToService()
    }

    fun setPlayerCallback(callback: ((Double, Double, Double, Int, Float) -> Unit)?) {
        playerCallback = callback
        syncCallbacksToService()
    }

    private fun syncCallbacksToService() {
        // Before binding, callbacks are only stored here; onServiceConnected pushes them later.
        val service = audioService ?: return
        service.setUiRecorderCallback(recorderCallback)
        service.setUiPlayerCallback(playerCallback)
    }

    fun startRecording(
        timestamp: String,
        format: String,
        sampleRate: Float,
        bitsPerSample: Int,
        numChannels: Int
    ): String? {
        // Not bound yet: binding starts and null is returned, so the caller must retry after the
        // connected notification.
        val service = audioService ?: run {
            connect()
            return null
        }
        // The flag is raised before the foreground check, so a disconnect racing with this start
        // keeps the binding.
        localRecordingActive = true
        // A refused foreground start ends the session before anything records, and null tells the
        // caller.
        if (!service.ensureForegroundForRecording()) {
            notifyRecordingSessionEnded()
            return null
        }
        // Callbacks are pushed again right before starting, so the first frames reach the current
        // lambdas.
        syncCallbacksToService()
        val recorder = service.recorder
        recorder.startRecording(timestamp, format, sampleRate, bitsPerSample, numChannels)
        return recorder.lastRecordingPath
    }

    fun pauseRecording() { audioService?.recorder?.pauseRecording() }

    fun resumeRecording() { audioService?.recorder?.resumeRecording() }

    fun stopRecording() { audioService?.recorder?.stopRecording() }

    fun cancelRecording() { audioService?.recorder?.cancelRecording() }

    fun notifyRecordingSessionEnded() {
        localRecordingActive = false
        audioService?.onRecordingSessionEnded()
    }

    /**
     * True if either side thinks a recording is running, so disconnect and callers see a session
     * the service still holds.
     */
    val isRecordingSessionActive: Boolean
        get() = localRecordingActive || (audioService?.isRecordingSessionActive == true)

    /** Returns false when not yet bound or when the foreground start is refused. */
    @Throws(IOException::class)
    fun playFile(filePath: String, sampleRate: Float, bitsPerSample: Int, numChannels: Int): Boolean {
        val service = audioService ?: run {
            connect()
            return false
        }
        // This is raised early for the same reason as the recording flag, and cleared on refusal
        // or failed start.
        localPlaybackActive = true
        if (!service.ensureForegroundForPlayback()) {
            notifyPlaybackSessionEnded()
            return false
        }
        syncCallbacksToService()
        try {
            service.player.play(filePath, sampleRate, bitsPerSample, numChannels)
        } finally {
            // A play that threw, or returned without starting (a missing or unreadable file), sends
            // no end state, so the session ends here.
            if (!service.player.isPlaying) notifyPlaybackSessionEnded()
        }
        // True means play was attempted; the session may already have ended in the finally block.
        return true
    }

    fun pausePlayback() { audioService?.player?.pausePlayback() }

    fun resumePlayback() { audioService?.player?.resumePlayback() }

    fun cancelPlayback() { audioService?.player?.cancelPlayback() }

    fun notifyPlaybackSessionEnded() {
        localPlaybackActive = false
        audioService?.onPlaybackSessionEnded()
    }

    val isPlaybackSessionActive: Boolean
        get() = localPlaybackActive || (audioService?.isPlaybackSessionActive == true)

    fun setRecorderCallbackAutoEnd(onFrame: (ByteBuffer, Int, Int, String) -> Unit) {
        // The given lambda runs first, then the session flag is cleared on an end state. Other
        // states only pass through.
        setRecorderCallback { buffer, size, state, recordingPath ->
            onFrame(buffer, size, state, recordingPath)
            // CANCELLED and STOPPED end the session, clearing the active flag so a later disconnect
            // can unbind.
            if (state == YTRecorder.STATE_CANCELLED || state == YTRecorder.STATE_STOPPED) {
                notifyRecordingSessionEnded()
            }
        }
    }

    fun setPlayerCallbackAutoEnd(onProgress: (Double, Double, Double, Int, Float) -> Unit) {
        setPlayerCallback { currentTime, totalTime, progress, state, decibelFS ->
            onProgress(currentTime, totalTime, progress, state, decibelFS)
            // COMPLETED and CANCELLED end playback; progress and paused states leave the flag set.
            if (state == PCMPlayer.STATE_COMPLETED || state == PCMPlayer.STATE_CANCELLED) {
                notifyPlaybackSessionEnded()
            }
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of another type is ignored, leaving bound false and audioService null.
            val binder = service as? AudioForegroundService.LocalBinder
            val ref = binder?.getService() ?: return
            audioService = ref
            bound = true
            syncCallbacksToService()
            notifyConnected()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // The service went away without an unbind, so only the references are dropped. The
            // session flags stay as they were.
            audioService = null
            bound = false
            notifyDisconnected()
        }
    }

    private fun notifyConnected() {
        // Each listener is posted separately to the main looper, so it runs on the main thread
        // whichever thread raised the change.
        connectionListeners.forEach { listener ->
            mainHandler.post { listener.onAudioServiceConnected(this) }
        }
    }

    private fun notifyDisconnected() {
        connectionListeners.forEach { listener ->
            mainHandler.post { listener.onAudioServiceDisconnected() }
        }
    }
}
