package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to the named file in the app's files folder and answers
 * with SAVED or ERROR, carrying the file name, for AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {
	private static final String SAVED = "com.mivorio.dev260045.app438101.AudioCacheSaver.broadcast.SAVED";
	private static final String ERROR = "com.mivorio.dev260045.app438101.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.DOWNLOAD_EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String result = ERROR;
		// A missing name or map still answers ERROR, carrying the name even when it is null.
		if (filename != null && filename.length() > 0 && map != null) {
			// Written beside the old file first, so a failed save leaves the old file whole.
			File file = new File(getFilesDir(), filename);
			File part = new File(getFilesDir(), filename + ".part");
			boolean written = false;
			// The .part file is overwritten, so one left by an earlier failed save does no harm.
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part)))) {
				map.writeTo(out);
				written = true;
			} catch (IOException e) {
				// Also reached when closing (flushing) the file fails after writeTo.
				written = false;
				e.printStackTrace();
			}
			// When the write or the rename fails, the .part file is removed and any old file is
			// left as it was.
			if (written && part.renameTo(file)) {
				result = SAVED;
			} else {
				part.delete();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.DOWNLOAD_EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
