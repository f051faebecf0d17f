/*
 * Drives the client side of push messaging. registerDevice registers with GCM, or registers again
 * with the app server in the background when GCM already has an id; unregisterGCMReceiver cancels
 * that work and releases the library. filterMessage handles each received message: it checks
 * expiry, the required extras and the target, then posts a status bar notification, starts
 * DialogNotificationActivity, or stores the message in default shared preferences for
 * checkForQueuedMessages to show later as a dialog. The preferences and the static task field are
 * the state these calls share.
 */
package com.jalneren.cloud.messenger.client;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.util.Calendar;
import java.util.List;

/* Class used to display messages in the status 
 * bar or as dialogs
 */
public class MessengerUtils {
    /**
     * Holds the background server registration while it runs so unregisterGCMReceiver can cancel
     * it; onPostExecute sets it back to null.
     */
    static AsyncTask<Void, Void, Void> mRegisterTask;

    /**
     * Creates and executes an AsyncTask, so it must be called on the UI thread.
     */
    public static void registerDevice(final Context context, 
    	final boolean isUnlocked) {

        // 30 days
        GCMRegistrar.setRegisterOnServerLifespan(context,
                2592000000L);

        // The lifespan set above is 30 × 24 × 3600 × 1000 = 2592000000 ms, after which
        // isRegisteredOnServer reports false and registration with the server is repeated. Both
        // checks run before any preference write or registration call.
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);

        final String regId = GCMRegistrar.getRegistrationId(context);
        // An empty id means GCM has none yet. The package name and unlocked flag are saved first,
        // because GCMIntentService.onRegistered reads that flag when the new id arrives later.
        if (regId.equals("")) {
            registerPackage(context, isUnlocked);

            // Registers application on GCM.
            Log.d(Constants.TAG, "Registering app client");
            GCMRegistrar.register(context, Constants.SENDER_ID);
        } else {
            Log.d(Constants.TAG, "Already registered on GCM");
            // Device is already registered on GCM, check server.
            if (GCMRegistrar.isRegisteredOnServer(context)) {
                // Skips registration.
                Log.d(Constants.TAG,
                        "Device already registered on server");
            } else {
                // Try to register again, but not in the UI thread.
                mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The current id is sent, with getRegistrationIdEvenIfOld as the old id,
                        // and this network call runs off the UI thread.
                        boolean registered = ServerUtilities.register(
                                context, regId, isUnlocked,
                                GCMRegistrar
                                        .getRegistrationIdEvenIfOld(context));

                        // If the server refuses, the device is unregistered from GCM as well.
                        if (!registered) {
                            GCMRegistrar.unregister(context);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        mRegisterTask = null;
                    }

                };
                // The three nulls fill the Void varargs; doInBackground uses none of them.
                mRegisterTask.execute(null, null, null);
            }
        }
    }

    public static void unregisterGCMReceiver(final Context context) {
        if (mRegisterTask != null) {
            // cancel(true) permits interrupting the thread that runs the server call.
            mRegisterTask.cancel(true);
        }
        
        try {
        	// An IllegalArgumentException from releasing the library is swallowed so teardown
        	// carries on.
        	GCMRegistrar.onDestroy(context);
        } catch (IllegalArgumentException e) {
        	// ignored
        }
    }

    
    private static void registerPackage(final Context context, 
    	final boolean isUnlocked) {
	    	
	    SharedPreferences prefs = PreferenceManager
	    	.getDefaultSharedPreferences(context);
		String mPackageName = prefs.getString(Constants.PACKAGE_NAME, "");
	
		SharedPreferences.Editor editor = prefs.edit();
	
		// The package name is written only when none is stored, so the first value is kept; the
		// unlocked flag is overwritten on every call.
		if (TextUtils.isEmpty(mPackageName)) {
			editor.putString(Constants.PACKAGE_NAME, context.getPackageName());
			Log.d(Constants.TAG, "Package name added: " + context.getPackageName());
		}
		editor.putBoolean(Constants.PACKAGE_UNLOCKED, isUnlocked);
		// commit writes synchronously, so both values are stored before GCM registration starts.
		editor.commit();
	}


	/**
	 * An empty or null name counts as valid, because the app's launch intent is used instead.
	 * Otherwise the name must equal the class name of an activity declared by this package, in the
	 * same case, since the component is built from it as sent.
	 */
	private static boolean isIntentValid(final Context context, 
		final String customIntent) {

		boolean isValid = true;

		if (!TextUtils.isEmpty(customIntent)) {

			boolean hasIntent = false;

			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo;

			try {
				// GET_ACTIVITIES fills packageInfo.activities with the activities this package
				// declares in its manifest.
				packageInfo = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);

				ActivityInfo[] mActivities = packageInfo.activities;

				for (ActivityInfo info : mActivities) {
					// ActivityInfo.name holds the fully qualified class name, so a short form such
					// as .MainActivity does not match.
					if (info.name.equals(customIntent)) {
						Log.d(Constants.TAG,
							"Found intent name: " + customIntent);
						hasIntent = true;
						break;
					}
				}

			} catch (PackageManager.NameNotFoundException e) {

				// A lookup failure leaves hasIntent false, so the name is reported as invalid.
				Log.d(Constants.TAG, e.getLocalizedMessage());
			}

			if (!hasIntent) {
				isValid = false;
			}

		}

		return isValid;
	}

	public static void filterMessage(Context context, Intent intent) {

		// Every extra arrives as a string, and any of them is null when the sender left it out.
		final String message = intent.getStringExtra(Constants.PARAMETER_CONTENT);
		final String title = intent.getStringExtra(Constants.PARAMETER_TITLE);
		final String messageType = intent.getStringExtra(Constants.PARAMETER_MESSAGE_TYPE);
		String customIntent = intent.getStringExtra(Constants.PARAMETER_INTENT);
		final String uriIntent = intent.getStringExtra(Constants.PARAMETER_URI_INTENT);
		final String sExpireTime = intent.getStringExtra(Constants.PARAMETER_EXPIRE_TIME);

		long expireTime = 0;

		if (!TextUtils.isEmpty(sExpireTime)) {
			// The value is an absolute time in epoch milliseconds, which is compared with the
			// device clock below.
			expireTime = Long.parseLong(sExpireTime);
		}

		// set to default if expire time not included
		if (expireTime == 0) {
			// A missing, empty or zero value becomes now plus DEFAULT_EXPIRE_TIME (259200000 ms),
			// so only an explicitly sent past time can fail the check below. This computed
			// deadline is also passed on to the dialog or the queue.
			expireTime = Calendar.getInstance().getTimeInMillis()
				+ Constants.DEFAULT_EXPIRE_TIME;
		}

		if (Calendar.getInstance().getTimeInMillis() > expireTime) {
			Log.d(Constants.TAG, "expired");
			return;
		}

		// The body and the type are required; a null title is allowed and passed on as it is.
		if (message == null || messageType == null) {
			Log.d(Constants.TAG, "Missing extras, bailaing out");
			return;
		}

		// Without a URI, the component name must name an activity of this package, and an empty
		// name means the launch intent. With a URI, the name is blanked so every later consumer
		// uses the URI.
		if (TextUtils.isEmpty(uriIntent)) { // if uri intent is empty, check
			// normal intent
			if (!isIntentValid(context, customIntent)) {
				Log.d(Constants.TAG, "No intent found for name: " + customIntent);
				return;
			}
		} else { // if the uri intent is set, set empty the normal intent
			customIntent = "";
		}

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);

		Log.d(Constants.TAG, "Generating message: " + messageType);

		// A type that matches none of the three values is logged above and otherwise dropped.
		if (messageType.equals(Constants.TYPE_NOTIFICATION)) {
			// insert a status bar notification if the message type
			// is notification
			generateNotification(context, message, 
				title, customIntent, uriIntent);

		} else if (messageType.equals(Constants.TYPE_DIALOG)) {

			// display a dialog notification if the message type
			// is dialog
			Intent dialogIntent = new Intent(context,
				DialogNotificationActivity.class);

			dialogIntent.putExtra(DialogNotificationActivity.MESSAGE,
				message);
			dialogIntent.putExtra(DialogNotificationActivity.TITLE, title);
			dialogIntent.putExtra(DialogNotificationActivity.CUSTOM_INTENT,
				customIntent);
			dialogIntent.putExtra(DialogNotificationActivity.CUSTOM_URI_INTENT,
				uriIntent);
			dialogIntent.putExtra(DialogNotificationActivity.EXPIRE_TIME,
				expireTime);

			// NEW_TASK is needed because this can run from a context that is not an activity, such
			// as the GCM service; MULTIPLE_TASK lets each dialog message open in its own task.
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startActivity(dialogIntent);

		} else if (messageType.equals(Constants.TYPE_QUEUED)) {

			// queue the notification
			SharedPreferences.Editor editor = prefs.edit();
			// There is a single slot: a newly queued message replaces any earlier one not yet
			// shown, and the pending flag marks it for checkForQueuedMessages.
			editor.putBoolean(Constants.PENDING_MESSAGE, true);
			editor.putString(Constants.QUEUED_MESSAGE, message);
			editor.putString(Constants.QUEUED_TITLE, title);
			editor.putString(Constants.QUEUED_INTENT, customIntent);
			editor.putString(Constants.QUEUED_URI_INTENT, uriIntent);
			editor.putLong(Constants.QUEUED_EXPIRE_TIME, expireTime);
			editor.commit();
		}

	}
	/**
	 * Builds the tap target the same way the dialog does. It posts nothing if the app has no
	 * launch intent or no activity resolves the target; otherwise it posts under the fixed id 0.
	 */
	@SuppressLint("NewApi")
	private static void generateNotification(final Context context, 
	final String message, final String title, final String customIntent,
	final String uriIntent) {

		final int iconId;
		ComponentName mComponentName = null;

		if (Build.VERSION.SDK_INT > 8) {
			iconId = R.drawable.ic_logo_light;
		} else {
			iconId = R.drawable.ic_logo;
		}

		final long when = System.currentTimeMillis();

		Intent mainIntent = new Intent();
		
		// first check if uri action is set
		if (!TextUtils.isEmpty(uriIntent)) {
			mainIntent.setAction(Intent.ACTION_VIEW);
			final Uri data = Uri.parse(uriIntent);
			mainIntent.setData(data);	
		} else {
			// no uri intent, go to component intent if present
			// or to application's intent if not
			if (TextUtils.isEmpty(customIntent)) { 
					
				// no specific intent, launch application intent
					PackageManager pm = context.getPackageManager();
					mainIntent = pm.getLaunchIntentForPackage(context
						.getPackageName());
					// An app with no launcher activity has no launch intent, so nothing is posted.
					if (mainIntent == null) {
						return;
					}
				} 
			else { 
				// use the intent specified
				mComponentName = new ComponentName(
					context.getPackageName(),
					customIntent);

				mainIntent.setComponent(mComponentName);
			}
		}
		
		// If the target already runs in the task, the activities above it are closed and it
		// receives this intent instead of a new copy.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// first check if the intent exists
		List<ResolveInfo> res = context.getPackageManager()
				.queryIntentActivities(mainIntent, 0);
		// Resolving first avoids posting a notification whose tap would open nothing.
		if (res.size() == 0) {
				Log.d(Constants.TAG,"No activitites found for intent. uriIntent: "
						+ uriIntent
						+ " custom intent: "
						+ customIntent);
				return;
		}

		final NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Request code 0 with FLAG_CANCEL_CURRENT cancels the previous pending intent and creates
		// a new one, so a new message's target replaces the old one instead of the old extras
		// being reused.
		final PendingIntent pendingIntent = PendingIntent.getActivity(
				context, 0, mainIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = null;

		// handle notifications depending on SDK level
		if (Build.VERSION.SDK_INT > 15) {

			// Above API 15 the platform builder with BigTextStyle shows the whole message when the
			// notification is expanded. DEFAULT_ALL asks for the default sound, vibration and
			// lights, and auto-cancel removes the notification when it is tapped.
			notification = new Notification.BigTextStyle(
					new Notification.Builder(context).setDefaults(Notification.DEFAULT_ALL)
							.setWhen(when).setAutoCancel(true)
							.setOnlyAlertOnce(true)
							.setContentTitle(title)
							.setContentText(message)
							.setContentIntent(pendingIntent)
							.setSmallIcon(iconId)
							.setTicker(message)).bigText(message)
					.build();
		} else {

			// Lower API levels fall back to the support library builder with the same settings but
			// without the big text style.
			notification = new NotificationCompat.Builder(context)
					.setDefaults(Notification.DEFAULT_ALL).setWhen(when).setOnlyAlertOnce(true)
					.setAutoCancel(true).setContentTitle(title)
					.setContentText(message).setContentIntent(pendingIntent)
					.setSmallIcon(iconId).setTicker(message).getNotification();

		}

		// Because the id is always 0, each new notification replaces the one already shown instead
		// of adding another.
		notificationManager.notify(0, notification);
	}

	public static void checkForQueuedMessages(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		boolean isMessageQueued = prefs.getBoolean(Constants.PENDING_MESSAGE, false);

		if (isMessageQueued) {
			// Pull and display pending message;
			String mMessage = prefs.getString(Constants.QUEUED_MESSAGE, "");
			String title = prefs.getString(Constants.QUEUED_TITLE, "");
			String mIntent = prefs.getString(Constants.QUEUED_INTENT, "");
			String mUriIntent = prefs.getString(Constants.QUEUED_URI_INTENT, "");
			long expireTime = prefs.getLong(Constants.QUEUED_EXPIRE_TIME, 0);

			// clear message from preferences
			editor.putBoolean(Constants.PENDING_MESSAGE, false);
			// The pending flag is cleared and committed before the expiry check, so an expired
			// message is discarded rather than tried again on the next call.
			editor.commit();

			// Zero means no deadline was stored; filterMessage always stores a non-zero one.
			if (expireTime != 0) {
				if (Calendar.getInstance().getTimeInMillis() > expireTime) {
					Log.d(Constants.TAG, "expired message");
					return;
				}
			}

			// Queued messages are always shown through DialogNotificationActivity, whatever their
			// target.
			Intent queuedIntent = new Intent(context,
					DialogNotificationActivity.class);
			queuedIntent.putExtra(DialogNotificationActivity.MESSAGE,
					mMessage);
			queuedIntent.putExtra(DialogNotificationActivity.TITLE, title);
			queuedIntent.putExtra(DialogNotificationActivity.CUSTOM_INTENT,
					mIntent);
			queuedIntent.putExtra(DialogNotificationActivity.CUSTOM_URI_INTENT,
					mUriIntent);
			queuedIntent.putExtra(DialogNotificationActivity.EXPIRE_TIME,
					expireTime);

			queuedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			try {
				// If no activity is found, the failure is logged instead of propagating.
				context.startActivity(queuedIntent);
			} catch (ActivityNotFoundException e) {
				Log.d(Constants.TAG, e.getLocalizedMessage());
			}
		}
	}
}
