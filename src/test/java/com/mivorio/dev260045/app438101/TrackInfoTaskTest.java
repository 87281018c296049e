/*
 * Runs the stream-info and tag-loading tasks against a live loopback server and a shadowed
 * metadata retriever, and records what their listeners are told. Each task's background work runs
 * in place on the test thread. last() then drains the main looper, so the listener callback has
 * fired before the newest entry is read. The Shoutcast tests run StationServer on a free port: a
 * folder with station files gets a status page, and a bare folder gets only plain file serving.
 * The remote-tag test registers canned tags for one URL and a failure for another.
 */
package com.mivorio.dev260045.app438101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.mivorio.dev260045.app438101.stubs.StationServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** What a listener was told: the info loaded, or "error " and the source named. */
	private final List<Object> told = new ArrayList<>();

	private final ShoutcastInfoTask.ShoutcastInfoListener shoutcastListener = new ShoutcastInfoTask.ShoutcastInfoListener() {
		@Override
		public void onTrackInfoLoaded(ShoutcastInfo info) {
			told.add(info);
		}

		@Override
		public void onTrackInfoError(String url) {
			told.add("error " + url);
		}
	};

	@Before
	public void runTasksInPlace() {
		// Makes execute() run the background work at once on the calling thread; the result still
		// goes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private Object last() {
		shadowOf(Looper.getMainLooper()).idle();
		// Throws IndexOutOfBoundsException when no listener has been told anything yet.
		return told.get(told.size() - 1);
	}

	@Test
	public void readsTheStationsStatusPage() throws Exception {
		File root = folder.newFolder();
		byte[] audio = new byte[4000];
		audio[0] = (byte) 0xff; audio[1] = (byte) 0xfb; audio[2] = (byte) 0x90; audio[3] = 0x64; // 128 kbit/s
		Files.write(new File(root, "station.mp3").toPath(), audio);
		Files.write(new File(root, "station.title").toPath(), "Rock & Roll - Live\n".getBytes(StandardCharsets.UTF_8));
		StationServer server = StationServer.start(0, root);
		// An open stream connection that has been read from counts as one listener on the server.
		// The page therefore shows 1 current, 1 peak and 1 unique listener; the second field is 1
		// because station.mp3 exists, and 32 is MAX_LISTENERS.
		try (InputStream listening = new URL(server.url(";")).openStream()) {
			listening.read(new byte[100]);
			new ShoutcastInfoTask(shoutcastListener).execute(server.url(";"));
			ShoutcastInfo info = (ShoutcastInfo) last();
			assertEquals("1 1 1 32 1 128 Rock & Roll - Live", info.currentListeners + " " + info.streamStatus + " " + info.peakListeners + " "
					+ info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle());
		}
		finally {
			server.stop();
		}
	}

	@Test
	public void aServerWithoutStatusPageIsAnError() throws Exception {
		File root = folder.newFolder();
		StationServer server = StationServer.start(0, root);
		try {
			new ShoutcastInfoTask(shoutcastListener).execute(server.url("stream"));
			// The folder holds no station files, so /7.html falls through to plain file serving
			// and gets a 404.
			assertEquals("no page (404)", "error " + server.url("stream"), last());
			// A plain 7.html is now served with status 200, but its body is not the comma list of
			// a status page, so the test expects an error again.
			Files.write(new File(root, "7.html").toPath(), "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8));
			new ShoutcastInfoTask(shoutcastListener).execute(server.url("stream"));
			assertEquals("a page that is no status page", "error " + server.url("stream"), last());
		}
		finally {
			server.stop();
		}
	}

	@Test
	public void readsTheTagsOfARemoteTrack() {
		String url = "http://127.0.0.1:8765/track.mp3";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// The URL with ?gone is a separate data source, set up so that the retriever throws on it.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url + "?gone"), new IllegalArgumentException("no such file"));
		TrackInfoTask.TrackInfoTaskListener listener = new TrackInfoTask.TrackInfoTaskListener() {
			@Override
			public void onTrackInfoLoaded(AudioTags tags) {
				told.add(tags);
			}

			@Override
			public void onTrackInfoError(String filePath) {
				told.add("error " + filePath);
			}
		};
		new RemoteTrackInfoTask(listener).execute(url);
		AudioTags tags = (AudioTags) last();
		assertEquals("Song Band 1999", tags.getTitle() + " " + tags.getArtist() + " " + tags.getYear());
		// No album was registered for this URL, so that tag stays null.
		assertNull(tags.getAlbum());
		new RemoteTrackInfoTask(listener).execute(url + "?gone");
		assertEquals("error " + url + "?gone", last());
	}
}
