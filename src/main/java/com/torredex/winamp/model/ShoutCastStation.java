/*
 * Holds one radio station's listing data and lets it pass between Android components as a
 * Parcelable. The constructor stores the eight values and, when Misc.isDebug() is true, logs each
 * one under the tag Equalizer. writeToParcel and CREATOR.createFromParcel work as a pair: fields
 * are written in one fixed order and read back into the constructor in the same order, so
 * unparcelling also goes through the debug logging.
 */
package com.torredex.winamp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalneren.equalizer.utils.Log;
import com.jalneren.equalizer.utils.Misc;

import java.util.ArrayList;

public class ShoutCastStation implements Parcelable {

	/** The bitrate. */
	private final int bitrate;

	/** The genre. */
	private String genre;

	/** The homepage. */
	private String homepage;

	/** The id. */
	private int id;

	/** The listener count. */
	private int listenerCount;

	/** The media type. */
	private final String mediaType;

	/** The name. */
	private String name;

	/** The now playing. */
	private String nowPlaying;

	/** The servers. */
	private final ArrayList<String> servers = new ArrayList<String>();

	/** Returns the genre*/
	public String getGenre() {
		return genre;
	}

	/** Constructor */
	public ShoutCastStation(final int id, final String name,
			final String nowPlaying, final String genre,
			final int listenerCount, final String mediaType,
			final int bitrate, final String homepage) {
		super();

		this.bitrate = bitrate;
		this.genre = genre;
		this.homepage = homepage;
		this.id = id;
		this.listenerCount = listenerCount;
		this.mediaType = mediaType;
		this.name = name;
		this.nowPlaying = nowPlaying;

		if (Misc.isDebug()) {
			Log.d("Equalizer", "ShoutCastStation bitrate: " + bitrate);

			if (genre != null) {
				Log.d("Equalizer", "ShoutCastStation genre: " + genre);
			} else {
				Log.d("Equalizer", "ShoutCastStation genre null");
			}

			if (homepage != null) {
				Log.d("Equalizer", "ShoutCastStation homepage: " + homepage);
			} else {
				Log.d("Equalizer", "ShoutCastStation homepage null");
			}

			Log.d("Equalizer", "ShoutCastStation id: " + id);
			Log.d("Equalizer", "ShoutCastStation listenerCount: "
					+ listenerCount);

			if (mediaType != null) {
				Log.d("Equalizer", "ShoutCastStation mediaType: " + mediaType);
			} else {
				Log.d("Equalizer", "ShoutCastStation mediaType null");
			}

			if (name != null) {
				Log.d("Equalizer", "ShoutCastStation name: " + name);
			} else {
				Log.d("Equalizer", "ShoutCastStation name null");
			}

			if (nowPlaying != null) {
				Log.d("Equalizer", "ShoutCastStation nowPlaying: "
						+ nowPlaying);
			} else {
				Log.d("Equalizer", "ShoutCastStation nowPlaying null");
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// Zero means no file descriptors are written.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(final Parcel out, int flags) {
		// The order is id, name, nowPlaying, genre, listenerCount, mediaType, bitrate, homepage.
		// It must stay identical to the reads in createFromParcel, since a Parcel holds values by
		// position, not by name. writeString accepts null, so null strings survive the round trip.
		out.writeInt(id);
		out.writeString(name);
		out.writeString(nowPlaying);
		out.writeString(genre);
		out.writeInt(listenerCount);
		out.writeString(mediaType);
		out.writeInt(bitrate);
		out.writeString(homepage);
	}

	public static final Parcelable.Creator<ShoutCastStation> CREATOR = new Parcelable.Creator<ShoutCastStation>() {
		public ShoutCastStation createFromParcel(Parcel in) {

			// Java evaluates these arguments left to right, which is what lines the reads up with
			// both the write order and the constructor's parameter order.
			ShoutCastStation me = new ShoutCastStation(in.readInt(), // id
					in.readString(), // name
					in.readString(), // nowPlaying
					in.readString(), // genre
					in.readInt(), // listenercount
					in.readString(), // mediaType
					in.readInt(), // bitrate
					in.readString() // homepage
			);

			return me;
		}

		public ShoutCastStation[] newArray(int size) {
			throw new UnsupportedOperationException();
		}
	};
}
