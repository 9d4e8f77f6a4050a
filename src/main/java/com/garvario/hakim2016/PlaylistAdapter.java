/*
 * Each row shows one track of the current playlist, reusing rows the list hands back and inflating
 * the screen's row layout only when none is given. The second line adds the track's download state
 * in brackets, read from AudioCacheService.running, which can be null, and then no state is shown.
 * The current track is found by index on each draw, so setPlaylist or notifyDataSetChanged must
 * follow any change of tracks or current index.
 */
package com.garvario.hakim2016;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title and description in the screen's row layout,
 * with the current track marked and its download state in the running offline cache.
 */
class PlaylistAdapter extends BaseAdapter {

	private static final int CURRENT_TRACK_COLOR = 0x5533b5e5;

	private final Context context;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.context = context;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * A null playlist gives zero rows; notifyDataSetChanged makes the list redraw with the new
	 * tracks.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so after a shuffle the same id names another track.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
		}
		AudioItem item = getItem(position);

		((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
		String description = item.getDescription();
		// A state of 0 means no resource, so the description shows without brackets.
		CacheManager cache = AudioCacheService.running;
		int state = cache != null ? cacheStateText(cache, item.getUri()) : 0;
		((TextView) row.findViewById(android.R.id.text2)).setText(state != 0
				? description + " (" + context.getString(state) + ")" : description);
		// Set on every draw because a reused row may still carry the color of the position it
		// showed before.
		row.setBackgroundColor(playlist.isCurrentIndex(position) ? CURRENT_TRACK_COLOR : 0);

		return row;
	}

	/**
	 * The four listed statuses map to their own text; any other status falls back to the file on
	 * disk, giving "downloaded" when cached and 0 otherwise.
	 */
	private static int cacheStateText(CacheManager cache, String uri) {
		switch (cache.getStatus(uri)) {
		case QUEUED:
			return R.string.cache_queued;
		case DOWNLOADING:
			return R.string.cache_downloading;
		case CANCELLED:
			return R.string.cache_cancelled;
		case ERROR:
			return R.string.cache_error;
		default:
			return cache.isCached(uri) ? R.string.cache_downloaded : 0;
		}
	}
}
