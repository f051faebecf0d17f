/*
 * Receives the GCM library's callbacks for this client. Incoming messages go to
 * MessengerUtils.filterMessage. A new registration id is sent to the server through
 * ServerUtilities.register together with the stored unlocked flag. An unregistration reaches the
 * server only if the library records this device as registered there. Errors and deleted-message
 * notices are only logged, and recoverable errors use the base class's answer.
 */
package com.jalneren.cloud.messenger.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/* Class used to receive system GCM intents
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The base service is given the sender id it registers under.
		super(Constants.SENDER_ID);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d(Constants.TAG, "Received error: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d(Constants.TAG, "Received message");

		MessengerUtils.filterMessage(context, intent);
	}

	@Override
	protected void onRegistered(Context context, String registrationId,
		String oldRegistrationId) {
		Log.d(Constants.TAG, "Device registered: regId = "
			+ registrationId + " , removing old regId = "
			+ oldRegistrationId);

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		// The flag is the value registerPackage stored before registration began; it is false if
		// nothing was ever stored.
		boolean isUnlocked = prefs.getBoolean(Constants.PACKAGE_UNLOCKED, false);
	
		// The server is told only when there was no previous id or the id changed; if the same id
		// comes back again, the call is skipped.
		if (oldRegistrationId == null) {
			ServerUtilities.register(context, registrationId, isUnlocked, oldRegistrationId);
		} 
		else if (!oldRegistrationId.equals(registrationId)){
			ServerUtilities.register(context, registrationId, isUnlocked, oldRegistrationId);
		}

	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(Constants.TAG, "Device unregistered");

		if (GCMRegistrar.isRegisteredOnServer(context)) {

			ServerUtilities.unregister(context, registrationId);

		} else {
			Log.i(Constants.TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(Constants.TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.d(Constants.TAG, "Received deleted messages notification: " + total);
	}


}
