/*
 * Runs the plugins end to end in one Robolectric test: readTextFile, chooseFile, shareText, a
 * recording, then playback of that recording, printing each result through out(). The test plays
 * the system around each call: ExampleDocumentsProvider serves the picked documents, the shadow
 * package manager gets a chooser activity, a shadow microphone feeds a generated tone, and the
 * test answers the picker and the permission request itself. Callbacks posted to the main thread
 * run only while runMainLoopUntil idles the looper. Playback uses the path that onRecordComplete
 * delivered.
 */
package example

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniHostActivity
import io.dcloud.uts.utsArrayOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import uts.sdk.modules.dhChooseFile.ChooseFileOptionsJSONObject
import uts.sdk.modules.dhChooseFile.ChooseFileSuccess
import uts.sdk.modules.dhChooseFile.chooseFileByJs
import uts.sdk.modules.dhChooseFile.readTextFileByJs
import uts.sdk.modules.lizhaoSharePlus.ShareOptionsJSONObject
import uts.sdk.modules.lizhaoSharePlus.ShareResult
import uts.sdk.modules.lizhaoSharePlus.shareTextByJs
import uts.sdk.modules.ytRecorder.PlayParaJSONObject
import uts.sdk.modules.ytRecorder.PlayerListerJSONObject
import uts.sdk.modules.ytRecorder.RecordListenJSONObject
import uts.sdk.modules.ytRecorder.RecordParaJSONObject
import uts.sdk.modules.ytRecorder.initPlayerByJs
import uts.sdk.modules.ytRecorder.initRecordByJs
import uts.sdk.modules.ytRecorder.playByJs
import uts.sdk.modules.ytRecorder.playerLinsterByJs
import uts.sdk.modules.ytRecorder.recordListerByJs
import uts.sdk.modules.ytRecorder.startRecordingByJs
import uts.sdk.modules.ytRecorder.stopRecordingByJs
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

/** The system's document provider: serves the files of its folder under their own names. */
class ExampleDocumentsProvider : ContentProvider() {
    private fun file(uri: Uri) = File(context!!.filesDir, "documents/" + uri.lastPathSegment)
    override fun onCreate() = true
    /**
     * Projection, selection and order are ignored; the cursor always holds one row of name and
     * length, e.g. (Photo.PNG, 2048).
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(file(uri).name, file(uri).length())) }
    /**
     * The suffix test is case-sensitive: report.txt is text/plain, and every other name, Photo.PNG
     * included, is image/png.
     */
    override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".txt")) "text/plain" else "image/png"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

/**
 * The host app's part, run under Robolectric: starts the host activity and calls the plugins'
 * ByJs entry points as a page would, playing the system where needed, and prints each result.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private fun out(line: String) = println("[example] $line")

    /**
     * Idles the main looper every 5 ms until done() holds or 10 s pass. A timeout returns
     * silently, so later steps see whatever state was reached.
     */
    private fun runMainLoopUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()

        // readTextFile
        val notes = File(activity.cacheDir, "notes.txt").apply { writeText("first line\r\nsecond line") }
        // The CRLF file comes back as LF lines, as ChooseFileTest asserts. The newlines are
        // escaped so the output stays on one line.
        out("readTextFile(${notes.name}) -> " + readTextFileByJs(notes.absolutePath).replace("\n", "\\n"))

        // chooseFile: the user picks two documents in the system picker.
        Robolectric.setupContentProvider(ExampleDocumentsProvider::class.java, "example.documents")
        val documents = File(activity.filesDir, "documents").apply { mkdirs() }
        File(documents, "report.txt").writeText("quarterly numbers")
        File(documents, "Photo.PNG").writeBytes(ByteArray(2048) { it.toByte() })
        chooseFileByJs(ChooseFileOptionsJSONObject().apply {
            count = 2
            extensions = utsArrayOf("txt", "png")
            success = UTSCallback { res -> (res[0] as ChooseFileSuccess).files.forEach { out("chooseFile -> ${it.name}: ${it.size} bytes, ${it.type}, .${it.extension}, ${it.path}") } }
            fail = UTSCallback { err -> out("chooseFile failed: $err") }
        })
        // chooseFileByJs starts the picker before it returns, so the started intent is already
        // queued on the shadow activity.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Several picks arrive through ClipData rather than the intent's data. The first URI seeds
        // the clip, the second is appended, and success keeps that order.
        val clip = ClipData.newRawUri("picked", Uri.parse("content://example.documents/report.txt"))
        clip.addItem(ClipData.Item(Uri.parse("content://example.documents/Photo.PNG")))
        // Delivers the result under the picker's request code, which is what makes the plugin copy
        // the files and call success.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })

        // shareText: the system's chooser is the share target.
        val chooser = ComponentName("android", "android.ChooserActivity")
        // Robolectric resolves no activities by default. Without this chooser the share fails with
        // 9011001, as SharePlusTest shows.
        shadowOf(activity.packageManager).addActivityIfNotPresent(chooser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shareTextByJs(ShareOptionsJSONObject().apply {
            text = "  Meeting at 10:00  "
            success = UTSCallback { res ->
                val r = res[0] as ShareResult
                out("shareText -> ShareResult(platform=${r.platform}, completed=${r.completed}, activityType='${r.activityType}', targetPackage='${r.targetPackage}', files=${r.filesResolved.size})")
            }
            fail = UTSCallback { err -> out("shareText failed: $err") }
        })
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        out("shareText -> target received ${sent.action} type=${sent.type} text='${sent.getStringExtra(Intent.EXTRA_TEXT)}'")

        // A foreground recording: the microphone hears 0.25 s of a 440 Hz tone at 16000 Hz.
        val tone = ByteArray(8000).also { bytes ->
            for (i in 0 until 4000) {
                // For example, i = 4 gives sin(2π·440·4/16000) = sin(0.691) ≈ 0.637, so the sample
                // is 5099 within the 16-bit range.
                val sample = (8000 * sin(2 * PI * 440 * i / 16000)).toInt()
                // Little-endian 16-bit PCM: 5099 = 0x13EB is stored as 0xEB, then 0x13. The
                // arithmetic shift keeps the sign in the high byte of negative samples.
                bytes[2 * i] = sample.toByte()
                bytes[2 * i + 1] = (sample shr 8).toByte()
            }
        }
        var heard = 0
        val microphone = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Each read gives at most 1280 bytes, capped by the room offered and by what is
                // left: 6 × 1280 = 7680, then 320, then nothing.
                val n = minOf(1280, sizeInBytes, tone.size - heard)
                // Once the tone is spent, a read yields 0 after a short sleep rather than
                // returning empty at once.
                if (n <= 0) { Thread.sleep(2); return 0 }
                System.arraycopy(tone, heard, audioData, offsetInBytes, n)
                heard += n
                return n
            }
        }
        ShadowAudioRecord.setSourceProvider { microphone }
        var recorded: String? = null
        var frames = 0
        var frameBytes = 0.0
        initRecordByJs()
        recordListerByJs(RecordListenJSONObject().apply {
            onRecordBegin = UTSCallback { out("record -> onRecordBegin") }
            // args[1] is summed as a byte count, and frames counts the calls.
            recordingAction = UTSCallback { args -> frames++; frameBytes += (args[1] as Number).toDouble() }
            onRecordPaused = UTSCallback { }
            onRecordCancelled = UTSCallback { out("record -> onRecordCancelled") }
            // recorded stays null until the finished file's path arrives, and the waits below
            // depend on it.
            onRecordComplete = UTSCallback { args -> recorded = args[0] as String }
        })
        startRecordingByJs(RecordParaJSONObject().apply { format = "wav"; sampleRate = 16000; numChannels = 1 })
        val ask = shadowOf(activity).lastRequestedPermission
        out("record -> asked for ${ask.requestedPermissions.joinToString()}; the user allows it")
        // The shadow grant sends no callback by itself, so the result is also delivered by hand
        // with the same request code.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Waits until the whole tone has been read and recordingAction has reported at least as
        // many bytes.
        runMainLoopUntil { heard == tone.size && frameBytes >= tone.size }
        stopRecordingByJs()
        // The path arrives through onRecordComplete after the stop call, so the looper is pumped
        // until it is set.
        runMainLoopUntil { recorded != null }
        out("record -> $frames frames, ${frameBytes.toInt()} bytes; onRecordComplete ${File(recorded!!).name} (${File(recorded!!).length()} bytes with its WAV header)")

        // Play the recorded file in the foreground.
        var complete = false
        initPlayerByJs()
        playerLinsterByJs(PlayerListerJSONObject().apply {
            playingAction = UTSCallback { a -> out("play -> playingAction current=${a[0]}s total=${a[1]}s ratio=${a[2]} dBFS=${"%.1f".format((a[3] as Number).toDouble())}") }
            onPlayerPaused = UTSCallback { out("play -> onPlayerPaused") }
            onPlayerCancelled = UTSCallback { out("play -> onPlayerCancelled") }
            onPlayerComplete = UTSCallback { complete = true; out("play -> onPlayerComplete") }
        })
        playByJs(PlayParaJSONObject().apply { path = recorded!! })
        runMainLoopUntil { complete }
    }
}
