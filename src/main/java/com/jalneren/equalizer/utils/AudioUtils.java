/*
 * Wraps the platform Equalizer effect with preset handling. It lists stock and custom presets only
 * when the device reports an equalizer effect. It applies a preset's band gains clamped to the
 * device range and stores the applied preset id in default shared preferences, so getCurrentPreset
 * and lookupGenre can read it back. For automatic presets, getMusicGenre turns a content URI into
 * a file path, ReadMetadata finds the media-store genre whose members include that path, and
 * lookupGenre maps the genre text to a custom or stock preset, applies it and posts GENRE_FOUND to
 * the caller's Handler. Static helpers build an ID3 genre table and check for or open the system
 * effect panel and sound settings.
 */
package com.jalneren.equalizer.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalneren.equalizer.R;
import com.jalneren.equalizer.data.EqualizerPreset;
import com.jalneren.equalizer.data.Genres;
import com.jalneren.equalizer.services.UpdateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AudioUtils {
	/**
	 * UUID for the Equalizer effect
	 */
	public static final UUID EFFECT_TYPE_EQUALIZER = UUID.fromString("0bed4300-ddd6-11db-8f34-0002a5d5c51b");
	/**
	 * preference key of the currently applied equalizer preset
	 */
	private static final String PREF_PRESET = "preset";
	/**
	 * preference key for the status shortcut preference
	 */
	private static final String PREF_STATUSSHORTCUT = "statusShortcut";

	private static final String TAG = "Equalizer";

	/**
	 * message code for genre found to preset event
	 */
	public static final int GENRE_FOUND = 101;

	private Context context;
	private SharedPreferences prefs;
	private boolean isEqualizerSupported = false;
	/**
	 * Base of the genre table queried in ReadMetadata; makeGenreUri appends an id and "members" to
	 * it for per-genre member queries.
	 */
	private Uri GENRES_URI = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

	public AudioUtils(Context context) {
		this.context = context;
		// Support is probed once here by scanning AudioEffect.queryEffects, and the cached result
		// gates both preset getters for the life of this object.
		isEqualizerSupported = this.isEffectSupported(AudioUtils.EFFECT_TYPE_EQUALIZER);

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns null, not an empty list, when the device has no equalizer effect, so callers must
	 * check for null before iterating.
	 */
	public List<EqualizerPreset> getEqualizerPresets() {
		List<EqualizerPreset> equalizerPresets = null;
		if (isEqualizerSupported) {
			equalizerPresets = EqualizerPreset.getStockEqualizerPresets(context);
		}
		return equalizerPresets;
	}

	/**
	 * Same null rule as getEqualizerPresets, but for user-saved presets.
	 */
	public List<EqualizerPreset> getEqualizerCustomPresets() {
		List<EqualizerPreset> equalizerPresets = null;
		if (isEqualizerSupported) {
			equalizerPresets = EqualizerPreset.getCustomEqualizerPresets(context);
		}
		return equalizerPresets;
	}

	public void applyEqualizerPreset(EqualizerPreset preset, Equalizer eq) {
		if (preset != null) {
			try {
				// Each gain is clamped into the device range before it is set; for example, with a
				// range of [-1500, 1500] a gain of 2000 is set as 1500 and -1800 as -1500.
				short bandLevelRangeMax = eq.getBandLevelRange()[1];
				short bandLevelRangeMin = eq.getBandLevelRange()[0];
				for (EqualizerPreset.EqualizerPresetBand b : preset.getBands()) {
					short level = (short)b.getGain();
					if (level > bandLevelRangeMax) {
						level = bandLevelRangeMax;
					} else if (level < bandLevelRangeMin) {
						level = bandLevelRangeMin;
					}
					// The band's stored position is used directly as the equalizer band index.
					eq.setBandLevel((short)b.getPosition(), level);
				}
			} catch (UnsupportedOperationException msg) {
				Log.w(TAG, msg);
				Toast.makeText(context, R.string.equalizerUnsupportedExceptionSet, Toast.LENGTH_LONG).show();
			} catch (RuntimeException msg) {
				Log.w(TAG, msg);
			}

			// save settings
			prefs.edit().putInt(AudioUtils.PREF_PRESET, preset.getId()).commit();

			// if a notification for the equalizer is active we need to call
			// this method to reflect changes
			updateNotification();
		}
	}

	public EqualizerPreset getCurrentPreset() {
		EqualizerPreset preset = null;
		int presetId = prefs.getInt(AudioUtils.PREF_PRESET, -1);
		// The default -1 means nothing was saved; any id of 0 or below is treated the same and
		// yields null.
		if (presetId > 0) {
			preset = EqualizerPreset.getEqualizerPresetById(context, presetId);
		}
		return preset;
	}

	/**
	 * saves the current band levels of the equalizer as a new preset
	 * 
	 * @param name
	 * @return id of the new preset
	 */
	public int savePreset(String name, Equalizer equalizer, String genre) {
		// Levels are read from the live equalizer in band order 0..n-1, so the saved list index
		// matches the band index.
		List<Integer> levels = getBands(equalizer);
		return EqualizerPreset.AddPreset(context, name, levels, genre);
	}

	/**
	 * returns the current band levels of the equalizer
	 */
	private List<Integer> getBands(Equalizer equalzier) {
		List<Integer> bands = new ArrayList<Integer>();
		for (short i = 0; i < equalzier.getNumberOfBands(); i++) {
			bands.add(Integer.valueOf(equalzier.getBandLevel(i)));
		}
		return bands;
	}

	/**
	 * refreshes the notification area shortcut, if it is turned on
	 */
	public void updateNotification() {
		// Does nothing unless the status shortcut preference is on, which defaults to on.
		boolean visible = prefs.getBoolean(AudioUtils.PREF_STATUSSHORTCUT, true);
		if (visible) {
			// Explicit intent to UpdateService carrying the job extra that tells the service the
			// foreground notification must be rebuilt.
			Intent i = new Intent();
			i.setClass(context, UpdateService.class);
			i.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_FOREGROUND_SERVICE_CHANGED);
			context.startService(i);
		}
	}

	/**
	 * Returns true as soon as a file path is found, even if no genre or preset is matched later,
	 * because ReadMetadata reports nothing back. The whole lookup runs on the calling thread and
	 * makes one media-store query per genre.
	 */
	public boolean getMusicGenre(Uri contentUri, Handler mHandler, Equalizer equalizer) {
		boolean preset_set = false;
		String filename = getFilenameFromUri(contentUri);
		if (filename != null) {
			ReadMetadata(filename, mHandler, equalizer);
			preset_set = true;
		} else {
			Log.d(TAG, "couldNotFindMetaFile: " + contentUri.toString());
			preset_set = false;
		}
		return preset_set;
	}

	/**
	 * Checks if a given effect uuid is supported
	 * 
	 * @param uuid
	 */
	private boolean isEffectSupported(UUID uuid) {
		// If the effect query throws either error, effects stays null and the method returns
		// false, so the equalizer is treated as unsupported.
		AudioEffect.Descriptor[] effects = null;
		try {
			effects = AudioEffect.queryEffects();
		} catch (ExceptionInInitializerError msg) {
			Log.w(TAG, msg);
		} catch (OutOfMemoryError msg) {
			Log.w(TAG, msg);
		}
		if (effects != null) {
			for (AudioEffect.Descriptor descrip : effects) {
				if (descrip.type.equals(uuid)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Works in two passes: first it loads every genre id and name into a map, then it queries each
	 * genre's member list for a row whose DATA column matches the file path.
	 */
	private void ReadMetadata(String mFilename, Handler mHandler, Equalizer equalizer) {
		final String GENRE_ID = "_id";
		final String GENRE_NAME = "name";
		// map of genre id to genre name from the media store
		HashMap<String, String> map = new HashMap<String, String>();
		Cursor genresCursor = context.getContentResolver().query(GENRES_URI, new String[] {GENRE_ID, GENRE_NAME}, null, null, null);
		// On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped and the
		// map stays empty.
		genresCursor.moveToFirst();
		String genreKey;
		String genreName;
		while (!genresCursor.isAfterLast()) {
			genreKey = genresCursor.getString(0);
			genreName = genresCursor.getString(1);
			map.put(genreKey, genreName);
			genresCursor.moveToNext();
		}
		genresCursor.close();
		Uri genreUri;
		String mGenre = "";
		// HashMap iteration order is not fixed, so when a file belongs to several genres, which
		// one is chosen is not defined.
		for (String key : map.keySet()) {
			genreUri = makeGenreUri(key);
			// The path is passed as the LIKE pattern with no wildcards added, so matching is
			// against the whole path.
			Cursor membersCursor = context.getContentResolver().query(genreUri, new String[] {MediaStore.Audio.Media.DATA},
					MediaStore.Audio.Media.DATA + " LIKE ?", new String[] {mFilename}, null);
			// The first genre with at least one matching member wins; each members cursor is
			// closed on both the match and no-match paths.
			if (membersCursor.getCount() != 0) {
				mGenre = map.get(key);
				membersCursor.close();
				break;
			}
			membersCursor.close();
		}
		// mGenre stays empty when no genre contains the file, and then no preset lookup happens.
		if (!TextUtils.isEmpty(mGenre)) {
			Log.i(TAG, "genre = " + mGenre);
			lookupGenre(mGenre, mHandler, equalizer);
		} else {
			Log.i(TAG, "No genre data found for this song.");
		}
	}

	/**
	 * Matches the genre text against custom presets first, so a user preset wins over a stock one.
	 * If there is no custom match, it falls back to the stock Genres table. Returns true whenever
	 * a preset id is found, even if nothing was applied.
	 */
	public boolean lookupGenre(String mGenre, Handler mHandler, Equalizer equalizer) {
		Context ctx = context;
		int presetId = -1;
		boolean preset_set = false;
		// cleanup inputstring
		mGenre = mGenre.trim().toLowerCase().trim();

		// first check if we have some custom presets by user
		List<EqualizerPreset> eqPresets = EqualizerPreset.getCustomEqualizerPresets(ctx);
		if (eqPresets != null && eqPresets.size() > 0) {
			for (EqualizerPreset preset : eqPresets) {
				if (preset.getGenre() != null) {
					// cleanup inputstring
					String currentGenre = preset.getGenre().toLowerCase().trim();
					// Both sides are lowercased, and a match is an exact name or a preset genre at
					// the start or end of the song genre. For example, "Progressive Rock " is
					// cleaned to "progressive rock" and matches a preset genre "Rock" through
					// endsWith. The first match in list order wins.
					if (mGenre.equalsIgnoreCase(currentGenre) || mGenre.startsWith(currentGenre) || mGenre.endsWith(currentGenre)) {
						presetId = preset.getId();
						Log.i(TAG, "found preset for genre: " + mGenre + " preset: " + presetId);
						break;
					}
				}
			}
		}
		// if its not a user preset, then lookup one of the stock presets
		if (presetId == -1) {
			// Stock entries map a genre name to a stock preset id and use the same prefix/suffix
			// rule; a short key such as "pop" also matches "pop-folk".
			for (Map.Entry<String, Integer> genreSet : Genres.MUSIC_GENRES.entrySet()) {
				// cleanup inputstring
				String currentGenre = genreSet.getKey().toLowerCase().trim();
				if (mGenre.equalsIgnoreCase(currentGenre) || mGenre.startsWith(currentGenre) || mGenre.endsWith(currentGenre)) {
					presetId = genreSet.getValue();
					Log.i(TAG, "found preset for genre: " + mGenre + " preset: " + presetId);
					break;
				}
			}
		}
		// apply the preset if we have found one
		if (presetId != -1) {
			// If the found preset is already the saved current one, nothing is applied and no
			// message is sent, but the method still returns true.
			int currentPreset = prefs.getInt(AudioUtils.PREF_PRESET, -1);
			if (currentPreset != presetId) {
				// With no equalizer, a match is reported as true without applying the preset or
				// notifying the handler.
				if (equalizer != null) {
					EqualizerPreset preset = EqualizerPreset.getEqualizerPresetById(ctx, presetId);
					applyEqualizerPreset(preset, equalizer);
					// send a message to fire a toast
					Message msg = Message.obtain(mHandler, GENRE_FOUND, preset.getName());
					mHandler.sendMessage(msg);
				}
			}
			preset_set = true;
		} else {
			Log.i(TAG, "no preset for genre: " + mGenre);
			preset_set = false;
		}
		return preset_set;
	}

	private Uri makeGenreUri(String mGenreId) {
		final String CONTENTDIR = "members";
		// For genre id "5" this yields the genres URI followed by "/5/members".
		return Uri.parse(GENRES_URI.toString() + "/" + mGenreId + "/" + CONTENTDIR);
	}

	/**
	 * Returns the DATA column of the first row, or null when there is no cursor or no rows, or the
	 * row lacks the DATA column.
	 */
	private String getFilenameFromUri(Uri uri) {
		String filename = null;
		try {
			// A null projection returns all columns, and the selection is empty, so the first row
			// of whatever the URI resolves to is used.
			Cursor c = context.getContentResolver().query(uri, null, "", null, null);
			if (c == null) {
				filename = null;
			} else if (c.getCount() == 0) {
				c.close();
				filename = null;
			} else {
				c.moveToFirst();
				try {
					int colIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					filename = c.getString(colIndex);
				} finally {
					c.close();
				}
			}
		} catch (IllegalStateException | IllegalArgumentException exc) {
			Log.w(TAG, exc);
			Log.w(TAG, String.format("Could not find song %s when looking up genre info", uri.toString()));
			filename = null;
		}
		return filename;
	}

	/**
	 * Returns a map of id => genre name for the id3 genre fields
	 */
	public static Map<Integer, String> getId3GenresMap() {
		// The map is built on the first call, holding ids 0 through 147, and the same instance is
		// returned afterward.
		if (id3genres == null) {
			id3genres = new HashMap<Integer, String>(147);
			id3genres.put(0, "Blues");
			id3genres.put(1, "Classic Rock");
			id3genres.put(2, "Country");
			id3genres.put(3, "Dance");
			id3genres.put(4, "Disco");
			id3genres.put(5, "Funk");
			id3genres.put(6, "Grunge");
			id3genres.put(7, "Hip-Hop");
			id3genres.put(8, "Jazz");
			id3genres.put(9, "Metal");
			id3genres.put(10, "New Age");
			id3genres.put(11, "Oldies");
			id3genres.put(12, "Other");
			id3genres.put(13, "Pop");
			id3genres.put(14, "R&B");
			id3genres.put(15, "Rap");
			id3genres.put(16, "Reggae");
			id3genres.put(17, "Rock");
			id3genres.put(18, "Techno");
			id3genres.put(19, "Industrial");
			id3genres.put(20, "Alternative");
			id3genres.put(21, "Ska");
			id3genres.put(22, "Death Metal");
			id3genres.put(23, "Pranks");
			id3genres.put(24, "Soundtrack");
			id3genres.put(25, "Euro-Techno");
			id3genres.put(26, "Ambient");
			id3genres.put(27, "Trip-Hop");
			id3genres.put(28, "Vocal");
			id3genres.put(29, "Jazz+Funk");
			id3genres.put(30, "Fusion");
			id3genres.put(31, "Trance");
			id3genres.put(32, "Classical");
			id3genres.put(33, "Instrumental");
			id3genres.put(34, "Acid");
			id3genres.put(35, "House");
			id3genres.put(36, "Game");
			id3genres.put(37, "Sound Clip");
			id3genres.put(38, "Gospel");
			id3genres.put(39, "Noise");
			id3genres.put(40, "AlternRock");
			id3genres.put(41, "Bass");
			id3genres.put(42, "Soul");
			id3genres.put(43, "Punk");
			id3genres.put(44, "Space");
			id3genres.put(45, "Meditative");
			id3genres.put(46, "Instrumental Pop");
			id3genres.put(47, "Instrumental Rock");
			id3genres.put(48, "Ethnic");
			id3genres.put(49, "Gothic");
			id3genres.put(50, "Darkwave");
			id3genres.put(51, "Techno-Industrial");
			id3genres.put(52, "Electronic");
			id3genres.put(53, "Pop-Folk");
			id3genres.put(54, "Eurodance");
			id3genres.put(55, "Dream");
			id3genres.put(56, "Southern Rock");
			id3genres.put(57, "Comedy");
			id3genres.put(58, "Cult");
			id3genres.put(59, "Gangsta");
			id3genres.put(60, "Top 40");
			id3genres.put(61, "Christian Rap");
			id3genres.put(62, "Pop/Funk");
			id3genres.put(63, "Jungle");
			id3genres.put(64, "Native American");
			id3genres.put(65, "Cabaret");
			id3genres.put(66, "New Wave");
			id3genres.put(67, "Psychadelic");
			id3genres.put(68, "Rave");
			id3genres.put(69, "Showtunes");
			id3genres.put(70, "Trailer");
			id3genres.put(71, "Lo-Fi");
			id3genres.put(72, "Tribal");
			id3genres.put(73, "Acid Punk");
			id3genres.put(74, "Acid Jazz");
			id3genres.put(75, "Polka");
			id3genres.put(76, "Retro");
			id3genres.put(77, "Musical");
			id3genres.put(78, "Rock & Roll");
			id3genres.put(79, "Hard Rock");
			id3genres.put(80, "Folk");
			id3genres.put(81, "Folk-Rock");
			id3genres.put(82, "National Folk");
			id3genres.put(83, "Swing");
			id3genres.put(84, "Fast Fusion");
			id3genres.put(85, "Bebob");
			id3genres.put(86, "Latin");
			id3genres.put(87, "Revival");
			id3genres.put(88, "Celtic");
			id3genres.put(89, "Bluegrass");
			id3genres.put(90, "Avantgarde");
			id3genres.put(91, "Gothic Rock");
			id3genres.put(92, "Progressive Rock");
			id3genres.put(93, "Psychedelic Rock");
			id3genres.put(94, "Symphonic Rock");
			id3genres.put(95, "Slow Rock");
			id3genres.put(96, "Big Band");
			id3genres.put(97, "Chorus");
			id3genres.put(98, "Easy Listening");
			id3genres.put(99, "Acoustic");
			id3genres.put(100, "Humour");
			id3genres.put(101, "Speech");
			id3genres.put(102, "Chanson");
			id3genres.put(103, "Opera");
			id3genres.put(104, "Chamber Music");
			id3genres.put(105, "Sonata");
			id3genres.put(106, "Symphony");
			id3genres.put(107, "Booty Bass");
			id3genres.put(108, "Primus");
			id3genres.put(109, "Porn Groove");
			id3genres.put(110, "Satire");
			id3genres.put(111, "Slow Jam");
			id3genres.put(112, "Club");
			id3genres.put(113, "Tango");
			id3genres.put(114, "Samba");
			id3genres.put(115, "Folklore");
			id3genres.put(116, "Ballad");
			id3genres.put(117, "Power Ballad");
			id3genres.put(118, "Rhythmic Soul");
			id3genres.put(119, "Freestyle");
			id3genres.put(120, "Duet");
			id3genres.put(121, "Punk Rock");
			id3genres.put(122, "Drum Solo");
			id3genres.put(123, "Acapella");
			id3genres.put(124, "Euro-House");
			id3genres.put(125, "Dance Hall");
			id3genres.put(126, "Goa");
			id3genres.put(127, "Drum&Bass");
			id3genres.put(128, "Club-House");
			id3genres.put(129, "Hardcore");
			id3genres.put(130, "Terror");
			id3genres.put(131, "Indie");
			id3genres.put(132, "BritPop");
			id3genres.put(133, "Negerpunk");
			id3genres.put(134, "PolskPunk");
			id3genres.put(135, "Beat");
			id3genres.put(136, "ChristianGangstaRap");
			id3genres.put(137, "HeavyMetal");
			id3genres.put(138, "BlackMetal");
			id3genres.put(139, "Crossover");
			id3genres.put(140, "ContemporaryChristian");
			id3genres.put(141, "ChristianRock");
			id3genres.put(142, "Merengue");
			id3genres.put(143, "Salsa");
			id3genres.put(144, "ThrashMetal");
			id3genres.put(145, "Anime");
			id3genres.put(146, "JPop");
			id3genres.put(147, "SynthPop");
		}
		return id3genres;
	}
	/**
	 * Null until getId3GenresMap fills it on first use.
	 */
	private static Map<Integer, String> id3genres = null;

	/*
	 * returns true if at most one activity handles the
	 * audio effect control panel intent
	 */
	public static boolean isOnlyMusicFxApp(Context ctx) {
		Intent i = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
		// GET_DISABLED_COMPONENTS counts disabled activities too, so a disabled panel still counts
		// toward the total. The method returns true when no activity matches.
		List<ResolveInfo> ris = ctx.getPackageManager().queryIntentActivities(i, PackageManager.GET_DISABLED_COMPONENTS);
		if (ris.size() > 1) {
			// more then one application
			return false;
		} else {
			return true;
		}
	}

	public static boolean isControlPanelPickerInstalled(Context ctx) {
		boolean customPickerInstalled = false;
		PackageManager pm = ctx.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which leaves
			// the result false; it never returns null for a present package here.
			PackageInfo pi = pm.getPackageInfo("com.android.musicfx", 0);
			if (pi != null)
				customPickerInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, e.getLocalizedMessage());
		}
		return customPickerInstalled;
	}

	public static void launchMusicFxActivity(Context ctx) {
		Intent mIntent = new Intent();
		// Despite the method's name, this opens the system sound settings screen; if no activity
		// handles it, a short toast is shown instead.
		mIntent.setAction(Settings.ACTION_SOUND_SETTINGS);
		try {
			ctx.startActivity(mIntent);
		} catch (ActivityNotFoundException exc) {
			Log.d(TAG, exc.getMessage());
			Toast.makeText(ctx, R.string.sound_settings_not_found, Toast.LENGTH_SHORT).show();
		}
	}
}
