/*
 * Provides the base for preset-grid fragments. onCreateView inflates the subclass layout, finds
 * the grid and label, and calls the subclass initPresetLayout. onActivityCreated then calls
 * setOnClickListeners, so listeners are attached only after those views exist. A long-pressed
 * preset gets a context menu with a create-shortcut entry, which is available only in the full
 * version.
 */
package com.jalneren.equalizer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.jalneren.equalizer.AApplication;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.adapter.PresetAdapterBase;
import com.jalneren.equalizer.data.EqualizerPreset;

import java.util.List;

public abstract class PresetsFragmentBase extends Fragment {

	protected View mPresetLayout;
	protected GridView presetsView;
	private TextView presetsLabel;
	protected List<EqualizerPreset> presets;
	public PresetAdapterBase presetAdapter;
	public static final int CONTEXT_RENAME = 0;
	public static final int CONTEXT_EDIT = 1;
	public static final int CONTEXT_DELETE = 2;
	public static final int CONTEXT_SHORTCUT = 3;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated runs after onCreateView, so presetsView and the subclass views are
		// already set here.
		setOnClickListeners();

	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position indexes the same presets list that the adapter shows, so the header names
		// the pressed item.
		menu.setHeaderTitle(presets.get(info.position).getName());
		menu.setHeaderIcon(android.R.drawable.ic_dialog_info);
		menu.add(0, CONTEXT_SHORTCUT, 0, R.string.create_shortcut);
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	protected boolean isFullVersion() {
		return ((AApplication) getActivity().getApplication()).isFullVersion();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
	
		boolean result = false;

		// Context-item selections reach every fragment, so only an item whose view sits in this
		// fragment's own grid is handled here, and anything else goes to super.
		if (info.targetView.getParent() == presetsView) {

			if (isFullVersion()) {
				switch (item.getItemId()) {

				case CONTEXT_SHORTCUT:
					// The shortcut intent for the chosen preset is sent as an INSTALL_SHORTCUT
					// broadcast for the launcher to handle.
					Intent shortcutIntent = AApplication.createShortcutIntent(
							getActivity(), presets.get(info.position));
					shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					getActivity().sendBroadcast(shortcutIntent);
					result = true;
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
				}
			} else {
				// show the shortcut needs the whole version..
				AApplication.showBuyDialog(getActivity(), false,
						R.string.shortcut_presets_upgrade_message);
				// In the non-full version, any item from this grid is consumed after the buy
				// dialog is shown.
				result = true;
			}

		} else {
			result = super.onContextItemSelected(item);
		}

	
		return result;
	}

	public List<EqualizerPreset> getPresets() {
		return presets;
	}

	protected boolean isAtLeastLarge() {
		return (AApplication.isAtLeastLarge(getActivity()));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mPresetLayout = inflater.inflate(getLayoutIdentifier(), null);
		presetsView = (GridView) mPresetLayout.findViewById(R.id.presetsGrid);
		presetsLabel = (TextView) mPresetLayout
				.findViewById(R.id.presetsLabel);

		initPresetLayout();

		return mPresetLayout;

	}


	@Override
	public void onStop() {
		super.onStop();

	}

	protected abstract int getLayoutIdentifier();

	public abstract void initPresetLayout();

	public void enableOrDisableUI(boolean isEqualizerOn) {
		if (!isEqualizerOn) {
			presetsLabel.setText(R.string.presets_disabled);
		} else {
			presetsLabel.setText(R.string.presets);

		}
	}

	protected abstract void setOnClickListeners();

	/**
	 * Does nothing until initPresetLayout has created an adapter.
	 */
	public void notifyDataSetChanged() {
		if (presetAdapter != null) {
			presetAdapter.notifyDataSetChanged();
		}

	}
}
