package com.garvario.hakim2016;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's /7.html: one line, "current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate, song title", inside HTML. The
 * request names a browser, since such a server sends the stream itself to other clients. Any
 * failure gives StreamInfo.empty().
 */
final class ItemInfoTask extends AsyncTask<String, Void, StreamInfo> implements TrackInfoLoader {

	private StreamInfoListener listener;

	ItemInfoTask(StreamInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		try {
			URL status = new URL(new URL(uris[0]), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) status.openConnection();
			try {
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder page = new StringBuilder();
				for (String line; (line = reader.readLine()) != null;) {
					page.append(line);
				}
				String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
				return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
						Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
						Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()),
						values.length > 6 ? values[6].trim() : "");
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return StreamInfo.empty();
		}
	}

	@Override
	protected void onCancelled() {
		listener = null;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (!isCancelled() && listener != null) {
			listener.onStreamInfoLoaded(info);
		}
	}
}
