/*
 * Serves a home-screen shortcut that switches the equalizer on, mirroring the off shortcut with a
 * different label and job. A create-shortcut request returns the shortcut details. Any other
 * launch, including one from the shortcut itself, starts UpdateService with the master-on job.
 */
package com.jalneren.equalizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalneren.equalizer.services.UpdateService;

public class ShortcutMasterOnActivity extends Activity {
    public static final String ACTION_MASTER_ON = "com.jalneren.equalizer.intent.action.MASTER_ON";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	String action = this.getIntent().getAction();
	// The null check comes first because a tap on the shortcut delivers an intent with no action.
	if (action != null && action.equals(Intent.ACTION_CREATE_SHORTCUT)) {
	    // we're constructing a Shortcut
	    Intent.ShortcutIconResource sir = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
	
	    // An explicit component with no action is what sends a later tap into the else branch.
	    Intent shortcutIntent = new Intent(this, ShortcutMasterOnActivity.class);
	    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
		    | Intent.FLAG_ACTIVITY_NEW_TASK
		    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
		    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
		    | Intent.FLAG_ACTIVITY_NO_USER_ACTION
		    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    
	    Intent mainIntent = new Intent();                      
	    mainIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent); 
	    mainIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getResources().getString(R.string.equalizer_on));
	    mainIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, sir);                             
	    setResult(RESULT_OK, mainIntent);
	} else {
	// we're activating the action
	    Intent i = new Intent(this, UpdateService.class);
       	    // On sends JOB_WIDGET_MASTER_ON and Off sends JOB_WIDGET_MASTER_OFF.
       	    i.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_WIDGET_MASTER_ON);
            this.startService(i);
	}
        // Closing in both branches means nothing stays on screen.
        finish();
    }
}
