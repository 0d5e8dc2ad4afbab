/*
 * Tests the share plugin's entry points on a Robolectric host. setUp registers a system chooser
 * activity as share target and starts a local HTTP server that serves remote files for download.
 * options() builds a ShareOptionsJSONObject whose callbacks append (name, argument) pairs to
 * events. received() and streams() unpack what the target got, and assertFail checks a failure and
 * clears events. Shares of local content finish before the call returns, while remote downloads
 * finish only after awaitComplete.
 */
package uts.sdk.modules.lizhaoSharePlus

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniHostActivity
import io.dcloud.uts.utsArrayOf
import org.junit.After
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
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SharePlusTest {
    private lateinit var activity: UniHostActivity
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val events = ArrayList<Pair<String, Any?>>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
        addTarget(ComponentName("android", "android.ChooserActivity"), Intent.ACTION_CHOOSER)
        // Port 0 binds a free port and backlog 0 takes the system default. base is read from the
        // bound address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path.startsWith("/files/")) ("pdf:" + exchange.requestURI.path).toByteArray() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        base = "http://127.0.0.1:" + server.address.port
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Adds an activity with a DEFAULT-category filter for the action and the optional data type,
     * so the shadow package manager resolves matching intents to it.
     */
    private fun addTarget(component: ComponentName, action: String, type: String? = null) {
        val pm = shadowOf(activity.packageManager)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            type?.let { addDataType(it) }
        })
    }

    private fun local(name: String, content: String = name): String =
        File(activity.filesDir, name).apply { writeText(content) }.absolutePath

    /**
     * block runs after the callbacks are set, so a case can replace them.
     */
    private fun options(block: ShareOptionsJSONObject.() -> Unit) = ShareOptionsJSONObject().apply {
        success = UTSCallback { events.add("success" to it[0]) }
        fail = UTSCallback { events.add("fail" to it[0]) }
        complete = UTSCallback { events.add("complete" to it[0]) }
        block()
    }

    private fun names() = events.map { it.first }
    private fun result() = events.first { it.first == "success" }.second as ShareResult
    private fun failure() = events.first { it.first == "fail" }.second as ShareFail

    /** The intent the share target received: the one inside the chooser, or the direct one. */
    private fun received(): Intent {
        // nextStartedActivity removes the intent it returns, so each call takes the next share
        // started.
        val started = shadowOf(activity).nextStartedActivity!!
        return if (started.action == Intent.ACTION_CHOOSER) started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else started
    }

    /**
     * Several files arrive as an ArrayList extra and one file as a single Uri. When there is none,
     * the list is empty.
     */
    private fun streams(intent: Intent): List<Uri> =
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: listOfNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

    /** Downloads run on a worker thread and the share is posted back to the main looper. */
    private fun awaitComplete() {
        val deadline = System.currentTimeMillis() + 10_000
        while ("complete" !in names() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun assertFail(code: Int, message: String) {
        assertEquals(listOf("fail", "complete"), names())
        assertEquals(code.toDouble(), failure().errCode.toDouble(), 0.0)
        assertEquals(message, failure().errMsg)
        assertEquals("lizhao-share-plus", failure().errSubject)
        // fail and complete must receive the very same error object.
        assertTrue(events[0].second === events[1].second)
        events.clear()
    }

    @Test
    fun shareByJs_sharesTextUrlAndFilesThroughTheChooser() {
        val a = local("a.png")
        val b = local("b.png")
        shareByJs(options {
            // file repeats an entry of files, which also holds a padded copy of a and an empty
            // string. Only a and then b are shared, so entries are trimmed, blanks dropped and
            // duplicates removed.
            text = " hello "; url = "https://example.org/x"; file = a; files = utsArrayOf(" $a ", b, "")
            mimeType = "image/png"; chooserTitle = "Send"
        })
        assertEquals(listOf("success", "complete"), names())
        // peek leaves the chooser queued so received() can still take it.
        val chooser = shadowOf(activity).peekNextStartedActivity()!!
        assertEquals("Send", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val sent = received()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.action)
        assertEquals("image/png", sent.type)
        // The text is trimmed and joined to the url by a newline.
        assertEquals("hello\nhttps://example.org/x", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(listOf(Uri.fromFile(File(a)), Uri.fromFile(File(b))), streams(sent))
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val result = result()
        assertEquals("android", result.platform)
        assertTrue(result.completed)
        assertEquals("", result.targetPackage)
        assertEquals(listOf(a, b), result.filesResolved.map { it.path })
    }

    @Test
    fun shareByAndroidByJs_sharesWithoutNormalizing() {
        // Here file alone does not count as content, so the share is empty and fails with 9011002,
        // while files alone succeeds.
        shareByAndroidByJs(options { file = local("only-file.txt") })
        assertFail(9011002, "分享内容为空")

        val a = local("a.txt")
        shareByAndroidByJs(options { files = utsArrayOf(a) })
        assertEquals(listOf("success", "complete"), names())
        val sent = received()
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("*/*", sent.type)
        assertEquals(listOf(Uri.fromFile(File(a))), streams(sent))
    }

    @Test
    fun shareTextByJs_sharesOnlyTheText() {
        // Only the text is sent; url and files are left out.
        shareTextByJs(options { text = "note"; url = "https://example.org"; files = utsArrayOf(local("x.txt")) })
        val sent = received()
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("note", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(streams(sent).isEmpty())
        assertEquals(listOf("success", "complete"), names())
    }

    @Test
    fun shareUrlByJs_joinsTextAndUrl_andRefusesOtherSchemes() {
        shareUrlByJs(options { text = "see"; url = "http://example.org/a"; file = local("x.txt") })
        val sent = received()
        // Text and url are joined, and the file is left out.
        assertEquals("see\nhttp://example.org/a", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(streams(sent).isEmpty())
        events.clear()

        shareUrlByJs(options { url = "ftp://example.org/a" })
        // A scheme other than http or https fails validation with 9011002.
        assertFail(9011002, "url 仅支持 http/https")
    }

    @Test
    fun shareFileByJs_downloadsRemoteFilesThenShares() {
        val local = local("local.txt")
        shareFileByJs(options { files = utsArrayOf("$base/files/report.pdf", local); mimeType = "application/pdf" })
        // Nothing has been reported yet when the call returns.
        assertTrue(events.isEmpty())
        awaitComplete()
        assertEquals(listOf("success", "complete"), names())
        // The download keeps the URL's last segment as its name, in the plugin's folder under the
        // cache dir.
        val downloaded = File(activity.cacheDir, "lizhao-share-plus/report.pdf")
        assertEquals("pdf:/files/report.pdf", downloaded.readText())
        assertEquals(listOf(Uri.fromFile(downloaded), Uri.fromFile(File(local))), streams(received()))
        // original keeps the URL, while path is the local copy.
        assertEquals("$base/files/report.pdf", result().filesResolved[0].original)
    }

    @Test
    fun remoteFiles_areNamedByStrategyIntoTheDownloadDir() {
        val dir = File(activity.filesDir, "dl").absolutePath
        // hash names the file share_ plus the absolute String.hashCode() of the whole URL, query
        // included, then the path's extension. downloadDir replaces the default folder.
        shareFileByJs(options { file = "$base/files/a%23b.pdf?x=1"; downloadDir = dir; fileNameStrategy = "hash" })
        awaitComplete()
        val hashed = "share_" + Math.abs("$base/files/a%23b.pdf?x=1".hashCode()) + ".pdf"
        assertEquals(listOf(Uri.fromFile(File(dir, hashed))), streams(received()))
        events.clear()

        // timestamp gives <digits>_<index> plus the extension when the name has one: one.txt
        // becomes <digits>_0.txt and two becomes <digits>_1.
        shareFileByJs(options { files = utsArrayOf("$base/files/one.txt", "$base/files/two"); fileNameStrategy = "timestamp" })
        awaitComplete()
        val names = streams(received()).map { it.lastPathSegment!! }
        assertTrue(names.toString(), names[0].matches(Regex("\\d+_0\\.txt")) && names[1].matches(Regex("\\d+_1")))
    }

    @Test
    fun remoteFileNames_areSanitized() {
        // Sanitizing trims the name and turns # and & into _. A blank name becomes share-file.
        assertEquals("a_1_b.pdf", sanitizeRemoteFileNameByAndroid(" a#1&b.pdf "))
        assertEquals("share-file", sanitizeRemoteFileNameByAndroid("  "))
        // Extraction takes the last path segment without the query and turns : and % into _
        // without decoding. An empty segment gives share-file.
        assertEquals("x_y_3F.txt", extractRemoteFileNameByAndroid("https://h/p/x:y%3F.txt?q=1"))
        assertEquals("share-file", extractRemoteFileNameByAndroid("https://h/dir/"))
        // keep and any unknown strategy both keep the name whole, double extension included.
        val keep = ShareOptions(fileNameStrategy = "keep")
        assertEquals("name.tar.gz", resolveRemoteFileNameByAndroid("https://h/name.tar.gz", keep, 0))
        assertEquals("name.tar.gz", resolveRemoteFileNameByAndroid("https://h/name.tar.gz", ShareOptions(fileNameStrategy = "other"), 0))
    }

    @Test
    fun aFailedDownloadAmongSeveral_failsTheWholeShareWith9011004() {
        // One 404 among several fails the whole share with 9011004, and no activity is started.
        shareFileByJs(options { files = utsArrayOf("$base/missing.pdf", "$base/files/ok.pdf") })
        awaitComplete()
        assertFail(9011004, "remote download failed")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun autoDownloadRemoteFalse_sharesTheUrlAsItIs() {
        // With autoDownloadRemote false, the URL itself is shared as the stream before the call
        // returns.
        shareFileByJs(options { file = "$base/files/raw.pdf"; autoDownloadRemote = false })
        assertEquals(listOf("success", "complete"), names())
        assertEquals(listOf(Uri.parse("$base/files/raw.pdf")), streams(received()))
    }

    @Test
    fun missingFiles_fail9011003_unlessAnotherOfSeveralExists() {
        val gone = File(activity.filesDir, "gone.txt").absolutePath
        shareFileByJs(options { file = gone })
        // A single missing file fails with its path in the message.
        assertFail(9011003, "file not found: $gone")

        shareFileByJs(options { files = utsArrayOf(gone, "$gone.2") })
        // When all of several files are missing, the message is a general one.
        assertFail(9011003, "share files are not accessible")

        val kept = local("kept.txt")
        // One existing file among missing ones is shared alone.
        shareFileByJs(options { files = utsArrayOf(gone, kept) })
        assertEquals(listOf(Uri.fromFile(File(kept))), streams(received()))
    }

    @Test
    fun targetPackage_goesStraightToTheApp_or9011005() {
        shareTextByJs(options { text = "hi" })
        // Takes the text share off the queue, so the later received() sees only the package share.
        received()
        events.clear()
        shareFileByJs(options { file = local("t.txt"); targetPackage = "com.example.notes" })
        // With no activity of that package registered, the share fails with 9011005 and names the
        // package.
        assertFail(9011005, "target app not found: com.example.notes")

        addTarget(ComponentName("com.example.notes", "com.example.notes.Share"), Intent.ACTION_SEND, "*/*")
        // The package is trimmed, and the ACTION_SEND intent carries it as its package.
        shareFileByJs(options { file = local("t.txt"); targetPackage = " com.example.notes " })
        val sent = received()
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.example.notes", sent.`package`)
        assertEquals("com.example.notes", result().targetPackage)
    }

    @Test
    fun noShareTarget_fails9011001() {
        // Without the chooser no target remains, so the share fails with 9011001.
        shadowOf(activity.packageManager).removeActivity(ComponentName("android", "android.ChooserActivity"))
        shareTextByJs(options { text = "hi" })
        assertFail(9011001, "no available share target")
    }

    @Test
    fun shareWithSystemByJs_mapsTypeAndPathToAShare() {
        val photo = local("photo.bin")
        // Registers only success, so names() holds just success when the share works.
        fun share(block: ShareWithSystemOptionsJSONObject.() -> Unit): Intent {
            events.clear()
            shareWithSystemByJs(ShareWithSystemOptionsJSONObject().apply {
                success = UTSCallback { events.add("success" to it[0]) }
                block()
            })
            assertEquals(listOf("success"), names())
            return received()
        }
        // type text sends summary rather than text and attaches no file.
        val asText = share { type = "text"; text = "plain"; summary = "sum"; path = photo }
        assertEquals("sum", asText.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(streams(asText).isEmpty())
        assertEquals("image/*", share { type = "image"; path = photo }.type)
        // mimeType overrides the type's default.
        assertEquals("video/mp4", share { type = "video"; path = photo; mimeType = "video/mp4" }.type)
        val asFile = share { type = "unknown"; path = photo; text = "t" }
        assertEquals(listOf("*/*", "t"), listOf(asFile.type, asFile.getStringExtra(Intent.EXTRA_TEXT)))
        assertEquals(listOf(Uri.fromFile(File(photo))), streams(asFile))
        assertEquals("u\nhttps://e.org", share { text = "u"; url = "https://e.org" }.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun canIShareByJs_reportsSupport_orTheValidationError() {
        val ok = canIShareByJs(options { text = "x" })
        // A supported share gives adapter uts-android and an empty reason.
        assertEquals(listOf(true, "uts-android", ""), listOf(ok.supported, ok.adapter, ok.reason))
        // Blank text counts as missing, so the adapter is empty and the reason is the validation
        // message.
        val bad = canIShareByJs(options { text = "  " })
        assertEquals(listOf(false, "", "text/url/file/files 至少传一项"), listOf(bad.supported, bad.adapter, bad.reason))
        // The Android variant reports support even with no content.
        assertTrue(canIShareByAndroidByJs(options { }).supported)
    }

    @Test
    fun prepareShareByJs_resolvesPresetFilesAndTips() {
        val remote = prepareShareByJs(options { files = utsArrayOf("$base/a.png", " /b.png "); targetPackage = "com.x" })
        assertTrue(remote.canShare)
        assertEquals("remoteFile", remote.preset)
        assertEquals("remoteFile", remote.normalized.preset)
        assertTrue(remote.needsDownload)
        assertEquals(listOf("$base/a.png", "/b.png"), remote.filesResolved.map { it.path })
        assertEquals(listOf("*/*", "*/*"), remote.filesResolved.map { it.mimeType })
        assertEquals(listOf(
            "远程文件会在正式分享时先下载到本地缓存，再交给系统分享面板",
            "未传 mimeType 时会使用 */*，建议按文件类型传入更精确的 MIME",
            "targetPackage 主要用于 Android 直达目标应用，目标应用不存在时会返回 9011005"
        ), remote.tips.toList())

        // With no download and a given mimeType, only the tip that the check passed remains.
        val raw = prepareShareByJs(options { file = "$base/a.png"; autoDownloadRemote = false; mimeType = "image/png" })
        assertFalse(raw.needsDownload)
        assertEquals(listOf("参数已通过预检，可以继续调用 share/shareText/shareUrl/shareFile"), raw.tips.toList())

        val invalid = prepareShareByJs(options { url = "mailto:x" })
        // An invalid url gives canShare false, an empty adapter, and the validation message as
        // both reason and only tip. The preset is still link, from the url.
        assertEquals(listOf(false, "url 仅支持 http/https", "", "link"), listOf(invalid.canShare, invalid.reason, invalid.adapter, invalid.preset))
        assertEquals(listOf("url 仅支持 http/https"), invalid.tips.toList())
    }

    @Test
    fun presets_resolveFromFilesMimeTypeAndUrl() {
        fun preset(block: ShareOptionsJSONObject.() -> Unit) = prepareShareByJs(options(block)).preset
        // image comes from the extension or from a mimeType prefix, both case-insensitive. .mov
        // gives video and other files give file. Text with a url is link, text alone is text, and
        // an explicit preset wins.
        assertEquals("image", preset { file = "/p/IMG.JPG" })
        assertEquals("image", preset { file = "/p/doc"; mimeType = "Image/heic" })
        assertEquals("video", preset { file = "/p/clip.mov" })
        assertEquals("file", preset { file = "/p/clip.txt" })
        assertEquals("link", preset { text = "t"; url = "https://e.org" })
        assertEquals("text", preset { text = "t" })
        assertEquals("file", preset { text = "t"; preset = "file" })
    }

    @Test
    fun normalizeShareFilesByJs_givesTheFilesAndOneMimeType_orFails() {
        // A file repeating an entry of files is dropped, and mimeType is trimmed.
        normalizeShareFilesByJs(options { file = "/a.png"; files = utsArrayOf("/a.png", "/b.png"); mimeType = " image/png " })
        assertEquals(listOf("success", "complete"), names())
        val result = events[0].second as NormalizeShareFilesResult
        assertEquals(listOf("/a.png", "/b.png"), result.filesResolved.map { it.path })
        assertEquals("image/png", result.resolvedMimeType)
        events.clear()

        normalizeShareFilesByJs(options { })
        assertFail(9011002, "text/url/file/files 至少传一项")

        normalizeShareFilesByAndroidByJs(options { })
        assertEquals(listOf("success", "complete"), names())
        assertEquals("*/*", (events[0].second as NormalizeShareFilesResult).resolvedMimeType)
    }
}
