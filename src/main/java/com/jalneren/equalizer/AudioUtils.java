/*
 * Wraps a Context and its default SharedPreferences to manage equalizer presets. The constructor
 * probes whether the device reports an equalizer effect, and the preset list getters return null
 * when it does not. Applying a preset clamps each band gain into the Equalizer's range, stores the
 * preset id under "preset" and asks UpdateService to refresh its foreground notification. Genre
 * matching resolves a song URI to a file path, finds that path among MediaStore genre members,
 * maps the genre name to a preset id through Genres.MUSIC_GENRES, applies the preset and posts
 * GENRE_FOUND to the caller's Handler. Static helpers supply an ID3 genre table and check for or
 * open system sound panels.
 */
package com.jalneren.equalizer;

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
import android.text.TextUtils;
import android.widget.Toast;

import com.jalneren.equalizer.data.EqualizerPreset;
import com.jalneren.equalizer.data.Genres;
import com.jalneren.equalizer.services.UpdateService;
import com.jalneren.equalizer.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AudioUtils{
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Fixed once in the constructor; while it is false, both preset getters return null rather
	 * than an empty list.
	 */
	private boolean isEqualizerSupported = false;
	/**
	 * Compared with each AudioEffect descriptor's type in isEffectSupported.
	 */
	public static final UUID EFFECT_TYPE_EQUALIZER = UUID.fromString("0bed4300-ddd6-11db-8f34-0002a5d5c51b");
	/**
	 * Message "what" code posted by lookupGenre; the message object is the applied preset's name.
	 */
	public static final int GENRE_FOUND = 101;

	public AudioUtils(Context context) {
		this.context = context;
		// Each new instance queries the platform's effect list again.
		isEqualizerSupported = isEffectSupported(EFFECT_TYPE_EQUALIZER);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/*
	 * EQ Presets
	 */

	public List<EqualizerPreset> getEqualizerPresets() {
		// Callers must handle a null result on devices without an equalizer effect.
		if (isEqualizerSupported) {
			return EqualizerPreset.getStockEqualizerPresets(context);
		}
		return null;
	}

	public List<EqualizerPreset> getEqualizerCustomPresets() {
		if (isEqualizerSupported) {
			return EqualizerPreset.getCustomEqualizerPresets(context);
		}
		return null;
	}

	/**
	 * Does nothing for a null preset. The id is saved and the notification is updated after the
	 * try block, so this still happens when a band fails partway through, and bands set before the
	 * failure keep their new levels.
	 */
	public void applyEqualizerPreset(EqualizerPreset preset, Equalizer eq) {
		if(preset != null){
		try {
			// getBandLevelRange returns {min, max} in millibels. With a range of {-1500, 1500}, a
			// gain of 2000 is set as 1500 and a gain of -1800 is set as -1500.
			short maxStval = eq.getBandLevelRange()[1];
			short minStval = eq.getBandLevelRange()[0];
			for (EqualizerPreset.EqualizerPresetBand band : preset.getBands()) {
				short bval = (short) band.getGain();
				// clamp the gain to the range supported by the equalizer
				if (bval > maxStval) {
					bval = maxStval;
				} else if (bval < minStval) {
					bval = minStval;
				}
				// The band's position is used directly as the Equalizer band index.
				eq.setBandLevel((short) band.getPosition(), bval);
			}
		} catch (UnsupportedOperationException e) {
			Log.w("EqualizerApp", e);
			Toast.makeText(context, R.string.equalizerUnsupportedExceptionSet, Toast.LENGTH_LONG).show();
		} catch (RuntimeException e) {
			Log.w("EqualizerApp", e);
		}
		// commit writes synchronously, so getCurrentPreset sees the new id as soon as this
		// returns.
		prefs.edit().putInt("preset", preset.getId()).commit();
		updateNotification();
		}
	}

	public EqualizerPreset getCurrentPreset() {
		// Only positive ids count; the default -1 and any stored zero or negative value give null.
		int id = prefs.getInt("preset", -1);
		return ((id > 0) ? EqualizerPreset
				.getEqualizerPresetById(context, id) : null);
	}

	public int savePreset(String name, Equalizer eq) {
		// Saves the Equalizer's current levels as a new preset, in band order.
		return EqualizerPreset.AddPreset(context, name, getBands(eq), null);
	}

	private List<Integer> getBands(Equalizer eq) {
		List<Integer> b = new ArrayList<Integer>();
		// List index i holds the level of band i, so the list size equals getNumberOfBands.
		for (short i = 0; i < eq.getNumberOfBands(); i++) {
			b.add(Integer.valueOf(eq.getBandLevel(i)));
		}
		return b;
	}

	public void updateNotification() {
		boolean showStatusShortcut = prefs.getBoolean(
				"statusShortcut", true);
		// The service is started only when "statusShortcut" is on. It defaults to on.
		if (showStatusShortcut) {
			Intent notIntent = new Intent();
			notIntent.setClass(context, UpdateService.class);
			notIntent.putExtra(UpdateService.EXTRA_JOB, UpdateService.JOB_FOREGROUND_SERVICE_CHANGED);
			context.startService(notIntent);
		}
	}

	/**
	 * External-volume genres table; makeGenreUri builds per-genre member URIs on top of it.
	 */
	private Uri GENRES_URI = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

	public boolean getMusicGenre(Uri currentSongUri, Handler mHandler, Equalizer eq) {
		// True only means a file path was found and the genre lookup ran, not that a genre or
		// preset matched. All queries run on the calling thread.
		boolean result = false;
		
		String pathFilename = getFilenameFromUri(currentSongUri);
		if (pathFilename != null) {
			ReadMetadata(pathFilename, mHandler, eq);
			result = true;
		} else {
			Log.d("EqualizerApp",
					"couldNotFindMetaFile: " + currentSongUri.toString());
		}
		
		return result;
	}

	private boolean isEffectSupported(UUID effectType) {
		AudioEffect.Descriptor[] effects = null;
		
		// Errors thrown by queryEffects leave effects null, so the effect is then reported as
		// unsupported.
		try {
			effects = AudioEffect.queryEffects();
		} catch (ExceptionInInitializerError e) {
			Log.w("EqualizerApp", e);
		} catch (OutOfMemoryError e) {
			Log.w("EqualizerApp", e);
		}
		
		if (effects != null) {
			for (AudioEffect.Descriptor descrip : effects) {
				if (descrip.type.equals(effectType)) {
					return true;
				}
			}
		}

		return false;
	}

	// prende il metadato del file
	private void ReadMetadata(String mFilename, Handler mHandler, Equalizer eq){
		// prende tutti i generi e li structura in una hashmap
		String GENRE_ID = "_id";
		String GENRE_NAME = "name";
		HashMap<String, String> genreIdMap = new HashMap<String, String>();
		// Loads every genre, then checks the members of each one for a row whose path matches
		// mFilename, one query per genre.
		Cursor c = context.getContentResolver().query(
				GENRES_URI,
				new String[] { GENRE_ID, GENRE_NAME }, null, null, null);
		// Keys are genre ids as strings, and values are genre names.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			genreIdMap.put(c.getString(0), c.getString(1));
		}
		c.close();

		// scorre la hashmap e cerca il suo file identificandolo per
		// nome assoluto nel percorso e ricava il suo genere corrispondente
		String mGenre = "";
		// HashMap iteration order is unspecified, so when a file belongs to several genres, the
		// genre picked is not predictable.
		for (String key : genreIdMap.keySet()) {
			String GENRE_DATA = "_data";
			// The path is the LIKE pattern, so any % or _ in it matches as a wildcard.
			c = context.getContentResolver().query(
					makeGenreUri(key), new String[] { GENRE_DATA },
					GENRE_DATA + " LIKE ?", new String[] { mFilename }, null);
			// The first genre with a matching row wins; the cursor is closed here because the
			// close after this block is skipped by the break.
			if (c.getCount() != 0) {
				mGenre = genreIdMap.get(key);
				c.close();
				break;
			}
			c.close();
		}

		// chiama il lookup che cerca a sua volta il preset; se lo
		// trova esegue l'applicazione del preset
		if (!TextUtils.isEmpty(mGenre)) {
			Log.i("EqualizerApp","genre = " + mGenre);
			lookupGenre(mGenre, mHandler, eq);
		} else {
			Log.i("EqualizerApp","No genre data found for this song.");
		}
	}
	
	public void lookupGenre(String genre, Handler mHandler, Equalizer eq){
		// Trimming matters because equalsIgnoreCase already ignores case: " Rock " becomes "rock"
		// and then matches a "Rock" key.
		genre = genre.trim().toLowerCase();

		// -1 marks that no genre key matched; it stays -1 if the scan finds nothing.
		int presetId = -1;
		for(Map.Entry<String, Integer> item : Genres.MUSIC_GENRES.entrySet()){
			if(item.getKey().equalsIgnoreCase(genre)){
				presetId = item.getValue();
				Log.i("EqualizerApp","found preset for genre: " + genre + " preset: " + presetId);
				break;
			}
		}
		
		if(presetId == -1){
			Log.i("EqualizerApp","no preset for genre: " + genre);
		} else {
			int curPreset = prefs.getInt("preset", -1);
			// Skipping when the stored preset already matches means consecutive songs of the same
			// genre cause no reapply, notification refresh or handler message. A null eq also
			// skips everything.
			if(curPreset != presetId && eq != null){
				EqualizerPreset preset = EqualizerPreset.getEqualizerPresetById(context, presetId);
				applyEqualizerPreset(preset, eq);
				// permette di notificare l'avvenuto cambio di preset al main thread
				Message msg = Message.obtain(mHandler, GENRE_FOUND, preset.getName());
				mHandler.sendMessage(msg);
			}
		}
	}

	// MediaStore.Audio.Genres.Members
	private Uri makeGenreUri(String genreId) {
		// For genre id "7" this gives the genres URI followed by "/7/members".
		String CONTENTDIR = "members";
		return Uri.parse(GENRES_URI.toString() + "/" + genreId + "/" + CONTENTDIR);
	}
	
	private String getFilenameFromUri(Uri uri){
		// Stays null when the cursor is null, has no rows, lacks the DATA column, or the query
		// throws IllegalStateException.
		String result = null;
		try {
			Cursor c = context.getContentResolver().query(uri, null, "", null,
					null);
			if (c == null) {
				// we can't find the song in the media store!
			} else if (c.getCount() == 0) {
				// the song is not in the database
				c.close();
			} else {
				// Only the first row's DATA value is read, even if the query returns more rows.
				c.moveToFirst();
				try {
					int column_index = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					result = c.getString(column_index);
				} finally {
					c.close();
				}
			}
		} catch (IllegalStateException | IllegalArgumentException exc) {
			// Logs both the exception and the URI; result stays null for the caller.
			Log.w("EqualizerApp", exc);
			Log.w("EqualizerApp",
					String.format(
							"Could not find song %s when looking up genre info",
							uri.toString()));
		}
		return result;
	}
	
	/**
	 * Built lazily by getId3GenresMap and shared by every caller afterward.
	 */
	static private Map<Integer, String> id3genres = null; 
	
	public static Map<Integer, String> getId3GenresMap(){
		// Filled on the first call with keys 0 through 147 (148 entries); later calls return the
		// same map instance, so any change a caller makes is visible to all callers.
		if(id3genres == null){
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
	
	public static boolean isOnlyMusicFxApp(Context context){
		// check if another app is able to control equalizer
		Intent i = new Intent(
				AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
		// Disabled components are counted too. The result is true when zero or one activity
		// answers the control panel action.
		List<ResolveInfo> ris = context.getPackageManager()
				.queryIntentActivities(i,
						PackageManager.GET_DISABLED_COMPONENTS);
		return (ris.size() <= 1);
	}
	
	static public boolean isControlPanelPickerInstalled(Context context){
		
		// Stays true unless the package lookup throws NameNotFoundException or returns null.
		boolean status=true;
		PackageManager pm = context.getPackageManager();
		try {
		        PackageInfo info = pm.getPackageInfo("com.android.musicfx",0);
		        if(info==null)status=false;
		} catch (PackageManager.NameNotFoundException e) {
		        Log.d("CloudMessenger", e.getLocalizedMessage());
		        status=false;
		}
		return status;
	
	}
	
	static public void launchMusicFxActivity(Context context) {
		// Build launch activity Intent
		Intent mIntent = new Intent();
		// This opens the system sound settings screen rather than a specific equalizer activity;
		// if nothing handles that action, a short toast is shown instead.
		mIntent.setAction("android.settings.SOUND_SETTINGS");
	
		try {
			context.startActivity(mIntent);
			   
		} catch (ActivityNotFoundException e) {
			Log.d("EqualizerApp", e.getMessage());
			Toast.makeText(context, R.string.sound_settings_not_found, Toast.LENGTH_SHORT).show();
		}
	}
	
}
