/*
 * Background worker that loads a saved playlist from a file, expands the current playlist into a
 * full track list from string-array resources, saves it, or cancels the work in progress, handling
 * one queued intent at a time on the IntentService worker thread. Every step is recorded through
 * setStatus, both in the status field and in a private SharedPreferences file, so other components
 * can poll progress with the static readStatus and isLoading/isSaving/isExpanding helpers. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. The static
 * lastPlaylist links the actions: a successful load or expand sets it, and expand and save read
 * it, so a load must succeed before either can work. Cancel requests take effect in onStartCommand
 * on the main thread and reach running work through the volatile loader, expander and cancelled
 * fields.
 */
package com.draridor.abdulkadirsehitoglu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21777_PlaylistManager extends IntentService
{
    /**
     * Common root for the action and broadcast names; PREFS names the private preferences file
     * that holds only the STATUS_KEY entry.
     */
    private static final String CLASS_PREFIX = "com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.";
    private static final String PREFS = "com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // Intent actions
    private static final String ACTION_PREFIX = CLASS_PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // broadcast actions (for local broadcast manager)
    private static final String BROADCAST_PREFIX = CLASS_PREFIX + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    // extra stuff
    private static final String EXTRA_PREFIX = "com.draridor.abdulkadirsehitoglu.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static, so it outlives each service instance; it is written by a successful load or expand
     * and by setLastPlaylist, and it is read by expand, save and getLastPlaylist.
     */
    private static Playlist lastPlaylist = null;

    /**
     * These three are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives every later load or expand handled by this
     * same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    // broadcasting
    private LocalBroadcastManager localBroadcastManager;

    // state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast21777_PlaylistManager()
    {
        super("Podcast21777_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness check off, so any saved file loads. Without this extra,
     * onHandleIntent falls back to one day.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast21777_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from disk to memory.
     *
     * @param filename     File to load.
     * @param maxAgeMillis When positive, files older than this are reported as stale and not loaded.
     * @return Loaded playlist, or null if none available.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        long now;
        Playlist playlist = null;
        // A fresh loader for every load, kept in the field so a cancel arriving on the main thread
        // can mark it.
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null)
        {
            try
            {
                // The clock is read before the load, so the age compares the start of this load
                // with the timestamp held in the file.
                now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // If the load was cancelled or ended FAILED, no status is set here: the status
                // stays LOADING and null is returned, leaving the caller to notice a cancel.
                if (fileLoader.isCancelled() == false)
                {
                    if (fileLoader.state != Playlist.PlaylistFile.PlaylistFileState.FAILED)
                    {
                        // Example with the one-day default of 86,400,000 ms: a file stamped two
                        // days ago gives an age of 172,800,000, so it is reported STALE and null
                        // is returned. A negative age, meaning a timestamp in the future, is also
                        // STALE. A max age of 0 skips the check.
                        long age = now - fileLoader.timestamp;
                        if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                        {
                            // file too old
                            setStatus(PlaylistStatus.STALE);
                        } else
                        {
                            playlist = new Playlist(fileLoader, this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is given the playlist here, before the caller sets
                            // lastPlaylist and broadcasts.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is a subclass; in the
                // other order a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works from any component because it reads the persisted value, not the service field, and
     * gives UNKNOWN when nothing has been stored yet. Enum valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return CLASS_PREFIX;
    }

    static void setLastPlaylist(Playlist pl)
    {
        lastPlaylist = pl;
    }

    /**
     * Reports ERROR_SAVING with an error broadcast when the playlist is null, the filename is null
     * or empty, or the write throws IOException. Only a completed write gives SAVED and the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = true;
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null)
            {
                return;
            }
            try
            {
                fileLoader.save(this, filename);
                error = false;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e)
            {
                error = true;
                e.printStackTrace();
            }
        }
        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Both copies must change together: the field feeds the broadcasts of this instance, and the
     * preference is what readStatus sees from elsewhere.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        storeStatus(STATUS_KEY, newStatus);
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the stored status is up to date before the next
                // step; the call blocks, which is acceptable because it runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The status name comes from the field, so callers must call setStatus before this method or
     * the broadcast carries the previous state.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last state any instance
     * recorded, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before the first onHandleIntent call, which every broadcast in this class
        // depends on.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A file write that is underway while SAVING is not marked cancelled, so a save can
        // finish. A load in STARTED or RUNNING state and any running expander are cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if ((fileLoader != null) && ((fileLoader.state == Playlist.PlaylistFile.PlaylistFileState.STARTED) ||
                    (fileLoader.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)))
            {
                fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpanderState.STARTED) ||
                (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                String filename;
                Playlist playlist;
                long maxAgeMillis;
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the default is one day; buildLoadIntent always sends 0,
                // which turns the check off.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename)))
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so even a playlist that loaded in
                    // full is reported as CANCELLED_LOADING and is not stored once a cancel has
                    // arrived.
                    if (cancelled || ((fileLoader != null) && (fileLoader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that a receiver calling
                            // getLastPlaylist gets this playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else
                    {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader ended FAILED.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else
                {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                Playlist playlist;
                String filename;
                final String playlistId;
                boolean savePlaylist;
                setStatus(PlaylistStatus.EXPANDING);
                // Read into a local once, so a later change to the static field cannot switch
                // playlists partway through an expansion.
                Playlist localLastPlaylist = lastPlaylist;
                if (localLastPlaylist != null)
                {
                    playlistId = localLastPlaylist.id;
                    // A missing resource extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist = false;
                    // A null filename passes this test because equals returns false for null; the
                    // save then runs and savePlaylist reports ERROR_SAVING.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
                    {
                        savePlaylist = true;
                    }
                    // playlist points to object we build, null if we fail
                    playlist = null;
                    // A cancel received before this point skips the expansion.
                    if (cancelled)
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localLastPlaylist.id);
                    } else
                    {
                        if (localLastPlaylist != null)
                        {
                            final Resources res = getResources();
                            if (res != null)
                            {
                                // Kept in the field so onStartCommand and onDestroy can cancel it
                                // while expand runs; it takes the id and name of the source
                                // playlist.
                                expander = new Playlist.PlaylistExpander(localLastPlaylist.id, localLastPlaylist.name);
                                if (expander != null)
                                {
                                    final String[] trackFiles = res.getStringArray(filesResId);
                                    final String[] trackTitles = res.getStringArray(titlesResId);
                                    final String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // copy the source playlist's properties before expanding
                                    expander.description = localLastPlaylist.description;
                                    expander.author = localLastPlaylist.author;
                                    expander.imageUri = localLastPlaylist.imageUri;
                                    expander.language = localLastPlaylist.language;
                                    // The four arrays are passed in the same order as their
                                    // resource extras, and the expander's result is turned into
                                    // the new Playlist.
                                    playlist = (expander
                                            .expand(trackFiles, trackTitles, trackDescriptions,
                                               trackTypes)
                                            .toPlaylist());
                                }
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrives during expansion
                    // drops the result even if one was built.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null)
                    {
                        // Status becomes EXPANDED before AudioService and the broadcast are told.
                        // lastPlaylist is then replaced with the expanded playlist, so a later
                        // SAVE writes the expanded version.
                        setStatus(PlaylistStatus.EXPANDED);
                        // tell anyone that this playlist is now expanded
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist)
                        {
                            // Runs only after the expanded broadcast has gone out, moving the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    // Expansion needs a loaded playlist; without one there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                String filename;
                // Saves whatever lastPlaylist holds; if nothing has been loaded or expanded it is
                // null, and savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist localLastPlaylist = lastPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(localLastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action))
            {
                // already handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
        // once instead of waiting behind the work it is meant to stop. The intent is still passed
        // to super, and onHandleIntent later ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // register that user cancelled
            cancelled = true;
            // cancel any fileLoader operation
            if (fileLoader != null)
            {
                // The load is stopped by setting the loader's state field directly, which is the
                // same state onDestroy and loadPlaylist inspect.
                fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            // cancel any expander operation
            if (expander != null)
            {
                expander.cancel();
            }

            // Stops the service once the cancel flags are set, which in turn calls onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
