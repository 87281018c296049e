/*
 * Keeps an in-memory audio cache map and runs the work around it through other started services
 * and broadcasts. Requests arrive as onStartCommand intents or as direct calls from a bound
 * client. They are handed to FileDownloader, AudioCacheSaver and AudioCacheLoader, whose results
 * come back to three receivers registered in onCreate. The receivers update the map and
 * re-broadcast under this service's own action names. The fields pendingSaveName, loadingFileName
 * and pendingLoadFileName order save and load, so that switching to another cache file first saves
 * the current one and then loads the new one.
 */
package com.mivorio.dev260045.app438101;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by delegating to the cache field, which a completed load replaces with a
 * new map.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are accepted but do nothing there.
     */
    private static final String ACTION_START = "com.mivorio.dev260045.app438101.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE = "com.mivorio.dev260045.app438101.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.mivorio.dev260045.app438101.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev260045.app438101.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "com.mivorio.dev260045.app438101.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.mivorio.dev260045.app438101.AudioCache.action.DELETE";
    /**
     * Broadcasts this service sends, each with the DEFAULT category.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev260045.app438101.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev260045.app438101.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev260045.app438101.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev260045.app438101.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev260045.app438101.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev260045.app438101.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.mivorio.dev260045.app438101.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev260045.app438101.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev260045.app438101.AudioCache.broadcast.SAVED";
    /**
     * DOWNLOAD_EXTRA_FILENAME also names the cache file in save and load intents, not only
     * downloads.
     */
    static final String DOWNLOAD_EXTRA_OVERWRITE = "com.mivorio.dev260045.app438101.extra.OVERWRITE";
    public static final String DOWNLOAD_EXTRA_FROM_URI = "com.mivorio.dev260045.app438101.extra.FROM_URI";
    public static final String DOWNLOAD_EXTRA_TO_PATH = "com.mivorio.dev260045.app438101.extra.TO_PATH";
    static final String DOWNLOAD_EXTRA_AUTOPLAY = "com.mivorio.dev260045.app438101.extra.AUTOPLAY";
    static final String DOWNLOAD_EXTRA_FILENAME = "com.mivorio.dev260045.app438101.extra.FILENAME";
    /**
     * ERROR_EXTRA_FILE carries different things per broadcast: the URL in status and two-argument
     * error broadcasts, the downloader's message in relayed errors, and an empty string in
     * broadcastError().
     */
    static final String ERROR_EXTRA_FILE = "com.mivorio.dev260045.app438101.extra.FILE";
    public static final String ERROR_EXTRA_ERROR_MESSAGE = "com.mivorio.dev260045.app438101.extra.ERROR_MESSAGE";
    public static final String BROADCAST_EXTRA_STATUS = "com.mivorio.dev260045.app438101.extra.STATUS";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev260045.app438101.extra.AUDIO_CACHE";
    /**
     * Receivers use this without a null check; that holds because onDestroy unregisters them
     * before setting it to null.
     */
    private CacheStore cache;
    /**
     * External listener that gets every status change after it has been broadcast.
     */
    private CacheStore.CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();
    /**
     * Name of the cache file whose contents are in the map; empty until a matching LOADED
     * broadcast arrives, and saved again on destroy.
     */
    private String loadedFileName;
    /**
     * Name of the load in flight; it blocks a repeat startLoad of the same name and filters loader
     * broadcasts for other names.
     */
    private String loadingFileName;
    private boolean loading;
    /**
     * File to load once the save now running finishes, whatever its outcome.
     */
    private String pendingLoadFileName;
    private boolean saving;
    /**
     * Name of the save in flight; it blocks a repeat startSave of the same name and filters saver
     * broadcasts.
     */
    private String pendingSaveName;

    /**
     * An empty map exists from construction, so CacheStore calls work before onCreate, and an
     * empty loadedFileName makes requestCache load directly.
     */
    public AudioCacheService() {
        this.loadedFileName = "";
        this.pendingLoadFileName = "";
        this.cache = new AudioCacheMap();
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, so bound clients call the public
     * methods directly.
     */
    public IBinder onBind (Intent arg) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void setListener(CacheListener listener) {
        // Takes effect at once for later changes, because the map's own listener reads this field
        // on every call rather than capturing it.
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        // Replaces the map when it is missing or is the EMPTY sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            this.cache = new AudioCacheMap();
        // Status changes are broadcast first and then forwarded to the external listener.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String url, CacheItem.CacheState state) {

                broadcastStatus(url, state);
                if (listener != null) {
                    listener.onStatusChanged(url, state);
                }
            }
        });
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // sets the field back to null.
        IntentFilter intentFilter;
        if (downloaderReceiver == null) {
            // Listens for FileDownloader's four result broadcasts.
            intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev260045.app438101.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerInternalReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerInternalReceiver(this.saverReceiver, intentFilter);
                // Clears save state at registration so a stale name cannot block the first save.
                this.saving = false;
                this.pendingSaveName = "";
            }
        }
        if (this.loaderReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev260045.app438101.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev260045.app438101.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerInternalReceiver(this.loaderReceiver, intentFilter);
                // Clears load state at registration so a stale name cannot block the first load.
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a dynamically registered receiver must declare its export state;
        // NOT_EXPORTED keeps broadcasts from other apps out. Older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public boolean onUnbind (Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no result broadcast touches the map after it is
        // set to null below.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            // Resetting pendingSaveName before startSave keeps the dedupe check from skipping the
            // final save when that name was already being saved.
            this.pendingSaveName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // Saves the current map under the loaded name while cache is still set; does nothing if no
        // file was ever loaded.
        startSave(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; an action not listed falls through and the service just
        // returns.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(DOWNLOAD_EXTRA_FILENAME);
            // A missing or empty name falls back to the fixed default cache file.
            if (filename == null || filename.length() == 0)
                filename = "com.mivorio.dev260045.app438101_cache.dat";
            startSave(filename);

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(DOWNLOAD_EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                filename = "com.mivorio.dev260045.app438101_cache.dat";
            startLoad(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Overwrite and autoplay both default to false when absent.
            download(intent.getStringExtra(DOWNLOAD_EXTRA_FROM_URI), intent.getBooleanExtra(DOWNLOAD_EXTRA_OVERWRITE, false), intent.getBooleanExtra(DOWNLOAD_EXTRA_AUTOPLAY, false));

        } else if (action.equals(ACTION_DELETE)) {
            deleteCached(intent.getStringExtra(DOWNLOAD_EXTRA_FROM_URI));
        }

        // NOT_STICKY: if the process is killed, the system does not restart the service unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Skips empty names, a missing map, and a name already being saved. For example, calling
     * startSave("a.dat") twice before SAVED arrives sends one save; once SAVED clears
     * pendingSaveName, a.dat can be saved again.
     */
    private void startSave(String displayName) {
        if (displayName != null && displayName.length() > 0 && cache != null && !displayName.equals(pendingSaveName)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map travels as a parcelable extra, so cache must be an AudioCacheMap here.
            saveIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
            saveIntent.putExtra(DOWNLOAD_EXTRA_FILENAME, displayName);
            this.saving = true;
            pendingSaveName = displayName;
            startService(saveIntent);
        }
    }

    /**
     * Same guards as startSave, keyed on loadingFileName. Starting the pending file clears
     * pendingLoadFileName so the saver receiver does not load it twice.
     */
    void startLoad(String displayName) {
        if (displayName != null && displayName.length() > 0 && cache != null && !displayName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra(DOWNLOAD_EXTRA_FILENAME, displayName);
            loading = true;
            loadingFileName = displayName;
            startService(loadIntent);
            if (displayName.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    /**
     * displayName must not be null. If nothing is loaded, it loads at once; if it names the loaded
     * file, it only drops any pending switch. Otherwise, with "a.dat" loaded and "b.dat"
     * requested, it sets pending to b.dat and saves a.dat; the saver receiver then loads b.dat on
     * SAVED, CANCELLED or ERROR. This still works when a.dat was already being saved, because that
     * save's result triggers the load.
     */
    public void requestCache(String displayName) {
        if (displayName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                startLoad(displayName);
            } else if (!displayName.equals(loadedFileName)) {
                pendingLoadFileName = displayName;
                startSave(loadedFileName);
            } else {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Sends an error with no message and an empty file extra, used when no detail is known.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(ERROR_EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(DOWNLOAD_EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * status must be non-null; it is sent as its enum name, with the URL under ERROR_EXTRA_FILE.
     */
    void broadcastStatus(String url, CacheItem.CacheState status) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        intent.putExtra(ERROR_EXTRA_FILE, url);
        sendBroadcast(intent);
    }

    /**
     * Relays FileDownloader results for URLs already in the map and ignores any other URL, so a
     * download started by other code leaves this cache untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Marks the item DOWNLOADING and re-broadcasts its URL and target path under this
            // service's action.
            if ("com.mivorio.dev260045.app438101.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(DOWNLOAD_EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && cache.contains(url)) {
                    String path = intent.getStringExtra(DOWNLOAD_EXTRA_TO_PATH);
                    cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);

                    Intent downloading = new Intent();
                    downloading.setAction(BROADCAST_DOWNLOADING);
                    downloading.addCategory("android.intent.category.DEFAULT");
                    downloading.putExtra(DOWNLOAD_EXTRA_FROM_URI, url);
                    downloading.putExtra(DOWNLOAD_EXTRA_TO_PATH, path);
                    sendBroadcast(downloading);
                }
            }
            if ("com.mivorio.dev260045.app438101.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(DOWNLOAD_EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && cache.contains(url)) {
                    String savedFile = intent.getStringExtra(DOWNLOAD_EXTRA_TO_PATH);
                    // Sets the cached flag before the status, so the DOWNLOADED status change
                    // follows an item already marked cached.
                    cache.setCached(url, true);
                    cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                    // The autoplay flag is read from the downloader's broadcast, false if absent,
                    // and passed on so the receiver of DOWNLOADED can decide whether to play.
                    boolean extra = intent.getBooleanExtra(DOWNLOAD_EXTRA_AUTOPLAY, false);

                    Intent downloaded = new Intent();
                    downloaded.setAction(BROADCAST_DOWNLOADED);
                    downloaded.addCategory("android.intent.category.DEFAULT");
                    downloaded.putExtra(DOWNLOAD_EXTRA_FROM_URI, url);
                    downloaded.putExtra(DOWNLOAD_EXTRA_TO_PATH, savedFile);
                    downloaded.putExtra(DOWNLOAD_EXTRA_AUTOPLAY, extra);
                    sendBroadcast(downloaded);
                }
            } else {
                if ("com.mivorio.dev260045.app438101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String url = intent.getStringExtra(DOWNLOAD_EXTRA_FROM_URI);
                    if (url != null && url.length() > 0 && cache.contains(url)) {
                        // A cancelled download only changes status; the change is seen through the
                        // status broadcast, not BROADCAST_CANCELLED.
                        cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                    }
                } else if ("com.mivorio.dev260045.app438101.FileDownloader.broadcast.ERROR".equals(action)) {
                    String url = intent.getStringExtra(DOWNLOAD_EXTRA_FROM_URI);
                    if (url != null && url.length() > 0 && cache.contains(url)) {
                        cache.setStatus(url, CacheItem.CacheState.ERROR);
                        // The downloader's message goes into ERROR_EXTRA_FILE; with no message,
                        // the generic error is sent instead.
                        String error = intent.getStringExtra(ERROR_EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            broadcastIntent.putExtra(ERROR_EXTRA_FILE, error);
                            sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for the save named in pendingSaveName. Every outcome clears the save
     * state and then starts any pending load, so a requested switch of cache file goes ahead even
     * when the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saved = intent.getStringExtra(DOWNLOAD_EXTRA_FILENAME);
                // A result for a name other than pendingSaveName, such as one that onDestroy
                // reset, is ignored.
                if (saved != null && saved.equals(pendingSaveName)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra(DOWNLOAD_EXTRA_FILENAME, saved);
                    sendBroadcast(broadcastIntent);
                    saving = false;
                    pendingSaveName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // startLoad already clears pendingLoadFileName for this name; the next
                        // line also covers the case where startLoad skipped it.
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev260045.app438101.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saved = intent.getStringExtra(DOWNLOAD_EXTRA_FILENAME);
                if (saved != null && saved.equals(pendingSaveName)) {
                    broadcastCancelled(saved);
                    saving = false;
                    pendingSaveName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev260045.app438101.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saved = intent.getStringExtra(DOWNLOAD_EXTRA_FILENAME);
                if (saved != null && saved.equals(pendingSaveName)) {
                    broadcastError();
                    saving = false;
                    pendingSaveName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for the file named in loadingFileName. On LOADED the map is replaced
     * and loadedFileName set; CANCELLED and ERROR leave the current map and loadedFileName
     * unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev260045.app438101.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loaded = intent.getStringExtra(DOWNLOAD_EXTRA_FILENAME);
                if (loaded != null && loaded.equals(loadingFileName)) {
                    loadedFileName = loaded;
                    // The old map is dropped here along with its listener; any unsaved changes in
                    // it are not saved by this path.
                    cache = (AudioCacheMap)intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (loaded.equals(pendingLoadFileName))
                        pendingLoadFileName = "";
                    // Attaches the same forwarding listener as onCreate so status changes from the
                    // new map are still broadcast and forwarded.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String url, CacheItem.CacheState state) {

                            broadcastStatus(url, state);
                            if (listener != null) {
                                listener.onStatusChanged(url, state);
                            }
                        }
                    });
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra(DOWNLOAD_EXTRA_FILENAME, loaded);
                    sendBroadcast(broadcastIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev260045.app438101.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loaded = intent.getStringExtra(DOWNLOAD_EXTRA_FILENAME);
                if (loaded != null && loaded.equals(loadingFileName)) {
                    broadcastCancelled(loaded);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev260045.app438101.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loaded = intent.getStringExtra(DOWNLOAD_EXTRA_FILENAME);
                if (loaded != null && loaded.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Sends a cancel to FileDownloader only when the item's status is DOWNLOADING; queued items
     * and other states are left as they are.
     */
    public void cancelDownload(String str) {
        if (cache != null && str != null && str.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(str);
            if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev260045.app438101.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev260045.app438101.extra.FROM_URI", str);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the URL is empty, storage is unavailable, or the item is
     * not cached. A true result only means deletion was handled or started; the outcome arrives
     * later as BROADCAST_DELETED or an error broadcast.
     */
    public boolean deleteCached(final String url) {
        if (cache == null || url == null || url.length() <= 0 || !CacheSettings.isStorageAvailable() || !cache.isCached(url)) {
            return false;
        }
        final String filePath = cache.getFilePath(url);
        // With no path recorded there is no file to remove, so the item keeps its state and true
        // is returned.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        // The file is deleted off the calling thread by FileDeleteTask; only when it succeeds is
        // the item reset to READY and uncached.
        if (new File(filePath).exists()) {
            (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(boolean result) {

                    if (result) {
                        cache.setCached(url, false);
                        cache.setStatus(url, CacheItem.CacheState.READY);
                        broadcastDeleted(url, filePath);
                    } else {
                        // The error text comes from a string resource with the file path filled
                        // in.
                        broadcastError(url, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            })).execute(new String[]{filePath});
            return true;
        } else {
            // The file is already gone, so the item is reset synchronously and no DELETED
            // broadcast is sent.
            cache.setCached(url, false);
            cache.setStatus(url, CacheItem.CacheState.READY);
            return true;
        }
    }

    private void broadcastDeleted(String s, String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(DOWNLOAD_EXTRA_FROM_URI, s);
        intent.putExtra(DOWNLOAD_EXTRA_TO_PATH, filePath);
        sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError(), this puts the message under ERROR_EXTRA_ERROR_MESSAGE and the URL
     * under ERROR_EXTRA_FILE.
     */
    private void broadcastError(String s, String str) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(ERROR_EXTRA_ERROR_MESSAGE, str);
        intent.putExtra(ERROR_EXTRA_FILE, s);
        sendBroadcast(intent);
    }

    /**
     * Returns false without a map, with an empty URL, or when storage is unavailable. A cached
     * item whose file still exists is not fetched again unless overwrite is set; it is marked
     * READY and reported with ALREADY_IN_CACHE. A cached item whose file has vanished falls
     * through to a new download.
     */
    public final boolean download(final String url, boolean overwrite, final boolean autoplay) {
        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }
        if (!overwrite && cache.isCached(url)) {
            final String md5FilePath = cache.getFilePath(url);
            if ((new File(md5FilePath)).exists()) {
                cache.setStatus(url, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(DOWNLOAD_EXTRA_FROM_URI, url);
                intent.putExtra(DOWNLOAD_EXTRA_TO_PATH, md5FilePath);
                intent.putExtra(DOWNLOAD_EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        if (CacheSettings.isStorageAvailable()) {
            // QUEUED is set before the downloader starts; the DOWNLOADING broadcast later moves it
            // on.
            cache.setStatus(url, CacheItem.CacheState.QUEUED);
            (new File(cache.getCacheFolder())).mkdirs();
            // A fresh path is generated and stored even when overwrite is set, and the intent
            // reads it back through getFilePath.
            String filePath = cache.generatePath(url);
            cache.setPath(url, filePath);
            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra(DOWNLOAD_EXTRA_FROM_URI, url);
            intent.putExtra(DOWNLOAD_EXTRA_TO_PATH, cache.getFilePath(url));
            intent.putExtra("com.mivorio.dev260045.app438101.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(DOWNLOAD_EXTRA_AUTOPLAY, autoplay);
            // The downloader is always told not to overwrite, accepts audio and rejects HTML
            // responses, such as an error page served in place of the file.
            intent.putExtra(DOWNLOAD_EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev260045.app438101.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            AudioCacheService.this.startService(intent);

            return true;
        }
        return false;
    }

    // All CacheStore methods use the currently loaded AudioCacheMap

    @Override
    public String getCacheFolder() {
        // Each getter returns a neutral default, such as an empty string, false, NONE or an empty
        // item, when no map exists, as after onDestroy.
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public boolean contains(String url) {
        return cache != null ? cache.contains(url) : false;
    }

    @Override
    public boolean isCached(String url) {
        return cache != null ? cache.isCached(url) : false;
    }

    @Override
    public CacheItem.CacheState getStatus(String url) {
        return cache != null ? cache.getStatus(url) : CacheItem.CacheState.NONE;
    }

    @Override
    public String getFilePath(String url) {
        return cache != null ? cache.getFilePath(url) : "";
    }

    @Override
    public String getSource(String path) {
        return cache != null ? cache.getSource(path) : "";
    }

    @Override
    public CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public String generatePath(String url) {
        return cache != null ? cache.generatePath(url) : "";
    }

    @Override
    public void setPath(String url, String path) {
        // Each setter is silently ignored when no map exists.
        if (cache != null) {
            cache.setPath(url, path);
        }
    }

    @Override
    public void setCached(String url, boolean cached) {
        if (cache != null) {
            cache.setCached(url, cached);
        }
    }

    @Override
    public void setStatus(String url, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(url, state);
        }
    }

    @Override
    public void setProgress(String url, int percent) {
        if (cache != null) {
            cache.setProgress(url, percent);
        }
    }

    @Override
    public void setProgressAndStatus(String url, int percent, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressAndStatus(url, percent, state);
        }
    }
}
