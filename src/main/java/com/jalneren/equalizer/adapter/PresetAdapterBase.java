/*
 * Shows equalizer presets as list rows with the preset name as text and its icon above, and
 * highlights the row whose id matches the id stored under the "preset" preference. The stored id
 * is read in the constructor and again on every notifyDataSetChanged, so any caller that changes
 * that preference must notify the adapter before the highlight moves. getItemId hands out the
 * preset's own id rather than the row position, and that is the id click listeners receive.
 */
package com.jalneren.equalizer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalneren.equalizer.AApplication;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.data.EqualizerPreset;

import java.util.List;

public abstract class PresetAdapterBase extends ArrayAdapter<EqualizerPreset> {
	SharedPreferences prefs;
	List<EqualizerPreset> presets;
	EqualizerPreset currentPreset;
	Context context;

	public PresetAdapterBase(Context context, int resource,
			int textViewResourceId, List<EqualizerPreset> presets) {
		super(context, resource, textViewResourceId, presets);
		this.presets = presets;
		this.context = context;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing preference gives -1, and an id the lookup rejects with
		// IllegalArgumentException leaves currentPreset null, so no row is highlighted at all.
		try {
			currentPreset = EqualizerPreset.getEqualizerPresetById(context,
					prefs.getInt("preset", -1));
		} catch (IllegalArgumentException e) {
			currentPreset = null;
		}
	}

	protected List<EqualizerPreset> getPresets() {
		return presets;
	}

	protected void setBackground(int position, final EqualizerPreset preset,
			TextView presetView) {
		// The icon is drawn above the text. The highlight below replaces whatever background
		// getView set, so this call has to come after the large-screen frame for the pressed look
		// to win.
		presetView.setCompoundDrawablesWithIntrinsicBounds(0,
				preset.getIconResID(), 0, 0);

		// Highlight the currently selected preset
		if (currentPreset != null && preset.getId() == currentPreset.getId()) {
			presetView.setBackgroundResource(R.drawable.frame_pressed);
			presetView.setTextColor(Color.BLACK);
			presetView.setTypeface(null, Typeface.BOLD);
		}
	}

	private boolean isAtLeastLarge() {
		return AApplication.isAtLeastLarge(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LayoutInflater vi = ((Activity) context).getLayoutInflater();
		final View main_row_layout = vi.inflate(R.layout.preset_layout, null);

		final TextView presetView = (TextView) main_row_layout
				.findViewById(R.id.presetView);

		final EqualizerPreset preset = getPresets().get(position);
		presetView.setText(preset.getName());

		// Large screens use a framed button background
		if (isAtLeastLarge())
			presetView.setBackgroundResource(R.drawable.btn_frame);

		setBackground(position, preset, presetView);

		return main_row_layout;
	}

	@Override
	public long getItemId(int position) {
		// Returning the preset id instead of the position lets listeners work on the preset
		// directly; for example, a third row holding preset id 7 reports 7, not 2.
		final EqualizerPreset preset = getPresets().get(position);

		return preset.getId();
	}

	@Override
	public void notifyDataSetChanged() {
		// Re-read the stored preset before redrawing so the highlight follows the latest
		// selection. getView inflates every row anew, so the redraw rebuilds them all.
		try {
			currentPreset = EqualizerPreset.getEqualizerPresetById(context,
					prefs.getInt("preset", -1));
		} catch (IllegalArgumentException e) {
			currentPreset = null;
		}
		super.notifyDataSetChanged();
	}
}
