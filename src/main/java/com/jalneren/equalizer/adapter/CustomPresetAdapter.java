package com.jalneren.equalizer.adapter;

import android.content.Context;

import com.jalneren.equalizer.data.EqualizerPreset;

import java.util.List;

/**
 * Adapter for the list of user-saved presets. All row building and highlighting comes from
 * PresetAdapterBase.
 */
public class CustomPresetAdapter extends PresetAdapterBase {
	
	public CustomPresetAdapter(Context context, int textViewResourceId, int textViewResourceId2, List<EqualizerPreset> presets) {
		 super(context, textViewResourceId, textViewResourceId2, presets);
	 }
}
