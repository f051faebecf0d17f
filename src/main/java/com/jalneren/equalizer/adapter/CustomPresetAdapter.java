/*
 * Adds no behaviour to PresetAdapterBase; the custom presets list builds it to get the shared
 * name, icon and current-preset highlighting.
 */
package com.jalneren.equalizer.adapter;

import android.content.Context;

import com.jalneren.equalizer.data.EqualizerPreset;

import java.util.List;

public class CustomPresetAdapter extends PresetAdapterBase {
	
	public CustomPresetAdapter(Context context, int resource, int textViewResourceId, List<EqualizerPreset> presets) {
		 super(context, resource, textViewResourceId, presets);
	 }
}
