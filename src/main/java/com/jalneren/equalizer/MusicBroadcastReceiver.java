package com.jalneren.equalizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;

/**
 * Forwards a broadcast to UpdateService's JOB_MUSIC_PLAYER only while both equalizer switches and
 * auto-detect are on.
 */
public class MusicBroadcastReceiver extends BroadcastReceiver {

	SharedPreferences prefs;
	boolean isEqualizerOn;
	boolean isAutoDetectOn;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Both switches count as on unless stored false, while auto-detect counts as off unless
		// stored true.
		isEqualizerOn = prefs.getBoolean("equalizerOn", true)&&prefs.getBoolean("masterOn", true);
		isAutoDetectOn = prefs.getBoolean("autoDetect", false);
		
		if(isEqualizerOn&&isAutoDetectOn){
			Intent mIntent = new Intent(context, UpdateService.class);
			// The incoming extras go first, so job and action cannot be replaced by them.
			mIntent.putExtras(intent);
			mIntent.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_MUSIC_PLAYER);
			mIntent.putExtra("action", intent.getAction());
			context.startService(mIntent);
			
			Log.d("EqualizerApp", "action: "+intent.getAction());
		}
	}

}
