/*
 * Shows the built-in equalizer presets in the grid that the base class supplies, with an
 * auto-detect checkbox stored in MainActivity's shared preferences. AudioUtils is created in
 * onAttach and loads the presets in initPresetLayout, which the base onCreateView calls. Tapping a
 * preset applies it through MainActivity, and the entry with a negative id hides this panel and
 * shows the custom-presets fragment. The first time the user checks auto-detect by hand, a help
 * dialog appears, and confirming it turns the dialog off for later.
 */
package com.jalneren.equalizer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalneren.equalizer.AApplication;
import com.jalneren.equalizer.utils.AudioUtils;
import com.jalneren.equalizer.activities.MainActivity;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.adapter.PresetAdapter;

public class PresetsFragment extends PresetsFragmentBase {

	private AudioUtils mAudioUtils;
	private CheckBox mAutoDetect;

	private final String SHOW_AUTO_DETECT_DIALOG = "showHelper";

	public PresetsFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This is created here because onAttach runs before onCreateView, and the base
		// onCreateView calls initPresetLayout, which needs it.
		mAudioUtils = new AudioUtils(activity.getBaseContext());
	}

	@Override
	protected int getLayoutIdentifier() {
		return R.layout.preset_fragment_layout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		mAutoDetect = (CheckBox) mPresetLayout
				.findViewById(R.id.autoDetectCheckBox);
		// The wave animation plays only on a fresh creation, not after a restore, and never on
		// large screens.
		if (savedInstanceState == null && !isAtLeastLarge()) {
			presetsView
					.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
							getActivity(), R.anim.layout_wave_scale));
		}

		return view;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("anim", false);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void enableOrDisableUI(boolean isEqualizerOn) {
		boolean isAutoDetectOn = MainActivity.prefs.getBoolean("autoDetect",
				false);

		super.enableOrDisableUI(isEqualizerOn);
		// If the stored value differs, setChecked fires the change listener, which writes the same
		// value back; the isPressed check there keeps this from opening the dialog.
		mAutoDetect.setChecked(isAutoDetectOn);

		if (!isEqualizerOn) {
			mAutoDetect.setEnabled(false);
		} else {
			mAutoDetect.setEnabled(true);
		}

	}

	public void initPresetLayout() {
		presets = mAudioUtils.getEqualizerPresets();
		// When the list is null or empty, no adapter or context menu is set, and
		// notifyDataSetChanged in the base does nothing.
		if (presets != null && !presets.isEmpty()) {
			presetAdapter = new PresetAdapter(getActivity(),
					R.layout.preset_layout, R.id.presetView, presets);
			presetsView.setAdapter(presetAdapter);
			registerForContextMenu(presetsView);
		}

	}

	protected void setOnClickListeners() {

		mAutoDetect
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The value is committed on every change, including changes made by
						// enableOrDisableUI.
						MainActivity.editor.putBoolean("autoDetect", isChecked);
						MainActivity.editor.commit();

						// Show the dialog only when checked button is clicked
						// Do this only once
						if (isChecked
								&& buttonView.isPressed()
								&& MainActivity.prefs.getBoolean(
										SHOW_AUTO_DETECT_DIALOG, true) == true) {
							showAutoDetectDialog();
						}
					}
				});

		presetsView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// A negative id marks the entry that opens the custom panel; for example
						// id -1 calls switchToCustom, and id 3 calls applyPreset(3).
						if (id < 0) {
							switchToCustom();
						} else {

							((MainActivity) getActivity())
									.applyPreset((int) id);
						}

					}

				});

		presetsView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Returning true consumes the long press, so the context menu opens only
						// for a non-negative id while the equalizer is enabled and the app is the
						// full version.
						return (id < 0
								|| !((MainActivity) getActivity())
										.isEqEnabled() || !((AApplication) getActivity()
								.getApplication()).isFullVersion());
					}
				});
	}

	private void showAutoDetectDialog() {

		View dialog = getActivity().getLayoutInflater().inflate(
				R.layout.dialog, null);

		AlertDialog.Builder alertDialog;

		// API levels above 10 get the Holo panel theme, and older ones use the default builder.
		if (Build.VERSION.SDK_INT > 10) {
			alertDialog = new AlertDialog.Builder(getActivity(),
					android.R.style.Theme_Holo_Panel);
		} else {
			alertDialog = new AlertDialog.Builder(getActivity());
		}

		alertDialog.setTitle(R.string.how_does_it_work)
				.setIcon(android.R.drawable.ic_dialog_info).setView(dialog)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// The dialog cannot be cancelled, so OK is the only way out, and it is
						// what clears the flag so the dialog never shows again.
						MainActivity.editor.putBoolean(SHOW_AUTO_DETECT_DIALOG,
								false);
						MainActivity.editor.commit();
					}
				}).show();

	}

	public boolean isPanelVisible() {
		return getView().getVisibility() == View.VISIBLE ? true : false;
	}

	public void switchToCustom() {
		// The custom fragment is found by its layout id, and this method assumes it and both views
		// exist.
		Fragment custom = getFragmentManager().findFragmentById(
				R.id.frag_custompresets);
		getView().setVisibility(View.GONE);
		custom.getView().setVisibility(View.VISIBLE);
		custom.getView().setAnimation(
				AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		// Stores 1 under preset_index along with the switch to the custom panel.
		MainActivity.editor.putInt("preset_index", 1);
		MainActivity.editor.commit();
	}

}
