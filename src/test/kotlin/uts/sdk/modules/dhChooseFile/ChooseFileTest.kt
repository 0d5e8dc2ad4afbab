/*
 * Tests chooseFileByJs and readTextFileByJs on a Robolectric host activity. Each case calls
 * choose(), whose callbacks log their names into events in call order and keep the last result,
 * then takes the chooser intent the plugin started. answer() delivers a picker result to that same
 * intent. PickedFilesProvider serves content with the display name and type taken from the URI
 * query, and NoPickerHostActivity makes starting the picker throw.
 */
package uts.sdk.modules.dhChooseFile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniHostActivity
import io.dcloud.uts.utsArrayOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileNotFoundException

/** The system's file provider: each picked item is a file in its folder, named and typed as the picker shows it. */
class PickedFilesProvider : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri) = File(context!!.filesDir, "picked/" + uri.lastPathSegment)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
        // The display name comes from ?name=, or else the last segment. The size is the backing
        // file's length, which is 0 when the file does not exist.
        cursor.addRow(arrayOf<Any>(uri.getQueryParameter("name") ?: uri.lastPathSegment!!, file(uri).length()))
        return cursor
    }

    override fun getType(uri: Uri): String? = uri.getQueryParameter("type")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // This throw is what makes a picked() URI without content impossible to copy.
        if (!file(uri).exists()) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** A host whose system has no activity for the picker. */
class NoPickerHostActivity : UniHostActivity() {
    @Deprecated("Deprecated in Java")
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        // Every start throws, so the picker never opens and the case expects 8020004.
        throw ActivityNotFoundException("no picker")
    }
}

@RunWith(RobolectricTestRunner::class)
class ChooseFileTest {
    private lateinit var activity: UniHostActivity
    private val events = ArrayList<String>()
    /**
     * Each holds the last argument and is not reset between calls within a test, so later asserts
     * read the newest result.
     */
    private var success: ChooseFileSuccess? = null
    private var fail: ChooseFileFail? = null
    private var requestCode = 0

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
        Robolectric.setupContentProvider(PickedFilesProvider::class.java, "picked")
    }

    private fun picked(name: String, content: String?, query: String = ""): Uri {
        if (content != null) {
            File(activity.filesDir, "picked").mkdirs()
            File(activity.filesDir, "picked/$name").writeText(content)
        }
        return Uri.parse("content://picked/$name$query")
    }

    /**
     * Null arguments stay null so the plugin's defaults apply, and lists become UTS arrays.
     */
    private fun choose(count: Number? = null, fileTypes: List<String>? = null, extensions: List<String>? = null): Intent {
        val options = ChooseFileOptionsJSONObject()
        options.count = count
        options.fileTypes = fileTypes?.let { utsArrayOf(*it.toTypedArray()) }
        options.extensions = extensions?.let { utsArrayOf(*it.toTypedArray()) }
        options.success = UTSCallback { args -> events.add("success"); success = args[0] as ChooseFileSuccess }
        options.fail = UTSCallback { args -> events.add("fail"); fail = args[0] as ChooseFileFail }
        options.complete = UTSCallback { events.add("complete") }
        chooseFileByJs(options)
        // When nothing was started, as with NoPickerHostActivity, an empty Intent comes back and
        // requestCode keeps its old value.
        val started = shadowOf(activity).nextStartedActivityForResult ?: return Intent()
        requestCode = started.requestCode
        return started.intent
    }

    private fun answer(chooser: Intent, resultCode: Int, data: Intent?) {
        // receiveResult matches the intent to its request code, so chooser must be the intent that
        // choose() returned.
        shadowOf(activity).receiveResult(chooser, resultCode, data)
    }

    private fun clipOf(vararg uris: Uri): Intent {
        val clip = ClipData.newRawUri("picked", uris[0])
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        return Intent().apply { clipData = clip }
    }

    private fun filterOf(chooser: Intent): String {
        val target = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val mimes = target.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)
        return target.type + (mimes?.joinToString(",", " [", "]") ?: "")
    }

    @Test
    fun chooseFileByJs_copiesEachPickedItemIntoTheCacheAndReportsIt() {
        val song = picked("clip", "ID3-song", "?name=Voice.MP3&type=audio/mpeg")
        // The retriever shadow answers only for this registered source, so duration 1234 belongs
        // to this URI.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, song), MediaMetadataRetriever.METADATA_KEY_DURATION, "1234")
        val plain = File(activity.filesDir, "local.txt").apply { writeText("hello") }

        val chooser = choose(count = 3, extensions = listOf("mp3", "txt"))
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val target = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, target.action)
        // A count above 1 sets EXTRA_ALLOW_MULTIPLE.
        assertTrue(target.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals(8020, requestCode)

        answer(chooser, Activity.RESULT_OK, clipOf(song, Uri.fromFile(plain)))

        assertEquals(listOf("success", "complete"), events)
        val files = success!!.files
        assertEquals(2, files.size)
        val first = files[0]
        // The copy is named after the provider's display name, and size 8 is the length of
        // ID3-song.
        assertEquals("file://" + File(activity.cacheDir, "Voice.MP3").absolutePath, first.path)
        assertEquals("Voice.MP3", first.name)
        assertEquals(8.0, first.size.toDouble(), 0.0)
        assertEquals("audio/mpeg", first.type)
        assertEquals("mp3", first.extension)
        assertEquals(1234.0, first.duration.toDouble(), 0.0)
        assertEquals("ID3-song", File(activity.cacheDir, "Voice.MP3").readText())
        val second = files[1]
        assertTrue(second.name, second.name.matches(Regex("file_\\d+")))
        assertEquals(5.0, second.size.toDouble(), 0.0)
        assertEquals("application/octet-stream", second.type)
        assertEquals("", second.extension)
        assertEquals(0.0, second.duration.toDouble(), 0.0)
    }

    @Test
    fun readTextFileByJs_givesLfLinesWithAFinalLf() {
        val file = File(activity.cacheDir, "notes.txt").apply { writeText("one\r\ntwo\rthree") }
        assertEquals("one\ntwo\nthree\n", readTextFileByJs(file.absolutePath))
        assertEquals("one\ntwo\nthree\n", readTextFileByJs("file://" + file.absolutePath))
        assertEquals("", readTextFileByJs(File(activity.cacheDir, "missing.txt").absolutePath))
    }

    @Test
    fun pickerFilter_followsExtensionsFirstThenFileTypes() {
        val docs = "*/* [" + DOC_MIME_TYPES.joinToString(",") + "]"
        val cases = listOf(
            Triple(null, listOf("PNG"), "image/png"),
            Triple(null, listOf("png", "JPG", "jpeg"), "image/*"),
            Triple(null, listOf("pdf", "zip"), "*/* [application/pdf,application/zip]"),
            Triple(null, listOf("foo", "bar"), "application/octet-stream"),
            Triple(listOf("video"), listOf("pdf"), "application/pdf"),
            Triple(listOf("video"), null, "video/*"),
            Triple(listOf("doc"), null, docs),
            Triple(listOf("all", "image"), null, "*/*"),
            Triple(listOf("image", "audio", "image"), null, "*/* [image/*,audio/*]"),
            Triple(listOf("text", "nothing"), null, "text/*"),
            Triple(listOf("nothing"), null, "*/*"),
            Triple(listOf("nothing", "else"), null, "*/*"),
            Triple(null, null, "*/*")
        )
        for ((types, exts, expected) in cases) {
            assertEquals("types=$types extensions=$exts", expected, filterOf(choose(fileTypes = types, extensions = exts)))
        }
        // With count 1 the extra is absent, not merely false.
        val single = choose(count = 1).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertFalse(single.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE))
    }

    @Test
    fun count_capsThePickedItemsKept_andZeroKeepsAll() {
        val uris = arrayOf(picked("a.txt", "a"), picked("b.txt", "b"), picked("c.txt", "c"))
        // count 2 keeps the first two in clip order, and count 0 keeps all.
        answer(choose(count = 2), Activity.RESULT_OK, clipOf(*uris))
        assertEquals(listOf("a.txt", "b.txt"), success!!.files.map { it.name })

        answer(choose(count = 0), Activity.RESULT_OK, clipOf(*uris))
        assertEquals(listOf("a.txt", "b.txt", "c.txt"), success!!.files.map { it.name })
    }

    @Test
    fun singlePick_comesInTheIntentData() {
        answer(choose(), Activity.RESULT_OK, Intent().setData(picked("one.csv", "1,2", "?type=text/csv")))
        assertEquals(listOf("one.csv"), success!!.files.map { it.name })
        assertEquals("text/csv", success!!.files[0].type)
    }

    @Test
    fun backingOutOrAnEmptyAnswer_failsWith8020001ThenCompletes() {
        // Backing out and an OK with no data both fail with 8020001, and complete follows.
        answer(choose(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf("fail", "complete"), events)
        assertEquals(8020001.0, fail!!.errCode.toDouble(), 0.0)
        // The message and subject come from ChooseFileErrors and UniErrorSubject, as
        // ChooseFileFailImpl sets them.
        assertEquals("用户取消选择", fail!!.errMsg)
        assertEquals("dh-choose-file", fail!!.errSubject)

        events.clear()
        answer(choose(), Activity.RESULT_OK, Intent())
        assertEquals(listOf("fail", "complete"), events)
        assertEquals(8020001.0, fail!!.errCode.toDouble(), 0.0)
    }

    @Test
    fun itemsThatCannotBeCopied_areDropped_andNoneCopiedFailsWith8020003() {
        val gone = picked("gone.txt", null)
        // gone.txt cannot be copied and is dropped, while the other item still succeeds.
        answer(choose(count = 2), Activity.RESULT_OK, clipOf(gone, picked("kept.txt", "k")))
        assertEquals(listOf("kept.txt"), success!!.files.map { it.name })

        events.clear()
        // With nothing copied, the call fails with 8020003.
        answer(choose(), Activity.RESULT_OK, Intent().setData(gone))
        assertEquals(listOf("fail", "complete"), events)
        assertEquals(8020003.0, fail!!.errCode.toDouble(), 0.0)
        assertEquals("文件读取失败", fail!!.errMsg)
    }

    @Test
    fun resultsForOtherRequestCodes_leaveThePickerWaiting() {
        val chooser = choose()
        val other = Intent("other.action")
        // A result for another request code fires no callback, and the picker's later answer is
        // still handled.
        activity.startActivityForResult(other, 1234)
        shadowOf(activity).receiveResult(other, Activity.RESULT_OK, Intent())
        assertTrue(events.isEmpty())
        answer(chooser, Activity.RESULT_OK, Intent().setData(picked("late.txt", "x")))
        assertEquals(listOf("success", "complete"), events)
    }

    @Test
    fun aPickerThatCannotStart_failsWith8020004() {
        activity = Robolectric.buildActivity(NoPickerHostActivity::class.java).setup().get()
        // fail and complete arrive before choose() returns, without any looper idling.
        choose()
        assertEquals(listOf("fail", "complete"), events)
        assertEquals(8020004.0, fail!!.errCode.toDouble(), 0.0)
        assertEquals("初始化失败", fail!!.errMsg)
    }
}
