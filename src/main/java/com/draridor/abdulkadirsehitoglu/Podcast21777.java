/*
 * Shows a podcast's episode list and drives playback and downloads through two bound services: an
 * audio player service and an audio cache service. onStart binds both services and registers four
 * local broadcast receivers. onStop saves the playlist, unbinds the services and unregisters the
 * receivers, so the service fields are null from stop until the next connection callback. The
 * playlist is either built directly from bundled string arrays or, when it is expandable, loaded
 * or expanded by a separate playlist manager service that answers by broadcast; the receivers then
 * swap in the new playlist and sync it with the player. Context menu entries carry an action code
 * as their group ID and a track index as their item ID, and onContextItemSelected dispatches on
 * both.
 */
package com.draridor.abdulkadirsehitoglu;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as the click listener for the player control buttons and as the EpisodeAdapter's listener
 * for row taps and row context menus, so the adapter reports only positions and this class turns
 * them into actions.
 */
public class Podcast21777 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.OnItemClickListener, EpisodeAdapter.OnItemContextMenuListener  {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Static switch that gates the download entries in the track context menu; it is shared by
	 * every instance of this screen.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * True when the options menu keeps its refresh item. It is set when the playlist is expandable
	 * and survives configuration changes through the saved instance state.
	 */
	private boolean needRefreshAction;

	private boolean retainingInstance;

	/**
	 * Held only while the inflated menu contains the refresh item; it is null otherwise, and the
	 * refresh animation helpers check for that.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records that a refresh animation was requested before the menu item existed.
	 * onCreateOptionsMenu starts the animation once the item is available, and the flag is saved
	 * across configuration changes.
	 */
	private boolean progressWhenReady;


	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources.
	 * It gates playlist saving in onStop and the reload or re-expand in onRestart.
	 */
	private boolean playlistExpandable;


	/**
	 * The playlist shown in the list. Broadcast handlers replace it, and the service connection
	 * may swap it for the service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Set by the service connection callback and cleared in onDestroy, so nearly every use is
	 * guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound cache service. It is set on connection and nulled in onStop after unbinding; context
	 * menu building and many actions depend on it being non-null.
	 */
	private AudioCacheService audioCacheService;
	private AudioCache audioCache;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Most recent cache sync task; onStop cancels it. Each startCacheSync call replaces this
	 * reference with a new task.
	 */
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * A request code and a track index held across the write-settings screen and the storage
	 * permission dialog; -1 in either means nothing is pending. Both are reset to -1 once the
	 * request finishes or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private int swatchColor;
	private int titleColor = -536870913;
	private int subtitleColor = -536870913;
	/**
	 * A single toast reused by setRepeatMode, so repeated presses replace the shown text instead
	 * of queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Created with the activity on the main thread. The track info code posts to it so that dialog
	 * changes run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Together with serviceBinding, prevents onStart and playTrack from binding the player service
	 * twice.
	 */
	private boolean serviceBound = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = false;
	private boolean shareInActionBar = false;
	private boolean blinkVisible = false;
	/**
	 * Display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * True while the track info dialog is shown. The dialog's OK and cancel handlers clear it, and
	 * it is saved so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track info dialog. It is read from the live view when state is saved
	 * and applied after the description is laid out.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * -1 means no color has been chosen yet; onCreate then takes the theme's primary color, which
	 * also feeds the app name used in share text.
	 */
	int themeColor = -1;

	/**
	 * The item whose track info is being retrieved, or <code>null</code>. It is saved with the
	 * instance state so that the retrieval can be resumed after a configuration change.
	 */
	AudioItem trackInfoItem;
	/**
	 * The task currently retrieving track info.
	 */
	StreamInfoTask trackInfoTask;
	/**
	 * Compared against a live stream's URL before its stream info is retrieved.
	 */
	volatile String lastBadHtml;
	/**
	 * The last text put in the track title view, saved with the instance state so onCreate can
	 * show it again.
	 */
	private String statusText;
	/**
	 * When true, the first track plays once the list is refreshed or the player service connects.
	 * It is cleared after use so the autoplay happens once.
	 */
	private boolean autoPlayFirst;
	private boolean serviceBinding;
	private boolean cacheBound;
	private boolean cacheBinding;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
	 * consumed once, either by the service connection or by refreshList.
	 */
	private int autoPlayTrack = -1;

	private PlayMode audioPlayerType = PlayMode.STREAM;

	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	/**
	 * Request code for requesting storage permission for saving a file.
	 */
	private static final int REQUEST_STORAGE_FILE_SAVE = 1;
	/**
	 * Request codes 1 to 3 select the sound type (ringtone, notification, alarm). They are passed
	 * to requestPermissions and come back in onRequestPermissionsResult.
	 */
	private static final int REQUEST_STORAGE_NOTIFICATION_SAVE = 2;
	private static final int REQUEST_STORAGE_ALARM_SAVE = 3;

	/**
	 * Request code used for the system write-settings screen; its result comes back in
	 * onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_FILE_SAVE = 50;

	// Toggles the visibility of the current time view each time it runs.
	private RunnableWrapper blinkTask = new RunnableWrapper(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily by setCurrentTimeText, so until a time has been
			// shown this task does nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the player has none. setProgress(-1) is clamped to
					// the bar's minimum by ProgressBar, and the label falls back to "0:00".
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The updater re-posts itself only while playing. A STATE_CHANGED broadcast
					// removes pending callbacks before posting again, so only one chain runs at a
					// time.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast21777.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	/**
	 * Wraps the play intent as a service PendingIntent. Download-and-play gives each one a fresh
	 * request code so that separate pending intents with equal intents are not merged into one.
	 */
	static PendingIntent createPlayPendingIntent(Context context,
	                                             final Playlist playlist,
	                                             final int trackIndex,
	                                             final String nowPlayingText,
	                                             final int requestCode){
		Intent intent = createPlayIntent(context, playlist, trackIndex, nowPlayingText);
		return PendingIntent.getService(
				context, requestCode, intent, 0);
	}
	/**
	 * Builds a PLAY intent for the player service. It carries the track index, player type 2, the
	 * playlist ID when there is a playlist, the playlist manager's action prefix, an optional
	 * title, and a nested pending intent that asks the playlist manager to load the saved playlist
	 * file.
	 */
	private static Intent createPlayIntent(Context context,
	                                               final Playlist playlist,
	                                               final int trackIndex,
	                                               final String nowPlayingText){
		Intent intent = new Intent("com.draridor.abdulkadirsehitoglu.audio.action.PLAY",
				null,
				context,
				AudioService.class);
		intent.putExtra("com.draridor.abdulkadirsehitoglu.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.draridor.abdulkadirsehitoglu.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			intent.putExtra("com.draridor.abdulkadirsehitoglu.extra.PLAYLIST_ID",
					playlist.id);
		}
		intent.putExtra("com.draridor.abdulkadirsehitoglu.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast21777_PlaylistManager.getActionPrefix());
		// Only store the extra if the string has length.
		if (nowPlayingText != null && !nowPlayingText.isEmpty()) {
			intent.putExtra("com.draridor.abdulkadirsehitoglu.extra.TITLE", nowPlayingText);
		}
		// The nested load intent also gets its own request code from the generator, so it does not
		// replace a pending intent created for an earlier track.
		Intent playlistIntent = Podcast21777_PlaylistManager.buildLoadIntent(context,
				"Podcast21777_playlist.json");
		PendingIntent pendingPlaylistIntent = PendingIntent.getService(
				context, RequestCodeGenerator.next(), playlistIntent, 0);
		intent.putExtra("com.draridor.abdulkadirsehitoglu.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);

		return intent;
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch, final int activityTheme) {
		// -1 means no swatch was produced; the previous swatch color is kept.
		if (swatch != -1) {
			swatchColor = swatch;
		}
	}

	/**
	 * Builds "title (album, artist, date) uri", leaving out empty parts, and wraps the result in
	 * the listening_to string. For example, title "Intro", album "Show", artist "Ann" and no year
	 * give "Intro (Show, Ann) " followed by the URI. Without a title the result is the URI alone,
	 * and a null item passes an empty string into the format.
	 */
	private String buildNowPlayingText(AudioItem item){
		String s = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				s = title;
				if (hasAlbum || hasArtist || hasYear) {
					s += " (";
					if (hasAlbum) {
						s += album;

						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasYear) {
							// The year text is parsed into a date and shown as an abbreviated date
							// in the device's locale rather than as the raw string.
							Date releaseDate = DateParser.parse(year);
							s += ", " +
									DateUtils.formatDateTime(
											this,
											releaseDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);

						}
					} else if (hasArtist) {
						s += artist;

						if (hasYear) {
							Date releaseDate = DateParser.parse(year);
							s += ", " +
									DateUtils.formatDateTime(
											this,
											releaseDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date releaseDate = DateParser.parse(year);
						s += DateUtils.formatDateTime(
								this,
								releaseDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL);
					}

					s += ")";
				}
				if (s.length() > 0) {
					s += " ";
				}
				s += item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				s = item.uri;
			}
		}
		// The result always goes through the listening_to format, even when s is still empty.
		s = getString(R.string.listening_to, s);

		return s;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_FILE_SAVE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSaveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    public void onItemClick(int position) {
		if (position < 0){
			return;
		}

		Intent i = new Intent(this, Podcast21777_Episode.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("TRACK_INDEX", position);

		Podcast21777_PlaylistManager.setLastPlaylist(playlist);

		AdHelper.showInterstitialThen(this, new StartActivityAction(this, i));
	}

	@Override
    public void onClick(View v) {
		if (v != null){
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands this playlist to the service first, so PLAY acts on this list. It
				// uses the playlist's current index, or 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent i = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int trackIndex = playlist != null?playlist.getCurrentIndex():0;
					i.putExtra("com.draridor.abdulkadirsehitoglu.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.draridor.abdulkadirsehitoglu.extra.PLAYER_TYPE", 2);
					startService(i);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(i);

				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(i);

				}
			} else if (id == R.id.prev) {
				// When the player is on this playlist the service moves to the previous track.
				// Otherwise only the local index moves and the list is redrawn, and nothing starts
				// playing.
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(i);

				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Mirrors the previous button: the service advances when it holds this playlist,
				// otherwise the local playlist advances in manual mode and only the list is
				// redrawn.
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();

				int toastTextId = 0;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					toastTextId = R.string.audio_shuffle_is_on;
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					toastTextId = R.string.audio_shuffle_is_off;
				}
				getString(toastTextId);
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
				// the cycle starts from OFF, so the first press gives ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				int toastTextId = 0;

				switch(mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					toastTextId = R.string.repeating_current_song;
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					toastTextId = R.string.repeating_all_songs;
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					toastTextId = R.string.repeat_is_off;
					break;
				}
				// setRepeatMode applies the mode to the service and the playlist, persists it, and
				// shows the matching message.
				setRepeatMode(mode, getString(toastTextId));
			}
		}
	}

	/**
	 * Fills the context menu for a track.
	 *
	 * @param menu The menu being created.
	 * @param trackIndex The track index for which to create the menu.
	 */
	@Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
		if (!(playlist != null && playlist.isValidIndex(trackIndex))) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null) {
			boolean canPlay = audioService != null && playlist.isSameAs(audioService.getPlaylist());
			// A downloadable remote item that is not yet stored gets the download, stream, cancel
			// and rewind choices. Local or already stored items fall to the play, pause, stop and
			// delete branch.
			if (item != null && item.isDownloadable() && !item.isLocalFile() &&
					!audioCacheService.isStored(item.uri)) {
				if (downloadEnabled) {
					String uri = item.uri;
					boolean shouldIncludeDownload = true;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getStatus(uri);
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing, so an item already on its way cannot be queued
						// twice.
						shouldIncludeDownload =
								state != CacheItem.CacheState.QUEUED &&
								state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED &&
								state != CacheItem.CacheState.PLAYING;
					}
					if (shouldIncludeDownload) {
						// While the item is streaming, "download and play" is hidden but plain
						// download is still offered.
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(
									11,
									trackIndex,
									0,
									R.string.audio_context_menu_download_and_play);
						}

						menu.add(
								12,
								trackIndex,
								0,
								R.string.audio_context_menu_download);
					}
				}
				boolean isDownloading = false;
				String uri = item.uri;
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getStatus(uri);
					isDownloading = state == CacheItem.CacheState.DOWNLOADING;
				}
				if (isDownloading) {
					menu.add(
							13,
							trackIndex,
							0,
							R.string.audio_context_menu_cancel_download);
				}

				boolean shouldIncludeStream = true;
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getStatus(uri);
					// Stream is hidden while the item is streaming, downloading, downloaded or
					// playing.
					shouldIncludeStream =
							state != CacheItem.CacheState.STREAMING &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING;
				}

				if (shouldIncludeStream) {
					menu.add(
							14,
							trackIndex,
							0,
							R.string.audio_context_menu_stream);
				}

				// Pause and stop apply only to the current track of the player's playlist. Rewind
				// appears when the player position is past 0 or, when the player is neither
				// playing nor paused, when saved progress is past 0.
				if (canPlay && playlist.isCurrentIndex(trackIndex)) {
					if (audioService.isPlaying()) {
						menu.add(
								16,
								trackIndex,
								0,
								R.string.audio_context_menu_pause);
					}

					if (audioService.isPlaying() || audioService.isPaused()) {
						menu.add(
								17,
								trackIndex,
								0,
								R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(
									18,
									trackIndex,
									0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(
								18,
								trackIndex,
								0,
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(
							18,
							trackIndex,
							0,
							R.string.audio_context_menu_rewind);
				}
			} else {
				// The playlist state is copied from the service by syncPlaylistWithService, so it
				// reflects the player as of the last sync.
				AudioService.PlaybackState state = playlist.state;

				// Play is offered unless this exact track is the one playing.
				if (!canPlay || !playlist.isCurrentIndex(trackIndex) || state != AudioService.PlaybackState.Playing) {
					menu.add(15,
							trackIndex,
							0,
							R.string.audio_context_menu_play);
				}
				if (canPlay && playlist.isCurrentIndex(trackIndex)) {
					if (state == AudioService.PlaybackState.Playing ||
							state == AudioService.PlaybackState.Preparing) {
						menu.add(
								16,
								trackIndex,
								0,
								R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(
								17,
								trackIndex,
								0,
								R.string.audio_context_menu_stop);
					}
					// A stopped track has no player position; its saved progress still offers rewind.
					if ((audioService != null && audioService.getCurrentPosition() > 0) ||
							audioCacheService.getProgress(item.uri) > 0) {
						menu.add(
								18,
								trackIndex,
								0,
								R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(
							18,
							trackIndex,
							0,
							R.string.audio_context_menu_rewind);
				}

				// Delete appears only when the cache service reports the file as stored.
				if (item != null && audioCacheService.isStored(item.uri)) {
					menu.add(
							19,
							trackIndex,
							0,
							R.string.audio_context_menu_delete);
				}
			}
		}
		// Share does not depend on the cache service, so it is added even when that service is not
		// bound.
		if (shareEnabled) {
				menu.add(
						4,
						trackIndex,
						0,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21777_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, using the "material" variant.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable(
					"GettingTrackInfo",
					trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Called when metadata retrieval finishes. Task and item are cleared first so later saved
	 * state does not resume the retrieval. The UI work is posted to the handler: it removes the
	 * loading dialog, fills the fields, resets the scroll to the top and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_LOAD);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch(groupId) {
		case 4: // share
			if (shareEnabled) {
				Intent shareIntent = null;
				int errorResId = 0;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(trackIndex);
					if (shareItem != null) {
						String shareText = buildNowPlayingText(shareItem);
						// Falls back to "listening to" plus the app name when the built text is
						// empty.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
						}
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", shareText);
					} else {
						errorResId = R.string.error_could_not_get_selected_item;
					}
				} else {
					errorResId = R.string.error_no_playlist;
				}
				if (errorResId != 0) {
					Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;
		// Live streams are never downloaded. Without a bound cache service, a DOWNLOAD intent with
		// autoplay off starts the service with the request instead.
		case 12: // download
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(trackIndex);
				if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent i = new Intent(
								"com.draridor.abdulkadirsehitoglu.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						i.putExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI", downloadItem.uri);
						i.putExtra("com.draridor.abdulkadirsehitoglu.extra.AUTOPLAY", false);
						startService(i);
					} else {
						audioCacheService.downloadFile(downloadItem.uri, false);
					}
				}
			}
			return true;
		// Builds a play pending intent with a fresh request code and hands it to the cache service
		// with autoplay on, either directly or through a DOWNLOAD intent when the service is not
		// bound.
		case 11: // download and play
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(trackIndex);
				if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
					int requestId = RequestCodeGenerator.next();
					PendingIntent pendingIntent = createPlayPendingIntent(
							this,
							playlist,
							trackIndex,
							downloadItem.title,
							requestId);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.downloadFileWithOptions(
								downloadItem.uri,
								false,
								true,
								pendingIntent);
						} else {
							Intent i = new Intent(
									"com.draridor.abdulkadirsehitoglu.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							i.putExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI", downloadItem.uri);
							i.putExtra("com.draridor.abdulkadirsehitoglu.extra.AUTOPLAY", true);
							i.putExtra("com.draridor.abdulkadirsehitoglu.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(i);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		case 13: // cancel download
			// Cancel needs a bound cache service; without one the choice does nothing.
			if (playlist != null && audioCacheService != null) {
				AudioItem cancelItem = playlist.getItem(trackIndex);
				if (cancelItem != null) {
					audioCacheService.cancelDownload(cancelItem.uri);
				}
			}
			return true;
		case 19: // delete
			if (playlist != null) {
				// Delete goes straight to the bound cache service or, when none is bound, through
				// a DELETE intent that starts it.
				AudioItem deleteItem = playlist.getItem(trackIndex);
				if (deleteItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(deleteItem.uri);
					} else {
						Intent i = new Intent(
								"com.draridor.abdulkadirsehitoglu.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						i.putExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI", deleteItem.uri);
						startService(i);
					}
				}
			}
			return true;
		case 15: // play
		// Play and stream take the same path; playTrack applies any saved progress as the start
		// position.
		case 14: // stream
			playTrack(trackIndex);
			getEventKey();
			getActivityTitleForAnalytics();
			return true;
		case 16: // pause
			if (audioService != null && playlist != null) {
				// Pause acts only when the chosen track is the current one in the player's
				// playlist, so pausing another row never affects the track that is playing.
				boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist());
				isPlayingTrack = isPlayingTrack && playlist.isCurrentIndex(trackIndex);
				if (isPlayingTrack) {
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
					Intent i = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(i);
				}
			}
			return true;
		case 17: // stop
			if (audioService != null && playlist != null) {
				boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist());
				isPlayingTrack = isPlayingTrack && playlist.isCurrentIndex(trackIndex);
				if (isPlayingTrack) {
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
					Intent i = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(i);
				}
			}
			return true;
		case 18: // rewind
			if (audioService != null && playlist != null) {
				// Rewind seeks the player to 0 when the track is current and resets the saved
				// progress in either case, then redraws the rows. The whole action needs the
				// player service to be bound.
				boolean progressReset = false;
				boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist());
				isPlayingTrack = isPlayingTrack && playlist.isCurrentIndex(trackIndex);
				if (isPlayingTrack) {
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					}
					progressReset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					progressReset = true;
				}
				if (progressReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 1: // set as ringtone
			// Setting a sound is a two-step grant: the write-settings permission first (needed
			// from API 23 on), then the storage permission; each step remembers the request and
			// the track.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestSaveWithPermission(REQUEST_STORAGE_FILE_SAVE, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_STORAGE_FILE_SAVE, trackIndex);
				}
			}
			return true;
		case 2: // set as notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestSaveWithPermission(REQUEST_STORAGE_NOTIFICATION_SAVE, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_STORAGE_NOTIFICATION_SAVE, trackIndex);
				}
			}
			return true;
		case 3: // set as alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestSaveWithPermission(REQUEST_STORAGE_ALARM_SAVE, trackIndex);
				} else {
					requestWriteSettingsPermission(REQUEST_STORAGE_ALARM_SAVE, trackIndex);
				}
			}
			return true;
		case 6: // track details
			// Only stores the item and shows the loading dialog. onPrepareDialog starts the actual
			// retrieval for DIALOG_TRACK_INFO_LOAD.
			if (playlist != null) {
				AudioItem detailsItem = playlist.getItem(trackIndex);
				if (detailsItem != null) {
					trackInfoItem = detailsItem;
					showDialog(DIALOG_TRACK_INFO_LOAD);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast21777_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ThemeHelper.getPrimaryColor(this);
		}

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was showing, or a retrieval that was in flight, marks track info as
			// pending; this selects the zero max age for the playlist load below.
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Restores the title text before the services reconnect.
				setStatusText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The one-shot autoplay index comes from the launching intent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (!Podcast21777_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A showing or pending track-info dialog loads with a max age of 0. Otherwise the
				// max age is one day.
				loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Build the playlist from the bundled resource arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.assetPath = "Podcast21777/podcast_playlist_0";
				builder.status = Playlist.PlaylistBuilder.State.IN_PROGRESS;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Podcast21777_track_files);
				String[] titles = resources.getStringArray(R.array.Podcast21777_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Podcast21777_track_descriptions);
				String[] types = resources.getStringArray(R.array.Podcast21777_track_types);
				builder.items = null;
				builder.status = Playlist.PlaylistBuilder.State.IN_PROGRESS;
				// The labelled block lets a cancelled builder skip the timestamp and COMPLETE
				// status. If the four arrays differ in length the item list stays null but the
				// status still becomes COMPLETE; for example, 3 files and 2 titles produce no
				// items.
				fill: {
					if (files != null && titles != null && descriptions != null && types != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == types.length) {
						builder.items = new ArrayList<>(files.length);
						int length = files.length;
						for (int i = 0; i < length; i++) {
							if (builder.status == Playlist.PlaylistBuilder.State.CANCELLED) {
								break fill;
							}
							// Enum.valueOf throws IllegalArgumentException when a type string is
							// not exactly a constant name.
							AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = files[i];
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.type = type;
							builder.items.add(itemBuilder.build());
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.status = Playlist.PlaylistBuilder.State.COMPLETE;
				}
				builder.sortMode = Playlist.SortMode.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.draridor.abdulkadirsehitoglu.Podcast21777_Episode";
				// refreshList creates the adapter on first use, so the list appears immediately
				// without waiting for a service.
				playlist = builder.build();
				refreshList();
			}
		} else {
			// A fresh start recomputes the flags; after recreation, the saved flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast21777_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}



		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));


		// Get the display and rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case DIALOG_TRACK_INFO_LOAD: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the loading dialog aborts the retrieval and removes the dialog,
					// so the next request builds a new one and onPrepareDialog starts again.
					// Without a running task the cancel only dismisses.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_TRACK_INFO_LOAD);
					}
				}
			});
			return progressDialog;
		}
		}
		return super.onCreateDialog(id);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

    @Override
    public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
    }

	@SuppressWarnings("deprecation")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent i = null;

		int id = item.getItemId();

		if (id == R.id.goto_current_track) {
			int currentTrackIndex = -1;

			// Go-to-current-track works only when the player holds this playlist and it has a
			// current index; otherwise a toast explains there is none.
			if (playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				currentTrackIndex = playlist.getCurrentIndex();
				if (!isCurrent || currentTrackIndex == -1) {
					currentTrackIndex = -1;
				}
			}
			if (currentTrackIndex == -1) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else {
				i = new Intent(this, Podcast21777_Episode.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("TRACK_INDEX", currentTrackIndex);
				
				Podcast21777_PlaylistManager.setLastPlaylist(playlist);
			}
			handled = true;
		} else if (id == R.id.preferences) {
			i = new Intent(this, PodcastPreferences.class);
			handled = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved before expanding so refreshList can restore it when the
			// new list arrives.
			saveScrollPosition();
			expandPlaylist();
			
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
		} else if (id == R.id.share) {
			String shareText = "";
			// Share text prefers the player's now-playing text plus the current item's URI. The
			// "no track" placeholder is skipped; without an active player the playlist's current
			// item is used, and the app name is the last fallback.
			if (audioService != null && audioService.isActive()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				if (nowPlayingItem != null) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += nowPlayingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem playlistItem = playlist.getCurrentItem();
				shareText = buildNowPlayingText(playlistItem);
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
			}
			i = new Intent("android.intent.action.SEND");
			i.setType("text/plain");
			i.putExtra("android.intent.extra.TEXT", shareText);
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
			handled = true;
		}
		
		if (i != null){
			startActivity(i);
		}

		handled = handled || super.onOptionsItemSelected(item);

		return handled;
    }

	@Override
    public void onPause()
    {
		// Saving here keeps the list position and the playback snapshot in preferences whenever
		// the screen leaves the foreground.
		super.onPause();
		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView t;

				t = trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						t.setText(trackInfoTitle);
					} else {
						t.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading, line;
				t = trackInfoView.findViewById(R.id.artist_text);
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				t = trackInfoView.findViewById(R.id.album_text);
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				t = trackInfoView.findViewById(R.id.year_text);
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				t = trackInfoView.findViewById(R.id.shoutcast_text);
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}

				t = trackInfoView.findViewById(R.id.description_text);
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the description has been laid out;
						// scrolling earlier would hit a view with no height yet.
						final ScrollView s = trackInfoView.findViewById(R.id.scrollview);
						if (s != null) {
							s.post(
									new Runnable() {
										public void run() {
											s.scrollTo(0, trackInfoScrollY);
										}
									}
							);
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (t != null) {
						t.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_LOAD) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live stream whose URL equals the last bad URL skips retrieval and shows empty
				// stream info at once.
				if (item.type.isLiveStream()) {
					if (differsFromLastBad(item.uri)) {
						trackInfoItem = item;
						StreamInfoCallback callback = new StreamInfoCallback() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					StreamInfoCallback callback = new StreamInfoCallback() {
						@Override
						public void onStreamInfo(StreamInfo info) {
							showTrackInfo(item, info);
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;

						try {
							String uri = item.uri;
							// Asset paths are prefixed with the playlist's audio folder: folder
							// "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
							if (playlist.audioFolder != null && !"".equals(playlist.audioFolder)) {
								uri = playlist.audioFolder + "/" + uri;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(uri);
							task.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(
										new Runnable() {
											public void run() {
												showTrackInfo(item, null);
											}
										});
							}
						}
					} else {
						UrlMetadataTask task = new UrlMetadataTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no item to load, removal of the loading dialog is posted so it runs after
				// this prepare call returns.
				if (handler != null) {
					handler.post(
							new Runnable() {
								public void run() {
									removeDialog(DIALOG_TRACK_INFO_LOAD);
								}
							});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackMenuItem != null) {
			boolean isCurrent = false;
			int currentTrackIndex = -1;

			if (playlist != null && audioService != null) {
				isCurrent = playlist.isSameAs(audioService.getPlaylist());
				currentTrackIndex = playlist.getCurrentIndex();
				if (!isCurrent || currentTrackIndex == -1) {
					currentTrackIndex = -1;
				}
			}
			gotoCurrentTrackMenuItem.setVisible(currentTrackIndex != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int [] grantResults) {
		boolean granted = false;
		switch (requestCode) {
			case REQUEST_STORAGE_FILE_SAVE:
			case REQUEST_STORAGE_NOTIFICATION_SAVE:
			case REQUEST_STORAGE_ALARM_SAVE:
				switch (requestCode) {
					case REQUEST_STORAGE_FILE_SAVE:
						granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
						if (granted) {
							setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
						}
						break;
					case REQUEST_STORAGE_NOTIFICATION_SAVE:
						granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
						if (granted) {
							setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
						}
						break;
					case REQUEST_STORAGE_ALARM_SAVE:
						granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
						if (granted) {
							setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
						}
						break;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expanded playlist is expanded again. A saved one is reloaded if it is
		// younger than one day.
		if (playlistExpandable) {
			// Resets the interstitial so it may show again after the user returns.
			AdHelper.resetInterstitial();

			PlaylistStatus status = Podcast21777_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume()
    {
        super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onStart() {
        super.onStart();


		audioPlayerType = PodcastPreferences.getDefaultPlayMode(this);
		seekBar = findViewById(R.id.seek_bar);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioServiceIntent = new Intent(
					"com.draridor.abdulkadirsehitoglu.audio.action.START",
					null,
					this,
					AudioService.class);
			audioServiceIntent.putExtra(
					"com.draridor.abdulkadirsehitoglu.extra.PLAYER_TYPE",
					2);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheServiceIntent = new Intent(
					"com.draridor.abdulkadirsehitoglu.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);

			startService(cacheServiceIntent);
			bindService(
					cacheServiceIntent,
					cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.mergeFile("audio_cache.dat");
			audioCacheService.switchTo("Podcast21777_cache.dat");
		}

		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// it, so each start registers it exactly once.
		if (audioCacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.draridor.abdulkadirsehitoglu.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.draridor.abdulkadirsehitoglu.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.draridor.abdulkadirsehitoglu.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.draridor.abdulkadirsehitoglu.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.draridor.abdulkadirsehitoglu.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.draridor.abdulkadirsehitoglu.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.draridor.abdulkadirsehitoglu.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
    }

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Podcast21777_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}


		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setAudioCache(null);
		}
		// The cache is saved before the unbind below nulls the service field.
		AudioCacheService.saveCache(this, audioCacheService);
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
    protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Refreshes the list when the cache status changes or a cache file loads, and reports
     * deletions and errors with toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(fromUri);
					}
				}
			} else if ("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FROM_URI");

				// A deletion is reported only when the URI belongs to this playlist, since the
				// cache is shared with other playlists.
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					if (playlist.indexOf(fromUri) != -1) {
						Toast.makeText(
								Podcast21777.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME");
				// Either cache file name counts, because onStart merges the shared file into the
				// podcast-specific one.
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
						 filename.equals("Podcast21777_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.draridor.abdulkadirsehitoglu.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.ERROR_MESSAGE");
				if (errorMsg != null && errorMsg.length() > 0) {
					Toast.makeText(Podcast21777.this, errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	/**
	 * Ignores every broadcast unless the player holds this playlist; the same check also covers a
	 * service that is not bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.draridor.abdulkadirsehitoglu.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.STATE");
				intent.getIntExtra("com.draridor.abdulkadirsehitoglu.extra.PLAYER_TYPE", 0);

				// The seek bar and time follow the track while it plays and stay put otherwise.
				if (seekBar != null) {
					seekBar.removeCallbacks(progressUpdater);
					if (AudioService.PlaybackState.Playing.name().equals(state)) {
						// The maximum is set to the track duration before the updater posts, so
						// the progress values fall inside the bar's range.
						seekBar.setMax(audioService.getDuration());
						seekBar.post(progressUpdater);
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The menu is prepared again so "go to current track" follows the playback.
				supportInvalidateOptionsMenu();
			} else if ("com.draridor.abdulkadirsehitoglu.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.draridor.abdulkadirsehitoglu.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.draridor.abdulkadirsehitoglu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				setStatusText(audioService.getNowPlayingText());
			} else if ("com.draridor.abdulkadirsehitoglu.broadcast.TRACK_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.draridor.abdulkadirsehitoglu.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setStatusText(errorMsg);
				}
			}
		}
	}

	/**
	 * A broadcast receiver for the broadcasts sent by the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.draridor.abdulkadirsehitoglu.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.draridor.abdulkadirsehitoglu.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}



	/**
	 * Applies playlists that the manager loaded or expanded, re-expands from resources when
	 * loading fails, and stops the refresh animation when expanding fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: the player is restarted on the new list
				// only if it had no playlist or held the old one. Repeat is reset to OFF and
				// shuffle comes from getShuffleMode.
				boolean restartPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast21777_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncPlaylistWithService(playlist);
					refreshList();
					// A loaded playlist is saved straight back, which keeps the saved file in step
					// with the synced state.
					savePlaylist();
					if (restartPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restartPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast21777_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncPlaylistWithService(playlist);
					refreshList();
					if (restartPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// The animation stops even when no playlist was delivered.
				stopRefreshAnimation();
			} else if ("com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.PlaylistManager.extra.STATUS");

				if (status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for an unknown status
					// name.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch(s) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * An empty service playlist is replaced with this one. A matching one is adopted, so screen
	 * and player share one instance and the adapter is pointed at it. A different playlist is left
	 * alone. Cache sync and any pending one-shot autoplay follow.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder binder) {
			// The service object is taken from the binder's serviceReference, which the cache
			// service's binder type also provides.
			audioService = (AudioService) ((AudioCacheBinder)binder).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 2;
					audioService.setPlaylistActive(true);
					EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				startCacheSync();
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder binder) {
			// Merges the shared cache file into this screen's cache file, reactivates the player's
			// playlist if it is this one, and gives the adapter the cache before syncing.
			audioCacheService = (AudioCacheService) ((AudioCacheBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.mergeFile("audio_cache.dat");
			audioCacheService.switchTo("Podcast21777_cache.dat");
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setPlaylistActive(true);
			}

			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAudioCache(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCache = null;
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setAudioCache(null);
			}
		}
	};

	/**
	 * Runs off the main thread and checks each playlist item's cache record against the files on
	 * disk and against the player's state. It returns whether anything changed so that
	 * onPostExecute redraws only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// The services are read once: onStop and onDestroy null the fields on the main thread
			// while this runs.
			AudioCacheService audioCacheService = Podcast21777.this.audioCacheService;
			AudioService audioService = Podcast21777.this.audioService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				String state = Environment.getExternalStorageState();
				// Read-only storage counts as mounted, since cached files only need to exist to be
				// playable.
				boolean storageMounted =
						Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean online = NetworkUtils.isOnline();

				if (audioService != null) {
					boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
					// When the player holds another playlist, the empty item stands in for
					// now-playing so that no row matches it.
					AudioItem nowPlaying = isPlayingThis ? audioService.getCurrentItem() : AudioItem.empty();
					changed = false;
					int count = playlist.size();

					// For the current playlist, make sure all items are synced with cache.
					for (int i = 0; i < count; i++) {
						// Checked on each item so that onStop's cancel stops the loop between
						// items.
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri  = item.uri;
						boolean nowPlayingItem = item.isSameAs(nowPlaying);

						if (audioCacheService.isCached(fromUri)) {
							CacheItem cacheItem = audioCacheService.getItem(fromUri);
							if (cacheItem.cached) {
								// A record flagged as cached loses persistence when storage is
								// gone or its file is missing.
								if (!storageMounted || !isCachedFile(audioCacheService, cacheItem.fileName)) {
									audioCacheService.setPersistent(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded record without the cached flag becomes persistent
								// if its file exists, and is reset to NONE otherwise.
								boolean cached =  storageMounted && isCachedFile(audioCacheService, cacheItem.fileName);

								if (cached) {
									audioCacheService.setPersistent(fromUri, true);
								} else {
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading only while online, and never for live
							// streams.
							if (online && cacheState == CacheItem.CacheState.QUEUED) {
								boolean isDownloadable = item.isDownloadable();
								boolean isLiveStream = false;

								if (isDownloadable) {
									isLiveStream = item.type.isLiveStream();
								}
								if (isDownloadable && !isLiveStream) {
									audioCacheService.downloadFile(item.uri, false);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on an item that is not currently
								// playing becomes STOPPED.
								if (!isPlayingThis || !nowPlayingItem) {
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current item's status follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (isPlayingThis && nowPlayingItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					changed = false;
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fromUri  = item.uri;

						if (audioCacheService.isCached(fromUri)) {
							CacheItem cacheItem = audioCacheService.getItem(fromUri);
							boolean cached = false;

							if (cacheItem.cached) {
								cached = storageMounted && isCachedFile(audioCacheService, cacheItem.fileName);
								if (!cached) {
									audioCacheService.setPersistent(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								cached =  storageMounted && isCachedFile(audioCacheService, cacheItem.fileName);

								if (cached) {
									audioCacheService.setPersistent(fromUri, true);
								} else {
									audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Compares the service's playlist with the field field by field. If they match, only the
	 * playback state is copied. If they differ but describe the same playlist, the current index
	 * is moved to the item that is playing; an unrelated service playlist causes an early return
	 * without handing over the list.
	 */
	private void syncPlaylistWithService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.ensureDefaults();
				boolean same = serviceList == this.playlist;
				if (!same) {
					// instanceof is false when the field is null, which makes the comparison
					// false.
					same = (this.playlist instanceof Playlist) ?
						((
							EqualityUtils.areEqual(
								serviceList.name, this.playlist.name) &&
							EqualityUtils.areEqual(
								serviceList.id, this.playlist.id) &&
							EqualityUtils.areEqual(
								serviceList.sortMode, this.playlist.sortMode) &&
							EqualityUtils.areEqual(
								serviceList.audioFolder, this.playlist.audioFolder) &&
							EqualityUtils.areEqual(
								serviceList.shuffleMode, this.playlist.shuffleMode) &&
							EqualityUtils.areEqual(
								serviceList.category, this.playlist.category) &&
							EqualityUtils.areEqual(
								serviceList.repeatMode, this.playlist.repeatMode) &&
							EqualityUtils.areEqual(
								serviceList.description, this.playlist.description) &&
							EqualityUtils.areEqual(
								serviceList.items, this.playlist.items) &&
							EqualityUtils.areEqual(
								serviceList.assetPath, this.playlist.assetPath))
						) : false;
				}

				if (!same) {
					if (!serviceList.isSameAs(playlist)) {
						return;
					}
					int position = serviceList.getCurrentIndex();
					// The service index is trusted only if its item is the one playing. Otherwise
					// the item is searched by equality, then by URI. For example, service index 2
					// with the playing item at index 5 of the new list gives 5.
					boolean isCurrent = position != -1 && AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem());

					if (!isCurrent) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();

						if (nowPlayingItem != null) {
							position = -1;
							if (playlist.items != null && nowPlayingItem != null) {
								for (int i = 0, size = playlist.items.size(); i < size; i++) {
									if (nowPlayingItem.equals(playlist.items.get(i))) {
										position = i;
										break;
									}
								}
							}
							if (position == -1) {
								position = playlist.indexOf(nowPlayingItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (playlist.isValidIndex(position)) {
						playlist.setCurrentIndex(position);
					}
				}
				playlist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}

	/**
	 * A new task is created on each call; only the latest reference is kept for onStop to cancel.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Asks the manager to load the saved playlist file under the given maximum age. onCreate
	 * passes 0 while track info is pending and one day otherwise; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent(
				"com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast21777_PlaylistManager.class);
		loadIntent.putExtra("com.draridor.abdulkadirsehitoglu.PlaylistManager.extra.FILENAME",
				"Podcast21777_playlist.json");
		loadIntent.putExtra(
				"com.draridor.abdulkadirsehitoglu.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast21777_PlaylistManager.class);
		saveIntent.putExtra(
				"com.draridor.abdulkadirsehitoglu.PlaylistManager.extra.FILENAME",
				"Podcast21777_playlist.json");
		// The manager reads the playlist from its static slot, so the slot is filled before the
		// save request is sent.
		Podcast21777_PlaylistManager.setLastPlaylist(playlist);

		startService(saveIntent);
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null ?
				playlist.isSameAs(audioService.getPlaylist()) : false;
	}

	/**
	 * The parameter holds the cache record's file name. It is resolved through the cache service
	 * and checked on disk; a null or empty name counts as not cached.
	 */
	private boolean isCachedFile(AudioCacheService audioCacheService, String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null URL never counts as differing, so retrieval is skipped for it.
	 */
	private boolean differsFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean hasTelephony() {
		// Assumes a phone unless the telephony manager reports no phone type.
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	private boolean canWriteSettings() {
		// Below API 23 writing system settings needs no runtime grant.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}

	/**
	 * Remembers the request, then explains the need. OK opens the system screen for this package,
	 * whose result returns to onActivityResult; cancel or dismiss clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.draridor.abdulkadirsehitoglu"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FILE_SAVE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * The storage step. If access is not granted it requests it, after a rationale dialog when the
	 * system asks for one. If already granted it sets the sound at once and clears the pending
	 * request.
	 */
	private void requestSaveWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (rc != PackageManager.PERMISSION_GRANTED) {
			boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (needRationale) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Podcast21777.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch(requestCode) {
			case REQUEST_STORAGE_FILE_SAVE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_STORAGE_NOTIFICATION_SAVE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_STORAGE_ALARM_SAVE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony for ringtones. SetRingtoneService then does the work, given the item, audio folder
	 * and sound type.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		if (isExternalStorageMounted())	{
			if (playlist != null) {
				AudioItem ringtoneItem =
					playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
	
				if (ringtoneItem != null) {
					boolean isLiveStream = ringtoneItem.type.isLiveStream();
		
					if (isLiveStream) {
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent =  new Intent(this, SetRingtoneService.class);

					intent.putExtra(
							"com.draridor.abdulkadirsehitoglu.SetRingtoneService.AUDIO_ITEM",
							ringtoneItem);
					intent.putExtra("com.draridor.abdulkadirsehitoglu.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.draridor.abdulkadirsehitoglu.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;

		switch(soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	private static String getEventKey() {
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Without a menu item yet, the request is remembered in progressWhenReady so
	 * onCreateOptionsMenu can start the animation.
	 */
	private void startRefreshAnimation() {
		boolean startProgress = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startProgress = true;
		}
		progressWhenReady = startProgress;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Seeds the manager's static slot with a playlist template and passes the resource IDs of the
	 * four track arrays, asking for a save after expanding. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast21777_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.assetPath = "Podcast21777/podcast_playlist_0";
		builder.sortMode = Playlist.SortMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.draridor.abdulkadirsehitoglu.Podcast21777_Episode";

		Podcast21777_PlaylistManager.setLastPlaylist(builder.build());

		intent.putExtra(
				"com.draridor.abdulkadirsehitoglu.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast21777_track_files);
		intent.putExtra(
				"com.draridor.abdulkadirsehitoglu.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast21777_track_titles);
		intent.putExtra(
				"com.draridor.abdulkadirsehitoglu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast21777_track_descriptions);
		intent.putExtra(
				"com.draridor.abdulkadirsehitoglu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast21777_track_types);
		intent.putExtra(
				"com.draridor.abdulkadirsehitoglu.PlaylistManager.extra.FILENAME",
				"Podcast21777_playlist.json");
		intent.putExtra(
				"com.draridor.abdulkadirsehitoglu.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and updates it afterwards, then restores the scroll. A
	 * one-shot autoplay plays only if the player is stopped or paused on another playlist; for
	 * example, autoPlayTrack 3 with the player paused on this list plays nothing, but the index is
	 * still cleared.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new EpisodeAdapter(
				this,
				this,
				this,
				playlist,
				audioCacheService);
			recyclerView.setAdapter(adapter);
		} else {
			EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (episodeAdapter != null) {
				episodeAdapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					episodeAdapter.setAudioCache(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * The local index moves even when no service is bound. The play request carries the saved
	 * progress as the seek position, including 0, and binds the service if it is not bound yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistActive(true);
			Intent i = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			i.putExtra("com.draridor.abdulkadirsehitoglu.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int currentPosition = audioCacheService.getProgress(item.uri);
				if (currentPosition >= 0) {
					i.putExtra("com.draridor.abdulkadirsehitoglu.extra.SEEK_TO", currentPosition);
				}
			}
			startService(i);
			// Cleared so that setStatusText looks the view up again.
			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The text is stored even when the view is missing, so it can be saved and shown again later.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok, onClickListener)
	        .setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
	        .create()
			.show();
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// The repeat mode is persisted under REPEAT_MODE in a named preferences file; commit
		// writes synchronously.
		SharedPreferences prefs = getSharedPreferences(
				"com.draridor.abdulkadirsehitoglu.SoundBoardActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * With stream info, the stream title follows the item title after a blank line: "Live" and
	 * "Song A" give "Live", a blank line, then "Song A". The listener statistics fill the extra
	 * section, with status 0 shown as offline. Without info, only the item's title and description
	 * are shown.
	 */
	private void applyTrackInfo(final AudioItem item, StreamInfo info) {
		if (info != null && info != StreamInfo.empty()) {
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = info.getStreamTitle();
			if (trackInfoTitle.length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + trackInfoTitle;
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoAlbum = "";
			trackInfoArtist = "";
			trackInfoYear = "";
			trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
					lineSep +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
					lineSep +
					getString(R.string.metadata_peak_listeners, info.peakListeners) +
					lineSep +
					getString(R.string.metadata_max_listeners, info.maxListeners) +
					lineSep +
					getString(R.string.metadata_bitrate, info.bitrate);
			trackInfoDescription = item.description;
		} else {
			trackInfoTitle = item.title;
			trackInfoAlbum = "";
			trackInfoArtist = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
		}
	}

	/**
	 * IDs passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	static final int TRACK_INFO_DIALOG                = 2;
	static final int DIALOG_TRACK_INFO_LOAD           = 3;

	private void restoreScrollPosition() {
		// Scrolls to the row saved under "listIndex", or row 0 when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int topOfList = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topOfList);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, with -1 for none mapped to 0, along with the
			// playlist's playback state name and current track.
			int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savedIndex == -1) {
				savedIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", savedIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
}
