/*
 * Drives the podcast screen under Robolectric against the local HTTP server, which serves a
 * per-test copy of the server files so that a test can grow the remote playlist without changing
 * the shared folder. One test appends an entry and refreshes, then stops and restarts the screen
 * to check the four rows come back as new objects. The other opens track info from a row's
 * long-press menu and checks that the dialog still shows the track's title after the activity is
 * recreated.
 */
package com.garvario.hakim2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import stubserver.StubServer;

/**
 * The podcast screen, whose playlist is expanded from a remote playlist: refresh, and the list
 * saved when the screen stops and reloaded when it comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so every test starts
	 * from fresh copies.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StubServer server;
	private Path files;

	@Before
	public void setUp() throws Exception {
		files = folder.getRoot().toPath();
		// Each served file is copied into the temporary root, so the append to podcast.m3u below
		// changes only this test's copy.
		for (Path file : Files.newDirectoryStream(Paths.get("stubs/server/files"))) {
			Files.copy(file, files.resolve(file.getFileName()));
		}
		// The server serves the copy in files, not stubs/server/files itself.
		server = StubServer.start(StubServer.PORT, files);
		Host.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void refreshExpandsAgainAndTheListIsSavedAndReloaded() throws Exception {
		ActivityController<? extends SherlockListActivity> controller = Screens.open("Audio82776");
		SherlockListActivity podcast = controller.get();
		// The podcast list has three rows when it opens; ScreenTest expects the same count for
		// this screen.
		assertEquals(3, podcast.getListAdapter().getCount());

		// Appends one EXTINF line and one file line, so the next expansion should yield a fourth
		// row whose title is the text after the dash.
		Files.write(files.resolve("podcast.m3u"), "#EXTINF:3,Hakim - Episode Three\nepisode1.ogg\n".getBytes(),
				StandardOpenOption.APPEND);
		android.view.Menu menu = Screens.optionsMenu(podcast);
		podcast.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// While the refresh is pending, the refresh item carries an action view; it is cleared
		// only after the started services have run, which is also when the fourth row appears.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		Host.runStartedServices();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(4, podcast.getListAdapter().getCount());
		assertEquals("Episode Three", ((AudioItem) podcast.getListAdapter().getItem(3)).getTitle());

		// Kept so the row read after the restart can be compared by identity.
		Object expanded = podcast.getListAdapter().getItem(3);
		// Stopping the screen hands the save to a started service, so the services must run before
		// the saved status is read.
		controller.pause().stop();
		Host.runStartedServices();
		assertEquals(PlaylistStatus.SAVED, Audio82776_PlaylistManager.readStatus(podcast));
		controller.restart();
		Host.runStartedServices();
		assertEquals(4, podcast.getListAdapter().getCount());
		// A different object at row 3 shows the list was read back rather than the in-memory rows
		// being kept.
		assertNotSame(expanded, podcast.getListAdapter().getItem(3));
	}

	@Test
	public void trackInfoOfABundledTrackComesBackAfterRotationWhileThePlaylistLoads() throws Exception {
		ActivityController<? extends SherlockListActivity> controller = Screens.open("Audio82776");
		SherlockListActivity podcast = controller.get();
		AudioItem welcome = (AudioItem) podcast.getListAdapter().getItem(0);
		// Position of the track-info entry in the menu; longPress leaves that menu as the latest
		// dialog, which the next line clicks.
		int entry = Screens.longPress(podcast, 0).indexOf(podcast.getString(R.string.audio_context_menu_track_info));
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		entries.performItemClick(entries.getChildAt(entry), entry, entry);
		// recreate replaces the activity, so podcast must be read again from the controller.
		podcast = controller.recreate().get();
		// the framework's part, which Robolectric leaves out: the pending dialog is shown again
		podcast.showDialog(3);
		// Host.waitFor repeats the check until the latest dialog has its title view in place.
		Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		assertEquals(welcome.getTitle(),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}
}
