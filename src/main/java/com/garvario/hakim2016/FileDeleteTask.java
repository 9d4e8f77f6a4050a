package com.garvario.hakim2016;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background, then tells its callback whether any of them is still there.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	private final FileExistsCallback callback;

	FileDeleteTask(FileExistsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean remaining = false;
		for (String path : paths) {
			File file = new File(path);
			remaining |= !file.delete() && file.exists();
		}
		return remaining;
	}

	@Override
	protected void onPostExecute(Boolean remaining) {
		callback.onFileChecked(remaining);
	}
}
