/*
 * Shows a hints screen whose Continue button returns RESULT_OK and, when the hide box is ticked,
 * stores false under SHOW_HINTS so the hints can be turned off.
 */
package com.jalneren.equalizer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.analytics.tracking.android.TrackedActivity;

public class HintsActivity extends TrackedActivity {

	public static final String SHOW_HINTS = "hints";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hints);
		Button continueButton = (Button) findViewById(R.id.continueButton);
		final CheckBox hideButton = (CheckBox) findViewById(R.id.hideHint);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
				
		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				// With the box unticked nothing is written, so any earlier stored value is left as
				// it was.
				if(hideButton.isChecked()){
					editor.putBoolean(SHOW_HINTS, false);
					editor.commit();
				}
				finish();
			}
		});

	}

	@Override
	protected void onStop() {
		// Any stop sets a canceled result, which covers leaving the screen without pressing
		// Continue.
		setResult(RESULT_CANCELED);
		super.onStop();
	}
}
