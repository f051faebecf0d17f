/*
 * Shows music tracks from external storage sorted by title, with title and artist in each row, and
 * returns the picked track's content Uri as the result data.
 */
package com.jalneren.equalizer;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the device's audio and returns the picked track's content Uri.
 */
public class MusicPicker extends ListActivity {

	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Canceled is set first, so leaving without a pick returns it.
		setResult(RESULT_CANCELED);
		cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST },
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
		// A null cursor shows the no-music title and an empty list.
		if (cursor == null) {
			setTitle(R.string.noMusic);
			return;
		}
		// The projection includes _ID, which the adapter needs and which arrives as id in
		// onListItemClick.
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
				new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// E.g. id 42 becomes the external audio media Uri with /42 appended.
		setResult(RESULT_OK, new Intent().setData(
				ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)));
		finish();
	}

	@Override
	protected void onDestroy() {
		// The cursor is not handed to a loader, so it is closed here.
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}
}
