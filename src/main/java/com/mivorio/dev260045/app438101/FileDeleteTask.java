package com.mivorio.dev260045.app438101;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells its callback, on the main thread,
 * whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that is already gone counts as deleted; only a failed delete makes the result
			// false.
			if (file.exists() && !file.delete()) {
				deleted = false;
			}
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The callback may be null; the result is then dropped.
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
