/*
 * Handles Google Cloud Messaging callbacks for this app. A new registration id is sent to the app
 * server through ServerUtilities, and incoming messages are passed to
 * MessengerUtils.filterMessage. Deleted-message counts and errors are only logged.
 */
package com.jalneren.equalizer;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.jalneren.cloud.messenger.client.MessengerUtils;
import com.jalneren.cloud.messenger.client.ServerUtilities;
import com.jalneren.equalizer.utils.Log;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

  /**
   * Silences the warning that this TAG hides an inherited field of the same name.
   */
  @SuppressWarnings("hiding")
  private static final String TAG = "CloudMessenger";

  public GCMIntentService() {
    // The base class is given the sender ID whose messages this service accepts.
    super("YOUR_GCM_SENDER_ID");
  }

  /**
   * Method called on device registered
   **/
  @Override
  protected void onRegistered(Context context, String registrationId) {
    Log.d(TAG, "Device registered: regId = " + registrationId);
    ServerUtilities.register(context, registrationId);
  }

  /**
   * Method called on device unregistered
   * */
  @Override
  protected void onUnregistered(Context context, String registrationId) {
    Log.d(TAG, "Device unregistered");
    // Unregistering from the app server is skipped when GCMRegistrar has no record of a server
    // registration.
    if (GCMRegistrar.isRegisteredOnServer(context)) {
      ServerUtilities.unregister(context, registrationId);
    } else {
      Log.i(TAG, "Ignoring unregister callback");
    }
  }

  /**
   * Method called on Receiving a new message
   * */
  @Override
  protected void onMessage(Context context, Intent intent) {
    Log.d(TAG, "Received message");
    MessengerUtils.filterMessage(context, intent);

  }

  /**
   * Method called on receiving a deleted message
   * */
  @Override
  protected void onDeletedMessages(Context context, int total) {
    Log.d(TAG, "Received deleted messages notification: " + total);
  }

  /**
   * Method called on Error
   * */
  @Override
  protected void onError(Context context, String errorId) {
    Log.d(TAG, "Received error: " + errorId);
  }

  @Override
  protected boolean onRecoverableError(Context context, String errorId) {
    // log message
    Log.d(TAG, "Received recoverable error: " + errorId);
    // The returned flag tells the base class whether to retry; its default decision is kept.
    return super.onRecoverableError(context, errorId);
  }
}
