/*
 * A cache object does one load or one save, tracked in its state field: load reads the whole file
 * into memory, parses it and only then exposes the playlist through readPlaylist, while save
 * stamps the current time and writes the serialised playlist. The write and read sides must stay
 * in step, since fromJson reads back exactly the keys and enum names toJson writes. The cancel
 * check sits in the read loop, so another thread setting the state to CANCELLED stops the load
 * between 8 KB reads and discards what was read.
 */
package com.garvario.hakim2016;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a playlist, with the time it was saved, to a JSON file in the app's private storage,
 * and loads it again. A missing file throws FileNotFoundException; a file that is not a saved
 * playlist leaves the task failed. A playlist manager may cancel a load from another thread by
 * setting the state.
 */
final class PlaylistCache {

	/**
	 * Volatile so that a state set on another thread is seen by the read loop and the checks after
	 * it.
	 */
	volatile TaskState state = TaskState.PENDING;
	/**
	 * Milliseconds since the epoch: set to the current time by save, or to the saved value by
	 * load.
	 */
	long timestamp;
	private Playlist playlist;

	PlaylistCache() {
	}

	PlaylistCache(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * If the file can't be opened or read, the IOException propagates and the state stays RUNNING.
	 */
	void load(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1 && state == TaskState.RUNNING) {
				bytes.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		// Leaves playlist and timestamp untouched and keeps the state the other thread set, such
		// as CANCELLED.
		if (state != TaskState.RUNNING) {
			return;
		}
		try {
			// Decoded as UTF-8 to match the bytes save writes.
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			timestamp = json.getLong("timestamp");
			playlist = fromJson(json.getJSONObject("playlist"));
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			playlist = null;
			state = TaskState.FAILED;
		}
	}

	/**
	 * MODE_PRIVATE replaces any earlier file of the same name. A JSON error sets FAILED and comes
	 * out as an IOException; the playlist must be set by the constructor, as toJson reads its
	 * fields.
	 */
	void save(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		try {
			timestamp = System.currentTimeMillis();
			JSONObject json = new JSONObject().put("timestamp", timestamp)
					.put("playlist", toJson(playlist));
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException(e);
		}
	}

	/**
	 * The playlist loaded, or null when the load did not finish.
	 */
	Playlist readPlaylist(Context context) {
		// The context is not used.
		return state == TaskState.FINISHED ? playlist : null;
	}

	boolean hasFailed() {
		return state == TaskState.FAILED;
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

	/**
	 * Enums are stored by name() so that valueOf in fromJson reads them back; tracks keep their
	 * list order, so a shuffled order survives a save.
	 */
	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONArray items = new JSONArray();
		for (AudioItem item : playlist.items) {
			items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("type", item.type.name())
					.put("artist", item.artist).put("album", item.album).put("year", item.year)
					.put("duration", item.duration).put("size", item.size)
					.put("format", item.format));
		}
		return new JSONObject().put("id", playlist.id).put("name", playlist.name)
				.put("description", playlist.description).put("author", playlist.author)
				.put("artwork", playlist.artwork).put("category", playlist.category)
				.put("creationTime", playlist.creationTime).put("duration", playlist.duration)
				.put("owner", playlist.owner).put("source", playlist.source.name())
				.put("playlistMode", playlist.playlistMode.name())
				.put("repeatMode", playlist.repeatMode.name())
				.put("playerState", playlist.playerState.name())
				.put("currentIndex", playlist.currentIndex).put("items", items);
	}

	/**
	 * Playlist text fields use optString with a null default, so an absent key reads back as null
	 * (org.json drops a key put with a null value). The id, the four enum names, currentIndex,
	 * items and every track field use get methods, so a missing one throws JSONException and load
	 * marks the task FAILED.
	 */
	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = json.getString("id");
		playlist.name = json.optString("name", null);
		playlist.description = json.optString("description", null);
		playlist.author = json.optString("author", null);
		playlist.artwork = json.optString("artwork", null);
		playlist.category = json.optString("category", null);
		// optLong gives 0 for an absent key.
		playlist.creationTime = json.optLong("creationTime");
		playlist.duration = json.optLong("duration");
		playlist.owner = json.optString("owner", null);
		playlist.source = PlaylistSource.valueOf(json.getString("source"));
		playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.playerState = PlayerState.valueOf(json.getString("playerState"));
		// Restored as saved; -1 still means no current track.
		playlist.currentIndex = json.getInt("currentIndex");
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject entry = items.getJSONObject(i);
			AudioItem item = new AudioItem(entry.getString("uri"), entry.getString("title"),
					entry.getString("description"), TrackType.valueOf(entry.getString("type")));
			item.artist = entry.getString("artist");
			item.album = entry.getString("album");
			item.year = entry.getString("year");
			item.duration = entry.getString("duration");
			item.size = entry.getString("size");
			item.format = entry.getString("format");
			playlist.items.add(item);
		}
		return playlist;
	}
}
