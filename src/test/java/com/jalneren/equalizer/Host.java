package com.jalneren.equalizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.media.audiofx.AudioEffect;
import android.net.Uri;

import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.push.PushServer;
import com.jalneren.skins.SkinServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The host's part, which Android does on a device: the device's audio effects (their defaults are
 * in DeviceEffects), the media it can play, the service's binder, and starting the launcher activity.
 */
public final class Host {

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static final UUID[] ALL_EFFECTS = {UpdateService.EFFECT_TYPE_EQUALIZER, UpdateService.EFFECT_TYPE_BASS_BOOST,
			UpdateService.EFFECT_TYPE_VIRTUALIZER, UpdateService.EFFECT_TYPE_PRESET_REVERB};

	/** The service that createService made. */
	public static UpdateService service;
	private static final Map<String, Service> running = new HashMap<String, Service>();
	private static Application runningApp;

	/** The device's audio effects of these types. */
	public static void registerEffects(UUID... types) {
		for (UUID type : types) {
			ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
					AudioEffect.EFFECT_INSERT, type.toString(), "host"));
		}
	}

	/** The device can play this media. */
	public static void addMedia(String source) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	/** Creates the service as Android would and hands its binder to whoever binds to it. */
	public static UpdateService createService() {
		service = create(UpdateService.class);
		return service;
	}

	/** Creates a service of the app as Android would and hands its binder to whoever binds to it. */
	public static <T extends Service> T create(Class<T> type) {
		T created = Robolectric.buildService(type).create().get();
		services().put(type.getName(), created);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), type), created.onBind(null));
		return created;
	}

	/** The services running in this test's application. */
	private static Map<String, Service> services() {
		if (runningApp != app()) {
			running.clear();
			runningApp = app();
		}
		return running;
	}

	/**
	 * Android hands each startService call to the running service; returns the last result.
	 * Robolectric lists bindService calls among the starts too: an intent that was both started
	 * and bound is one start.
	 */
	public static int deliverStarts() {
		int result = -1;
		Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null;) {
			Service target = services().get(intent.getComponent().getClassName());
			if (target != null && delivered.add(intent)) {
				result = target.onStartCommand(intent, 0, 1);
			}
		}
		Screen.idle();
		return result;
	}

	/** The stand-in skin server runs on this machine, and the app's skin server setting names it. */
	public static void skinServer() throws IOException {
		if (System.getProperty("skins.server") == null) {
			System.setProperty("skins.server", SkinServer.url(SkinServer.start(0)));
		}
	}

	/** Where the push server's name leads. */
	public static volatile InetSocketAddress pushServerAddress;

	/**
	 * The stand-in push server runs on this machine, and the JVM's network leads the app's push
	 * server name (Constants.SERVER_URL) to it.
	 */
	public static void pushServer() throws IOException {
		if (pushServerAddress == null) {
			pushServerAddress = new InetSocketAddress("127.0.0.1", PushServer.start(0).getAddress().getPort());
			final String host = Uri.parse(com.jalneren.cloud.messenger.client.Constants.SERVER_URL).getHost();
			ProxySelector.setDefault(new ProxySelector() {
				public List<Proxy> select(URI uri) {
					return Collections.singletonList(host.equals(uri.getHost())
							? new Proxy(Proxy.Type.HTTP, pushServerAddress) : Proxy.NO_PROXY);
				}

				public void connectFailed(URI uri, SocketAddress address, IOException e) {
				}
			});
		}
	}

	/** This device has no app store: its billing service cannot be bound. */
	public static void noStore() {
		shadowOf(app()).declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
	}

	/** A widget of this provider placed on the home screen, as the launcher and Android do it. */
	public static int placeWidget(Class<? extends AppWidgetProvider> provider, int layout) {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		int id = shadowOf(manager).createWidget(provider, layout);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app(), provider);
		shadowOf(manager).putWidgetInfo(id, info);
		return id;
	}

	/** Installs the unlock-key app signed like this app: the full version. */
	public static void installUnlocker() {
		Signature signature = new Signature("0102030405");
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
				new Signature[] {signature};
		PackageInfo unlocker = new PackageInfo();
		unlocker.packageName = Uri.parse(app().getString(R.string.market_unlocker)).getQueryParameter("id");
		unlocker.signatures = new Signature[] {signature};
		shadowOf(app().getPackageManager()).installPackage(unlocker);
	}

	/** Everything the host does, then the launcher activity of the manifest, started and shown. */
	public static <T extends android.app.Activity> ActivityController<T> start() throws Exception {
		return start(ALL_EFFECTS);
	}

	/** The same on a device that has only these effects. */
	public static <T extends android.app.Activity> ActivityController<T> start(UUID... effects) throws Exception {
		registerEffects(effects);
		addMedia("android.resource://" + app().getPackageName() + "/" + R.raw.test_cbr);
		createService();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(launch, 0);
		ActivityInfo info = found.get(0).activityInfo;
		launch.setClassName(info.packageName, info.name);
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(info.name);
		return Robolectric.buildActivity(type, launch).setup();
	}
}
