/*
 * Receives AudioBusinessController callbacks, updates the connection and background flags on
 * recorderManager, and forwards recorder frames and playback progress to the registered listeners.
 * Each frame or progress update is posted to the main dispatcher, where a state code selects which
 * listener method runs. Connecting sets serviceConnected and clears isPlayBackground.
 * Disconnecting clears serviceConnected and both background flags.
 */
package uts.sdk.modules.ytRecorder

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import uts.sdk.modules.recorder.AudioBusinessController
import uts.sdk.modules.recorder.PCMPlayer
import uts.sdk.modules.recorder.YTRecorder
import java.nio.ByteBuffer

internal open class MyAudioBusinessListener : AudioBusinessController.Listener {
	override fun onLog(message: String) {
		console.log("插件内部打印：${message}");
	}

	override fun onServiceConnected() {
		recorderManager.serviceConnected = true;
		recorderManager.isPlayBackground = false;
	}

	override fun onServiceDisconnected() {
		recorderManager.serviceConnected = false;
		recorderManager.isRecordBackground = false
		recorderManager.isPlayBackground = false
	}

	override fun onRecordingStateChanged(recording: Boolean, paused: Boolean) {
	}

	override fun onPlaybackStateChanged(playing: Boolean, paused: Boolean) {
	}

	/**
	 * The listener is read inside the posted block, so a listener swapped or cleared before the
	 * block runs is the one that counts.
	 */
	override fun onRecorderFrame(data: ByteBuffer, state: Int, length: Int, pcmPath: String) {
		// 切换到主线程处理
		UTSAndroid.getDispatcher("main").async {
			// 存在监听器
			if (recorderManager.recordListen != null) {
				when (state) {
					//开始录音
					YTRecorder.STATE_IDLE -> {
						recorderManager.recordListen!!.onRecordBegin()
					}
					//录音中
					YTRecorder.STATE_RECORDING -> {
						val buffer = ArrayBuffer.fromByteBuffer(data);
						// Frames with length 0 or less are dropped, and the count passed on is the
						// converted buffer's byteLength, not the length argument.
						if (length > 0) {
							recorderManager.recordListen!!.recordingAction(buffer,buffer.byteLength);
						}
					}
					//暂停录音
					YTRecorder.STATE_PAUSED -> {
						recorderManager.recordListen!!.onRecordPaused()
					}
					//销毁录音
					YTRecorder.STATE_CANCELLED -> {
						// Background mode is cleared only on cancel or stop; pausing leaves it
						// set.
						recorderManager.isRecordBackground = false
						recorderManager.recordListen!!.onRecordCancelled()
					}
					//录音结束
					YTRecorder.STATE_STOPPED -> {
						recorderManager.isRecordBackground = false
						recorderManager.recordListen!!.onRecordComplete(pcmPath)
					}
				}
			}
		}

	}

	override fun onPlaybackProgress(
		currentSec: Double,
		totalSec: Double,
		progress: Double,
		state: Int,
		decibelFS: Float,
	) {
		// As for recorder frames, the listener is checked inside the main-thread block, so a block
		// that runs after release does nothing.
		UTSAndroid.getDispatcher("main").async {
			if (recorderManager.myPlayerLister != null) {
				when (state) {
					//播放中
					PCMPlayer.STATE_PLAYING -> {
						recorderManager.myPlayerLister!!.playingAction(currentSec, totalSec, progress, decibelFS);
					}
					//播暂停
					PCMPlayer.STATE_PAUSED -> {
						recorderManager.myPlayerLister!!.onPlayerPaused()
					}
					//播放结束
					PCMPlayer.STATE_COMPLETED -> {
						recorderManager.myPlayerLister!!.onPlayerComplete()
					}
					//销毁播放
					PCMPlayer.STATE_CANCELLED -> {
						// Only cancellation clears isPlayBackground; a completed playback leaves
						// the flag unchanged.
						recorderManager.isPlayBackground = false
						recorderManager.myPlayerLister!!.onPlayerCancelled()
					}
				}
			}
		}
	}

}
