package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the named cache file from the app's files folder and answers with LOADED, carrying the
 * AudioCacheMap and the file name, or ERROR. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	private static final String LOADED = "com.mivorio.dev260045.app438101.AudioCacheLoader.broadcast.LOADED";
	private static final String ERROR = "com.mivorio.dev260045.app438101.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.DOWNLOAD_EXTRA_FILENAME);
		AudioCacheMap map = null;
		// A null or empty name gives ERROR without touching the disk.
		if (filename != null && filename.length() > 0) {
			File file = new File(getFilesDir(), filename);
			// A missing file is not an error: nothing was saved yet, so an empty map goes out as
			// LOADED.
			if (!file.exists()) {
				map = new AudioCacheMap();
			} else {
				try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
					map = AudioCacheMap.readFrom(in);
				} catch (IOException e) {
					// A read failure leaves map null, so ERROR is sent and the file is left as it
					// is.
					e.printStackTrace();
				}
			}
		}
		Intent broadcast = new Intent(map != null ? LOADED : ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The name goes with both answers, so the receiver can tell which load is answered.
		broadcast.putExtra(AudioCacheService.DOWNLOAD_EXTRA_FILENAME, filename);
		if (map != null) {
			broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
		}
		sendBroadcast(broadcast);
	}
}
