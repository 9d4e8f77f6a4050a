/*
 * Reads a track's tags on AsyncTask's background thread with MediaMetadataRetriever and passes the
 * result to a MetadataListener on the main thread. doInBackground uses the data-source overload
 * with headers for http: and https: URIs and the plain path overload otherwise, and turns any
 * RuntimeException into Metadata.empty(). Cancelling nulls the listener in onCancelled, and
 * onPostExecute also checks isCancelled, so a cancelled lookup never reaches the listener.
 */
package com.garvario.hakim2016;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by its URI, a remote file or a local path, with the same keys
 * as MetadataLoader. Any failure gives Metadata.empty().
 */
final class UrlInfoTask extends AsyncTask<String, Void, Metadata> implements TrackInfoLoader {

	private MetadataListener listener;

	UrlInfoTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected Metadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			// When the artist tag is absent the album-artist tag is used instead; the other tags
			// pass through as extracted, possibly null.
			return new MetadataBuilder().title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.artist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
					.build();
		} catch (RuntimeException e) {
			return Metadata.empty();
		} finally {
			try {
				// The retriever is released on success and on failure, and its IOException is
				// ignored so the built or empty metadata is still returned.
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}

	@Override
	protected void onCancelled() {
		listener = null;
	}

	@Override
	protected void onPostExecute(Metadata metadata) {
		if (!isCancelled() && listener != null) {
			listener.onMetadataLoaded(metadata);
		}
	}
}
