/*
 * Promotes another app's market page. Both buttons store false under "showPromo", and Continue
 * also opens the market link with ACTION_VIEW, while Cancel only closes the screen.
 */
package com.jalneren.equalizer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.TrackedActivity;

public class PromoActivity extends TrackedActivity {
	private final String mPackage = "com.jalneren.clipper";
	/**
	 * Built once from mPackage, giving the market details URL for that package id.
	 */
	private final String packageLink = String.format("http://market.android.com/details?id=%s", mPackage);

		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promo);
		Button continueButton = (Button) findViewById(R.id.continueButton);
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		

		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The flag is committed before the link is opened, so it persists even if no app
				// handles the link.
				editor.putBoolean("showPromo", false).commit();
				
				
				Uri data = Uri.parse(packageLink);
				if (data != null) {
					Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW).setData(data);
					// finish() only marks the activity for closing, so startActivity still
					// launches the viewer afterwards.
					finish();
					startActivity(i);
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editor.putBoolean("showPromo", false).commit();
				finish();
			}
		});

	}
}
