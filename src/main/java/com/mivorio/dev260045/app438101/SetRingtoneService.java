/*
 * Handles one request at a time on IntentService's worker thread. It copies the item's sound into
 * the shared Ringtones, Notifications or Alarms folder, registers it with the MediaStore and makes
 * it the default for the requested type. On API 29 and up the MediaStore makes the entry from a
 * relative path; older systems write the file directly and register its path. Success or failure
 * is broadcast to this app only and also shown as a toast.
 */
package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist item the phone's ringtone, notification or alarm sound: copies the sound (an
 * asset, or the file in the audio cache) to the shared media folder of that kind, enters it in the
 * MediaStore and sets it as the default. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private final static String URI = "com.mivorio.dev260045.app438101.SetRingtoneService.";

	public final static String AUDIO_ITEM = URI + "AUDIO_ITEM";
	public final static String AUDIO_FOLDER = URI + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	public final static String RINGTONE_TYPE = URI + "RINGTONE_TYPE";
	public final static String RINGTONE_SET = URI + "RINGTONE_SET";
	public final static String ERROR = URI + "ERROR";
	public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Name for the toast: the title if non-empty, else the URI; e.g. title "" and URI
		// "bell.mp3" give "bell.mp3", and no item gives "".
		String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
		Intent answer;
		try {
			setSound(item, intent.getStringExtra(AUDIO_FOLDER), type);
			answer = new Intent(RINGTONE_SET).putExtra(AUDIO_ITEM, item).putExtra(RINGTONE_TYPE, type);
			toast(getString(R.string.ringtone_set, name));
		} catch (IOException | SecurityException e) {
			// Only IOException and SecurityException arrive here; the answer carries the
			// exception's message.
			e.printStackTrace();
			answer = new Intent(ERROR).putExtra(AUDIO_ITEM, item).putExtra(RINGTONE_TYPE, type)
					.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
			toast(getString(R.string.ringtone_error, name));
		}
		// Receivers get this only if their filter lists CATEGORY_DEFAULT; setPackage keeps the
		// broadcast inside this app.
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.setPackage(getPackageName());
		sendBroadcast(answer);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		if (item == null || !item.hasUri() || item.source.isLive())
			throw new IOException("no file to set");
		// Any type other than alarm or notification, TYPE_RINGTONE included, goes to the Ringtones
		// folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		// E.g. a URI ending in "bell.MP3" gives the extension "MP3", lower-cased to "mp3" for the
		// lookup; an unknown extension gives no MIME type, and audio/mpeg is stored instead.
		String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
		String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// Opened before any row or file is made, so a missing sound fails without leaving anything
		// behind.
		InputStream in = open(item, folder);
		Uri uri;
		if (Build.VERSION.SDK_INT >= 29) {
			// scoped storage: the media store makes the file in the folder named, and we write it
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null URI means the row was not made; the input is closed here because copy never
			// runs.
			if (uri == null) {
				in.close();
				throw new IOException("the media store did not take " + fileName);
			}
			copy(in, getContentResolver().openOutputStream(uri));
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				in.close();
				throw new IOException("can't make " + dir);
			}
			File file = new File(dir, fileName);
			copy(in, new FileOutputStream(file));
			// DATA ties the new row to the file just written, and the content URI is chosen from
			// that path.
			values.put(MediaStore.MediaColumns.DATA, file.getPath());
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
			if (uri == null)
				throw new IOException("the media store did not take " + file);
		}
		// A SecurityException from here, such as when the app may not change system settings, is
		// caught in onHandleIntent and answered with ERROR.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	/** An asset (in the playlist's asset folder), else the item's file in the audio cache. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// Assets are named relative to the folder when one is given, e.g. folder "sounds" and URI
		// "bell.mp3" open "sounds/bell.mp3".
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		// An absolute path is the file itself; any other URI is mapped to its file in the audio
		// cache.
		File file = item.uri.startsWith("/") ? new File(item.uri) : new File(new AudioCacheMap().generatePath(item.uri));
		if (!file.isFile())
			throw new IOException("not downloaded: " + item.uri);
		return new FileInputStream(file);
	}

	/** Copies and closes both streams. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}

	private void toast(final String message) {
		// onHandleIntent runs on a worker thread, so the toast is posted to the main looper and
		// uses the application context, which outlives this service.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
