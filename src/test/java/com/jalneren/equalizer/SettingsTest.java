/*
 * Drives the settings, widget configuration, main menu and first-run screens under Robolectric and
 * checks what each one leaves behind: stored preference keys, UpdateService intents carrying a job
 * code, started activities, toasts and dialog texts. settingsWork runs one script against both the
 * current and the older settings screen, and configure does the same for the two widget
 * configuration screens, so each pair must reach the same outcome. The helpers read the shadow
 * application's queues of started activities and services. These queues fill up during a test, so
 * tests drain them (started(), the service loop) before they assert on the next entry.
 */
package com.jalneren.equalizer;

import static com.jalneren.equalizer.Screen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.Spinner;

import com.jalneren.equalizer.activities.DownloadListActivity;
import com.jalneren.equalizer.activities.MainActivity;
import com.jalneren.equalizer.activities.SettingsActivity;
import com.jalneren.equalizer.activities.WidgetConfigurationActivity;
import com.jalneren.equalizer.appwidget.Widget;
import com.jalneren.equalizer.data.EqualizerPreset;
import com.jalneren.equalizer.inapp.Skin;
import com.jalneren.equalizer.inapp.SkinPack;
import com.jalneren.equalizer.inapp.WidgetSkinListActivity;
import com.jalneren.equalizer.services.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * These are the application's default shared preferences; the screens under test write here,
	 * so the assertions read their keys directly.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());

	/** The activities started since the last call, by class name. */
	private static List<String> started() {
		List<String> names = new ArrayList<String>();
		// Each getNextStartedActivity call removes the intent it returns, so the loop empties the
		// queue and a later call sees only newer starts.
		for (Intent intent; (intent = shadowOf(Host.app()).getNextStartedActivity()) != null;) {
			// Implicit intents, such as send or view actions, have no component, so their action
			// string is listed instead and the list holds no nulls.
			names.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
		}
		return names;
	}

	/**
	 * Clicks the preference as its screen would, then idles the main looper so that listeners,
	 * preference writes and started intents are visible to the caller. An unknown key makes
	 * findPreference return null and the click throws a NullPointerException.
	 */
	private static void click(PreferenceActivity screen, String key) {
		Preference preference = screen.findPreference(key);
		preference.performClick(screen.getPreferenceScreen());
		idle();
	}

	/**
	 * Clicks a button such as DialogInterface.BUTTON_POSITIVE on the most recently shown alert
	 * dialog, then idles so its handler has run. A dialog must already be showing.
	 */
	private static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** Settings jobs shared by both settings screens. */
	private void settingsWork(PreferenceActivity screen, String flags, String storeList) {
		// After one click the stored value must be false; the true default in getBoolean makes a
		// missing key fail. The screen must then start UpdateService with the foreground-changed
		// job and a false foreground extra.
		click(screen, "statusShortcut");
		assertFalse(prefs.getBoolean("statusShortcut", true));
		Intent job = shadowOf(Host.app()).getNextStartedService();
		assertEquals(UpdateService.JOB_FOREGROUND_SERVICE_CHANGED, job.getIntExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_UNDEFINED));
		assertFalse(job.getBooleanExtra(UpdateService.EXTRA_FOREGROUND, true));

		// Only a screen that attaches a click listener to autoOnOff reports the change, so the
		// check is skipped when the listener is null. A click must store true and start the same
		// foreground-changed job.
		if (screen.findPreference("autoOnOff").getOnPreferenceClickListener() != null) {
			click(screen, "autoOnOff");
			assertTrue(prefs.getBoolean("autoOnOff", false));
			assertEquals(UpdateService.JOB_FOREGROUND_SERVICE_CHANGED,
					shadowOf(Host.app()).getNextStartedService().getIntExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_UNDEFINED));
		}

		// Contact builds a send intent whose subject starts with "Equalizer " and ends with the
		// flags string, which differs between the two screens.
		click(screen, "contactDev");
		Intent mail = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
		assertTrue(subject, subject.startsWith("Equalizer ") && subject.endsWith(" " + flags));
		// With activity checking on, a start that nothing can handle fails, so the second click
		// must show the mail-app-not-found toast. Checking is turned off again so later starts are
		// only recorded.
		shadowOf(Host.app()).checkActivities(true);
		click(screen, "contactDev");
		assertEquals(Host.app().getString(R.string.mailAppNotFound), ShadowToast.getTextOfLatestToast());
		shadowOf(Host.app()).checkActivities(false);

		// More applications opens a market web address. Download skins opens the store list class
		// passed in: the newer list from the new screen, the older one from the old screen.
		click(screen, "moreApplications");
		assertTrue(shadowOf(Host.app()).getNextStartedActivity().getDataString().startsWith("https://market.android.com/"));
		click(screen, "downloadSkins");
		assertEquals(storeList, shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theMenuOpensSettingsWhichStoreTheirKeysAndTellTheService() throws Exception {
		MainActivity main = Host.<MainActivity>start().get();
		// The main screen starts other activities when it launches; they are discarded so the next
		// started activity is the one the menu opens.
		started();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent open = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
		// Empties the started-service queue so that settingsWork's first getNextStartedService
		// returns the settings job.
		while (shadowOf(Host.app()).getNextStartedService() != null) {
			// the main screen's own service start
		}
		// The settings screen is built from the exact intent the menu sent, so any extras it
		// carries reach the screen.
		settingsWork(Robolectric.buildActivity(SettingsActivity.class, open).setup().get(), "0-111100-0",
				DownloadListActivity.class.getName());
	}

	@Test
	public void theOldSettingsScreenDoesTheSame() {
		// The older Settings class must give a subject ending in its own flags string and must
		// send skin downloads to the older store list.
		settingsWork(Robolectric.buildActivity(Settings.class, new Intent(Host.app(), Settings.class)).setup().get(),
				"00-11100-0", WidgetSkinListActivity.class.getName());
	}

	private void configure(Class<? extends Activity> screen) throws Exception {
		// Registers every effect and creates the service before a widget is placed.
		Host.registerEffects(Host.ALL_EFFECTS);
		Host.createService();
		// a downloaded pack
		Skin skin = new Skin(Host.app(), new SkinPack("blue_steel"));
		skin.getAssetsDir().mkdirs();
		Files.write(new File(skin.getAssetsDir(), "w_0.png").toPath(), new byte[0]);
		Files.write(skin.getAssetsMetaFile().toPath(), "Blue Steel".getBytes());

		// Places a widget, delivers pending starts, then launches the screen with the configure
		// action and the widget id, as a launcher would.
		int widget = Host.placeWidget(Widget.class, R.layout.widget);
		Host.deliverStarts();
		Intent placed = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(Host.app(), screen)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		Activity configuration = Robolectric.buildActivity(screen, placed).setup().get();
		Spinner skins = (Spinner) configuration.findViewById(R.id.skinSpinner);
		// The spinner must hold two entries, and the second must be the downloaded pack's display
		// name; the first entry is not checked.
		assertEquals(2, skins.getCount());
		assertEquals("Blue Steel", skins.getItemAtPosition(1));
		// Picking row 1, ticking transparent background and pressing OK must store the folder name
		// under "skin" plus the id and true under "transparent" plus the id. For widget id 5 the
		// keys are skin5 and transparent5. It must also return RESULT_OK with the same id and
		// start the widget-update job.
		skins.setSelection(1);
		idle();
		configuration.findViewById(R.id.transparentBackground).performClick();
		configuration.findViewById(R.id.okButton).performClick();
		assertEquals("blue_steel", prefs.getString("skin" + widget, null));
		assertTrue(prefs.getBoolean("transparent" + widget, false));
		assertEquals(Activity.RESULT_OK, shadowOf(configuration).getResultCode());
		assertEquals(widget, shadowOf(configuration).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(UpdateService.JOB_WIDGET_UPDATE,
				shadowOf(Host.app()).getNextStartedService().getIntExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_UNDEFINED));

		// A second screen opened from the same intent and closed with Cancel must return
		// RESULT_CANCELED and finish.
		Activity cancelled = Robolectric.buildActivity(screen, placed).setup().get();
		cancelled.findViewById(R.id.cancelButton).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void placingAWidgetOpensItsConfiguration() throws Exception {
		// Both widget provider XMLs must name WidgetConfigurationActivity as their
		// android:configure attribute.
		for (int xml : new int[] {R.xml.widget, R.xml.widget_small}) {
			XmlResourceParser parser = Host.app().getResources().getXml(xml);
			// getName is null on events that are not tags, so the parser steps until it sits on
			// the appwidget-provider start tag, whose attributes are then read by namespace.
			while (parser.getName() == null || !parser.getName().equals("appwidget-provider")) {
				parser.next();
			}
			assertEquals(WidgetConfigurationActivity.class.getName(),
					parser.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));
		}
		configure(WidgetConfigurationActivity.class);
	}

	@Test
	public void theOldConfigurationScreenDoesTheSame() throws Exception {
		configure(ConfigurationActivity.class);
	}

	@Test
	public void mainMenuItemsDoWhatTheyCall() throws Exception {
		// Backup and restore are run with external storage reported as mounted, which is set
		// before the main screen starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.installUnlocker();
		MainActivity main = Host.<MainActivity>start().get();
		// One custom preset named Mine is added so that restore has something to bring back after
		// the delete.
		EqualizerPreset.AddPreset(main, "Mine", new ArrayList<Integer>(), null);
		GridView custom = (GridView) main.findViewById(R.id.frag_custompresets).findViewById(R.id.presetsGrid);

		// Backup is not asserted directly; the restore below shows that it saved Mine.
		shadowOf(main).clickMenuItem(R.id.menu_backup);
		shadowOf(main).clickMenuItem(R.id.menu_delete_presets);
		assertEquals(Host.app().getString(R.string.do_you_wish_to_delete_all_custom_presets),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming the delete must empty both the grid's adapter and the stored custom presets.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, custom.getAdapter().getCount());
		assertTrue(EqualizerPreset.getCustomEqualizerPresets(main).isEmpty());

		shadowOf(main).clickMenuItem(R.id.menu_restore);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Host.app().getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
		custom = (GridView) main.findViewById(R.id.frag_custompresets).findViewById(R.id.presetsGrid);
		assertEquals("Mine", ((EqualizerPreset) custom.getAdapter().getItem(0)).getName());

		Host.deliverStarts();
		// The first power toggle must leave the equalizer disabled and the second must enable it
		// again. deliverStarts runs after each click so the service has handled the intent before
		// getEnabled is read.
		for (boolean on : new boolean[] {false, true}) {
			shadowOf(main).clickMenuItem(R.id.menu_power);
			Host.deliverStarts();
			assertEquals(on, Host.service.getEqualizer().getEnabled());
		}

		shadowOf(main).clickMenuItem(R.id.menu_upgrade);
		assertEquals(Host.app().getString(R.string.upgrade_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void hintsAndPromoShowUntilDismissedAndTheUninstallDialogCloses() throws Exception {
		// A first launch must start both the hints and the promo activities.
		Host.start();
		assertTrue(started().containsAll(List.of(HintsActivity.class.getName(), PromoActivity.class.getName())));

		// Continuing without ticking hideHint keeps hints on, so a new main screen starts
		// HintsActivity again. After hideHint and continue, the hints screen finishes.
		Activity hints = Robolectric.buildActivity(HintsActivity.class).setup().get();
		hints.findViewById(R.id.continueButton).performClick();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(started().contains(HintsActivity.class.getName()));
		hints = Robolectric.buildActivity(HintsActivity.class).setup().get();
		hints.findViewById(R.id.hideHint).performClick();
		hints.findViewById(R.id.continueButton).performClick();
		assertTrue(hints.isFinishing());

		// Once the promo is cancelled and hints are hidden, a new main screen must start neither
		// of them.
		Activity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
		promo.findViewById(R.id.cancelButton).performClick();
		assertTrue(promo.isFinishing());
		Robolectric.buildActivity(MainActivity.class).setup();
		List<String> now = started();
		assertFalse(now.contains(HintsActivity.class.getName()) || now.contains(PromoActivity.class.getName()));

		// The uninstall screen shows a dialog titled uninstall_required at once, and its positive
		// button finishes the activity.
		Activity uninstall = Robolectric.buildActivity(UninstallDialogActivity.class).setup().get();
		assertEquals(Host.app().getString(R.string.uninstall_required),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(uninstall.isFinishing());
	}
}
