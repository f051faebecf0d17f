package com.jalneren.equalizer.inapp;

import android.content.Context;

import java.io.File;

/**
 * The skin store's server and cache settings.
 */
public final class Constants {

	/**
	 * The skin server: one setting (the system property "skins.server") for every address below.
	 */
	static final String SERVER = System.getProperty("skins.server", "http://skins.jalneren.com/equalizer");

	public static final String DownloadSkinInfoListUrl = SERVER + "/skins.txt";
	public static final String DownloadSkinUrl = SERVER + "/download";

	/** The pack list is read again from the server after a day. */
	public static final long CacheLength = 24L * 60 * 60 * 1000;
	/** A pack's screenshots are fetched again after a week. */
	public static final long CacheLengthScreenShots = 7L * 24 * 60 * 60 * 1000;

	/** The download protocol's version, and the key and salt it shares with the server. */
	public static final int version = 1;
	public static final String key = "eq-skins-7f3a";
	public static final String salt = "c41d9e";

	private Constants() {
	}

	public static File getSkinListFile(Context context) {
		return new File(new File(context.getCacheDir(), "skins"), "skins.txt");
	}
}
