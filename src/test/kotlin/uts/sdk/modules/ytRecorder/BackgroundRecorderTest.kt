/*
 * Checks the plugin's background mode, where recording and playback run under a bound foreground
 * service that shows a notification for the session. setUp gives Robolectric a real
 * AudioForegroundService to answer bindService and grants RECORD_AUDIO. init then creates the
 * recorder and player, waits until the service is connected, and only then registers listeners
 * that write into events. Each test drives the plugin through its JS-facing functions and asserts
 * both the event list and the service's foreground state, covering permission requests, refused
 * foreground starts, releasing and rebuilding. A direct AudioBusinessController test covers replay
 * of the last take.
 */
package uts.sdk.modules.ytRecorder

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import uts.sdk.modules.recorder.AudioBusinessController
import uts.sdk.modules.recorder.AudioForegroundService
import uts.sdk.modules.recorder.BackgroundAudioManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackgroundRecorderTest {
    private lateinit var activity: UniHostActivity
    private lateinit var app: Application
    private lateinit var service: AudioForegroundService
    private lateinit var mic: Microphone
    private val events = ArrayList<String>()
    private var path = ""

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
        app = activity.application
        // Runs before the doubles are installed and before the service is built, so no manager
        // from an earlier test still holds a binding.
        resetAudioSingletons()
        mic = Microphone().install()
        ShadowAudioTrack.setMinBufferSize(1024)
        // The system's part of binding: the service the plugin binds to.
        service = Robolectric.buildService(AudioForegroundService::class.java).create().get()
        // Makes the plugin's bindService receive this service's own binder, so the plugin talks to
        // the same instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioForegroundService::class.java), service.onBind(null))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun init() {
        initRecordByJs()
        initPlayerByJs()
        // The connection arrives through the main looper, which idleUntil runs until the plugin
        // reports it.
        idleUntil { recorderManager.serviceConnected }
        listenToRecorder(events) { path = it }
        playerLinsterByJs(PlayerListerJSONObject().apply {
            playingAction = UTSCallback { events.add("playing " + it[0] + "/" + it[1]) }
            onPlayerPaused = UTSCallback { events.add("play paused") }
            onPlayerCancelled = UTSCallback { events.add("play cancelled") }
            onPlayerComplete = UTSCallback { events.add("play complete") }
        })
    }

    private fun startBackground() = startRecordingByJs(RecordParaJSONObject().apply { format = "pcm"; isBackground = true })

    @Test
    fun backgroundRecording_runsInTheForegroundServiceForTheSession() {
        init()
        startBackground()
        // Checked before any idling, because the foreground notification is already posted when
        // startBackground returns.
        val notification = shadowOf(service).lastForegroundNotification!!
        assertEquals("正在后台录音", shadowOf(notification).contentText)
        idleUntil { "begin" in events }
        mic.say(chunk(480, 7))
        stopRecordingByJs()
        idleUntil { "complete" in events }
        // One 480-byte chunk gives one frame event and a 480-byte pcm file with no header.
        assertEquals(listOf("begin", "frame 480 480", "complete"), events)
        assertTrue(path.endsWith(".pcm"))
        assertEquals(480, File(path).length())
        // Ending the session both leaves the foreground and stops the service.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(recorderManager.isRecordBackground)
    }

    @Test
    fun postNotifications_grantedLate_startsTheRecording_andDeniedStartsNothing() {
        // With target SDK 33 the plugin asks for POST_NOTIFICATIONS before it shows the service's
        // notification.
        app.applicationInfo.targetSdkVersion = 33
        init()
        startBackground()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(41003, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        settle()
        // While the request is unanswered nothing starts: there are no events and no notification.
        assertTrue(events.isEmpty())
        assertNull(shadowOf(service).lastForegroundNotification)

        activity.onRequestPermissionsResult(41003, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()
        assertTrue(events.isEmpty())
        assertNull(shadowOf(service).lastForegroundNotification)

        // A later try from a new host page, answered with a grant.
        activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
        startBackground()
        assertEquals(41003, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The grant is recorded in the app and also reported to the new host page, and only then
        // does recording begin.
        activity.onRequestPermissionsResult(41003, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idleUntil { "begin" in events }
        assertEquals(listOf("begin"), events)
        assertEquals("正在后台录音", shadowOf(shadowOf(service).lastForegroundNotification).contentText)
        cancelRecordingByJs()
        idleUntil { "cancelled" in events }
    }

    @Test
    fun backgroundPlayback_reportsProgressPauseAndCancelThroughTheService() {
        init()
        // The 4096-byte file is reported as 0.128 s long, with progress in two steps of 0.064 s.
        val short = File(activity.cacheDir, "short.pcm").apply { writeBytes(ByteArray(4096)) }
        val firstSpeaker = Speaker().install()
        playByJs(PlayParaJSONObject().apply { path = short.absolutePath; isBackground = true })
        // Holding the first write keeps playback running while the notification text is read.
        firstSpeaker.awaitFirstWrite()
        assertEquals("正在后台播放", shadowOf(shadowOf(service).lastForegroundNotification).contentText)
        firstSpeaker.letThrough()
        idleUntil { "play complete" in events }
        assertEquals(listOf("playing 0.064/0.128", "playing 0.128/0.128", "play complete"), events)
        assertTrue(shadowOf(service).isForegroundStopped)

        events.clear()
        val long = File(activity.cacheDir, "long.pcm").apply { writeBytes(ByteArray(64_000)) }
        val speaker = Speaker().install()
        playByJs(PlayParaJSONObject().apply { path = long.absolutePath; isBackground = true })
        speaker.awaitFirstWrite()
        // Lets the player sit inside its first chunk, so the pause arrives mid-playback. After
        // letThrough the player must report the pause, then the cancel, and never complete.
        settle()
        pausePlaybackByJs()
        speaker.letThrough()
        idleUntil { "play paused" in events }
        cancelPlaybackByJs()
        idleUntil { "play cancelled" in events }
        assertEquals(listOf("play paused", "play cancelled"), events)
    }

    @Test
    fun aRefusedForegroundStart_orAPlayThatCannotStart_endsTheSession() {
        init()
        val audio = BackgroundAudioManager.getInstance(app)
        // The system refuses the foreground start, as it does for an app in the background.
        shadowOf(service).setThrowInStartForeground(IllegalStateException("not allowed"))
        startBackground()
        val pcm = File(activity.cacheDir, "short.pcm").apply { writeBytes(ByteArray(4096)) }
        playByJs(PlayParaJSONObject().apply { path = pcm.absolutePath; isBackground = true })
        settle()
        assertEquals(emptyList<String>(), events)
        // A failed start leaves no session active and reports nothing to the page.
        assertFalse(audio.isRecordingSessionActive || audio.isPlaybackSessionActive)

        shadowOf(service).setThrowInStartForeground(null)
        // A missing file cannot start playback, even once foreground starts are allowed again.
        playByJs(PlayParaJSONObject().apply { path = File(activity.cacheDir, "missing.pcm").absolutePath; isBackground = true })
        assertFalse(audio.isPlaybackSessionActive)
        releaseActionByJs()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun playLastRecording_playsTheLastStoppedTakeInItsFormat() {
        val progress = ArrayList<Double>()
        // Used directly, without the JS layer or its listeners. Only progress reports with state 3
        // are kept, each recorded by its total length.
        val controller = AudioBusinessController(app)
        controller.listener = object : AudioBusinessController.Listener {
            override fun onPlaybackProgress(currentSec: Double, totalSec: Double, progress_: Double, state: Int, decibelFS: Float) {
                if (state == 3) progress.add(totalSec)
            }
        }
        controller.connect()
        idleUntil { controller.isServiceConnected() }
        controller.playLastRecording(activity)
        // With no stopped take yet, playLastRecording starts nothing.
        assertFalse(controller.isPlaybackActive())

        val recorded = controller.startRecord(activity, "take", "wav", 8000f, 16, 2)!!
        assertEquals(File(activity.cacheDir, "take.wav").absolutePath, recorded)
        // 3200 bytes at 8000 Hz, 16-bit, 2 channels (32000 bytes a second) is 0.1 s, which is the
        // total the replay must report.
        mic.say(chunk(3200, 1))
        controller.stopRecord()
        // The test waits for lastStoppedFilePath rather than assuming stopRecord set it at once.
        idleUntil { controller.lastStoppedFilePath != null }
        controller.playLastRecording(activity)
        idleUntil { progress.isNotEmpty() }
        assertEquals(listOf(0.1), progress)
    }

    @Test
    fun releaseActionByJs_releasesEverything_andALaterInitBuildsItAgain() {
        init()
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        releaseActionByJs()
        // Release unbinds the service and drops both listeners.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        assertNull(recorderManager.recordListen)
        assertNull(recorderManager.myPlayerLister)

        init()
        assertTrue(recorderManager.serviceConnected)
        startBackground()
        idleUntil { "begin" in events }
        stopRecordingByJs()
        idleUntil { "complete" in events }
        // A second init rebuilds the binding. A session with no chunks still reports begin and
        // complete.
        assertEquals(listOf("begin", "complete"), events)
    }
}
