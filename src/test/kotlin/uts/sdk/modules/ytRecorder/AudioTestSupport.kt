/*
 * Test doubles and helpers for driving the recorder plugin under Robolectric. Microphone replaces
 * the AudioRecord source, so a test decides exactly which bytes each read returns. Speaker listens
 * to AudioTrack writes, so a test can hold the player inside its first write. listenToRecorder
 * turns plugin callbacks into strings in a shared list that tests compare as a whole, while
 * idleUntil and settle run the main looper as worker threads go on. resetAudioSingletons must run
 * before a test installs its doubles, so no state from an earlier test carries over.
 */
package uts.sdk.modules.ytRecorder

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Looper
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSCallback
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import uts.sdk.modules.recorder.BackgroundAudioManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The microphone: hands the recorder the chunks the test feeds, one a read, and nothing in between. */
class Microphone : ShadowAudioRecord.AudioRecordSource {
    private val chunks = LinkedBlockingQueue<ByteArray>()
    private val reads = AtomicInteger()

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        reads.incrementAndGet()
        // The short poll keeps the recorder's read loop turning: with nothing queued the read
        // reports 0 bytes instead of blocking, so pause, stop and cancel are noticed between
        // chunks.
        val chunk = chunks.poll(2, TimeUnit.MILLISECONDS) ?: return 0
        System.arraycopy(chunk, 0, audioData, offsetInBytes, chunk.size)
        return chunk.size
    }

    /** Feeds the chunk and waits until the recorder has handled it and come back for more. */
    fun say(chunk: ByteArray) {
        chunks.add(chunk)
        val deadline = System.currentTimeMillis() + 5_000
        // Both waits share one 5 s deadline and end quietly on timeout, leaving the test's later
        // assertions to show the failure. First the chunk must be taken. Then the read counter
        // must move past its value at that moment, which shows the recorder finished with the
        // chunk and asked again.
        while (chunks.isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(1)
        val after = reads.get()
        while (reads.get() <= after && System.currentTimeMillis() < deadline) Thread.sleep(1)
    }

    fun install(): Microphone {
        ShadowAudioRecord.setSourceProvider { this }
        return this
    }
}

/**
 * For example chunk(4, 7) gives four bytes that are all 7, so a file's contents show which chunk
 * they came from.
 */
fun chunk(size: Int, value: Int) = ByteArray(size) { value.toByte() }

/** Listens to the recorder as a host page would, noting each event; onComplete gets the file path. */
fun listenToRecorder(events: MutableList<String>, onComplete: (String) -> Unit) = recordListerByJs(RecordListenJSONObject().apply {
    onRecordBegin = UTSCallback { events.add("begin") }
    recordingAction = UTSCallback { events.add("frame " + (it[0] as ArrayBuffer).byteLength + " " + it[1]) }
    onRecordPaused = UTSCallback { events.add("paused") }
    onRecordCancelled = UTSCallback { events.add("cancelled") }
    onRecordComplete = UTSCallback { onComplete(it[0] as String); events.add("complete") }
})

/** Runs what is posted to the main looper until the condition holds. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        // After 10 s it returns without failing, and the caller's next assertion reports the
        // problem.
        if (condition() || System.currentTimeMillis() > deadline) return
        Thread.sleep(5)
    }
}

/** Lets posted work and the worker threads run for a moment. */
fun settle() = repeat(10) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(10)
}

/** The plugin keeps process-wide singletons; each test starts them afresh, as a new app process would. */
fun resetAudioSingletons() {
    releaseActionByJs()
    // Clears the static INSTANCE field by reflection, so the next getInstance builds a new
    // manager.
    BackgroundAudioManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

/** The audio track: holds the first write until the test lets it through. */
class Speaker : ShadowAudioTrack.OnAudioDataWrittenListener {
    private val firstWrite = CountDownLatch(1)
    private val release = CountDownLatch(1)
    /**
     * Starts at 2 and counts every write, so it opens on the second write whatever happened to the
     * first.
     */
    private val secondWrite = CountDownLatch(2)

    override fun onAudioDataWritten(audioTrack: AudioTrack, audioData: ByteArray, format: AudioFormat) {
        secondWrite.countDown()
        if (firstWrite.count > 0) {
            firstWrite.countDown()
            // Blocks the thread calling write, not the test, for up to 10 s, so the test can act
            // while one chunk is in flight.
            release.await(10, TimeUnit.SECONDS)
        }
    }

    fun awaitFirstWrite() = firstWrite.await(10, TimeUnit.SECONDS)

    fun letThrough() = release.countDown()

    /** Waits until the player has written a second time, so it is past the first chunk's bookkeeping. */
    fun awaitSecondWrite() = secondWrite.await(10, TimeUnit.SECONDS)

    fun install(): Speaker {
        ShadowAudioTrack.addAudioDataListener(this)
        return this
    }
}
