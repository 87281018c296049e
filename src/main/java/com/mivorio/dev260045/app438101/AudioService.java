package com.mivorio.dev260045.app438101;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The playback service that the radio screens bind to and drive with start intents. It plays the
 * tracks of the playlist it is handed, one AudioPlayer at a time, holds audio focus while it
 * plays, shows a notification and tells the screens of every change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/** The order is kept: getFirstState/getSecondState name states by their ordinal. */
	public enum PlaybackState {
		/**
		 * The names travel in EXTRA_STATE broadcasts, so renaming a state changes what the screens
		 * receive.
		 */
		Stopped, Playing, Paused, Preparing
	}

	/** Whether the service holds audio focus, or may play on at a lower volume without it. */
	enum AudioFocus {
		NoFocusNoDuck, NoFocusCanDuck, Focused
	}

	private final static String URI = "com.mivorio.dev260045.app438101.";

	public final static String ACTION_START = URI + "audio.action.START";
	public final static String ACTION_PLAY = URI + "audio.action.PLAY";
	public final static String ACTION_PAUSE = URI + "audio.action.PAUSE";
	public final static String ACTION_STOP = URI + "audio.action.STOP";
	public final static String ACTION_SKIP = URI + "audio.action.SKIP";
	public final static String ACTION_REWIND = URI + "audio.action.REWIND";

	public final static String BROADCAST_STATE_CHANGED = URI + "broadcast.STATE_CHANGED";
	public final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = URI + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public final static String BROADCAST_POSITION_CHANGED = URI + "broadcast.POSITION_CHANGED";
	public final static String BROADCAST_TRACK_CHANGED = URI + "broadcast.TRACK_CHANGED";
	public final static String BROADCAST_ERROR = URI + "broadcast.ERROR";

	public final static String EXTRA_TRACK_INDEX = URI + "extra.TRACK_INDEX";
	public final static String EXTRA_PLAYER_TYPE = URI + "extra.PLAYER_TYPE";
	public final static String EXTRA_FROM_URI = URI + "extra.FROM_URI";
	public final static String EXTRA_STATE = URI + "extra.STATE";
	public final static String EXTRA_CURRENT_ITEM = URI + "extra.CURRENT_ITEM";
	public final static String EXTRA_NOW_PLAYING_TEXT = URI + "extra.NOW_PLAYING_TEXT";
	public final static String EXTRA_SEEK_POSITION = URI + "extra.SEEK_POSITION";
	public final static String EXTRA_ERROR_MESSAGE = URI + "extra.ERROR_MESSAGE";

	/**
	 * startForeground does not accept 0 as an id.
	 */
	private final static int NOTIFICATION_ID = 1;
	/**
	 * Created on every refresh from API 26; creating a channel that already exists is allowed.
	 */
	private final static String CHANNEL_ID = "playback";
	/** The volume while another app's short sound is heard over ours. */
	private final static float DUCK_VOLUME = 0.1f;

	/**
	 * Every change goes through setState, which mirrors it into the playlist and broadcasts it.
	 */
	PlaybackState state = PlaybackState.Stopped;
	AudioPlayer player;
	AudioFocus focus = AudioFocus.NoFocusNoDuck;
	AudioFocusHelper focusHelper;
	/** Set by the screens and sent back with each state broadcast. */
	public int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText;
	private String notificationText;
	private boolean autoStart;
	/** Paused by a focus loss, not by the user: playing goes on when focus comes back. */
	private boolean resumeOnFocusGain;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any start command, because stop, error and onDestroy all use it.
		focusHelper = new AudioFocusHelper(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onDestroy() {
		// The player is released and focus given up, but no state broadcast goes out.
		releasePlayer();
		focusHelper.abandonFocus();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Kept only when the extra is present, so intents without it leave the type as it was.
			if (intent.hasExtra(EXTRA_PLAYER_TYPE))
				playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

			// Compared through the getters, so a subclass can answer to its own action names.
			// Other actions, or a null intent, change nothing beyond the type.
			if (getActionPlay().equals(action))
				play(intent);
			else if (getActionPause().equals(action))
				pause(true);
			else if (getActionStop().equals(action))
				stop();
			else if (getActionSkip().equals(action))
				skip();
			else if (getActionRewind().equals(action))
				rewind();
		}
		// Not sticky: a service killed with its process is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	public String getActionPlay() {
		return ACTION_PLAY;
	}

	public String getActionPause() {
		return ACTION_PAUSE;
	}

	public String getActionStop() {
		return ACTION_STOP;
	}

	/** Next track. */
	public String getActionSkip() {
		return ACTION_SKIP;
	}

	/** Previous track. */
	public String getActionRewind() {
		return ACTION_REWIND;
	}

	/** The ordinal of the state a playing track goes to on a short loss of audio focus. */
	int getFirstState() {
		return PlaybackState.Paused.ordinal();
	}

	/** The ordinal of the state a playing track goes to when audio focus is lost for good. */
	int getSecondState() {
		return PlaybackState.Stopped.ordinal();
	}

	// Hooks for subclasses

	protected void onPlay() {
	}

	protected void onPause() {
	}

	protected void onStop() {
	}

	/** The player was released by {@link #release()}. */
	protected void onReset() {
	}

	/** How far (ms) the source was played when it paused, stopped or ended. */
	protected void onProgressUpdate(String source, long duration) {
	}

	/** A new track's file or URL is about to be prepared. */
	protected void onSourceChanged(String source) {
	}

	// The playlist and what it plays

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands over the playlist to play from; the track playing now plays on. With auto start on, a
	 * playlist given to an idle service starts at its current (or first) track.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Only an idle service starts a track; an active one keeps its track, even if the new
		// playlist lacks it.
		if (autoStart && playlist != null && !isActive() && playlist.size() > 0) {
			// -1 means no current track; advance picks one.
			if (playlist.getCurrentIndex() == -1)
				playlist.advance(Playlist.AdvanceReason.MANUAL);
			startTrack();
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Ignored while there is no playlist; a playlist given later keeps its own mode.
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The text last sent with NOW_PLAYING_TEXT_CHANGED; null before the first track. */
	public String getCurrentTitle() {
		return nowPlayingText;
	}

	/** The position in ms; -1 when nothing is playing or paused. */
	public int getCurrentPosition() {
		// Preparing counts as not playing, so this is also -1 while a track loads.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Preparing, playing or paused. */
	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return isActive() && currentItem != null && currentItem.source.isLive();
	}

	/** The current track's title, else its file name, else the app's name. */
	String getTrackName() {
		if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0)
			return currentItem.title;
		// getLastPathSegment can be null, for a uri with no path; then the app's name is used.
		String name = currentItem != null && currentItem.hasUri() ? Uri.parse(currentItem.uri).getLastPathSegment() : null;
		return name != null ? name : getString(R.string.app_name);
	}

	// The actions

	/**
	 * Plays the playlist's track at extra.TRACK_INDEX when that is another track than the one
	 * playing; otherwise resumes a paused track, or starts the current (or first) one when stopped.
	 */
	void play(Intent intent) {
		// -1 when the extra is missing.
		int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
		if (playlist != null && playlist.isValidIndex(index)
				&& (!isActive() || !AudioItem.areSame(playlist.getItem(index), currentItem))) {
			playlist.setCurrentIndex(index);
			startTrack();
		} else if (state == PlaybackState.Paused) {
			resume();
		} else if (state == PlaybackState.Stopped && playlist != null) {
			if (playlist.getCurrentIndex() == -1)
				playlist.advance(Playlist.AdvanceReason.MANUAL);
			startTrack();
		}
	}

	/** Pauses a playing track; byUser false marks a pause for lost focus, undone when it returns. */
	void pause(boolean byUser) {
		if (state == PlaybackState.Playing && player != null) {
			player.pause();
			// A user pause clears the flag, so a later focus gain won't resume it.
			resumeOnFocusGain = !byUser;
			setState(PlaybackState.Paused);
			// Read after pausing, so the position reported is where playback stopped.
			int position = player.getCurrentPosition();
			onProgressUpdate(player.source, position);
			sendPosition(position);
			setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_paused) + ")");
			refreshNotification();
		}
	}

	void stop() {
		if (state != PlaybackState.Stopped) {
			// Reported before releasePlayer, while the player can still give its position.
			if (player != null)
				onProgressUpdate(player.source, player.getCurrentPosition());
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendPosition(0);
			focusHelper.abandonFocus();
			focus = AudioFocus.NoFocusNoDuck;
			refreshNotification();
		}
	}

	/** Next track. */
	void skip() {
		// When advance reports no next track, the current track plays on.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
			startTrack();
	}

	/** Previous track. */
	void rewind() {
		if (playlist != null && playlist.previous())
			startTrack();
	}

	/** Plays the file or stream whose URL is in extra.FROM_URI, outside the playlist. */
	void playUrl(Intent intent) {
		String url = intent.getStringExtra(EXTRA_FROM_URI);
		if (url != null && url.length() > 0)
			startItem(new AudioItem(url, null, "", AudioItem.Source.fromType(null, url)), null);
	}

	void pauseIfPlaying() {
		if (isPlaying())
			pause(true);
	}

	void playIfPaused(Intent intent) {
		if (isPaused())
			play(intent);
	}

	/** Releases the player: playback stops and the track starts over from its beginning next time. */
	public void release() {
		releasePlayer();
		// onReset always runs; the Stopped state, broadcasts and focus release happen only when
		// the service was active.
		onReset();
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
			sendPosition(0);
			focusHelper.abandonFocus();
			focus = AudioFocus.NoFocusNoDuck;
			refreshNotification();
		}
	}

	private void startTrack() {
		// An item that exists but isPlayable rejects is reported as an error, not started.
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item == null || !playlist.isPlayable(playlist.getCurrentIndex()))
			error(getString(R.string.audio_error_no_track));
		else
			startItem(item, playlist.folder);
	}

	private void startItem(AudioItem item, String folder) {
		// The old player is released first so that two never play at once; currentItem is set
		// before the constructor, so an error message names the new track.
		releasePlayer();
		currentItem = item;
		try {
			player = new AudioPlayer(this, item, folder, this);
		} catch (IOException e) {
			e.printStackTrace();
			error(getString(R.string.audio_error_playing, getTrackName()));
			return;
		}
		// Focus is asked for but not required: playback goes on even if the request is refused.
		requestFocus();
		onSourceChanged(player.source);
		sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_CURRENT_ITEM, item));
		nowPlayingText = getTrackName();
		sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		sendPosition(0);
		// Preparing is broadcast before prepareAsync, so screens see it before the Playing sent
		// from onPrepared.
		setState(PlaybackState.Preparing);
		setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_loading) + ")");
		refreshNotification();
		player.prepareAsync();
	}

	private void resume() {
		// A player that never finished preparing can't just be started, so the track is begun
		// anew.
		if (player == null || !player.isPrepared()) {
			startTrack();
			return;
		}
		requestFocus();
		// Any resume clears the flag; pause(false) sets it again when needed.
		resumeOnFocusGain = false;
		player.start();
		setState(PlaybackState.Playing);
		setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
		refreshNotification();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Stops and tells the screens why. */
	private void error(String message) {
		releasePlayer();
		// Stopped is broadcast only on a change, but the ERROR broadcast always goes out.
		if (state != PlaybackState.Stopped)
			setState(PlaybackState.Stopped);
		sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
		focusHelper.abandonFocus();
		focus = AudioFocus.NoFocusNoDuck;
		refreshNotification();
	}

	// The player's callbacks

	/** The player has started: the track is playing. */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// AudioPlayer has already started the MediaPlayer when this is called.
		setState(PlaybackState.Playing);
		setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
		refreshNotification();
	}

	/** The track came to its end: the playlist moves on by its repeat and shuffle modes, or stops. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (player != null)
			onProgressUpdate(player.source, mediaPlayer.getDuration());
		// Advances only when the playlist still points at the track that ended; otherwise playback
		// stops.
		if (playlist != null && AudioItem.areSame(playlist.getCurrentItem(), currentItem)
				&& playlist.advance(Playlist.AdvanceReason.COMPLETED))
			startTrack();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		error(getString(R.string.audio_error_playing, getTrackName()));
		// True marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	// State, broadcasts and notification

	void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.state = newState;
		if (newState == PlaybackState.Playing)
			onPlay();
		else if (newState == PlaybackState.Paused)
			onPause();
		else if (newState == PlaybackState.Stopped)
			onStop();
		// currentItem is null before the first track and is then sent as a null extra.
		sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_CURRENT_ITEM, currentItem).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void sendPosition(int position) {
		// Negative positions, such as -1 from an unprepared player, go out as 0.
		sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, Math.max(position, 0)));
	}

	private Intent broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Limited to this app's package, so only its own receivers get these broadcasts.
		intent.setPackage(getPackageName());
		return intent;
	}

	void setNotificationText(String text) {
		notificationText = text;
	}

	/**
	 * Shows the notification while a track is preparing or playing (the service in the
	 * foreground), keeps it but lets it go while paused, and removes it when stopped. Tapping it
	 * opens the screen named by the playlist's className, else the launcher.
	 */
	void refreshNotification() {
		if (state == PlaybackState.Stopped) {
			// True removes the notification along with the foreground state.
			stopForeground(true);
			return;
		}
		// FLAG_IMMUTABLE exists from API 23; older versions get no extra flag.
		int immutable = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
		Intent open = playlist != null && playlist.className != null ? new Intent().setClassName(this, playlist.className)
				: new Intent(this, LauncherActivity.class);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Sent when the notification is dismissed, which is possible only while paused, as it is
		// not ongoing then: it stops playback.
		Intent stop = new Intent(getActionStop(), null, this, getClass());
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_audio)
				.setContentTitle(playlist != null && playlist.title != null ? playlist.title : getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(state != PlaybackState.Paused)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable))
				.setDeleteIntent(PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_UPDATE_CURRENT | immutable))
				.build();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			// support-compat 25 knows no channels: the platform builder adds it.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
			// From API 26 a notification without a channel is not shown.
			notification = Notification.Builder.recoverBuilder(this, notification).setChannelId(CHANNEL_ID).build();
		}
		if (state == PlaybackState.Paused) {
			// False keeps the paused notification while the service leaves the foreground; notify
			// then updates its text.
			stopForeground(false);
			manager.notify(NOTIFICATION_ID, notification);
		} else {
			// Called again on every refresh while preparing or playing; each call updates the
			// notification shown.
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	// Audio focus

	void requestFocus() {
		// Asked only when not already held; a refused request leaves focus unchanged.
		if (focus != AudioFocus.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
			focus = AudioFocus.Focused;
	}

	void onFocusChange(int change) {
		switch (change) {
			case AudioManager.AUDIOFOCUS_GAIN:
				focus = AudioFocus.Focused;
				// Back to full volume after ducking.
				if (player != null)
					player.setVolume(1f);
				// Resumes only a pause caused by a focus loss; a pause by the user stays.
				if (resumeOnFocusGain && state == PlaybackState.Paused)
					resume();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				focus = AudioFocus.NoFocusCanDuck;
				// Ducking lowers the volume but keeps the state Playing.
				if (player != null)
					player.setVolume(DUCK_VOLUME);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				focus = AudioFocus.NoFocusNoDuck;
				onFocusLost(getFirstState());
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				focus = AudioFocus.NoFocusNoDuck;
				onFocusLost(getSecondState());
				break;
			default:
				break;
		}
	}

	private void onFocusLost(int stateOrdinal) {
		// The ordinals come from getFirstState and getSecondState; one outside the enum throws
		// ArrayIndexOutOfBoundsException.
		PlaybackState next = PlaybackState.values()[stateOrdinal];
		// Only a playing track reacts, so a preparing one is left alone; a mapping to Playing is
		// ignored.
		if (state != PlaybackState.Playing || next == PlaybackState.Playing)
			return;
		if (next == PlaybackState.Paused)
			pause(false);
		else
			stop();
	}

	/** Asks the system for audio focus on the music stream and passes its changes on. */
	static class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager;
		private final AudioService service;

		AudioFocusHelper(AudioService service) {
			this.service = service;
			this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		}

		/** durationHint: AudioManager.AUDIOFOCUS_GAIN or one of its transient forms. */
		boolean requestFocus(int durationHint) {
			// True only when the request is granted.
			return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Passed on as it is; codes the service doesn't handle fall to its default branch.
			service.onFocusChange(focusChange);
		}
	}
}
