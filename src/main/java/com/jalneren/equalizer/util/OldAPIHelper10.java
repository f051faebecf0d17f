/*
 * Reads a song's genre tag from its file, turning a purely numeric tag into a name through the ID3
 * genre map.
 */
package com.jalneren.equalizer.util;

import android.media.MediaMetadataRetriever;

import com.jalneren.equalizer.AudioUtils;
import com.jalneren.equalizer.utils.Log;
import com.jalneren.equalizer.utils.Misc;

import java.io.IOException;

public class OldAPIHelper10 {

	public static String getGenreFromMetadata(String songuri) {
		String genreTagString = null;
		if (Misc.isDebug()) 
			Log.d("EqualizerApp", "Using MediaMetadataRetriever: " + songuri);
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		try {
			// A bad path throws a RuntimeException, which is caught below, and the method returns
			// null.
			metaRetriever.setDataSource(songuri);
			genreTagString = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			try {
				// A null or non-numeric tag throws NumberFormatException and is returned
				// unchanged. A tag such as "17" is replaced by the map's entry for 17.
				Integer genreid = Integer.parseInt(genreTagString);
				if (Misc.isDebug()) 
					Log.d("EqualizerApp", "MediaMetadataRetriever got id, try ID3: " + genreid);
				genreTagString = AudioUtils.getId3GenresMap().get(genreid);
			} catch (NumberFormatException e) {
				// Leave genre as is...
			}
		} catch (RuntimeException e) {
			// Well, I tried...
		} finally {
			try {
				metaRetriever.release();
			} catch (IOException e) {
			}
		}
		return genreTagString;
	}
}
