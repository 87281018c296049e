package com.mivorio.dev260045.app438101;

import android.widget.ListView;

import com.mivorio.dev260045.app438101.stubs.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;

/**
 * The program's start under Robolectric (the README's start command): starts the station server
 * stand-in on its fixed port with the stations of stubs/www, opens the launcher and prints the
 * entries that it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {
	static String[] entries(LauncherActivity launcher) {
		ListView list = (ListView) launcher.findViewById(android.R.id.list);
		String[] titles = new String[list.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++) {
			// String.valueOf prints "null" for a null item instead of throwing.
			titles[i] = String.valueOf(list.getAdapter().getItem(i));
		}
		return titles;
	}

	/**
	 * Starts the station server on {@link StationServer#PORT} serving stubs/www, the stations the
	 * app's resources name; waits for the port while another run holds it.
	 */
	static StationServer startStations() throws Exception {
		// Up to 120 tries, half a second apart, gives another run about a minute to free the fixed
		// port before the BindException is passed on.
		for (int tries = 1; ; tries++) {
			try {
				return StationServer.start(StationServer.PORT, StationServer.ROOT);
			} catch (BindException busy) {
				if (tries == 120) {
					throw busy;
				}
				Thread.sleep(500);
			}
		}
	}

	@Test
	public void start() throws Exception {
		StationServer stations = startStations();
		try {
			LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
			System.out.println("Stations on " + stations.url(""));
			System.out.println("Launcher shows:");
			for (String title : entries(launcher)) {
				System.out.println("  " + title);
			}
		} finally {
			// This is in finally so the fixed port is freed even when the launcher fails to start.
			stations.stop();
		}
	}
}
