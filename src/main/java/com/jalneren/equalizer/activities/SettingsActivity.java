/*
 * Shows the settings screen from the preferences XML and wires up the entries that need code.
 * These open DownloadListActivity, send a diagnostic contact email, tell UpdateService when the
 * status-bar shortcut or auto on/off checkbox is clicked, and open a market search for the
 * publisher's apps. The static SendContactEmail works with any Activity: it packs app, device and
 * preference state into the subject line and attaches the local log file when one exists. The
 * wake-lock checkbox from the XML is removed before display, and analytics start and stop follow
 * the activity's lifecycle.
 */
package com.jalneren.equalizer.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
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
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jalneren.equalizer.AApplication;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;
import com.jalneren.equalizer.utils.OldAPIHelper;

import java.io.File;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Market search opened by the more-applications entry.
     */
    private static String publisherLink = "https://market.android.com/search?q=pub:%22Example%20Publisher%22";
    /**
     * Single recipient of the contact email.
     */
    private static String mailToAddress = "support@equalizer-dev.example";
    NotificationManager nm;
    CheckBoxPreference statBar;

    /**
     * Logs "key:value" under the "setting" tag, for example "masterOn:true".
     */
    public static void LogSettingValue(String pref, boolean value) {
        Log.d("setting", pref + ":"+new Boolean(value).toString());
    }

    /**
     * Builds a subject of app name, device kind, version, SDK level, model and preference flags,
     * then offers it to any ACTION_SEND app with the log file attached if present. Needs an
     * Activity because the full-version check goes through getApplication.
     */
    public static void SendContactEmail(final Activity context) {
    	String prefFlags;
    	String phoneInfo;
    	String version;
    	String Extra = "";
    	
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	
    	// get the application name
    	String appName = context.getString(R.string.app_name);
    	
    	// get the version number
    	version="";
		// If the package lookup fails, version stays empty and the subject simply has no version.
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	
    	// get tablet info
    	if(AApplication.isGTV(context)){
    		Extra = "GTV ";
    	} else if (AApplication.isAtLeastLarge(context)) {
    		Extra = "Tablet ";
    	}
    	
    	// get full or demo
    	if (((AApplication) context.getApplication()).isFullVersion()) {
    		Extra += "Unlocked ";
    	}
    		
    	// get some phone data
    	phoneInfo = Build.VERSION.SDK_INT+" "+Build.MODEL;
    	
    	// get preference data
    	prefFlags = "";
        // Unset keys report the default given here, so statusShortcut, masterOn, equalizerOn and
        // bassboostOn read as on until changed.
        boolean statusShortcut = pref.getBoolean("statusShortcut", true);
        LogSettingValue("statusShortcut", statusShortcut);
        boolean autoOnOff = pref.getBoolean("autoOnOff", false);
        LogSettingValue("autoOnOff", autoOnOff);
        boolean autoDetect = pref.getBoolean("autoDetect", false);
        LogSettingValue("autoDetect", autoDetect);
        boolean masterOn = pref.getBoolean("masterOn", true);
        LogSettingValue("masterOn", masterOn);
        boolean equalizerOn = pref.getBoolean("equalizerOn", true);
        LogSettingValue("equalizerOn", equalizerOn);
        boolean bassBoostOn = pref.getBoolean("bassboostOn", true);
        LogSettingValue("bassboostOn", bassBoostOn);
        boolean virtualizerOn = pref.getBoolean("virtualizerOn", false);
        LogSettingValue("virtualizerOn", virtualizerOn);
        boolean reverbOn = pref.getBoolean("reverbOn", false);
        LogSettingValue("reverbOn", reverbOn);

        // The flags are positional: statusShortcut, a dash, then autoOnOff, master, equalizer,
        // bass boost, virtualizer and reverb, another dash, and autoDetect. With every key unset
        // this gives "1-011100-0".
        if (statusShortcut) {
        	prefFlags += "1";
        } else {
        	prefFlags += "0";
        }
        
        prefFlags += "-";
        
        if (autoOnOff) {
        	prefFlags += "1";
        } else {
        	prefFlags += "0";
        }
        
        if (masterOn) {
        	prefFlags += "1";
        } else {
        	prefFlags += "0";
        }
        
        if (equalizerOn) {
        	prefFlags += "1";
        } else {
        	prefFlags += "0";
        }
        
        if (bassBoostOn) {
        	prefFlags += "1";
        } else {
        	prefFlags += "0";
        }
        
        if (virtualizerOn) {
        	prefFlags += "1";
        } else {
        	prefFlags += "0";
        }
        
        if (reverbOn) {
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

        // generate some debug info
        Intent	effectIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> effectInfos = pm.queryIntentActivities(effectIntent, PackageManager.GET_DISABLED_COMPONENTS);
        if (effectInfos != null) {
        	for (ResolveInfo mInfo : effectInfos) {
        		if(mInfo.activityInfo.packageName.equals(context.getPackageName())) {
        			continue;
        		}
                Log.d("fxapps", mInfo.activityInfo.packageName + " : " + mInfo.loadLabel(pm).toString());
        	}
        }
        
    	
        // Logs the launcher activities of one fixed package, disabled ones included.
        Intent	mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage("com.TEST.android.lvh");
        List<ResolveInfo> mainInfos = pm.queryIntentActivities(mainIntent, PackageManager.GET_DISABLED_COMPONENTS);
        if (mainInfos != null) {
        	for (ResolveInfo mInfo : mainInfos) {
                Log.d("fxapps", mInfo.activityInfo.packageName + " : " + mInfo.loadLabel(pm).toString());
        	}
        }

        OldAPIHelper.logMusicApps(context);

    	// create the email string
    	File logFile = Log.GetLocalLogFile();
    	// A log path whose file does not exist is treated as no log, so nothing is attached.
    	if (logFile != null && !logFile.exists()) {
    		logFile = null;
    	}
    	
    	String subject = appName + " " + Extra + version + " " + phoneInfo + " " + prefFlags;
    	
    	// send email
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailToAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    	
    	if (logFile != null) {
	        // make the log file readable by the mail app
	        logFile.setReadable(true, false);
	        
	         // for strict pathname checking in Android API, make multiple attempts at path prefix
	        String extPath = Environment.getExternalStorageDirectory().getPath();
	        // The length is taken before the loop, so the "/.." segments appended inside it are
	        // not counted and the loop ends. One "/.." is added per separator, which climbs back
	        // to the root: "/storage/emulated/0" has three separators, becomes
	        // "/storage/emulated/0/../../..", resolves to "/", and then the cache dir path is
	        // appended.
	        int extPathLeng = extPath.length();
	        for (int index = 0; index < extPathLeng; index ++) {
	            if (extPath.charAt(index) == File.separatorChar) {
	                extPath += "/..";
	            }
	        }
	
	        // file uri of the log file in the cache dir, reached from the external storage path
	        Uri uri = Uri.parse("file://" + extPath + context.getCacheDir()
	        		+ File.separator + logFile.getName());
	        intent.putExtra(Intent.EXTRA_STREAM, uri);
    	}
    	
        // If no app handles ACTION_SEND, a toast is shown instead of letting the exception escape.
        try {
        	context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
        	Toast.makeText(context, R.string.mailAppNotFound, Toast.LENGTH_LONG).show();
        }
    }
    
    private boolean isAtLeastLarge() {
        return AApplication.isAtLeastLarge(this);
    }

    /**
     * Every findPreference key used below must exist in R.xml.preferences, because each result is
     * used without a null check.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // report opening activity to GA
        AApplication application = (AApplication) getApplication();
        @SuppressWarnings("unused")
		Tracker t = application.getTracker(AApplication.TrackerName.APP_TRACKER);

        // set the action bar
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
        |ActionBar.DISPLAY_SHOW_HOME
        );
        mActionBar.setLogo(R.drawable.logo_eq);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_solid_equalizer));
        
        // load settings
        addPreferencesFromResource(R.xml.preferences);
        
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The statusShortcut checkbox is kept as a field; its click listener below reports the new
        // value to UpdateService.
        statBar = (CheckBoxPreference) findPreference("statusShortcut");
        
        // download more skins
        PreferenceScreen downloadSkins = (PreferenceScreen) findPreference("downloadSkins");
        // Opens the downloadable skin list; returning true marks the click as handled.
        downloadSkins.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
		        startActivity(new Intent(SettingsActivity.this, DownloadListActivity.class));
				return true;
			}
        	
		});
        
		// contact us using auto generated email (report testing stats)
        PreferenceScreen contactDev = (PreferenceScreen) findPreference("contactDev");
        // The anonymous listeners below need the activity as a Context and capture it through this
        // final local.
        final Activity activity = this;
        contactDev.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
        		SettingsActivity.SendContactEmail(activity);
				return true;
			}
        });
        

        // click on more applications from market
        PreferenceScreen moreApplications = (PreferenceScreen) findPreference("moreApplications");
        
        // category to remove the more applications option
        PreferenceCategory aboutUs = (PreferenceCategory) findPreference("about_us");
        PreferenceCategory generalSettings = (PreferenceCategory) findPreference("generalSettings");

        // status bar shortcut turned on or off, tell the update service
        statBar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				Boolean foreground = preference.getSharedPreferences().getBoolean("statusShortcut", true);

				// Start UpdateService if needed
				Intent service = new Intent();
				service.setClass(activity, UpdateService.class);
		        service.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_FOREGROUND_SERVICE_CHANGED);
				service.putExtra("foreground", foreground);
				activity.startService(service);
				return false;
			}
        });
        
        // wake lock option is not used, remove it
        CheckBoxPreference wakeLock = (CheckBoxPreference) findPreference("wakeLock");
       	generalSettings.removePreference(wakeLock);

       	// Restart update service when the auto on/off preference changes. 
        CheckBoxPreference autoOnOff = (CheckBoxPreference) findPreference("autoOnOff");
        // Sends UpdateService the same intent as the shortcut listener: job
        // JOB_FOREGROUND_SERVICE_CHANGED plus the current statusShortcut value under "foreground".
        autoOnOff.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// get the changed values
		        boolean autoOnOff = preference.getSharedPreferences().getBoolean("autoOnOff", false);
				Boolean foreground = preference.getSharedPreferences().getBoolean("statusShortcut", true);

				// Start UpdateService if needed
				Intent service = new Intent();
				service.setClass(activity, UpdateService.class);
		        service.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_FOREGROUND_SERVICE_CHANGED);
				service.putExtra("foreground", foreground);
				activity.startService(service);
				return false;
			}
        });

		switch(1){
			case 9:
				aboutUs.removePreference(moreApplications);
				break;
			default:
				// Opens the publisher search in whichever app handles ACTION_VIEW for the link;
				// returning false leaves the click to default handling.
				moreApplications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference pref) {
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

    @Override
    protected void onStart() {
        super.onStart();
        
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
    
    /**
     * Up in the action bar behaves like Back; other items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item){
    	boolean ret = true;
    	switch (item.getItemId()) {
    	case android.R.id.home:
    		onBackPressed();
    		break;
    		
    	default:
    		ret = super.onOptionsItemSelected(item);
    	}
    	return ret;
    }
}
