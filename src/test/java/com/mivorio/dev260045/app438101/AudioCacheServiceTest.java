/*
 * Robolectric tests that drive AudioCacheService with the start intents the screens send, against
 * a local StationServer serving files from a temporary folder. A receiver registered in setUp
 * collects the broadcasts of the cache and of FileDownloader into heard, and await idles the main
 * looper until the wanted one is there. Robolectric only records started services, so runStarted
 * builds each service the cache started, after checking its class, before a test can wait for that
 * service's result. The tests cover a download, an already cached URL, a refused HTML page,
 * cancelling, deleting, and switching between saved cache files.
 */
package com.mivorio.dev260045.app438101;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev260045.app438101.CacheItem.CacheState;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The audio cache's jobs, run as the screens run them, with files from the station server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	@Rule
	public TemporaryFolder www = new TemporaryFolder();
	/**
	 * 80000 random bytes served as song.mp3; the download must reproduce them byte for byte.
	 */
	private final byte[] song = new byte[80000];
	/**
	 * Broadcasts received and not yet taken by await, oldest first.
	 */
	private final List<Intent> heard = new ArrayList<Intent>();
	private StationServer server;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Robolectric reports external storage as mounted, as on a device with storage present.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new Random(1).nextBytes(song);
		Files.write(new File(www.getRoot(), "song.mp3").toPath(), song);
		// An HTML page that the cache must refuse to keep as audio.
		Files.write(new File(www.getRoot(), "page.html").toPath(), "<html>Moved</html>".getBytes());
		server = StationServer.start(0, www.getRoot());
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{FileDownloader.PROGRESS, FileDownloader.CANCELLED, FileDownloader.ERROR,
				AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR,
				AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED,
				AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED}) {
			filter.addAction(action);
		}
		// A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		// Created but not started; each test starts it through startCache.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void startCache(String action, String url) {
		Intent intent = new Intent(action, null, app, AudioCacheService.class);
		intent.putExtra(AudioCacheService.DOWNLOAD_EXTRA_FROM_URI, url);
		controller.withIntent(intent).startCommand(0, 1);
	}

	/** Runs the next service the app started, as Android would. */
	private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
		// Taking the next started intent consumes it, so later calls see only the services started
		// after it.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Lets the main looper deliver broadcasts until one with action arrives, and takes it. */
	private Intent await(String action) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds, before failing; the sleep gives the
		// download threads time, while idle runs the receiver on this thread.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : heard) {
				if (action.equals(intent.getAction())) {
					// Removed so that a later await for the same action waits for a new broadcast;
					// returning at once keeps the loop from going on over the changed list.
					heard.remove(intent);
					return intent;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("No broadcast " + action);
	}

	private String download(String file) throws InterruptedException {
		String url = server.url(file);
		startCache(AudioCacheService.ACTION_DOWNLOAD, url);
		// QUEUED right after the command, before the downloader has run.
		assertEquals(CacheState.QUEUED, cache.getStatus(url));
		runStarted(FileDownloader.class);
		// Broadcasts that arrived before DOWNLOADED stay in heard, so a test can still await them
		// afterwards.
		Intent done = await(AudioCacheService.BROADCAST_DOWNLOADED);
		assertEquals(url, done.getStringExtra(AudioCacheService.DOWNLOAD_EXTRA_FROM_URI));
		return url;
	}

	@Test
	public void downloadsAUrlIntoTheCache() throws Exception {
		String url = download("song.mp3");
		assertEquals(url, await(AudioCacheService.BROADCAST_DOWNLOADING).getStringExtra(AudioCacheService.DOWNLOAD_EXTRA_FROM_URI));
		Intent progress = await(FileDownloader.PROGRESS);
		// The total equals the 80000 bytes written in setUp.
		assertEquals(song.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(url));
		assertTrue(cache.isCached(url));
		assertTrue(cache.getFilePath(url).startsWith(cache.getCacheFolder()));
		assertArrayEquals(song, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
	}

	@Test
	public void reportsAUrlAlreadyInTheCache() throws Exception {
		String url = download("song.mp3");
		startCache(AudioCacheService.ACTION_DOWNLOAD, url);
		Intent already = await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		assertEquals(cache.getFilePath(url), already.getStringExtra(AudioCacheService.DOWNLOAD_EXTRA_TO_PATH));
		// download already took the downloader's intent, so null shows that no new download was
		// started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void refusesAnHtmlPage() throws Exception {
		String url = server.url("page.html");
		startCache(AudioCacheService.ACTION_DOWNLOAD, url);
		runStarted(FileDownloader.class);
		// The reason arrives in the ERROR_EXTRA_FILE extra.
		assertEquals("Unacceptable content-type.", await(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.ERROR_EXTRA_FILE));
		assertEquals(CacheState.ERROR, cache.getStatus(url));
		// Neither a cache entry nor a file remains for the refused page.
		assertFalse(cache.isCached(url) || new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void cancelsADownload() throws Exception {
		String url = server.url("song.mp3?pace=100");
		startCache(AudioCacheService.ACTION_DOWNLOAD, url);
		ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
		await(AudioCacheService.BROADCAST_DOWNLOADING);
		// cancelDownload starts FileDownloader again; the next started intent is delivered to the
		// running downloader as start id 2.
		cache.cancelDownload(url);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		await(FileDownloader.CANCELLED);
		// The second comes from the worker once the transfer has stopped.
		await(FileDownloader.CANCELLED);
		assertEquals(CacheState.CANCELLED, cache.getStatus(url));
		// Neither the finished file nor its .part file is left.
		assertFalse(new File(cache.getFilePath(url)).exists() || new File(cache.getFilePath(url) + ".part").exists());
	}

	@Test
	public void deletesACachedFile() throws Exception {
		String url = download("song.mp3");
		String path = cache.getFilePath(url);
		startCache(AudioCacheService.ACTION_DELETE, url);
		Intent deleted = await(AudioCacheService.BROADCAST_DELETED);
		assertEquals(path, deleted.getStringExtra(AudioCacheService.DOWNLOAD_EXTRA_TO_PATH));
		assertFalse(new File(path).exists() || cache.isCached(url));
		// After deletion the URL is back in the READY state.
		assertEquals(CacheState.READY, cache.getStatus(url));
	}

	@Test
	public void savesAndLoadsCachesByFileName() throws Exception {
		// Bound the way a screen binds, and the service is taken from the binder's weak reference.
		ServiceBinder binder = (ServiceBinder) cache.onBind(new Intent(app, AudioCacheService.class));
		AudioCacheService service = (AudioCacheService) binder.serviceRef.get();
		String url = server.url("song.mp3");
		service.requestCache("a_cache.dat");
		// Loading a cache file runs in AudioCacheLoader, which requestCache starts.
		runStarted(AudioCacheLoader.class);
		assertEquals("a_cache.dat", await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.DOWNLOAD_EXTRA_FILENAME));
		service.setPath(url, "/cache/song.mp3");
		// Records the URL as cached at a path, in a_cache.dat only.
		service.setCached(url, true);
		// Switching files saves the loaded one first, then loads the other.
		service.requestCache("b_cache.dat");
		runStarted(AudioCacheSaver.class);
		assertEquals("a_cache.dat", await(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.DOWNLOAD_EXTRA_FILENAME));
		runStarted(AudioCacheLoader.class);
		await(AudioCacheService.BROADCAST_LOADED);
		// b_cache.dat holds nothing about the URL.
		assertFalse(service.contains(url));
		// Switching back saves b_cache.dat and reloads a_cache.dat, whose entry must come back
		// with its path.
		service.requestCache("a_cache.dat");
		runStarted(AudioCacheSaver.class);
		await(AudioCacheService.BROADCAST_SAVED);
		runStarted(AudioCacheLoader.class);
		assertEquals("a_cache.dat", await(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.DOWNLOAD_EXTRA_FILENAME));
		assertTrue(service.isCached(url));
		assertEquals("/cache/song.mp3", service.getFilePath(url));
	}
}
