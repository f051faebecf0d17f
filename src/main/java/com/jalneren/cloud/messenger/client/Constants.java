/*
 * Collects the keys and values shared across the messaging client: the extras a pushed message
 * carries, the message type values that choose how it is shown, the preference keys for one queued
 * message and for registration data, and the store host markers. Values are compared with equals,
 * so a sender must use these exact strings.
 */
package com.jalneren.cloud.messenger.client;

public class Constants {

	public final static String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public final static String TAG = "CloudMessenger";

	/* URL of the registration server */
	public static final String SERVER_URL = "http://push-server.example";

	/* Intent extras */
    public static final String PARAMETER_TITLE = "title";

    public static final String PARAMETER_CONTENT = "content";

    public static final String PARAMETER_MESSAGE_TYPE = "type";

    public static final String PARAMETER_INTENT = "intent";
    
    /**
     * When this extra is non-empty it wins over PARAMETER_INTENT: filterMessage blanks the
     * component name, and the message opens the parsed URI with ACTION_VIEW.
     */
    public static final String PARAMETER_URI_INTENT = "uriIntent";
 
    /**
     * Sent as a decimal string of epoch milliseconds and parsed with Long.parseLong. If it is
     * absent or zero, the message gets now plus DEFAULT_EXPIRE_TIME.
     */
    public static final String PARAMETER_EXPIRE_TIME = "expireTime";
	
	/* Default values for extras */
	public static final long DEFAULT_EXPIRE_TIME = 3 * 24 * 60 * 60 * 1000; // 3 days

	/* Message types */
	public static final String TYPE_NOTIFICATION = "notification";

	public static final String TYPE_DIALOG = "dialog";

	public static final String TYPE_QUEUED = "queued";

	/* Queued notifications extras */
	public static final String PENDING_MESSAGE = "pendingMessage";

	/**
	 * Only one queued message is kept: each queued arrival overwrites these keys, and
	 * checkForQueuedMessages reads them back once PENDING_MESSAGE is true.
	 */
	public static final String QUEUED_MESSAGE = "queuedMessage";

	public static final String QUEUED_TITLE = "queuedTitle";

	public static final String QUEUED_INTENT = "queuedIntent";
	
	public static final String QUEUED_URI_INTENT = "queuedUriIntent";
	
	public static final String QUEUED_EXPIRE_TIME = "queuedExpireTime";
	
	/* Packages for registration */
	public static final String PACKAGE_EQUALIZER = "com.jalneren.equalizer";
	
	public static final String PACKAGE_CLIPIT = "com.jalneren.clipper";

	public static final String PACKAGE_AM_FREE = "com.jalneren.audiowidget";

	public static final String PACKAGE_AM_PRO = "com.jalneren.audiowidgetpro";

	public static final String PACKAGE_NSA_FREE = "com.jalneren.missedcall";

	public static final String PACKAGE_NSA_PRO = "com.jalneren.missedcallpro";

	public static final String PACKAGE_ALL = "com.jalneren.ALL_APPS";

	public static final String PACKAGE_NAME = "packageName";
	
	public static final String PACKAGE_UNLOCKED = "packageUnlocked";

	public static final String APPLICATION_NAME = "appName";

	public static boolean DEBUG = false;

	/* Store host markers */
	public static final String MARKET_INDICATOR = "market.android.com";

	public static final String PLAY_STORE_INDICATOR = "play.google.com";

}
