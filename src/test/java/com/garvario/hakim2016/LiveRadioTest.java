/*
 * Opens Audio82778 with a local StubServer and Host's services. It checks the track info dialog
 * for the stream row, and the download, play and delete cycle of the remote file row. Dialogs are
 * read through ShadowDialog.getLatestDialog, and context menu choices go through the Screens
 * helper.
 */
package com.garvario.hakim2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import stubserver.StubServer;

/**
 * The live radio screen: its stream's status as track info, and the offline copy of its remote
 * file.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRadioTest {

	private StubServer server;
	private SherlockListActivity radio;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(StubServer.PORT, Paths.get("stubs/server/files"));
		Host.start();
		radio = Screens.open("Audio82778").get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Dialog trackInfo(int row) throws Exception {
		Screens.choose(radio, row, radio.getString(R.string.audio_context_menu_track_info));
		// The lookup ends on another thread, so the test idles until the latest dialog holds a
		// title_text view.
		Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void theStreamsTrackInfoIsItsServersStatus() throws Exception {
		Dialog info = trackInfo(0);
		String stream = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
		// With the server up, the shoutcast line starts with the online status and contains the
		// bitrate 64 formatted through metadata_bitrate.
		assertTrue(stream, stream.startsWith(radio.getString(R.string.metadata_status_online)));
		assertTrue(stream, stream.contains(radio.getString(R.string.metadata_bitrate, 64)));
		assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Hakim Radio"));
	}

	@Test
	public void withoutItsServerTheStreamShowsItsOwnTitleOnly() throws Exception {
		// With the server stopped, the dialog shows only the item's own title and hides the
		// shoutcast view as GONE.
		server.stop();
		Dialog info = trackInfo(0);
		assertEquals("Hakim Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void theRemoteFileIsDownloadedPlayedFromItsCopyAndDeleted() throws Exception {
		// The stream row 0 offers no download entry; the download is chosen on row 1.
		assertFalse(Screens.longPress(radio, 0).contains(radio.getString(R.string.audio_context_menu_download)));
		Screens.choose(radio, 1, radio.getString(R.string.audio_context_menu_download));
		TextView row = (TextView) radio.getListView().getAdapter().getView(1, null, radio.getListView())
				.findViewById(android.R.id.text2);
		assertTrue(row.getText().toString(), row.getText().toString().endsWith("(" + radio.getString(R.string.cache_downloaded) + ")"));

		Screens.tapRow(radio, 1);
		// Once downloaded, row 1 plays without streaming, while row 0 is the live stream and does
		// stream.
		assertFalse(Host.audioService.isStreaming());
		Screens.tapRow(radio, 0);
		assertTrue(Host.audioService.isStreaming());

		Screens.choose(radio, 1, radio.getString(R.string.audio_context_menu_delete_cached_file));
		// Deletion finishes asynchronously; once news.ogg is no longer cached, row 1's menu must
		// offer the download again.
		Host.waitFor(() -> !Host.cacheService.isCached("http://127.0.0.1:8765/news.ogg"));
		assertTrue(Screens.longPress(radio, 1).contains(radio.getString(R.string.audio_context_menu_download)));
	}
}
