package com.jalneren.equalizer.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.jalneren.equalizer.Flipper;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.data.EqualizerPreset;
import com.jalneren.equalizer.fragment.CustomPresetsFragment;
import com.jalneren.equalizer.fragment.EffectsFragment;
import com.jalneren.equalizer.fragment.EqualizerFragment;
import com.jalneren.equalizer.fragment.PresetsFragment;
import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.AudioUtils;

/**
 * The main screen: presets (screen 0), equalizer (screen 1) and effects (screen 2) in a flipper.
 * The effects belong to UpdateService; this activity binds to it and hands them to the fragments.
 */
public class MainActivity extends FragmentActivity {

	public static SharedPreferences prefs;
	public static SharedPreferences.Editor editor;
	public static Flipper flipper;

	private PresetsFragment presetsFragment;
	private CustomPresetsFragment customPresetsFragment;
	private EqualizerFragment equalizerFragment;
	private EffectsFragment effectsFragment;
	private AudioUtils mAudioUtils;
	private UpdateService service;

	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((UpdateService.LocalBinder) binder).getService();
			if (service.getEqualizer() != null) {
				equalizerFragment.initEqualizerLayout(service.getEqualizer(), presetsFragment, customPresetsFragment);
			}
			effectsFragment.initBassBoost(getBassBoost() != null);
			effectsFragment.initVirtualizer(getVirtualizer() != null);
			effectsFragment.initReverb(getReverb() != null);
			enableOrDisableUI();
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		mAudioUtils = new AudioUtils(this);
		setContentView(R.layout.activity_main);
		flipper = (Flipper) findViewById(R.id.flipper);
		flipper.setCurrentScreen(1, false);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.frag_presets, new PresetsFragment())
					.add(R.id.frag_custompresets, new CustomPresetsFragment())
					.add(R.id.frag_equalizer, new EqualizerFragment())
					.add(R.id.frag_effects, new EffectsFragment())
					.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
		presetsFragment = (PresetsFragment) getSupportFragmentManager().findFragmentById(R.id.frag_presets);
		customPresetsFragment = (CustomPresetsFragment) getSupportFragmentManager().findFragmentById(R.id.frag_custompresets);
		equalizerFragment = (EqualizerFragment) getSupportFragmentManager().findFragmentById(R.id.frag_equalizer);
		effectsFragment = (EffectsFragment) getSupportFragmentManager().findFragmentById(R.id.frag_effects);

		Intent intent = new Intent(this, UpdateService.class);
		startService(intent);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}

	private void enableOrDisableUI() {
		boolean eqOn = isEqEnabled();
		presetsFragment.enableOrDisableUI(eqOn);
		customPresetsFragment.enableOrDisableUI(eqOn);
		equalizerFragment.enableOrDisableUI(eqOn);
		effectsFragment.enableOrDisableUI();
	}

	public BassBoost getBassBoost() {
		return service != null ? service.getBassBoost() : null;
	}

	public Virtualizer getVirtualizer() {
		return service != null ? service.getVirtualizer() : null;
	}

	public PresetReverb getReverb() {
		return service != null ? service.getPresetReverb() : null;
	}

	public boolean isEqEnabled() {
		Equalizer eq = service != null ? service.getEqualizer() : null;
		return eq != null && eq.getEnabled();
	}

	public boolean isInEditMode() {
		return equalizerFragment.isInEditMode();
	}

	public void applyPreset(int presetId) {
		if (service == null || service.getEqualizer() == null) {
			return;
		}
		mAudioUtils.applyEqualizerPreset(EqualizerPreset.getEqualizerPresetById(this, presetId), service.getEqualizer());
		equalizerFragment.checkAndSetEqualizerNormalMode(true);
		presetsFragment.notifyDataSetChanged();
		customPresetsFragment.notifyDataSetChanged();
	}

	public void editPreset(EqualizerPreset preset) {
		equalizerFragment.setEqualizerEditMode(preset);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return equalizerFragment.pauseOrPlayKeyHit(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
