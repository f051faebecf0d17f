/*
 * Checks that a track change reported by a music player makes the update service look up the
 * artist's genre and apply a matching preset. Each test points the genre finder at a local
 * GenreApiServer on a free port. It also turns automatic detection on and sets preset 1 as the
 * starting value. trackChanged drives the broadcast, the service start and the finder task through
 * to completion.
 */
package com.jalneren.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.eldavia.api.v4.GenreApiServer;
import com.jalneren.equalizer.detect.EldaViaGenreFinder;
import com.jalneren.equalizer.services.UpdateService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GenreLookupTest {

	private final Context app = Host.app();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private HttpServer server;
	private UpdateService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and the finder's static URL is then pointed at
		// it.
		server = GenreApiServer.start(0);
		EldaViaGenreFinder.apiUrl = GenreApiServer.url(server);
		prefs.edit().putBoolean(UpdateService.PREFS_AUTO_DETECT, true).putInt("preset", 1).commit();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private AsyncTask<?, ?, ?> trackChanged(String artist) throws Exception {
		Host.registerEffects(Host.ALL_EFFECTS);
		service = Host.createService();
		app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", artist).putExtra("playing", true));
		Screen.idle();
		Host.deliverStarts();
		// The service's private task field is read by reflection; it stays null when no lookup was
		// started.
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(service, "mGenreFinderTask");
		if (task != null) {
			// Waits for the lookup, then idles again so that results posted back to the main
			// thread are applied.
			task.get(10, TimeUnit.SECONDS);
			Screen.idle();
		}
		return task;
	}

	@Test
	public void theArtistsFirstGenreThatMapsToAPresetIsApplied() throws Exception {
		Host.installUnlocker();
		trackChanged("The Quiet Ones");
		assertEquals(8, prefs.getInt("preset", -1));
		assertEquals(app.getString(R.string.applying_equalizer_preset) + " Jazz", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnknownArtistLeavesTheEqualizerAsItWas() throws Exception {
		Host.installUnlocker();
		trackChanged("Nobody Known");
		assertEquals(1, prefs.getInt("preset", -1));
		assertFalse(org.robolectric.Shadows.shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void theLimitedVersionMakesNoLookup() throws Exception {
		// Without installUnlocker, no lookup task is made and the preset stays 1.
		assertNull(trackChanged("The Quiet Ones"));
		assertEquals(1, prefs.getInt("preset", -1));
	}
}
