/*
 * Robolectric tests of AudioService and SoundboardService, driven with start intents as the
 * screens send them, with every track reported by the MediaPlayer shadow as 1000 ms long. A
 * receiver records state names in states, track URIs in tracks, and the short names of other
 * actions in other. send idles the main looper after each command and play advances its clock, so
 * a track ends when a test chooses. The tests check the order of states and tracks, repeat and
 * shuffle at the end of a track, and the soundboard's conditional play and pause actions.
 */
package com.mivorio.dev260045.app438101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import com.mivorio.dev260045.app438101.AudioService.PlaybackState;
import com.mivorio.dev260045.app438101.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playback service driven by the screens' start intents; tracks are 1 s long under the MediaPlayer shadow. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	@Rule
	public TemporaryFolder www = new TemporaryFolder();
	private final List<String> states = new ArrayList<String>();
	private final List<String> tracks = new ArrayList<String>();
	private final List<String> other = new ArrayList<String>();
	private StationServer server;
	private Application app;
	private String[] urls;

	@Before
	public void setUp() throws Exception {
		// Duration 1000 ms for any source, so idling for 1000 ms plays a track to its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		server = StationServer.start(0, www.getRoot());
		urls = new String[] { server.url("a.mp3"), server.url("b.mp3"), server.url("c.mp3") };
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For other actions only the part after the last dot is kept, e.g. "x.ERROR"
				// becomes "ERROR".
				if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
					states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
				else if (AudioService.BROADCAST_TRACK_CHANGED.equals(intent.getAction()))
					tracks.add(((AudioItem) intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).uri);
				else
					other.add(intent.getAction().replaceAll(".*\\.", ""));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Three tracks titled A, B and C at the server's three URLs.
	 */
	private Playlist playlist() {
		return new Playlist.PlaylistExpander("station", "Station")
				.expand(urls, new String[] { "A", "B", "C" }, null, null).build();
	}

	/**
	 * An index of -1 sends no EXTRA_TRACK_INDEX.
	 */
	private static <S extends Service> void send(ServiceController<S> controller, String action, int index) {
		Intent intent = new Intent(action);
		if (index != -1)
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		controller.withIntent(intent).startCommand(0, 1);
		// Idling runs what the command posted, so its broadcasts are in before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void play(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	@Test
	public void actionsChangeStateAndBroadcast() {
		// Registered so that currentAudioItem is filled in, which is checked after the pause; it
		// is unregistered at the end of the test.
		InterstitialHelperBase.registerAudioReceiver(app);
		InterstitialHelperBase.awaitingAudioItem = true;
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class,
				new Intent(AudioService.ACTION_START)).create().startCommand(0, 1);
		// The service itself, taken from the binder's weak reference.
		AudioService service = ((ServiceBinder<AudioService>) controller.get().onBind(new Intent())).serviceRef.get();
		service.setPlaylist(playlist());

		send(controller, service.getActionPlay(), 1);
		assertTrue(service.isPlaying());
		assertEquals("B", service.getCurrentTitle());
		// a playlist that names no screen: the notification opens the launcher
		assertEquals(LauncherActivity.class.getName(), shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
				.getSavedIntent().getComponent().getClassName());
		// 400 ms of the 1000 ms track play before the pause.
		play(Duration.ofMillis(400));
		send(controller, service.getActionPause(), -1);
		assertEquals(400, service.getCurrentPosition());
		assertEquals(urls[1], InterstitialHelperBase.currentAudioItem.uri);
		// Playing the same index again resumes at 400 ms instead of restarting, and no track
		// change is broadcast.
		send(controller, service.getActionPlay(), 1);
		assertEquals(400, service.getCurrentPosition());
		// Skip moves to C and rewind back to B, each preparing its track anew.
		send(controller, service.getActionSkip(), -1);
		send(controller, service.getActionRewind(), -1);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		send(controller, service.getActionStop(), -1);

		assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
				"Preparing", "Playing", "Stopped"), states);
		// The resume adds no entry: B, then C from skip, then B from rewind.
		assertEquals(Arrays.asList(urls[1], urls[2], urls[1]), tracks);
		assertTrue(other.containsAll(Arrays.asList("NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED")) && !other.contains("ERROR"));
		InterstitialHelperBase.unregisterAudioReceiver(app);
	}

	@Test
	public void endOfTrackAdvancesByRepeatAndShuffle() {
		// Created with no start intent; the commands come from send.
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		Playlist playlist = playlist();
		service.setPlaylist(playlist);

		// repeat off: on to the next track, then stop at the end
		send(controller, AudioService.ACTION_PLAY, 1);
		// A 1000 ms idle plays out B and, with repeat off, moves on to C; the next idle ends C,
		// the last track, and playback stops.
		play(Duration.ofMillis(1000));
		assertEquals(2, playlist.getCurrentIndex());
		play(Duration.ofMillis(1000));
		assertTrue(service.isStopped());
		// all tracks: round to the first; one track: the same again
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// From C, the last track, repeat ALL_TRACKS wraps round to index 0.
		send(controller, AudioService.ACTION_PLAY, 2);
		play(Duration.ofMillis(1000));
		assertEquals(0, playlist.getCurrentIndex());
		// ONE_TRACK replays index 0 and keeps playing.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(Duration.ofMillis(1000));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		// shuffle: each track once a round
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Shuffle is set on the playlist itself, and the service reports it back.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		HashSet<String> round = new HashSet<String>();
		// Three track ends in a round of three must visit three different tracks.
		for (int i = 0; i < 3; i++) {
			round.add(service.getCurrentItem().uri);
			play(Duration.ofMillis(1000));
		}
		assertEquals(3, round.size());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void soundboardActions() {
		ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
		SoundboardService board = controller.get();

		// ACTION_URL plays the single URL in EXTRA_FROM_URI, before any playlist is set.
		Intent url = new Intent(SoundboardService.ACTION_URL).putExtra(AudioService.EXTRA_FROM_URI, urls[2]);
		controller.withIntent(url).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(urls[2], board.getCurrentItem().uri);
		assertTrue(board.isPlaying());
		// a short sound: focus may be shared with ducking
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
				shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);

		// ACTION_PLAY while playing goes back to 0 without a state broadcast, as the states list
		// shows.
		play(Duration.ofMillis(300));
		send(controller, SoundboardService.ACTION_PLAY, -1);
		assertEquals(0, board.getCurrentPosition());
		send(controller, SoundboardService.ACTION_PAUSE_IF_PLAYING, -1);
		assertTrue(board.isPaused());
		// A second PAUSE_IF_PLAYING while paused does nothing and broadcasts no state; the same
		// holds for the second PLAY_IF_PAUSED below.
		send(controller, SoundboardService.ACTION_PAUSE_IF_PLAYING, -1);
		send(controller, SoundboardService.ACTION_PLAY_IF_PAUSED, -1);
		assertTrue(board.isPlaying());
		send(controller, SoundboardService.ACTION_PLAY_IF_PAUSED, -1);
		send(controller, SoundboardService.ACTION_PAUSE, -1);
		assertTrue(board.isPaused());

		// With a playlist set, skip and rewind move through it, each preparing a new track: two
		// skips land on B, and rewind returns to A.
		board.setPlaylist(playlist());
		send(controller, SoundboardService.ACTION_SKIP, -1);
		send(controller, SoundboardService.ACTION_SKIP, -1);
		assertEquals(urls[1], board.getCurrentItem().uri);
		send(controller, SoundboardService.ACTION_REWIND, -1);
		assertEquals(urls[0], board.getCurrentItem().uri);
		send(controller, SoundboardService.ACTION_STOP, -1);
		assertTrue(board.isStopped());
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Paused", "Preparing", "Playing",
				"Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
	}
}
