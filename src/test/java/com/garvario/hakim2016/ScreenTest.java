/*
 * Runs one set of checks on each of the seven playlist screens. Each screen is opened through the
 * home list via Screens, against the local server on the shared files folder, which no test here
 * writes to. Most checks act through views and menu items and then read the results from the
 * player that Host.audioService exposes, from toasts, from dialogs, or from the intents the screen
 * starts. The player, the toasts and the track-info data source are shared, so several tests first
 * set or reset them before asserting.
 */
package com.garvario.hakim2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;

import stubserver.StubServer;

/**
 * The jobs every playlist screen offers, each run from home on every screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * With name "{0}", each run is labelled with its screen name; every array holds the single
	 * constructor argument.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio82775" }, { "Audio82776" }, { "Audio82777" },
				{ "Audio82778" }, { "Audio82795" }, { "Audio82952" }, { "Audio83008" } });
	}

	/**
	 * Used both to open the screen and to build resource names such as name + "_track_titles" and
	 * name + "_label".
	 */
	private final String name;
	private StubServer server;
	private SherlockListActivity screen;
	/**
	 * Titles from the screen's own string array; every screen except Audio82776 shows exactly
	 * these rows.
	 */
	private String[] titles;

	public ScreenTest(String name) {
		this.name = name;
	}

	@Before
	public void setUp() throws Exception {
		// The shared folder is served directly, since no test in this class changes its files.
		server = StubServer.start(StubServer.PORT, Paths.get("stubs/server/files"));
		Host.start();
		screen = Screens.open(name).get();
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// getIdentifier gives 0 for an unknown name and getStringArray(0) throws, so every listed
		// screen needs a <name>_track_titles array.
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
		// Audio82776 expands its list from the remote playlist to three rows, so its count is not
		// its array length.
		assertEquals(name.equals("Audio82776") ? 3 : titles.length, screen.getListAdapter().getCount());
		assertTrue(Screens.shown(screen, R.id.play));
		assertFalse(Screens.shown(screen, R.id.pause));
		// The background image must have a drawable set once the screen is open.
		assertTrue(((android.widget.ImageView) screen.findViewById(R.id.background_image)).getDrawable() != null);
	}

	@Test
	public void playsPausesAndStepsThroughTheTracks() {
		AudioService player = Host.audioService;
		Screens.tapRow(screen, 1);
		// Right after the tap the player is still preparing; it reaches Playing only after
		// Host.idle(150).
		assertEquals(PlayerState.Preparing, player.getState());
		Host.idle(150);
		assertEquals(PlayerState.Playing, player.getState());
		String second = ((AudioItem) screen.getListAdapter().getItem(1)).getTitle();
		assertEquals(second, Screens.text(screen, R.id.track_title));
		assertTrue(Screens.shown(screen, R.id.pause));
		// The track lasts 2000 ms, which is shown as "0:02"; the seek bar test finds the same 2000
		// as its maximum.
		assertEquals("0:02", Screens.text(screen, R.id.time_total));

		Screens.press(screen, R.id.pause);
		assertEquals(PlayerState.Paused, player.getState());
		assertTrue(Screens.shown(screen, R.id.play));
		// After the pause and 600 of idle, the current-time view is hidden; after next, prev and a
		// further 150 it is shown again.
		Host.idle(600);
		assertFalse(Screens.shown(screen, R.id.time_current));

		Screens.press(screen, R.id.next);
		// From track 1, next moves to 2 and prev moves back to 1.
		assertEquals(2, player.getPlaylist().getCurrentIndex());
		Screens.press(screen, R.id.prev);
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		Host.idle(150);
		assertTrue(Screens.shown(screen, R.id.time_current));

		// Stop is an options-menu item, not a view, so it goes through Screens.select.
		Screens.select(screen, R.id.stop);
		assertEquals(PlayerState.Stopped, player.getState());
		assertEquals(screen.getString(R.string.no_track), Screens.text(screen, R.id.track_title));
	}

	@Test
	public void nextAndPreviousOnlyMoveThisListsSelectionWhileAnotherListPlays() throws Exception {
		// Picks another screen's playlist: Audio82777 when this screen is Audio82775, otherwise
		// Audio82775, so it never matches this screen's list.
		Playlist other = PlaylistTest.build(screen, name.equals("Audio82775") ? "Audio82777" : "Audio82775");
		Host.audioService.setPlaylist(other);
		// Sends the play action with TRACK_INDEX 0 straight to onStartCommand, so the other list
		// starts at track 0 without any screen taking part.
		Host.audioService.onStartCommand(new Intent(Host.audioService.getPlayAction())
				.putExtra("com.garvario.hakim2016.extra.TRACK_INDEX", 0), 0, 1);
		// getDeclaredField looks only at the concrete class, and setAccessible is not called, so
		// each screen must declare a playlist field that this package can read.
		Playlist mine = (Playlist) screen.getClass().getDeclaredField("playlist").get(screen);

		Screens.press(screen, R.id.next);
		Screens.press(screen, R.id.next);
		Screens.press(screen, R.id.prev);
		assertEquals(0, mine.getCurrentIndex());
		// The service keeps the other list, and that list stays at index 0.
		assertEquals(other, Host.audioService.getPlaylist());
		assertEquals(0, other.getCurrentIndex());
		android.graphics.drawable.ColorDrawable marked = (android.graphics.drawable.ColorDrawable) screen
				.getListView().getAdapter().getView(0, null, screen.getListView()).getBackground();
		// Row 0's background is a ColorDrawable with a non-zero colour, which is what marks the
		// row.
		assertTrue(marked.getColor() != 0);
	}

	@Test
	public void theSeekBarMovesPlaybackOfThisListsTrack() {
		Screens.tapRow(screen, 0);
		Host.idle(150);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The maximum equals the track length in milliseconds.
		assertEquals(2000, seekBar.getMax());
		// Calls the listener as a user drag to 1500 would (fromUser true).
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		Host.idle(1);
		// 1500 ms within 50 ms; it is shown as "0:01" because the display counts whole seconds.
		assertEquals(1500, Host.audioService.getCurrentPosition(), 50);
		assertEquals("0:01", Screens.text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatSwitchAndAreKept() throws Exception {
		// The repeat box cycles: from the start, the first press repeats the current song and the
		// second press repeats all songs.
		Screens.press(screen, R.id.indicator_shuffle_box);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		Screens.press(screen, R.id.indicator_repeat_box);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		Screens.press(screen, R.id.indicator_repeat_box);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

		// A second instance opened through home must show both modes checked, so the modes outlive
		// the activity that set them.
		SherlockListActivity again = Screens.open(name).get();
		android.view.Menu menu = Screens.optionsMenu(again);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// Switches both modes off through the menu; the menu is then rebuilt so the checks reflect
		// the new state.
		Screens.select(again, R.id.repeat_mode_off);
		Screens.select(again, R.id.shuffle_mode_off);
		menu = Screens.optionsMenu(again);
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	/**
	 * Returns the first row whose item is an asset; the loop has no bound of its own, so every
	 * screen needs at least one asset row.
	 */
	private int assetRow() {
		for (int row = 0;; row++) {
			if (((AudioItem) screen.getListAdapter().getItem(row)).isAsset()) {
				return row;
			}
		}
	}

	@Test
	public void longPressShowsTrackInfo() throws Exception {
		int row = assetRow();
		AudioItem item = (AudioItem) screen.getListAdapter().getItem(row);
		// the host's part: Robolectric's retriever gives the tags registered for the asset
		AssetFileDescriptor asset = screen.getAssets().openFd(Host.audioService.getPlaylist().getId() + "/" + item.getUri());
		// Any file descriptor the retriever is given maps to "asset@" plus its offset, so the
		// app's descriptor for this asset finds the tags registered under the same key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hakim");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		// Only the start offset was needed from the descriptor.
		asset.close();

		Screens.choose(screen, row, screen.getString(R.string.audio_context_menu_track_info));
		Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(item.getTitle(), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Hakim", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2016", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		// No album tag is registered, so the album view is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		// The description comes from the item, not from the tags.
		assertEquals(item.getDescription(), ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void longPressSetsAnAlarmSoundAndSharesTheRow() {
		// Registers MediaStoreStandIn under the "media" authority, so the service's inserts land
		// in its list, which onCreate empties.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, "media");
		int row = assetRow();
		Screens.choose(screen, row, screen.getString(R.string.audio_context_menu_alarm_sound));
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
		// Setting the alarm sound makes exactly one insert.
		assertEquals(1, SetRingtoneServiceTest.MediaStoreStandIn.inserted.size());

		Screens.choose(screen, row, screen.getString(R.string.audio_context_menu_share));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// With an empty argument, listening_to gives the text that comes before the title, which
		// the shared text must begin with.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, "")));
	}

	@Test
	public void sharesWhatPlays() {
		Screens.tapRow(screen, 0);
		Host.idle(150);
		android.view.MenuItem share = Screens.optionsMenu(screen).findItem(R.id.share);
		// The share item carries an action provider once a track plays.
		assertTrue(share.getActionProvider() != null);
		Screens.select(screen, R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		String title = ((AudioItem) screen.getListAdapter().getItem(0)).getTitle();
		// The actual text is the failure message; it must begin with listening_to formatted with
		// the playing track's title.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT)
				.startsWith(screen.getString(R.string.listening_to, title)));
	}

	@Test
	public void aboutOpensDialogZero() {
		Screens.select(screen, R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Version 4.6.1", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		assertEquals("Build 4.6.1/334", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
		assertEquals("Copyright 2016", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
	}

	@Test
	public void goesToTheCurrentTrackOnlyWhileThisListPlays() {
		Screens.select(screen, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		Screens.tapRow(screen, 2);
		// Clears the earlier toast, so the null read below shows that no new toast appeared.
		ShadowToast.reset();
		Screens.select(screen, R.id.goto_current_track);
		assertEquals(2, screen.getListView().getSelectedItemPosition());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upGoesHomeAndBackLeaves() {
		Screens.select(screen, android.R.id.home);
		// Up starts Home and finishes this screen.
		assertEquals(Home.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
