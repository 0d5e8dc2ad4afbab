/*
 * Checks playback and the raw recorder: PCMPlayer's WAV parsing, sample depth and level readings,
 * the JS-facing play controls, and YTRecorder's file naming and WAV header. The le, riffChunk, fmt
 * and riff helpers build little-endian RIFF files byte by byte, so each test can feed an exact
 * header. play runs one PCMPlayer to completion and returns the total length along with the dBFS
 * of each playing report. Speaker holds the first AudioTrack write, so pause and cancel can be
 * sent while a chunk is in flight.
 */
package uts.sdk.modules.ytRecorder

import android.media.AudioFormat
import android.os.Looper
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import uts.sdk.modules.recorder.PCMPlayer
import uts.sdk.modules.recorder.YTRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private lateinit var activity: UniHostActivity
    private val events = ArrayList<String>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
        resetAudioSingletons()
        ShadowAudioTrack.setMinBufferSize(1024)
    }

    private fun le(size: Int, block: ByteBuffer.() -> Unit) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(block).array()

    /**
     * The declared size can differ from the body, which tests a header that misstates its length.
     * An odd-sized body gets one zero pad byte that the declared size leaves out, as RIFF lays out
     * chunks.
     */
    private fun riffChunk(id: String, body: ByteArray, declared: Int = body.size) =
        id.toByteArray() + le(4) { putInt(declared) } + body + ByteArray(body.size and 1)

    private fun fmt(rate: Int, channels: Int, tag: Int = 1, bits: Int = 16) =
        riffChunk("fmt ", le(16) { putShort(tag.toShort()); putShort(channels.toShort()); putInt(rate); putInt(rate * channels * bits / 8); putShort((channels * bits / 8).toShort()); putShort(bits.toShort()) })

    private fun riff(vararg chunks: ByteArray): ByteArray {
        val body = ByteArrayOutputStream().apply { write("WAVE".toByteArray()); chunks.forEach { write(it) } }.toByteArray()
        // The RIFF size counts everything after itself, starting with WAVE.
        return "RIFF".toByteArray() + le(4) { putInt(body.size) } + body
    }

    private fun file(name: String, bytes: ByteArray) = File(activity.cacheDir, name).apply { writeBytes(bytes) }.absolutePath

    /** Plays the file at 16000 Hz mono, 16-bit unless bits or the file says otherwise; gives (total seconds, dBFS of each chunk). */
    private fun play(bytes: ByteArray, bits: Int = 16): Pair<Double, List<Float>> {
        val done = CountDownLatch(1)
        val levels = Collections.synchronizedList(ArrayList<Float>())
        var total = 0.0
        val player = PCMPlayer()
        // Only playing reports add a level. The completed report supplies the total and releases
        // the wait.
        player.playbackProgressCallback = { _, totalTime, _, state, db ->
            if (state == PCMPlayer.STATE_PLAYING) levels.add(db)
            if (state == PCMPlayer.STATE_COMPLETED) { total = totalTime; done.countDown() }
        }
        player.play(file("rule.wav", bytes), 16000f, bits, 1)
        // On timeout the wait ends with total still 0.0, which fails the caller's assertion.
        done.await(10, TimeUnit.SECONDS)
        return total to levels.toList()
    }

    private fun initAndListen() {
        initPlayerByJs()
        playerLinsterByJs(PlayerListerJSONObject().apply {
            playingAction = UTSCallback { events.add("playing " + it[0] + "/" + it[1] + " " + it[2]) }
            onPlayerPaused = UTSCallback { events.add("paused") }
            onPlayerCancelled = UTSCallback { events.add("cancelled") }
            onPlayerComplete = UTSCallback { events.add("complete") }
        })
    }

    @Test
    fun foregroundPlayback_reportsProgressPauseResumeCompleteAndCancel() {
        initAndListen()
        // 8000 Hz mono: the WAV's own format wins over the 44100 Hz stereo asked for.
        val wav = file("take.wav", riff(fmt(8000, 1), riffChunk("data", ByteArray(4096))))
        val speaker = Speaker().install()
        // The WAV's own format overrides the 44100 Hz stereo asked for: 4096 bytes at 8000 Hz mono
        // 16-bit (16000 bytes a second) last 0.256 s.
        playByJs(PlayParaJSONObject().apply { path = wav; sampleRate = 44100; numChannels = 2 })
        speaker.awaitFirstWrite()
        pausePlaybackByJs()
        speaker.letThrough()
        // Waiting for the second write and then settling shows that a pause sent mid-chunk reports
        // paused before any progress event.
        speaker.awaitSecondWrite()
        settle()
        assertEquals(listOf("paused"), events)
        resumePlaybackByJs()
        idleUntil { "complete" in events }
        // The two progress events follow paused in either order. Each carries position, total and
        // a fraction, 0.5 and then 1.0.
        assertEquals(setOf("playing 0.128/0.256 0.5", "playing 0.256/0.256 1.0"), events.subList(1, 3).toSet())
        assertEquals(listOf("complete"), events.drop(3))

        events.clear()
        val gate = Speaker().install()
        playByJs(PlayParaJSONObject().apply { path = wav })
        gate.awaitFirstWrite()
        pausePlaybackByJs()
        gate.letThrough()
        cancelPlaybackByJs()
        idleUntil { "cancelled" in events }
        assertEquals(listOf("paused", "cancelled"), events)
    }

    @Test
    fun releaseActionByJs_afterAForegroundPlay_leavesNothingPostedThatThrows() {
        initAndListen()
        playByJs(PlayParaJSONObject().apply { path = file("short.pcm", ByteArray(4096)) })
        idleUntil { "complete" in events }
        releaseActionByJs()
        // Anything still posted to the main looper after release runs here. A task that threw
        // would fail the test, and no event may follow complete.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("complete", events.last())
    }

    @Test
    fun wavParsing_findsFmtAndData_skipsPaddedChunks_andFallsBackToRaw() {
        val data = riffChunk("data", ByteArray(4096))
        // The 3-byte LIST chunk is padded to 4 and skipped, so data is found and 4096 bytes at
        // 8000 Hz play for 0.256 s.
        assertEquals(0.256, play(riff(fmt(8000, 1), riffChunk("LIST", ByteArray(3)), data)).first, 1e-9)
        // A declared data size of 100000, larger than the file, is cut to the 4096 bytes present.
        assertEquals(0.256, play(riff(fmt(8000, 1), riffChunk("data", ByteArray(4096), declared = 100_000))).first, 1e-9)
        val noFmt = riff(data)
        // Without a fmt chunk, or with the non-PCM tag 3, the whole file including its header
        // plays raw at 16000 Hz mono 16-bit, which is 32000 bytes a second.
        assertEquals(noFmt.size / 32000.0, play(noFmt).first, 1e-9)
        val float = riff(fmt(8000, 1, tag = 3), data)
        assertEquals(float.size / 32000.0, play(float).first, 1e-9)
        // A headerless file plays for 4096 / 32000 = 0.128 s.
        assertEquals(0.128, play(ByteArray(4096)).first, 1e-9)
    }

    @Test
    fun samplesWiderThan16Bits_playAtTheirOwnDepth() {
        val encodings = Collections.synchronizedSet(HashSet<Int>())
        ShadowAudioTrack.addAudioDataListener { _, _, format -> encodings.add(format.encoding) }
        // 24-bit packed at 8000 Hz mono is 24000 bytes a second, so 12000 bytes last 0.5 s and
        // reach AudioTrack as 24-bit packed.
        assertEquals(0.5, play(riff(fmt(8000, 1, bits = 24), riffChunk("data", ByteArray(12_000)))).first, 1e-9)
        assertEquals(setOf(AudioFormat.ENCODING_PCM_24BIT_PACKED), encodings)
        encodings.clear()
        // A raw file with bits 32 plays as 32-bit PCM: 4096 / 64000 = 0.064 s.
        assertEquals(0.064, play(ByteArray(4096), bits = 32).first, 1e-9)
        assertEquals(setOf(AudioFormat.ENCODING_PCM_32BIT), encodings)
    }

    @Test
    fun dbfs_isEstimatedFromEachChunksRms() {
        // The little-endian samples of 0x4000 = 16384 are half of full scale 32768, giving
        // 20·log10(0.5) ≈ −6.02 dBFS. The silent second chunk reads at the −200 floor.
        val half = ByteArray(2048) { if (it % 2 == 0) 0 else 0x40 }
        val levels = play(half + ByteArray(2048)).second
        assertEquals(-6.0206, levels[0].toDouble(), 1e-3)
        assertEquals(-200.0, levels[1].toDouble(), 1e-3)
    }

    @Test
    fun recorderOutput_staysInTheCacheDir_withANormalisedFormatAndPatchedWavHeader() {
        val mic = Microphone().install()
        val states = Collections.synchronizedList(ArrayList<Int>())
        val recorder = YTRecorder()
        recorder.audioFrameCallback = { _, _, state, _ -> states.add(state) }
        // A name that climbs out of the cache directory is refused: there is no path, no file
        // beside the cache directory and no frame callback.
        recorder.startRecording("../escape", "pcm", 16000f, 16, 1)
        assertNull(recorder.lastRecordingPath)
        assertFalse(File(activity.cacheDir.parentFile, "escape.pcm").exists())
        assertEquals(emptyList<Int>(), states)

        // The name and format are trimmed and lower-cased to take.wav. The header then shows 8000
        // Hz, 16-bit, 2 channels rather than the 100 Hz, 8-bit, 5 channels asked for.
        recorder.startRecording(" take.WAV ", " WAV ", 100f, 8, 5)
        assertEquals(File(activity.cacheDir, "take.wav").absolutePath, recorder.lastRecordingPath)
        mic.say(chunk(400, 9))
        recorder.stopRecording()
        val header = ByteBuffer.wrap(File(activity.cacheDir, "take.wav").readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        val fields = listOf(header.getInt(4), header.getShort(22).toInt(), header.getInt(24), header.getInt(28), header.getShort(32).toInt(), header.getShort(34).toInt(), header.getInt(40))
        // The RIFF size is 36 + 400 data bytes = 436, the byte rate is 8000 × 2 × 2 = 32000, and
        // the block align is 4.
        assertEquals(listOf(436, 2, 8000, 32000, 4, 16, 400), fields)

        // With format mp3 and the name raw.pcm, the file holds exactly the 100 bytes said, with no
        // header.
        recorder.startRecording("raw.pcm", "mp3", 16000f, 16, 1)
        mic.say(chunk(100, 1))
        recorder.stopRecording()
        assertEquals(100, File(activity.cacheDir, "raw.pcm").length())
    }
}
