package com.jalneren.cloud.messenger.client;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/* Class used to receive system GCM intents
 */
public class MyGCMBroadcastReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {

        // The service is named by a string the compiler does not check, so it must be updated if
        // GCMIntentService is renamed or moved.
        return "com.jalneren.cloud.messenger.client.GCMIntentService";
    }
}
