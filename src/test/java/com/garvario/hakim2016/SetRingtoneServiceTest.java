/*
 * Calls SetRingtoneService's intent handling directly on a created service and takes the last
 * broadcast's action as the outcome. A content provider registered under "media" records each
 * inserted ContentValues and backs each returned uri with a file in the cache folder. With it, a
 * test can compare the written bytes with the bundled asset and inspect what was inserted. One
 * test sets one track as each of three default sounds; the other checks that an unreadable item
 * ends in the error broadcast with nothing inserted.
 */
package com.garvario.hakim2016;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** The host's part: a stand-in for the device's media store, keeping each sound in a file. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Static so that tests can read it; each setupContentProvider call runs onCreate, which
		 * empties it.
		 */
		static final List<ContentValues> inserted = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			inserted.clear();
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values);
			// Appends the count: the first insert gives uri/1, the second uri/2; file() turns that
			// number into the file name.
			return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		static File file(Uri uri) {
			// A uri ending in /2 maps to media2 in the cache folder.
			return new File(RuntimeEnvironment.getApplication().getCacheDir(), "media" + uri.getLastPathSegment());
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * onHandleIntent runs synchronously; the service must send at least one broadcast, or get(size
	 * - 1) fails.
	 */
	private String setAs(AudioItem item, int type) {
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
		// The folder extra names the asset folder the item lives in, the same one read at 556.
		service.onHandleIntent(new Intent(app, SetRingtoneService.class)
				.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.garvario.hakim2016.SetRingtoneService.AUDIO_FOLDER", "Audio82775/playlist_513425_499528_82775")
				.putExtra("com.garvario.hakim2016.SetRingtoneService.RINGTONE_TYPE", type));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void eachTypesDefaultPointsAtTheCopiedTrack() throws IOException {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		AudioItem item = PlaylistTest.build(app, "Audio82775").getItem(0);
		byte[] track;
		// The expected bytes are the bundled file itself.
		try (InputStream in = app.getAssets().open("Audio82775/playlist_513425_499528_82775/patience.ogg")) {
			track = in.readAllBytes();
		}

		// Types run in this order, so inserts 0, 1 and 2 belong to ringtone, notification and
		// alarm.
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM }) {
			assertEquals("com.garvario.hakim2016.SetRingtoneService.RINGTONE_SET", setAs(item, type));
			// The type's default points at the inserted row, whose file must hold the same bytes
			// as the asset.
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
			assertArrayEquals(track, Files.readAllBytes(MediaStoreStandIn.file(sound).toPath()));
			ContentValues values = MediaStoreStandIn.inserted.get(MediaStoreStandIn.inserted.size() - 1);
			// is_alarm is true only for the alarm type.
			assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean("is_alarm"));
			assertEquals("patience.ogg", values.getAsString("_display_name"));
		}
		// Insert 1 is the notification one, which goes under Notifications/.
		assertEquals("Notifications/", MediaStoreStandIn.inserted.get(1).getAsString("relative_path"));
	}

	@Test
	public void aTrackThatCantBeReadEndsInError() {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// Item 1 of Audio82778; this class starts no local server, and the expected result is the
		// error broadcast with no insert.
		AudioItem remote = PlaylistTest.build(app, "Audio82778").getItem(1);
		assertEquals("com.garvario.hakim2016.SetRingtoneService.ERROR", setAs(remote, RingtoneManager.TYPE_ALARM));
		assertEquals(0, MediaStoreStandIn.inserted.size());
	}
}
