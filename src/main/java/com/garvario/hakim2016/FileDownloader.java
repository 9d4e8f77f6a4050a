package com.garvario.hakim2016;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a file over HTTP, one request at a time: FROM_URI to TO_PATH, asking for the
 * ACCEPT_HEADER type and refusing the UNACCEPTABLE_MIME_TYPES (such as an HTML error or portal
 * page). The file is written beside its path and moved there when complete. A CANCEL for the URI
 * stops its download, running or still queued. Each download broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "com.garvario.hakim2016.extra.";
	private static final String BROADCAST = "com.garvario.hakim2016.FileDownloader.broadcast.";

	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.garvario.hakim2016.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent.getAction() != null) {
			// a CANCEL, done with once the downloads queued before it have run
			cancelled.remove(intent.getStringExtra(EXTRA + "FROM_URI"));
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		File target = new File(toPath);
		File part = new File(toPath + ".part");
		Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "TO_PATH", toPath);

		sendBroadcast(new Intent(result).setAction(BROADCAST + "DOWNLOADING"));
		try {
			if (!target.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
				download(intent, fromUri, part);
				if (cancelled.remove(fromUri)) {
					part.delete();
					sendBroadcast(result.setAction(BROADCAST + "CANCELLED"));
					return;
				}
				if (!part.renameTo(target)) {
					throw new IOException("can't write " + toPath);
				}
			}
			sendBroadcast(result.setAction(BROADCAST + "DOWNLOADED")
					.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
		} catch (IOException e) {
			part.delete();
			sendBroadcast(result.setAction(BROADCAST + "ERROR")
					.putExtra(EXTRA + "ERROR_MESSAGE", fromUri + ": " + e.getMessage()));
		}
	}

	private void download(Intent intent, String fromUri, File part) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			String type = String.valueOf(connection.getContentType());
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type.split(";")[0].trim())) {
				throw new IOException("refused content type " + type);
			}
			part.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int read; !cancelled.contains(fromUri) && (read = in.read(buffer)) != -1;) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
