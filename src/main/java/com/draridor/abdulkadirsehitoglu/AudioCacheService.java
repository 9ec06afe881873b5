/*
 * Keeps an AudioCacheMap of per-URI download state for the cache file named by currentFileName,
 * and runs the work around it through other services: FileDownloader fetches audio,
 * AudioCacheSaver and AudioCacheLoader write and read named cache files, AudioCacheUpdater is sent
 * downloads tagged with another cache file, and FileDeleter removes files. Those services answer
 * with local broadcasts, which four inner receivers turn into status changes, pending-set and
 * counter updates, and re-broadcast AudioCache events. The receivers are registered in onCreate
 * and unregistered in onDestroy. Maps are passed around through the static cacheRegistry, keyed by
 * cache file name, which startSaver fills just before it starts a save. Every status change stamps
 * lastChangeTime through statusListener, and saveIfChanged starts a save when that time is later
 * than the start of the last successful save, for example when the last active download ends or
 * the service is destroyed.
 */
package com.draridor.abdulkadirsehitoglu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.draridor.abdulkadirsehitoglu.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by the actions in onStartCommand, and as a bound one
 * whose clients get an AudioCacheBinder wrapping this instance; getProgress and getStatus
 * implement AudioCache.
 */
public class AudioCacheService extends Service implements AudioCache
{
    /**
     * Local broadcast manager used for every broadcast this class sends and for registering its
     * four receivers, so the events stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Cache file name of the save in flight, or "" when none; startSaver skips a save for the same
     * name while it is set, and the saver receiver ignores broadcasts whose FILENAME differs from
     * it.
     */
    private String savingFileName;
    /**
     * Optional extra listener; statusListener forwards each status change to it after
     * broadcasting, when it is non-null.
     */
    private AudioCacheListener listener;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so the download notification started in
     * downloadFileWithOptions and the PROGRESS updates share title, icon and channel.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Cache file name of the plain load in flight, or "" when none; loadFile skips a second
     * request for the same name, and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and
     * ERROR only when FILENAME matches it.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Wall-clock milliseconds of the last status change or load merge; compared with lastSaveTime
     * by hasChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that ended in SAVED, copied from savingStartTime; 0 until the
     * first one.
     */
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * Name of the cache file the in-use map belongs to; "" until switchTo sets one, and while it
     * is "" saveIfChanged saves nothing.
     */
    private String currentFileName = "";
    /**
     * Cache file to load once the running save ends; loadFile clears it when it starts that load,
     * and each saver outcome starts it.
     */
    private String pendingFileName = "";
    /**
     * Downloads holding the foreground notification: raised per started download, lowered by each
     * outcome that ends a pending one, and clamped at 0, where the notification is removed and a
     * save is tried.
     */
    private int activeDownloadCount;
    /**
     * URIs with a download in progress; null rather than empty, since every handler that removes
     * the last entry sets it back to null and isPending treats null as none.
     */
    private Set<String> pendingDownloads;

    /**
     * Shared by all instances and created lazily in registerCacheMap; maps cache file names to
     * their maps so a map can be found again by the file name that intents carry.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;


    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this instance.
        return new AudioCacheBinder<AudioCacheService>(this);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Build.VERSION_CODES.O on; the id "audio_cache"
        // must match the one given to the builder in getNotificationBuilder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, light or vibration, so
            // progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // EMPTY is treated like no map and replaced.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.evictionCallback);
        }
        // Attached whether the map was kept or replaced, so every status change stamps
        // lastChangeTime and is broadcast.
        this.cacheMap.listener = this.statusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters and
        // nulls it, so a receiver is registered at most once between onCreate and onDestroy.
        if (this.downloaderReceiver == null) {
            // FileDownloader outcomes for single downloads: started, finished, progress, cancelled
            // and failed.
            IntentFilter intentFilter = new IntentFilter("com.draridor.abdulkadirsehitoglu.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.draridor.abdulkadirsehitoglu.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.draridor.abdulkadirsehitoglu.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.draridor.abdulkadirsehitoglu.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.draridor.abdulkadirsehitoglu.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            // AudioCacheSaver outcomes; savingFileName starts empty so startSaver accepts any
            // name.
            IntentFilter intentFilter = new IntentFilter("com.draridor.abdulkadirsehitoglu.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.draridor.abdulkadirsehitoglu.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.draridor.abdulkadirsehitoglu.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            // AudioCacheLoader outcomes, for both plain loads and merge loads.
            IntentFilter intentFilter = new IntentFilter("com.draridor.abdulkadirsehitoglu.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.draridor.abdulkadirsehitoglu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.draridor.abdulkadirsehitoglu.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.draridor.abdulkadirsehitoglu.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            // AudioCacheUpdater outcomes for downloads forwarded because they were tagged with
            // another cache file.
            IntentFilter intentFilter = new IntentFilter("com.draridor.abdulkadirsehitoglu.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.draridor.abdulkadirsehitoglu.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.draridor.abdulkadirsehitoglu.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }


    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the last save is started below, so that save's outcome
        // is not received by this instance and lastSaveTime is not updated for it.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Last chance to save cache before exiting.
        this.saveIfChanged();
        // Detaching both callbacks keeps the map, which cacheRegistry may still hold, from calling
        // into this destroyed service; after this the getters return their empty values and the
        // setters do nothing.
        if (this.cacheMap != null) {
            this.cacheMap.listener = null;
            this.cacheMap.evictionCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }


    /**
     * Dispatches on the intent action; START_NOT_STICKY tells the system not to recreate the
     * service after it is killed unless new start intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.draridor.abdulkadirsehitoglu.AudioCache.action.START")) {
            // Not implemented.
        }
        else if (action.equals("com.draridor.abdulkadirsehitoglu.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current cache file; if both are empty,
            // startSaver ignores the request.
            String key = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME");
            if ((key == null || key.length() == 0)  && this.currentFileName != null  && this.currentFileName.length() > 0) {
                key = this.currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.draridor.abdulkadirsehitoglu.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, nothing is saved unless a status changed after the start of the
            // last save that ended in SAVED.
            if (!onlyIfChanged || this.hasChangedSinceSave()) {
                // Example: lastChangeTime 5000 and lastSaveTime 3000 start a save; equal times
                // skip it when ONLY_IF_CHANGED is set.
                this.startSaving(key);
            }
        }
        else if (action.equals("com.draridor.abdulkadirsehitoglu.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME");
            if ((key == null || key.length() == 0)  && this.currentFileName != null  && this.currentFileName.length() > 0) {
                key = this.currentFileName;
            }
            // loadFile ignores an empty key and a key that is already loading; this load alone
            // does not make the key current.
            this.loadFile(key);
        }
        else if (action.equals("com.draridor.abdulkadirsehitoglu.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.draridor.abdulkadirsehitoglu.AudioCache.action.DOWNLOAD")) {
            // The extras match downloadFileWithOptions' parameters; AUTOPLAY_INTENT is a
            // PendingIntent that is fired when the download finishes with AUTOPLAY set.
            this.downloadFileWithOptions(intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI"),
                intent.getBooleanExtra("com.draridor.abdulkadirsehitoglu.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.draridor.abdulkadirsehitoglu.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.draridor.abdulkadirsehitoglu.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.draridor.abdulkadirsehitoglu.AudioCache.action.DELETE")) {
            // FROM_URI is the cache key of the file to delete.
            this.deleteCachedFile(intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI"));
        }
        else {
            // Unknown action is received so we don't have anything to do.
        }
        return Service.START_NOT_STICKY;
    }


    /**
     * Saves the cache through the given service if it changed, or starts
     * the service with a save request when there is no service.
     */
    static void saveCache(Context context, AudioCacheService service)
    {
        // A live instance saves directly under its current file name; otherwise a SAVE_CACHE
        // intent with ONLY_IF_CHANGED starts the service, which falls back to its current file
        // name because FILENAME is left out.
        if (service != null) {
            service.saveIfChanged();
        }
        else {
            Intent saveIntent = new Intent("com.draridor.abdulkadirsehitoglu.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }


    /** Provides the default cache size. */
    static int getDefaultCacheSize()
    {
        // Capacity given to every AudioCacheMap this service creates.
        return 1024;
    }


    /**
     * Saves the in-use map under currentFileName when a change is newer than the last successful
     * save start; nothing happens while currentFileName is "".
     */
    private void saveIfChanged()
    {
        if (this.hasChangedSinceSave()) {
            this.startSaving(this.currentFileName);
        }
    }


    /** Indicates if the AudioCache is changed since last saved. */
    private boolean hasChangedSinceSave()
    {
        // Strictly later: a change stamped in the same millisecond as the save start, for example
        // both at 1000, counts as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }


    private void startSaving(String key)
    {
        // The in-use map is saved under whatever key is given, so SAVE_CACHE with an explicit
        // FILENAME registers this map under that name too.
        this.startSaver(key, this.cacheMap);
    }


    private void startSaver(String key, AudioCacheMap map)
    {
        // A save for the name already being saved is dropped, not queued; a save for another name
        // replaces savingFileName, so the earlier save's SAVED, CANCELLED or ERROR no longer
        // matches and is ignored.
        if (key != null && key.length() > 0 && map != null && !key.equals(this.savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, so the map is found under the FILENAME carried
            // by the intent.
            registerCacheMap(key, map);
            saveIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME", key);
            this.savingFileName = key;
            // Becomes lastSaveTime when SAVED arrives, so changes made during the save still count
            // as unsaved.
            this.savingStartTime = System.currentTimeMillis();
            // Started as a foreground service, which from Build.VERSION_CODES.O on must call
            // startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }


    /** Gets cached AudioCacheMap associated with given key. */
    public static AudioCacheMap getCacheMap(String key)
    {
        // Returns null for a null or empty key, before anything is registered, or when nothing is
        // registered under the key.
        AudioCacheMap map = null;
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            map = cacheRegistry.get(key);
        }
        return map;
    }


    /** Associates AudioCacheMap with given key, or removes the association when map is null. */
    public static void registerCacheMap(String key, AudioCacheMap map)
    {
        // Null or empty keys are ignored; ConcurrentHashMap rejects null keys and values, so a
        // null map is turned into a removal instead of a put.
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(key, map);
                }
                else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }


    private static void markNotFound(Context context, String key)
    {
        // Writes "notfound_" + key = true to the private preferences "AudioCacheService"; apply
        // saves in the background, and markedNotFound reads the same entry so mergeFile skips that
        // file.
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * The key becomes current even before its data arrives. If no map is registered for it, the
     * map in use (with update) or an empty map is registered at once and a load is requested. The
     * later LOADED broadcast matches currentFileName and calls back here with update=true.
     */
    private void setCurrentFile(String key, boolean update)
    {
        AudioCacheMap currentMap = getCacheMap(key);
        if (currentMap == null) {
            // With update, the map in use becomes the one registered for key, so its entries are
            // merged into the loaded map when LOADED arrives.
            if (!update || this.cacheMap == null) {
                // Without update, or with no map, the key starts with a fresh empty map, which
                // callers see until the loaded map replaces it.
                this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.evictionCallback);
            }
            this.cacheMap.listener = this.statusListener;
            // From now on getCacheMap(key) returns this map; if nothing replaces it before LOADED,
            // the callback finds currentMap == cacheMap and merges nothing.
            registerCacheMap(key, this.cacheMap);
            this.loadFile(key);
        }
        else {
            // Callbacks are reattached because onDestroy detaches them from the in-use map while
            // the registry can still hold it.
            currentMap.evictionCallback = this.evictionCallback;
            currentMap.listener = this.statusListener;
            if (update && this.cacheMap != null) {
                if (currentMap != this.cacheMap) {
                    // Entries of the map in use are merged into the registered map, which then
                    // becomes the map in use; with update false the previous map is simply dropped
                    // here, after switchTo has registered and saved it.
                    currentMap.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = currentMap;
        }
        // Set last; loadFile's callers and the loader receiver compare against this name.
        this.currentFileName = key;
    }


    /**
     * Starts AudioCacheLoader for a plain load; merge loads go through mergeFile and do not touch
     * loadingFileName.
     */
    final void loadFile(String key)
    {
        if (key != null && key.length() > 0 && !key.equals(this.loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME", key);
            this.loadingFileName = key;
            // A normal background start, unlike the saver and updater, which are started as
            // foreground services.
            startService(loadIntent);
            // If we have a pending request we can safely clear it.
            if (key.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }


    /**
     * Every status change reported by the map stamps lastChangeTime, which is what makes
     * hasChangedSinceSave true, then broadcasts STATUS_CHANGE and informs listener.
     */
    private AudioCacheListener statusListener = new AudioCacheListener()
    {
        @Override
        public void onStatusChanged(String key, CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };


    /**
     * Called by the map for an evicted entry with its file name; success sends DELETED, and
     * failure sends ERROR with the formatted unable_to_delete_file message.
     */
    private AudioCacheMap.EvictionCallback evictionCallback = new AudioCacheMap.EvictionCallback()
    {
        @Override
        public void onEviction(String key, String filename, boolean success)
        {
            if (success) {
                broadcastDeleted(key, filename);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };


    /**
     * Must stay after evictionCallback: instance fields initialize in text order, so moving this
     * line above it would hand the map a null callback.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), this.evictionCallback);


    /**
     * Reads fall back to -1, NONE, CacheItem.empty(), false or "" once onDestroy has cleared
     * cacheMap, and the setters below then do nothing.
     */
    @Override
    public final int getProgress(String key)
    {
        return this.cacheMap != null ? this.cacheMap.getProgress(key) : -1;
    }


    @Override
    public final CacheState getStatus(String key)
    {
        return this.cacheMap != null ? this.cacheMap.getStatus(key) : CacheState.NONE;
    }


    public final void setProgress(String key, int progress)
    {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }


    public final void setProgressAndStatus(String key, int progress, CacheState status)
    {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(key, progress, status);
        }
    }


    public final void setStatus(String key, CacheState status)
    {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }


    public final CacheItem getItem(String key)
    {
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }


    public final boolean isCached(String key)
    {
        return this.cacheMap != null ? this.cacheMap.isCached(key) : false;
    }


    public final boolean isStored(String key)
    {
        return this.cacheMap != null ? this.cacheMap.isStored(key) : false;
    }


    public final String getFilePath(String key)
    {
        return this.cacheMap != null ? this.cacheMap.getFilePath(key) : "";
    }


    public final String getCacheKey(String path)
    {
        return this.cacheMap != null ? this.cacheMap.getCacheKey(path) : "";
    }


    public final String getCacheDirectory()
    {
        return this.cacheMap != null ? this.cacheMap.getCacheDirectory() : "";
    }


    /** Sets if the asset specified by key is persistent. */
    public final void setPersistent(String key, boolean value)
    {
        if (this.cacheMap != null) {
            this.cacheMap.setPersistent(key, value);
        }
    }


    /** Downloads file with specified uri. */
    public final boolean downloadFile(String uri, boolean autoplay)
    {
        // Downloads without overwrite and without an autoplay PendingIntent; the result is that of
        // downloadFileWithOptions.
        return this.downloadFileWithOptions(uri, false, autoplay, null);
    }


    /**
     * Returns true when the URI is already pending, already stored with its file present, or a
     * download was started; returns false for a null or empty URI, a cleared map, or no network
     * connection.
     */
    public final boolean downloadFileWithOptions(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // If file is currently added to pending downloads list, we can return early
        // with a positive answer.
        if (this.isPending(uri)) {
            return true;
        }
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            // Check if we already have the file in the cache.
            if (!overwrite && this.cacheMap.isStored(uri)) {
                // Check that the cached file still exists before returning it.
                String filepath = this.cacheMap.getFilePath(uri);
                File file = new File(filepath);
                // A stored entry whose file was removed from disk falls through and is downloaded
                // again.
                if (file.exists()) {
                    // Status becomes READY and ALREADY_IN_CACHE carries the path, instead of a
                    // DOWNLOADED broadcast.
                    this.cacheMap.setStatus(uri, CacheState.READY);
                    broadcastAlreadyInCache(uri, filepath);
                    return true;
                }
            }
            // It seems that the file was not found in cache. Lets see if we have Internet connection.
            if (NetworkUtils.isConnected()) {
                // QUEUED is set first, so cancelDownload can cancel the download before
                // FileDownloader reports DOWNLOADING.
                this.cacheMap.setStatus(uri, CacheState.QUEUED);
                File cacheDirectory = new File(this.cacheMap.getCacheDirectory());
                // Creates the cache directory and any missing parents; an existing directory is
                // left as it is.
                cacheDirectory.mkdirs();
                // The new path is stored in the map before the intent is built, so TO_PATH reads
                // it back from the map.
                String filepath = this.cacheMap.createFilePath(uri);
                this.cacheMap.setFilePath(uri, filepath);
                // Start the downloading service.
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.TO_PATH", this.cacheMap.getFilePath(uri));
                downloadIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file, so FileDownloaderReceiver can
                // later tell whether the result belongs to the map in use or must be forwarded to
                // AudioCacheUpdater.
                downloadIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                downloadIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // HTML responses such as error pages are not accepted as audio.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.draridor.abdulkadirsehitoglu.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The foreground notification counts only a download that is started, whose
                // outcome lowers the counter again.
                Notification notification = this.getNotificationBuilder()
                    .setContentText("")
                    .build();
                // Each call raises activeDownloadCount and re-posts the same notification id, with
                // empty text until a PROGRESS broadcast supplies a file name.
                this.showForegroundNotification(notification);
                this.startService(downloadIntent);
                // Added after the start request; a later DOWNLOADING broadcast adds the same URI
                // again, which the set ignores.
                this.addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }


    /**
     * Tests if given file is pending for download.
     */
    final boolean isPending(String uri)
    {
        // False while no download is pending (the set is null) and for a null URI.
        return this.pendingDownloads != null && uri != null ? this.pendingDownloads.contains(uri) : false;
    }


    /**
     * Adds specified URI to pending download collection.
     */
    private void addPendingDownload(String uri)
    {
        // Created again here after a handler dropped the emptied set.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }


    /**
     * Counts one more active download and shows the given foreground notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        // Lowered only by the outcome handlers in the receivers, which clamp it at 0 and then
        // remove the notification.
        this.activeDownloadCount++;
        // PROGRESS updates use the same id through notificationManager.notify, which replaces this
        // notification's content.
        startForeground(R.id.audio_download_notification, notification);
    }


    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Lets create a notification builder that is used to show/update foreground notification.
        if (this.notificationBuilder == null) {
            // Ongoing and alerting only once, so repeated progress updates change the content
            // without alerting again; content text and progress are set at each use.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(this.getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }


    /** Cancels pending download. */
    public final void cancelDownload(String key)
    {
        // Only QUEUED or DOWNLOADING entries are cancelled; the status and the pending bookkeeping
        // change when FileDownloader answers with CANCELLED, not here.
        if (this.cacheMap != null && key != null && key.length() > 0) {
            CacheState state = this.cacheMap.getStatus(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.draridor.abdulkadirsehitoglu.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI", key);
                cancelIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(cancelIntent);
            }
        }
    }


    /** Request to delete file specified by key. */
    public final boolean deleteCachedFile(String key)
    {
        // Returns true once a stored key passes these checks with a network connection, even when
        // the path is empty, the file is missing, or the deletion later fails; otherwise returns
        // false and changes nothing.
        if (this.cacheMap != null && key != null && key.length() > 0 && NetworkUtils.isConnected() && this.cacheMap.isStored(key)) {
            String path = this.cacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // FileDeleter runs the deletion through execute and reports to this callback,
                    // which captures key and path; on success the entry stays in the map, not
                    // persistent and READY, and DELETED is broadcast.
                    FileDeleter deleteFileTask = new FileDeleter(new FileDeleter.FileDeleteCallback()
                    {
                        @Override
                        public void onFileDeleted(boolean deleted)
                        {
                            if (deleted) {
                                cacheMap.setPersistent(key, false);
                                cacheMap.setStatus(key, CacheState.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteFileTask.execute(path);
                }
                else {
                    // Even if file is not found we can cleanup status.
                    this.cacheMap.setPersistent(key, false);
                    this.cacheMap.setStatus(key, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * The same key does nothing, a first key adopts the current map, and otherwise the current map
     * is registered and saved under its own name before the new key takes over.
     */
    public final void switchTo(String key)
    {
        if (key.length() > 0) {
            if (this.cacheMap != null) {
                if (key.equals(this.currentFileName)) {
                    // If switching to file that is already loaded, we can skip loading stage.
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    // No file is current yet, so the current cache is merged into the new one.
                    this.setCurrentFile(key, true);
                    return;
                }
                // Make sure that current cached map is registered under the correct filename.
                registerCacheMap(this.currentFileName, this.cacheMap);
                // The save only starts here; its SAVED arrives later, after the switch below has
                // already replaced cacheMap.
                this.startSaving(this.currentFileName);
            }
            // With update false, the new key gets its registered map or a fresh empty one plus a
            // load request; when cacheMap is null this is the only step.
            this.setCurrentFile(key, false);
        }
    }


    /**
     * Requests loading of the given cache file to merge it into the current cache
     * and delete it, unless the file was marked as not found earlier.
     * @param key
     */
    public final void mergeFile(String key)
    {
        if (key.length() > 0) {
            // Files recorded as missing by earlier merge attempts are not requested again.
            if (!markedNotFound(key)) {
                // The current file is not merged into itself.
                if (!key.equals(this.currentFileName)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME", key);
                    // The loader receiver reads MERGE_AND_DELETE from the loader's broadcasts to
                    // tell merge results from plain loads; loadingFileName is not set, so a plain
                    // load can run at the same time.
                    loadIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.MERGE_AND_DELETE", true);
                    this.startService(loadIntent);
                }
            }
        }
    }


    /**
     * Reads the entry written by markNotFound; false when it was never written.
     */
    private boolean markedNotFound(String key)
    {
        boolean notFound = false;
        if (key.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return notFound;
    }


    /////////////////////////////////////////////////////////
    // Broadcast intent functions
    /////////////////////////////////////////////////////////
    final void broadcastDownloaded(String uri, String filepath)
    {
        // Each AudioCache broadcast below is built fresh with CATEGORY_DEFAULT and sent through
        // the local manager; a URI and a file path travel as FROM_URI and TO_PATH.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.TO_PATH", filepath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    final void broadcastDeleted(String uri, String filepath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.TO_PATH", filepath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    void broadcastStatusChange(String key, CacheState status)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, which CacheState.valueOf turns back into the
        // constant; the cache key goes under FILE.
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FILE", key);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    private void broadcastAlreadyInCache(String uri, String filepath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.TO_PATH", filepath);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    final void broadcastCancelled(String key)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME", key);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE and no ERROR_MESSAGE, unlike
        // broadcastErrorMessage.
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FILE", "");
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    final void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FILE", key);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    final void broadcastLoaded(String key)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME", key);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    /////////////////////////////////////////////////////////
    // Broadcast intent receivers
    /////////////////////////////////////////////////////////
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheLoader results, split by MERGE_AND_DELETE into merge loads started by
         * mergeFile and plain loads started by loadFile.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.draridor.abdulkadirsehitoglu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String loadedKey = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME");
                if (loadedKey != null && loadedKey.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.draridor.abdulkadirsehitoglu.extra.MERGE_AND_DELETE", false);
                    // A merge needs a map registered under the old file name; without one nothing
                    // is merged, the file stays, and no LOADED is sent.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (loadedKey.length() > 0) {
                            if (!loadedKey.equals(currentFileName)) {
                                // If file is already registered, we can merge the found cache in current cache.
                                final AudioCacheMap map = getCacheMap(loadedKey);
                                if (map != null) {
                                    if (map != null) {
                                        // Merge old cache in current cache. The current map
                                        // keeps its place under the current file name: putting
                                        // the old map there would drop the map the loader may
                                        // already have registered for the current file, whose
                                        // LOADED then merges the current map into it.
                                        if (map != cacheMap && cacheMap != null) {
                                            cacheMap.mergeFrom(map);
                                        }
                                    }
                                    // After merging delete the old file.
                                    File file = getFileStreamPath(loadedKey);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The callback ignores the result, so a failed deletion is
                                        // not reported.
                                        FileDeleter deleteFileTask = new FileDeleter(new FileDeleter.FileDeleteCallback()
                                        {
                                            @Override
                                            public void onFileDeleted(boolean deleted)
                                            {
                                            }
                                        });
                                        deleteFileTask.execute(path);
                                    }
                                    // Marked as not found and unregistered, so later mergeFile
                                    // calls for this name do nothing.
                                    markNotFound(AudioCacheService.this, loadedKey);
                                    if (loadedKey.length() > 0 && cacheRegistry != null) {
                                        cacheRegistry.remove(loadedKey);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        // The old cache was merged into the current one.
                        if (merged) {
                            // Stamped so the merged map counts as changed and the next
                            // saveIfChanged writes it; LOADED carries the old file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedKey);
                        }
                    }
                    else if (loadedKey.equals(currentFileName)) {
                        // With update true, the loaded map is taken from the registry and the
                        // entries gathered meanwhile are merged into it.
                        setCurrentFile(loadedKey, true);
                        // If we have a pending request we can safely clear it.
                        if (loadedKey.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Stamped so the merged result is saved by the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedKey);
                        // Cleared last, so a later loadFile for the same name is accepted again.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.draridor.abdulkadirsehitoglu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME");
                // Only the load in flight is reported; a CANCELLED for any other name is ignored.
                if (key != null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);
                    loadingFileName = "";
                }
            }
            else if ("com.draridor.abdulkadirsehitoglu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String loadedKey = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.draridor.abdulkadirsehitoglu.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Remember that the file was not found so that it is not requested again.
                    markNotFound(AudioCacheService.this, loadedKey);
                }
                else if (loadedKey != null && loadedKey.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.draridor.abdulkadirsehitoglu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String loadedKey = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.draridor.abdulkadirsehitoglu.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Errors while merging are ignored.
                }
                else if (loadedKey != null && loadedKey.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }


    /**
     * Handles AudioCacheSaver results; each outcome matching savingFileName clears it and starts a
     * pending load, and only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.draridor.abdulkadirsehitoglu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    // The stamp is the time the save started, so a change made while it ran still
                    // counts as unsaved in hasChangedSinceSave.
                    lastSaveTime = savingStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME", key);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    // A load requested during the save starts only after the save has ended.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.draridor.abdulkadirsehitoglu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME");
                // A cancelled save leaves lastSaveTime as it was, so the data still counts as
                // unsaved.
                if (key != null && key.equals(savingFileName)) {
                    broadcastCancelled(key);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.draridor.abdulkadirsehitoglu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    // Reported as a generic ERROR without file name or message.
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheUpdater results for downloads forwarded from FileDownloaderReceiver, keyed
     * by the KEY and PATH extras set there.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.draridor.abdulkadirsehitoglu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.draridor.abdulkadirsehitoglu.extra.AUTOPLAY", false);
                    // Autoplay fires the PendingIntent carried in the result; a cancelled
                    // PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.draridor.abdulkadirsehitoglu.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // Only a pending URI lowers activeDownloadCount; either way DOWNLOADED is
                    // broadcast with the path.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        // At 0 the map is saved if changed and the foreground notification is
                        // removed; for example, two downloads give a count of 2, and only the
                        // second outcome reaches 0.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.draridor.abdulkadirsehitoglu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and failure only release the pending entry and the counter here;
                // nothing is broadcast.
                final String key = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.draridor.abdulkadirsehitoglu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * BroadcastReceiver for receiving intents broadcasted by FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles FileDownloader broadcasts; each action changes the map only when the download
         * was tagged with the current cache file or the URI is already in the map.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as not current.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
            if ("com.draridor.abdulkadirsehitoglu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isCached(uri)) {
                        final String filepath = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.TO_PATH");
                        // Marked pending even when this instance did not start it, so isPending
                        // holds when its outcome arrives; the set ignores duplicates.
                        cacheMap.setStatus(uri, CacheState.DOWNLOADING);
                        addPendingDownload(uri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.TO_PATH", filepath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.draridor.abdulkadirsehitoglu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isCached(uri)) {
                        final String filepath = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.TO_PATH");
                        // A finished download becomes persistent and DOWNLOADED; both changes
                        // stamp lastChangeTime.
                        cacheMap.setPersistent(uri, true);
                        cacheMap.setStatus(uri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.draridor.abdulkadirsehitoglu.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.draridor.abdulkadirsehitoglu.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Read before the URI leaves the set, since isPending is false afterwards;
                        // a download for the current file counts even when the set does not hold
                        // it.
                        boolean wasPending = (isCurrent || isPending(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filepath);
                        if (wasPending) {
                            activeDownloadCount--;
                            // If there are no active downloads left, stop the foreground notification.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged with another cache file are forwarded to AudioCacheUpdater,
                    // whether or not the branch above ran, as long as the tag, URI and path are
                    // all non-empty.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                uri != null && uri.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.draridor.abdulkadirsehitoglu.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copy the extras of the received intent.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.KEY", uri);
                            updateIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.PATH", path);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.draridor.abdulkadirsehitoglu.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent  || cacheMap.isCached(uri)) {
                        long progressBytes = intent.getLongExtra("com.draridor.abdulkadirsehitoglu.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.draridor.abdulkadirsehitoglu.extra.TOTAL_BYTES", 0);
                        // Show the name of the file from the path, if one was provided.
                        String path = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.TO_PATH");
                        // Example: "/music/cache/track.mp3" gives "track.mp3"; a path with only
                        // backslashes is split at the last one, a path with no separator is shown
                        // whole, and a missing path gives "".
                        String filename = "";
                        if (path != null) {
                            int slashIndex = path.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = path.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                path = path.substring(slashIndex + 1);
                            }
                            filename = path;
                        }
                        // Lets just update the already existing notification.
                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        // The bar shows progressBytes out of totalBytes, so 1,000,000 of 4,000,000
                        // fills a quarter; notify with the foreground id replaces that
                        // notification, and the shared builder keeps its title and icon.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.draridor.abdulkadirsehitoglu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent  || cacheMap.isCached(uri)) {
                        // CANCELLED is set for any known URI, but the counter drops only for the
                        // current file or a pending URI.
                        cacheMap.setStatus(uri, CacheState.CANCELLED);
                        if (isCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            // If there are no active downloads left, stop the foreground notification.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.draridor.abdulkadirsehitoglu.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent  || cacheMap.isCached(uri)) {
                        // A non-empty ERROR_MESSAGE is passed on without a FILE extra; otherwise
                        // the generic error with an empty FILE is sent.
                        cacheMap.setStatus(uri, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            broadcastError();
                        }
                        // Released as for CANCELLED: the pending entry is removed and the counter
                        // lowered, and at 0 the map is saved and the notification removed.
                        if (isCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            // If there are no active downloads left, stop the foreground notification.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
