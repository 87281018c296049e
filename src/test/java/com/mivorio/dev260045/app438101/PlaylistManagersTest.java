package com.mivorio.dev260045.app438101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.mivorio.dev260045.app438101.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** LOAD, EXPAND (+ save), SAVE and CANCEL through each station's playlist manager and its own action names. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	private static final String PKG = "com.mivorio.dev260045.app438101";
	/**
	 * Extra keys are the same for every manager; actions, broadcasts and preferences carry the
	 * station's name (see run, broadcast and status).
	 */
	private static final String EXTRA = PKG + ".PlaylistManager.extra.";
	/**
	 * The whole test runs once per station, and each needs a Radio<n>_PlaylistManager class and
	 * Radio<n>_track_* arrays.
	 */
	private static final String[] STATIONS = { "86142", "86145", "86148", "86151", "86154", "86157", "86160",
			"86166", "86172", "86175", "86178", "86182", "86185", "86188", "86191", "86194", "86197", "86200",
			"86203", "86206", "86209", "183543", "183544" };

	@ParameterizedRobolectricTestRunner.Parameters(name = "Radio{0}")
	public static Collection<Object[]> stations() {
		List<Object[]> list = new ArrayList<Object[]>();
		for (String s : STATIONS)
			list.add(new Object[] { s });
		return list;
	}

	/** Radio86142's first entry is a .pls on the station server, which its expand fetches. */
	private StationServer stations;

	@Before
	public void startStations() throws Exception {
		stations = StartLauncher.startStations();
	}

	@After
	public void stopStations() {
		stations.stop();
	}

	private final String n;
	private final Class<?> cls;
	private final Application app = RuntimeEnvironment.getApplication();

	public PlaylistManagersTest(String n) throws ClassNotFoundException {
		this.n = n;
		// A listed station without its manager class fails here, at construction, rather than
		// being skipped.
		this.cls = Class.forName(PKG + ".Radio" + n + "_PlaylistManager");
	}

	private IntentService service() {
		return (IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class)).create().get();
	}

	/** Runs one job on the given manager as its worker thread would; returns the broadcast it ends with. */
	private Intent run(IntentService service, String action, Intent extras) throws Exception {
		Intent intent = new Intent(PKG + ".Radio" + n + ".PlaylistManager.action." + action);
		intent.putExtras(extras);
		// Counting beforehand lets a job that broadcasts nothing return null instead of an older
		// broadcast.
		int before = shadowOf(app).getBroadcastIntents().size();
		// onHandleIntent runs on the calling thread here, not on the service's worker thread.
		Method m = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(service, intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast is returned, so a job that sends several is judged by its final
		// one.
		return sent.size() > before ? sent.get(sent.size() - 1) : null;
	}

	private String status() {
		return app.getSharedPreferences(PKG + ".Radio" + n + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
	}

	private String broadcast(String name) {
		return PKG + ".Radio" + n + ".PlaylistManager.broadcast." + name;
	}

	/** The manager's static playlist, read and written through its own accessors, whatever they are called. */
	private Object currentPlaylist(Playlist set) throws Exception {
		// Matches by signature, not by name: a static method taking one Playlist sets, a static
		// no-argument one returning Playlist gets. The first match wins, and getDeclaredMethods
		// has no fixed order.
		for (Method m : cls.getDeclaredMethods()) {
			if (!Modifier.isStatic(m.getModifiers()))
				continue;
			m.setAccessible(true);
			if (set != null && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class)
				return m.invoke(null, set);
			if (set == null && m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class)
				return m.invoke(null);
		}
		throw new AssertionError("no playlist accessor");
	}

	private int array(String name) {
		// getIdentifier gives 0 when the station has no such array.
		return app.getResources().getIdentifier("Radio" + n + "_" + name, "array", PKG);
	}

	@Test
	public void loadExpandSaveCancel() throws Exception {
		String file = "Radio" + n + "_playlist.json";
		Intent load = new Intent().putExtra(EXTRA + "FILENAME", file);

		// no file yet
		Intent sent = run(service(), "LOAD", load);
		assertEquals(broadcast("PLAYLIST_NOT_LOADED"), sent.getAction());
		assertEquals("NOT_FOUND", sent.getStringExtra(EXTRA + "STATUS"));

		// expand the screen's arrays onto its base playlist, and save it
		currentPlaylist(new Playlist.PlaylistExpander("Radio" + n + "/list", "Radio " + n).build());
		Intent expand = new Intent().putExtra(EXTRA + "FILES_RES_ID", array("track_files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("track_titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("track_descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"))
				.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		sent = run(service(), "EXPAND", expand);
		assertEquals(broadcast("PLAYLIST_SAVED"), sent.getAction());
		assertEquals("SAVED", status());
		// Every station's arrays must expand to exactly two entries.
		assertEquals(2, ((Playlist) currentPlaylist(null)).size());

		// fresh, then stale
		currentPlaylist(new Playlist.PlaylistExpander("other", "other").build());
		sent = run(service(), "LOAD", load);
		assertEquals(broadcast("PLAYLIST_LOADED"), sent.getAction());
		assertEquals("FRESH", status());
		Playlist loaded = (Playlist) currentPlaylist(null);
		assertEquals("Radio" + n + "/list", loaded.id);
		// the first entry is stations.pls, expanded into the live station that it titles
		assertEquals("Radio 86142 live", loaded.getItem(0).title);
		assertEquals(true, loaded.getItem(0).source.isLive());
		// The sleep makes the file older than the 1 ms maximum age passed next, so that LOAD finds
		// it STALE.
		Thread.sleep(5);
		sent = run(service(), "LOAD", new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(broadcast("PLAYLIST_NOT_LOADED"), sent.getAction());
		assertEquals("STALE", status());

		// a damaged file is an error; so is a save with no file name
		try (FileWriter w = new FileWriter(new File(app.getFilesDir(), file))) {
			// Truncated JSON: the file exists but can't be parsed.
			w.write("{\"timestamp\":");
		}
		sent = run(service(), "LOAD", load);
		assertEquals(broadcast("PLAYLIST_NOT_LOADED"), sent.getAction());
		assertEquals("ERROR_LOADING", sent.getStringExtra(EXTRA + "STATUS"));
		// An empty file name makes SAVE end with the ERROR broadcast and the ERROR_SAVING status.
		sent = run(service(), "SAVE", new Intent().putExtra(EXTRA + "FILENAME", ""));
		assertEquals(broadcast("ERROR"), sent.getAction());
		assertEquals("ERROR_SAVING", status());

		// SAVE writes the current playlist again
		currentPlaylist(loaded);
		sent = run(service(), "SAVE", load);
		assertEquals(broadcast("PLAYLIST_SAVED"), sent.getAction());
		assertNotNull(run(service(), "LOAD", load));
		assertEquals("FRESH", status());

		// CANCEL arrives on the main thread and stops the jobs after it
		IntentService service = service();
		// Through onStartCommand, not onHandleIntent, on the same instance that then runs the
		// later jobs; startId 1.
		service.onStartCommand(new Intent(PKG + ".Radio" + n + ".PlaylistManager.action.CANCEL"), 0, 1);
		sent = run(service, "LOAD", load);
		assertEquals(broadcast("ERROR"), sent.getAction());
		assertEquals("CANCELLED_LOADING", sent.getStringExtra(EXTRA + "STATUS"));
		// a cancelled expand reports CANCELLED_EXPANDING once, and keeps that status
		int before = shadowOf(app).getBroadcastIntents().size();
		sent = run(service, "EXPAND", expand);
		// Exactly one broadcast, even though SAVE_AFTER_EXPANDING is set.
		assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
		assertEquals("CANCELLED_EXPANDING CANCELLED_EXPANDING", sent.getStringExtra(EXTRA + "STATUS") + " " + status());
	}
}
