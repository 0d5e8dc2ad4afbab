/*
 * Exposes recording and playback as top-level functions that all forward to one shared
 * RecorderManager, which MyAudioBusinessListener also reads and updates when controller callbacks
 * arrive. Each operation comes in two forms. The plain form takes typed objects. The ByJs form
 * takes JSON-style objects, rebuilds the typed RecordPara, PlayPara, RecordListen or PlayerLister,
 * and then calls the plain form.
 */
package uts.sdk.modules.ytRecorder

import java.io.IOException

/**
 * Single instance shared across the module, so listeners registered here are the ones the callback
 * class later invokes.
 */
val recorderManager = RecorderManager.getInstance()

//init 
//类似于 初始化插件
fun initRecord() {
	recorderManager.initRecord()
}

fun initRecordByJs(){
	initRecord();
}

// 录音
fun recordLister(lister :RecordListen) {
	recorderManager.recordListenAction(lister)
}

fun recordListerByJs(lister :RecordListenJSONObject) {
	// Wraps each JSON listener method in a lambda, filling RecordListen's slots by position:
	// begin, frame data with its length, pause, cancel, then complete with the file path.
	var action = RecordListen(
		//录音开始
		{
			lister.onRecordBegin();
		},
		//录音中
		{
			data,dataLength ->
			lister.recordingAction(data,dataLength);
		},
		//录音暂停 
		{
			lister.onRecordPaused();
		},
		//录音销毁 
		{
			lister.onRecordCancelled();
		},
		//录音结束 
		{
			path ->
			lister.onRecordComplete(path);
		}
	);
	recordLister(action);
}

fun startRecording(recordPara : RecordPara){
	recorderManager.startRecording(recordPara);
}

fun startRecordingByJs(recordPara : RecordParaJSONObject){
	// Copies fields in constructor order; optional fields left unset arrive as null.
	startRecording(RecordPara(recordPara.sampleRate,recordPara.bitsPerSample,recordPara.numChannels,recordPara.format,recordPara.isBackground));
}

fun pauseRecording(){
	recorderManager.pauseRecording();
}

fun pauseRecordingByJs(){
	pauseRecording();
}

fun resumeRecording(){
	recorderManager.resumeRecording();
}

fun resumeRecordingByJs(){
	resumeRecording();
}

fun cancelRecording(){//删除录音的功能
	recorderManager.cancelRecording();
}

fun cancelRecordingByJs(){
	cancelRecording();
}

fun stopRecording(){
	recorderManager.stopRecording();
}

fun stopRecordingByJs(){
	stopRecording();
}

//播放
//类似于 初始化插件
fun initPlayer() {
	recorderManager.initPlayer();
}

fun initPlayerByJs(){
	initPlayer();
}

fun playerLinster(lister :PlayerLister) {
	recorderManager.playerLinster(lister);
}

fun playerLinsterByJs(lister :PlayerListerJSONObject) {
	// Same positional wrapping for playback: the four-number progress callback, then pause, cancel
	// and complete.
	var action = PlayerLister(
		//播放中
		{
			currentTime,
			totalTime,
			progress,
			decibelFS
			->
			lister.playingAction(currentTime,
			totalTime,
			progress,
			decibelFS);
		},
		//播放暂停 
		{
			lister.onPlayerPaused();
		},
		//播放销毁 
		{
			lister.onPlayerCancelled();
		},
		//播放结束
		{
			lister.onPlayerComplete();
		}
	);
	playerLinster(action);
}

@Throws(IOException::class)
fun play(playPara : PlayPara){
	recorderManager.play(playPara);
}

@Throws(IOException::class)
fun playByJs(playPara : PlayParaJSONObject){
	// path is lateinit on PlayParaJSONObject, so reading it here throws if it was never assigned.
	play(PlayPara(playPara.path,playPara.sampleRate,playPara.bitsPerSample,playPara.numChannels,playPara.isBackground));
}

fun pausePlayback(){
	recorderManager.pausePlayback();
}

fun pausePlaybackByJs(){
	pausePlayback();
}

fun resumePlayback(){
	recorderManager.resumePlayback();
}

fun resumePlaybackByJs(){
	resumePlayback();
}

fun cancelPlayback(){//取消播放的功能
	recorderManager.cancelPlayback();
}

fun cancelPlaybackByJs(){
	cancelPlayback()
}

fun releaseAction(){
	recorderManager.release();
}

fun releaseActionByJs(){
	releaseAction();
}
