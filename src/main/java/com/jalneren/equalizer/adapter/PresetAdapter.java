/*
 * Adds nothing to PresetAdapterBase; it passes the row layout, the text view id and the preset
 * list straight through to it.
 */
package com.jalneren.equalizer.adapter;

import android.content.Context;

import com.jalneren.equalizer.data.EqualizerPreset;

import java.util.List;

public class PresetAdapter extends PresetAdapterBase {

	public PresetAdapter(Context context, int resource, int textViewResourceId, List<EqualizerPreset> presets) {
		super(context, resource, textViewResourceId, presets);
	}

}
