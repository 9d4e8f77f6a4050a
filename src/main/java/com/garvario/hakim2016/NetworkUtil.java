package com.garvario.hakim2016;

import android.os.Environment;

/**
 * Whether the offline cache, kept on external storage, can be read and written now.
 */
final class NetworkUtil {

	private NetworkUtil() {
	}

	static boolean isCacheReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	static boolean isCacheWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
