package com.garvario.hakim2016;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the offline cache: whether its downloaded copy is there to play, its state, the
 * play position saved for it, and where its copy is kept.
 */
final class CacheItem implements Parcelable {

	private static final CacheItem EMPTY = new CacheItem();

	boolean available;
	CacheState state = CacheState.NONE;
	int progress;
	String filePath = "";
	String fileName = "";

	static CacheItem empty() {
		return EMPTY;
	}

	boolean isAvailable() {
		return available;
	}

	CacheState getState() {
		return state;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(available ? 1 : 0);
		out.writeString(state.name());
		out.writeInt(progress);
		out.writeString(filePath);
		out.writeString(fileName);
	}

	public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
		@Override
		public CacheItem createFromParcel(Parcel in) {
			CacheItem item = new CacheItem();
			item.available = in.readInt() != 0;
			item.state = CacheState.valueOf(in.readString());
			item.progress = in.readInt();
			item.filePath = in.readString();
			item.fileName = in.readString();
			return item;
		}

		@Override
		public CacheItem[] newArray(int size) {
			return new CacheItem[size];
		}
	};
}
