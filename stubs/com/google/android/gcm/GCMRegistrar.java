package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push-message client library's GCMRegistrar, and for the push service behind
 * it: register issues a new registration id and delivers it, as the push service would, by the
 * REGISTRATION broadcast to the app's receiver, which hands it to the app's GCMIntentService.
 * The registration id and the "registered on server" flag, with its lifespan, are kept in the
 * app's preferences file "com.google.android.gcm". Called members only.
 */
public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String REGISTRATION_ID = "regId";
	private static final String ON_SERVER = "onServer";
	private static final String ON_SERVER_EXPIRATION = "onServerExpirationTime";
	private static final String ON_SERVER_LIFESPAN = "onServerLifeSpan";
	private static final long DEFAULT_ON_SERVER_LIFESPAN = 7L * 24 * 60 * 60 * 1000;

	private GCMRegistrar() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	/** The push service is on this device. */
	public static void checkDevice(Context context) {
	}

	/** The manifest must declare a receiver for the push service's registration broadcast. */
	public static void checkManifest(Context context) {
		Intent registration = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(registration, 0).isEmpty()) {
			throw new IllegalStateException("No receiver allowed to receive " + ACTION_REGISTRATION);
		}
	}

	/** The push service issues a new registration id and delivers it to the app. */
	public static void register(Context context, String... senderIds) {
		String id = "APA91b" + UUID.randomUUID().toString().replace("-", "");
		context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
				.putExtra(EXTRA_REGISTRATION_ID, id));
	}

	/** The push service drops the registration and tells the app. */
	public static void unregister(Context context) {
		context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
				.putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	public static void onDestroy(Context context) {
	}

	/** The registration id, or "" until the push service has delivered one. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REGISTRATION_ID, "");
	}

	/** The last registration id delivered; this stand-in keeps no other. */
	public static String getRegistrationIdEvenIfOld(Context context) {
		return getRegistrationId(context);
	}

	/** Stores the id the push service delivered and returns the one before it. */
	static String setRegistrationId(Context context, String id) {
		String old = getRegistrationId(context);
		prefs(context).edit().putString(REGISTRATION_ID, id).commit();
		return old;
	}

	public static boolean isRegisteredOnServer(Context context) {
		SharedPreferences prefs = prefs(context);
		return prefs.getBoolean(ON_SERVER, false)
				&& System.currentTimeMillis() <= prefs.getLong(ON_SERVER_EXPIRATION, -1);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		long expiration = System.currentTimeMillis()
				+ prefs(context).getLong(ON_SERVER_LIFESPAN, DEFAULT_ON_SERVER_LIFESPAN);
		prefs(context).edit().putBoolean(ON_SERVER, flag).putLong(ON_SERVER_EXPIRATION, expiration).commit();
	}

	public static void setRegisterOnServerLifespan(Context context, long lifespan) {
		prefs(context).edit().putLong(ON_SERVER_LIFESPAN, lifespan).commit();
	}
}
