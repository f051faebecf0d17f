/*
 * A content provider, registered under MediaStore's authority, that answers a few media-store
 * queries from fixed rows. query routes on the URI's path segments and fills a cursor with the
 * five columns it knows. It then copies out only the requested projection. The other provider
 * operations do nothing.
 */
package com.jalneren.equalizer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The host's part: the device's media store, holding one rock track (id 42) by Some Artist.
 * Answers the audio list, a track by id, the genre list and a genre's members.
 */
public class DeviceMedia extends ContentProvider {

	public static final long TRACK_ID = 42;
	public static final String TRACK_PATH = "/sdcard/Music/track.mp3";
	public static final long GENRE_ID = 7;
	public static final String GENRE = "Rock";

	public static void install() {
		// Registering under MediaStore.AUTHORITY makes the app's MediaStore queries reach this
		// provider.
		Robolectric.buildContentProvider(DeviceMedia.class).create(MediaStore.AUTHORITY);
	}

	public boolean onCreate() {
		return true;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		List<String> path = uri.getPathSegments(); // external, audio, media|genres, ...
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "title", "artist", "_data", "name"});
		// Matches the whole audio list (three segments) or the single track with id 42; any other
		// id gives an empty cursor.
		if (path.get(2).equals("media") && (path.size() == 3 || path.get(3).equals(String.valueOf(TRACK_ID)))) {
			cursor.addRow(new Object[] {TRACK_ID, "Sample", "Some Artist", TRACK_PATH, null});
		} else if (path.get(2).equals("genres") && path.size() == 3) {
			cursor.addRow(new Object[] {GENRE_ID, null, null, null, GENRE});
		} else if (path.get(2).equals("genres") && path.get(3).equals(String.valueOf(GENRE_ID))
				&& (args == null || args[0].equals(TRACK_PATH))) {
			// Reached for a genre URI under id 7 with further segments. When selection arguments
			// are given, the track is returned only if the first one is TRACK_PATH.
			cursor.addRow(new Object[] {TRACK_ID, null, null, TRACK_PATH, null});
		}
		if (projection == null) {
			return cursor;
		}
		MatrixCursor projected = new MatrixCursor(projection);
		while (cursor.moveToNext()) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// Values come back through getString, so numeric ids arrive as text (42 as "42"),
				// and a projected column this provider lacks throws IllegalArgumentException.
				row[i] = cursor.getString(cursor.getColumnIndexOrThrow(projection[i]));
			}
			projected.addRow(row);
		}
		return projected;
	}

	public String getType(Uri uri) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
