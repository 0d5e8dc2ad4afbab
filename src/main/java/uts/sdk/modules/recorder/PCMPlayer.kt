/*
 * Plays a local file as raw PCM or WAV through a streaming AudioTrack on a background thread, with
 * pause, resume and cancel. play runs under opLock. It stops and joins any earlier thread, then
 * parses a RIFF/WAVE header to find the data chunk and its format, falling back to the caller's
 * raw format when none is usable. It then builds the track and hands the track and the open file
 * to playLoop on a new thread. playLoop copies file chunks into the track, writes silence while
 * paused, and reports through playbackProgressCallback. The control methods steer it through the
 * atomic flags stopRequested and paused.
 */
package uts.sdk.modules.recorder

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.log10
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.Charsets

/**
 * 裸 PCM / WAV 本地播放：暂停/继续/取消（暂停不丢失块）。
 */
class PCMPlayer {

    /**
     * Serialises play, pause, resume and cancel so only one of them changes playThread and the
     * flags at a time; playLoop never takes it.
     */
    private val opLock = ReentrantLock()
    private var playThread: Thread? = null
    /**
     * Set by play and cancelPlayback to end the loop, and by the loop itself on a write error;
     * cleared only by play, after a new track is ready and just before the new thread starts.
     */
    private val stopRequested = AtomicBoolean(false)
    /**
     * While true the loop writes silence instead of file data, so readPosition stays put and no
     * file bytes are skipped.
     */
    private val paused = AtomicBoolean(false)

    /**
     * Active format used for track setup, chunk sizes and time figures; all four are set together
     * by applyPcmLayout.
     */
    private var sampleRate: Int = 16000
    private var channels: Int = 1
    private var bitsPerSample: Int = 16
    private var bytesPerFrame: Int = 2

    /** 仅作 wave 无效时的回退格式 */
    private var rawSampleRate: Float = 16000f
    private var rawBits: Int = 16
    private var rawChannels: Int = 1

    /**
     * Byte count of audio to play: the WAV data chunk length, or the whole file for raw PCM.
     * readPosition counts bytes read from the data start.
     */
    private var logicalFileSize: Long = 0
    private var readPosition: Long = 0

    /**
     * Where the audio bytes start in the file, how many there are and their format, as produced by
     * parseWaveOrRaw.
     */
    private data class WavePlayLayout(
        val dataOffset: Long,
        val dataByteCount: Long,
        val sampleRate: Int,
        val channels: Int,
        val bitsPerSample: Int
    )

    companion object {
        private const val LOG_TAG = "PCMPlayer"
        /**
         * Level reported with state changes, which carry no measured audio.
         */
        private const val SILENCE_DBFS = -96f

        /** 未开始 */
        const val STATE_IDLE = 0
        /**
         * PLAYING comes from the loop and from resume, PAUSED from pausePlayback, and COMPLETED
         * when the loop ends without a stop request.
         */
        const val STATE_PLAYING = 1
        const val STATE_PAUSED = 2
        const val STATE_COMPLETED = 3
        /** cancelPlayback 触发 */
        const val STATE_CANCELLED = 4

        /** Output channel masks for 1 to 8 channels, in WAV's speaker order. */
        private val OUT_CHANNEL_MASKS = intArrayOf(
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.CHANNEL_OUT_STEREO or AudioFormat.CHANNEL_OUT_FRONT_CENTER, AudioFormat.CHANNEL_OUT_QUAD,
            AudioFormat.CHANNEL_OUT_QUAD or AudioFormat.CHANNEL_OUT_FRONT_CENTER, AudioFormat.CHANNEL_OUT_5POINT1,
            AudioFormat.CHANNEL_OUT_5POINT1 or AudioFormat.CHANNEL_OUT_BACK_CENTER, AudioFormat.CHANNEL_OUT_7POINT1_SURROUND
        )
    }

    /** True while a play thread is running; false when play returned without starting one. */
    val isPlaying: Boolean
        get() = playThread?.isAlive == true

    /**
     * Called on the play thread for progress and completion, and on the caller's thread for pause,
     * resume and cancel; times are in seconds, the ratio in 0..1 and decibelFS in dBFS.
     */
    var playbackProgressCallback: ((
        currentTime: Double,
        totalTime: Double,
        progressRatio: Double,
        playbackState: Int,
        decibelFS: Float
    ) -> Unit)? = null

    private fun logd(message: String) {
        Log.d(LOG_TAG, message)
    }

    @Throws(IOException::class)
    fun play(filePath: String, sampleRate: Float, bitsPerSample: Int, numChannels: Int) {
        opLock.lock()
        try {
            // The flag makes the old loop exit at its next check; the join then waits for it to
            // release its track and file before the shared fields are overwritten.
            stopRequested.set(true)
            joinPlayThreadQuietly()

            rawSampleRate = sampleRate
            rawBits = bitsPerSample
            rawChannels = numChannels
            // Applying the raw format first keeps the fields in range even if the file checks
            // below return early.
            applyPcmLayout(sampleRate.toInt(), numChannels, bitsPerSample)

            val file = File(filePath)
            // Early returns leave no thread running, so isPlaying is false and no callback fires.
            if (!file.exists() || !file.isFile) {
                logd("PCMPlayer: 文件不存在: $filePath")
                return
            }
            val totalSize = file.length()
            val fh: RandomAccessFile
            try {
                fh = RandomAccessFile(file, "r")
            } catch (e: Exception) {
                logd("PCMPlayer: 打开文件失败: ${e.message}")
                return
            }

            // Any exception while parsing, such as a short header read, falls back to playing the
            // whole file as raw PCM in the caller's format.
            val layout = try {
                parseWaveOrRaw(fh, totalSize)
            } catch (e: Exception) {
                logd("PCMPlayer: 解析 WAV 失败，按裸 PCM: ${e.message}")
                fh.seek(0)
                WavePlayLayout(0, totalSize, rawSampleRate.toInt(), rawChannels, rawBits)
            }

            // The layout is clamped here, so channels lies in 1..8 and the mask index below is in
            // range; two channels pick index 1, CHANNEL_OUT_STEREO.
            applyPcmLayout(layout.sampleRate, layout.channels, layout.bitsPerSample)
            logicalFileSize = layout.dataByteCount
            readPosition = 0

            try {
                fh.seek(layout.dataOffset)
            } catch (e: Exception) {
                logd("PCMPlayer: seek data 失败: ${e.message}")
                fh.close()
                return
            }

            val channelConfig = OUT_CHANNEL_MASKS[channels - 1]
            // Uses the clamped field, not the parameter, which still holds the caller's raw value.
            val audioFormat = when (this.bitsPerSample) {
                8 -> AudioFormat.ENCODING_PCM_8BIT
                24 -> AudioFormat.ENCODING_PCM_24BIT_PACKED
                32 -> AudioFormat.ENCODING_PCM_32BIT
                else -> AudioFormat.ENCODING_PCM_16BIT
            }
            val minBuf = AudioTrack.getMinBufferSize(this.sampleRate, channelConfig, audioFormat)
            if (minBuf <= 0) {
                logd("PCMPlayer: getMinBufferSize 失败 $minBuf")
                fh.close()
                return
            }
            // For example, minBuf 1280 gives max(2560, 4096) = 4096 bytes. The size is cut to whole
            // frames, as AudioTrack requires: 4095 bytes for 24-bit mono.
            val trackBufferSize = maxOf(minBuf * 2, 4096).let { it - it % bytesPerFrame }

            val track = try {
                AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    this.sampleRate,
                    channelConfig,
                    audioFormat,
                    trackBufferSize,
                    AudioTrack.MODE_STREAM
                )
            } catch (e: Exception) {
                logd("PCMPlayer: AudioTrack 构造失败: ${e.message}")
                fh.close()
                return
            }

            // The track is released here because the play thread, which otherwise owns it, never
            // starts.
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                logd("PCMPlayer: AudioTrack 未初始化")
                track.release()
                fh.close()
                return
            }

            // Cleared only after every early return, so a failed play leaves stopRequested set.
            stopRequested.set(false)
            paused.set(false)

            val t = Thread(
                { playLoop(track, fh, trackBufferSize) },
                "PCMPlayer-Play"
            )
            // Set before start under the lock, so isPlaying and the controls see the new thread at
            // once.
            playThread = t
            t.start()
        } finally {
            opLock.unlock()
        }
    }

    fun pausePlayback() {
        opLock.lock()
        try {
            val t = playThread ?: return
            if (!t.isAlive) return
            // A repeated pause changes nothing and emits nothing; the snapshot reports the
            // position reached.
            if (!paused.compareAndSet(false, true)) return
            emitSnapshot(STATE_PAUSED, SILENCE_DBFS)
        } finally {
            opLock.unlock()
        }
    }

    fun resumePlayback() {
        opLock.lock()
        try {
            val t = playThread ?: return
            if (!t.isAlive) return
            if (!paused.get()) return
            // The loop resumes reading from readPosition, where it stopped.
            paused.set(false)
            emitSnapshot(STATE_PLAYING, SILENCE_DBFS)
        } finally {
            opLock.unlock()
        }
    }

    fun cancelPlayback() {
        opLock.lock()
        try {
            // Blocks the caller until the thread exits or 15 seconds pass; the CANCELLED snapshot
            // is sent even when nothing was playing, with zero times if logicalFileSize is 0.
            stopRequested.set(true)
            joinPlayThreadQuietly()
            emitSnapshot(STATE_CANCELLED, SILENCE_DBFS)
        } finally {
            opLock.unlock()
        }
    }

    private fun joinPlayThreadQuietly() {
        try {
            // The wait is bounded and interruptions are ignored; playThread is cleared even if the
            // old thread is still finishing.
            playThread?.join(15_000)
        } catch (_: Exception) {
        }
        playThread = null
    }

    /**
     * Owns the track and the file: once the read loop starts, the finally block stops and releases
     * the track and closes the file on every exit.
     */
    private fun playLoop(track: AudioTrack, fh: RandomAccessFile, trackBufferSize: Int) {
        try {
            track.play()
        } catch (e: Exception) {
            logd("PCMPlayer: track.play 失败: ${e.message}")
            return
        }

        // Chunks are clamped to 256..4096 bytes, then cut to whole frames, since the track takes
        // only whole frames. A 4096-byte track buffer gives 2048-byte chunks.
        val baseChunk = minOf(4096, maxOf(256, trackBufferSize / 2)).let { it - it % bytesPerFrame }
        val buf = ByteArray(baseChunk)
        val silence = ByteArray(baseChunk)

        try {
            while (!stopRequested.get()) {
                if (paused.get()) {
                    // 暂停时持续写入静音，保持 track 运行
                    val n = minOf(512, baseChunk).coerceAtLeast(256)
                    var off = 0
                    while (off < n && !stopRequested.get() && paused.get()) {
                        // A write can accept fewer bytes than asked, so the burst resumes at off;
                        // zero waits 2 ms, a negative code drops the rest of the burst.
                        val w = track.write(silence, off, n - off)
                        if (w < 0) {
                            break
                        }
                        if (w == 0) {
                            Thread.sleep(2)
                            continue
                        }
                        off += w
                    }
                    Thread.sleep(10)
                    continue
                }

                if (readPosition >= logicalFileSize) {
                    break
                }

                val remain = logicalFileSize - readPosition
                // The last read is shortened to what remains: 1000 bytes left with a 2048-byte
                // chunk reads 1000.
                val readLen = minOf(baseChunk.toLong(), remain).toInt()
                if (readLen <= 0) break

                val read = fh.read(buf, 0, readLen)
                // End of file before logicalFileSize ends playback as if it were complete.
                if (read <= 0) break

                var off = 0
                // Writes repeat until the chunk is taken; a negative code sets stopRequested, so
                // COMPLETED is not sent.
                while (off < read && !stopRequested.get()) {
                    val w = track.write(buf, off, read - off)
                    if (w < 0) {
                        logd("PCMPlayer: AudioTrack.write 错误 $w")
                        stopRequested.set(true)
                        break
                    }
                    off += w
                }

                // readPosition advances by the bytes read even if a stop cut the write short;
                // progress is skipped if a pause arrived meanwhile, since pausePlayback already
                // reported.
                readPosition += read.toLong()
                if (!paused.get()) {
                    emitProgress(STATE_PLAYING, estimateDbFsFromPcm(buf, read))
                }
            }

            // Reached after end of data or a failed read; not after cancel, a new play or a write
            // error.
            if (!stopRequested.get()) {
                emitSnapshot(STATE_COMPLETED, SILENCE_DBFS)
            }
        } catch (e: Exception) {
            logd("PCMPlayer: 播放线程异常: ${e.message}")
        } finally {
            try { track.stop() } catch (_: Exception) {}
            try { track.release() } catch (_: Exception) {}
            try { fh.close() } catch (_: Exception) {}
        }
    }

    private fun applyPcmLayout(sr: Int, ch: Int, bits: Int) {
        // Channels are forced into 1..8, the track's limit, and unsupported depths into 16 bits. For
        // example, stereo 16-bit gives 4 bytes per frame.
        sampleRate = sr.coerceAtLeast(1)
        channels = ch.coerceIn(1, 8)
        bitsPerSample = when (bits) {
            8, 16, 24, 32 -> bits
            else -> 16
        }
        bytesPerFrame = channels * (bitsPerSample / 8)
        if (bytesPerFrame <= 0) bytesPerFrame = 2
    }

    /**
     * For example 16000 Hz mono 16-bit gives 32000 bytes per second.
     */
    private fun bytesPerSecond(): Double =
        sampleRate.toDouble() * bytesPerFrame

    /**
     * Converts bytes to seconds: 48000 read of 160000 at 32000 B/s gives cur 1.5, total 5.0, ratio
     * 0.3. Sends nothing when no length is known.
     */
    private fun emitProgress(state: Int, db: Float) {
        val cb = playbackProgressCallback ?: return
        val bps = bytesPerSecond()
        if (bps <= 0 || logicalFileSize <= 0) return
        val total = logicalFileSize / bps
        val cur = minOf(readPosition / bps, total)
        val ratio = minOf(readPosition.toDouble() / logicalFileSize, 1.0)
        cb(cur, total, ratio, state, db)
    }

    /**
     * Same figures as emitProgress, but still fires with zeros when no length is known, so state
     * changes always reach the callback.
     */
    private fun emitSnapshot(state: Int, db: Float) {
        val cb = playbackProgressCallback ?: return
        val bps = bytesPerSecond()
        if (bps <= 0 || logicalFileSize <= 0) {
            cb(0.0, 0.0, 0.0, state, db)
            return
        }
        val total = logicalFileSize / bps
        val cur = minOf(readPosition / bps, total)
        val ratio = minOf(readPosition.toDouble() / logicalFileSize, 1.0)
        cb(cur, total, ratio, state, db)
    }

    /**
     * Only 16-bit data is measured; other depths give negative infinity. Samples are squared and
     * averaged over all channels together; the RMS over 32768 gives dBFS, so full-scale square
     * waves give about 0 dB and all-zero data is floored at -200 dB.
     */
    private fun estimateDbFsFromPcm(buf: ByteArray, len: Int): Float {
        if (len <= 0) return Float.NEGATIVE_INFINITY
        if (bitsPerSample == 16 && len >= 2) {
            var sum = 0.0
            var i = 0
            val samples = len / 2
            for (s in 0 until samples) {
                if (i + 1 >= len) break
                // Low byte is masked to unsigned, high byte keeps its sign, giving a signed
                // little-endian sample.
                val v = (((buf[i].toInt() and 0xFF) or ((buf[i + 1].toInt() shl 8)).toShort().toInt())).toShort()
                sum += v.toDouble() * v.toDouble()
                i += 2
            }
            val rms = sqrt(sum / maxOf(samples, 1))
            val rmsN = rms / 32768.0
            return (20.0 * log10(maxOf(rmsN, 1e-10))).toFloat()
        }
        return Float.NEGATIVE_INFINITY
    }

    /**
     * Needs "RIFF" at byte 0 and "WAVE" at byte 8, then walks chunks from byte 12. A PCM fmt chunk
     * must come before data; the first data chunk after it wins. Every fallback rewinds to 0.
     */
    private fun parseWaveOrRaw(fh: RandomAccessFile, totalSize: Long): WavePlayLayout {
        // Under 12 bytes there is no room for the RIFF header.
        if (totalSize < 12) {
            fh.seek(0)
            return WavePlayLayout(0, totalSize, rawSampleRate.toInt(), rawChannels, rawBits)
        }

        val magic = ByteArray(4)
        fh.seek(0)
        fh.readFully(magic)
        if (magic[0] != 'R'.code.toByte() || magic[1] != 'I'.code.toByte() ||
            magic[2] != 'F'.code.toByte() || magic[3] != 'F'.code.toByte()
        ) {
            fh.seek(0)
            return WavePlayLayout(0, totalSize, rawSampleRate.toInt(), rawChannels, rawBits)
        }

        val wave = ByteArray(4)
        fh.seek(8)
        fh.readFully(wave)
        if (wave[0] != 'W'.code.toByte() || wave[1] != 'A'.code.toByte() ||
            wave[2] != 'V'.code.toByte() || wave[3] != 'E'.code.toByte()
        ) {
            fh.seek(0)
            return WavePlayLayout(0, totalSize, rawSampleRate.toInt(), rawChannels, rawBits)
        }

        var pos = 12L
        var foundFmt = false
        var fmtSr = 0
        var fmtCh = 1
        var fmtBits = 16

        while (pos + 8 <= totalSize) {
            fh.seek(pos)
            val id = ByteArray(4)
            val szBuf = ByteArray(4)
            if (fh.read(id) != 4 || fh.read(szBuf) != 4) break
            // Read as unsigned 32-bit into a Long, so sizes above 2^31 stay positive.
            val chunkSize = readLeU32(szBuf, 0)

            val chunkStart = pos + 8
            if (chunkStart > totalSize) break

            val idStr = String(id, Charsets.US_ASCII)
            if (idStr == "fmt ") {
                // Clipped to the bytes present; under 16 bytes the fields read below, up to bits
                // at offset 14, would not fit.
                val toRead = minOf(chunkSize, totalSize - chunkStart).toInt().coerceAtLeast(0)
                if (toRead >= 16) {
                    val fmt = ByteArray(toRead)
                    fh.seek(chunkStart)
                    fh.readFully(fmt)
                    val formatTag = readLeU16(fmt, 0).toInt() and 0xFFFF
                    // Other format tags leave foundFmt false, so their data chunk is passed over.
                    if (formatTag == 1) {
                        fmtCh = readLeU16(fmt, 2).toInt() and 0xFFFF
                        fmtSr = readLeU32(fmt, 4).toInt()
                        fmtBits = readLeU16(fmt, 14).toInt() and 0xFFFF
                        foundFmt = true
                    }
                }
            } else if (idStr == "data" && foundFmt) {
                // data 块长度按文件剩余大小截断
                if (fmtSr > 0 && fmtCh > 0 && fmtBits in listOf(8, 16, 24, 32)) {
                    val dataBytes = minOf(chunkSize, totalSize - chunkStart)
                    return WavePlayLayout(
                        chunkStart,
                        dataBytes,
                        fmtSr,
                        fmtCh,
                        fmtBits
                    )
                }
            }

            // Chunks are padded to even length: a 7-byte chunk at pos 12 gives next 12 + 8 + 7 + 1
            // = 28. The walk stops if next doesn't advance or passes the file end.
            val next = chunkStart + chunkSize + (chunkSize and 1L)
            pos = if (next > pos && next <= totalSize) next else break
        }

        fh.seek(0)
        return WavePlayLayout(0, totalSize, rawSampleRate.toInt(), rawChannels, rawBits)
    }

    /**
     * Returns a Short, so callers mask with 0xFFFF to get 0..65535.
     */
    private fun readLeU16(buf: ByteArray, off: Int): Short {
        val u0 = buf[off].toInt() and 0xFF
        val u1 = buf[off + 1].toInt() and 0xFF
        return (u0 or (u1 shl 8)).toShort()
    }

    /**
     * Little-endian: bytes 10 00 00 00 give 16.
     */
    private fun readLeU32(buf: ByteArray, off: Int): Long {
        val b0 = buf[off].toLong() and 0xFF
        val b1 = buf[off + 1].toLong() and 0xFF
        val b2 = buf[off + 2].toLong() and 0xFF
        val b3 = buf[off + 3].toLong() and 0xFF
        return (b0 or (b1 shl 8) or (b2 shl 16) or (b3 shl 24)) and 0xFFFFFFFFL
    }
}
