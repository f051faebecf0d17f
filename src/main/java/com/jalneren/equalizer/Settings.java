/*
 * Hosts the preferences screen and a static helper that opens a mail composer for contacting
 * support. onCreate inflates the preference XML and then wires click listeners: the skins entry
 * opens WidgetSkinListActivity, the contact entry calls SendContactEmail and records an analytics
 * event, and the status-bar checkbox sends its stored value to UpdateService. SendContactEmail
 * reads the same preference keys the screen stores, encodes them as digits in the mail subject,
 * and attaches the local log file when it exists.
 */
package com.jalneren.equalizer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.TrackedPreferenceActivity;
import com.google.analytics.tracking.android.Tracker;
import com.jalneren.equalizer.inapp.WidgetSkinListActivity;
import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;

import java.io.File;
import java.util.List;

public class Settings extends TrackedPreferenceActivity {

	private static String publisherLink = "https://market.android.com/search?q=pub:%22Example%20Publisher%22";
	private static String mailToAddress = "support@equalizer-app.example";
	NotificationManager nm;
	CheckBoxPreference statBar;
	
	/**
	 * Logs one setting as 'name:true' or 'name:false' under the 'setting' tag, and is used while
	 * building the mail subject.
	 */
	public static void LogSettingValue(String pref, boolean value) {
		Boolean isTrue = new Boolean(value);
		Log.d("setting", pref + ":" + isTrue.toString());
	}
	
	/**
	 * Builds the subject from the app name, a device tag, the version name, the SDK level and
	 * model, and a flag string. It also logs the other installed effect panels and music players,
	 * then starts an ACTION_SEND intent.
	 */
	public static void SendContactEmail(Activity context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String appName = context.getString(R.string.app_name);
		// Stays empty if the package lookup fails, so the subject then carries no version.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		String Extra = "";
		// The tag is 'GTV ' or 'Tablet ', never both, followed by 'Unlocked ' for the full
		// version. A phone running the free version adds nothing.
		if (AApplication.isGTV(context)) {
			Extra = "GTV ";
		} else if (AApplication.isAtLeastLarge(context)) {
			Extra = "Tablet ";
		}
		if (((AApplication) context.getApplication()).isFullVersion()) {
			Extra += "Unlocked ";
		}
			
		String phoneInfo = Build.VERSION.SDK_INT + " " + Build.MODEL;
		// Each boolean becomes one digit, in fixed groups: status shortcut and wake lock, then
		// master, equalizer, bass boost, virtualizer and reverb, then auto-detect. With every
		// default value the string is '10-11100-0'.
		String prefFlags = "";
		boolean statusShortcut = pref.getBoolean("statusShortcut", true);
		Settings.LogSettingValue("statusShortcut", statusShortcut);
		boolean wakeLock = pref.getBoolean("wakeLock", false);
		Settings.LogSettingValue("wakeLock", wakeLock);
		boolean autoDetect = pref.getBoolean("autoDetect", false);
		Settings.LogSettingValue("autoDetect", autoDetect);
		boolean masterOn = pref.getBoolean("masterOn", true);
		Settings.LogSettingValue("masterOn", masterOn);
		boolean equalizerOn = pref.getBoolean("equalizerOn", true);
		Settings.LogSettingValue("equalizerOn", equalizerOn);
		boolean bassBoostOn = pref.getBoolean("bassboostOn", true);
		Settings.LogSettingValue("bassboostOn", bassBoostOn);
		boolean virtualizerOn = pref.getBoolean("virtualizerOn", false);
		Settings.LogSettingValue("virtualizerOn", virtualizerOn);
		boolean reverbOn = pref.getBoolean("reverbOn", false);
		Settings.LogSettingValue("reverbOn", reverbOn);

		if(statusShortcut) {
			prefFlags += "1";
		} else {
			prefFlags += "0";
		}
		if(wakeLock) {
			prefFlags += "1";
		} else {
			prefFlags += "0";
		}
		prefFlags += "-";
		if(masterOn) {
			prefFlags += "1";
		} else {
			prefFlags += "0";
		}
		if(equalizerOn) {
			prefFlags += "1";
		} else {
			prefFlags += "0";
		}
		if(bassBoostOn) {
			prefFlags += "1";
		} else {
			prefFlags += "0";
		}
		if(virtualizerOn) {
			prefFlags += "1";
		} else {
			prefFlags += "0";
		}
		if(reverbOn) {
			prefFlags += "1";
		} else {
			prefFlags += "0";
		}
		prefFlags += "-";
		if (autoDetect) {
			prefFlags += "1";
		} else {
			prefFlags += "0";
		}
		Intent effectIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
		PackageManager packageManager = context.getPackageManager();
		// Lists the activities that answer the effect control panel intent, including disabled
		// ones, and logs those from other packages. The result goes only to the log, not into the
		// mail.
		List<ResolveInfo> ris = packageManager.queryIntentActivities(effectIntent, PackageManager.GET_DISABLED_COMPONENTS);	        
		for (ResolveInfo mInfo : ris) {
			if (!mInfo.activityInfo.packageName.equals(context.getPackageName())) {
				Log.d("fxapps", mInfo.activityInfo.packageName + " : " + mInfo.loadLabel(packageManager).toString());
			}
		}
		
		Intent musicIntent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
		PackageManager musicPackageManager = context.getPackageManager();
		List<ResolveInfo> musicRis = musicPackageManager.queryIntentActivities(musicIntent, PackageManager.GET_DISABLED_COMPONENTS);	        
		for (ResolveInfo mInfo : musicRis) {
			if (!mInfo.activityInfo.packageName.equals(context.getPackageName())) {
				Log.d("musicapps", mInfo.activityInfo.packageName + " : " + mInfo.loadLabel(musicPackageManager).toString());
			}
		}
		// A log file that is not on disk is treated as absent, so no attachment is added.
		File logFile = Log.GetLocalLogFile();
		if (logFile != null) {
			if (!logFile.exists()) {
				logFile = null;
			}
		} 
		String subject = appName+ " " + Extra + version + " " + phoneInfo + " " + prefFlags;
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailToAddress});
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		if (logFile != null) {
			// Made readable by everyone so the receiving mail app can open the file in the cache
			// directory.
			logFile.setReadable(true, false);
			String extPath = Environment.getExternalStorageDirectory().getPath();
			// The length is taken before the loop, so the '/..' segments added inside it are not
			// counted. For '/mnt/sdcard', two separators give '/mnt/sdcard/../..', which climbs to
			// the root before the cache path is appended.
			int extPathLeng = extPath.length();
			// climb back to the root from external storage, one "/.." per path separator
			for(int index = 0; index < extPathLeng; index++) {
				if (extPath.charAt(index) == File.separatorChar) {
					extPath += "/..";
				}
			}
			Uri uri = Uri.parse("file://" + extPath + context.getCacheDir() + File.separator + logFile.getName());
			intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		}
		try {
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(context, R.string.mailAppNotFound, Toast.LENGTH_LONG).show();
		}
	}
	
	private boolean isAtLeastLarge() {
		return AApplication.isAtLeastLarge(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the window. Older releases get
		// the black theme, and Honeycomb and later get the Holo one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Black_NoTitleBar);
		} else {
			setTheme(android.R.style.Theme_Holo_NoActionBar);
		}
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The key is the same 'statusShortcut' that SendContactEmail reads, and it defaults to
		// true in both places.
		statBar = (CheckBoxPreference) findPreference("statusShortcut");
		PreferenceScreen downloadSkins = (PreferenceScreen) findPreference("downloadSkins");
		downloadSkins.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
	    {
	        @Override
	        public boolean onPreferenceClick(Preference preference)
	        {
	            Intent intent = new Intent(Settings.this, WidgetSkinListActivity.class);
	            startActivity(intent);
				return true;
	        }
	    });
		
		PreferenceScreen contactDev = (PreferenceScreen) findPreference("contactDev");
		// A final copy of the activity, so the anonymous listeners can pass it as a Context and an
		// Activity.
		final Activity settings = this;
		contactDev.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
	    {
	        public boolean onPreferenceClick(Preference preference)
	        {
	            Settings.SendContactEmail(settings);
	            EasyTracker.getInstance();
	            Tracker myExistingTracker = EasyTracker.getTracker();
	            myExistingTracker.trackEvent("Equalizer Settings", "Contact us", "", 0L);
				return true;
	        }
	    });

		PreferenceScreen moreApplications = (PreferenceScreen) findPreference("moreApplications");
		PreferenceCategory aboutUs = (PreferenceCategory) findPreference("about_us");
		PreferenceCategory generalSettings = (PreferenceCategory) findPreference("generalSettings");
		statBar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
	    {
	        public boolean onPreferenceClick(Preference preference)
	        {
	        	// Sends the stored 'statusShortcut' value to UpdateService as the boolean extra
	        	// 'foreground' with JOB_FOREGROUND_SERVICE_CHANGED, and reports the same value to
	        	// analytics.
	        	Boolean preferenceVal = preference.getSharedPreferences().getBoolean("statusShortcut", true);

	            Intent intent = new Intent();
	            intent.setClass(settings, UpdateService.class);
	            intent.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_FOREGROUND_SERVICE_CHANGED);
	            intent.putExtra("foreground", preferenceVal);
	            startService(intent);

	            EasyTracker.getInstance();
	            Tracker myExistingTracker = EasyTracker.getTracker();
	            myExistingTracker.trackEvent("Equalizer Settings", "Notification shortcut", String.valueOf(preferenceVal), 0L);
	            return false;
	        }
	    });
		
		CheckBoxPreference wakeLock = (CheckBoxPreference) findPreference("wakeLock");
		// The wake-lock checkbox is always removed from the screen. Its stored value, which
		// defaults to false, is still read for the mail flags.
		generalSettings.removePreference(wakeLock);
		// The selector is the constant 1, so the default branch runs and the more-applications
		// entry stays. That entry opens the publisher page through ACTION_VIEW.
		switch(1) 
		{
		case 9:
			aboutUs.removePreference(moreApplications);
			break;
		default:
			moreApplications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		    {
		        @Override
		        public boolean onPreferenceClick(Preference preference)
		        {
		            Intent intent = new Intent();
		            intent.setAction(Intent.ACTION_VIEW);
		            Uri data = Uri.parse(publisherLink);
		            intent.setData(data);
		            startActivity(intent);
		            return false;
		        }
		    });
		} 
	}
	
}
