/*
 * Defines an artwork kind enum that is itself parcelable: it is written as its ordinal and read
 * back by indexing values(), so Photo travels as 2.
 */
package com.valreVel.androidPlayer;

import android.os.Parcel;
import android.os.Parcelable;

public class ArtworkUtils {
    
    public static enum ArtworkKind implements Parcelable {
        Album, Audio, Photo, Playlist, Podcast, Radio, Video;

        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
        
        public static final Parcelable.Creator<ArtworkKind> CREATOR
            = new Parcelable.Creator<ArtworkKind>() {
          public ArtworkKind createFromParcel(Parcel source) {
            // An int outside 0–6 throws ArrayIndexOutOfBoundsException, because only seven
            // constants exist.
            return ArtworkKind.values()[source.readInt()];
          }

          public ArtworkKind[] newArray(int size) {
            return new ArtworkKind[size];
          }
        };        
    };
}
