/*
 * Keeps calls to newer Android APIs behind Build.VERSION.SDK_INT checks by handing them to
 * OldAPIHelper10, OldAPIHelper15 and OldAPIHelper16, so those classes are only called on API
 * levels that have the members they use. It also looks up installed music-player activities and a
 * fixed list of other packages, and passes each match's package name and label to Log.d. Apart
 * from that package list, the class keeps no state.
 */
package com.jalneren.equalizer.utils;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public class OldAPIHelper {
	
	// known headset blocker apps
	private static String[] headsetBlockerApps = {"com.idunnolol.headsetblocker", "com.yifandroid.wizdroid", "ix.com.android.DisableAutoPlay"};
	
	/**
	 * Below API 16 this does nothing, and the notification keeps whatever priority it already had.
	 */
	public static void setNotificationLowPriority(Notification notif) {
		if (Build.VERSION.SDK_INT >= 16) {
			OldAPIHelper16.setNotificationLowPriority(notif);
		}		
	}

	public static void logMusicApps(Context context) {
		Intent intent = new Intent("android.intent.action.MUSIC_PLAYER");
		PackageManager packageManager = context.getPackageManager();
		// GET_DISABLED_COMPONENTS makes the query include disabled activities, so apps whose
		// player component is switched off are still logged.
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.GET_DISABLED_COMPONENTS);
		if (resolveInfos != null) {
			for (ResolveInfo mInfo : resolveInfos) {
				// This app's own activities are left out here, but the later per-package queries
				// do not filter them.
				if (!mInfo.activityInfo.packageName.equals(context.getPackageName())) {
					Log.d("musicapps", mInfo.activityInfo.packageName + " : " + mInfo.loadLabel(packageManager).toString());
				}
			}
		}
		Intent songbirdIntent = new Intent(Intent.ACTION_MAIN);
		songbirdIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// setPackage limits resolution to this single package. If it is not installed, the list is
		// empty and nothing is logged.
		songbirdIntent.setPackage("com.songbirdnest.mediaplayer");
		resolveInfos = packageManager.queryIntentActivities(songbirdIntent, PackageManager.GET_DISABLED_COMPONENTS);
		if (resolveInfos != null) {
			for (ResolveInfo mInfo : resolveInfos) {					
				Log.d("musicapps", mInfo.activityInfo.packageName + " : " + mInfo.loadLabel(packageManager).toString());
			}
		}
		// CATEGORY_APP_MUSIC only exists from API 15, which is why this lookup sits behind a
		// version check.
		if (Build.VERSION.SDK_INT >= 15) {
			OldAPIHelper15.logMusicApps(context);
		}		
		
		for (String headsetBlockAppPackageName : headsetBlockerApps) {
			Intent headsetBlockAppIntent = new Intent(Intent.ACTION_MAIN);
			headsetBlockAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			headsetBlockAppIntent.setPackage(headsetBlockAppPackageName);
			resolveInfos = packageManager.queryIntentActivities(headsetBlockAppIntent, PackageManager.GET_DISABLED_COMPONENTS);
			if (resolveInfos != null) {
				for (ResolveInfo mInfo : resolveInfos) {
					Log.d("headsetblockerapps", mInfo.activityInfo.packageName + " : " + mInfo.loadLabel(packageManager).toString());
				}
			}
		}
	}
	
	/**
	 * Below API 10 this returns null, the same value a caller gets when no genre is found.
	 */
	public static String getGenreFromMetadata(String fileLocation) {
		if (Build.VERSION.SDK_INT >= 10) {
			return OldAPIHelper10.getGenreFromMetadata(fileLocation);
		}		
		return null;
	}

}
