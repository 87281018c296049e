/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. The loaded or expanded playlist goes into a static field that other classes
 * read through getCurrentPlaylist. Each step records its status both in a field and in private
 * SharedPreferences, so the static is* helpers can check progress from any ContextWrapper without
 * a service instance. Results are reported only by broadcasts that carry filename, status or
 * playlist id extras. CANCEL is handled in onStartCommand on the main thread, so it can reach a
 * load or expansion already running on the worker.
 */
package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86188_PlaylistManager extends IntentService
{

	/**
	 * Static, so the playlist outlives this service instance; this class replaces it only after a
	 * successful, uncancelled load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
	 * cancelled while the worker thread may be using it; savePlaylist also reuses this field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so once set it stays set for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * The field is read by the broadcasts for their STATUS extra, while setStatus also copies it
	 * into SharedPreferences for other readers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio86188_PlaylistManager()
	{
		super("Radio86188_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads without cancel or failure and is fresh enough; the status
	 * then tells the caller why. The time is read before load, so load time does not count toward
	 * the age. Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the
	 * playlist is STALE and null is returned. A timestamp in the future also counts as stale, and
	 * maxAgeMillis of zero or less turns the age check off. If the loader is cancelled without
	 * failing, no status is set here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = nowMillis - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}			
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}
	
	/**
	 * Reads the status that setStatus wrote, so it works from any context, even while no service
	 * instance exists; a missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * A successful save sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null)
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first so a broadcastError that follows reports the new status. commit()
	 * writes synchronously, so getStatus callers see the value before the next step runs.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the current field, so callers set the error status before
	 * calling this. Null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * While SAVING, the loader field holds the saver, so it is not marked cancelled and the write
	 * can finish. A running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String actionName = intent.getAction();
			if ("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.action.LOAD".equals(actionName)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");				
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used when the intent has no
				// max-age extra.
				final long MILLIS_DAY = (long)24 * (long)60 * 60 * (long)1000;
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS", MILLIS_DAY);				
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillis);				
					// Any of the three cancel flags wins: the result is CANCELLED_LOADING even if
					// a playlist was read, and currentPlaylist stays unchanged.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// No playlist and no cancel; the STATUS extra carries the reason set
							// by loadPlaylist, such as STALE or NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A missing or empty filename is reported as a loading error without reading
					// any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
			}
			else if ("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.action.EXPAND".equals(actionName)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// Copy of the static field, so a setCurrentPlaylist call during expansion does not
				// change the source playlist.
				final Playlist sp = currentPlaylist;
				if (sp != null) {
					final String originalPlaylistName = sp.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off even when the flag is set.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sp.id);
					}
					else {
						if (sp != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes its id, title and metadata from the snapshot,
								// then builds the new playlist from the four parallel resource
								// arrays.
								expander = new Playlist.PlaylistExpander(sp.id, sp.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = sp.author;
									expander.className = sp.className;
									expander.description = sp.description;
									expander.imageUrl = sp.imageUrl;
									expander.link = sp.link;
									p = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel that arrives during expand wins over a built playlist; the original
					// id names the playlist in the error.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistName);						
					}
					else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcastIntent.putExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so listeners get EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistName);					
					}
				}
				else {
					// With no current playlist there is nothing to expand, so no playlist id can
					// be sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			}
			else if ("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.action.SAVE".equals(actionName)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.action.CANCEL".equals(actionName)) {
				/* already processed in onStartCommand */
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread as each intent arrives, before the intent is queued,
	 * so CANCEL takes effect on the work in progress instead of waiting behind it. The intent is
	 * still passed to super, which queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String s = intent.getAction();
			if ("com.mivorio.dev260045.app438101.Radio86188.PlaylistManager.action.CANCEL".equals(s)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
