package com.garvario.hakim2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;

import stubserver.StubServer;

/**
 * The jobs every playlist screen offers, each run from home on every screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio82775" }, { "Audio82776" }, { "Audio82777" },
				{ "Audio82778" }, { "Audio82795" }, { "Audio82952" }, { "Audio83008" } });
	}

	private final String name;
	private StubServer server;
	private SherlockListActivity screen;
	private String[] titles;

	public ScreenTest(String name) {
		this.name = name;
	}

	@Before
	public void setUp() throws Exception {
		server = StubServer.start(StubServer.PORT, Paths.get("stubs/server/files"));
		Host.start();
		screen = Screens.open(name).get();
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		titles = resources.getStringArray(resources.getIdentifier(name + "_track_titles", "array",
				RuntimeEnvironment.getApplication().getPackageName()));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void opensWithItsTracksAndControls() {
		assertEquals(RuntimeEnvironment.getApplication().getString(
				screen.getResources().getIdentifier(name + "_label", "string", screen.getPackageName())),
				screen.getSupportActionBar().getTitle());
		AudioItem first = (AudioItem) screen.getListAdapter().getItem(0);
		assertEquals(titles[0], first.getTitle());
		assertEquals(name.equals("Audio82776") ? 3 : titles.length, screen.getListAdapter().getCount());
		assertTrue(Screens.shown(screen, R.id.play));
		assertFalse(Screens.shown(screen, R.id.pause));
		assertTrue(((android.widget.ImageView) screen.findViewById(R.id.background_image)).getDrawable() != null);
	}

	@Test
	public void playsPausesAndStepsThroughTheTracks() {
		AudioService player = Host.audioService;
		Screens.tapRow(screen, 1);
		assertEquals(PlayerState.Preparing, player.getState());
		Host.idle(150);
		assertEquals(PlayerState.Playing, player.getState());
		String second = ((AudioItem) screen.getListAdapter().getItem(1)).getTitle();
		assertEquals(second, Screens.text(screen, R.id.track_title));
		assertTrue(Screens.shown(screen, R.id.pause));
		assertEquals("0:02", Screens.text(screen, R.id.time_total));

		Screens.press(screen, R.id.pause);
		assertEquals(PlayerState.Paused, player.getState());
		assertTrue(Screens.shown(screen, R.id.play));
		Host.idle(600);
		assertFalse(Screens.shown(screen, R.id.time_current));

		Screens.press(screen, R.id.next);
		assertEquals(2, player.getPlaylist().getCurrentIndex());
		Screens.press(screen, R.id.prev);
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		Host.idle(150);
		assertTrue(Screens.shown(screen, R.id.time_current));

		Screens.select(screen, R.id.stop);
		assertEquals(PlayerState.Stopped, player.getState());
		assertEquals(screen.getString(R.string.no_track), Screens.text(screen, R.id.track_title));
	}
}
