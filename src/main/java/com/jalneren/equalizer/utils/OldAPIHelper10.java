/*
 * Reads the genre tag of a media file with MediaMetadataRetriever. It returns the tag as text, an
 * ID3 genre name when the tag is purely numeric, or null when reading fails.
 */
package com.jalneren.equalizer.utils;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class OldAPIHelper10 {
	public static String getGenreFromMetadata(String fileLocation) {
		String genre = null;
		if (Misc.isDebug()) Log.d("Equalizer", "Using MediaMetadataRetriever: "+fileLocation);
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		try {
			metaRetriever.setDataSource(fileLocation);
			genre = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE); 
			try {
				// A tag such as "17" parses to 17 and is replaced by that id's entry in the ID3
				// map. Non-numeric text or null throws NumberFormatException, so the original
				// value is kept.
				Integer genreid = Integer.parseInt(genre);
				if (Misc.isDebug()) Log.d("Equalizer", "MediaMetadataRetriever got id, try ID3: "+genreid);
				genre = AudioUtils.getId3GenresMap().get(genreid);
			} catch (NumberFormatException e) {}
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (RuntimeException e) {
		} finally {
			try {
				// This runs on every path, including the swallowed exceptions, so the retriever is
				// always released.
				metaRetriever.release();
			} catch (IOException e) {
			}
		}
		return genre;
	}
}
