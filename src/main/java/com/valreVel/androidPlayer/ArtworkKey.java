/*
 * Identifies a piece of artwork by its kind and the id of the item it belongs to, and parcels the
 * kind's ordinal followed by the id.
 */
package com.valreVel.androidPlayer;

import android.os.Parcel;
import android.os.Parcelable;

public class ArtworkKey implements Parcelable {
    
    public enum ArtworkKind { Album, Audio, Photo, Playlist, Podcast, Radio, Video,
        Unknown1, Unknown2, Unknown3, Unknown4 }

    private ArtworkKind kind;
    private long itemId;
    public ArtworkKind getKind() { return kind; }
    public long getItemId() { return itemId; }
    
    public ArtworkKey(ArtworkKind kind, long itemId) {
        this.kind = kind;
        this.itemId = itemId;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal is the constant's position, for example Radio is 5. Reordering or inserting
        // constants changes which kind a stored or in-flight parcel decodes to.
        dest.writeInt(kind.ordinal());
        dest.writeLong(itemId);
    }
    
    public static final Parcelable.Creator<ArtworkKey> CREATOR
            = new Parcelable.Creator<ArtworkKey>() {
        public ArtworkKey createFromParcel(Parcel in) {
            return new ArtworkKey(ArtworkKind.values()[in.readInt()], in.readLong());
        }

        public ArtworkKey[] newArray(int size) {
            return new ArtworkKey[size];
        }
    };
}
