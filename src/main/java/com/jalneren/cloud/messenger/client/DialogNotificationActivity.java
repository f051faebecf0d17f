/*
 * Shows one pushed message as an OK/Cancel alert and, on OK, opens the target the message named.
 * onCreate copies the launching intent's extras into fields, onStart shows the managed dialog
 * built from them, and onStop discards it. onClick resolves the target: a URI opened with
 * ACTION_VIEW when one was given, otherwise an activity of this package named by class, otherwise
 * the app's launch intent.
 */
package com.jalneren.cloud.messenger.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

/* Class used to display message dialog.
 */
public class DialogNotificationActivity extends Activity implements
        DialogInterface.OnClickListener {

    /* Intent extras */
    public static final String TITLE = "title";

    public static final String MESSAGE = "message";

    public static final String CUSTOM_INTENT = "intent";
    
    public static final String CUSTOM_URI_INTENT = "uriIntent";

    public static final String EXPIRE_TIME = "expireTime";

    /* Dialog-related instance variables */
    private String mDialogMessage;

    private String mDialogTitle;

    private String mCustomIntent;

    private String mCustomUriIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDialogMessage = getIntent().getStringExtra(MESSAGE);
        mDialogTitle = getIntent().getStringExtra(TITLE);
        mCustomIntent = getIntent().getStringExtra(CUSTOM_INTENT);
        mCustomUriIntent = getIntent().getStringExtra(CUSTOM_URI_INTENT);

        // Zero, the default when the extra is absent, turns expiry off. Any other value is an
        // absolute epoch-millisecond deadline: a deadline of 1000 seen at time 2000 finishes the
        // activity in onCreate, so onStart never runs and no dialog appears.
        long expireTime = getIntent().getLongExtra(EXPIRE_TIME, 0);

        if (expireTime != 0) {

            if (Calendar.getInstance().getTimeInMillis() > expireTime) {
                Log.d(Constants.TAG, "expired dialog");
                finish();
            }

        }
    }

    @Override
    protected void onStart() {
        // showDialog(0) calls onCreateDialog only when no dialog with this id is managed yet, and
        // removeDialog in onStop drops it, so each start builds a fresh dialog from the current
        // fields.
        showDialog(0);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Leaving the screen discards both the dialog and the activity, so the message is not
        // shown again when the user comes back.
        removeDialog(0);

        finish();

        super.onStop();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        int iconId;
        // API levels above 8 get the light logo and older ones the plain logo; the id argument is
        // ignored because only dialog 0 is ever shown.
        if (Build.VERSION.SDK_INT > 8) {
            iconId = R.drawable.ic_logo_light;
        } else {
            iconId = R.drawable.ic_logo;
        }

        // Both buttons report to this activity's onClick, which tells them apart by the which
        // value.
        return new AlertDialog.Builder(this).setTitle(mDialogTitle)
                .setIcon(iconId).setMessage(mDialogMessage)
                .setPositiveButton("OK", this).setNegativeButton("Cancel", this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent mainIntent = null;

        switch (which) {

            case DialogInterface.BUTTON_POSITIVE:

                // A non-empty URI takes priority over the component name, the same choice
                // filterMessage made before the dialog was started.
                if (!TextUtils.isEmpty(mCustomUriIntent)) {
                	mainIntent = buildUriIntent();
                } else {
                	mainIntent = buildNotificationIntent();
                }
                // An app with no launcher activity has no launch intent; the dialog then just
                // closes.
                if (mainIntent == null) {
                    finish();
                    break;
                }

                // If the target already runs in the task, the activities above it are closed and
                // it receives this intent instead of a new copy being created.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // first check if the intent exists
                List<ResolveInfo> res = getPackageManager()
                        .queryIntentActivities(mainIntent, 0);
                // Resolving first means that a URI no app handles, or a class name with no
                // matching activity, is only logged and does not raise ActivityNotFoundException
                // from startActivity.
                if (res.size() == 0) {
                    Log.d(Constants.TAG,"No activitites found for intent. uriIntent: "
                            + mCustomUriIntent
                            + " custom intent: "
                            + mCustomIntent);
                } else {
                    startActivity(mainIntent);
                }

                finish();
                break;

            // Cancel closes the dialog without opening anything.
            case DialogInterface.BUTTON_NEGATIVE:
                finish();
                break;
        }
    }
    
    private Intent buildUriIntent() {
    	Intent intent = new Intent();
    	intent.setAction(Intent.ACTION_VIEW);
    	// Uri.parse does no validation, so any string is accepted here; whether it opens is
    	// settled by the resolution check in onClick.
    	final Uri data = Uri.parse(mCustomUriIntent);
    	intent.setData(data);
    	return intent;
    }
    
    private Intent buildNotificationIntent() {
    	
    	ComponentName mComponentName = null;
        Intent mainIntent = new Intent();
        
        // first check if intent is empty open the app main intent
        if (TextUtils.isEmpty(mCustomIntent)) {
            // no specific intend, launch application intent
            PackageManager pm = getPackageManager();
            // getLaunchIntentForPackage returns null for a package with no launcher activity, and
            // onClick treats that as nothing to open.
            mainIntent = pm.getLaunchIntentForPackage(getPackageName());
        } else {
            // use the intent specified
            mComponentName = new ComponentName(getPackageName(),
                    mCustomIntent);
            // The class name is bound to this package exactly as sent, as a fully qualified name;
            // no lookup of the activity happens here.
            mainIntent.setComponent(mComponentName);
        }
        
        return mainIntent;
    }
}
