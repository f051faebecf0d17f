/*
 * Applies a saved equalizer preset from a home-screen shortcut without showing a screen. The
 * preset id from the intent is checked first. A found preset is handed to UpdateService as a
 * JOB_APPLY_SHORTCUT request and confirmed with a short vibration; otherwise a toast reports that
 * it was not found.
 */
package com.jalneren.equalizer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

import com.jalneren.equalizer.AApplication;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.data.EqualizerPreset;
import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;

public class ShortcutProfileActivity extends Activity {

	public static final String PRESET_ID = "presetId";

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate, which is why this check comes first;
		// releases older than Honeycomb get a dialog theme.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			setTheme(android.R.style.Theme_Dialog);
		super.onCreate(savedInstanceState);

		// Get preset ID from Intent
		int presetId = getIntent().getIntExtra(PRESET_ID, 0);
		EqualizerPreset preset = EqualizerPreset.getEqualizerPresetById(this, presetId);
		// Apply preset
      if( preset != null )
      {
        Log.d("Equalizer", getString(R.string.applying_preset)+preset.getName());
        Intent intent = new Intent();
        intent.setClass(this, UpdateService.class);
        intent.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_APPLY_SHORTCUT);
        // Only the id travels to the service, not the preset object looked up above.
        intent.putExtra(PRESET_ID, presetId);
        startService(intent);

        // Haptic Feedback
        if (!AApplication.isGTV(this)) {
          Vibrator myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
          myVib.vibrate(120);
        }
      }
      else
      {
        Toast.makeText(ShortcutProfileActivity.this, R.string.preset_not_found, Toast.LENGTH_SHORT).show();
      }
      finish();
	}

}
