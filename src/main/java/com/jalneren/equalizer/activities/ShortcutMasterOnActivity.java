package com.jalneren.equalizer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalneren.equalizer.R;
import com.jalneren.equalizer.services.UpdateService;

/**
 * Activity with no screen of its own. It either answers a launcher's shortcut request or, when the
 * shortcut is tapped, sends JOB_WIDGET_MASTER_ON to UpdateService.
 */
public class ShortcutMasterOnActivity extends Activity {

  public static final String ACTION_MASTER_ON = "com.jalneren.equalizer.intent.action.MASTER_ON";

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String action = this.getIntent().getAction();

    // A launcher starts this with CREATE_SHORTCUT. A null or any other action means the shortcut
    // itself was tapped.
    if (action != null
        && action.equals("android.intent.action.CREATE_SHORTCUT")) { // Creating a shortcut.
      Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
      Intent content = new Intent(this, ShortcutMasterOnActivity.class); // "Real" action intent.
      // These flags make a tap leave no task, history entry, recents item or animation behind.
      content.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
          | Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
          | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
          | Intent.FLAG_ACTIVITY_NO_USER_ACTION
          | Intent.FLAG_ACTIVITY_NO_ANIMATION);

      Intent intent = new Intent();
      intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, content);
      intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.equalizer_on)); // Name of the shortcut.
      intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
          
      setResult(RESULT_OK, intent);

    } else { // Real intent action.
    	
      // Equalizer is running as a service and we have to send the intent to that service
      Intent serviceintent = new Intent( this, UpdateService.class ); 
      serviceintent.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_WIDGET_MASTER_ON); 
      startService(serviceintent);
    }
    // Finishes on both paths. On the shortcut path, the result set above goes back to the
    // launcher.
    finish();
  }
}
