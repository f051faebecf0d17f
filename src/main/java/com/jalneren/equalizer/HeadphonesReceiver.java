package com.jalneren.equalizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalneren.equalizer.services.UpdateService;

/**
 * Turns headset connect and disconnect broadcasts into UpdateService job 4 (connected) or job 5
 * (disconnected).
 */
public class HeadphonesReceiver extends BroadcastReceiver {

	private int STATE;
	static final String ACTION_WIRED_HEADSET = "android.intent.action.HEADSET_PLUG";
	/**
	 * ACL events fire for any Bluetooth device link, not only headsets.
	 */
	static final String ACTION_WIRELESS_HEADSET_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";
	static final String ACTION_WIRELESS_HEADSET_DISCONNECTED = "android.bluetooth.device.action.ACL_DISCONNECTED";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(ACTION_WIRED_HEADSET)) {
			Intent service = new Intent();
			service.setClass(context, UpdateService.class);
			// A missing state counts as 0, giving job 5. Any other value starts the service with
			// no job extra.
			STATE = intent.getIntExtra("state", 0);
			if (STATE == 1) {
				service.putExtra("job", 4);
			} else if (STATE == 0) {
				service.putExtra("job", 5);
			}
			
			context.startService(service);
			
			
		} else if (intent.getAction().equals(ACTION_WIRELESS_HEADSET_CONNECTED)) {
			Intent service = new Intent();
			service.setClass(context, UpdateService.class);
			service.putExtra("job", 4);
			context.startService(service);
		} else if (intent.getAction().equals(ACTION_WIRELESS_HEADSET_DISCONNECTED)) {
			Intent service = new Intent();
			service.setClass(context, UpdateService.class);
			service.putExtra("job", 5);
			context.startService(service);
		} 
	}

}
