/*
 * Answers the launcher's create-shortcut request with a grid of every equalizer preset. Any other
 * or missing action finishes at once, and without the full version a buy dialog is shown instead
 * of the grid. Tapping a preset returns RESULT_OK with the shortcut intent AApplication builds for
 * it and then finishes. IconicAdapter draws each preset as its name with its icon above it.
 */
package com.jalneren.equalizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.google.analytics.tracking.android.TrackedActivity;
import com.jalneren.equalizer.data.EqualizerPreset;

import java.util.List;

public class CreateProfileListShortcut extends TrackedActivity {

	private List<EqualizerPreset> presets;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		final String action = getIntent().getAction();
		// Checking null first keeps equals() from being called on a missing action.
		if (action == null || !action.equals(Intent.ACTION_CREATE_SHORTCUT)) {
			finish();
		} else {
			if (((AApplication) this.getApplication()).isFullVersion()) {
				setContentView(R.layout.shortcut_list);
				GridView mPresetsView = (GridView) findViewById(R.id.presetsGrid);

				mPresetsView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// The grid position indexes the same presets list given to the
								// adapter.
								setResult(
										RESULT_OK,
										AApplication.createShortcutIntent(
												CreateProfileListShortcut.this,
												presets.get(position)));
								finish();
							}
						});

				// When this is null or empty no adapter is set, so the grid stays empty and the
				// click listener never fires.
				presets = EqualizerPreset
						.getAllEqualizerPresets(CreateProfileListShortcut.this);

				if (presets != null && !presets.isEmpty()) {
					IconicAdapter presetAdapter = new IconicAdapter(
							CreateProfileListShortcut.this, presets);
					mPresetsView.setAdapter(presetAdapter);
				}
			} else {
				AApplication.showBuyDialog(this, true,
						R.string.shortcut_presets_upgrade_message);
			}
		}
	}

	public class IconicAdapter extends ArrayAdapter<EqualizerPreset> {

		List<EqualizerPreset> presets;
		Context context;

		public IconicAdapter(Context context, List<EqualizerPreset> objects) {
			super(context, R.layout.shortcut_item, R.id.presetView, objects);
			this.presets = objects;
			this.context = context;
		}

		protected List<EqualizerPreset> getPresets() {
			return presets;
		}

		/**
		 * The top slot of the compound drawables puts the preset icon above its name.
		 */
		protected void setBackground(int position, EqualizerPreset preset,
				TextView presetView) {
			presetView.setCompoundDrawablesWithIntrinsicBounds(0, preset.getIconResID(), 0, 0);
		}
		
		private boolean isAtLeastLarge() {
			return AApplication.isAtLeastLarge(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused, so each row is
			// built from scratch.
			View main_row_layout = ((Activity) context).getLayoutInflater()
					.inflate(R.layout.preset_layout, null);

			TextView presetView = (TextView) main_row_layout
					.findViewById(R.id.presetView);
			EqualizerPreset preset = getPresets().get(position);

			presetView.setText(preset.getName());
			// Large and bigger screens also get a frame drawn behind each preset.
			if(isAtLeastLarge()) presetView.setBackgroundResource(R.drawable.btn_frame);
			
			setBackground(position, preset, presetView);

			
			return main_row_layout;
		}

		@Override
		public long getItemId(int position) {
			// Item ids are the presets' own ids rather than list positions.
			EqualizerPreset preset = getPresets().get(position);
			return preset.getId();
		}
	}

}
