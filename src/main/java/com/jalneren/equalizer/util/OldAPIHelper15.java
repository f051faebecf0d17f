/*
 * Logs installed apps other than this one that offer a music-category launcher activity, a
 * category available from API level 15.
 */
package com.jalneren.equalizer.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.jalneren.equalizer.utils.Log;

import java.util.List;

public class OldAPIHelper15 {

	public static void logMusicApps(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_APP_MUSIC);
		PackageManager packageManager = context.getPackageManager();
		// GET_DISABLED_COMPONENTS includes disabled components, so players the user has switched
		// off are logged too.
		List<ResolveInfo> mInfo = packageManager.queryIntentActivities(intent, PackageManager.GET_DISABLED_COMPONENTS);
		for (ResolveInfo resInfo : mInfo) {
			if (!resInfo.activityInfo.packageName.equals(context.getPackageName())) {
				Log.d("musicapps", resInfo.activityInfo.packageName + " : " + resInfo.loadLabel(packageManager).toString());
			}
		}
	}
}
