/*
 * The IntentService runs onHandleIntent on its worker thread, one intent at a time. The extras
 * choose the item, its asset folder and the sound type; the source stream is opened, store copies
 * it into a new media store entry, and that entry's URI becomes the type's default. Exactly one
 * broadcast follows each intent, whatever happened.
 */
package com.garvario.hakim2016;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the device's ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4):
 * copies it (a bundled asset from AUDIO_FOLDER, or the downloaded copy of a remote file) to the
 * shared Ringtones, Notifications or Alarms folder, registers it with the media store as a sound
 * of that type, makes it that type's default, and broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix for the extras and for the result action, so the broadcast is this prefix plus
	 * "RINGTONE_SET" or "ERROR".
	 */
	private static final String EXTRA = "com.garvario.hakim2016.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
		String folder = intent.getStringExtra(EXTRA + "AUDIO_FOLDER");
		// Without the extra the sound becomes the ringtone.
		int type = intent.getIntExtra(EXTRA + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";

		// Any IOException or RuntimeException, such as a missing extra, a track not yet downloaded
		// or a failed insert, turns the result into ERROR; the broadcast below is still sent.
		try {
			InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.getUri())
					: new FileInputStream(new AudioCacheMap().generatePath(item.getUri()));
			try {
				// store runs first, so the default is set to the entry just inserted, and only
				// after its bytes are written.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
			} finally {
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		sendBroadcast(new Intent(EXTRA + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private Uri store(InputStream in, AudioItem item, int type) throws IOException {
		// Any type other than notification or alarm goes to the Ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
		String name = item.getDisplayName();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1));
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri uri;
		OutputStream out;
		// From API 29 the entry is inserted first with a relative path and the bytes go through
		// the resolver's stream; before that the file is written directly and its path stored in
		// DATA.
		if (Build.VERSION.SDK_INT >= 29) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = resolver.openOutputStream(uri);
		} else {
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			values.put(MediaStore.MediaColumns.DATA, file.getPath());
			out = new FileOutputStream(file);
			uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
		}
		// Only the output stream is closed here; the caller closes the input.
		try {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1;) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
		}
		return uri;
	}
}
