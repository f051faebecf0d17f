/*
 * Shows a single dialog saying an uninstall is required, and closes itself when OK is tapped.
 */
package com.jalneren.equalizer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.google.analytics.tracking.android.TrackedActivity;

public class UninstallDialogActivity extends TrackedActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Dialog);
		} else {
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		showUninstallDialog();
	}
	private void showUninstallDialog() {
		AlertDialog.Builder builder;
		// The AlertDialog.Builder constructor that takes a theme exists from API 11 on, so older
		// devices use the one-argument form.
		if (Build.VERSION.SDK_INT > 10) {
			builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Panel);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setIcon(R.drawable.market_ico)
		.setTitle(R.string.uninstall_required)
		.setMessage(R.string.uninstall_required_message)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
			// finish ends the activity too, since the activity exists only to host this dialog.
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss();
				finish();
			}
		})
		.show();
	}
}
