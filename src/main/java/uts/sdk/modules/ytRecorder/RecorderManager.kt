/*
 * A singleton that sends recording and playback requests either to a foreground recorder and
 * player or to one background controller that both share. The choice comes from an isBackground
 * flag saved by the last start call. initRecord or initPlayer must run first, because they create
 * the objects lazily and connect the controller. Foreground engine callbacks are posted to the
 * main dispatcher and passed on to the listener fields. Pause, resume, cancel and stop read the
 * saved flag to reach the same path, and release clears everything so init must run again.
 */
package uts.sdk.modules.ytRecorder

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console
import io.dcloud.uts.toString
import io.dcloud.uts.utsArrayOf

import java.io.IOException
import java.nio.ByteBuffer

import uts.sdk.modules.recorder.AudioBusinessController
import uts.sdk.modules.recorder.PCMPlayer
import uts.sdk.modules.recorder.YTRecorder

class RecorderManager private constructor() {
  companion object {
    private var instance: RecorderManager? = null
	
	/**
	 * The instance is created on the first call, and later calls return that same object.
	 */
	fun getInstance(): RecorderManager {
		if (instance == null) {
			instance = RecorderManager()
		}
		return instance!!
	}
  }
  
  private var ytRecorder: YTRecorder? = null
  private var pcmPlayer: PCMPlayer? = null
  var serviceConnected: Boolean = false			// 是否连接上前台后台服务
  // 录音监听方法
  var recordListen: RecordListen? = null
  // 播放监听方法
  var myPlayerLister: PlayerLister? = null
  // 是否需要后台录音
  var isRecordBackground: Boolean = false
  // 是否需要后台播放
  var isPlayBackground: Boolean = false
  
  // 后台录音与后台播放管理
  private var audioCtrl: AudioBusinessController? = null

  /*************************   录音相关方法 start *************************/
  // 初始化录音
  fun initRecord() {
	// 前台录音管理器（ytRecorder）使用
	if(ytRecorder == null){
		ytRecorder = YTRecorder()
	}
	// 后台录音管理器（audioCtrl）使用
	if(audioCtrl == null) {
		// Either init method creates the controller, and only if it is null. After release sets it
		// to null, a later init call builds a new controller and registers another
		// permission-result handler.
		audioCtrl = AudioBusinessController(UTSAndroid.getAppContext()!!)
		audioCtrl!!.listener = MyAudioBusinessListener();
		// Every activity permission result is forwarded with its request code and grant results.
		// The safe call drops results once release has cleared the controller.
		UTSAndroid.onAppActivityRequestPermissionsResult { requestCode, _, grantResults -> audioCtrl?.onPostNotificationsPermissionResult(requestCode, grantResults) }
		audioCtrl!!.connect()
	}
  }
  
  // 录制监听方法
  fun recordListenAction(lister: RecordListen) {
	recordListen = lister
  }
  
  fun startRecording(recordPara: RecordPara) {
	// A null flag means foreground recording. For example, RecordPara with isBackground unset goes
	// to _startRecording.
	val isBackground = recordPara.isBackground ?: false
	isRecordBackground = isBackground
	
	val permissionNeed : UTSArray<String> = utsArrayOf("android.permission.RECORD_AUDIO")
	// 判断是否已经获取权限
	if (UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, permissionNeed)) {
		if(isBackground) {
			// 执行后台录音
			_backgroundRecording(recordPara)
		} else {
			// 执行前台录音
			_startRecording(recordPara)
		}
		return
	}
	
	// 权限未获取，请求权限
	requestPermission(permissionNeed).then(fun (granted: Boolean) {
		if (granted) {
			if(isBackground) {
				// 执行后台录音
				_backgroundRecording(recordPara)
			} else {
				// 执行前台录音
				_startRecording(recordPara)
			}
		} else {
			console.log("插件内部打印：用户拒绝了麦克风权限，请前往应用设置打开")
		}
	})
  }
  
  // 开始前台录音
  private fun _startRecording(recordPara: RecordPara) {
	// Missing parameters default to 16000 Hz, 16 bits per sample, one channel and format "pcm".
	val sampleRate = recordPara.sampleRate ?: 16000
	val bitsPerSample = recordPara.bitsPerSample ?: 16
	val numChannels = recordPara.numChannels ?: 1
	val format = recordPara.format ?: "pcm"
		
	if(ytRecorder != null) {
		// The current epoch time in milliseconds, written as a decimal string, is passed as the
		// first argument of startRecording.
		val curTimeStamp = Date.now().toString(10)		// 获取当前时间戳
		// Each start replaces the previous callback. recordListen is read inside the posted block,
		// so events that arrive after release or after the listener is cleared are dropped.
		ytRecorder!!.audioFrameCallback = { audioFrame: ByteBuffer, pcmSize: Int, codeType: Int, pcmPath: String ->
			UTSAndroid.getDispatcher("main").async(fun (param: Any?) {
				if(recordListen != null) {
					// The buffer is wrapped for every event, although only STATE_RECORDING uses it.
					val audioData: ArrayBuffer = ArrayBuffer.fromByteBuffer(audioFrame)
					
					// 根据事件类型进行回调
					when (codeType) {
					  /*************************   录音事件相关 start *************************/
						YTRecorder.STATE_IDLE -> {
							// 录制开始
							recordListen!!.onRecordBegin.invoke()
						}
						YTRecorder.STATE_RECORDING -> {
							// 数据录制
							if(pcmSize > 0) {
								// Empty frames are skipped. The reported length is the wrapped
								// buffer's byteLength, not pcmSize.
								recordListen!!.recordingAction.invoke(audioData, audioData.byteLength)
							}
						}
						YTRecorder.STATE_PAUSED -> {
							// 录制暂停
							recordListen!!.onRecordPaused.invoke()
						}
						YTRecorder.STATE_CANCELLED -> {
							// 录制取消
							recordListen!!.onRecordCancelled.invoke()
						}
						// Only the stopped event carries pcmPath to the listener.
						YTRecorder.STATE_STOPPED -> {
							// 录音结束
							recordListen!!.onRecordComplete.invoke(pcmPath)
						}
					  /*************************   录音事件相关 end ***************************/
					}
				}
			}, null)
		}
		// The sample rate is passed as a Float and the other values as Ints.
		ytRecorder!!.startRecording(curTimeStamp, format, sampleRate.toFloat(), bitsPerSample.toInt(), numChannels.toInt())
	}
  }
  
  // 开始后台录音
  private fun _backgroundRecording(recordPara: RecordPara) {
	if (audioCtrl != null) {
		// The controller is connected again before every background recording, even though init
		// already connected it.
		audioCtrl!!.connect()
	}
	
	backgroundRecordingAction(recordPara)
  }
  
  private fun backgroundRecordingAction(recordPara: RecordPara) {
	// Any playback is cancelled first, on whichever path isPlayBackground selects, and that also
	// resets the flag. The controller then stops its own playback, so recording and playback never
	// overlap on this path.
	cancelPlayback()
	
	if (audioCtrl != null) {										// 保证前后台音乐互斥
		audioCtrl!!.stopPlaybackIfActive()
	
		val curTimeStamp = Date.now().toString(10)					// 获取当前时间戳
		val sampleRate = recordPara.sampleRate ?: 16000
		val bitsPerSample = recordPara.bitsPerSample ?: 16
		val numChannels = recordPara.numChannels ?: 1
		val format = recordPara.format ?: "pcm"
		audioCtrl!!.startRecord(UTSAndroid.getUniActivity()!!, curTimeStamp, format, sampleRate.toFloat(), bitsPerSample.toInt(), numChannels.toInt())
	}
  }
  
  // 暂停录音
  fun pauseRecording() {
	// If no recording was started, the flag is false and the foreground recorder is used. A null
	// recorder or controller makes the call do nothing.
	if(!isRecordBackground) {
		// 前台录音控制
		if(ytRecorder != null) {
			ytRecorder!!.pauseRecording()
		}
	} else {
		// 后台录音控制
		if(audioCtrl != null) {
			audioCtrl!!.pauseRecord()
		}
	}
	
  }
  
  // 恢复录音
  fun resumeRecording() {
	if(!isRecordBackground) {
		// 前台录音控制
		if(ytRecorder != null) {
			ytRecorder!!.resumeRecording()
		}
	} else {
		// 后台录音控制
		if(audioCtrl != null) {
			audioCtrl!!.resumeRecord()
		}
	}
  }
  
  // 取消录音
  fun cancelRecording() {
	if(!isRecordBackground) {
		// 前台录音控制
		if(ytRecorder != null) {
			ytRecorder!!.cancelRecording()
		}
	} else {
		// 后台录音控制
		if(audioCtrl != null) {
			audioCtrl!!.cancelRecord()
		}
	}
	
	// The reset makes the next control call default to the foreground path until the next
	// startRecording.
	isRecordBackground = false 			// 恢复状态
  }
  
  // 停止录音
  fun stopRecording() {
	if(!isRecordBackground) {
		// 前台录音控制
		if(ytRecorder != null) {
			ytRecorder!!.stopRecording()
		}
	} else {
		// 后台录音控制
		if(audioCtrl != null) {
			audioCtrl!!.stopRecord()
		}
	}
	
	// Stop resets the flag in the same way cancel does.
	isRecordBackground = false 			// 恢复状态
  }
  /*************************   录音相关方法 end ***************************/
  
  /*************************   播放相关方法 start *************************/
  // 初始化播放
  fun initPlayer() {
	// 初始化前台播放器
	if(pcmPlayer == null) {
		pcmPlayer = PCMPlayer()
	}
	
	if(audioCtrl == null) {
		audioCtrl = AudioBusinessController(UTSAndroid.getAppContext()!!)
		audioCtrl!!.listener = MyAudioBusinessListener()
		UTSAndroid.onAppActivityRequestPermissionsResult { requestCode, _, grantResults -> audioCtrl?.onPostNotificationsPermissionResult(requestCode, grantResults) }
		audioCtrl!!.connect()
	}
  }
  
  // 播放监听方法
  fun playerLinster(lister: PlayerLister) {
	myPlayerLister = lister
  }
  
  // 播放PCM数据
  @Throws(IOException::class)
  fun play(playPara: PlayPara) {
	// The path is taken as given, with no null or existence check here, and play declares
	// IOException for failures further down.
	val path = playPara.path
	val sampleRate = playPara.sampleRate ?: 16000
	val bitsPerSample = playPara.bitsPerSample ?: 16
	val numChannels = playPara.numChannels ?: 1
	// The flag is stored before dispatch so pausePlayback, resumePlayback and cancelPlayback reach
	// the same player.
	isPlayBackground = playPara.isBackground ?: false
	
	if(isPlayBackground) {
		// 后台播放
		if(audioCtrl != null) {
			// If initPlayer was never called, the controller is null and the request is ignored
			// without any callback.
			audioCtrl!!.playFile(UTSAndroid.getUniActivity()!!, path, sampleRate.toFloat(), bitsPerSample.toInt(), numChannels.toInt())
		}
	} else {
		// 前台播放
		if(pcmPlayer != null) {
			// Codes 1 to 4 map to progress, paused, complete and cancelled, and other codes are
			// ignored. The listener is checked in the posted block, so a block that runs after release
			// does nothing.
			pcmPlayer!!.playbackProgressCallback = { currentTime, totalTime, progress, callbackType, decibelFS ->
				// 异步转到主线程
				UTSAndroid.getDispatcher("main").async(fun (param: Any?) {
					if(myPlayerLister != null) {
						// 根据事件类型进行回调
						when (callbackType) {
						  /*************************   播放事件相关 start *************************/
							PCMPlayer.STATE_PLAYING -> {
								// 播放进度
								myPlayerLister!!.playingAction.invoke(currentTime, totalTime, progress, decibelFS)
							}
							PCMPlayer.STATE_COMPLETED -> {
								// 播放完成
								myPlayerLister!!.onPlayerComplete.invoke()
							}
							PCMPlayer.STATE_PAUSED -> {
								// 播放暂停
								myPlayerLister!!.onPlayerPaused.invoke()
							}
							PCMPlayer.STATE_CANCELLED -> {
								// 播放取消
								myPlayerLister!!.onPlayerCancelled.invoke()
							}
						  /*************************   播放事件相关 end ***************************/
						}
					}
				}, null)
			}
			// The progress callback is set before play starts, so the first events reach the
			// listener.
			pcmPlayer!!.play(path, sampleRate.toFloat(), bitsPerSample.toInt(), numChannels.toInt())
		}
	}
  }
  
  fun pausePlayback() {
	if(isPlayBackground) {
		// 后台播放
		if(audioCtrl != null) {
			audioCtrl!!.pausePlay()
		}
	} else {
		// 前台播放
		if(pcmPlayer != null) {
			pcmPlayer!!.pausePlayback()
		}
	}
  }
  
  fun resumePlayback() {
	if(isPlayBackground) {
		// 后台播放
		if(audioCtrl != null) {
			audioCtrl!!.resumePlay()
		}
	} else {
		// 前台播放
		if(pcmPlayer != null) {
			pcmPlayer!!.resumePlayback()
		}
	}
  }
  
  fun cancelPlayback() {
	if(isPlayBackground) {
		// 后台播放
		if(audioCtrl != null) {
			audioCtrl!!.stopPlay()
		}
	} else {
		// 前台播放
		if(pcmPlayer != null) {
			pcmPlayer!!.cancelPlayback()
		}
	}
	
	// After a cancel, later playback controls go to the foreground player unless play sets the
	// flag again.
	isPlayBackground = false			// 恢复状态
  }
  /*************************   播放相关方法 end ***************************/
  
  /*************************   公共方法 start *************************/
  // 释放所有资源
  fun release() {
	// The controller is released and its listener detached first. Then the recorder and player are
	// cancelled and every reference and flag is cleared, so either init method must run before
	// further use.
	if(audioCtrl != null) {
		audioCtrl!!.release()
		audioCtrl!!.listener = null
	}
	
	audioCtrl = null
	
	if(ytRecorder != null) {
		ytRecorder!!.cancelRecording()
	}
	
	if(pcmPlayer != null) {
		pcmPlayer!!.cancelPlayback()
	}
	
	pcmPlayer = null
	ytRecorder = null
	recordListen = null
	myPlayerLister = null
	isPlayBackground = false
	isRecordBackground = false
  }
  /*************************   公共方法 end ***************************/
  
  // 权限申请
  private fun requestPermission(permissionNeed: UTSArray<String>): UTSPromise<Boolean> {
	// This resolves true only when every permission is granted, and false on a denial, which the
	// caller logs.
	return UTSPromise<Boolean>(fun(resolve, reject){
		// Both the result callback and the denial callback resolve, and reject is never called. A
		// denial resolves false whether or not doNotAskAgain is set.
		UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permissionNeed, fun(allRight: Boolean, _grantedList: UTSArray<String>) {
			if (allRight) {
				resolve(true)
			} else {
				resolve(false)
			}
		}, fun(doNotAskAgain: Boolean, _grantedList: UTSArray<String>){
			// 没有完全授权，请提醒先前往应用授权
			resolve(false)
		})
	})
  }
}
