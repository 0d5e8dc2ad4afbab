/*
 * Checks foreground recording through the plugin's JS-facing functions: frame, pause, complete and
 * cancel events, the file left in the cache directory, and the RECORD_AUDIO request. setUp resets
 * the singletons, installs a Microphone and registers a listener before any test runs. Each test
 * grants or refuses the permission itself, since start asks for it when it is missing. Chunks go
 * in through mic.say, which returns only after the recorder has handled them, so the events line
 * up with the chunks.
 */
package uts.sdk.modules.ytRecorder

import android.Manifest
import android.content.pm.PackageManager
import io.dcloud.uts.UniHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ForegroundRecorderTest {
    private lateinit var activity: UniHostActivity
    private lateinit var mic: Microphone
    private val events = ArrayList<String>()
    private var path = ""

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
        resetAudioSingletons()
        mic = Microphone().install()
        initRecordByJs()
        listenToRecorder(events) { path = it }
    }

    private fun start(format: String?) {
        // Every start asks for 16000 Hz mono. A null format is expected to fall back to pcm.
        startRecordingByJs(RecordParaJSONObject().apply { this.format = format; sampleRate = 16000; numChannels = 1 })
    }

    @Test
    fun foregroundRecording_reportsFramesPauseAndTheFinishedWav() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start("wav")
        idleUntil { "begin" in events }
        mic.say(chunk(640, 1))
        pauseRecordingByJs()
        // Said while paused, so it produces no frame event and adds no bytes to the file.
        mic.say(chunk(320, 2))
        resumeRecordingByJs()
        mic.say(chunk(160, 3))
        stopRecordingByJs()
        idleUntil { "complete" in events }
        assertEquals(listOf("begin", "frame 640 640", "paused", "frame 160 160", "complete"), events)
        val file = File(path)
        assertEquals(activity.cacheDir.canonicalPath, file.parentFile!!.canonicalPath)
        assertTrue(path.endsWith(".wav"))
        val bytes = file.readBytes()
        // A 44-byte WAV header plus 640 + 160 data bytes; the 320 bytes said during the pause are
        // absent.
        assertEquals(44 + 800, bytes.size)
        // Data starts right after the header: bytes 44 to 683 hold the first chunk's 1s and bytes
        // 684 to 843 hold the third chunk's 3s.
        assertTrue(bytes.copyOfRange(44, 684).all { it == 1.toByte() } && bytes.copyOfRange(684, 844).all { it == 3.toByte() })
    }

    @Test
    fun stopAndCancel_reportOnce_andCancelRemovesTheFile() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start(null)
        idleUntil { "begin" in events }
        stopRecordingByJs()
        // A second stop must not produce a second complete event.
        stopRecordingByJs()
        idleUntil { "complete" in events }
        assertTrue(path.endsWith(".pcm"))

        events.clear()
        start("pcm")
        idleUntil { "begin" in events }
        mic.say(chunk(320, 5))
        // The new take's file is found by excluding the first one. It already holds the 320 bytes
        // said, so data is written as it arrives.
        val file = activity.cacheDir.listFiles()!!.single { it.name.endsWith(".pcm") && it.path != path }
        assertEquals(320, file.length())
        cancelRecordingByJs()
        cancelRecordingByJs()
        // Repeated cancels and a stop after a cancel add no events: only one cancelled is
        // reported, and the file is deleted.
        stopRecordingByJs()
        idleUntil { "cancelled" in events }
        settle()
        assertEquals(listOf("begin", "frame 320 320", "cancelled"), events)
        assertFalse(file.exists())
    }

    @Test
    fun recordAudio_isAskedFor_deniedStartsNothing_grantedLateStarts() {
        start("pcm")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()
        assertTrue(events.isEmpty())
        // A denied request leaves no pcm file behind.
        assertTrue(activity.cacheDir.listFiles()!!.none { it.name.endsWith(".pcm") })

        // A later try from a new host page, answered with a grant.
        activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
        start("pcm")
        val again = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The grant reaches the new host page with the code of its own request, and recording
        // starts only then.
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idleUntil { "begin" in events }
        stopRecordingByJs()
        idleUntil { "complete" in events }
        assertEquals(listOf("begin", "complete"), events)
    }
}
