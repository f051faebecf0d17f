package com.jalneren.equalizer.adapter;

import android.content.Context;

import com.jalneren.equalizer.data.EqualizerPreset;

import java.util.List;

/**
 * Adapter for the stock preset list. Rows are built and highlighted by PresetAdapterBase.
 */
public class PresetAdapter extends PresetAdapterBase {

	public PresetAdapter(Context context, int textViewResourceId, int textViewResourceId2, List<EqualizerPreset> presets) {
		super(context, textViewResourceId, textViewResourceId2, presets);
	}

}
