/*
 * A bound Android service that owns one YTRecorder and one PCMPlayer and keeps the process in the
 * foreground while a recording or playback session is active. Clients connect through bind(),
 * reach the instance via LocalBinder, and register UI callbacks that the service forwards from the
 * recorder and player. A session is opened with ensureForegroundForRecording or
 * ensureForegroundForPlayback and closed with onRecordingSessionEnded or onPlaybackSessionEnded.
 * The two session flags drive the notification text, the foreground service types, whether
 * unbinding requests onRebind, and whether the service stops itself.
 */
package uts.sdk.modules.recorder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class AudioForegroundService: Service() {

    private val binder = LocalBinder()

    /**
     * Hands bound clients the service object itself, so callers invoke its methods directly in the
     * same process.
     */
    inner class LocalBinder: Binder() {
        fun getService(): AudioForegroundService = this@AudioForegroundService
    }

    /**
     * Assigned in onCreate, so reading either before onCreate has run throws; only the service can
     * reassign them.
     */
    lateinit var recorder: YTRecorder
        private set
    lateinit var player: PCMPlayer
        private set

    /** 录音会话进行中 */
    var isRecordingSessionActive: Boolean = false
        private set

    /** 播放会话进行中 */
    var isPlaybackSessionActive: Boolean = false
        private set

    fun hasActiveAudioSession(): Boolean {
        return isRecordingSessionActive || isPlaybackSessionActive
    }

    /**
     * True only after a successful startForeground; reset when startForeground throws or
     * stopForeground runs.
     */
    private var isInForeground: Boolean = false

    /**
     * Kept apart from the recorder and player callbacks, so clients can replace or clear them
     * without rewiring the recorder or player.
     */
    private var uiRecorderCallback: ((data: java.nio.ByteBuffer, frameSize: Int, state: Int, file: String) -> Unit)? = null
    private var uiPlayerCallback: ((currentTime: Double, totalTime: Double, progressRatio: Double, playbackState: Int, decibelFS: Float) -> Unit)? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannelIfNeeded()
        recorder = YTRecorder()
        player = PCMPlayer()
        // Wired only after both objects exist, because each bridge assigns a property on them.
        wireRecorderCallbackBridge()
        wirePlayerCallbackBridge()
        isRecordingSessionActive = false
        isPlaybackSessionActive = false
    }

    override fun onBind(intent: Intent?): IBinder? {
        Log.d(TAG, "onBind")
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.d(TAG, "onUnbind hasActiveAudioSession=${hasActiveAudioSession()}")
        // 有录音或播放会话时返回 true，再次绑定时回调 onRebind
        return hasActiveAudioSession()
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        Log.d(TAG, "onRebind")
    }

    /**
     * If the user removes the task during a session, the service re-posts its foreground
     * notification instead of taking the default path.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (hasActiveAudioSession()) {
            Log.d(TAG, "onTaskRemoved: 会话进行中，保持前台服务")
            promoteForeground()
            return
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * This is reached through ensureForegroundServiceStarted; a session then gets startForeground
     * promptly, as startForegroundService requires, and with no session the service stops;
     * START_NOT_STICKY keeps it from being recreated after the process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (hasActiveAudioSession()) {
            promoteForeground()
        } else {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Each cancel is wrapped separately, so a throw from the recorder still lets playback
        // cancel and super.onDestroy run.
        try {
            recorder.cancelRecording()
        } catch (e: Exception) {
        }
        try {
            player.cancelPlayback()
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    fun setUiRecorderCallback(callback: ((data: java.nio.ByteBuffer, frameSize: Int, state: Int, file: String) -> Unit)?) {
        uiRecorderCallback = callback
    }

    fun setUiPlayerCallback(callback: ((currentTime: Double, totalTime: Double, progressRatio: Double, playbackState: Int, decibelFS: Float) -> Unit)?) {
        uiPlayerCallback = callback
    }

    /**
     * The lambda reads uiRecorderCallback on every frame, so setUiRecorderCallback takes effect at
     * once, and a null callback drops frames silently.
     */
    private fun wireRecorderCallbackBridge() {
        recorder.audioFrameCallback = { data, frameSize, state, file ->
            uiRecorderCallback?.invoke(data, frameSize, state, file)
        }
    }

    private fun wirePlayerCallbackBridge() {
        player.playbackProgressCallback = { currentTime, totalTime, progressRatio, playbackState, decibelFS ->
            uiPlayerCallback?.invoke(currentTime, totalTime, progressRatio, playbackState, decibelFS)
        }
    }

    /**
     * Content text of the foreground notification; it is changed when a session starts or ends and
     * by updateNotificationDetail.
     */
    private var notificationDetail: String = "音频服务运行中"

    /** Returns whether the service is in the foreground; false when the system refused it. */
    fun ensureForegroundForRecording(): Boolean {
        // Set before promoting, because promoteForeground skips when no session is active and the
        // type flags read this flag to add the microphone type.
        isRecordingSessionActive = true
        notificationDetail = "正在后台录音"
        ensureForegroundServiceStarted()
        promoteForeground()
        return isInForeground
    }

    /**
     * Uses the same order as recording; when both sessions are active, the type flags combine the
     * microphone and media-playback types.
     */
    fun ensureForegroundForPlayback(): Boolean {
        isPlaybackSessionActive = true
        notificationDetail = "正在后台播放"
        ensureForegroundServiceStarted()
        promoteForeground()
        return isInForeground
    }

    /** 确保 Service 已启动。 */
    private fun ensureForegroundServiceStarted() {
        // From the background, Android 12 and later refuse this; promoteForeground then fails too,
        // and the caller ends the session.
        try {
            ContextCompat.startForegroundService(
                this,
                Intent(this, AudioForegroundService::class.java)
            )
        } catch (e: Exception) {
            Log.e(TAG, "startForegroundService 失败: ${e.message}", e)
        }
    }

    /**
     * Always stores the text but re-posts only when already in the foreground; startForeground
     * with the same NOTIFICATION_ID replaces the shown notification.
     */
    fun updateNotificationDetail(detail: String) {
        notificationDetail = detail
        if (isInForeground) {
            promoteForeground()
        }
    }

    fun onRecordingSessionEnded() {
        isRecordingSessionActive = false
        // If playback is still running, the text returns to the playback message, and
        // stopForegroundIfNoSession then re-promotes with only the media-playback type.
        notificationDetail = if (isPlaybackSessionActive) "正在后台播放" else "录音已结束"
        stopForegroundIfNoSession()
    }

    fun onPlaybackSessionEnded() {
        isPlaybackSessionActive = false
        notificationDetail = if (isRecordingSessionActive) "正在后台录音" else "播放已结束"
        stopForegroundIfNoSession()
    }

    // ---- 前台通知 ----

    private fun createNotificationChannelIfNeeded() {
        // Notification channels exist only from API 26; earlier versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "长时间录音、播放时保持运行"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun createAppLaunchPendingIntent(): PendingIntent? {
        // With no launch intent the notification has no tap action; CLEAR_TOP with SINGLE_TOP
        // brings the existing activity forward instead of stacking a new one.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun resolveAppName(): String {
        val label = packageManager.getApplicationLabel(applicationInfo).toString()
        // Falls back to the package name when the label is blank.
        return label.ifBlank { packageName }
    }

    private fun buildNotification(): Notification {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(resolveAppName())
            .setContentText(notificationDetail)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
        val contentIntent = createAppLaunchPendingIntent()
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent)
        }
        return builder.build()
    }

    /**
     * This is the single place that calls startForeground; the type argument is passed only from
     * API 29, where the three-argument overload exists.
     */
    private fun promoteForeground() {
        if (!hasActiveAudioSession()) {
            Log.d(TAG, "promoteForeground skipped: no active session")
            return
        }
        val notification = buildNotification()
        val foregroundType = computeForegroundServiceTypeFlags()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, foregroundType)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            isInForeground = true
            Log.d(
                TAG,
                "promoteForeground ok record=$isRecordingSessionActive play=$isPlaybackSessionActive types=$foregroundType"
            )
        } catch (e: Exception) {
            // The service is marked as not in the foreground; ensureForegroundForRecording and
            // ensureForegroundForPlayback report that to their callers.
            Log.e(TAG, "promoteForeground 失败: ${e.message}", e)
            isInForeground = false
        }
    }

    /**
     * Example: recording only gives MICROPHONE, and both sessions give MICROPHONE or
     * MEDIA_PLAYBACK; below API 29 the result is 0 and goes unused.
     */
    private fun computeForegroundServiceTypeFlags(): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return 0
        }
        var types = 0
        if (isRecordingSessionActive) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        if (isPlaybackSessionActive) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        }
        return types
    }

    /**
     * While any session remains, this re-promotes so the notification text and types match the
     * remaining session; otherwise it removes the notification and stops, and a still-bound
     * service stays alive until its clients unbind.
     */
    private fun stopForegroundIfNoSession() {
        if (isRecordingSessionActive || isPlaybackSessionActive) {
            promoteForeground()
            return
        }
        if (isInForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            isInForeground = false
        }
        Log.d(TAG, "stopForegroundIfNoSession -> stopSelf")
        stopSelf()
    }

    companion object {
        private const val TAG = "AudioForegroundService"
        private const val NOTIFICATION_ID = 1465139457
        private const val CHANNEL_ID = "uts_audio_foreground"
        private const val CHANNEL_NAME = "录音与播放"

        /**
         * BIND_AUTO_CREATE creates the service if it is not running; the return value is
         * bindService's result, and false means no connection will arrive.
         */
        fun bind(context: Context, connection: ServiceConnection): Boolean {
            return context.bindService(
                Intent(context, AudioForegroundService::class.java),
                connection,
                Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT
            )
        }
    }
}
