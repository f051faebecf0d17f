/*
 * Sends this device's push registration id to the app's server as an HTTP form POST and records
 * the result with GCMRegistrar. register and unregister each build an ordered parameter map and
 * pass it to post, which URL-encodes it, sends it and reports success only on status 200. After
 * register the recorded flag follows the post result; after unregister it is cleared whatever the
 * post returned.
 */
package com.jalneren.cloud.messenger.client;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tells the app's push server about this device's registration: POST SERVER_URL/register and
 * /unregister with form parameters.
 */
public final class ServerUtilities {

	/**
	 * Only static methods; no instances.
	 */
	private ServerUtilities() {
	}

	/**
	 * Registers the id with the server; on success the device counts as registered on the server.
	 * 
	 * @return whether the server took the registration
	 */
	public static boolean register(Context context, String regId, boolean unlocked, String oldRegId) {
		// LinkedHashMap keeps insertion order, so the body lists regId first, then the package
		// name, unlocked and oldRegId.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("regId", regId);
		// The package name comes from the default shared preferences under Constants.PACKAGE_NAME,
		// falling back to the app's real package name.
		params.put(Constants.PACKAGE_NAME, PreferenceManager.getDefaultSharedPreferences(context)
				.getString(Constants.PACKAGE_NAME, context.getPackageName()));
		params.put("unlocked", String.valueOf(unlocked));
		if (oldRegId != null) {
			params.put("oldRegId", oldRegId);
		}
		boolean registered = post(Constants.SERVER_URL + "/register", params);
		GCMRegistrar.setRegisteredOnServer(context, registered);
		return registered;
	}

	/**
	 * Same as a locked registration with no previous id.
	 */
	public static boolean register(Context context, String regId) {
		return register(context, regId, false, null);
	}

	public static void unregister(Context context, String regId) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("regId", regId);
		// The post result is ignored: the device is marked unregistered even when the request
		// failed.
		post(Constants.SERVER_URL + "/unregister", params);
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	private static boolean post(String url, Map<String, String> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Keys go in as they are and values are UTF-8 URL-encoded; e.g. unregister with
				// regId "a b" sends "regId=a+b".
				body.append(body.length() > 0 ? "&" : "").append(param.getKey()).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			connection.disconnect();
			// Only 200 counts; any other status, such as 204, is reported as a failure.
			return status == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			// Network errors are logged and reported as false rather than thrown.
			Log.w(Constants.TAG, "Post to " + url + " failed", e);
			return false;
		}
	}
}
