package com.garvario.hakim2016;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from its file in the app's private storage and broadcasts it as LOADED; a
 * file not written yet loads as an empty map. A file that can't be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.garvario.hakim2016.extra.FILENAME");
		Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.garvario.hakim2016.extra.FILENAME", fileName);
		AudioCacheMap cache;

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
			parcel.setDataPosition(0);
			cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			parcel.recycle();
		} catch (FileNotFoundException e) {
			cache = new AudioCacheMap();
		} catch (IOException | RuntimeException e) {
			sendBroadcast(result.setAction("com.garvario.hakim2016.AudioCacheLoader.broadcast.ERROR"));
			return;
		}
		sendBroadcast(result.setAction("com.garvario.hakim2016.AudioCacheLoader.broadcast.LOADED")
				.putExtra("com.garvario.hakim2016.extra.AUDIO_CACHE", cache));
	}
}
