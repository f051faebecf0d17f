/*
 * Builds the flipper pages and their four fragments, then starts and binds UpdateService, which
 * owns the audio effects. Until the binding arrives, service is null, so the effect getters return
 * null and applyPreset does nothing; on connection the fragments are set up with whatever effects
 * exist. Pausing saves the effects and sends the service its exit job, and destroying unbinds and
 * drops the push receiver. Backup and restore copy the preset database to and from one fixed file
 * on external storage.
 */
package com.jalneren.equalizer.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalneren.cloud.messenger.client.MessengerUtils;
import com.jalneren.equalizer.AApplication;
import com.jalneren.equalizer.Flipper;
import com.jalneren.equalizer.HintsActivity;
import com.jalneren.equalizer.PromoActivity;
import com.jalneren.equalizer.R;
import com.jalneren.equalizer.data.EqualizerPreset;
import com.jalneren.equalizer.data.ExportImport;
import com.jalneren.equalizer.fragment.CustomPresetsFragment;
import com.jalneren.equalizer.fragment.EffectsFragment;
import com.jalneren.equalizer.fragment.EqualizerFragment;
import com.jalneren.equalizer.fragment.PresetsFragment;
import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.AudioUtils;

import java.io.File;

/**
 * The main screen: presets (screen 0), equalizer (screen 1) and effects (screen 2) in a flipper.
 * The effects belong to UpdateService; this activity binds to it and hands them to the fragments.
 * It registers the device for push messages and shows a queued one, opens the hints and promo
 * screens while they are on, and its menu reaches the app's other parts.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Static, so they hold the most recently created activity's preferences and flipper; each
	 * onCreate resets them.
	 */
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor editor;
	public static Flipper flipper;

	private PresetsFragment presetsFragment;
	private CustomPresetsFragment customPresetsFragment;
	private EqualizerFragment equalizerFragment;
	private EffectsFragment effectsFragment;
	private AudioUtils mAudioUtils;
	/**
	 * Null until the binding arrives and again after a disconnect; every getter below checks it.
	 */
	private UpdateService service;

	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((UpdateService.LocalBinder) binder).getService();
			// The equalizer layout is built only when the service has an equalizer; each effect
			// panel is told whether its effect exists.
			if (service.getEqualizer() != null) {
				equalizerFragment.initEqualizerLayout(service.getEqualizer(), presetsFragment, customPresetsFragment);
			}
			effectsFragment.initBassBoost(getBassBoost() != null);
			effectsFragment.initVirtualizer(getVirtualizer() != null);
			effectsFragment.initReverb(getReverb() != null);
			// Runs last, so every fragment already holds its effect before it is enabled or
			// disabled.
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
		// Opens on the equalizer page without animation.
		flipper.setCurrentScreen(1, false);

		// Fragments are added only on first creation; on re-creation the manager restores them.
		// Executing the transaction at once lets the lookups below find them.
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
		// Starting as well as binding keeps the service running after this activity unbinds.
		startService(intent);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);

		// The registration carries whether the full version is unlocked.
		MessengerUtils.registerDevice(this, ((AApplication) getApplication()).isFullVersion());
		MessengerUtils.checkForQueuedMessages(this);

		// Hints and promo show by default until their preferences turn them off.
		if (prefs.getBoolean(HintsActivity.SHOW_HINTS, true)) {
			startActivity(new Intent(this, HintsActivity.class));
		}
		if (prefs.getBoolean("showPromo", true)) {
			startActivity(new Intent(this, PromoActivity.class));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.menu_download_skins:
			startActivity(new Intent(this, DownloadListActivity.class));
			return true;
		case R.id.menu_power:
			// The power item sends the service the same job as the widget's master button.
			startService(new Intent(this, UpdateService.class).putExtra(UpdateService.EXTRA_JOB,
					UpdateService.JOB_WIDGET_MASTER_BUTTON));
			return true;
		case R.id.menu_backup:
			backupPresets();
			return true;
		case R.id.menu_restore:
			restorePresets();
			return true;
		case R.id.menu_delete_presets:
			new AlertDialog.Builder(this).setMessage(R.string.do_you_wish_to_delete_all_custom_presets)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Custom presets are deleted only after confirmation, and the list is
							// then rebuilt.
							EqualizerPreset.DeleteAllCustomPresets(MainActivity.this);
							reloadCustomPresets();
						}
					}).setNegativeButton(R.string.cancel, null).show();
			return true;
		case R.id.menu_upgrade:
			AApplication.showBuyDialog(this, false, R.string.upgrade_message);
			return true;
		case R.id.menu_music_player:
			try {
				startActivity(new Intent("android.intent.action.MUSIC_PLAYER"));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.music_player_not_found, Toast.LENGTH_SHORT).show();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** The presets backup: a copy of the preset database on the external storage. */
	private File getBackupFile() {
		// The path is the external storage root, then a folder named after the app, then
		// presets.db; backup and restore both use it.
		return new File(new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name)), "presets.db");
	}

	private void backupPresets() {
		// Backup needs mounted external storage; the export returns the written file or null.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, R.string.sdcard_not_available, Toast.LENGTH_LONG).show();
			return;
		}
		File backup = ExportImport.ExportDatabase(this, getBackupFile());
		if (backup != null) {
			Toast.makeText(this, getString(R.string.backup_success) + " " + backup, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.backup_error, Toast.LENGTH_LONG).show();
		}
	}

	private void restorePresets() {
		// Restore asks only when a backup file exists, and replaces the current profiles after
		// confirmation.
		if (!getBackupFile().exists()) {
			Toast.makeText(this, R.string.no_backups_available, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.restore_profiles).setMessage(R.string.profile_override_message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						boolean restored = ExportImport.ImportDatabase(MainActivity.this, getBackupFile());
						Toast.makeText(MainActivity.this, restored ? R.string.import_success : R.string.import_error,
								Toast.LENGTH_LONG).show();
						// The list is reloaded whether or not the import succeeded.
						reloadCustomPresets();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void reloadCustomPresets() {
		customPresetsFragment.initPresetLayout();
		customPresetsFragment.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Skipped when not bound, since saving needs the service.
		if (service != null) {
			service.saveFx();
			startService(new Intent(this, UpdateService.class).putExtra(UpdateService.EXTRA_JOB,
					UpdateService.JOB_EQUALIZER_EXIT));
		}
	}

	@Override
	protected void onDestroy() {
		MessengerUtils.unregisterGCMReceiver(this);
		// Unbinding leaves the started service running.
		unbindService(connection);
		super.onDestroy();
	}

	private void enableOrDisableUI() {
		// The preset lists and the equalizer page follow the equalizer's on state; the effects
		// page decides for itself.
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

	/**
	 * False when not bound or when the service has no equalizer.
	 */
	public boolean isEqEnabled() {
		Equalizer eq = service != null ? service.getEqualizer() : null;
		return eq != null && eq.getEnabled();
	}

	public boolean isInEditMode() {
		return equalizerFragment.isInEditMode();
	}

	public void applyPreset(int presetId) {
		// Without a bound service and an equalizer, the preset is not applied.
		if (service == null || service.getEqualizer() == null) {
			return;
		}
		// Loads the preset by id and applies it to the live equalizer, then refreshes the
		// equalizer page and both preset lists.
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
		// The equalizer fragment sees keys first; unhandled ones go to the default handling.
		return equalizerFragment.pauseOrPlayKeyHit(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
