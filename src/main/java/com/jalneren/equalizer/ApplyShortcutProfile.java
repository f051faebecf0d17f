/*
 * Activity with no lasting UI that reads a preset id from its launching intent and looks the
 * preset up. If the preset exists, the activity passes the id to UpdateService as a shortcut-apply
 * job and vibrates briefly unless AApplication.isGTV reports true. If it does not, a short toast
 * is shown. The activity finishes itself in both cases.
 */
package com.jalneren.equalizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

import com.jalneren.equalizer.data.EqualizerPreset;
import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;

public class ApplyShortcutProfile extends Activity {

	public final static String PRESET_ID = "presetId";

	@Override
	public void onCreate(Bundle savedInstanceState) {

        // The dialog theme is set before super.onCreate so that it applies to this activity's
        // window on older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Dialog);
        }

		super.onCreate(savedInstanceState);

		// A missing extra yields id 0, which is passed to the lookup unchanged; a null result
		// leads to the toast branch.
		int presetId = getIntent().getIntExtra(PRESET_ID, 0);
		EqualizerPreset preset = EqualizerPreset.getEqualizerPresetById(this, presetId);
		
		if (preset != null) {
			Log.d("EqualizerApp", this.getString(R.string.applying_preset) + preset.getName());
			Intent pintent = new Intent();
			pintent.setClass(this, UpdateService.class);
			pintent.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_APPLY_SHORTCUT);
			// Only the id is sent, so the service has to resolve the preset again on its own.
			pintent.putExtra(PRESET_ID, presetId);
			this.startService(pintent);
			
			if(!AApplication.isGTV(this)){
			   /** Vibrates phone for a short time */
			   ((Vibrator)this.getSystemService(VIBRATOR_SERVICE)).vibrate(120);
			}
		} else {
			Toast.makeText(this, R.string.preset_not_found, Toast.LENGTH_SHORT).show();
		}
		finish();
	}

}
