package com.sytato.songs.fatnahits;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A FILE item's uri is a filesystem path, an ASSET item's uri is the
 * asset name relative to the playlist's audio folder, and a LINK or LIVE_STREAM item's uri is
 * an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the track types resource array.
     */
    public enum Type {
        ASSET, FILE, LINK, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    String title;
    String description;
    String uri;
    String album;
    String artist;
    String year;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with no location, so isSame and a location comparison never match it.
     */
    static AudioItem empty() {
        return new AudioItem(null, null, null, Type.FILE);
    }

    /**
     * Decodes percent escapes, trims and drops a file:// scheme, so that two spellings of the
     * same location give the same text. Callers compare the results ignoring case.
     */
    static String normalizeUri(String uri) {
        if (uri == null) return null;
        String normalized = Uri.decode(uri).trim();
        if (normalized.regionMatches(true, 0, "file://", 0, 7)) {
            normalized = normalized.substring(7);
        }
        return normalized;
    } // end normalizeUri(String)

    /**
     * True when both items have a location and the normalized locations are equal ignoring case.
     * Either argument may be null, which never matches.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.uri == null || b.uri == null) return false;
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    } // end isSame(AudioItem, AudioItem)

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A web address: a link or a live stream.
     */
    boolean isLink() {
        return type == Type.LINK || type == Type.LIVE_STREAM;
    }

    /**
     * Only links can be downloaded to the cache; a live stream has no end.
     */
    boolean isDownloadable() {
        return type == Type.LINK;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return type == other.type && same(uri, other.uri) && same(title, other.title)
                && same(description, other.description) && same(album, other.album)
                && same(artist, other.artist) && same(year, other.year);
    } // end equals(Object)

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { type, uri, title, description, album, artist, year });
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
