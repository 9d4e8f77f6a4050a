/*
 * Handles one request at a time on the IntentService worker thread, echoing the FILENAME extra in
 * the result so a listener can tell which cache file it concerns. The bytes written are the
 * marshalled Parcel that AudioCacheLoader unmarshalls.
 */
package com.garvario.hakim2016;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a cache map to its file in the app's private storage and broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.garvario.hakim2016.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.garvario.hakim2016.extra.AUDIO_CACHE");
		Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.garvario.hakim2016.extra.FILENAME", fileName);
		Parcel parcel = Parcel.obtain();

		try {
			// A missing AUDIO_CACHE extra makes this throw, which is caught and reported as ERROR.
			cache.writeToParcel(parcel, 0);
			OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
			result.setAction("com.garvario.hakim2016.AudioCacheSaver.broadcast.SAVED");
		} catch (IOException | RuntimeException e) {
			result.setAction("com.garvario.hakim2016.AudioCacheSaver.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		sendBroadcast(result);
	}
}
