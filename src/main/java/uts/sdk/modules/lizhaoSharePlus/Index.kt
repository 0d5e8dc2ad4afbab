/*
 * Implements system sharing on Android. Caller options are normalized and validated, then turned
 * into an ACTION_SEND or ACTION_SEND_MULTIPLE intent that is shown through a chooser or sent
 * straight to one app package. Public entry points pass options through normalizeOptions and
 * validateOptions before any Android work. The ByJs wrappers copy a JSON-shaped options object
 * into ShareOptions and forward it to one entry point. Outcomes reach the caller through success
 * or fail, followed by complete with the same value. Remote http/https files can be downloaded to
 * a local folder first, and that work is started on a new thread instead of the caller's.
 */
package uts.sdk.modules.lizhaoSharePlus

import android.content.Intent
import android.net.Uri
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.replace
import io.dcloud.uts.toString
import io.dcloud.uts.utsArrayOf
import java.util.ArrayList

val UniErrorSubject: String = "lizhao-share-plus"

/**
 * Maps error codes to messages. Every errCode passed to ShareFailImpl in this file is a key here,
 * though each call site builds its own errMsg instead of reading this map.
 */
val ShareErrors = Map<Number, String>(utsArrayOf(
    utsArrayOf(9011001, "platform unsupported"),
    utsArrayOf(9011002, "invalid options"),
    utsArrayOf(9011003, "file not found"),
    utsArrayOf(9011004, "remote download failed"),
    utsArrayOf(9011005, "app not found"),
    utsArrayOf(9011006, "user cancel"),
    utsArrayOf(9011007, "permission denied"),
    utsArrayOf(9011008, "system error"),
    utsArrayOf(9011009, "not implemented")
))

/**
 * Turns null into the empty string and trims everything else, so later checks can compare against
 * "" without null handling; for example, "  hi " becomes "hi".
 */
fun safeText(value: String?): String {
    if (value === null) {
        return ""
    }
    return value.trim()
}

/**
 * Returns a new ShareOptions in which every text field is trimmed and non-null, preset defaults to
 * "auto", and the single file is merged into files; callers continue with this copy, not the
 * input. Example: file " a.png" with files ["a.png", "", "b.pdf"] gives file "a.png" and files
 * ["a.png", "b.pdf"].
 */
fun normalizeOptions(options: ShareOptions): ShareOptions {
    val files: UTSArray<String> = UTSArray()
    val primaryFile = safeText(options.file)
    // The primary file goes first so that it becomes files[0], the entry resolvePreset inspects.
    if (primaryFile != "") {
        files.push(primaryFile)
    }
    // Entries are trimmed before the duplicate check, so " a.png" and "a.png" count as one; blank
    // entries are dropped.
    options.files?.forEach(fun(item: String) {
        val trimmed = safeText(item)
        if (trimmed != "" && files.indexOf(trimmed) < 0) {
            files.push(trimmed)
        }
    })
    return ShareOptions(
        preset = options.preset ?: "auto",
        text = safeText(options.text),
        title = safeText(options.title),
        subject = safeText(options.subject),
        url = safeText(options.url),
        file = primaryFile,
        files = files,
        mimeType = safeText(options.mimeType),
        autoDownloadRemote = options.autoDownloadRemote,
        downloadDir = safeText(options.downloadDir),
        fileNameStrategy = options.fileNameStrategy,
        targetPackage = safeText(options.targetPackage),
        chooserTitle = safeText(options.chooserTitle),
        excludedActivityTypes = options.excludedActivityTypes,
        success = options.success,
        fail = options.fail,
        complete = options.complete
    )
}

/**
 * The path is lowercased but the extensions are compared as given, so the extensions must be
 * lowercase; "Clip.MP4" matches ".mp4".
 */
fun hasFileExt(path: String, exts: UTSArray<String>): Boolean {
    val target = path.toLowerCase()
    for (ext in exts) {
        if (target.endsWith(ext)) {
            return true
        }
    }
    return false
}

/**
 * Picks a concrete preset only when preset is "auto"; any other value, listed here or not, is
 * returned unchanged. Files take priority over url, and a remote first file wins over both
 * mimeType and extension.
 */
fun resolvePreset(options: ShareOptions): String {
    val preset = options.preset ?: "auto"
    if (preset != "auto") {
        return preset
    }
    val fileList: UTSArray<String> = options.files ?: UTSArray()
    val mimeType = safeText(options.mimeType).toLowerCase()
    // Only the first file decides the preset. For example, ["a.mp4", "b.png"] with no mimeType
    // gives "video".
    if (fileList.length > 0) {
        val firstFile = safeText(fileList.get(0))
        if (isRemoteSharePath(firstFile)) {
            return "remoteFile"
        }
        // Example: a blank mimeType with first file "photo.JPEG" gives "image"; mimeType
        // "image/png" gives "image" whatever the extension.
        if (mimeType.startsWith("image/") || hasFileExt(firstFile, utsArrayOf(".png", ".jpg", ".jpeg", ".gif", ".webp", ".heic"))) {
            return "image"
        }
        if (mimeType.startsWith("video/") || hasFileExt(firstFile, utsArrayOf(".mp4", ".mov", ".m4v", ".avi"))) {
            return "video"
        }
        return "file"
    }
    // With no files, a non-empty url gives "link", and otherwise the preset is "text".
    if (safeText(options.url) != "") {
        return "link"
    }
    return "text"
}

/**
 * Returns null when the options are acceptable, else a 9011002 failure. It expects options from
 * normalizeOptions, where text and url are trimmed non-null strings; every caller in this file
 * passes normalized options.
 */
fun validateOptions(options: ShareOptions): ShareFailImpl? {
    // At least one of text, url or a non-empty files list is required; file alone counts because
    // normalization has already copied it into files.
    if (options.text == "" && options.url == "") {
        val filesLength = options.files?.length ?: 0
        if (filesLength <= 0) {
            return ShareFailImpl(
                errCode = 9011002,
                errMsg = "text/url/file/files 至少传一项"
            )
        }
    }
    if (options.url != "") {
        if (!options.url!!.startsWith("http://") && !options.url!!.startsWith("https://")) {
            return ShareFailImpl(
                errCode = 9011002,
                errMsg = "url 仅支持 http/https"
            )
        }
    }
    return null
}

fun resolveMimeType(options: ShareOptions): String {
    if (options.mimeType !== null) {
        val mimeType = options.mimeType!!.trim()
        if (mimeType != "") {
            return mimeType
        }
    }
    return "*/*"
}

/**
 * Builds preview entries without touching the filesystem or network. Each source path is copied as
 * both sourcePath and path, so remote URLs stay remote here.
 */
fun buildResolvedFiles(options: ShareOptions): UTSArray<ShareResolvedFile> {
    val mimeType = resolveMimeType(options)
    val files: UTSArray<ShareResolvedFile> = UTSArray()
    val sourceFiles = options.files ?: UTSArray()
    sourceFiles.forEach(fun(path: String) {
        files.push(ShareResolvedFile(
            sourcePath = path,
            path = path,
            mimeType = mimeType
        ))
    })
    return files
}

/**
 * Delivers one failure: fail first, then complete with the same error object; either callback may
 * be absent.
 */
fun failByAndroid(options: ShareOptions, err: ShareFailImpl) {
    options.fail?.invoke(err)
    options.complete?.invoke(err)
}

fun isRemoteSharePath(path: String): Boolean {
    val normalized = path.trim()
    return normalized.startsWith("http://") || normalized.startsWith("https://")
}

/**
 * Blank input becomes "share-file". Otherwise each slash, backslash and each of : * ? " < > | # %
 * & = + is replaced with "_", so "a:b?.png" becomes "a_b_.png". The result is never empty.
 */
fun sanitizeRemoteFileNameByAndroid(value: String): String {
    var fileName = value.trim()
    if (fileName == "") {
        return "share-file"
    }
    fileName = fileName.replace(UTSRegExp("[\\\\/:*?\"<>|#%&=+]", "g"), "_")
    return fileName
}

fun extractRemoteFileNameByAndroid(remoteUrl: String): String {
    try {
        val url = java.net.URL(remoteUrl)
        var urlPath = url.path
        val lastSlash = urlPath.lastIndexOf("/")
        if (lastSlash >= 0) {
            urlPath = urlPath.substring(lastSlash + 1)
        }
        val fileName = sanitizeRemoteFileNameByAndroid(urlPath)
        // sanitizeRemoteFileNameByAndroid never returns "", so this always returns fileName.
        return if (fileName != "") fileName else "share-file"
    } catch (e: Throwable) {
    }

    // Fallback for strings that java.net.URL rejects: keep the text after the last "/" and cut it
    // at the first "?".
    var rawUrl = remoteUrl
    val slash = rawUrl.lastIndexOf("/")
    if (slash >= 0) {
        rawUrl = rawUrl.substring(slash + 1)
    }
    val query = rawUrl.indexOf("?")
    if (query >= 0) {
        rawUrl = rawUrl.substring(0, query)
    }
    val fileName = sanitizeRemoteFileNameByAndroid(rawUrl)
    if (fileName != "") {
        return fileName
    }
    return "share-file"
}

/**
 * Builds the name a download is saved under. "keep", which is the default and also applies to any
 * unrecognized strategy, uses the URL's own name; "timestamp" and "hash" replace the base name but
 * keep its extension.
 */
fun resolveRemoteFileNameByAndroid(remoteUrl: String, options: ShareOptions, index: Number): String {
    val strategy = options.fileNameStrategy ?: "keep"
    val sourceName = extractRemoteFileNameByAndroid(remoteUrl)
    // The extension starts at the last dot, so "a.tar.gz" gives ".gz"; a name without a dot gets
    // no extension.
    val dotIndex = sourceName.lastIndexOf(".")
    var ext = ""
    if (dotIndex >= 0) {
        ext = sourceName.substring(dotIndex)
    }
    // Example: index 1 and source "clip.mp4" give current epoch milliseconds, then "_1.mp4". The
    // index keeps apart files named within the same millisecond.
    if (strategy == "timestamp") {
        return Date.now().toString(10) + "_" + index.toString(10) + ext
    }
    // The same URL always yields the same name, so sharing it again overwrites the earlier
    // download.
    if (strategy == "hash") {
        return "share_" + io.dcloud.uts.Math.abs(remoteUrl.hashCode()).toString(10) + ext
    }
    return sourceName
}

/**
 * A non-blank downloadDir is used as given and created if missing; otherwise a "lizhao-share-plus"
 * folder under the app cache is used. mkdirs failures are not reported here, and the caller checks
 * exists() instead. Returns null only when no app context is available.
 */
fun getRemoteDownloadDirByAndroid(options: ShareOptions): java.io.File? {
    val customDir = options.downloadDir?.trim() ?: ""
    if (customDir != "") {
        val dir = java.io.File(customDir)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }
    val context = UTSAndroid.getAppContext()
    if (context == null) {
        return null
    }
    val dir = java.io.File(context.getCacheDir(), "lizhao-share-plus")
    if (!dir.exists()) {
        dir.mkdirs()
    }
    return dir
}

/**
 * Downloads one remote file with blocking I/O and returns its local entry, or null on any failure.
 * Failures include a missing directory, a non-2xx status, or a URL or I/O error. Android forbids
 * network calls on the main thread, so shareByAndroid moves download work to a new thread.
 */
fun downloadRemoteShareFileByAndroid(remoteUrl: String, options: ShareOptions, index: Number): ShareResolvedFile? {
    var connection: java.net.HttpURLConnection? = null
    var input: java.io.InputStream? = null
    var output: java.io.FileOutputStream? = null
    try {
        val dir = getRemoteDownloadDirByAndroid(options)
        if (dir == null || !dir.exists()) {
            return null
        }
        // An existing file of the same name in the folder is overwritten, because FileOutputStream
        // truncates it.
        val fileName = resolveRemoteFileNameByAndroid(remoteUrl, options, index)
        val targetFile = java.io.File(dir, fileName)

        val url = java.net.URL(remoteUrl)
        connection = url.openConnection() as java.net.HttpURLConnection
        // The connect timeout is 10 s and the read timeout 15 s; a timeout throws and ends in the
        // catch, which returns null.
        connection.setConnectTimeout(10000)
        connection.setReadTimeout(15000)
        connection.setDoInput(true)
        connection.setUseCaches(false)
        connection.connect()

        val statusCode = connection.getResponseCode()
        // Any final status outside 200–299, such as 404, returns null before the target file is
        // opened.
        if (statusCode < 200 || statusCode >= 300) {
            return null
        }

        input = connection.getInputStream()
        output = java.io.FileOutputStream(targetFile)
        val buffer = ByteArray(8192)
        // InputStream.read returns -1 at end of stream, which ends the loop.
        var length = input.read(buffer)
        while (length > 0) {
            output.write(buffer, 0, length)
            length = input.read(buffer)
        }
        output.flush()

        // mimeType comes from the options, not from the response's Content-Type header.
        return ShareResolvedFile(
            sourcePath = remoteUrl,
            path = targetFile.getAbsolutePath(),
            mimeType = resolveMimeType(options)
        )
    } catch (e: Throwable) {
        // Every exception becomes null here, including a malformed URL or a connection that is not
        // an HttpURLConnection, and the cause is not passed on.
        return null
    } finally {
        // Each resource is closed in its own try, so a failure closing one does not skip the
        // others.
        try {
            input?.close()
        } catch (e: Throwable) {
        }
        try {
            output?.close()
        } catch (e: Throwable) {
        }
        try {
            connection?.disconnect()
        } catch (e: Throwable) {
        }
    }
}

fun resolveShareFilesForAndroid(options: ShareOptions): UTSArray<ShareResolvedFile>? {
    val resolvedFiles: UTSArray<ShareResolvedFile> = UTSArray()
    val sourceFiles = options.files ?: UTSArray<String>()
    sourceFiles.forEach(fun(item: String, index: Number) {
        if (isRemoteSharePath(item)) {
            // With downloads disabled, the URL is kept as the path, and resolveShareUri later
            // parses it as an http(s) Uri.
            if (options.autoDownloadRemote == false) {
                resolvedFiles.push(ShareResolvedFile(
                    sourcePath = item,
                    path = item,
                    mimeType = resolveMimeType(options)
                ))
                // A return inside this anonymous function ends only the current item; forEach
                // continues with the next one.
                return
            }
            // The index is the position in files and is used by the "timestamp" naming strategy.
            val downloaded = downloadRemoteShareFileByAndroid(item, options, index)
            if (downloaded == null) {
                // A failed download clears the list and leaves an entry with an empty path as a failure marker
                resolvedFiles.splice(0, resolvedFiles.length)
                resolvedFiles.push(ShareResolvedFile(
                    sourcePath = item,
                    path = "",
                    mimeType = resolveMimeType(options)
                ))
                // Later items are still processed and appended after the marker, and its empty
                // path makes the final scan return null.
                return
            }
            resolvedFiles.push(downloaded)
            return
        }
        resolvedFiles.push(ShareResolvedFile(
            sourcePath = item,
            path = item,
            mimeType = resolveMimeType(options)
        ))
    })
    // Any empty path makes the whole result null. It may come from the failure marker or from a
    // blank entry in un-normalized files.
    for (index in resolvedFiles.indices) {
        if (resolvedFiles.get(index).path == "") {
            return null
        }
    }
    return resolvedFiles
}

fun hasRemoteDownloadFilesForAndroid(options: ShareOptions): Boolean {
    val sourceFiles = options.files ?: return false
    if (options.autoDownloadRemote == false) {
        return false
    }
    for (index in sourceFiles.indices) {
        if (isRemoteSharePath(sourceFiles[index])) {
            return true
        }
    }
    return false
}

/**
 * Builds readable hints for prepareShare. A validation error short-circuits with its message as
 * the only tip. Otherwise tips accumulate, and the "passed pre-check" tip is added only when no
 * other tip applied.
 */
fun buildPrepareTipsByAndroid(
    options: ShareOptions,
    preset: String,
    capability: ShareCapability,
    error: ShareFailImpl?
): UTSArray<String> {
    val tips: UTSArray<String> = UTSArray()
    if (error !== null) {
        tips.push(error.errMsg)
        return tips
    }
    // canIShareByAndroid always reports supported true, so this tip is not added once validation
    // has passed.
    if (!capability.supported && capability.reason != "") {
        tips.push(capability.reason)
    }
    if (preset == "remoteFile" && hasRemoteDownloadFilesForAndroid(options)) {
        tips.push("远程文件会在正式分享时先下载到本地缓存，再交给系统分享面板")
    }
    if ((preset == "file" || preset == "image" || preset == "video" || preset == "remoteFile") && safeText(options.mimeType) == "") {
        tips.push("未传 mimeType 时会使用 */*，建议按文件类型传入更精确的 MIME")
    }
    if (safeText(options.targetPackage) != "") {
        tips.push("targetPackage 主要用于 Android 直达目标应用，目标应用不存在时会返回 9011005")
    }
    if (numberEquals(tips.length, 0)) {
        tips.push("参数已通过预检，可以继续调用 share/shareText/shareUrl/shareFile")
    }
    return tips
}

fun resolveTextPayload(options: ShareOptions): String {
    val text = safeText(options.text)
    val url = safeText(options.url)
    if (text != "" && url != "") {
        return text + "\n" + url
    }
    if (text != "") {
        return text
    }
    return url
}

fun resolveShareUri(path: String): Uri? {
    val normalizedPath = path.trim()
    if (
        normalizedPath.startsWith("content://") ||
        normalizedPath.startsWith("file://") ||
        normalizedPath.startsWith("http://") ||
        normalizedPath.startsWith("https://")
    ) {
        return Uri.parse(normalizedPath)
    }
    val file = java.io.File(normalizedPath)
    if (!file.exists()) {
        return null
    }
    return UTSAndroid.getFileProviderUri(file)
}

/**
 * Reports support without inspecting the options; validation happens in callers such as canIShare.
 */
fun canIShareByAndroid(_options: ShareOptions): ShareCapability {
    return ShareCapability(
        supported = true,
        adapter = "uts-android",
        reason = ""
    )
}

/**
 * Reports the preview entries and the resolved mimeType through success, then complete. It runs no
 * validation and downloads nothing.
 */
fun normalizeShareFilesByAndroid(options: ShareOptions) {
    val result = NormalizeShareFilesResult(
        files = buildResolvedFiles(options),
        mimeType = resolveMimeType(options)
    )
    options.success?.invoke(result)
    options.complete?.invoke(result)
}

/**
 * Builds and launches the share intent from resolved files. Success and complete run once the
 * activity starts. Otherwise fail and complete run with code 9011008, 9011003, 9011005 or 9011001.
 */
fun shareResolvedByAndroid(options: ShareOptions, resolved: UTSArray<ShareResolvedFile>) {
    val activity = UTSAndroid.getUniActivity()
    // Without a current activity nothing can be started, so this fails before any intent is built.
    if (activity == null) {
        failByAndroid(options, ShareFailImpl(
            errCode = 9011008,
            errMsg = "activity unavailable"
        ))
        return
    }
    try {
        val hasFiles = resolved.length > 0
        val mimeType = resolveMimeType(options)
        val textPayload = resolveTextPayload(options)
        // Two or more files use ACTION_SEND_MULTIPLE; zero or one file uses ACTION_SEND.
        val intent: Intent = if (hasFiles && resolved.length > 1) {
            Intent(Intent.ACTION_SEND_MULTIPLE)
        } else {
            Intent(Intent.ACTION_SEND)
        }

        intent.setType(mimeType)
        if (textPayload != "") {
            intent.putExtra(Intent.EXTRA_TEXT, textPayload)
        }

        if (hasFiles) {
            if (numberEquals(resolved.length, 1)) {
                // A single unresolvable file fails the share with 9011003 and names the path.
                val uri = resolveShareUri(resolved.get(0).path)
                if (uri == null) {
                    failByAndroid(options, ShareFailImpl(
                        errCode = 9011003,
                        errMsg = "file not found: " + resolved.get(0).path
                    ))
                    return
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri)
            } else {
                // With several files, unresolvable ones are skipped silently, and the share fails
                // only when none resolve. Example: three paths with one missing local file share
                // the other two.
                val uriList = ArrayList<Uri>()
                resolved.forEach(fun(item: ShareResolvedFile) {
                    val uri = resolveShareUri(item.path)
                    if (uri != null) {
                        uriList.add(uri)
                    }
                })
                if (uriList.size == 0) {
                    failByAndroid(options, ShareFailImpl(
                        errCode = 9011003,
                        errMsg = "share files are not accessible"
                    ))
                    return
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // Trimmed again here because shareByAndroidByJs reaches this method without
        // normalizeOptions.
        val targetPackage = options.targetPackage?.trim() ?: ""
        if (targetPackage != "") {
            intent.setPackage(targetPackage)
            // The direct-target path skips the chooser, so the package must have an activity that
            // accepts this intent, or the share fails with 9011005.
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                failByAndroid(options, ShareFailImpl(
                    errCode = 9011005,
                    errMsg = "target app not found: " + targetPackage
                ))
                return
            }
            activity.startActivity(intent)
        } else {
            // A missing or blank chooserTitle falls back to the built-in default title.
            val chooserTitle = if (options.chooserTitle !== null && options.chooserTitle!!.trim() != "") options.chooserTitle!!.trim() else "分享到"
            val chooser = Intent.createChooser(intent, chooserTitle)
            // If no installed app can receive the intent, the share fails with 9011001.
            if (chooser.resolveActivity(activity.getPackageManager()) == null) {
                failByAndroid(options, ShareFailImpl(
                    errCode = 9011001,
                    errMsg = "no available share target"
                ))
                return
            }
            activity.startActivity(chooser)
        }

        // Success means the activity was started, not that the user finished sharing. activityType
        // is always empty, and files lists every resolved entry, including any skipped as
        // inaccessible.
        val result = ShareResult(
            adapter = "android",
            started = true,
            activityType = "",
            targetPackage = targetPackage,
            files = resolved
        )
        options.success?.invoke(result)
        options.complete?.invoke(result)
    } catch (e: Throwable) {
        // The error is classified by its message text. A message containing "file not found"
        // becomes 9011003 and any other becomes 9011008, with "share failed" used for an empty
        // message.
        val message = e.toString()
        val fail = ShareFailImpl(
            errCode = 9011008,
            errMsg = if (message != "") message else "share failed"
        )
        failByAndroid(options, if (message.indexOf("file not found") >= 0) ShareFailImpl(
            errCode = 9011003,
            errMsg = message
        ) else fail)
    }
}

/**
 * Checks for content on the raw options, because shareByAndroidByJs calls this without
 * normalization. Attachments come only from files, so a lone file counts only after
 * normalizeOptions has copied it into files.
 */
fun shareByAndroid(options: ShareOptions) {
    val text = options.text
    val url = options.url
    val files = options.files
    val hasText = text !== null && text.trim() != ""
    val hasUrl = url !== null && url.trim() != ""
    val hasFiles = files !== null && files.length > 0
    if (!hasText && !hasUrl && !hasFiles) {
        failByAndroid(options, ShareFailImpl(
            errCode = 9011002,
            errMsg = "分享内容为空"
        ))
        return
    }
    // When any file needs downloading, the work goes to a new thread running
    // AndroidShareRemoteResolveRunnable, and this method returns at once. It invokes no callback
    // itself unless starting the thread throws, which is reported as 9011004.
    if (hasRemoteDownloadFilesForAndroid(options)) {
        try {
            Thread(AndroidShareRemoteResolveRunnable(options)).start()
        } catch (e: Throwable) {
            val message = e.toString()
            failByAndroid(options, ShareFailImpl(
                errCode = 9011004,
                errMsg = message
            ))
        }
        return
    }
    // Reached only when no download is needed, so this runs on the caller's thread without network
    // I/O.
    val resolved = resolveShareFilesForAndroid(options)
    if (resolved == null) {
        failByAndroid(options, ShareFailImpl(
            errCode = 9011004,
            errMsg = "remote download failed"
        ))
        return
    }
    shareResolvedByAndroid(options, resolved)
}

/**
 * A validation failure is reported as unsupported, with the error message as reason and an empty
 * adapter; otherwise the platform answer is returned. No callback is invoked.
 */
fun canIShare(options: ShareOptions): ShareCapability {
    val normalized = normalizeOptions(options)
    val error = validateOptions(normalized)
    if (error !== null) {
        return ShareCapability(
            supported = false,
            adapter = "",
            reason = error.errMsg
        )
    }
    return canIShareByAndroid(normalized)
}

/**
 * A dry run: it normalizes, resolves the preset, validates and collects tips without invoking
 * callbacks or downloading anything. resolvedFiles shows paths as given, remote URLs included.
 */
fun prepareShare(options: ShareOptions): PrepareShareResult {
    val normalized = normalizeOptions(options)
    val preset = resolvePreset(normalized)
    // Stored back so that normalizedOptions in the result carries the concrete preset instead of
    // "auto".
    normalized.preset = preset
    val error = validateOptions(normalized)
    val capability = if (error === null) canIShareByAndroid(normalized) else ShareCapability(
        supported = false,
        adapter = "",
        reason = error.errMsg
    )
    // ok needs both no validation error and platform support; reason prefers the validation
    // message. hasRemoteFiles is true only when a download would actually happen.
    return PrepareShareResult(
        ok = error === null && capability.supported,
        reason = if (error !== null) error.errMsg else capability.reason,
        adapter = capability.adapter,
        preset = preset,
        hasRemoteFiles = hasRemoteDownloadFilesForAndroid(normalized),
        normalizedOptions = normalized,
        resolvedFiles = buildResolvedFiles(normalized),
        tips = buildPrepareTipsByAndroid(normalized, preset, capability, error)
    )
}

/**
 * Validates as share does, then reports the preview files; a validation error goes to fail, then
 * complete.
 */
fun normalizeShareFiles(options: ShareOptions) {
    val normalized = normalizeOptions(options)
    val error = validateOptions(normalized)
    if (error !== null) {
        normalized.fail?.invoke(error)
        normalized.complete?.invoke(error)
        return
    }
    normalizeShareFilesByAndroid(normalized)
}

/**
 * Main entry point: normalize, validate, then hand off to shareByAndroid. A validation error is
 * delivered through fail and complete, and nothing is shared.
 */
fun share(options: ShareOptions) {
    val normalized = normalizeOptions(options)
    val error = validateOptions(normalized)
    if (error !== null) {
        normalized.fail?.invoke(error)
        normalized.complete?.invoke(error)
        return
    }
    shareByAndroid(normalized)
}

/**
 * Keeps only text, title and the callbacks, so url and files are dropped; an input with only url
 * fails validation with 9011002.
 */
fun shareText(options: ShareOptions) {
    share(ShareOptions(
        text = safeText(options.text),
        title = safeText(options.title),
        success = options.success,
        fail = options.fail,
        complete = options.complete
    ))
}

/**
 * Keeps text, title and url; any files are dropped.
 */
fun shareUrl(options: ShareOptions) {
    share(ShareOptions(
        text = safeText(options.text),
        title = safeText(options.title),
        url = safeText(options.url),
        success = options.success,
        fail = options.fail,
        complete = options.complete
    ))
}

/**
 * Copies the file-related fields but not preset, subject or url, so preset falls back to "auto"
 * and any url is ignored.
 */
fun shareFile(options: ShareOptions) {
    share(ShareOptions(
        text = safeText(options.text),
        title = safeText(options.title),
        file = safeText(options.file),
        files = options.files,
        mimeType = safeText(options.mimeType),
        autoDownloadRemote = options.autoDownloadRemote,
        downloadDir = safeText(options.downloadDir),
        fileNameStrategy = options.fileNameStrategy,
        targetPackage = safeText(options.targetPackage),
        chooserTitle = safeText(options.chooserTitle),
        excludedActivityTypes = options.excludedActivityTypes,
        success = options.success,
        fail = options.fail,
        complete = options.complete
    ))
}

/**
 * Routes by type: "text" goes to shareText, "image" and "video" go to shareFile with a wildcard
 * MIME default, "file" or any non-blank path goes to shareFile, and the rest goes to share with
 * url. A non-blank summary replaces text.
 */
fun shareWithSystem(options: ShareWithSystemOptions) {
    val type = safeText(options.type)
    val text = if (safeText(options.summary) != "") safeText(options.summary) else safeText(options.text)
    if (type == "text") {
        shareText(ShareOptions(
            text = text,
            title = safeText(options.title),
            success = options.success,
            fail = options.fail,
            complete = options.complete
        ))
        return
    }
    // The file branches pass no autoDownloadRemote or downloadDir, so a remote path is downloaded
    // into the cache folder.
    if (type == "image") {
        shareFile(ShareOptions(
            text = text,
            title = safeText(options.title),
            file = safeText(options.path),
            mimeType = if (safeText(options.mimeType) == "") "image/*" else safeText(options.mimeType),
            fileNameStrategy = options.fileNameStrategy,
            targetPackage = safeText(options.targetPackage),
            chooserTitle = safeText(options.chooserTitle),
            excludedActivityTypes = options.excludedActivityTypes,
            success = options.success,
            fail = options.fail,
            complete = options.complete
        ))
        return
    }
    if (type == "video") {
        shareFile(ShareOptions(
            text = text,
            title = safeText(options.title),
            file = safeText(options.path),
            mimeType = if (safeText(options.mimeType) == "") "video/*" else safeText(options.mimeType),
            fileNameStrategy = options.fileNameStrategy,
            targetPackage = safeText(options.targetPackage),
            chooserTitle = safeText(options.chooserTitle),
            excludedActivityTypes = options.excludedActivityTypes,
            success = options.success,
            fail = options.fail,
            complete = options.complete
        ))
        return
    }
    // A non-blank path with an unrecognized type, such as "doc", is still shared as a file.
    if (type == "file" || safeText(options.path) != "") {
        shareFile(ShareOptions(
            text = text,
            title = safeText(options.title),
            file = safeText(options.path),
            mimeType = safeText(options.mimeType),
            fileNameStrategy = options.fileNameStrategy,
            targetPackage = safeText(options.targetPackage),
            chooserTitle = safeText(options.chooserTitle),
            excludedActivityTypes = options.excludedActivityTypes,
            success = options.success,
            fail = options.fail,
            complete = options.complete
        ))
        return
    }
    // Without a path, text and url go through share; this also covers type values not matched
    // above.
    share(ShareOptions(
        text = text,
        title = safeText(options.title),
        url = safeText(options.url),
        success = options.success,
        fail = options.fail,
        complete = options.complete
    ))
}

/**
 * Like the other ByJs wrappers, this copies every field of the JSON object into ShareOptions and
 * wraps each callback so it forwards to the JSON callback when present. This one calls
 * canIShareByAndroid directly, so no validation runs.
 */
fun canIShareByAndroidByJs(options: ShareOptionsJSONObject): ShareCapability {
    return canIShareByAndroid(ShareOptions(
        preset = options.preset,
        text = options.text,
        title = options.title,
        subject = options.subject,
        url = options.url,
        file = options.file,
        files = options.files,
        mimeType = options.mimeType,
        autoDownloadRemote = options.autoDownloadRemote,
        downloadDir = options.downloadDir,
        fileNameStrategy = options.fileNameStrategy,
        targetPackage = options.targetPackage,
        chooserTitle = options.chooserTitle,
        excludedActivityTypes = options.excludedActivityTypes,
        success = fun(res: Any?) {
            options.success?.invoke(res)
        },
        fail = fun(err: ShareFail) {
            options.fail?.invoke(err)
        },
        complete = fun(res: Any?) {
            options.complete?.invoke(res)
        }
    ))
}

/**
 * Skips normalizeOptions and validateOptions, so file is not merged into files and paths are not
 * trimmed.
 */
fun normalizeShareFilesByAndroidByJs(options: ShareOptionsJSONObject) {
    normalizeShareFilesByAndroid(ShareOptions(
        preset = options.preset,
        text = options.text,
        title = options.title,
        subject = options.subject,
        url = options.url,
        file = options.file,
        files = options.files,
        mimeType = options.mimeType,
        autoDownloadRemote = options.autoDownloadRemote,
        downloadDir = options.downloadDir,
        fileNameStrategy = options.fileNameStrategy,
        targetPackage = options.targetPackage,
        chooserTitle = options.chooserTitle,
        excludedActivityTypes = options.excludedActivityTypes,
        success = fun(res: Any?) {
            options.success?.invoke(res)
        },
        fail = fun(err: ShareFail) {
            options.fail?.invoke(err)
        },
        complete = fun(res: Any?) {
            options.complete?.invoke(res)
        }
    ))
}

/**
 * Calls shareByAndroid without normalization or validation, so only files is shared and url gets
 * no http/https check.
 */
fun shareByAndroidByJs(options: ShareOptionsJSONObject) {
    shareByAndroid(ShareOptions(
        preset = options.preset,
        text = options.text,
        title = options.title,
        subject = options.subject,
        url = options.url,
        file = options.file,
        files = options.files,
        mimeType = options.mimeType,
        autoDownloadRemote = options.autoDownloadRemote,
        downloadDir = options.downloadDir,
        fileNameStrategy = options.fileNameStrategy,
        targetPackage = options.targetPackage,
        chooserTitle = options.chooserTitle,
        excludedActivityTypes = options.excludedActivityTypes,
        success = fun(res: Any?) {
            options.success?.invoke(res)
        },
        fail = fun(err: ShareFail) {
            options.fail?.invoke(err)
        },
        complete = fun(res: Any?) {
            options.complete?.invoke(res)
        }
    ))
}

/**
 * Goes through canIShare, so the options are normalized and validated.
 */
fun canIShareByJs(options: ShareOptionsJSONObject): ShareCapability {
    return canIShare(ShareOptions(
        preset = options.preset,
        text = options.text,
        title = options.title,
        subject = options.subject,
        url = options.url,
        file = options.file,
        files = options.files,
        mimeType = options.mimeType,
        autoDownloadRemote = options.autoDownloadRemote,
        downloadDir = options.downloadDir,
        fileNameStrategy = options.fileNameStrategy,
        targetPackage = options.targetPackage,
        chooserTitle = options.chooserTitle,
        excludedActivityTypes = options.excludedActivityTypes,
        success = fun(res: Any?) {
            options.success?.invoke(res)
        },
        fail = fun(err: ShareFail) {
            options.fail?.invoke(err)
        },
        complete = fun(res: Any?) {
            options.complete?.invoke(res)
        }
    ))
}

/**
 * Forwards to prepareShare; the callbacks are copied, but prepareShare never invokes them.
 */
fun prepareShareByJs(options: ShareOptionsJSONObject): PrepareShareResult {
    return prepareShare(ShareOptions(
        preset = options.preset,
        text = options.text,
        title = options.title,
        subject = options.subject,
        url = options.url,
        file = options.file,
        files = options.files,
        mimeType = options.mimeType,
        autoDownloadRemote = options.autoDownloadRemote,
        downloadDir = options.downloadDir,
        fileNameStrategy = options.fileNameStrategy,
        targetPackage = options.targetPackage,
        chooserTitle = options.chooserTitle,
        excludedActivityTypes = options.excludedActivityTypes,
        success = fun(res: Any?) {
            options.success?.invoke(res)
        },
        fail = fun(err: ShareFail) {
            options.fail?.invoke(err)
        },
        complete = fun(res: Any?) {
            options.complete?.invoke(res)
        }
    ))
}

/**
 * Forwards to normalizeShareFiles, which validates before reporting.
 */
fun normalizeShareFilesByJs(options: ShareOptionsJSONObject) {
    normalizeShareFiles(ShareOptions(
        preset = options.preset,
        text = options.text,
        title = options.title,
        subject = options.subject,
        url = options.url,
        file = options.file,
        files = options.files,
        mimeType = options.mimeType,
        autoDownloadRemote = options.autoDownloadRemote,
        downloadDir = options.downloadDir,
        fileNameStrategy = options.fileNameStrategy,
        targetPackage = options.targetPackage,
        chooserTitle = options.chooserTitle,
        excludedActivityTypes = options.excludedActivityTypes,
        success = fun(res: Any?) {
            options.success?.invoke(res)
        },
        fail = fun(err: ShareFail) {
            options.fail?.invoke(err)
        },
        complete = fun(res: Any?) {
            options.complete?.invoke(res)
        }
    ))
}

/**
 * Forwards to share, which normalizes and validates first.
 */
fun shareByJs(options: ShareOptionsJSONObject) {
    share(ShareOptions(
        preset = options.preset,
        text = options.text,
        title = options.title,
        subject = options.subject,
        url = options.url,
        file = options.file,
        files = options.files,
        mimeType = options.mimeType,
        autoDownloadRemote = options.autoDownloadRemote,
        downloadDir = options.downloadDir,
        fileNameStrategy = options.fileNameStrategy,
        targetPackage = options.targetPackage,
        chooserTitle = options.chooserTitle,
        excludedActivityTypes = options.excludedActivityTypes,
        success = fun(res: Any?) {
            options.success?.invoke(res)
        },
        fail = fun(err: ShareFail) {
            options.fail?.invoke(err)
        },
        complete = fun(res: Any?) {
            options.complete?.invoke(res)
        }
    ))
}

/**
 * shareText keeps only text, title and the callbacks from this object.
 */
fun shareTextByJs(options: ShareOptionsJSONObject) {
    shareText(ShareOptions(
        preset = options.preset,
        text = options.text,
        title = options.title,
        subject = options.subject,
        url = options.url,
        file = options.file,
        files = options.files,
        mimeType = options.mimeType,
        autoDownloadRemote = options.autoDownloadRemote,
        downloadDir = options.downloadDir,
        fileNameStrategy = options.fileNameStrategy,
        targetPackage = options.targetPackage,
        chooserTitle = options.chooserTitle,
        excludedActivityTypes = options.excludedActivityTypes,
        success = fun(res: Any?) {
            options.success?.invoke(res)
        },
        fail = fun(err: ShareFail) {
            options.fail?.invoke(err)
        },
        complete = fun(res: Any?) {
            options.complete?.invoke(res)
        }
    ))
}

/**
 * shareUrl keeps only text, title, url and the callbacks.
 */
fun shareUrlByJs(options: ShareOptionsJSONObject) {
    shareUrl(ShareOptions(
        preset = options.preset,
        text = options.text,
        title = options.title,
        subject = options.subject,
        url = options.url,
        file = options.file,
        files = options.files,
        mimeType = options.mimeType,
        autoDownloadRemote = options.autoDownloadRemote,
        downloadDir = options.downloadDir,
        fileNameStrategy = options.fileNameStrategy,
        targetPackage = options.targetPackage,
        chooserTitle = options.chooserTitle,
        excludedActivityTypes = options.excludedActivityTypes,
        success = fun(res: Any?) {
            options.success?.invoke(res)
        },
        fail = fun(err: ShareFail) {
            options.fail?.invoke(err)
        },
        complete = fun(res: Any?) {
            options.complete?.invoke(res)
        }
    ))
}

/**
 * shareFile drops preset, subject and url from this object.
 */
fun shareFileByJs(options: ShareOptionsJSONObject) {
    shareFile(ShareOptions(
        preset = options.preset,
        text = options.text,
        title = options.title,
        subject = options.subject,
        url = options.url,
        file = options.file,
        files = options.files,
        mimeType = options.mimeType,
        autoDownloadRemote = options.autoDownloadRemote,
        downloadDir = options.downloadDir,
        fileNameStrategy = options.fileNameStrategy,
        targetPackage = options.targetPackage,
        chooserTitle = options.chooserTitle,
        excludedActivityTypes = options.excludedActivityTypes,
        success = fun(res: Any?) {
            options.success?.invoke(res)
        },
        fail = fun(err: ShareFail) {
            options.fail?.invoke(err)
        },
        complete = fun(res: Any?) {
            options.complete?.invoke(res)
        }
    ))
}

/**
 * Copies the system-share fields and forwards them to shareWithSystem, which picks the route from
 * type and path.
 */
fun shareWithSystemByJs(options: ShareWithSystemOptionsJSONObject) {
    shareWithSystem(ShareWithSystemOptions(
        type = options.type,
        title = options.title,
        summary = options.summary,
        text = options.text,
        url = options.url,
        path = options.path,
        mimeType = options.mimeType,
        fileNameStrategy = options.fileNameStrategy,
        targetPackage = options.targetPackage,
        chooserTitle = options.chooserTitle,
        excludedActivityTypes = options.excludedActivityTypes,
        success = fun(res: Any?) {
            options.success?.invoke(res)
        },
        fail = fun(err: ShareFail) {
            options.fail?.invoke(err)
        },
        complete = fun(res: Any?) {
            options.complete?.invoke(res)
        }
    ))
}
