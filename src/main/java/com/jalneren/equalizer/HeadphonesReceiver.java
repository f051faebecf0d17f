/*
 * Maps wired headset plug events and Bluetooth ACL connect and disconnect events to UpdateService
 * start requests; other actions do nothing.
 */
package com.jalneren.equalizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalneren.equalizer.services.UpdateService;

/**
 * Turns headset connect and disconnect broadcasts into UpdateService's JOB_HEADSET_IN (connected)
 * or JOB_HEADSET_OUT (disconnected).
 */
public class HeadphonesReceiver extends BroadcastReceiver {

	/**
	 * Used only inside one onReceive call, to hold the wired plug state read there.
	 */
	private int state;
	static final String ACTION_WIRED_HEADSET = "android.intent.action.HEADSET_PLUG";
	/**
	 * ACL events fire for a link with any Bluetooth device, and each one is forwarded as a headset
	 * change.
	 */
	static final String ACTION_WIRELESS_HEADSET_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";
	static final String ACTION_WIRELESS_HEADSET_DISCONNECTED = "android.bluetooth.device.action.ACL_DISCONNECTED";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// Actions are compared in order, and the first match wins, so each broadcast starts the
		// service at most once.
		if (intent.getAction().equals(ACTION_WIRED_HEADSET)) {
			Intent service = new Intent();
			service.setClass(context, UpdateService.class);
			// A missing state counts as 0, giving JOB_HEADSET_OUT. Any other value starts the service with
			// no job extra.
			state = intent.getIntExtra("state", 0);
			if (state == 1) {
				service.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_HEADSET_IN);
			} else if (state == 0) {
				service.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_HEADSET_OUT);
			}
			
			context.startService(service);
			
			
		} else if (intent.getAction().equals(ACTION_WIRELESS_HEADSET_CONNECTED)) {
			Intent service = new Intent();
			service.setClass(context, UpdateService.class);
			// Wireless events carry no state extra, so the action alone picks the job.
			service.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_HEADSET_IN);
			context.startService(service);
		} else if (intent.getAction().equals(ACTION_WIRELESS_HEADSET_DISCONNECTED)) {
			Intent service = new Intent();
			service.setClass(context, UpdateService.class);
			service.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_HEADSET_OUT);
			context.startService(service);
		} 
	}

}
