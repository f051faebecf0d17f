/*
 * Holds app-wide helpers: a lazily created analytics tracker cache, screen-size and TV checks, the
 * full-version check against a separately installed unlock-key app, the dialog that sends the user
 * to that app's store page, and the launcher-shortcut intent for an equalizer preset. The store
 * link in R.string.market_unlocker is used twice: the full-version check reads its package id, and
 * the buy dialog opens it.
 */
package com.jalneren.equalizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jalneren.equalizer.activities.ShortcutProfileActivity;
import com.jalneren.equalizer.data.EqualizerPreset;

import java.util.EnumMap;
import java.util.Map;

/**
 * The application: screen checks, the licence check, analytics trackers and the launcher shortcut
 * of a preset.
 */
public class AApplication extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * One tracker per name, created on first request and reused afterwards.
	 */
	private final Map<TrackerName, Tracker> trackers = new EnumMap<TrackerName, Tracker>(TrackerName.class);

	/**
	 * Synchronized so that concurrent first calls cannot create two trackers for one name.
	 */
	public synchronized Tracker getTracker(TrackerName name) {
		if (!trackers.containsKey(name)) {
			// Every name is built from the same R.xml.app_tracker configuration.
			trackers.put(name, GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker));
		}
		return trackers.get(name);
	}

	public static boolean isAtLeastLarge(Context context) {
		// Keeps only the size bits of screenLayout; a large screen gives SCREENLAYOUT_SIZE_LARGE
		// and an extra-large one the higher xlarge value, and both pass.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isGTV(Context context) {
		return context.getPackageManager().hasSystemFeature("com.google.android.tv");
	}

	/**
	 * The full version is unlocked by the unlock-key app: it must be installed and signed with
	 * this app's signature.
	 */
	public boolean isFullVersion() {
		// Takes the unlocker's package name from the "id" query parameter of the store link; a
		// link without it means not full.
		String unlocker = Uri.parse(getString(R.string.market_unlocker)).getQueryParameter("id");
		// checkSignatures gives SIGNATURE_MATCH only when both packages are installed and share
		// signatures, so an absent unlocker gives false.
		return unlocker != null
				&& getPackageManager().checkSignatures(getPackageName(), unlocker) == PackageManager.SIGNATURE_MATCH;
	}

	public static void showBuyDialog(final Activity activity, final boolean finishCallerOnClose, int messageRes) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.upgrade_title)
				.setMessage(messageRes)
				.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(activity.getString(R.string.market_unlocker))));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					// Dismiss runs after either button and after back, so with finishCallerOnClose
					// the caller closes even when the user picks upgrade.
					public void onDismiss(DialogInterface dialog) {
						if (finishCallerOnClose) {
							activity.finish();
						}
					}
				})
				.show();
	}

	public static Intent createShortcutIntent(Context context, EqualizerPreset preset) {
		Intent shortcut = new Intent(context, ShortcutProfileActivity.class);
		shortcut.setAction(Intent.ACTION_MAIN);
		// The launched activity receives the preset's id in the "presetId" extra.
		shortcut.putExtra("presetId", preset.getId());

		// The outer intent is the shortcut description: launch intent, the preset name as label
		// and the preset's icon resource.
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, preset.getName());
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, preset.getIconResID()));
		return intent;
	}
}
