package com.garvario.hakim2016;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title and description in the screen's row layout,
 * with the current track marked.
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
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
		}
		AudioItem item = getItem(position);

		((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
		row.setBackgroundColor(playlist.isCurrentIndex(position) ? CURRENT_TRACK_COLOR : 0);

		return row;
	}
}
