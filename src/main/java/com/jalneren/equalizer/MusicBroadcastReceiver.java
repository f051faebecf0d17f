package com.jalneren.equalizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;

/**
 * Forwards a broadcast to UpdateService job 6 only while both equalizer switches and auto-detect
 * are on.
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
			mIntent.putExtra("job", 6);
			mIntent.putExtra("action", intent.getAction());
			// This runs after job and action are set, so an incoming extra with either name
			// replaces them.
			mIntent.putExtras(intent);
			context.startService(mIntent);
			
			Log.d("EqualizerApp", "action: "+intent.getAction());
		}
	}

}
