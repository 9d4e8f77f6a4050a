package com.garvario.hakim2016;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over. Screens bind to it and call it directly, and send it
 * the play, pause, stop, previous and next actions with startService. Bundled assets are played
 * from the playlist's asset folder, remote files from their downloaded copy when the offline cache
 * holds one (streamed otherwise), live streams from their URL. Every change of state, now-playing
 * text and track, each seek and each error is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener {

	private static final String ACTION = "com.garvario.hakim2016.audio.action.";
	private static final String BROADCAST = "com.garvario.hakim2016.broadcast.";
	private static final String EXTRA = "com.garvario.hakim2016.extra.";

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private boolean streaming;
	private boolean autoPlay;

	String getPlayAction() {
		return ACTION + "PLAY";
	}

	String getPauseAction() {
		return ACTION + "PAUSE";
	}

	String getStopAction() {
		return ACTION + "STOP";
	}

	String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	String getNextAction() {
		return ACTION + "NEXT";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;

		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.moveToPrevious()) {
				start(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.moveToNext(TrackChangeReason.MANUAL)) {
				start(playlist.getCurrentIndex());
			}
		} else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
			AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
			if (state == PlayerState.Paused && AudioItem.isSameTrack(item, currentItem)) {
				resume();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The list later TRACK_INDEX values refer to; what plays goes on until another track starts.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Records the player state in the playlist handed over, which keeps its current index; playback
	 * goes on.
	 */
	void saveState() {
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
	}

	/**
	 * Whether a screen should start its first track when it shows its list.
	 */
	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	boolean shouldAutoPlay() {
		return autoPlay;
	}

	/**
	 * Playing, paused or preparing a track.
	 */
	boolean isPlaybackActive() {
		return state != PlayerState.Stopped;
	}

	PlayerState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	/**
	 * Playing from the network, not from an asset or a downloaded copy.
	 */
	boolean isStreaming() {
		return streaming && isPlaybackActive();
	}

	boolean isTrackLoaded() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	int getDuration() {
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	int getCurrentPosition() {
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	void seekTo(int position) {
		if (isTrackLoaded()) {
			player.seekTo(position);
		}
	}

	String getNowPlayingText() {
		return currentItem != null && isPlaybackActive() ? currentItem.getTitle() : "";
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	/**
	 * Plays track index of the playlist; the paused current track resumes. An index of -1 means
	 * the current track, or the first.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (index == -1) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		if (state == PlayerState.Paused && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
			playlist.setCurrentIndex(index);
			resume();
		} else if (playlist.isValidIndex(index)) {
			start(index);
		}
	}

	private void start(int index) {
		release();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			streaming = false;
			if (currentItem.isAsset()) {
				AssetFileDescriptor asset = getAssets().openFd(playlist.getId() + "/" + currentItem.getUri());
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			} else {
				File cached = new File(new AudioCacheMap().generatePath(currentItem.getUri()));
				streaming = !currentItem.isCacheable() || !cached.exists();
				player.setDataSource(streaming ? currentItem.getUri() : cached.getPath());
			}
			setState(PlayerState.Preparing);
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
					.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(currentItem.getTitle() + ": " + e.getMessage());
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void resume() {
		player.start();
		setState(PlayerState.Playing);
	}

	private void stop() {
		release();
		setState(PlayerState.Stopped);
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void fail(String message) {
		release();
		setState(PlayerState.Stopped);
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void setState(PlayerState newState) {
		state = newState;
		saveState();
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private void broadcast(Intent intent) {
		sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		resume();
	}

	/**
	 * At the end of a track the playlist moves on by its shuffle order and repeat mode; after the
	 * last track, unless all tracks repeat, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.moveToNext(TrackChangeReason.AUTOMATIC)) {
			start(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(currentItem.getTitle() + ": error " + what);
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
				.putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
	}
}
