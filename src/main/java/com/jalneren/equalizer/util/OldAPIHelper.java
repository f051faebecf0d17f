/*
 * Gathers calls to platform APIs that exist only from a certain Android version onward. Each
 * method checks the running SDK level and passes the work to OldAPIHelper10, 15 or 16, so those
 * classes are only reached on a level that supports them. On an older platform the method does
 * nothing or returns null. logMusicApps only writes to the debug log. It lists installed music
 * players, one fixed launcher package and the packages in headsetBlockerApps.
 */
package com.jalneren.equalizer.util;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.jalneren.equalizer.utils.Log;

import java.util.List;

public class OldAPIHelper {

	private static String[] headsetBlockerApps = {"com.idunnolol.headsetblocker", "com.yifandroid.wizdroid", "ix.com.android.DisableAutoPlay"};

	public static void setNotificationLowPriority(Notification notif) {
		// Below level 16 the notification is left as it is.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			OldAPIHelper16.setNotificationLowPriority(notif);
		}
	}
	
	public static void logMusicApps(Context context) {
		Intent intent = new Intent("android.intent.action.MUSIC_PLAYER");
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> mInfo = packageManager.queryIntentActivities(intent, PackageManager.GET_DISABLED_COMPONENTS);
		if (mInfo != null) {
			for (ResolveInfo resInfo : mInfo) {
				// This app's own package is skipped, so only other players are logged.
				if (!resInfo.activityInfo.packageName.equals(context.getPackageName())) {
					Log.d("musicapps", resInfo.activityInfo.packageName + " : " + resInfo.loadLabel(packageManager).toString());
				}
			}
		}

		// Second query: the launcher activities of one fixed package. An empty match logs nothing.
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage("com.songbirdnest.mediaplayer");
		mInfo = packageManager.queryIntentActivities(intent, PackageManager.GET_DISABLED_COMPONENTS);
		if (mInfo != null) {
			for (ResolveInfo resInfo : mInfo) {
				Log.d("musicapps", resInfo.activityInfo.packageName + " : " + resInfo.loadLabel(packageManager).toString());
			}
		}

		if (android.os.Build.VERSION.SDK_INT >= 15) {
			OldAPIHelper15.logMusicApps(context);
		}
		// Each listed package gets its own launcher query, logged under a separate tag.
		for (String headsetBlockAppPackageName : headsetBlockerApps) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setPackage(headsetBlockAppPackageName);
			mInfo = packageManager.queryIntentActivities(intent, PackageManager.GET_DISABLED_COMPONENTS);
			if (mInfo != null) {
				for (ResolveInfo resInfo : mInfo) {
					Log.d("headsetblockerapps", resInfo.activityInfo.packageName + " : " + resInfo.loadLabel(packageManager).toString());
				}
			}
		}
	}

	public static String getGenreFromMetadata(String songuri) {
		String genreTagString = null;
		// Returns null below level 10, and also whenever the helper finds no genre.
		if (android.os.Build.VERSION.SDK_INT >= 10) {
			genreTagString = OldAPIHelper10.getGenreFromMetadata(songuri);
		}
		return genreTagString;
	}
}
