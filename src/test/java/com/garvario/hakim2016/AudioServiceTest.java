/*
 * Drives AudioService directly with onStartCommand intents over the Audio82775 playlist from
 * PlaylistTest.build, and reads its STATE_CHANGED broadcasts from the application shadow. Host
 * gives every source 2000 ms of duration and a 100 ms preparation, so idling 150 ms finishes
 * preparing a track and idling 2100 ms runs past its end.
 */
package com.garvario.hakim2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		Host.start();
		service = Host.audioService;
		playlist = PlaylistTest.build(app, "Audio82775");
		service.setPlaylist(playlist);
		service.saveState();
	}

	private void send(String action) {
		service.onStartCommand(new Intent(action), 0, 1);
	}

	private void play(int index) {
		service.onStartCommand(new Intent(service.getPlayAction())
				.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX", index), 0, 1);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Collects the STATE extra of every STATE_CHANGED broadcast, in the order sent, ignoring other
	 * broadcasts.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.getAction().endsWith("STATE_CHANGED")) {
				states.add(sent.getStringExtra("com.garvario.hakim2016.extra.STATE"));
			}
		}
		return states;
	}

	@Test
	public void playsABundledTrackThenPausesAndResumes() {
		play(1);
		assertEquals(PlayerState.Preparing, service.getState());
		assertEquals("Gratitude", service.getNowPlayingText());
		idle(150);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals(2000, service.getDuration());

		send(service.getPauseAction());
		assertTrue(service.isPaused());
		// Playing the paused track again resumes it at once, with no Preparing, which is why the
		// state list ends Paused, Playing.
		play(1);
		assertTrue(service.isPlaying());
		assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
		assertEquals(PlayerState.Playing, playlist.getPlayerState());
	}

	@Test
	public void theEndOfATrackPlaysTheNextAndTheLastStops() {
		play(1);
		idle(150);
		// Track 1 ends and the playlist moves to index 2, which then prepares and plays. When that
		// last track ends with repeat off, the service stops and its now-playing text becomes
		// empty.
		idle(2100);
		assertEquals(2, playlist.getCurrentIndex());
		idle(150);
		assertTrue(service.isPlaying());
		idle(2100);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals("", service.getNowPlayingText());
	}

	@Test
	public void anUnplayableSourceGivesError() {
		// A playlist of one asset that does not exist. play(0) must end in an ERROR broadcast
		// whose message starts with the track's title, and must leave the service Stopped.
		Playlist broken = new PlaylistExpander(app).setId("Audio82775/playlist_513425_499528_82775")
				.addTracks(new String[] { "missing.ogg" }, new String[] { "Missing" },
						new String[] { "" }, new String[] { "asset" }).build();
		service.setPlaylist(broken);
		play(0);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("com.garvario.hakim2016.broadcast.ERROR", last.getAction());
		assertTrue(last.getStringExtra("com.garvario.hakim2016.extra.ERROR_MESSAGE").startsWith("Missing"));
		assertEquals(PlayerState.Stopped, service.getState());
	}
}
