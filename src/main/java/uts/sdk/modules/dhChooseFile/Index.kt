/*
 * Lets the host app pick one or more files with the Android system chooser and returns copies in
 * the app cache, each with its name, size, MIME type, extension and media duration. chooseFile
 * fills in defaults and wraps the callbacks. launchFilePicker then stores those callbacks and the
 * count in module-level variables, registers an activity-result listener, builds a GET_CONTENT
 * intent whose MIME filter comes from the extensions or type groups, and starts it. When the
 * result for request code 8020 arrives, the listener unregisters itself. handleActivityResult then
 * takes and clears the stored callbacks, collects the URIs up to the limit, copies each one
 * through uriToFileItem and copyUriToFile, and reports success or an error code. A second launch
 * before a result overwrites the first launch's stored callbacks. readTextFile separately reads a
 * local file back as text.
 */
package uts.sdk.modules.dhChooseFile

import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns

import io.dcloud.uts.*
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.InputStream

val UniErrorSubject = "dh-choose-file"

// 错误码
val ChooseFileErrors: Map<Number, String> = Map(utsArrayOf(
  utsArrayOf<Any>(8020001, "用户取消选择"),
  utsArrayOf<Any>(8020002, "存储读取权限被拒绝"),
  utsArrayOf<Any>(8020003, "文件读取失败"),
  utsArrayOf<Any>(8020004, "初始化失败")
))

/**
 * Defaults are one file, fileTypes ["all"] and no extensions; complete runs after success or fail,
 * even when that handler itself is absent.
 */
fun chooseFile(
      options: ChooseFileOptions
): Unit {
      val count = options.count ?: 1
      val types = options.fileTypes ?: utsArrayOf("all")
      val exts = options.extensions ?: utsArrayOf()
      launchFilePicker(
            fileTypes = types,
            extensions = exts,
            count = count,
            onSuccess = { res ->
                  options.success?.invoke(res)
                  options.complete?.invoke()
            },
            onFail = { err ->
                  options.fail?.invoke(err)
                  options.complete?.invoke()
            }
      )
}

/**
 * Adapts the JSON-style options to ChooseFileOptions, forwarding each callback only if present;
 * absent count, types or extensions then get chooseFile's defaults.
 */
fun chooseFileByJs(options: ChooseFileOptionsJSONObject): Unit {
      chooseFile(ChooseFileOptions(
            options.count,
            options.fileTypes,
            options.extensions,
            { res -> options.success?.invoke(res) },
            { res -> options.fail?.invoke(res) },
            { options.complete?.invoke() }
      ))
}

fun readTextFileByJs(filePath: String): String {
      return readTextFile(filePath)
}

/**
 * Tags this module's activity result so the shared result listener can ignore results started by
 * other code.
 */
val CHOOSE_FILE_REQUEST_CODE: Number = 8020

/**
 * Callbacks of the pick in flight: set by launchFilePicker, then read and cleared by
 * handleActivityResult so each fires at most once per launch.
 */
var _pendingSuccess: ((ChooseFileSuccess) -> Unit)? = null
var _pendingFail: ((ChooseFileFail) -> Unit)? = null
/**
 * Not reset after a result; it is only read after a launch, and every launch overwrites it first.
 */
var _pendingMaxCount: Number = 1

// 文档类 MIME
val DOC_MIME_TYPES = utsArrayOf(
      "application/pdf",
      "application/msword",
      "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
      "application/vnd.ms-excel",
      "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
      "application/vnd.ms-powerpoint",
      "application/vnd.openxmlformats-officedocument.presentationml.presentation"
)

// 压缩包 MIME
val ARCHIVE_MIME_TYPES = utsArrayOf(
      "application/zip",
      "application/x-rar-compressed",
      "application/x-7z-compressed",
      "application/x-tar",
      "application/gzip",
      "application/x-bzip2"
)

// 通用文件（含文档 + 文本 + 数据 + 压缩包）
val FILE_MIME_TYPES = utsArrayOf(
      "application/pdf",
      "application/msword",
      "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
      "application/vnd.ms-excel",
      "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
      "application/vnd.ms-powerpoint",
      "application/vnd.openxmlformats-officedocument.presentationml.presentation",
      "text/plain",
      "text/rtf",
      "text/csv",
      "text/html",
      "application/json",
      "application/xml",
      "application/vnd.google-earth.kml+xml",
      "application/zip",
      "application/x-rar-compressed",
      "application/x-7z-compressed",
      "application/x-tar",
      "application/gzip"
)

/**
 * Expects a lowercase extension without its dot, because the match is case-sensitive ("JPG" falls
 * to application/octet-stream, "jpg" gives image/jpeg); launchFilePicker lowercases before
 * calling. Unknown extensions map to application/octet-stream.
 */
fun extToMimeType(ext: String): String {
      return when (ext) {
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "aac" -> "audio/aac"
            "m4a" -> "audio/mp4"
            "ogg" -> "audio/ogg"
            "flac" -> "audio/flac"
            "opus" -> "audio/opus"
            "amr" -> "audio/amr"
            "wma" -> "audio/x-ms-wma"
            "mp4" -> "video/mp4"
            "mov" -> "video/quicktime"
            "avi" -> "video/x-msvideo"
            "mkv" -> "video/x-matroska"
            "m4v" -> "video/x-m4v"
            "webm" -> "video/webm"
            "3gp" -> "video/3gpp"
            "wmv" -> "video/x-ms-wmv"
            "flv" -> "video/x-flv"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "heic", "heif" -> "image/heic"
            "bmp" -> "image/bmp"
            "svg" -> "image/svg+xml"
            "pdf" -> "application/pdf"
            "txt" -> "text/plain"
            "rtf" -> "text/rtf"
            "csv" -> "text/csv"
            "html", "htm" -> "text/html"
            "json" -> "application/json"
            "xml" -> "application/xml"
            "kml" -> "application/vnd.google-earth.kml+xml"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            "zip" -> "application/zip"
            "rar" -> "application/x-rar-compressed"
            "7z" -> "application/x-7z-compressed"
            "tar" -> "application/x-tar"
            "gz" -> "application/gzip"
            else -> "application/octet-stream"
      }
}

/**
 * Returns null only when copying the content into the cache fails; missing metadata falls back to
 * defaults instead.
 */
fun uriToFileItem(context: Context, uri: Uri): ChooseFileItem? {
      val resolver = context.contentResolver

      // 查询元信息：文件名和大小
      var fileName = "file_" + Date.now().toString(10)
      var fileSize: Number = 0
      // A null projection returns all columns; only the first row is read.
      var cursor = resolver.query(uri, null, null, null, null)
      if (cursor != null) {
            if (cursor.moveToFirst()) {
                  val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                  val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                  if (nameIndex >= 0) {
                        val rawName = cursor.getString(nameIndex)
                        if (rawName != null) {
                              // File(...).name keeps only the part after the last '/', so the copy
                              // lands directly in cacheDir; "." and ".." are rejected and the
                              // timestamp name is kept.
                              val baseName = File(rawName).name
                              if (baseName.isNotEmpty() && baseName != "." && baseName != "..") {
                                    fileName = baseName
                              }
                        }
                  }
                  if (sizeIndex >= 0) {
                        // Stored as Double to fit Number; the value 0 later means "unknown size".
                        fileSize = cursor.getLong(sizeIndex).toDouble()
                  }
            }
            cursor.close()
      }

      // MIME 类型
      var mimeType = resolver.getType(uri) ?: "application/octet-stream"

      // 扩展名
      val dotIndex = fileName.lastIndexOf(".")
      // Taken after the last dot and lowercased, e.g. "Report.Final.PDF" gives "pdf"; a name with
      // no dot, or ending in one, gives "".
      var extension = if (dotIndex >= 0) {
            fileName.substring(dotIndex + 1).toLowerCase()
      } else {
            ""
      }

      // 复制文件到应用缓存目录
      val cacheDir = context.cacheDir
      // A name already in the cache (another file of this pick, or an earlier pick) gets a
      // numbered copy, "1_name", "2_name", ..., so no earlier result is overwritten.
      var destFile = File(cacheDir, fileName)
      // The counter restarts at 1 on each call, so with "1_a.txt" and "2_a.txt" already present
      // the loop probes both before choosing "3_a.txt".
      var copyNumber = 1
      while (destFile.exists()) destFile = File(cacheDir, "${copyNumber++}_$fileName")

      // The copy must exist before the size fallback below, which reads the copied file's length.
      val copied = copyUriToFile(resolver, uri, destFile)
      if (!copied) {
            return null
      }

      // 如果无法从 Cursor 获取大小，回退到文件系统
      val resolvedSize: Number =
            if (numberEquals(fileSize, 0.0)) {
                  // A provider without a SIZE column, or one reporting 0, gets the copied length
                  // instead, e.g. 2048 bytes becomes 2048.0.
                  destFile.length().toDouble()
            } else {
                  fileSize
            }

      // 媒体文件提取时长
      var duration: Number = 0.0
      // Chosen by the resolver's MIME type, not the extension; every other file keeps duration 0.
      if (mimeType.startsWith("audio/") || mimeType.startsWith("video/")) {
            val retriever = MediaMetadataRetriever()
            try {
                  retriever.setDataSource(context, uri)
                  val durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                  if (durationString != null) {
                        // The duration key gives milliseconds as text, so "12345" becomes 12345.
                        duration = parseFloat(durationString)
                  }
            } catch (e: Throwable) {
                  // 无法提取时长，忽略
            }
            // Placed after the try/catch so the retriever is released whether extraction succeeded
            // or threw.
            retriever.release()
      }

      return ChooseFileItem(
            "file://${destFile.absolutePath}",
            fileName,
            resolvedSize,
            mimeType,
            extension,
            duration
      )
}

/**
 * Streams in 8 KB chunks and returns true only after the whole stream is written and flushed. It
 * returns false, logging the error, when the provider gives no stream or anything throws.
 */
fun copyUriToFile(resolver: ContentResolver, uri: Uri, destFile: File): Boolean {
      var inputStream: InputStream? = null
      var outputStream: FileOutputStream? = null
      try {
            inputStream = resolver.openInputStream(uri)
            if (inputStream == null) {
                  return false
            }
            outputStream = FileOutputStream(destFile)
            val buffer = ByteArray(8192)
            var bytesRead = inputStream.read(buffer)
            while (bytesRead != -1) {
                  outputStream.write(buffer, 0, bytesRead)
                  bytesRead = inputStream.read(buffer)
            }
            outputStream.flush()
            return true
      } catch (e: Throwable) {
            console.error("[dh-choose-file] 文件复制失败:", e)
            return false
      } finally {
            // Both streams are closed on every path, output first, and close errors are swallowed
            // so they cannot replace the return value.
            if (outputStream != null) {
                  try {
                        outputStream.close()
                  } catch (ignored: Throwable) {}
            }
            if (inputStream != null) {
                  try {
                        inputStream.close()
                  } catch (ignored: Throwable) {}
            }
      }
}

fun handleActivityResult(resultCode: Int, data: Intent?) {
      val onSuccess = _pendingSuccess
      val onFail = _pendingFail
      var maxCount = _pendingMaxCount

      // Cleared before any callback runs, so a callback that starts a new pick registers fresh
      // callbacks that this result won't touch.
      _pendingSuccess = null
      _pendingFail = null

      // Covers a cancelled picker and a result without data; both report the cancel code 8020001.
      if (resultCode != Activity.RESULT_OK || data == null) {
            onFail?.invoke(ChooseFileFailImpl(8020001))
            return
      }

      // 收集 Uri 列表
      val uriList = utsArrayOf<Uri>()
      val clipData = data.clipData
      if (clipData != null) {
            val itemCount = clipData.itemCount
            // A count of 0 or less means no limit. With 5 items picked: count 3 keeps the first 3,
            // count 0 keeps 5, and count 10 keeps 5.
            val limit = if (maxCount <= 0 || maxCount >= itemCount) {
                  itemCount
            } else {
                  maxCount
            }
            for (i in 0 until limit.toInt()) {
                  val item: ClipData.Item? = clipData.getItemAt(i)
                  if (item != null) {
                        uriList.push(item.uri)
                  }
            }
      } else {
            // A single selection comes back in data.data when clipData is absent.
            val singleUri = data.data
            if (singleUri != null) {
                  uriList.push(singleUri)
            }
      }

      // An OK result that names no file is reported like a cancel.
      if (numberEquals(uriList.length, 0)) {
            onFail?.invoke(ChooseFileFailImpl(8020001))
            return
      }

      val context = UTSAndroid.getAppContext()
      if (context == null) {
            onFail?.invoke(ChooseFileFailImpl(8020004))
            return
      }

      val successList = utsArrayOf<ChooseFileItem>()
      // Files that fail to copy are dropped, so success can carry fewer items than were picked;
      // 8020003 is sent only when every copy failed.
      for (uri in uriList) {
            val item = uriToFileItem(context, uri)
            if (item != null) {
                  successList.push(item)
            }
      }

      if (numberEquals(successList.length, 0)) {
            onFail?.invoke(ChooseFileFailImpl(8020003))
            return
      }

      onSuccess?.invoke(ChooseFileSuccess(successList))
}

fun launchFilePicker(
      fileTypes: UTSArray<String>,
      extensions: UTSArray<String>,
      count: Number,
      onSuccess: (ChooseFileSuccess) -> Unit,
      onFail: (ChooseFileFail) -> Unit
) {
      // Without an activity it fails at once, before any state or listener is set up.
      val activity = UTSAndroid.getUniActivity()
      if (activity == null) {
            onFail(ChooseFileFailImpl(8020004))
            return
      }

      // Stored before the listener and the picker start, so the result handler always finds them.
      _pendingSuccess = onSuccess
      _pendingFail = onFail
      _pendingMaxCount = count

      // Results with other request codes leave the listener registered; the first matching one
      // unregisters it before handling, so it is handled only once.
      UTSAndroid.onAppActivityResult { requestCode, resultCode, data ->
            if (!numberEquals(requestCode, CHOOSE_FILE_REQUEST_CODE)) {
                  return@onAppActivityResult
            }
            UTSAndroid.offAppActivityResult()
            handleActivityResult(resultCode, data)
      }

      val intent = Intent(Intent.ACTION_GET_CONTENT)
      intent.addCategory(Intent.CATEGORY_OPENABLE)

      // Non-empty extensions override fileTypes entirely.
      if (extensions.length > 0) {
            // 优先按自定义扩展名过滤：转为 MIME 后合并计算统一 MIME
            val mimeList = utsArrayOf<String>()
            // Duplicates collapse: ["jpg","JPEG"] both map to image/jpeg, leaving one entry and an
            // exact type.
            for (i in 0 until extensions.length.toInt()) {
                  val mime = extToMimeType(extensions[i].toLowerCase())
                  if (mimeList.indexOf(mime) < 0) {
                        mimeList.push(mime)
                  }
            }
            // 如果全部属于同一类型，使用精确 MIME；否则使用通配符或具体 MIME 列表
            if (numberEquals(mimeList.length, 1)) {
                  intent.setType(mimeList[0])
            } else {
                  // 判断是否同一大类（如全是 image 类型）
                  val first = mimeList[0].split("/")[0]
                  var sameCategory = true
                  for (j in 1 until mimeList.length.toInt()) {
                        if (!mimeList[j].startsWith("$first/")) {
                              sameCategory = false
                              break
                        }
                  }
                  if (sameCategory && (first == "image" || first == "video" || first == "audio" || first == "text")) {
                        intent.setType("$first/*")
                  } else {
                        intent.setType("*/*")
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeList.toTypedArray())
                  }
            }
      } else if (fileTypes.indexOf("all") >= 0 || numberEquals(fileTypes.length, 0)) {
            // Runs when "all" appears anywhere in fileTypes, or when fileTypes is empty.
            intent.setType("*/*")
      } else if (numberEquals(fileTypes.length, 1)) {
            // An unrecognised single type name allows any file.
            when (fileTypes[0]) {
                  "image" -> { intent.setType("image/*") }
                  "video" -> { intent.setType("video/*") }
                  "audio" -> { intent.setType("audio/*") }
                  "text" -> { intent.setType("text/*") }
                  "file" -> {
                        intent.setType("*/*")
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, FILE_MIME_TYPES.toTypedArray())
                  }
                  "doc" -> {
                        intent.setType("*/*")
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, DOC_MIME_TYPES.toTypedArray())
                  }
                  "archive" -> {
                        intent.setType("*/*")
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, ARCHIVE_MIME_TYPES.toTypedArray())
                  }
                  else -> { intent.setType("*/*") }
            }
      } else {
            // 多个类型项：展开为对应 MIME 列表
            val mimeList = utsArrayOf<String>()
            for (i in 0 until fileTypes.length.toInt()) {
                  when (fileTypes[i]) {
                        "image" -> { if (mimeList.indexOf("image/*") < 0) mimeList.push("image/*") }
                        "video" -> { if (mimeList.indexOf("video/*") < 0) mimeList.push("video/*") }
                        "audio" -> { if (mimeList.indexOf("audio/*") < 0) mimeList.push("audio/*") }
                        "text" -> { if (mimeList.indexOf("text/*") < 0) mimeList.push("text/*") }
                        "file" -> {
                              for (j in 0 until FILE_MIME_TYPES.length.toInt()) {
                                    if (mimeList.indexOf(FILE_MIME_TYPES[j]) < 0) mimeList.push(FILE_MIME_TYPES[j])
                              }
                        }
                        "doc" -> {
                              for (j in 0 until DOC_MIME_TYPES.length.toInt()) {
                                    if (mimeList.indexOf(DOC_MIME_TYPES[j]) < 0) mimeList.push(DOC_MIME_TYPES[j])
                              }
                        }
                        "archive" -> {
                              for (j in 0 until ARCHIVE_MIME_TYPES.length.toInt()) {
                                    if (mimeList.indexOf(ARCHIVE_MIME_TYPES[j]) < 0) mimeList.push(ARCHIVE_MIME_TYPES[j])
                              }
                        }
                  }
            }
            if (numberEquals(mimeList.length, 0)) {
                  intent.setType("*/*")
            } else if (numberEquals(mimeList.length, 1)) {
                  intent.setType(mimeList[0])
            } else {
                  intent.setType("*/*")
                  intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeList.toTypedArray())
            }
      }

      // 多选支持
      if (count > 1) {
            // Multi-select is requested only when more than one file is wanted;
            // handleActivityResult still trims anything beyond count.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
      }

      // The system chooser is shown with the title "选择文件".
      val chooser = Intent.createChooser(intent, "选择文件")
      try {
            // The request code must match CHOOSE_FILE_REQUEST_CODE, or the listener ignores the
            // result.
            activity.startActivityForResult(chooser, CHOOSE_FILE_REQUEST_CODE.toInt())
      } catch (e: Throwable) {
            console.error("[dh-choose-file] 启动文件选择器失败:", e)
            // Undoes the listener and the stored callbacks before reporting 8020004, so a later
            // result cannot fire this pick's callbacks.
            UTSAndroid.offAppActivityResult()
            _pendingSuccess = null
            _pendingFail = null
            onFail(ChooseFileFailImpl(8020004))
      }
}

/**
 * Returns "" for a missing file and for a read error alike, so neither can be told apart from an
 * empty file. Each line gets "\n" appended: "a\r\nb" reads as "a\nb\n".
 */
fun readTextFile(filePath: String): String {
      // 支持 file:// 前缀
      val localPath = if (filePath.startsWith("file://")) {
            filePath.substring(7)
      } else {
            filePath
      }
      val file = File(localPath)
      if (!file.exists()) {
            return ""
      }
      return try {
            val reader = BufferedReader(FileReader(file))
            val sb = StringBuilder()
            var line = reader.readLine()
            while (line != null) {
                  sb.append(line)
                  sb.append("\n")
                  line = reader.readLine()
            }
            reader.close()
            sb.toString()
      } catch (e: Throwable) {
            ""
      }
}
