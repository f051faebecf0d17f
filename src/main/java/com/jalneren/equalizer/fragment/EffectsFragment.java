/*
 * Binds the bass boost and virtualizer seek bars and the reverb spinner to the audio effects held
 * by MainActivity. Each effect's support flag arrives through its init method, possibly before the
 * views exist. The flag is stored and applied once the fragment is added, either right away or
 * from onCreateView, and a per-effect initialized flag keeps the setup from running twice.
 * enableOrDisableUI then switches the labels and controls depending on whether each effect is
 * currently enabled.
 */
package com.jalneren.equalizer.fragment;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalneren.equalizer.activities.MainActivity;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.utils.Log;

public class EffectsFragment extends Fragment {

	private Animation shake;

	private ImageView bassImage;
	private ImageView virtImage;

	private TextView bassBoostText;
	private TextView virtText;

	private TextView bassBoostLabel, virtLabel, reverbLabel;
	private TextView bassBoostLabelInfo, virtLabelInfo, reverbLabelInfo;

	private SeekBar bassBoostBar;
	private SeekBar virtBar;

	private Spinner reverbSpinner;

	private View mEffectsLayout;

	/**
	 * These flags turn true only once the views have actually been set up for that effect; a later
	 * call to an init method then does nothing.
	 */
	private boolean isBBInitialized = false;
	private boolean isVirInitialized = false;
	private boolean isRevInitialized = false;

	/**
	 * A null value means support is not yet known. Once an init method receives a value it is kept
	 * here, so onCreateView can apply it when the views exist.
	 */
	private Boolean isBBSupported = null;
	private Boolean isVirSupported = null;
	private Boolean isRevSupported = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mEffectsLayout = inflater.inflate(R.layout.effects_fragment_layout,
				null);

		bassImage = (ImageView) mEffectsLayout.findViewById(R.id.bassImage);
		virtImage = (ImageView) mEffectsLayout.findViewById(R.id.virtImage);

		reverbSpinner = (Spinner) mEffectsLayout.findViewById(R.id.reverbBoost);
		bassBoostBar = (SeekBar) mEffectsLayout.findViewById(R.id.bassBoost);
		virtBar = (SeekBar) mEffectsLayout.findViewById(R.id.virtBoost);

		bassBoostText = (TextView) mEffectsLayout.findViewById(R.id.bassLevel);
		virtText = (TextView) mEffectsLayout.findViewById(R.id.virtLevel);

		virtLabel = (TextView) mEffectsLayout.findViewById(R.id.virtLabel);
		reverbLabel = (TextView) mEffectsLayout.findViewById(R.id.reverbLabel);
		bassBoostLabel = (TextView) mEffectsLayout.findViewById(R.id.bassLabel);

		bassBoostLabelInfo = (TextView) mEffectsLayout
				.findViewById(R.id.bassLabelInfo);

		virtLabelInfo = (TextView) mEffectsLayout
				.findViewById(R.id.virtLabelInfo);

		reverbLabelInfo = (TextView) mEffectsLayout
				.findViewById(R.id.reverbLabelInfo);

		// The stored flags are replayed here, so support reported while the fragment was not yet
		// added still gets applied; a flag that is still null does nothing.
		initBassBoost(isBBSupported);
		initVirtualizer(isVirSupported);
		initReverb(isRevSupported);

		enableOrDisableUI();

		return mEffectsLayout;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void initBassBoost(Boolean isSupported) {

		// A null argument is ignored and the stored flag stays as it was.
		if (!isBBInitialized && isSupported != null) {

			isBBSupported = isSupported;

			// If the fragment is not added, only the flag is saved and the initialized flag stays
			// false, so onCreateView applies it later.
			if (isAdded()) {
				if (isSupported)
					setupBassBoost();
				else
					bassBoosterNotSupported();

				isBBInitialized = true;
			}
		}
	}

	private void bassBoosterNotSupported() {
		bassBoostBar.setEnabled(false);
		// An unsupported effect is also switched off on MainActivity's instance if one exists, and
		// the text shows the formatted "effect unavailable" message.
		if (((MainActivity) getActivity()).getBassBoost() != null)
			((MainActivity) getActivity()).getBassBoost().setEnabled(false);

		String effectUnavailable = getString(R.string.effectUnavailable);
		String bassBoost = getString(R.string.bassBooster);
		effectUnavailable = String.format(effectUnavailable, bassBoost);

		bassBoostText.setText(effectUnavailable);
	}

	private void setupBassBoost() {
		try {
			short bassLevel = ((MainActivity) getActivity()).getBassBoost()
					.getRoundedStrength();

			// The strength, 0 to 1000 on the BassBoost API, maps to a percentage by integer
			// division by 10: 655 gives progress 65 and the text "65%".
			bassBoostBar.setProgress(Math.round(bassLevel / 10));
			bassBoostText.setText(getText(R.string.intensity_at).toString()
					+ " " + (bassLevel / 10) + "%");
		} catch (UnsupportedOperationException exc) {
			Log.w("EqualizerApp", exc);
		}

		bassBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser)
					bassBoostText.setText(getText(R.string.intensity_at)
							.toString() + " " + progress + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				bassImage.startAnimation(shake);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The effect is written only when the drag ends, as progress times 10: 65 becomes
				// strength 650. While dragging, only the text changes.
				try {
					BassBoost bb = ((MainActivity) getActivity())
							.getBassBoost();
					if (bb != null)
						bb.setStrength((short) (seekBar.getProgress() * 10));
				} catch (UnsupportedOperationException e) {
					Log.i("EqualizerApp", e.getMessage());
				}
			}
		});
	}

	private void virtualizerNotSupported() {
		virtBar.setEnabled(false);
		if (((MainActivity) getActivity()).getVirtualizer() != null)
			((MainActivity) getActivity()).getVirtualizer().setEnabled(false);

		String effectUnavailable = getString(R.string.effectUnavailable);
		String virtualizer = getString(R.string.virtualizer);

		effectUnavailable = String.format(effectUnavailable, virtualizer);
		virtText.setText(effectUnavailable);
	}

	/**
	 * Works the same way as initBassBoost, with the virtualizer's own flags.
	 */
	public void initVirtualizer(Boolean isSupported) {
		if (!isVirInitialized && isSupported != null) {

			isVirSupported = isSupported;

			if (isAdded()) {
				if (isSupported)
					setupVirtualizer();
				else
					virtualizerNotSupported();

				isVirInitialized = true;
			}
		}
	}

	private void setupVirtualizer() {
		try {
			short virtLevel = ((MainActivity) getActivity()).getVirtualizer()
					.getRoundedStrength();
			// The same tenfold scale as bass boost: a strength of 420 shows progress 42 and "42%".
			virtBar.setProgress(Math.round(virtLevel / 10));
			virtText.setText(getText(R.string.intensity_at).toString() + " "
					+ (virtLevel / 10) + "%");
		} catch (UnsupportedOperationException exc) {
			Log.w("EqualizerApp", exc);
		}

		virtBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser)
					virtText.setText(getText(R.string.intensity_at).toString()
							+ " " + progress + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				virtImage.startAnimation(shake);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				try {
					Virtualizer virt = ((MainActivity) getActivity())
							.getVirtualizer();
					if (virt != null)
						virt.setStrength((short) (seekBar.getProgress() * 10));
				} catch (UnsupportedOperationException e) {
					Log.i("EqualizerApp", e.getMessage());
				}
			}
		});
	}

	/**
	 * When reverb is unsupported, nothing is set up and the spinner keeps no adapter; it is still
	 * marked initialized.
	 */
	public void initReverb(Boolean isSupported) {
		if (!isRevInitialized && isSupported != null) {
			isRevSupported = isSupported;

			if (isAdded()) {
				if (isSupported)
					setupReverb();

				isRevInitialized = true;
			}
		}
	}

	private void setupReverb() {
		// The spinner position is used directly as the reverb preset number in both directions, so
		// the entries of R.array.presetReverb must stay in the order of the preset numbers.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.presetReverb,
						R.layout.simple_list_item_1);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reverbSpinner.setAdapter(adapter);

		// Without a reverb instance, the spinner gets its entries but no listener, so selecting an
		// item changes nothing.
		if (((MainActivity) getActivity()).getReverb() != null) {
			try {
				reverbSpinner.setSelection(((MainActivity) getActivity())
						.getReverb().getPreset());
			} catch (UnsupportedOperationException exc) {
				Log.w("EqualizerApp", exc);
			}

			reverbSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							try {
								// The activity is checked again because the selection callback can
								// arrive after the fragment has been detached.
								if (getActivity() != null
										&& ((MainActivity) getActivity())
												.getReverb() != null)
									((MainActivity) getActivity()).getReverb()
											.setPreset((short) position);
							} catch (UnsupportedOperationException exc) {
								Log.w("EqualizerApp", exc);
							} catch (RuntimeException exc) {
								Log.w("EqualizerApp", exc);
							}

						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		}
	}

	/**
	 * An effect counts as on only if MainActivity holds an instance and that instance reports
	 * itself enabled. Each control is enabled or disabled to match, and its label and hint text
	 * change with it.
	 */
	public void enableOrDisableUI() {
		MainActivity activity = (MainActivity) getActivity();
		// Without an attached activity, the controls are left exactly as they were.
		if (activity != null) {
			boolean isVirtualizerOn = activity.getVirtualizer() != null
					&& activity.getVirtualizer().getEnabled();
			boolean isBassBoostOn = activity.getBassBoost() != null
					&& activity.getBassBoost().getEnabled();
			boolean isReverbOn = activity.getReverb() != null
					&& activity.getReverb().getEnabled();

			if (!isVirtualizerOn) {
				virtLabel.setText(R.string.virtualizer_disabled);
				virtLabelInfo.setText(R.string.enable_effect);
				virtBar.setEnabled(false);
			} else {
				virtLabel.setText(R.string.virtualizer);
				virtLabelInfo.setText(R.string.available_headphones);
				virtBar.setEnabled(true);
			}

			if (!isBassBoostOn) {
				bassBoostLabel.setText(R.string.bass_booster_disabled);
				bassBoostLabelInfo.setText(R.string.enable_effect);
				bassBoostBar.setEnabled(false);
			} else {
				bassBoostLabel.setText(R.string.bassBooster);
				bassBoostLabelInfo.setText(R.string.available_headphones);
				bassBoostBar.setEnabled(true);
			}

			if (!isReverbOn) {
				reverbLabel.setText(R.string.reverb_preset_disabled);
				reverbLabelInfo.setText(R.string.enable_effect);
				reverbSpinner.setEnabled(false);
			} else {
				reverbLabel.setText(R.string.reverb_preset);
				reverbLabelInfo.setText(R.string.available_headphones);
				reverbSpinner.setEnabled(true);
			}
		}
	}
}
