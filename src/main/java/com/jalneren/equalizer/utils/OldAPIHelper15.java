/*
 * Passes the package name and label of every activity in the ACTION_MAIN plus CATEGORY_APP_MUSIC
 * category, other than this app's own, to Log.d. Disabled activities are included in the search.
 */
package com.jalneren.equalizer.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class OldAPIHelper15 {
	public static void logMusicApps(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_APP_MUSIC);
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.GET_DISABLED_COMPONENTS);
		for (ResolveInfo mInfo : resolveInfos) {
			if (!mInfo.activityInfo.packageName.equals(context.getPackageName())) {
				Log.d("musicapps", mInfo.activityInfo.packageName + " : " + mInfo.loadLabel(packageManager).toString());
			}
		}		
	}

}
