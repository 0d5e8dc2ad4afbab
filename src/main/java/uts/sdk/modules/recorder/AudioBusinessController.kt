/*
 * Lets a page record audio in the background and play files back through one shared
 * BackgroundAudioManager service, and passes every connection, recorder and player event to a
 * single Listener on the main thread. Calls are expected in the order connect, then startRecord or
 * playFile and the pause, resume, stop and cancel calls, then release. Before starting,
 * startRecord and playFile check POST_NOTIFICATIONS. If it is missing, the request is parked in
 * pendingNotificationAction until onPostNotificationsPermissionResult replays or rejects it. The
 * recorder callback keeps the saved file path, and startRecord keeps the last recording format, so
 * playLastRecording can reuse both.
 */
package uts.sdk.modules.recorder

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.nio.ByteBuffer

@Suppress("unused")
/**
 * 后台录音 / 后台播放统一业务控制器（android 实现）
 *
 * 单实例 [BackgroundAudioManager]：录音与播放共用同一后台服务。
 *
 * 使用步骤：
 *   1. 设置 [listener] 接收各种回调
 *   2. 在页面/组件 onMounted 中调用 [connect]
 *   3. 在 onUnmounted 中调用 [release]
 *   4. 调用 [startRecord]、[playFile] 等方法（均需传入当前 [Activity]；未授予通知权限时内部会发起权限申请，授权后自动继续）
 *
 * Notification 权限：
 *   内部在 [startRecord]、[playFile] 中检查并申请；请在 Activity 的 [Activity.onRequestPermissionsResult]
 *   里将回调转交 [onPostNotificationsPermissionResult]，**不要**在 Activity 里重复处理同一 requestCode。
 *   若你在页面层主动申请通知权限，仍应完整转发结果，否则录音/播放里的自动继续不会触发。
 *
 * 请求码：41003。
 */
class AudioBusinessController(context: Context) {

    /**
     * Every method has an empty default body, so an implementer overrides only what it needs; the
     * controller invokes all of them through mainHandler.post.
     */
    interface Listener {
        /** 日志输出 */
        fun onLog(message: String) {}

        // ── 录音 ───────────────────────────────────────────────────

        /** 录音状态变化：recording=是否正在录音，paused=是否暂停中 */
        fun onRecordingStateChanged(recording: Boolean, paused: Boolean = false) {}

        /** 后台录音启动结果：非空为输出文件路径，null 表示失败（含缺通知权限且用户未继续授权） */
        fun onBackgroundRecordStartResult(path: String?) {}

        /** 录音 PCM 字节回调 */
        fun onRecorderFrame(data: ByteBuffer, state: Int, length: Int, pcmPath: String) {}

        // ── 播放 ───────────────────────────────────────────────────

        /** 播放状态变化：playing=是否正在播放，paused=是否暂停中 */
        fun onPlaybackStateChanged(playing: Boolean, paused: Boolean = false) {}

        /** 后台播放启动结果：false 表示失败等（含缺通知权限且用户未继续授权） */
        fun onBackgroundPlaybackStartResult(started: Boolean) {}

        /** 播放进度回调 */
        fun onPlaybackProgress(currentSec: Double, totalSec: Double, progress: Double, state: Int, decibelFS: Float) {}

        // ── 服务连接 ────────────────────────────────────────────────

        /** 前台服务已连接 */
        fun onServiceConnected() {}

        /** 前台服务已断开 */
        fun onServiceDisconnected() {}

        /** 需要 POST_NOTIFICATIONS，已发起系统权限对话框 */
        fun onPostNotificationsPermissionRequested() {}
    }

    /**
     * Each posted lambda reads this field when it runs, not when it was posted, so replacing or
     * clearing it also affects events already queued.
     */
    var listener: Listener? = null

    /** 最近一次录音停止时回调的落盘路径（未取消、有文件时），未录制则无法直接播放 */
    var lastStoppedFilePath: String? = null
        /**
         * Only startRecordAfterNotificationGranted (clears it) and the recorder callback (sets or
         * clears it) change this value.
         */
        private set

    /**
     * A single instance is shared through getInstance, so release() disconnects the service that
     * any other user of the manager also depends on.
     */
    private val audio = BackgroundAudioManager.getInstance(context)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * These hold the format of the last recording start and are the defaults for playFile; for
     * example, startRecord(sampleRate = 44100f, channels = 2) makes playLastRecording play at
     * 44100 Hz stereo.
     */
    private var lastSampleRate: Float  = 16000f
    private var lastBitsPerSample: Int = 16
    private var lastChannels: Int      = 1

    /**
     * Holds the arguments of one start call that was deferred while the system permission dialog
     * is shown, so it can be replayed unchanged after the user grants permission.
     */
    private sealed class PendingNotificationAction {
        data class Record(
            val fileStem: String,
            val format: String,
            val sampleRate: Float,
            val bitsPerSample: Int,
            val channels: Int
        ) : PendingNotificationAction()

        data class Playback(
            val path: String,
            val sampleRate: Float,
            val bitsPerSample: Int,
            val channels: Int
        ) : PendingNotificationAction()
    }

    /**
     * Non-null means a permission result is awaited; a second deferred start before the result
     * replaces the first, so only the latest request is replayed.
     */
    private var pendingNotificationAction: PendingNotificationAction? = null

    /**
     * Both callbacks only log and repost to the main thread, so the listener never runs on the
     * manager's callback thread.
     */
    private val connectionListener = object : BackgroundAudioManager.ConnectionListener {
        override fun onAudioServiceConnected(manager: BackgroundAudioManager) {
            log("✓ AudioForegroundService 已连接，可以录音/播放")
            mainHandler.post { listener?.onServiceConnected() }
        }
        override fun onAudioServiceDisconnected() {
            log("✗ 与 AudioForegroundService 断开")
            mainHandler.post { listener?.onServiceDisconnected() }
        }
    }

    /**
     * Registration happens at construction, so recorder and player events can reach the listener
     * even before connect() is called.
     */
    init {
        audio.addConnectionListener(connectionListener)
        setupRecorderCallback()
        setupPlayerCallback()
    }

    /** 在 onMounted 中调用 */
    fun connect() {
        log("connect() …")
        audio.connect()
    }

    /** 在 onUnmounted 中调用 */
    fun release() {
        log("release()")
        // Dropping the pending action means a permission result that arrives after release is
        // consumed without starting anything; calling connect() again later reconnects the service
        // but leaves these callbacks unregistered.
        pendingNotificationAction = null
        audio.setRecorderCallback(null)
        audio.setPlayerCallback(null)
        audio.removeConnectionListener(connectionListener)
        audio.disconnect()
    }

    fun isServiceConnected(): Boolean = audio.isConnected

    /** 是否正在等待用户处理 POST_NOTIFICATIONS（继续录音/播放会在授权后自动执行） */
    fun isWaitingPostNotificationsPermission(): Boolean = pendingNotificationAction != null

    // ── 录音控制 ──────────────────────────────────────────────────

    /**
     * 开始后台录音
     * @param activity  当前 Activity（无通知权限时会申请）
     * @param fileStem  文件名 stem
     * @param format    录音格式
     * @param sampleRate    采样率 Hz
     * @param bitsPerSample 位深
     * @param channels      声道数
     * @return          目标文件路径；因缺权限需用户操作时返回 null，待授权后自动继续并回调 [Listener.onBackgroundRecordStartResult]；未连接服务时返回 null
     */
    fun startRecord(
        activity: Activity,
        fileStem: String = "biz_${System.currentTimeMillis()}",
        format: String = "wav",
        sampleRate: Float = 16000f,
        bitsPerSample: Int = 16,
        channels: Int = 1
    ): String? {
        // When permission is missing this returns null at once and the real outcome arrives later
        // through onBackgroundRecordStartResult; when permission is already granted the path is
        // returned directly and that listener method is not called.
        if (!ensurePostNotificationsFor(
                activity,
                PendingNotificationAction.Record(fileStem, format, sampleRate, bitsPerSample, channels),
                "需要通知权限才能后台录音，请允许后自动继续"
            )
        ) {
            return null
        }
        return startRecordAfterNotificationGranted(fileStem, format, sampleRate, bitsPerSample, channels)
    }

    /**
     * 请在 Activity.onRequestPermissionsResult 中调用，用于处理 [AudioRecordPermissions.requestPostNotifications] 的结果。
     *
     * 结果应**转交本方法**，**不要**在转交后再在页面里重复写通知权限的后续逻辑，否则可能与 [Listener] 回调脱节或逻辑分叉。
     *
     * @return 是否已处理（requestCode 为 POST_NOTIFICATIONS 请求码 41003 时为 true）
     */
    @Throws(IOException::class)
    fun onPostNotificationsPermissionResult(requestCode: Int, grantResults: IntArray): Boolean {
        // Returning false lets the caller pass other request codes to its own handling.
        if (requestCode != AudioRecordPermissions.REQUEST_CODE_POST_NOTIFICATIONS) {
            return false
        }
        val action = pendingNotificationAction
        // The action is taken and cleared before anything runs, so a repeated result for the same
        // request cannot replay it twice.
        pendingNotificationAction = null
        if (action == null) {
            // A result with nothing pending, such as one for a request the page made itself, is
            // still reported as handled.
            return true
        }
        // Only the first grant entry is checked; an empty array, as when the dialog is
        // interrupted, counts as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (action) {
                is PendingNotificationAction.Record -> {
                    log("通知权限已授予，继续 startRecording")
                    // The replay can still yield null when the service is not connected, and that
                    // null reaches the listener as a failed start.
                    val path = startRecordAfterNotificationGranted(
                        action.fileStem, action.format,
                        action.sampleRate, action.bitsPerSample, action.channels
                    )
                    mainHandler.post { listener?.onBackgroundRecordStartResult(path) }
                }
                is PendingNotificationAction.Playback -> {
                    log("通知权限已授予，继续 playFile")
                    // An IOException from the replay leaves this method before any start-result
                    // callback is posted, so the listener then hears nothing for this request.
                    val ok = playFileAfterNotificationGranted(
                        action.path, action.sampleRate, action.bitsPerSample, action.channels
                    )
                    mainHandler.post { listener?.onBackgroundPlaybackStartResult(ok) }
                }
            }
            return true
        }
        when (action) {
            is PendingNotificationAction.Record -> {
                log("通知权限被拒绝，无法开始后台录音")
                mainHandler.post { listener?.onBackgroundRecordStartResult(null) }
            }
            is PendingNotificationAction.Playback -> {
                log("通知权限被拒绝，无法开始后台播放")
                mainHandler.post { listener?.onBackgroundPlaybackStartResult(false) }
            }
        }
        return true
    }

    private fun ensurePostNotificationsFor(activity: Activity, pending: PendingNotificationAction, logMessage: String): Boolean {
        if (AudioRecordPermissions.hasPostNotificationsPermission(activity)) {
            // Clears a pending action left over from an earlier request, because this call now
            // proceeds directly.
            pendingNotificationAction = null
            return true
        }
        pendingNotificationAction = pending
        AudioRecordPermissions.requestPostNotifications(activity)
        log(logMessage)
        mainHandler.post { listener?.onPostNotificationsPermissionRequested() }
        return false
    }

    private fun startRecordAfterNotificationGranted(
        fileStem: String,
        format: String,
        sampleRate: Float,
        bitsPerSample: Int,
        channels: Int
    ): String? {
        // The request is not queued here; the caller must start again after onServiceConnected,
        // and the same applies to playback.
        if (!audio.isConnected) {
            log("服务未连接，先 connect()；连接成功后再点录音")
            connect()
            return null
        }
        // These are stored before the start is attempted, so a start that fails still changes the
        // defaults used by playFile and playLastRecording.
        lastSampleRate = sampleRate
        lastBitsPerSample = bitsPerSample
        lastChannels = channels
        // Clearing the old path keeps playLastRecording from playing a previous file while a new
        // recording is under way.
        lastStoppedFilePath = null
        log("startRecording format=$format rate=$sampleRate bits=$bitsPerSample ch=$channels")
        val path = audio.startRecording(
            timestamp = fileStem,
            format = format,
            sampleRate = sampleRate,
            bitsPerSample = bitsPerSample,
            numChannels = channels
        )
        if (path == null) {
            log("startRecording 失败（检查麦克风权限）")
        } else {
            log("预计输出: $path")
        }
        return path
    }

    /**
     * 若正在播放，则取消播放。
     */
    fun stopPlaybackIfActive() {
        // Unlike stopPlay, this cancels only when a playback session exists, so it can be called
        // unconditionally, for example before starting to record.
        if (audio.isPlaybackSessionActive) {
            audio.cancelPlayback()
        }
    }

    fun isRecordingActive(): Boolean = audio.isRecordingSessionActive

    fun isPlaybackActive(): Boolean = audio.isPlaybackSessionActive

    /** 暂停录音 */
    fun pauseRecord() {
        log("pauseRecording()")
        audio.pauseRecording()
    }

    /** 继续录音 */
    fun resumeRecord() {
        log("resumeRecording()")
        audio.resumeRecording()
    }

    /** 停止录音并保存文件 */
    fun stopRecord() {
        log("stopRecording()")
        audio.stopRecording()
    }

    /** 取消录音 */
    fun cancelRecord() {
        log("cancelRecording()")
        audio.cancelRecording()
    }

    /**
     * 播放最近一次录音停止（落盘）后得到的文件；无路径时仅写日志。
     * 若从未录制或仅取消录音，lastStoppedFilePath 为 null。
     */
    @Throws(IOException::class)
    fun playLastRecording(activity: Activity) {
        val path = lastStoppedFilePath
        // An empty path is treated the same as no recording.
        if (path.isNullOrEmpty()) {
            log("无文件可播，请先 stopRecord 并成功保存")
            return
        }
        // Reuses the remembered format, because the raw audio has to be played with the same rate,
        // bit depth and channel count it was recorded with.
        playFile(activity, path, lastSampleRate, lastBitsPerSample, lastChannels)
    }

    /**
     * 暂停当前播放会话。
     */
    fun pausePlay() {
        log("pausePlayback()")
        audio.pausePlayback()
    }

    /**
     * 继续当前播放会话。
     */
    fun resumePlay() {
        log("resumePlayback()")
        audio.resumePlayback()
    }

    /** 取消播放 */
    fun stopPlay() {
        log("cancelPlayback()")
        audio.cancelPlayback()
    }

    /**
     * 播放指定文件
     * @param activity  当前 Activity（无通知权限时会申请）
     * @param path      录音文件路径
     * @param sampleRate    采样率（需与录音一致）
     * @param bitsPerSample 位深（需与录音一致）
     * @param channels      声道（需与录音一致）
     * @return          因缺权限需用户操作时返回 false，待授权后自动继续并回调 [Listener.onBackgroundPlaybackStartResult]；未连接服务时同样返回 false
     */
    @Throws(IOException::class)
    fun playFile(
        activity: Activity,
        path: String,
        sampleRate: Float = lastSampleRate,
        bitsPerSample: Int = lastBitsPerSample,
        channels: Int = lastChannels
    ): Boolean {
        if (!ensurePostNotificationsFor(
                activity,
                PendingNotificationAction.Playback(path, sampleRate, bitsPerSample, channels),
                "需要通知权限才能后台播放，请允许后自动继续"
            )
        ) {
            return false
        }
        return playFileAfterNotificationGranted(path, sampleRate, bitsPerSample, channels)
    }

    @Throws(IOException::class)
    private fun playFileAfterNotificationGranted(
        path: String,
        sampleRate: Float,
        bitsPerSample: Int,
        channels: Int
    ): Boolean {
        // true means the play request was handed to the service, not that playback actually began;
        // false also comes when the service could not enter the foreground.
        if (!audio.isConnected) {
            log("服务未连接，先 connect()；连接成功后再点播放")
            connect()
            return false
        }
        log("playFile: $path")
        return audio.playFile(
            filePath = path,
            sampleRate = sampleRate,
            bitsPerSample = bitsPerSample,
            numChannels = channels
        )
    }

    // ── 内部回调注册 ──────────────────────────────────────────────

    private fun setupRecorderCallback() {
        // This lambda runs on the manager's callback thread, and every listener call it makes goes
        // through mainHandler.post.
        audio.setRecorderCallbackAutoEnd { data, length, state, path ->
            // 复制一份只读数据交给 UI 线程，避免原缓冲区被复用
            val safeData: ByteBuffer = if (length > 0) {
                val bytes = ByteArray(length)
                // duplicate() leaves the position and limit of the original buffer untouched, and
                // rewind() copies from index 0; for example, length 3200 copies bytes 0 to 3199.
                val dup = data.duplicate()
                dup.rewind()
                dup.get(bytes, 0, length)
                ByteBuffer.wrap(bytes).asReadOnlyBuffer()
            } else {
                // A frame of zero or negative length is passed on as an empty buffer instead of
                // being copied.
                ByteBuffer.allocate(0)
            }
            mainHandler.post { listener?.onRecorderFrame(safeData, state, length, path) }
            val stateLabel = when (state) {
                YTRecorder.STATE_IDLE -> "IDLE"
                YTRecorder.STATE_RECORDING -> "RECORDING"
                YTRecorder.STATE_PAUSED -> "PAUSED"
                YTRecorder.STATE_CANCELLED -> "CANCELLED"
                YTRecorder.STATE_STOPPED -> "STOPPED"
                else -> "state=$state"
            }
            when (state) {
                // IDLE is reported as recording=true, paused=false, the same way as the start of a
                // session.
                YTRecorder.STATE_IDLE -> {
                    postRecordingState(recording = true, paused = false)
                    log("→ $stateLabel")
                }
                YTRecorder.STATE_RECORDING -> {
                    // Only frames that carry data repeat the recording state, so empty RECORDING
                    // frames produce no state event.
                    if (length > 0) {
                        postRecordingState(recording = true, paused = false)
                    }
                }
                YTRecorder.STATE_PAUSED -> {
                    postRecordingState(recording = true, paused = true)
                    log("→ $stateLabel")
                }
                YTRecorder.STATE_CANCELLED -> {
                    // A cancelled recording leaves no playable file, so playLastRecording will
                    // only log.
                    lastStoppedFilePath = null
                    postRecordingState(recording = false, paused = false)
                    log("→ $stateLabel")
                }
                YTRecorder.STATE_STOPPED -> {
                    // path 为空串时不当作已保存文件
                    lastStoppedFilePath = path.ifEmpty { null }
                    postRecordingState(recording = false, paused = false)
                    log("→ $stateLabel path=$path")
                }
                else -> {
                    // States outside the five known constants are only logged, with no state
                    // event.
                    log("→ $stateLabel len=$length")
                }
            }
        }
    }

    private fun setupPlayerCallback() {
        // Progress is posted for every callback before the state is mapped, so the listener gets
        // onPlaybackProgress even for states that produce no state change.
        audio.setPlayerCallbackAutoEnd { currentSec: Double, totalSec: Double, progress: Double, state: Int, decibels: Float ->
            mainHandler.post {
                listener?.onPlaybackProgress(currentSec, totalSec, progress, state, decibels)
            }
            when (state) {
                PCMPlayer.STATE_PLAYING -> postPlaybackState(true, false)
                PCMPlayer.STATE_PAUSED -> postPlaybackState(true, true)
                // Both COMPLETED and CANCELLED end the session, so the listener sees playing=false
                // for either.
                PCMPlayer.STATE_COMPLETED, PCMPlayer.STATE_CANCELLED -> {
                    postPlaybackState(false, false)
                    log("播放结束 state=$state")
                }
            }
        }
    }

    /**
     * Log lines share the main-thread queue with the other events, so they arrive in the same
     * order as they were posted.
     */
    private fun log(msg: String) {
        mainHandler.post { listener?.onLog(msg) }
    }

    private fun postRecordingState(recording: Boolean, paused: Boolean) {
        mainHandler.post { listener?.onRecordingStateChanged(recording, paused) }
    }

    private fun postPlaybackState(playing: Boolean, paused: Boolean) {
        mainHandler.post { listener?.onPlaybackStateChanged(playing, paused) }
    }
}
