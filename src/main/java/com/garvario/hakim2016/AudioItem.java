package com.garvario.hakim2016;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry. The URI is an asset file name relative to the playlist's folder, or the URL
 * of a remote file or live stream; it is also the entry's key in the offline cache. The tags
 * (artist, album, year, duration, size, format) are empty unless the entry's source gives them.
 */
public class AudioItem implements Parcelable {

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	final String uri;
	final String title;
	final String description;
	final TrackType type;
	String artist = "";
	String album = "";
	String year = "";
	String duration = "";
	String size = "";
	String format = "";

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * A placeholder that is the same track as no real entry.
	 */
	static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * True when both are entries for the same URI; false when either is null.
	 */
	static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a != EMPTY && b != EMPTY && a.uri.equals(b.uri);
	}

	String getUri() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	/**
	 * The file name at the end of the URI.
	 */
	String getDisplayName() {
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	String getDescription() {
		return description;
	}

	TrackType getTrackType() {
		return type;
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * Remote files can be downloaded for offline play; assets and live streams cannot.
	 */
	boolean isCacheable() {
		return type == TrackType.FILE;
	}

	/**
	 * Remote entries have a URL worth sharing; an asset's file name is not.
	 */
	boolean includesUriInShare() {
		return !type.isLocal();
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}

	String getDuration() {
		return duration;
	}

	String getSize() {
		return size;
	}

	String getFormat() {
		return format;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(duration);
		out.writeString(size);
		out.writeString(format);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.duration = in.readString();
			item.size = in.readString();
			item.format = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
