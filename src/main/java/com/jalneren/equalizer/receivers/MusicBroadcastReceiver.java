/*
 * Forwards music-player broadcasts to UpdateService, but only when the equalizer and automatic
 * detection are both enabled in the default shared preferences. onReceive reads the three
 * preference flags again on each broadcast. It skips actions that start with "com.amblingbooks.",
 * and in debug builds it logs every extra. It then starts UpdateService with the incoming extras,
 * the music-player job and the original action. The fields only hold the values from the latest
 * call.
 */
package com.jalneren.equalizer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;
import com.jalneren.equalizer.utils.Misc;

public class MusicBroadcastReceiver extends BroadcastReceiver {    
    SharedPreferences prefs;	       
    boolean isEqualizerOn;
    boolean isAutoDetectOn;
    
    
    @Override
    public void onReceive(Context context, Intent intent) {    	    		
    	prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// "equalizerOn" and "masterOn" both default to true, so a missing preference counts as on,
    	// and either one set to false stops all forwarding.
    	isEqualizerOn = prefs.getBoolean("equalizerOn", true) && prefs.getBoolean("masterOn", true);
    	// Defaults to false, so nothing is forwarded until auto-detection has been switched on.
    	isAutoDetectOn = prefs.getBoolean("autoDetect", false);    	
    		
    	if (isEqualizerOn && isAutoDetectOn){
	        
	        String  action = intent.getAction();
	        
	        Log.d("Equalizer", "action: " + action);
	        
	        // broadcasts from com.amblingbooks are ignored
	        if (!action.startsWith("com.amblingbooks.")){	
	        
	        	if (Misc.isDebug()){
			        Bundle bundle = intent.getExtras();
			        if (bundle != null){					            
			            Object[] keyarray = bundle.keySet().toArray();
			            // In debug builds each extra is added as "key,value;", with "(NULL)" for a
			            // null value; for example, extras track="A" and id=null give
			            // "track,A;id,(NULL);" in keySet order.
			            String bundlekeys = "";
			            for (Object key : keyarray){
			            	Object obj = bundle.get(key.toString());
			            	String sobj = "(NULL)";
			            	if (obj != null)
			            		sobj = obj.toString();
				            
				            bundlekeys += key.toString() + "," +sobj + ";";					            				            
				            
			            }    
			            Log.d("Equalizer", "bundlekeys: " + bundlekeys);
			        }
			        else
			        {
			        	Log.d("Equalizer", "bundle empty");
			        }
	        	}
	            
				Intent mIntent = new Intent(context, UpdateService.class);				
				// All extras of the incoming broadcast are copied before job and action, so an
				// incoming extra with either key cannot replace them.
				mIntent.putExtras(intent);
				mIntent.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_MUSIC_PLAYER);	
				mIntent.putExtra("action", intent.getAction());
				
				//run service
		    	context.startService(mIntent);
	        
	        }        
    	}
    }
}
