/*
 * Hosts the equalizer screen and builds one AudioFx that drives the band sliders in the inflated
 * layout for a given Equalizer. Both onCreateView and initEqualizerLayout call initAudioFx, so it
 * does not matter which of the two comes first. The AudioFx's change callback refreshes the
 * adapters of the two preset fragments. The AudioFx is released when the view is destroyed, and
 * edit mode, normal mode, media keys and picked sample tracks are forwarded to it.
 */
package com.jalneren.equalizer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalneren.equalizer.AudioFx;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.VerticalSeekBar;
import com.jalneren.equalizer.data.EqualizerPreset;
import com.jalneren.equalizer.utils.Log;

public class EqualizerFragment extends Fragment {

	private RelativeLayout bandsLayout;
	private View mEqualizerLayout;
	private Equalizer eq;
	private AudioFx audioFx;

	private PresetsFragment presetsFragment;

	private CustomPresetsFragment customPresetsFragment;

	public EqualizerFragment() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mEqualizerLayout = inflater.inflate(R.layout.equalizer_fragment_layout,
				null);
		bandsLayout = (RelativeLayout) mEqualizerLayout
				.findViewById(R.id.bandsLayout);

		initAudioFx();

		return mEqualizerLayout;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Re-syncs the band controls with the equalizer each time the fragment comes back to the
		// front.
		if (audioFx != null) {
			audioFx.updateEqUI();
		}
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (audioFx != null) {
			audioFx.release();
			// a new view gets a new AudioFx from initAudioFx
			audioFx = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void initEqualizerLayout(Equalizer eq,
			PresetsFragment presetsFragment,
			CustomPresetsFragment customPresetsFragment) {
		this.eq = eq;
		this.presetsFragment = presetsFragment;
		this.customPresetsFragment = customPresetsFragment;
		initAudioFx();
	}

	private void initAudioFx() {
		// The AudioFx is built once per view, and only after initEqualizerLayout has supplied eq
		// and the fragment is attached to an activity.
		if (audioFx == null && eq != null && getActivity() != null) {
			audioFx = new AudioFx(getActivity(), bandsLayout, eq, this);
			try {
				audioFx.setEqualizerChangedListener(new AudioFx.EqualizerChangedListener() {

					@Override
					public void equalizerChanged() {
						// Both fragments come from the same initEqualizerLayout call that set eq,
						// so they were assigned before this listener can fire.
						presetsFragment.notifyDataSetChanged();
						customPresetsFragment.notifyDataSetChanged();
					}
				});
			} catch (RuntimeException msg) {
				// A failure while attaching the listener is only logged, and the AudioFx stays in
				// use without change notifications.
				Log.w("EqualizerApp", msg);
			}
		}
	}

	/**
	 * Works on the static widgets of AudioFx, each checked for null, and on the views with ids 0
	 * to 4 in this layout, skipping any id that has no view.
	 */
	public void enableOrDisableUI(boolean isEqualizerOn) {
		if (!isEqualizerOn) {
			if (AudioFx.eqTextView != null) {
				AudioFx.eqTextView.setText(R.string.equalizer_disabled);
			}
			if (AudioFx.controllerButton != null) {
				AudioFx.controllerButton.setEnabled(false);
			}
			if (AudioFx.saveButton != null) {
				AudioFx.saveButton.setEnabled(false);
			}
			// Disable equalizer band seek bars
			for (short i = 0; i < 5; i++) {
				VerticalSeekBar seekBar = (VerticalSeekBar) mEqualizerLayout
						.findViewById(i);
				if (seekBar != null) {
					seekBar.setEnabled(false);
				}
			}
		} else {
			if (AudioFx.eqTextView != null) {
				AudioFx.eqTextView.setText(R.string.equalizer);
			}
			if (AudioFx.controllerButton != null) {
				AudioFx.controllerButton.setEnabled(true);
			}
			if (AudioFx.saveButton != null) {
				AudioFx.saveButton.setEnabled(true);
			}
			for (short i = 0; i < 5; i++) {

				VerticalSeekBar seekBar = (VerticalSeekBar) mEqualizerLayout
						.findViewById(i);
				if (seekBar != null) {
					seekBar.setEnabled(true);
				}

			}
		}
	}

	public void setEqualizerEditMode(EqualizerPreset equalizerPreset) {
		audioFx.setEqualizerEditMode(equalizerPreset);

	}

	public boolean isInEditMode() {
		return audioFx.isInEditMode();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("EqualizerApp", "receiving from fragment");

		// The music picker's request code is handled here, and any other code goes to super.
		if (requestCode == AudioFx.REQUEST_MUSIC && resultCode == Activity.RESULT_OK) {
			// Read the picked sample track
			final Uri selectedUri = (data != null) ? data.getData() : null;

			// The Handler is created on the thread that delivers the result, and setNewSampleTrack
			// runs on it 1000 ms later; selectedUri is null when the result came with no intent.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					audioFx.setNewSampleTrack(selectedUri);
				}

			}, 1000);

		} else if (requestCode == AudioFx.REQUEST_MUSIC && resultCode == Activity.RESULT_CANCELED) {
			// Picking was cancelled, nothing to do
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Does nothing while no AudioFx exists, for example before eq is supplied or after the view is
	 * destroyed.
	 */
	public void checkAndSetEqualizerNormalMode(boolean force) {
		if (audioFx != null) {
			audioFx.checkAndSetEqualizerNormalMode(force);
		}
	}

	public boolean pauseOrPlayKeyHit(int keyCode, KeyEvent event) {
		// Handles only the media play and pause keys; returns whether the
		// key was used.
		boolean usedKey = true;
		// For example, KEYCODE_MEDIA_PLAY starts playback and returns true, while any other key,
		// such as volume up, returns false so the caller can handle it.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			audioFx.start();
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			audioFx.pause();
			break;
		default:
			usedKey = false;
		}
		return usedKey;
	}

}
