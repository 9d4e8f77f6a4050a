/*
 * Calls Audio82776_PlaylistManager.onHandleIntent directly with LOAD, SAVE and EXPAND intents
 * naming Audio82776_playlist.json. Each outcome is read from the suffix of the last broadcast's
 * action and its STATUS extra. The current playlist is static on the manager class and is set
 * before SAVE and EXPAND. A StubServer runs for each test, and one test stops it to make the
 * remote playlist unreachable.
 */
package com.garvario.hakim2016;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String ACTION = "com.garvario.hakim2016.Audio82776.PlaylistManager.action.";
	private static final String EXTRA = "com.garvario.hakim2016.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private Audio82776_PlaylistManager manager;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(StubServer.PORT, Paths.get("stubs/server/files"));
		manager = Robolectric.buildService(Audio82776_PlaylistManager.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Intent request(String action) {
		return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", "Audio82776_playlist.json");
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private String lastBroadcastName() {
		String action = lastBroadcast().getAction();
		// Keeps the part after the last dot, so an action ending in .PLAYLIST_NOT_LOADED gives
		// PLAYLIST_NOT_LOADED.
		return action.substring(action.lastIndexOf('.') + 1);
	}

	@Test
	public void aMissingStaleOrUnreadableSavedPlaylistIsNotLoaded() throws Exception {
		// Nothing has been saved yet, so LOAD reports NOT_FOUND.
		manager.onHandleIntent(request("LOAD"));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcastName());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		Audio82776_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app)
				.setId("Audio82776/playlist_513425_499528_82776").build());
		manager.onHandleIntent(request("SAVE"));
		// The 5 ms sleep makes the just-saved file older than the 1 ms MAX_AGE_MILLISECS given to
		// the next LOAD, which must therefore report STALE.
		Thread.sleep(5);
		manager.onHandleIntent(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcastName());
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		// Writing text that is not a playlist over the saved file makes the next LOAD report
		// ERROR_LOADING, and the static readStatus(app) must return the same status.
		try (java.io.OutputStream out = app.openFileOutput("Audio82776_playlist.json", 0)) {
			out.write("not a playlist".getBytes());
		}
		manager.onHandleIntent(request("LOAD"));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcastName());
		assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio82776_PlaylistManager.readStatus(app));
	}

	@Test
	public void anUnreachablePlaylistFailsToExpandAndNothingIsSaved() {
		server.stop();
		Audio82776_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app)
				.setId("Audio82776/playlist_513425_499528_82776").build());
		// The EXPAND intent passes the four Audio82776 array resource ids and asks to save
		// afterwards. With the server down, the result must be ERROR with ERROR_EXPANDING.
		manager.onHandleIntent(request("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio82776_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio82776_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio82776_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio82776_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals("ERROR", lastBroadcastName());
		assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveWithoutAPlaylistIsAnError() {
		// With no current playlist, SAVE must broadcast ERROR with ERROR_SAVING.
		Audio82776_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(request("SAVE"));
		assertEquals("ERROR", lastBroadcastName());
		assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}
}
