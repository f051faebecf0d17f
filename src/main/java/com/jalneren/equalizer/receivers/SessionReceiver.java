package com.jalneren.equalizer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;

import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.AudioUtils;
import com.jalneren.equalizer.utils.Log;
import com.jalneren.equalizer.utils.Misc;

/**
 * Receiver of AudioEffect Control Sessions. This receiver's onReceive() method
 * is called every time a music application opens or closes an audio session.
 * The application must broadcast an intent with action
 * AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION to indicate it wants
 * some audio effects to be applied on its audio output when active. The intent
 * will also contain the audio session it is using to output its audio.
 * 
 * When receiving the intent, the session information is passed on to
 * UpdateService.
 * 
 */
public class SessionReceiver extends BroadcastReceiver {

	static final String ACTION_CLOSE = "android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION";
	static final String ACTION_OPEN = "android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION";
		
	static final String TAG = "SessionReceiver";
	
	/*
	 * Receive broadcast intents for opened and closed audio sessions.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		Log.d(TAG, action);
		
		// Defaults are session 0 and content type -1 when the sender leaves them out.
		int id = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
		int type = intent.getIntExtra(AudioEffect.EXTRA_CONTENT_TYPE, -1);
		String packageName = intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME);		
		
		Log.d(TAG, "session:" + id + " type:" + type + " package:" + packageName);
		
	    // A numeric ID3 genre id takes precedence; the string "genre" extra is used only when the
	    // id is absent or not in the map.
	    int genreid = intent.getIntExtra("genreid", -1);
	    String genre = null;
		if (genreid != -1)
		{
			genre = AudioUtils.getId3GenresMap().get(genreid);		
		}
				
		if (genre == null)
			genre = intent.getStringExtra("genre");
		
		if (Misc.isDebug())
		{
			if (genre == null)
				Log.d(TAG, "genre null");
			else 
				Log.d(TAG, "genre:" + genre);
		}
		
		// Dumps all extras only when Misc.isDebug() is true.
		if (Misc.isDebug())
		{
			Bundle bundle = intent.getExtras();
	        if (bundle != null){					            
	            Object[] keyarray = bundle.keySet().toArray();
	            String bundlekeys = "";
	            for (Object key : keyarray){
	            	Object obj = bundle.get(key.toString());
	            	String sobj = "(NULL)";
	            	if (obj != null)
	            		sobj = obj.toString();
		            
		            bundlekeys += key.toString() + "," +sobj + ";";					            				            
		            
	            }    
	            Log.d(TAG, "bundlekeys: " + bundlekeys);
	        }
	        else
	        {
	        	Log.d(TAG, "bundle empty");
	        }
		}
		
		// Actions other than open and close are only logged.
		if (action.equals(ACTION_OPEN)) {
			Intent service = new Intent();
			service.setClass(context, UpdateService.class);
			service.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, id);
			service.putExtra("playing", true);
			service.putExtra("genre", genre);
			
			// Open and close go to the same job; the "playing" extra tells them apart.
			service.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_NEW_AUDIO_SESSION);
			
			context.startService(service);
			
		} else if (action.equals(ACTION_CLOSE)) {
			Intent service = new Intent();
			service.setClass(context, UpdateService.class);
			// On close the session is always sent as 0 with playing false and no genre, whatever
			// session id the broadcast carried.
			service.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
			service.putExtra("playing", false);
			service.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_NEW_AUDIO_SESSION);

			context.startService(service);
		}
	}
}
