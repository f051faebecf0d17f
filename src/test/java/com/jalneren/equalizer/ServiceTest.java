/*
 * Exercises the equalizer's UpdateService under Robolectric: restoring stored effect levels,
 * following player audio sessions, genres and headset plugs, and driving its notification, widgets
 * and shortcuts. It also checks that the service releases its effects. Most tests register the
 * fake audio effects and create the service through Host, then change state by sending broadcasts
 * or starting the service with a job extra. Each change is followed by idling the main looper and
 * calling Host.deliverStarts so queued starts reach onStartCommand. Results are read from the
 * service's effect getters, the default shared preferences, the notification manager shadow and
 * toasts.
 */
package com.jalneren.equalizer;

import static com.jalneren.equalizer.Screen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalneren.equalizer.activities.MainActivity;
import com.jalneren.equalizer.activities.ShortcutMasterOffActivity;
import com.jalneren.equalizer.activities.ShortcutMasterOnActivity;
import com.jalneren.equalizer.activities.ShortcutProfileActivity;
import com.jalneren.equalizer.appwidget.Widget;
import com.jalneren.equalizer.appwidget.WidgetSmall;
import com.jalneren.equalizer.data.EqualizerPreset;
import com.jalneren.equalizer.services.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	private final Context app = Host.app();
	/**
	 * Default preferences hold the stored effect state and preset ID (keys such as band0, bass and
	 * preset) that tests seed before acting or read afterwards.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Registering all effects before creating the service lets tests read an equalizer, bass
	 * boost, virtualizer and reverb from it.
	 */
	private UpdateService service() {
		Host.registerEffects(Host.ALL_EFFECTS);
		return Host.createService();
	}

	/**
	 * Returns what deliverStarts returns for this start, which the kill test compares with
	 * START_NOT_STICKY as the onStartCommand result.
	 */
	private static int job(int job) {
		Host.app().startService(new Intent(Host.app(), UpdateService.class).putExtra(UpdateService.EXTRA_JOB, job));
		return Host.deliverStarts();
	}

	/**
	 * The service's notification is looked up under the equalizer_shortcut_enabled ID; null means
	 * none is shown, as after leaving the foreground.
	 */
	private CharSequence notificationText() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getNotification(R.string.equalizer_shortcut_enabled);
		return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void aRestartedServiceSetsTheStoredStateOnItsNewEffects() {
		// Levels are seeded before the service exists, so the values checked below come from the
		// stored state it reads on start.
		prefs.edit().putInt("band0", -700).putInt("band4", 900).putInt("bass", 500).putInt("virtualizer", 300)
				.putInt("reverb", 2).putBoolean(UpdateService.PREFS_BASSBOOST_ON, true).commit();
		UpdateService service = service();
		// A null intent is what a restarted sticky service receives; the service must still answer
		// START_STICKY and apply the stored levels.
		assertEquals(Integer.valueOf(UpdateService.START_STICKY), Integer.valueOf(service.onStartCommand(null, 0, 1)));
		assertEquals(-700, service.getEqualizer().getBandLevel((short) 0));
		assertEquals(900, service.getEqualizer().getBandLevel((short) 4));
		assertEquals(500, service.getBassBoost().getRoundedStrength());
		assertTrue(service.getBassBoost().getEnabled());
		assertEquals(300, service.getVirtualizer().getRoundedStrength());
		assertEquals(2, service.getPresetReverb().getPreset());
	}

	@Test
	public void playerSessionsMoveTheEffectsAndAutoOnOffStopsTheServiceWhenTheyClose() {
		UpdateService service = service();
		app.sendBroadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 77));
		idle();
		// The effects are captured after idling but before the start is delivered, so they are
		// still the global ones that session 77 should replace.
		Equalizer globalEq = service.getEqualizer();
		BassBoost globalBass = service.getBassBoost();
		Host.deliverStarts();
		assertEquals(77, service.getAudioSessionID());
		assertNotSame(globalEq, service.getEqualizer());
		assertNotSame(globalBass, service.getBassBoost());
		Equalizer playerEq = service.getEqualizer();

		app.sendBroadcast(new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 77));
		idle();
		Host.deliverStarts();
		// Closing the session goes back to session 0, the global output mix, with new effects;
		// without auto on/off the service keeps running and keeps its notification.
		assertEquals(0, service.getAudioSessionID());
		assertNotSame(playerEq, service.getEqualizer());
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertNotNull(notificationText());

		// With auto on/off set, opening and then closing session 78 before delivery makes the
		// close stop the service and leave the foreground.
		prefs.edit().putBoolean(UpdateService.PREFS_AUTO_ON_OFF, true).commit();
		app.sendBroadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 78));
		app.sendBroadcast(new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 78));
		idle();
		Host.deliverStarts();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aSessionGenreAppliesTheMatchingStockPreset() {
		UpdateService service = service();
		prefs.edit().putBoolean(UpdateService.PREFS_AUTO_DETECT, true).commit();
		app.sendBroadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
				.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 5).putExtra("genre", "Jazz"));
		idle();
		Host.deliverStarts();
		// Preset ID 8 is checked to be Jazz so the genre extra is shown to select it; its band 4
		// gain proves the preset reached the equalizer.
		EqualizerPreset jazz = EqualizerPreset.getEqualizerPresetById(app, 8);
		assertEquals("Jazz", jazz.getName());
		assertEquals(jazz.getId(), prefs.getInt("preset", -1));
		assertEquals(jazz.getBands().get(4).getGain(), service.getEqualizer().getBandLevel((short) 4));

		// an ID3 genre number: 32 is Classical
		app.sendBroadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
				.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 6).putExtra("genreid", 32));
		idle();
		Host.deliverStarts();
		assertEquals(2, prefs.getInt("preset", -1));
	}

	@Test
	public void aPlayersTrackGenreAppliesItsPresetOnlyWithAutoDetect() {
		DeviceMedia.install();
		UpdateService service = service();
		// Without auto-detect this track-change broadcast starts nothing and stores no preset.
		Intent changed = new Intent("com.android.music.metachanged").putExtra("id", DeviceMedia.TRACK_ID).putExtra("playing", true);
		app.sendBroadcast(changed);
		idle();
		assertNull(shadowOf(Host.app()).getNextStartedService());
		assertEquals(-1, prefs.getInt("preset", -1));

		prefs.edit().putBoolean(UpdateService.PREFS_AUTO_DETECT, true).commit();
		// a player's own extra named job does not replace the service's job
		app.sendBroadcast(new Intent(changed).putExtra("job", UpdateService.JOB_EQUALIZER_KILL));
		idle();
		Host.deliverStarts();
		// The expected preset is ID 10, Rock; the toast joins the applying message with its name.
		EqualizerPreset rock = EqualizerPreset.getEqualizerPresetById(app, 10);
		assertEquals(rock.getId(), prefs.getInt("preset", -1));
		assertEquals(rock.getBands().get(0).getGain(), service.getEqualizer().getBandLevel((short) 0));
		assertEquals(app.getString(R.string.applying_equalizer_preset) + " Rock", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void headphonesReapplyTheStoredEffectStates() {
		UpdateService service = service();
		prefs.edit().putBoolean(UpdateService.PREFS_BASSBOOST_ON, true).putBoolean(UpdateService.PREFS_PRESET_REVERB_ON, true).commit();
		// State 1 is a plugged headset and 0 unplugged; each plug re-reads the stored on flags, so
		// bass boost goes off once its flag is cleared, and the virtualizer, never flagged, stays
		// off.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		Host.deliverStarts();
		assertTrue(service.getBassBoost().getEnabled());
		assertTrue(service.getPresetReverb().getEnabled());
		assertFalse(service.getVirtualizer().getEnabled());

		prefs.edit().putBoolean(UpdateService.PREFS_BASSBOOST_ON, false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idle();
		Host.deliverStarts();
		assertFalse(service.getBassBoost().getEnabled());
	}

	@Test
	public void theNotificationNamesThePresetFollowsTheSettingAndIsRefreshedFromTheMainScreen() throws Exception {
		// A fresh main screen has no preset, so the notification says so; clicking grid item 0
		// then picks Normal, and the notification follows once the start is delivered.
		MainActivity activity = Host.<MainActivity>start().get();
		assertEquals(app.getString(R.string.no_preset_selected), notificationText().toString());

		GridView grid = (GridView) activity.findViewById(R.id.frag_presets).findViewById(R.id.presetsGrid);
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		Host.deliverStarts();
		assertEquals(app.getString(R.string.current_preset) + " Normal", notificationText().toString());

		// The foreground-changed job with EXTRA_FOREGROUND false takes the service out of the
		// foreground and removes its notification.
		app.startService(new Intent(app, UpdateService.class).putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_FOREGROUND_SERVICE_CHANGED)
				.putExtra(UpdateService.EXTRA_FOREGROUND, false));
		Host.deliverStarts();
		assertTrue(shadowOf(Host.service).isForegroundStopped());
		assertNull(notificationText());
	}

	private static ImageView image(View widget, int id) {
		return (ImageView) widget.findViewById(id);
	}

	@Test
	public void widgetsShowOneBarPerBandAndTheBigOnesPowerButtonTogglesTheEqualizer() {
		UpdateService service = service();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Both widget sizes are expected to show five band bars, each an image with a bitmap, on a
		// drawn background.
		int big = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
		int small = shadowOf(manager).createWidget(WidgetSmall.class, R.layout.widget_small);
		Host.deliverStarts();
		for (int id : new int[] {big, small}) {
			View widget = shadowOf(manager).getViewFor(id);
			ViewGroup bands = (ViewGroup) widget.findViewById(R.id.bands);
			assertEquals(5, bands.getChildCount());
			assertNotNull(((BitmapDrawable) image(bands.getChildAt(0), R.id.widget_item_image).getDrawable()).getBitmap());
			assertNotNull(((BitmapDrawable) image(widget, R.id.background).getDrawable()).getBitmap());
		}
		View widget = shadowOf(manager).getViewFor(big);
		// Clicking the background opens the main screen, and only the big layout has a power
		// button.
		widget.findViewById(R.id.background).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(manager).getViewFor(small).findViewById(R.id.control_power));

		// The equalizer starts enabled, so the first press turns it off and the second on; the
		// icon follows, ic_lock_power_off when on and ic_lock_power_off_off when off.
		for (boolean on : new boolean[] {false, true}) {
			shadowOf(manager).getViewFor(big).findViewById(R.id.control_power).performClick();
			Host.deliverStarts();
			assertEquals(on, service.getEqualizer().getEnabled());
			int power = shadowOf(image(shadowOf(manager).getViewFor(big), R.id.control_power).getDrawable()).getCreatedFromResId();
			assertEquals(on ? R.drawable.ic_lock_power_off : R.drawable.ic_lock_power_off_off, power);
		}
	}

	@Test
	public void masterShortcutsTurnTheEqualizerOffAndOn() {
		UpdateService service = service();
		@SuppressWarnings("unchecked")
		Class<? extends Activity>[] shortcuts = new Class[] {ShortcutMasterOffActivity.class, ShortcutMasterOnActivity.class};
		// Each creator returns a shortcut named by the equalizer_off or equalizer_on string;
		// launching its intent sets the equalizer, so index 0 ends disabled and index 1 enabled.
		for (int i = 0; i < shortcuts.length; i++) {
			Activity creator = Robolectric.buildActivity(shortcuts[i], new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
			Intent result = shadowOf(creator).getResultIntent();
			assertEquals(app.getString(i == 0 ? R.string.equalizer_off : R.string.equalizer_on),
					result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			Robolectric.buildActivity(shortcuts[i], shortcut).setup();
			Host.deliverStarts();
			assertEquals(i == 1, service.getEqualizer().getEnabled());
		}
	}

	@Test
	public void presetShortcutsNeedTheFullVersionAndApplyThroughTheService() {
		// Without the unlocker the preset shortcut creator shows the upgrade dialog, and
		// dismissing it finishes the activity.
		Activity limited = Robolectric.buildActivity(CreateProfileListShortcut.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		assertEquals(app.getString(R.string.shortcut_presets_upgrade_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		idle();
		assertTrue(limited.isFinishing());

		Host.installUnlocker();
		UpdateService service = service();
		Activity creator = Robolectric.buildActivity(CreateProfileListShortcut.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		GridView grid = (GridView) creator.findViewById(R.id.presetsGrid);
		// Grid position 9 holds Rock, whose preset ID is 10; the shortcut's intent carries that
		// preset for ShortcutProfileActivity to apply through the service.
		grid.performItemClick(null, 9, grid.getAdapter().getItemId(9));
		Intent result = shadowOf(creator).getResultIntent();
		assertEquals("Rock", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		Robolectric.buildActivity(ShortcutProfileActivity.class, shortcut).setup();
		Host.deliverStarts();
		assertEquals(10, prefs.getInt("preset", -1));
		assertEquals(EqualizerPreset.getEqualizerPresetById(app, 10).getBands().get(2).getGain(),
				service.getEqualizer().getBandLevel((short) 2));

		// A preset ID with no preset yields the preset_not_found toast instead.
		Robolectric.buildActivity(ShortcutProfileActivity.class, new Intent().putExtra("presetId", 99)).setup();
		assertEquals(app.getString(R.string.preset_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theOtherCommandsRecreateSaveStopAndHoldTheWakeLock() {
		UpdateService service = service();
		prefs.edit().putInt("bass", 400).commit();
		BassBoost failed = service.getBassBoost();
		// the bass boost failed and the service dropped it
		ReflectionHelpers.setField(service, "bb", null);
		// With the bass boost field null, the reinit job builds a new one and sets the stored
		// strength 400 on it.
		job(UpdateService.JOB_EQUALIZER_REINIT);
		assertNotSame(failed, service.getBassBoost());
		assertEquals(400, service.getBassBoost().getRoundedStrength());

		job(UpdateService.JOB_ENABLE_WAKELOCK);
		// Both wake-lock jobs act on one lock, taken as the latest the power manager created.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		job(UpdateService.JOB_DISABLE_WAKELOCK);
		assertFalse(lock.isHeld());

		// A level set straight on the equalizer must be saved at kill: exit leaves the service
		// running, while kill stops it, returns START_NOT_STICKY and stores 600 under band1.
		service.getEqualizer().setBandLevel((short) 1, (short) 600);
		job(UpdateService.JOB_EQUALIZER_EXIT);
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertEquals(Integer.valueOf(UpdateService.START_NOT_STICKY), Integer.valueOf(job(UpdateService.JOB_EQUALIZER_KILL)));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(600, prefs.getInt("band1", 0));
	}

	@Test
	public void aDestroyedServiceReleasesItsEffects() {
		UpdateService service = service();
		// A second UpdateService class, from this package rather than services, is created
		// directly so both classes' effects are checked.
		com.jalneren.equalizer.UpdateService older = Robolectric.buildService(com.jalneren.equalizer.UpdateService.class).create().get();
		AudioEffect[] effects = {service.getEqualizer(), service.getBassBoost(), service.getVirtualizer(), service.getPresetReverb(),
				older.getEqualizer(), older.getBassBoost(), older.getVirtualizer(), older.getPresetReverb()};
		service.onDestroy();
		older.onDestroy();
		// A released effect throws IllegalStateException on use, so each effect passes only if
		// getEnabled throws.
		for (AudioEffect effect : effects) {
			try {
				effect.getEnabled();
				fail(effect + " is not released");
			} catch (IllegalStateException released) {
			}
		}
	}
}
