package com.jalneren.equalizer;

import static com.jalneren.equalizer.Screen.idle;
import static com.jalneren.equalizer.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalneren.equalizer.activities.DownloadDetailsActivity;
import com.jalneren.equalizer.activities.DownloadListActivity;
import com.jalneren.equalizer.appwidget.Widget;
import com.jalneren.equalizer.appwidget.WidgetSmall;
import com.jalneren.equalizer.inapp.Constants;
import com.jalneren.equalizer.inapp.Consts;
import com.jalneren.equalizer.inapp.ResponseHandler;
import com.jalneren.equalizer.inapp.Skin;
import com.jalneren.equalizer.inapp.SkinPack;
import com.jalneren.equalizer.inapp.WidgetSkinBuyActivity;
import com.jalneren.equalizer.inapp.WidgetSkinListActivity;
import com.jalneren.equalizer.services.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	private final Context app = Host.app();

	@Before
	public void setUp() throws Exception {
		Host.skinServer();
		Host.noStore();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.skinList);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String price(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.price)).getText().toString();
	}

	/** The pack of the store's list at this row, as the list screen hands it on. */
	private static SkinPack pack(Activity listScreen, int row) {
		ListView list = list(listScreen);
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(null, row, row);
		Intent details = shadowOf(listScreen).getNextStartedActivity();
		return details.getParcelableExtra("skinPack");
	}

	private Button download(Activity details) {
		Button button = (Button) details.findViewById(R.id.download_button);
		button.performClick();
		idle();
		Host.deliverStarts();
		return button;
	}

	private void downloaded(Activity details, SkinPack pack) {
		Button button = (Button) details.findViewById(R.id.download_button);
		waitFor(() -> new Skin(app, pack).isDownloaded() && app.getString(R.string.apply_skin).contentEquals(button.getText()));
	}

	@Test
	public void theListLoadsFromTheServerIsCachedAndRefreshes() throws Exception {
		File installed = new Skin(app, new SkinPack("night_glow")).getAssetsMetaFile();
		installed.getParentFile().mkdirs();
		Files.write(installed.toPath(), "Night Glow".getBytes(StandardCharsets.UTF_8));

		DownloadListActivity screen = open(DownloadListActivity.class, null);
		waitFor(() -> list(screen).getAdapter() != null);
		assertEquals(app.getString(R.string.download_skins_title).toUpperCase() + " (3)", text(screen, R.id.available_skins));
		assertEquals("Free", price(list(screen), 0));
		assertEquals(app.getString(R.string.installed), price(list(screen), 1));
		assertEquals("USD 0.99", price(list(screen), 2));

		File cache = Constants.getSkinListFile(app);
		Files.write(cache.toPath(), "Starred|starred|Me|Only in the cache.|true|2|1|0\nCached|cached|Me|Only in the cache.|true|0|1|0\n"
				.getBytes(StandardCharsets.UTF_8));
		DownloadListActivity again = open(DownloadListActivity.class, null);
		ListView cached = list(again);
		assertEquals(2, cached.getCount());
		// the starred pack's row, recycled for a pack of sort 0, loses the star
		View row = cached.getAdapter().getView(1, cached.getAdapter().getView(0, null, cached), cached);
		assertNull(((TextView) row.findViewById(R.id.name)).getCompoundDrawables()[0]);

		shadowOf(again).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> list(again).getCount() == 3);
	}

	@Test
	public void detailsShowTheTextAndTheScreenshotsOrTheirFailure() {
		SkinPack blue = pack(open(DownloadListActivity.class, null), 0);
		DownloadDetailsActivity details = open(DownloadDetailsActivity.class, new Intent().putExtra("skinPack", blue));
		assertEquals("Blue Steel", text(details, R.id.name));
		assertEquals("A blue placeholder skin, free for everyone.", text(details, R.id.description));
		assertEquals("120 " + app.getString(R.string.downloads), text(details, R.id.downloads));
		Gallery gallery = (Gallery) details.findViewById(R.id.screenshotGallery);
		waitFor(() -> gallery.getAdapter() != null);
		assertEquals(1, gallery.getCount());
		assertEquals(View.GONE, details.findViewById(R.id.fail_screenshots).getVisibility());

		SkinPack missing = new SkinPack("missing");
		DownloadDetailsActivity failed = open(DownloadDetailsActivity.class, new Intent().putExtra("skinPack", missing));
		waitFor(() -> failed.findViewById(R.id.fail_screenshots).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aFreePackForAllDownloadsAndBecomesASkinOthersNeedTheFullVersion() {
		DownloadService service = Host.create(DownloadService.class);
		Activity list = open(DownloadListActivity.class, null);
		SkinPack blue = pack(list, 0);
		DownloadDetailsActivity details = open(DownloadDetailsActivity.class, new Intent().putExtra("skinPack", blue));
		download(details);
		assertEquals(String.format(app.getString(R.string.downloading), "Blue Steel"), ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(service).getLastForegroundNotification().contentView);
		downloaded(details, blue);
		assertTrue(new File(new Skin(app, blue).getAssetsDir(), "w_8.png").exists());
		assertEquals("Blue Steel", Skin.getListOfLocalSkins(app, true, false).get("blue_steel"));
		waitFor(() -> shadowOf(service).isStoppedBySelf());

		SkinPack night = pack(list, 1);
		DownloadDetailsActivity limited = open(DownloadDetailsActivity.class, new Intent().putExtra("skinPack", night));
		download(limited);
		assertEquals(app.getString(R.string.skin_upgrade_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aPaidPackNeedsBillingAndAReportedPurchaseDownloadsIt() {
		Host.create(DownloadService.class);
		SkinPack gold = pack(open(DownloadListActivity.class, null), 2);
		DownloadDetailsActivity details = open(DownloadDetailsActivity.class, new Intent().putExtra("skinPack", gold));
		assertEquals(app.getString(R.string.cannot_connect_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		download(details);
		assertEquals(app.getString(R.string.billing_not_supported_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(!new Skin(app, gold).isDownloaded());

		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "gold_bars", System.currentTimeMillis(), null);
		idle();
		Host.deliverStarts();
		downloaded(details, gold);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void applySkinSetsThePackOnEveryWidgetAndRedrawsThem() {
		Host.registerEffects(Host.ALL_EFFECTS);
		Host.createService();
		Host.create(DownloadService.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int big = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
		int small = shadowOf(manager).createWidget(WidgetSmall.class, R.layout.widget_small);
		Host.deliverStarts();

		SkinPack blue = pack(open(DownloadListActivity.class, null), 0);
		DownloadDetailsActivity details = open(DownloadDetailsActivity.class, new Intent().putExtra("skinPack", blue));
		download(details);
		downloaded(details, blue);
		download(details);
		assertEquals("Blue Steel " + app.getString(R.string.has_been_applied), ShadowToast.getTextOfLatestToast());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		for (int id : new int[] {big, small}) {
			assertEquals("blue_steel", prefs.getString("skin" + id, null));
			ViewGroup bands = (ViewGroup) shadowOf(manager).getViewFor(id).findViewById(R.id.bands);
			ImageView bar = (ImageView) bands.getChildAt(0).findViewById(R.id.widget_item_image);
			Bitmap bitmap = ((BitmapDrawable) bar.getDrawable()).getBitmap();
			assertEquals(0xFF1E88E5, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 1));
		}
	}

	@Test
	public void theOlderStoreScreensListAndDownloadTheSameWay() {
		Host.create(DownloadService.class);
		WidgetSkinListActivity list = open(WidgetSkinListActivity.class, null);
		SkinPack blue = pack(list, 0);
		assertEquals("Blue Steel", blue.getName());
		assertEquals("Available skins (3)", text(list, R.id.available_skins));
		Intent buy = new Intent(app, WidgetSkinBuyActivity.class).putExtra("skinPack", blue);
		WidgetSkinBuyActivity details = open(WidgetSkinBuyActivity.class, buy);
		download(details);
		downloaded(details, blue);
	}
}
