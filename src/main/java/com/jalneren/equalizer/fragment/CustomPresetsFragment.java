/*
 * Shows the user's own equalizer presets in a list and handles what a tap, a long press and the
 * rename, edit and delete context menu do to them. AudioUtils is created in onAttach and then used
 * to load the list and read the currently applied preset. Renaming and deleting change the stored
 * preset first, then the shared list, then the "preset" preference, and only after that call
 * notifyDataSetChanged, so the adapter re-reads the highlight from the updated state. On large
 * screens the panel starts hidden, and switchToStock swaps it for the stock presets fragment.
 */
package com.jalneren.equalizer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalneren.equalizer.AApplication;
import com.jalneren.equalizer.utils.AudioUtils;
import com.jalneren.equalizer.activities.MainActivity;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.adapter.CustomPresetAdapter;
import com.jalneren.equalizer.data.EqualizerPreset;

public class CustomPresetsFragment extends PresetsFragmentBase {
	private static final int ID_RENAME = 0;
	private static final int ID_EDIT = 1;
	private static final int ID_DELETE = 2;

	private AudioUtils mAudioUtils;

	@Override
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
		mAudioUtils = new AudioUtils(activity.getBaseContext());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// On large screens the panel starts hidden, so the stock presets fragment is what shows
		// first.
		if (isAtLeastLarge())
			getView().setVisibility(View.GONE);
	}

	@Override
	protected int getLayoutIdentifier() {
		return R.layout.custompreset_fragment_layout;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, ID_RENAME, 0, R.string.rename);
		menu.add(0, ID_EDIT, 0, R.string.edit);
		menu.add(0, ID_DELETE, 0, R.string.delete);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		boolean result = false;

		// Context item selections are offered to every fragment in turn, so this checks that the
		// pressed row belongs to this fragment's list before acting. Any other case, or a build
		// without the full version, goes to the base class.
		if (info.targetView.getParent() == presetsView && isFullVersion()) {
			switch (item.getItemId()) {
			case ID_RENAME:
				showRenameDialog(presets.get(info.position));
				result = true;
				break;
			case ID_EDIT:
				((MainActivity) getActivity()).editPreset(presets
						.get(info.position));

				// On small screens the flipper moves to screen 1 so the editor becomes visible.
				if (!isAtLeastLarge())
					MainActivity.flipper.setCurrentScreen(1, true);
				result = true;
				break;
			case ID_DELETE:
				deletePreset(presets.get(info.position), info.position);
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	private void showRenameDialog(final EqualizerPreset preset) {
		LayoutInflater factory = LayoutInflater.from(getActivity());

		View textEntryView = factory.inflate(R.layout.save_preset, null);

		final TextView description = (TextView) textEntryView
				.findViewById(R.id.ssid_description);
		final EditText entry = (EditText) textEntryView
				.findViewById(R.id.profileName);

		entry.setText(preset.getName());
		entry.setSelection(entry.getText().toString().length());

		description.setText(R.string.enter_your_new_preset_name);

		final Context context = getActivity();
		AlertDialog.Builder builder;
		// The Holo panel theme exists only from API 11, so older devices get the default dialog
		// style.
		if (Build.VERSION.SDK_INT > 10)
			builder = new AlertDialog.Builder(getActivity(),
					android.R.style.Theme_Holo_Panel);
		else
			builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.rename_preset)
				.setView(textEntryView)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();

								String presetName = entry.getText().toString();

								// A new name is accepted only if it is non-empty and the name
								// lookup finds no preset with it. Otherwise the toast says which
								// of the two checks failed.
								if (EqualizerPreset.getEqualizerPresetByName(
										context, presetName) == null
										&& !TextUtils.isEmpty(presetName)) {

									// The current preset is read before the rename, so the
									// notification is refreshed only when the renamed preset is
									// the one in use.
									EqualizerPreset currentPreset = mAudioUtils
											.getCurrentPreset();

									EqualizerPreset selectedPreset = preset;
									selectedPreset.UpdateName(presetName, selectedPreset.getGenre());

									presetAdapter.notifyDataSetChanged();

									Toast.makeText(
											getActivity(),
											R.string.preset_renamed,
											Toast.LENGTH_SHORT).show();

									if (currentPreset != null
											&& currentPreset.getId() == selectedPreset
													.getId())
										mAudioUtils.updateNotification();
								} else {
									if (TextUtils.isEmpty(presetName))
										Toast.makeText(
												getActivity(),
												R.string.please_specify_a_name,
												Toast.LENGTH_SHORT).show();
									else
										Toast.makeText(
												getActivity(),
												R.string.name_already_exists_try_again,
												Toast.LENGTH_SHORT).show();
								}

							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).show();
	}

	private void deletePreset(EqualizerPreset preset, int position) {
		// The current preset is read before deletion so it can be compared with the deleted one.
		// If they match, "preset" is set to -1, which leaves the adapter with no highlighted row;
		// otherwise a custom current preset has its id written back to "preset".
		EqualizerPreset currentPreset = mAudioUtils.getCurrentPreset();

		EqualizerPreset selectedPreset = presets.get(position);

		preset.Delete();
		presets.remove(position);

		if (currentPreset != null
				&& currentPreset.getId() == selectedPreset.getId()) {
			// delete current preset
			MainActivity.editor.putInt("preset", -1);
			MainActivity.editor.commit();

			mAudioUtils.updateNotification();
		} else if (currentPreset != null && currentPreset.isCustom()) {
			MainActivity.editor.putInt("preset", currentPreset.getId());
			MainActivity.editor.commit();
		}

		// This runs after the preference is written, because notifyDataSetChanged re-reads
		// "preset" to choose the highlighted row.
		presetAdapter.notifyDataSetChanged();

		Toast.makeText(getActivity(), R.string.preset_deleted,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void initPresetLayout() {
		presets = mAudioUtils.getEqualizerCustomPresets();

		// When no list comes back, no adapter or context menu is set, and the list stays empty.
		if (presets != null) {
			presetAdapter = new CustomPresetAdapter(getActivity(),
					R.layout.preset_layout, R.id.presetView, presets);

			presetsView.setAdapter(presetAdapter);
			registerForContextMenu(presetsView);
		}

	}

	@Override
	protected void setOnClickListeners() {
		presetsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Apply custom preset
				if (id < 0) {
					switchPanel();
				} else {
					if (isFullVersion())
						((MainActivity) getActivity()).applyPreset((int) id);
					else
						AApplication.showBuyDialog(getActivity(), false,
								R.string.saving_presets_upgrade_message);
				}
			}

		});

		presetsView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, which stops the context menu from
				// opening. The menu therefore appears only for rows with an id of 0 or more, and
				// only while not in edit mode and while the equalizer is enabled.
				if (id >= 0) {
					return ((MainActivity) getActivity()).isInEditMode() ? true
							: !((MainActivity) getActivity()).isEqEnabled();
				} else {
					return true;
				}
			}
		});
	}

	public boolean isPanelVisible() {
		return getView().getVisibility() == View.VISIBLE;
	}

	private void switchPanel() {
		switchToStock();
	}

	public void switchToStock() {

		// This assumes the stock presets fragment is present under frag_presets; it is shown with
		// a fade-in while this panel is hidden.
		final Fragment stock = getFragmentManager().findFragmentById(
				R.id.frag_presets);
		getView().setVisibility(View.GONE);
		stock.getView().setVisibility(View.VISIBLE);
		stock.getView().setAnimation(
				AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_in));

		// Besides swapping the panels, this resets the stored "preset_index" to 0.
		MainActivity.editor.putInt("preset_index", 0);
		MainActivity.editor.commit();
	}
}
