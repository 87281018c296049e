/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the last loaded or expanded playlist in a process-wide static field, and reports each
 * outcome by broadcast. Every state change goes through setStatus, which also writes the status
 * name to private preferences so that readStatus and the isLoading, isExpanding and isSaving
 * helpers can query it from any context. A cancel request is taken in onStartCommand rather than
 * from the queue, so it can flag the running loader or expander while onHandleIntent is still
 * busy; onHandleIntent checks those flags after each step.
 */
package com.mivorio.dev260045.app438101;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86191_PlaylistManager extends IntentService {		
		/**
		 * Action strings select the branch in onHandleIntent; ACTION_CANCEL is acted on only in
		 * onStartCommand.
		 */
		private static final String ACTION_LOAD = "com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.action.LOAD";
		private static final String ACTION_EXPAND = "com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.action.EXPAND";
		private static final String ACTION_SAVE = "com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.action.SAVE";
		private static final String ACTION_CANCEL = "com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.action.CANCEL";
		
		/**
		 * The NOT_LOADED and ERROR broadcasts carry EXTRA_STATUS with the PlaylistStatus name, so
		 * receivers can tell the cause apart.
		 */
		private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.PLAYLIST_LOADED";
		private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.PLAYLIST_SAVED";
		private static final String BROADCAST_ERROR = "com.mivorio.dev260045.app438101.Radio86191.PlaylistManager.broadcast.ERROR";
		
		private static final String EXTRA_FILENAME = "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILENAME";
		private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev260045.app438101.PlaylistManager.extra.MAX_AGE_MILLISECS";
		private static final String EXTRA_STATUS = "com.mivorio.dev260045.app438101.PlaylistManager.extra.STATUS";
		private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.PLAYLIST_ID";
		/**
		 * The resource id extras name string arrays read in the expand branch; a missing one
		 * defaults to 0.
		 */
		private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev260045.app438101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev260045.app438101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
		/**
		 * Preferences file and key under which setStatus persists the status name for readStatus.
		 */
		private static final String PREF_FILENAME = "com.mivorio.dev260045.app438101.Radio86191.PlaylistManager";
		private static final String PREF_STATUS = "STATUS";
		
		/**
		 * These fields are volatile because onStartCommand and onDestroy run on the main thread
		 * while onHandleIntent runs on the worker thread, and both sides touch them; reader is
		 * reused for saving as well as loading.
		 */
		private volatile Playlist.PlaylistLoader reader;
		private volatile Playlist.PlaylistExpander expander;
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
		private volatile boolean cancelled;
		
		/**
		 * Shared by every instance in the process; replaced only on a successful load or expand,
		 * or through setCurrentPlaylist.
		 */
		private static Playlist currentPlaylist;
		
		public Radio86191_PlaylistManager() {
			super("Radio86191_PlaylistManager");
		}
		
		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}
		
		@Override
		public void onCreate() {
			super.onCreate();
		}
		
		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Defaults to one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
					final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L * 60 * 60 * 24));
					// A missing or empty filename fails at once with ERROR_LOADING, before any
					// file access.
					if (filename == null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					} else {
						final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
						// Cancellation is checked after the load returns, because onStartCommand
						// may have set the flag or the loader state while it ran; a cancelled load
						// reports CANCELLED_LOADING even if a playlist came back.
						if (cancelled || reader != null && reader.isCancelled() || expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);							
						} else if (playlist == null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(localIntent);
						} else {
							if (playlist != null) {
								final Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so a receiver
								// calling getCurrentPlaylist sees the new one; status is already
								// FRESH from loadPlaylist.
								currentPlaylist = playlist;								
								localIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(localIntent);
							}
						}
					}
				} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = null;
					String plId = null;
					// Expansion works on a snapshot of the current playlist; with none loaded it
					// ends in ERROR_EXPANDING with no playlist id.
					final Playlist sourcePlaylist = currentPlaylist;
					if (sourcePlaylist != null) {
						plId = sourcePlaylist.id;
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Saving needs the flag and a filename other than the empty string; a null
						// filename passes this test, and savePlaylist then reports ERROR_SAVING.
						final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;
						if (!cancelled && sourcePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The new expander is stored in the field before expand runs, so a
								// cancel arriving through onStartCommand can reach it.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									// The four arrays are passed to expand in this order after the
									// source playlist's metadata is copied onto the expander.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId); 
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.title = sourcePlaylist.title;
									expander.author = sourcePlaylist.author;
									expander.className = sourcePlaylist.className;
									expander.description = sourcePlaylist.description;
									expander.imageUrl = sourcePlaylist.imageUrl;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						} else {
							// Reached when the cancelled flag was already set on entry.
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, plId);
						}
						// A cancel during expand takes precedence over any playlist it returned.
						if (expander != null && (expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, plId);
						} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								final Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(localIntent);
							}
							// The save runs only after the EXPANDED broadcast has gone out, and
							// moves status on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								// save using the filename passed in
								this.savePlaylist(playlist, filename);
							}
						} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves whatever playlist is current; with none, or with a null or empty
					// filename, savePlaylist reports ERROR_SAVING.
					savePlaylist(currentPlaylist, filename);				
				} else if (ACTION_CANCEL.equals(action)) {
					// cancelling is handled in onStartCommand
				}
			}
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// onStartCommand runs on the main thread as soon as the intent arrives, whereas
			// onHandleIntent would see the cancel only after the current job finished, so the flag
			// and the loader and expander states are set here. The intent still goes to the
			// superclass, which queues it, and the queued copy does nothing in onHandleIntent.
			if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (reader != null) {
					reader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}	
				if (expander != null) expander.cancel();
				stopSelf();
			}		
			return super.onStartCommand(intent, flags, startId);
		}
		
		@Override
		public void onDestroy() {
			// On destruction a pending or running load or expand is marked cancelled, but not
			// while status is SAVING, since reader then holds the save in progress.
			if (status != PlaylistStatus.SAVING && reader != null && (reader.isPending() || reader.isRunning())) {
				reader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null && (expander.isPending() || expander.isRunning())) {
				expander.cancel();
			}
			super.onDestroy();
		}
		
		/**
		 * Returns the playlist only when the loader finished without failure and its timestamp is
		 * within maxAgeMillisecs; every other outcome returns null with status set to say why,
		 * except a cancel, which leaves status as it was for onHandleIntent to report.
		 */
		private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
			Playlist playlist = null;
			reader = new Playlist.PlaylistLoader();
			if (reader != null) {
				try {
					// The time is taken before load, so the age is measured from when the request
					// started.
					final long currentTimeMillis = System.currentTimeMillis();					
					reader.load(this, filename);
					if (reader.isCancelled() || reader.hasFailed()) {
						// if cancelled or cancelling
						if (!reader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					} else {
						final long ageMillisecs = currentTimeMillis - reader.timestamp;
						// A maxAgeMillisecs of 0 or less turns the check off. With the one-day
						// default, a file stamped 90,000,000 ms ago is stale (90,000,000 >
						// 86,400,000), and a timestamp later than now gives a negative age and is
						// stale too.
						if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
							// if too old
							setStatus(PlaylistStatus.STALE);
							return null;						
						}
						playlist = reader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			return playlist;
		}
		
		/**
		 * Writes the playlist through a loader wrapped around it, then broadcasts SAVED; a null
		 * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
		 * and an error broadcast.
		 */
		private void savePlaylist(Playlist playlist, String filename) {
			if (playlist != null && (filename != null && !"".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				reader = new Playlist.PlaylistLoader(playlist);
				if (reader == null) return;
				try {
					reader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(localIntent);
					return;
				}  catch (IOException e) {
					e.printStackTrace();
				}			
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
		
		/**
		 * commit writes synchronously, so a readStatus call made after setStatus returns sees the
		 * new value.
		 */
		private void setStatus(PlaylistStatus newStatus) {
			status = newStatus;
			// save status to preferences so that it can be read back by readStatus
			SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putString(PREF_STATUS, newStatus.name());
					e.commit();
				}
			}
		}
		
		/**
		 * The status name always goes in, while the filename and playlist id are added only when
		 * known.
		 */
		private void broadcastError(String filename, String plId) {
			final Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_ERROR);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				localIntent.putExtra(EXTRA_FILENAME, filename);
			}
			if (plId != null) {
				localIntent.putExtra(EXTRA_PLAYLIST_ID, plId);
			}
			sendBroadcast(localIntent);			
		}
		
		/**
		 * Returns UNKNOWN when no status has been stored yet.
		 */
		static PlaylistStatus readStatus(ContextWrapper ctw) {
			PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
			final SharedPreferences prefs = ctw.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
			if (prefs != null && prefs.contains(PREF_STATUS)) {
				plStatus = Enum.valueOf(PlaylistStatus.class, 
						prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
			return plStatus;
		}		
		
		static boolean isExpanding(ContextWrapper ctx) {
			final PlaylistStatus plStatus = Radio86191_PlaylistManager.readStatus(ctx);
			return plStatus == PlaylistStatus.EXPANDING ? true : false;			
		}
		
		/**
		 * Counts EXPANDING as loading as well.
		 */
		static boolean isLoading(ContextWrapper ctx) {
			final PlaylistStatus plStatus = Radio86191_PlaylistManager.readStatus(ctx);
			return (plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING) ? true : false;			
		}
		
		/**
		 * Counts EXPANDING as saving as well, so while expanding both isLoading and isSaving
		 * return true.
		 */
		static boolean isSaving(ContextWrapper ctx) {
			final PlaylistStatus plStatus = Radio86191_PlaylistManager.readStatus(ctx);
			return (plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING) ? true : false;			
		}
		
		/**
		 * Replaces the shared playlist without any broadcast or status change.
		 */
		static void setCurrentPlaylist(Playlist pl) {
			currentPlaylist = pl;
		}
}
