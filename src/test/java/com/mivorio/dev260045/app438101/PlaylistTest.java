/*
 * Exercises Playlist directly. The first test covers how advance and previous move the current
 * index under each repeat and shuffle mode. The second covers how PlaylistExpander turns .pls and
 * .m3u files, served by a local StationServer, into ordered, titled entries. The expanded playlist
 * is then written with PlaylistLoader.save and read back with load and createPlaylist. The
 * restored playlist must match in index, metadata and items.
 */
package com.mivorio.dev260045.app438101;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mivorio.dev260045.app438101.stubs.StationServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Builds a playlist of n distinct local mp3 addresses with no titles, descriptions or types.
	 */
	private static Playlist playlist(int n) {
		String[] files = new String[n];
		for (int i = 0; i < n; i++)
			files[i] = "http://127.0.0.1/" + i + ".mp3";
		return new Playlist.PlaylistExpander("id", "t").expand(files, null, null, null).build();
	}

	@Test
	public void advanceFollowsRepeatAndShuffle() {
		Playlist p = playlist(3);
		// A manual advance on a new playlist lands on 0, so the index starts before the first
		// track.
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.COMPLETED);
		p.advance(Playlist.AdvanceReason.COMPLETED);
		// repeat off: the natural end stops, a skip wraps, previous wraps back
		assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		// A manual skip from the last track wraps to 0, and previous from 0 wraps back to 2.
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS a completion at index 2 wraps to 0.
		p.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 0 on completion, yet a manual advance still moves on to 1.
		p.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, p.getCurrentIndex());

		// shuffle: every other track once before the end, then a new round
		Playlist s = playlist(6);
		// Starting at 4 of 6 with 4 already seen, the set can reach 6 only if each of the five
		// advances visits a different other track.
		s.setCurrentIndex(4);
		s.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<Integer> seen = new HashSet<Integer>();
		seen.add(4);
		for (int i = 0; i < 5; i++) {
			assertTrue(s.advance(Playlist.AdvanceReason.COMPLETED));
			seen.add(s.getCurrentIndex());
		}
		assertEquals(6, seen.size());
		int last = s.getCurrentIndex();
		// The sixth completion ends the round because repeat is off; switching to ALL_TRACKS
		// starts a new round that doesn't begin on the last track played.
		assertFalse(s.advance(Playlist.AdvanceReason.COMPLETED));
		s.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(s.advance(Playlist.AdvanceReason.COMPLETED));
		assertTrue(s.getCurrentIndex() != last);
	}

	@Test
	public void expandResolvesPlaylistFilesAndSurvivesSaveAndLoad() throws Exception {
		File root = temp.newFolder();
		// File2 is listed before File1 and only Title1 is given, yet the expected order is by
		// number, and the untitled File2 takes the caller's title A.
		Files.write(new File(root, "a.pls").toPath(), ("[playlist]\nFile2=http://s/two\nTitle1=One\nFile1=http://s/one\nNumberOfEntries=2\n").getBytes());
		// In the m3u the #EXTINF title Bee names the first address, the blank line is skipped, and
		// the plain address takes the caller's title B.
		Files.write(new File(root, "b.m3u").toPath(), ("#EXTM3U\n#EXTINF:-1,Bee\nhttp://s/bee\n\nhttp://s/plain\n").getBytes());
		StationServer server = StationServer.start(0, root);
		try {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("station", "Station");
			expander.author = "me";
			expander.folder = "sounds";
			// The types are "" for the .pls, "playlist" for the .m3u and "asset" for intro.mp3,
			// which is kept as a single entry.
			Playlist p = expander.expand(new String[] { server.url("a.pls"), server.url("b.m3u"), "intro.mp3" },
					new String[] { "A", "B", "Intro" }, new String[] { "a", "b", "i" },
					new String[] { "", "playlist", "asset" }).build();
			String[] uris = new String[p.size()], titles = new String[p.size()];
			for (int i = 0; i < p.size(); i++) {
				uris[i] = p.getItem(i).uri;
				titles[i] = p.getItem(i).title;
			}
			assertArrayEquals(new String[] { "http://s/one", "http://s/two", "http://s/bee", "http://s/plain", "intro.mp3" }, uris);
			assertArrayEquals(new String[] { "One", "A", "Bee", "B", "Intro" }, titles);
			assertTrue(p.getItem(1).source.isLive() && !p.getItem(1).isCacheable() && p.getItem(4).isAsset());

			// a playlist file that can't be fetched fails the expand
			assertNull(new Playlist.PlaylistExpander("x", "x").expand(new String[] { server.url("gone.pls") }, null, null, null).build());

			// save and load give the same playlist back
			Application app = RuntimeEnvironment.getApplication();
			// A non-zero index is set so that the save and load round trip has to carry it.
			p.setCurrentIndex(3);
			new Playlist.PlaylistLoader(p).save(app, "p.json");
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.load(app, "p.json");
			Playlist q = loader.createPlaylist(app);
			// The reloaded copy fails equals against the original while isSamePlaylist holds, so
			// the two comparisons must be told apart.
			assertTrue(q.isSamePlaylist(p) && !q.equals(p));
			assertEquals(3, q.getCurrentIndex());
			assertEquals("me sounds Station", q.author + " " + q.folder + " " + q.title);
			for (int i = 0; i < p.size(); i++)
				assertTrue(p.getItem(i).isSameAs(q.getItem(i)));
		} finally {
			// Stopping in finally frees the server even when an assertion above fails.
			server.stop();
		}
	}
}
