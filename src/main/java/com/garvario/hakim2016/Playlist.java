package com.garvario.hakim2016;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its modes, current index and player state. The id is the
 * playlist's asset folder, "AudioNNNNN/playlist_513425_499528_NNNNN", which also tells one
 * screen's playlist from another's. Shuffling reorders the list itself, so moving to the next or
 * previous track follows the shuffled order.
 */
public class Playlist {

	String id;
	String name;
	String description;
	String author;
	String artwork;
	String category;
	long creationTime;
	long duration;
	String owner;
	PlaylistSource source = PlaylistSource.AUTOMATIC;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlayerState playerState = PlayerState.Stopped;
	int currentIndex = -1;
	final List<AudioItem> items = new ArrayList<AudioItem>();

	/**
	 * True when an entry of the playlist is a remote playlist, so the list is built by its
	 * playlist manager (loaded, expanded and saved) instead of straight from the arrays.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);

		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TrackType.fromName(types[i]) == TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	String getId() {
		return id;
	}

	String getName() {
		return name;
	}

	String getDescription() {
		return description;
	}

	String getAuthor() {
		return author;
	}

	String getArtwork() {
		return artwork;
	}

	String getCategory() {
		return category;
	}

	long getCreationTime() {
		return creationTime;
	}

	long getDuration() {
		return duration;
	}

	PlaylistSource getSource() {
		return source;
	}

	List<AudioItem> getTracks() {
		return items;
	}

	int size() {
		return items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The cache key of the entry at index: its URI.
	 */
	String getTrackId(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	void setPlayerState(PlayerState state) {
		playerState = state;
	}

	PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	void setPlaylistMode(PlaylistMode mode) {
		playlistMode = mode;
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	/**
	 * Puts the tracks in a new random order; the current track stays current.
	 */
	void shuffle() {
		AudioItem current = getCurrentItem();

		Collections.shuffle(items);

		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Moves to the next track. At the end of a track that repeats (ONE_TRACK, AUTOMATIC) the index
	 * stays; after the last track it wraps to the first only when all tracks repeat. Returns false
	 * when there is no next track.
	 */
	boolean moveToNext(TrackChangeReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && reason == TrackChangeReason.AUTOMATIC
				&& isValidIndex(currentIndex)) {
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Moves to the previous track; before the first it wraps to the last only when all tracks
	 * repeat. Returns false when there is no previous track.
	 */
	boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The same playlist: the same folder, whatever its content or order.
	 */
	boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	boolean isIdenticalTo(Object other) {
		return this == other;
	}

	/**
	 * The same tracks in the same order.
	 */
	boolean hasSameOrder(Playlist other) {
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}
}
