/*
 * Tests Playlist navigation through the repeat modes and shuffling, on playlists built from a
 * screen's resource arrays. The static build helper is also used by AudioServiceTest.
 */
package com.garvario.hakim2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	static Playlist build(Context context, String screen) {
		android.content.res.Resources r = context.getResources();
		String p = context.getPackageName();
		// Resolves the screen's four arrays by name at run time. The id ends with the screen name
		// minus its first five characters, so Audio82775 gives 82775.
		return new PlaylistExpander(context).setId(screen + "/playlist_513425_499528_" + screen.substring(5))
				.setTracks(context, r.getIdentifier(screen + "_track_files", "array", p),
						r.getIdentifier(screen + "_track_titles", "array", p),
						r.getIdentifier(screen + "_track_descriptions", "array", p),
						r.getIdentifier(screen + "_track_types", "array", p))
				.build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist list = build(context, "Audio82775");
		list.setCurrentIndex(2);

		// At the last index under the default mode, a manual next fails and stays put. Then
		// ONE_TRACK repeats index 2, ALL_TRACKS wraps 2 to 0 and previous wraps 0 back to 2, and
		// under OFF previous from 0 fails.
		assertFalse(list.moveToNext(TrackChangeReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());

		list.setRepeatMode(RepeatMode.ONE_TRACK);
		assertTrue(list.moveToNext(TrackChangeReason.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());

		list.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertTrue(list.moveToNext(TrackChangeReason.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.moveToPrevious());
		assertEquals(2, list.getCurrentIndex());

		list.setRepeatMode(RepeatMode.OFF);
		list.setCurrentIndex(0);
		assertFalse(list.moveToPrevious());
		assertEquals(0, list.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndNextFollowsTheShuffledOrder() {
		Playlist list = build(context, "Audio82952");
		Playlist other = build(context, "Audio82952");
		AudioItem current = list.getItem(1);
		list.setCurrentIndex(1);

		boolean reordered = false;
		// A shuffle can keep the same order by chance, so up to 20 shuffles are tried before a
		// changed order is required.
		for (int i = 0; i < 20 && !reordered; i++) {
			list.shuffle();
			reordered = !list.hasSameOrder(other);
		}
		assertTrue(reordered);
		assertEquals(current, list.getCurrentItem());
		assertTrue(list.isSamePlaylist(other));
		// Both lists hold the same tracks in different orders, so isSamePlaylist holds while
		// equals does not.
		assertNotEquals(list, other);

		int index = list.getCurrentIndex();
		list.setRepeatMode(RepeatMode.ALL_TRACKS);
		list.moveToNext(TrackChangeReason.MANUAL);
		// Next follows the shuffled order and wraps under ALL_TRACKS. With three tracks, index 2
		// gives item (2 + 1) % 3 = 0.
		assertEquals(list.getItem((index + 1) % 3), list.getCurrentItem());
	}
}
