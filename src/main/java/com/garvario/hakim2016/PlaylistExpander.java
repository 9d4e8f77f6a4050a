package com.garvario.hakim2016;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Builds a Playlist. Screens build theirs on the main thread from their resource arrays; a
 * playlist manager expands one on its worker thread, where addTracks fetches each remote playlist
 * entry (an M3U file) and adds its tracks in its place. cancel() may come from another thread
 * while that runs; build() then gives null, as it does after a failed fetch.
 */
final class PlaylistExpander {

	private final Playlist playlist = new Playlist();
	private volatile TaskState state = TaskState.PENDING;
	private volatile HttpURLConnection connection;

	PlaylistExpander(Context context) {
	}

	PlaylistExpander(String id, String name) {
		playlist.id = id;
		playlist.name = name;
	}

	PlaylistExpander(String id, List<AudioItem> tracks) {
		playlist.id = id;
		setTracks(tracks);
	}

	PlaylistExpander setId(String id) {
		playlist.id = id;
		return this;
	}

	PlaylistExpander setName(String name) {
		playlist.name = name;
		return this;
	}

	PlaylistExpander setDescription(String description) {
		playlist.description = description;
		return this;
	}

	PlaylistExpander setAuthor(String author) {
		playlist.author = author;
		return this;
	}

	PlaylistExpander setArtwork(String artwork) {
		playlist.artwork = artwork;
		return this;
	}

	PlaylistExpander setCategory(String category) {
		playlist.category = category;
		return this;
	}

	PlaylistExpander setCreationTime(long creationTime) {
		playlist.creationTime = creationTime;
		return this;
	}

	PlaylistExpander setDuration(long duration) {
		playlist.duration = duration;
		return this;
	}

	PlaylistExpander setSource(PlaylistSource source) {
		playlist.source = source;
		return this;
	}

	PlaylistExpander setPlaylistMode(PlaylistMode mode) {
		playlist.playlistMode = mode;
		return this;
	}

	PlaylistExpander setRepeatMode(RepeatMode mode) {
		playlist.repeatMode = mode;
		return this;
	}

	/**
	 * The class name of the screen the playlist belongs to.
	 */
	PlaylistExpander setOwner(String owner) {
		playlist.owner = owner;
		return this;
	}

	PlaylistExpander setTracks(List<AudioItem> tracks) {
		playlist.items.clear();
		if (tracks != null) {
			playlist.items.addAll(tracks);
		}
		return this;
	}

	/**
	 * Adds the entries of the four parallel string-arrays: files, titles, descriptions, types.
	 */
	PlaylistExpander setTracks(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId) {
		Resources resources = context.getResources();

		return addTracks(resources.getStringArray(filesResId),
				resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId),
				resources.getStringArray(typesResId));
	}

	/**
	 * Adds one track per entry; a remote playlist entry is fetched and its tracks are added
	 * instead. A failed fetch or a cancel stops here and leaves build() to give null.
	 */
	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
			String[] types) {
		if (state == TaskState.PENDING) {
			state = TaskState.RUNNING;
		}
		for (int i = 0; i < files.length && state == TaskState.RUNNING; i++) {
			TrackType type = TrackType.fromName(types[i]);

			if (type == TrackType.PLAYLIST) {
				try {
					fetchTracks(files[i], descriptions[i]);
				} catch (IOException e) {
					if (state == TaskState.RUNNING) {
						state = TaskState.FAILED;
					}
				}
			} else {
				playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
			}
		}
		return this;
	}

	/**
	 * Reads an M3U playlist. "#EXTINF:seconds,Artist - Title" gives the next track's tags; every
	 * other line that is not a comment is a track URL, relative URLs resolved against the
	 * playlist's own.
	 */
	private void fetchTracks(String url, String description) throws IOException {
		URL base = new URL(url);
		connection = (HttpURLConnection) base.openConnection();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "UTF-8"));
			String title = "";
			String artist = "";
			String duration = "";
			String line;

			while ((line = reader.readLine()) != null && state == TaskState.RUNNING) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					int seconds = Integer.parseInt(line.substring(8, comma < 0 ? line.length() : comma).trim());
					duration = seconds < 0 ? "" : TimeFormatter.format(seconds * 1000);
					title = comma < 0 ? "" : line.substring(comma + 1).trim();
					int dash = title.indexOf(" - ");
					artist = dash < 0 ? "" : title.substring(0, dash);
					title = dash < 0 ? title : title.substring(dash + 3);
				} else if (line.length() > 0 && !line.startsWith("#")) {
					String uri = new URL(base, line).toString();
					AudioItem item = new AudioItem(uri, title.length() > 0 ? title
							: uri.substring(uri.lastIndexOf('/') + 1), description, TrackType.FILE);
					item.artist = artist;
					item.duration = duration;
					playlist.items.add(item);
					title = "";
					artist = "";
					duration = "";
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The playlist, or null when it was cancelled or a fetch failed.
	 */
	Playlist build() {
		if (state == TaskState.CANCELLED || state == TaskState.FAILED) {
			return null;
		}
		state = TaskState.FINISHED;
		return playlist;
	}

	void cancel() {
		state = TaskState.CANCELLED;
		HttpURLConnection running = connection;
		if (running != null) {
			running.disconnect();
		}
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
