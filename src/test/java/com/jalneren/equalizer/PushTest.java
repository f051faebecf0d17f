/*
 * Drives the app's cloud-messaging client end to end against the test push server, covering
 * registration, notification, dialog and queued messages. Each test fakes a delivered message by
 * broadcasting a GCM receive intent to the app's own package. It then pumps the main looper and
 * the queued service starts so the push service's worker can handle the message. Because that
 * handling finishes on the worker, results are polled with waitFor rather than read at once. Tests
 * that open a link first register a fake browser so the view intent can resolve.
 */
package com.jalneren.equalizer;

import static com.jalneren.equalizer.Screen.idle;
import static com.jalneren.equalizer.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.jalneren.cloud.messenger.client.DialogNotificationActivity;
import com.jalneren.cloud.messenger.client.GCMIntentService;
import com.jalneren.equalizer.activities.MainActivity;
import com.jalneren.equalizer.activities.SettingsActivity;
import com.jalneren.push.PushServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Application context shared by the tests; its package name is what routes each faked message
	 * to this app.
	 */
	private final Context app = Host.app();

	/**
	 * Before each test Host is given the push server and the GCM intent service, which
	 * registration and message handling below rely on.
	 */
	@Before
	public void setUp() throws Exception {
		Host.pushServer();
		Host.create(GCMIntentService.class);
	}

	/** The push service delivers a message to the app. */
	private void push(String type, String title, String content, String extraKey, String extraValue) {
		// The client reads the type, title and content extras to choose and fill the message;
		// setPackage keeps the broadcast to this app's receivers.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("type", type).putExtra("title", title).putExtra("content", content);
		// At most one optional extra is added, such as intent, uriIntent or expireTime; a null key
		// skips it, as the plain queued message does.
		if (extraKey != null) {
			message.putExtra(extraKey, extraValue);
		}
		app.sendBroadcast(message);
		// Idling lets the receiver run, and deliverStarts then hands any service start it made to
		// the service, so the message reaches the worker.
		idle();
		Host.deliverStarts();
	}

	/** The next activity started, once the push service's worker has got that far. */
	private static Intent nextStarted() {
		// A one-element array lets the lambda keep the intent it polled, since a lambda can't
		// assign a local; getNextStartedActivity removes what it returns, so the value can't be
		// fetched again.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(Host.app()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** A browser on this device. */
	private void installBrowser() {
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		// The resolve info is registered for exactly the news URI, so only a view intent for that
		// URI resolves to this browser.
		browser.filter = new IntentFilter(Intent.ACTION_VIEW);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://example.com/news")), browser);
	}

	@Test
	public void startingTheAppRegistersTheDeviceAndAFailedServerPostUnregisters() throws Exception {
		// The unlocker is installed first so the registration sent to the server carries unlocked
		// as true.
		Host.installUnlocker();
		Host.start();
		Host.deliverStarts();
		// Server registration finishes in the background, so the test polls for it before reading
		// the ID.
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
		String id = GCMRegistrar.getRegistrationId(app);
		Map<String, String> registration = PushServer.registrations().get(id);
		assertEquals("true", registration.get("unlocked"));
		assertEquals(app.getPackageName(), registration.get("packageName"));

		// the device is registered, but not on the server, which can't be reached now
		GCMRegistrar.setRegisteredOnServer(app, false);
		// The working address is saved and restored in finally so later tests still reach the
		// server.
		InetSocketAddress server = Host.pushServerAddress;
		Host.pushServerAddress = new InetSocketAddress("127.0.0.1", 1);
		try {
			// Starting the main screen while the on-server flag is false makes the app post the
			// registration again; the failed post should clear the registration ID, which the loop
			// polls for while delivering service starts.
			Robolectric.buildActivity(MainActivity.class).setup();
			waitFor(() -> {
				Host.deliverStarts();
				return GCMRegistrar.getRegistrationId(app).isEmpty();
			});
		} finally {
			Host.pushServerAddress = server;
		}
	}

	@Test
	public void aNotificationMessageIsPostedAndOpensItsIntent() {
		push("notification", "News", "Something new", "intent", SettingsActivity.class.getName());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification message is expected under ID 0, and the second push reuses that ID
		// instead of adding another.
		waitFor(() -> shadowOf(manager).getNotification(0) != null);
		Notification shown = shadowOf(manager).getNotification(0);
		assertEquals("News", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Something new", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent is a pending intent, so its saved intent is read to check it targets
		// the settings screen named in the intent extra.
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		installBrowser();
		push("notification", "Web", "Read more", "uriIntent", "http://example.com/news");
		// Since ID 0 already holds a notification, the test waits for its title to become the
		// second message's rather than for one to appear.
		waitFor(() -> "Web".contentEquals(shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("http://example.com/news", shadowOf(shadowOf(manager).getNotification(0).contentIntent)
				.getSavedIntent().getDataString());
	}

	@Test
	public void aDialogMessageOpensItsDialogWhoseOkOpensTheUri() {
		installBrowser();
		push("dialog", "Hello", "A message for you", "uriIntent", "http://example.com/news");
		// A dialog message starts DialogNotificationActivity instead of posting a notification;
		// that started intent is then used to build the activity.
		Intent dialog = nextStarted();
		assertEquals(DialogNotificationActivity.class.getName(), dialog.getComponent().getClassName());
		DialogNotificationActivity screen = Robolectric.buildActivity(DialogNotificationActivity.class, dialog).setup().get();
		AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Hello", shadowOf(shown).getTitle().toString());
		assertEquals("A message for you", shadowOf(shown).getMessage().toString());
		// OK starts the view intent for the URI and finishes the dialog screen.
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("http://example.com/news", shadowOf(Host.app()).getNextStartedActivity().getDataString());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aQueuedMessageShowsAtTheNextStartUnlessItExpired() throws Exception {
		// A queued message is stored with pendingMessage set and only shown when the app next
		// starts.
		push("queued", "Later", "Shown at the next start", null, null);
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pendingMessage", false));
		Host.start();
		Intent shown = null;
		// A start can launch several activities; the loop drains them all and keeps the dialog
		// one.
		for (Intent started; (started = shadowOf(Host.app()).getNextStartedActivity()) != null;) {
			if (DialogNotificationActivity.class.getName().equals(started.getComponent().getClassName())) {
				shown = started;
			}
		}
		assertNotNull(shown);
		assertEquals("Shown at the next start", shown.getStringExtra(DialogNotificationActivity.MESSAGE));

		// The message expires 300 ms after sending and the test sleeps 400 ms, so sent at t it
		// expires at t+300 and the start comes after t+400.
		push("queued", "Soon stale", "Expires at once", "expireTime", String.valueOf(System.currentTimeMillis() + 300));
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pendingMessage", false));
		Thread.sleep(400);
		Host.start();
		// Draining every started activity checks that none is the dialog.
		for (Intent started; (started = shadowOf(Host.app()).getNextStartedActivity()) != null;) {
			assertTrue(!DialogNotificationActivity.class.getName().equals(started.getComponent().getClassName()));
		}
	}
}
