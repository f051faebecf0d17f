/*
 * Turns the system broadcasts that open or close an audio-effect control session into a
 * JOB_NEW_AUDIO_SESSION start request for UpdateService. An open passes the session id from the
 * broadcast, and a close sends 0 through the same job, so the service gets a new session value
 * either way. Broadcasts with any other action are only logged.
 */
package com.jalneren.equalizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;

public class SessionReceiver extends BroadcastReceiver {

	static final String TAG = "SessionReceiver";
	static final String ACTION_OPEN = "android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION";
	static final String ACTION_CLOSE = "android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, action);
		// A missing session extra reads as 0, the same value a close sends on. Content type and
		// package are read only for the log line.
		int audioSession = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
		int contentType = intent.getIntExtra(AudioEffect.EXTRA_CONTENT_TYPE, -1);
		String packageName = intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME);
		Log.d(TAG, "session:" + audioSession + " type:" + contentType + " package:" + packageName);
		if (action.equals(ACTION_OPEN)) {
			Intent intentToService = new Intent();
			intentToService.setClass(context, UpdateService.class);
			intentToService.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSession);
			intentToService.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_NEW_AUDIO_SESSION);
			context.startService(intentToService);
		} else if (action.equals(ACTION_CLOSE)) {
			Intent intentToService = new Intent();
			intentToService.setClass(context, UpdateService.class);
			intentToService.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
			intentToService.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_NEW_AUDIO_SESSION);
			context.startService(intentToService);
		}
	}

}
