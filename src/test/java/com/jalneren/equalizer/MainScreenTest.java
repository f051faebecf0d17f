/*
 * Robolectric tests of the main screen: the equalizer sliders, preset grids, custom presets,
 * effects, sample-track player and screen swiping. Each test starts through Host.start with all
 * four effects unless it says otherwise. The helpers find views by id, switch the flipper to a
 * screen, find a stock preset by name, answer the latest dialog and fake a context-menu choice.
 * Most helpers end with idle, so queued main-thread work has run before the next assertion. Slider
 * progress is checked against the band level offset by DeviceEffects.MIN_LEVEL, so progress 0 is
 * -1500 millibels and 3000 is +1500.
 */
package com.jalneren.equalizer;

import static com.jalneren.equalizer.Screen.click;
import static com.jalneren.equalizer.Screen.drag;
import static com.jalneren.equalizer.Screen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalneren.equalizer.activities.MainActivity;
import com.jalneren.equalizer.appwidget.Widget;
import com.jalneren.equalizer.appwidget.WidgetSmall;
import com.jalneren.equalizer.data.EqualizerPreset;
import com.jalneren.equalizer.fragment.PresetsFragmentBase;
import com.jalneren.equalizer.services.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private MainActivity activity;

	private MainActivity start() throws Exception {
		// Host.start registers the effects, creates the service and sets up the manifest's
		// launcher activity, which is expected to be MainActivity.
		activity = Host.<MainActivity>start().get();
		return activity;
	}

	private Equalizer eq() {
		// Reads the equalizer the service made, which is the one the screen's sliders are checked
		// against.
		return Host.service.getEqualizer();
	}

	private View screen(int id) {
		return activity.findViewById(id);
	}

	private VerticalSeekBar band(int band) {
		// Band sliders are found by using the band index as the view id inside the equalizer
		// fragment.
		return (VerticalSeekBar) screen(R.id.frag_equalizer).findViewById(band);
	}

	private GridView grid(int fragment) {
		return (GridView) screen(fragment).findViewById(R.id.presetsGrid);
	}

	private void showScreen(int screen) {
		// Screen indexes as these tests use them: 0 is the presets, 1 the equalizer (shown at
		// start), 2 the effects.
		MainActivity.flipper.setCurrentScreen(screen, false);
		idle();
	}

	/** A stock preset's position in the grid. */
	private int stock(String name) {
		List<EqualizerPreset> presets = EqualizerPreset.getStockEqualizerPresets(activity);
		for (int i = 0; i < presets.size(); i++) {
			if (presets.get(i).getName().equals(name)) {
				return i;
			}
		}
		// A missing stock name fails the test, with the name as the message.
		throw new AssertionError(name);
	}

	private static AlertDialog dialog() {
		// Returns the latest dialog of any kind; callers rely on it being the one just opened.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Picks a context-menu item of a preset grid as a long press would. */
	private void contextItem(int fragment, int position, int itemId) {
		GridView grid = grid(fragment);
		showScreen(0);
		// Builds the menu info that a long press on the cell would attach. getChildAt takes a
		// visible child index, so position must be on screen with the grid at its top.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(grid.getChildAt(position), position,
				grid.getAdapter().getItemId(position));
		// getMenuInfo is overridden so the activity's handler finds the grid position, just as it
		// would after a real long press.
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		idle();
	}

	private EqualizerPreset saveCustom(String name) {
		// Save opens a name dialog, and confirming it stores the current levels; the lookup by
		// name returns null when nothing was stored.
		AudioFx.saveButton.performClick();
		idle();
		((EditText) dialog().findViewById(R.id.profileName)).setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
		return EqualizerPreset.getEqualizerPresetByName(activity, name);
	}

	@Test
	public void startsOnTheEqualizerWithOneSliderPerBandFromTheBoundService() throws Exception {
		start();
		assertEquals(1, MainActivity.flipper.getDisplayedChild());
		for (short b = 0; b < eq().getNumberOfBands(); b++) {
			// Progress may differ from level minus MIN_LEVEL by at most 1.
			assertEquals(eq().getBandLevel(b) - DeviceEffects.MIN_LEVEL, band(b).getProgress(), 1);
			assertTrue(band(b).isShown());
		}
		// No slider exists for an index past the last band.
		assertNull(band(eq().getNumberOfBands()));
		assertNotNull(Screen.text(screen(R.id.frag_equalizer), activity.getString(R.string.musicPaused)));
		assertTrue(AudioFx.saveButton.isShown() && AudioFx.controllerButton.isEnabled());
		assertSame(Host.service.getBassBoost(), activity.getBassBoost());
		assertSame(Host.service.getVirtualizer(), activity.getVirtualizer());
		assertSame(Host.service.getPresetReverb(), activity.getReverb());

		// the equalizer's view is rebuilt, as when it comes back from the back stack
		FragmentManager fragments = activity.getSupportFragmentManager();
		Fragment equalizer = fragments.findFragmentById(R.id.frag_equalizer);
		// Detaching and then attaching destroys and rebuilds the fragment's view, so the sliders
		// must be made again and shown.
		fragments.beginTransaction().detach(equalizer).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(equalizer).commit();
		fragments.executePendingTransactions();
		assertTrue(band(0).isShown());
	}

	@Test
	public void movingABandSliderSetsThatBandAndClearsThePreset() throws Exception {
		start();
		// A stored preset 3 must be cleared to -1 by a manual slider change.
		MainActivity.editor.putInt("preset", 3).commit();
		VerticalSeekBar bar = band(2);
		// Dragging from the middle up to a quarter of the height raises the vertical slider, so
		// the level turns positive.
		drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() / 2f, bar.getHeight() / 4f);
		short level = eq().getBandLevel((short) 2);
		assertTrue(level > 0);
		assertEquals(bar.getProgress() + DeviceEffects.MIN_LEVEL, level);
		// The band's label, view id 102, shows whole decibels with a sign; for example, a level of
		// 750 millibels reads +7.
		assertEquals("+" + level / 100, ((TextView) screen(R.id.frag_equalizer).findViewById(102)).getText().toString());
		assertEquals(-1, MainActivity.prefs.getInt("preset", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void leavingTheMainScreenStoresTheLevelsAndRedrawsTheWidgets() throws Exception {
		// The stored -600 for band 2 is overwritten by the drag below, so the test sees the stored
		// value change.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("band2", -600).commit();
		ActivityController<MainActivity> first = Host.start();
		activity = first.get();
		// A large widget and a small widget are placed so that both layouts get redrawn.
		int[] widgets = {Host.placeWidget(Widget.class, R.layout.widget), Host.placeWidget(WidgetSmall.class, R.layout.widget_small)};
		// Delivers the starts queued by placing the widgets before the level is changed.
		Host.deliverStarts();
		// Dragging to the top edge pushes band 2 to the maximum.
		drag(band(2), band(2).getWidth() / 2f, band(2).getHeight() / 2f, band(2).getWidth() / 2f, 0);
		// Pausing and stopping the activity is the step expected to store the levels and ask for a
		// widget redraw; deliverStarts then hands those starts to the service.
		first.pause().stop();
		Host.deliverStarts();
		assertEquals(DeviceEffects.MAX_LEVEL, MainActivity.prefs.getInt("band2", 0));
		for (int id : widgets) {
			// The widgets' views come from the shadow AppWidgetManager, and band 2's bar image is
			// inspected in each one.
			ViewGroup bands = (ViewGroup) shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(id).findViewById(R.id.bands);
			Bitmap bar = ((BitmapDrawable) ((ImageView) bands.getChildAt(2).findViewById(R.id.widget_item_image)).getDrawable()).getBitmap();
			// the bar is full to its top
			assertEquals(0xFF4FC3F7, bar.getPixel(bar.getWidth() / 2, 0));
		}

		// A new activity must read the stored maximum back into both the equalizer and the slider.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.deliverStarts();
		assertEquals(DeviceEffects.MAX_LEVEL, eq().getBandLevel((short) 2));
		assertEquals(DeviceEffects.MAX_LEVEL - DeviceEffects.MIN_LEVEL, band(2).getProgress());
	}

	@Test
	public void quickActionsSetAllBandsToMaximumMinimumOrReset() throws Exception {
		start();
		String[] items = {activity.getString(R.string.maximum_levels), activity.getString(R.string.minimum_levels),
				activity.getString(R.string.reset_levels)};
		// The popup's three items, in order, set all bands to +1500, then to -1500, then back to
		// 0.
		short[] expected = {DeviceEffects.MAX_LEVEL, DeviceEffects.MIN_LEVEL, 0};
		for (int i = 0; i < items.length; i++) {
			AudioFx.controllerButton.performClick();
			idle();
			// The quick-action list appears in a popup window, which is read from the shadow
			// application.
			View popup = shadowOf(Host.app()).getLatestPopupWindow().getContentView();
			click(popup, items[i]);
			// There are five bands, one per centre frequency in DeviceEffects.
			for (short b = 0; b < 5; b++) {
				assertEquals(expected[i], eq().getBandLevel(b));
				assertEquals(expected[i] - DeviceEffects.MIN_LEVEL, band(b).getProgress());
			}
		}
	}

	@Test
	public void tappingAStockPresetAppliesHighlightsAndStoresIt() throws Exception {
		start();
		showScreen(0);
		GridView grid = grid(R.id.frag_presets);
		int position = stock("Rock");
		EqualizerPreset rock = (EqualizerPreset) grid.getAdapter().getItem(position);
		// scrolled to the end, the grid stays there when a preset is picked
		grid.setSelection(grid.getAdapter().getCount() - 1);
		idle();
		int first = grid.getFirstVisiblePosition();
		grid.performItemClick(grid.getChildAt(position - first), position, rock.getId());
		idle();
		for (EqualizerPreset.EqualizerPresetBand b : rock.getBands()) {
			assertEquals(b.getGain(), eq().getBandLevel((short) b.getPosition()));
			assertEquals(b.getGain() - DeviceEffects.MIN_LEVEL, band(b.getPosition()).getProgress());
		}
		assertEquals(rock.getId(), MainActivity.prefs.getInt("preset", -1));
		assertEquals(first, grid.getFirstVisiblePosition());
		TextView cell = (TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.presetView);
		// The picked cell is drawn with the pressed frame, which is checked through the resource
		// its background came from.
		assertEquals(R.drawable.frame_pressed, shadowOf(cell.getBackground()).getCreatedFromResId());
	}

	@Test
	public void saveNeedsTheFullVersion() throws Exception {
		start();
		AudioFx.saveButton.performClick();
		idle();
		// Without the unlock-key app, the limited version shows an upgrade message, and its
		// positive button opens the store page named in R.string.market_unlocker.
		assertEquals(activity.getString(R.string.saving_presets_upgrade_message),
				shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.market_unlocker), store.getDataString());
	}

	@Test
	public void saveStoresTheLevelsAsACustomPresetAndRefusesEmptyOrTakenNames() throws Exception {
		Host.installUnlocker();
		start();
		drag(band(0), band(0).getWidth() / 2f, band(0).getHeight() / 2f, band(0).getWidth() / 2f, 0);
		EqualizerPreset mine = saveCustom("Mine");
		assertEquals(activity.getString(R.string.custom_preset_saved), ShadowToast.getTextOfLatestToast());
		// The first band is saved at +1500 after the drag to the top.
		assertEquals(DeviceEffects.MAX_LEVEL, mine.getBands().get(0).getGain());
		assertEquals("Mine", ((EqualizerPreset) grid(R.id.frag_custompresets).getAdapter().getItem(0)).getName());

		// An empty name stores nothing and shows a toast.
		assertNull(saveCustom(""));
		assertEquals(activity.getString(R.string.name_cannot_be_empty), ShadowToast.getTextOfLatestToast());

		// Dragging to the bottom edge sets band 0 to -1500 before saving under the name already
		// taken.
		drag(band(0), band(0).getWidth() / 2f, band(0).getHeight() / 2f, band(0).getWidth() / 2f, band(0).getHeight());
		saveCustom("Mine");
		// A taken name asks to overwrite; confirming replaces the preset, which leaves exactly one
		// custom preset.
		assertEquals(activity.getString(R.string.overwrite_preset), shadowOf(dialog()).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(DeviceEffects.MIN_LEVEL, EqualizerPreset.getEqualizerPresetByName(activity, "Mine").getBands().get(0).getGain());
		assertEquals(1, EqualizerPreset.getCustomEqualizerPresets(activity).size());
	}

	@Test
	public void customPresetsAreEditedRenamedAndDeleted() throws Exception {
		Host.installUnlocker();
		start();
		EqualizerPreset mine = saveCustom("Mine");
		// Band 1's saved level is the reference that the edit steps compare against.
		int flat = mine.getBands().get(1).getGain();

		// Edit, move a bar, cancel: nothing stored
		contextItem(R.id.frag_custompresets, 0, 1);
		assertEquals(1, MainActivity.flipper.getDisplayedChild());
		assertTrue(activity.isInEditMode());
		drag(band(1), band(1).getWidth() / 2f, band(1).getHeight() / 2f, band(1).getWidth() / 2f, 0);
		// While editing, moving a slider does not change the live equalizer.
		assertEquals(flat, eq().getBandLevel((short) 1));
		click(screen(R.id.frag_equalizer), activity.getString(R.string.cancel));
		assertFalse(activity.isInEditMode());
		assertEquals(flat, EqualizerPreset.getEqualizerPresetByName(activity, "Mine").getBands().get(1).getGain());

		// Edit, move a bar, save changes: stored
		contextItem(R.id.frag_custompresets, 0, 1);
		drag(band(1), band(1).getWidth() / 2f, band(1).getHeight() / 2f, band(1).getWidth() / 2f, 0);
		click(screen(R.id.frag_equalizer), activity.getString(R.string.save_changes));
		assertEquals(DeviceEffects.MAX_LEVEL, EqualizerPreset.getEqualizerPresetByName(activity, "Mine").getBands().get(1).getGain());

		// Rename: empty and taken names are refused
		String[] names = {"", "Rock", "Yours"};
		String[] toasts = {activity.getString(R.string.please_specify_a_name),
				activity.getString(R.string.name_already_exists_try_again), activity.getString(R.string.preset_renamed)};
		// A preset named Rock is added so that renaming to Rock is refused as taken.
		EqualizerPreset.AddPreset(activity, "Rock", new ArrayList<Integer>(), null);
		for (int i = 0; i < names.length; i++) {
			// As these steps use the menu, item 0 renames, 1 edits and 2 deletes.
			contextItem(R.id.frag_custompresets, 0, 0);
			((EditText) dialog().findViewById(R.id.profileName)).setText(names[i]);
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		assertEquals("Yours", EqualizerPreset.getEqualizerPresetById(activity, mine.getId()).getName());

		// Delete
		contextItem(R.id.frag_custompresets, 0, 2);
		assertNull(EqualizerPreset.getEqualizerPresetById(activity, mine.getId()));
		assertEquals(0, grid(R.id.frag_custompresets).getAdapter().getCount());
	}

	@Test
	public void aPresetShortcutIsOfferedToTheLauncher() throws Exception {
		Host.installUnlocker();
		start();
		int position = stock("Jazz");
		EqualizerPreset jazz = (EqualizerPreset) grid(R.id.frag_presets).getAdapter().getItem(position);
		contextItem(R.id.frag_presets, position, PresetsFragmentBase.CONTEXT_SHORTCUT);
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		// The install request is the last broadcast sent.
		Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Jazz", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("com.jalneren.equalizer.activities.ShortcutProfileActivity", shortcut.getComponent().getClassName());
		assertEquals(jazz.getId(), shortcut.getIntExtra("presetId", -1));
	}

	@Test
	public void autoDetectIsStoredAndItsHelpShowsOnce() throws Exception {
		start();
		showScreen(0);
		CheckBox box = (CheckBox) screen(R.id.frag_presets).findViewById(R.id.autoDetectCheckBox);
		for (int i = 0; i < 2; i++) {
			// setPressed around the click mimics a touch; the help dialog shows only on the first
			// check.
			box.setPressed(true);
			box.performClick();
			box.setPressed(false);
			idle();
			assertTrue(MainActivity.prefs.getBoolean("autoDetect", false));
			if (i == 0) {
				assertEquals(activity.getString(R.string.how_does_it_work), shadowOf(dialog()).getTitle().toString());
				press(DialogInterface.BUTTON_POSITIVE);
				// Unchecking after the help clears the setting, ready for the second round.
				box.performClick();
				assertFalse(MainActivity.prefs.getBoolean("autoDetect", true));
			} else {
				assertFalse(dialog().isShowing());
			}
		}
	}

	@Test
	public void theSampleTrackPlaysAndPausesAndThePickedTrackReplacesIt() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects each MediaPlayer the app creates; the first one is the sample-track player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		start();
		MediaPlayer player = players.get(0);
		View play = screen(AudioFx.PLAY_BUTTON_ID);
		play.performClick();
		assertTrue(player.isPlaying());
		play.performClick();
		assertFalse(player.isPlaying());
		// The media play and pause keys drive the same player as the button.
		activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		assertTrue(player.isPlaying());
		activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
		assertFalse(player.isPlaying());

		((android.view.ViewGroup) play.getParent()).getChildAt(1).performClick();
		// The button next to play starts MusicPicker for a result.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MusicPicker.class.getName(), pick.getComponent().getClassName());

		// The picker reads the media store, so DeviceMedia is installed now, before the picker
		// starts.
		DeviceMedia.install();
		MusicPicker picker = Robolectric.buildActivity(MusicPicker.class, pick).setup().get();
		ListView list = picker.getListView();
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Uri track = shadowOf(picker).getResultIntent().getData();
		// The result is the chosen track's content URI, ending in audio/media/42.
		assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "42"), track);

		// The player can open the track only once Host knows it as media.
		Host.addMedia(track.toString());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(track));
		Screen.later(1000);
		assertEquals(DataSource.toDataSource(activity, track), shadowOf(player).getDataSource());
	}

	@Test
	public void effectControlsChangeTheServiceEffects() throws Exception {
		// The three effect switches are stored as on before the activity starts.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean(UpdateService.PREFS_BASSBOOST_ON, true)
				.putBoolean(UpdateService.PREFS_VIRTUALIZER_ON, true).putBoolean(UpdateService.PREFS_PRESET_REVERB_ON, true).commit();
		start();
		showScreen(2);
		View effects = screen(R.id.frag_effects);
		int[] bars = {R.id.bassBoost, R.id.virtBoost};
		for (int id : bars) {
			SeekBar bar = (SeekBar) effects.findViewById(id);
			// Dragging from the middle to three quarters of the width moves each seek bar past 50.
			drag(bar, bar.getWidth() / 2f, bar.getHeight() / 2f, bar.getWidth() * 0.75f, bar.getHeight() / 2f);
			assertTrue(bar.getProgress() > 50);
		}
		// Seek bar progress times 10 is the effect's strength; for example, progress 75 gives 750.
		assertEquals(((SeekBar) effects.findViewById(R.id.bassBoost)).getProgress() * 10, Host.service.getBassBoost().getRoundedStrength());
		assertEquals(((SeekBar) effects.findViewById(R.id.virtBoost)).getProgress() * 10, Host.service.getVirtualizer().getRoundedStrength());
		((Spinner) effects.findViewById(R.id.reverbBoost)).setSelection(3);
		idle();
		assertEquals(3, Host.service.getPresetReverb().getPreset());
	}

	@Test
	public void anUnsupportedEffectShowsItsUnavailableText() throws Exception {
		// Only the equalizer and the virtualizer exist on this device, so no bass boost is
		// created.
		activity = Host.<MainActivity>start(UpdateService.EFFECT_TYPE_EQUALIZER, UpdateService.EFFECT_TYPE_VIRTUALIZER).get();
		assertNull(activity.getBassBoost());
		View effects = screen(R.id.frag_effects);
		// The label shows the unavailable text filled in with the effect's name, and its bar is
		// disabled.
		assertEquals(String.format(activity.getString(R.string.effectUnavailable), activity.getString(R.string.bassBooster)),
				((TextView) effects.findViewById(R.id.bassLevel)).getText().toString());
		assertFalse(effects.findViewById(R.id.bassBoost).isEnabled());
	}

	@Test
	public void swipingMovesBetweenTheThreeScreens() throws Exception {
		start();
		Flipper flipper = MainActivity.flipper;
		float w = flipper.getWidth(), y = flipper.getHeight() / 2f;
		// A right-to-left swipe moves one screen to the right; at the last screen, 2, a further
		// swipe stays put.
		drag(flipper, w * 0.8f, y, w * 0.5f, y, w * 0.2f, y);
		assertEquals(2, flipper.getDisplayedChild());
		drag(flipper, w * 0.8f, y, w * 0.5f, y, w * 0.2f, y);
		assertEquals(2, flipper.getDisplayedChild());
		// Two left-to-right swipes go from screen 2 back to screen 0.
		drag(flipper, w * 0.2f, y, w * 0.5f, y, w * 0.8f, y);
		drag(flipper, w * 0.2f, y, w * 0.5f, y, w * 0.8f, y);
		assertEquals(0, flipper.getDisplayedChild());
	}
}
