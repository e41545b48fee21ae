/*
 * Plays a ringback tone on the voice-call stream at volume 80 from onCreate until onDestroy stops
 * and releases the generator. Starting and stopping the service is the only control over the tone.
 */
package com.valrotec.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.IBinder;

/**
 * 呼叫等待提示音：用系统回铃音循环播放，直到服务停止
 */
public class MediaPlayService extends Service {

	private ToneGenerator mToneGenerator;

	@Override
	public void onCreate() {
		super.onCreate();
		mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
		mToneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mToneGenerator.stopTone();
		mToneGenerator.release();
	}
}
