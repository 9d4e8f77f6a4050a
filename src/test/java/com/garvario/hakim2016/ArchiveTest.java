/*
 * Opens Audio82898 with a local StubServer serving stubs/server/files and with Host's services.
 * One test checks the screen's title, its three rows, and that tapping row 1 plays it. The other
 * drives the screen's cache sync by stopping and restarting the activity.
 */
package com.garvario.hakim2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Paths;

import stubserver.StubServer;

/**
 * The Archive screen: its playlist from its own manager, played and kept in line with the offline
 * cache by its cache sync task.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

	private static final String EPISODE = "http://127.0.0.1:8765/episode2.ogg";

	private StubServer server;
	private ActivityController<? extends SherlockListActivity> controller;
	private SherlockListActivity archive;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(StubServer.PORT, Paths.get("stubs/server/files"));
		Host.start();
		controller = Screens.open("Audio82898");
		archive = controller.get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds a fresh row view from the adapter and returns its text2 text, where any cache state
	 * suffix is shown.
	 */
	private String rowText(int row) {
		return ((TextView) archive.getListView().getAdapter().getView(row, null, archive.getListView())
				.findViewById(android.R.id.text2)).getText().toString();
	}

	@Test
	public void opensWithItsRowsAndATappedRowPlays() {
		assertEquals("Archive", archive.getSupportActionBar().getTitle());
		assertEquals(3, archive.getListAdapter().getCount());
		assertEquals("Early Talk", ((AudioItem) archive.getListAdapter().getItem(0)).getTitle());

		Screens.tapRow(archive, 1);
		Host.idle(150);
		assertEquals(PlayerState.Playing, Host.audioService.getState());
		assertEquals("Old Lesson", Host.audioService.getCurrentItem().getTitle());
	}

	@Test
	public void theCacheSyncDownloadsAQueuedEntryAndMarksADeletedCopyUnavailable() throws Exception {
		Host.cacheService.setStatus(EPISODE, CacheState.QUEUED);
		// After the episode is marked QUEUED, a pause, stop and restart lets the screen run its
		// cache sync. waitFor keeps delivering started services until the file is cached or its
		// 250 tries of 20 ms run out.
		controller.pause().stop();
		controller.restart();
		Host.waitFor(() -> {
			Host.runStartedServices();
			return Host.cacheService.isCached(EPISODE);
		});
		assertTrue(rowText(2), rowText(2).endsWith("(" + archive.getString(R.string.cache_downloaded) + ")"));

		// Deleting the cached file on disk and restarting again must make the sync drop the cached
		// flag, leaving row 2 with only its description.
		assertTrue(new File(Host.cacheService.getFilePath(EPISODE)).delete());
		controller.pause().stop();
		controller.restart();
		Host.waitFor(() -> !Host.cacheService.isCached(EPISODE));
		// waitFor returns silently when it times out, so this assertion is what reports a sync
		// that never noticed the deletion.
		assertFalse(Host.cacheService.isCached(EPISODE));
		assertEquals("A podcast episode kept in the archive.", rowText(2));
	}
}
