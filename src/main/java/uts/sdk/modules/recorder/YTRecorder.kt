/*
 * Records microphone audio with AudioRecord on a background thread and streams 16-bit PCM both to
 * a file in the app cache directory and to audioFrameCallback. startRecording sets up the file and
 * recorder and then starts the thread, which reads until stopRequested is set. pauseRecording and
 * resumeRecording only switch the isPaused flag that the thread checks. stopRecording and
 * cancelRecording end the session: they stop the recorder, wait for the thread, then either patch
 * the WAV header or delete the file, and report the final state with the path. The atomic flags
 * are the state the caller thread and the recording thread share.
 */
package uts.sdk.modules.recorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 基于 AudioRecord 的录音器：PCM 写入缓存目录下的 .pcm 或 .wav 文件，并通过 audioFrameCallback 回调状态与音频帧。
 */
class YTRecorder {
	
	private fun logd(message: String) {
		Log.d(LOG_TAG, message)
	}
	
	/** 反射调用 AudioRecord 的无参方法（如 `pause` / `resume`）；record 为空视为成功，失败返回 false，由调用方靠 `isPaused` 跳过写盘。 */
	private fun invokeAudioRecordNoArgs(record: AudioRecord?, methodName: String): Boolean {
		// With no recorder, pause and resume rely only on the isPaused flag, so a null recorder
		// counts as success and nothing is logged.
		if (record == null) return true
		return try {
			// The method is looked up by name as a public no-argument method, so a missing method
			// or a failed call returns false.
			AudioRecord::class.java.getMethod(methodName).invoke(record)
			true
		} catch (e: InvocationTargetException) {
			// InvocationTargetException wraps the exception thrown by the invoked method, so its
			// cause gives the real message.
			logd("YTRecorder: AudioRecord." + methodName + " 失败: " + (e.cause?.message ?: e.message))
			false
		} catch (e: Exception) {
			logd("YTRecorder: AudioRecord." + methodName + " 失败: " + e.message)
			false
		}
	}
	
	companion object {
		private const val LOG_TAG = "YTRecorder"
		const val STATE_IDLE = 0
		const val STATE_RECORDING = 1
		const val STATE_PAUSED = 2
		const val STATE_CANCELLED = 3
		const val STATE_STOPPED = 4
	}
	
	/**
	 * 参数：音频帧、帧字节数、状态（STATE_*）、文件路径；录制中 file=""，停止录音后为绝对路径；取消时 file=""、不保留文件。
	 */
	var audioFrameCallback: ((data: ByteBuffer, frameSize: Int, state: Int, file: String) -> Unit)? = null
	
	/** 最近一次 startRecording 写入的绝对文件路径；启动失败或取消时为 null。 */
	var lastRecordingPath: String? = null
		private set
	
	/**
	 * Set only after the recorder initializes successfully; getAndSet in stopRecordingInternal
	 * lets only the first stop or cancel run.
	 */
	private val isSessionActive = AtomicBoolean(false)
	private val isPaused = AtomicBoolean(false)
	private val stopRequested = AtomicBoolean(false)
	
	private var sampleRate: Int = 16000
	private var bitsPerSample: Int = 16
	private var numChannels: Int = 1
	/** 由 startRecording 的 format 决定：wav 则写入 WAV 头并输出 .wav，否则输出 .pcm */
	private var useWavContainer: Boolean = false
	/** PCM 载荷字节数，停止录制时用于回填 RIFF/data 头长度 */
	private var pcmPayloadBytes: Long = 0L
	
	private var audioRecord: AudioRecord? = null
	private var recordThread: Thread? = null
	private var fileOut: FileOutputStream? = null
	
	/**
	 * 若已有录音会话，先按停止处理（保留文件）再开始新一轮。
	 */
	@Synchronized
	fun startRecording(timestamp: String, format: String, sampleRate: Float, bitsPerSample: Int, numChannels: Int) {
		if (isSessionActive.get()) {
			stopRecordingInternal(true, STATE_STOPPED)
		}
		
		// The float rate is truncated and then raised to a minimum: 44100.9f becomes 44100, and 0f
		// becomes 8000.
		this.sampleRate = sampleRate.toInt().coerceAtLeast(8000)
		// The caller's bitsPerSample is ignored, so the WAV header always matches
		// ENCODING_PCM_16BIT.
		this.bitsPerSample = 16
		// Clamps the channel count: 0 becomes mono (1) and 3 becomes stereo (2).
		this.numChannels = numChannels.coerceIn(1, 2)
		useWavContainer = normalizedFormat(format)
		pcmPayloadBytes = 0L
		
		isPaused.set(false)
		stopRequested.set(false)
		
		val outPath = outputFilePath(timestamp, useWavContainer)
		// Rejects timestamps that resolve outside the cache directory, for example one containing
		// "../".
		if (!isInsideCacheDir(outPath)) {
			logd("YTRecorder: 输出路径不在缓存目录内: " + outPath)
			lastRecordingPath = null
			return
		}
		lastRecordingPath = outPath
		val outFile = File(outPath)
		try {
			if (outFile.exists()) outFile.delete()
			outFile.parentFile?.mkdirs()
			fileOut = FileOutputStream(outFile)
			if (useWavContainer) {
				fileOut!!.write(
					wavHeaderPlaceholder(
						sampleRateHz = this.sampleRate,
						channelCount = this.numChannels.toShort(),
						bitsPerSample = this.bitsPerSample.toShort()
					)
				)
			}
		} catch (e: Exception) {
			logd("YTRecorder: 创建输出文件失败: " + outPath + " — " + e.message)
			cleanupFileQuietly(outFile)
			lastRecordingPath = null
			fileOut = null
			return
		}
		
		val channelCfg = if (this.numChannels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
		val encoding = AudioFormat.ENCODING_PCM_16BIT
		
		val minBuffer = AudioRecord.getMinBufferSize(this.sampleRate, channelCfg, encoding)
		if (minBuffer <= 0) {
			logd("YTRecorder: getMinBufferSize 失败: " + minBuffer)
			abortStartup(outFile)
			return
		}
		// Doubles the minimum size, with a floor of 2048: a minimum of 1280 gives 2560, and a
		// minimum of 640 gives 2048.
		val bufferSize = maxOf(minBuffer * 2, 2048)
		
		try {
			audioRecord = AudioRecord(
				MediaRecorder.AudioSource.MIC,
				this.sampleRate,
				channelCfg,
				encoding,
				bufferSize
			)
		} catch (e: Exception) {
			logd("YTRecorder: AudioRecord 构造失败: " + e.message)
			abortStartup(outFile)
			return
		}
		
		// Construction can succeed and still leave the recorder uninitialized, so the state is
		// checked separately.
		if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
			logd("YTRecorder: AudioRecord 未初始化")
			abortStartup(outFile)
			return
		}
		
		isSessionActive.set(true)
		// The thread keeps these locals, so it can release and close them even after the fields
		// are set to null.
		val ar = audioRecord!!
		val fos = fileOut!!
		
		recordThread = Thread(Runnable {
			try {
				ar.startRecording()
				if (ar.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
					logd("YTRecorder: startRecording 后未进入 RECORDING")
					abortAfterStart(outFile)
					return@Runnable
				}
				// STATE_IDLE is sent once, only after the hardware has actually entered the
				// recording state.
				audioFrameCallback?.invoke(ByteBuffer.allocate(0), 0, STATE_IDLE, "")
				val buffer = ByteArray(bufferSize)
				while (!stopRequested.get()) {
					val read = ar.read(buffer, 0, buffer.size)
					if (read < 0) {
						logd("YTRecorder: read 错误码 " + read)
						break
					}
					if (read == 0) {
						continue
					}
					// While paused, reads still happen, so the recorder's buffer keeps draining;
					// that data is thrown away.
					if (isPaused.get()) {
						continue
					}
					fos.write(buffer, 0, read)
					if (useWavContainer) {
						// pcmPayloadBytes is written only by this thread and read after join,
						// which is what keeps the header size correct.
						pcmPayloadBytes += read
					}
					// The read-only view wraps the reused buffer, which the next read overwrites,
					// so callbacks must copy any data they keep.
					val chunk = ByteBuffer.wrap(buffer, 0, read).asReadOnlyBuffer()
					audioFrameCallback?.invoke(chunk, read, STATE_RECORDING, "")
				}
			} catch (e: Exception) {
				logd("YTRecorder: 录音线程异常: " + e.message)
			} finally {
				try {
					ar.stop()
				} catch (_: Exception) {
				}
				try {
					ar.release()
				} catch (_: Exception) {
				}
				try {
					fos.flush()
					fos.close()
				} catch (_: Exception) {
				}
				audioRecord = null
				fileOut = null
			}
		}, "YTRecorder-Thread")
		recordThread!!.start()
	}
	
	/**
	 * 暂停期间录音线程仍可能 read 到数据；这些数据被丢弃，不写盘也不回调。
	 */
	fun pauseRecording() {
		if (!isSessionActive.get() || isPaused.get()) return
		isPaused.set(true)
		if (!invokeAudioRecordNoArgs(audioRecord, "pause")) {
			logd("YTRecorder: AudioRecord.pause 未生效，已使用标志位暂停（不写盘、不回调 PCM）")
		}
		audioFrameCallback?.invoke(ByteBuffer.allocate(0), 0, STATE_PAUSED, "")
	}
	
	fun resumeRecording() {
		if (!isSessionActive.get() || !isPaused.get()) return
		if (!invokeAudioRecordNoArgs(audioRecord, "resume")) {
			logd("YTRecorder: AudioRecord.resume 未生效，仅清除暂停标志并恢复回调")
		}
		isPaused.set(false)
		audioFrameCallback?.invoke(ByteBuffer.allocate(0), 0, STATE_RECORDING, "")
	}
	
	fun stopRecording() {
		stopRecordingInternal(true, STATE_STOPPED)
	}
	
	fun cancelRecording() {
		stopRecordingInternal(false, STATE_CANCELLED)
	}
	
	@Synchronized
	private fun stopRecordingInternal(keepFile: Boolean, notifyState: Int) {
		// A second stop or cancel returns here without sending another callback.
		if (!isSessionActive.getAndSet(false)) return
		stopRequested.set(true)
		isPaused.set(false)
		
		try {
			// Stopping from the caller thread unblocks a pending read, so the loop can see
			// stopRequested.
			audioRecord?.stop()
		} catch (_: Exception) {
		}
		
		try {
			// Waits up to 8 seconds so the file is closed and the byte count is final before the
			// header is patched or the file deleted.
			recordThread?.join(8000)
		} catch (_: Exception) {
		}
		recordThread = null
		
		val path = lastRecordingPath
		if (keepFile && useWavContainer && path != null && pcmPayloadBytes >= 0) {
			patchWavHeader(path, pcmPayloadBytes)
		}
		if (!keepFile && path != null) {
			try {
				File(path).delete()
			} catch (e: Exception) {
				logd("YTRecorder: 删除文件失败: " + e.message)
			}
			lastRecordingPath = null
		}
		useWavContainer = false
		pcmPayloadBytes = 0L
		
		// A cancel, or a start that never produced a path, reports an empty path.
		val outFile = if (keepFile) (path ?: "") else ""
		audioFrameCallback?.invoke(ByteBuffer.allocate(0), 0, notifyState, outFile)
	}
	
	/**
	 * Used before the recording thread exists, so it releases the recorder and closes the file
	 * itself.
	 */
	private fun abortStartup(outFile: File) {
		try {
			fileOut?.close()
		} catch (_: Exception) {
		}
		fileOut = null
		try {
			audioRecord?.release()
		} catch (_: Exception) {
		}
		audioRecord = null
		cleanupFileQuietly(outFile)
		lastRecordingPath = null
		isSessionActive.set(false)
	}

	/**
	 * Runs on the recording thread, whose finally block releases the recorder and closes the
	 * stream.
	 */
	private fun abortAfterStart(outFile: File) {
		stopRequested.set(true)
		isSessionActive.set(false)
		cleanupFileQuietly(outFile)
		lastRecordingPath = null
	}

	private fun cleanupFileQuietly(f: File) {
		try {
			if (f.exists()) f.delete()
		} catch (_: Exception) {
		}
	}
	
	private fun normalizedFormat(format: String): Boolean {
		return when (format.trim().lowercase()) {
			"wav" -> true
			"pcm" -> false
			else -> {
				logd("YTRecorder: 不支持的 format「$format」，按 pcm 处理")
				false
			}
		}
	}

	/** 输出到应用缓存目录，文件名为去掉 .pcm/.wav 后缀的 timestamp 加上新后缀。 */
	private fun outputFilePath(timestamp: String, useWav: Boolean): String {
		val base = timestamp.trim().let { ts ->
			when {
				// Strips a known extension whatever its case, so "123.WAV" recorded as pcm becomes
				// "123.pcm".
				ts.lowercase().endsWith(".pcm") -> ts.dropLast(4)
				ts.lowercase().endsWith(".wav") -> ts.dropLast(4)
				else -> ts
			}
		}
		val ext = if (useWav) ".wav" else ".pcm"
		val cacheDir = UTSAndroid.getAppContext()!!.getCacheDir()?.absolutePath ?: "/data/local/tmp"
		return cacheDir.trimEnd('/') + "/" + base + ext
	}

	/** 校验规范化后的路径位于应用缓存目录之下。 */
	private fun isInsideCacheDir(path: String): Boolean {
		return try {
			val cacheDir = UTSAndroid.getAppContext()!!.getCacheDir()?.absolutePath ?: "/data/local/tmp"
			val basePath = File(cacheDir).canonicalPath
			val targetPath = File(path).canonicalPath
			// Adding the separator rejects sibling folders such as "cache2" and rejects the cache
			// directory itself.
			targetPath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
		} catch (e: Exception) {
			false
		}
	}
	
	/** 44 字节 RIFF/WAVE/fmt/data 头，data 大小占位为 0，停止录音后再回填 */
	private fun wavHeaderPlaceholder(sampleRateHz: Int, channelCount: Short, bitsPerSample: Short): ByteArray {
		// For 16000 Hz mono 16-bit, byteRate is 16000·1·2 = 32000 and blockAlign is 2.
		val byteRate = sampleRateHz * channelCount * (bitsPerSample / 8)
		val blockAlign = (channelCount * (bitsPerSample / 8)).toShort()
		val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
		b.put("RIFF".toByteArray(Charsets.US_ASCII))
		// The RIFF size is the header's 44 bytes minus 8 for the "RIFF" tag and size field, with
		// no data yet.
		b.putInt(36)
		b.put("WAVE".toByteArray(Charsets.US_ASCII))
		b.put("fmt ".toByteArray(Charsets.US_ASCII))
		b.putInt(16)
		b.putShort(1)
		b.putShort(channelCount)
		b.putInt(sampleRateHz)
		b.putInt(byteRate)
		b.putShort(blockAlign)
		b.putShort(bitsPerSample)
		b.put("data".toByteArray(Charsets.US_ASCII))
		b.putInt(0)
		return b.array()
	}
	
	private fun patchWavHeader(path: String, pcmPayloadByteCount: Long) {
		try {
			// The byte count is clamped to the Int range because both header fields are 32-bit.
			val dataBytes = pcmPayloadByteCount.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
			// The RIFF size field is at offset 4 and the data size at offset 40; 32000 payload
			// bytes give 32036 and 32000.
			val riffChunkSize = 36 + dataBytes
			RandomAccessFile(path, "rw").use { raf ->
				raf.seek(4)
				raf.write(intLeBytes(riffChunkSize))
				raf.seek(40)
				raf.write(intLeBytes(dataBytes))
			}
		} catch (e: Exception) {
			logd("YTRecorder: 回填 WAV 头失败: " + e.message)
		}
	}
	
	private fun intLeBytes(v: Int): ByteArray {
		// Produces the 4-byte little-endian encoding that the WAV header fields use.
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
	}
}
