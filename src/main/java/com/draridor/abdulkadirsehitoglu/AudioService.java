package com.draridor.abdulkadirsehitoglu;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.draridor.abdulkadirsehitoglu.CacheItem.CacheState;

import java.io.IOException;

/**
 * The service that plays a playlist's tracks with MediaPlayer: the downloaded file when the cache
 * holds one, else the streamed URL. It reports its state, position, track and errors through local
 * broadcasts and keeps the track's position as its progress in the cache.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.draridor.abdulkadirsehitoglu.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The cache file whose map holds the downloaded files and the saved positions. */
    static final String CACHE_FILE_NAME = "Podcast21777_cache.dat";

    /** The created instance, so the playlist manager's static calls can reach it. */
    private static volatile AudioService instance;

    public int playerType;

    private Playlist playlist;
    /** When false, the service plays only the current track and does not move on at its end. */
    private boolean playlistActive = true;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    private String title;
    private int seekOnPrepared;
    /** False until the current player has prepared; a pause while preparing waits for it. */
    private boolean prepared;
    /** Set while a PLAY waits for its playlist to be loaded. */
    private boolean waitingForPlaylist;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        stop();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new AudioCacheBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            // Any new request replaces a PLAY still waiting for its playlist.
            waitingForPlaylist = false;
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                onPlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                move(false);
            } else if (ACTION_NEXT.equals(action)) {
                move(true);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager on its worker thread after it loads a playlist. If the
     * service waits for that playlist, it takes it and plays the pending track on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.takeLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist manager after it expands a playlist. A service playing that playlist
     * keeps playing it; the activity hands over the expanded list through setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist expanded)
    {
        final AudioService service = instance;
        if (service != null && service.isStopped() && expanded.isSameAs(service.playlist)) {
            // A stopped service takes the expanded list in place of its old copy, so the screen
            // adopts the expanded one when it binds again.
            service.setPlaylist(expanded);
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    public void setPlaylistActive(boolean active)
    {
        playlistActive = active;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** True while a track is preparing, playing or paused. */
    public boolean isActive()
    {
        return state != PlaybackState.Stopped;
    }

    /** True when the current track plays from its URL rather than from a downloaded file. */
    public boolean isStreaming()
    {
        return streaming;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    /** The position in milliseconds, or -1 when nothing is playing or paused. */
    public int getCurrentPosition()
    {
        if (player != null && prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** The length of the prepared track in milliseconds, or -1 before it is prepared. */
    public int getDuration()
    {
        return player != null && prepared ? player.getDuration() : -1;
    }

    /** The item last given to the player, or null before the first one. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        if (title != null && title.length() > 0) {
            return title;
        }
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Seeks the playing or paused track; while preparing, the track starts there instead. */
    public void seekTo(int position)
    {
        if (player != null && prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
            broadcastPosition(position);
        } else if (state != PlaybackState.Stopped) {
            seekOnPrepared = position;
        }
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp != player) {
            return;
        }
        prepared = true;
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
            broadcastPosition(seekOnPrepared);
        }
        if (state == PlaybackState.Paused) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's repeat mode, or stops when there is nothing more to play. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player) {
            return;
        }
        AudioCacheMap map = getCacheMap();
        if (map != null) {
            map.setProgress(currentItem.uri, 0);
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        if (playlistActive && playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            title = null;
            play(playlist.getCurrentItem(), getSavedProgress(playlist.getCurrentItem()));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player) {
            fail();
        }
        return true;
    }

    /**
     * A PLAY for another playlist, or with none held, sends the load intent and waits for
     * onPlaylistLoaded. A PLAY for the paused track resumes it.
     */
    private void onPlay(Intent intent)
    {
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        title = intent.getStringExtra(EXTRA_TITLE);
        if (playlist == null || (playlistId != null && !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }
            waitingForPlaylist = true;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            pendingSeekTo = seekTo;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                waitingForPlaylist = false;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        playTrack(trackIndex, seekTo);
    }

    private void takeLoadedPlaylist(Playlist loaded)
    {
        if (instance == this && waitingForPlaylist
                && (pendingPlaylistId == null || pendingPlaylistId.equals(loaded.id))) {
            waitingForPlaylist = false;
            setPlaylist(loaded);
            playTrack(pendingTrackIndex, pendingSeekTo);
        }
    }

    private void playTrack(int trackIndex, int seekTo)
    {
        if (playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
        } else if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            if (prepared) {
                player.start();
            }
            setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
        } else {
            play(item, seekTo);
        }
    }

    /** Plays the downloaded file when the cache map holds one, else streams the item's URL. */
    private void play(AudioItem item, int seekTo)
    {
        stop();
        currentItem = item;
        seekOnPrepared = seekTo;
        prepared = false;
        AudioCacheMap map = getCacheMap();
        streaming = map == null || !map.isStored(item.uri);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(streaming ? item.uri : map.getFilePath(item.uri));
        } catch (IOException | IllegalArgumentException e) {
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        player.prepareAsync();
    }

    private void pause()
    {
        if (state == PlaybackState.Playing) {
            player.pause();
            storePosition();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        if (state != PlaybackState.Stopped) {
            storePosition();
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * PREVIOUS and NEXT move the playlist's cursor and play its track unless stopped; while
     * stopped, the move is broadcast as a track change.
     */
    private void move(boolean forward)
    {
        if (playlist != null) {
            boolean moved = forward ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous();
            AudioItem item = playlist.getCurrentItem();
            if (moved && item != null && state != PlaybackState.Stopped) {
                title = null;
                play(item, getSavedProgress(item));
            } else if (moved) {
                broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            }
        }
    }

    private void fail()
    {
        String name = currentItem == null ? "" :
                (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track, name));
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Keeps the playing or paused position as the current item's progress in the cache. */
    private void storePosition()
    {
        AudioCacheMap map = getCacheMap();
        int position = getCurrentPosition();
        if (map != null && currentItem != null && position >= 0) {
            map.setProgress(currentItem.uri, position);
        }
    }

    private int getSavedProgress(AudioItem item)
    {
        AudioCacheMap map = getCacheMap();
        return map != null ? Math.max(map.getProgress(item.uri), 0) : 0;
    }

    /** Sets the state, mirrors it in the playlist and the cache item, and broadcasts it. */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        AudioCacheMap map = getCacheMap();
        if (map != null && currentItem != null) {
            CacheState cacheState;
            if (newState == PlaybackState.Stopped) {
                cacheState = CacheState.STOPPED;
            } else if (newState == PlaybackState.Paused) {
                cacheState = CacheState.PAUSED;
            } else {
                cacheState = streaming ? CacheState.STREAMING : CacheState.PLAYING;
            }
            map.setStatus(currentItem.uri, cacheState);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position)
    {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private static AudioCacheMap getCacheMap()
    {
        return AudioCacheService.getCacheMap(CACHE_FILE_NAME);
    }
}
