/*
 * Exercises the skin store screens against the skin server that setUp starts through Host. It
 * covers listing packs, caching the list to a file, details with screenshots, free, limited and
 * paid downloads through DownloadService, and applying a downloaded pack to widgets. Network
 * failures are staged by installing a JVM-wide ProxySelector that sends every request to a local
 * ServerSocket which answers as the test chooses; each test that does this restores the earlier
 * selector in a finally block. Packs pass from list to details through the "skinPack" extra, and
 * waitFor polls because loading and downloading finish asynchronously.
 */
package com.jalneren.equalizer;

import static com.jalneren.equalizer.Screen.idle;
import static com.jalneren.equalizer.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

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

	/**
	 * Builds a fresh row view for the position with no recycled view, then reads its price text.
	 */
	private static String price(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.price)).getText().toString();
	}

	/** The pack of the store's list at this row, as the list screen hands it on. */
	private static SkinPack pack(Activity listScreen, int row) {
		// Clicking a row must start the details screen, and the pack is read back from that
		// intent's "skinPack" extra. A row that starts nothing leaves the intent null, and the
		// call throws.
		ListView list = list(listScreen);
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(null, row, row);
		Intent details = shadowOf(listScreen).getNextStartedActivity();
		return details.getParcelableExtra("skinPack");
	}

	/**
	 * The same button first downloads the pack and, once the pack is on disk, applies it, so
	 * callers click it again to apply. idle() lets the click handler run before pending starts are
	 * delivered.
	 */
	private Button download(Activity details) {
		Button button = (Button) details.findViewById(R.id.download_button);
		button.performClick();
		idle();
		Host.deliverStarts();
		return button;
	}

	private void downloaded(Activity details, SkinPack pack) {
		Button button = (Button) details.findViewById(R.id.download_button);
		// A download counts as finished only when the pack's files are on disk and the button
		// reads apply_skin. contentEquals compares with the button's CharSequence without
		// converting it.
		waitFor(() -> new Skin(app, pack).isDownloaded() && app.getString(R.string.apply_skin).contentEquals(button.getText()));
	}

	@Test
	public void theListLoadsFromTheServerIsCachedAndRefreshes() throws Exception {
		// A meta file written before the list opens makes night_glow count as installed, so row 1
		// shows the installed label instead of a price.
		File installed = new Skin(app, new SkinPack("night_glow")).getAssetsMetaFile();
		installed.getParentFile().mkdirs();
		Files.write(installed.toPath(), "Night Glow".getBytes(StandardCharsets.UTF_8));

		DownloadListActivity screen = open(DownloadListActivity.class, null);
		waitFor(() -> list(screen).getAdapter() != null);
		// The header is the upper-cased title plus the pack count in brackets; the three rows
		// cover a free pack, an installed pack and a priced pack.
		assertEquals(app.getString(R.string.download_skins_title).toUpperCase() + " (3)", text(screen, R.id.available_skins));
		assertEquals("Free", price(list(screen), 0));
		assertEquals(app.getString(R.string.installed), price(list(screen), 1));
		assertEquals("USD 0.99", price(list(screen), 2));

		// When a cache file exists, a second screen shows only its two rows, so the cache is read
		// before the server. Each line has eight pipe-separated fields, and the two lines differ
		// in name, folder and the sixth field.
		File cache = Constants.getSkinListFile(app);
		Files.write(cache.toPath(), "Starred|starred|Me|Only in the cache.|true|2|1|0\nCached|cached|Me|Only in the cache.|true|0|1|0\n"
				.getBytes(StandardCharsets.UTF_8));
		DownloadListActivity again = open(DownloadListActivity.class, null);
		ListView cached = list(again);
		assertEquals(2, cached.getCount());
		// the starred pack's row, recycled for a pack of sort 0, loses the star
		View row = cached.getAdapter().getView(1, cached.getAdapter().getView(0, null, cached), cached);
		// Row 1 reuses row 0's view as convertView, so the adapter must clear the left compound
		// drawable it set for the starred row.
		assertNull(((TextView) row.findViewById(R.id.name)).getCompoundDrawables()[0]);

		// Refresh must replace the two cached rows with the server's three.
		shadowOf(again).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> list(again).getCount() == 3);
	}

	/** The connections that this proxy takes get the pack list's first row and half its second, then drop. */
	private static ServerSocket cutShortList() throws IOException {
		// Listens on a free loopback port with a backlog of 5; the thread keeps serving until the
		// caller's try-with-resources closes the socket.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					// Reads past the request headers up to the blank line.
					while (!request.readLine().isEmpty()) {
					}
					String rows = "Blue Steel|blue_steel|Me|Blue.|true|0|120|0\nNight Glow|night";
					// The reply declares a chunk of 0x400, which is 1024 bytes, but sends only the
					// few dozen bytes of rows before the socket closes. The reader therefore sees
					// a body that breaks off mid-row.
					socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n" + rows)
							.getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
				}
			}
		}).start();
		return server;
	}

	/** The JVM's network leads every address to this server, as to a proxy. */
	private static void leadTo(ServerSocket server) {
		// Every URI gets the same HTTP proxy at the server's address, so HTTP requests reach this
		// server whatever host they name; connectFailed does nothing.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress()));
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@Test
	public void aListCutShortOrMalformedIsNeitherKeptNorShown() throws Exception {
		File cache = Constants.getSkinListFile(app);
		// The default selector is saved so that finally can put it back; without that, later tests
		// would keep reaching the closed proxy.
		ProxySelector host = ProxySelector.getDefault();
		@SuppressWarnings("unchecked")
		Class<? extends Activity>[] screens = new Class[] {DownloadListActivity.class, WidgetSkinListActivity.class};
		for (Class<? extends Activity> screen : screens) {
			// The cache is deleted first, so the screen must use the network, which the proxy cuts
			// short. The partial list must not be written to the cache file, and the
			// could-not-load toast must be the latest.
			cache.delete();
			try (ServerSocket proxy = cutShortList()) {
				leadTo(proxy);
				int toasts = ShadowToast.shownToastCount();
				open(screen, null);
				// no connection, then no list
				waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
				assertFalse(cache.exists());
				assertEquals(app.getString(R.string.could_not_load_skin_list), ShadowToast.getTextOfLatestToast());
			} finally {
				ProxySelector.setDefault(host);
			}

			// A cached line that ends in US, where the other rows end in 0, must also be rejected:
			// no adapter is set and the same toast shows.
			Files.write(cache.toPath(), "Priced|priced|Me|No amount.|true|0|1|US\n".getBytes(StandardCharsets.UTF_8));
			assertNull(list(open(screen, null)).getAdapter());
			assertEquals(app.getString(R.string.could_not_load_skin_list), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void detailsShowTheTextAndTheScreenshotsOrTheirFailure() {
		// Row 0 is the blue pack. Its details must show the server's name, description and
		// download count, plus one screenshot with the failure label kept gone.
		SkinPack blue = pack(open(DownloadListActivity.class, null), 0);
		DownloadDetailsActivity details = open(DownloadDetailsActivity.class, new Intent().putExtra("skinPack", blue));
		assertEquals("Blue Steel", text(details, R.id.name));
		assertEquals("A blue placeholder skin, free for everyone.", text(details, R.id.description));
		assertEquals("120 " + app.getString(R.string.downloads), text(details, R.id.downloads));
		Gallery gallery = (Gallery) details.findViewById(R.id.screenshotGallery);
		waitFor(() -> gallery.getAdapter() != null);
		assertEquals(1, gallery.getCount());
		assertEquals(View.GONE, details.findViewById(R.id.fail_screenshots).getVisibility());

		// A pack named missing, which the list never offered, must end with the screenshot failure
		// label visible.
		SkinPack missing = new SkinPack("missing");
		DownloadDetailsActivity failed = open(DownloadDetailsActivity.class, new Intent().putExtra("skinPack", missing));
		waitFor(() -> failed.findViewById(R.id.fail_screenshots).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aFreePackForAllDownloadsAndBecomesASkinOthersNeedTheFullVersion() {
		// The service is created up front so the test can read its foreground notification and see
		// it stop itself after the only download ends.
		DownloadService service = Host.create(DownloadService.class);
		Activity list = open(DownloadListActivity.class, null);
		SkinPack blue = pack(list, 0);
		DownloadDetailsActivity details = open(DownloadDetailsActivity.class, new Intent().putExtra("skinPack", blue));
		download(details);
		assertEquals(String.format(app.getString(R.string.downloading), "Blue Steel"), ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(service).getLastForegroundNotification().contentView);
		downloaded(details, blue);
		// The download leaves w_8.png in the pack's assets and lists the pack under its folder
		// name among the local skins.
		assertTrue(new File(new Skin(app, blue).getAssetsDir(), "w_8.png").exists());
		assertEquals("Blue Steel", Skin.getListOfLocalSkins(app, true, false).get("blue_steel"));
		waitFor(() -> shadowOf(service).isStoppedBySelf());

		// Downloading row 1's pack must show the skin upgrade message instead.
		SkinPack night = pack(list, 1);
		DownloadDetailsActivity limited = open(DownloadDetailsActivity.class, new Intent().putExtra("skinPack", night));
		download(limited);
		assertEquals(app.getString(R.string.skin_upgrade_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Answers a held request with status 500 and an empty body, then closes the socket, which ends
	 * that download.
	 */
	private static void failRequest(Socket request) throws IOException {
		request.getOutputStream().write("HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
		request.close();
	}

	@Test
	public void aDownloadStartedWhileAnotherRunsHasItsOwnNotification() throws Exception {
		DownloadService service = Host.create(DownloadService.class);
		AtomicInteger finished = new AtomicInteger();
		// The listener counts downloads that end and ignores whether they succeeded.
		service.addListener(success -> finished.incrementAndGet());
		List<Socket> held = new CopyOnWriteArrayList<Socket>();
		ProxySelector host = ProxySelector.getDefault();
		// the server takes each download's request and answers none until the test fails it
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// Accepts connections until the server socket closes and keeps each one open and
			// unanswered, so every download stays in progress.
			new Thread(() -> {
				try {
					while (true) {
						held.add(server.accept());
					}
				} catch (IOException closed) {
				}
			}).start();
			leadTo(server);
			String[] packs = {"blue_steel", "night_glow", "gold_bars"};
			// Each start waits until its own request reaches the server, so exactly i + 1 sockets
			// are held before the next pack starts. For i = 1 the first download is failed, and
			// its end is awaited while the second is still running.
			for (int i = 0; i < packs.length; i++) {
				app.startService(new Intent(app, DownloadService.class).putExtra("skinPack", new SkinPack(packs[i])));
				Host.deliverStarts();
				int started = i + 1;
				waitFor(() -> held.size() == started);
				if (i == 1) {
					// the first download ends while the second still runs
					failRequest(held.get(0));
					waitFor(() -> finished.get() == 1);
				}
			}
			// The remaining held requests are failed afterwards, and the service must stop itself
			// once none are left.
			for (Socket socket : held.subList(1, held.size())) {
				failRequest(socket);
			}
			waitFor(() -> shadowOf(service).isStoppedBySelf());
		} finally {
			ProxySelector.setDefault(host);
		}
		// One notification per download must remain, three in all, so the downloads started while
		// another ran each got their own notification.
		assertEquals(3, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void aPaidPackNeedsBillingAndAReportedPurchaseDownloadsIt() {
		Host.create(DownloadService.class);
		// Row 2 is the priced pack. In this setup, opening its details shows the cannot-connect
		// dialog, and download then shows billing-not-supported and leaves nothing on disk.
		SkinPack gold = pack(open(DownloadListActivity.class, null), 2);
		DownloadDetailsActivity details = open(DownloadDetailsActivity.class, new Intent().putExtra("skinPack", gold));
		assertEquals(app.getString(R.string.cannot_connect_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		download(details);
		assertEquals(app.getString(R.string.billing_not_supported_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(!new Skin(app, gold).isDownloaded());

		// A purchase of gold_bars reported straight to ResponseHandler as PURCHASED must start the
		// download.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "gold_bars", System.currentTimeMillis(), null);
		idle();
		Host.deliverStarts();
		downloaded(details, gold);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void applySkinSetsThePackOnEveryWidgetAndRedrawsThem() {
		// Effects, the service and one widget of each size are set up before the pack is applied,
		// so both widgets can be redrawn.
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
		// A second click on the same button applies the downloaded pack.
		download(details);
		assertEquals("Blue Steel " + app.getString(R.string.has_been_applied), ShadowToast.getTextOfLatestToast());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		for (int id : new int[] {big, small}) {
			assertEquals("blue_steel", prefs.getString("skin" + id, null));
			ViewGroup bands = (ViewGroup) shadowOf(manager).getViewFor(id).findViewById(R.id.bands);
			ImageView bar = (ImageView) bands.getChildAt(0).findViewById(R.id.widget_item_image);
			Bitmap bitmap = ((BitmapDrawable) bar.getDrawable()).getBitmap();
			// The bottom pixel in the middle column of the first band's image must have the
			// expected colour, which is read from the widget's redrawn view.
			assertEquals(0xFF1E88E5, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 1));
		}
	}

	@Test
	public void theOlderStoreScreensListAndDownloadTheSameWay() {
		Host.create(DownloadService.class);
		// The older list and buy screens must behave the same way. Here the header is the plain
		// title with the count, and a download ends with the pack on disk and the apply label
		// shown.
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
