/*
 * Runs AudioService through Podcast21777's context menu, player buttons and options menu. Episodes
 * come from the local podcast host and play in Robolectric's media player, which AndroidHost makes
 * last DURATION_MS. setUp clears the static cache registry, opens the screen, waits for three rows
 * and takes the running service. Each helper acts and then settles, so every assertion sees the
 * service and screen after that action's intents and looper work. Time passes only through idle,
 * which advances the main looper's clock.
 */
package com.draridor.abdulkadirsehitoglu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.draridor.abdulkadirsehitoglu.stubs.PodcastHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback: AudioService driven from Podcast21777's episode context menu, player buttons
 * and options menu, playing the stand-in podcast host's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private static final String AUDIO = "http://localhost:18777/audio/episode";

    private final PodcastHost podcastHost = new PodcastHost(new File("stubs"));
    private AndroidHost host;
    private Podcast21777 activity;
    private AudioService service;

    @Before
    public void setUp() throws Exception
    {
        // The cache registry is static: a fresh map keeps positions from other tests out.
        AudioCacheService.registerCacheMap(AudioService.CACHE_FILE_NAME, null);
        podcastHost.start(PodcastHost.PORT);
        host = new AndroidHost();
        activity = Robolectric.buildActivity(Podcast21777.class).setup().get();
        host.runUntil(() -> (list().getAdapter() != null) && (list().getAdapter().getItemCount() == 3), 20000);
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown()
    {
        podcastHost.stop();
    }

    @Test
    public void streamsAnEpisodeAndTheButtonsAndMenuActOnIt()
    {
        // Records each state broadcast in order, so the test can see Preparing come before
        // Playing.
        List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.draridor.abdulkadirsehitoglu.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                states.add(intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.STATE"));
            }
        }, filter);
        select(0, R.string.audio_context_menu_stream);
        // AndroidHost's media info prepares in 10 ms, so idling 10 ms lets the player reach
        // Playing.
        idle(10);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertTrue(service.isStreaming());
        assertEquals("Streaming", status(0));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        assertEquals("Episode 1: A", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // Three seconds of playback move the elapsed time and the seek bar, whose maximum is the
        // 60000 ms from AndroidHost.
        idle(3000);
        assertNotEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        assertEquals(AndroidHost.DURATION_MS, seekBar.getMax());
        assertTrue(seekBar.getProgress() > 0);

        // Next moves to episode 2 and leaves row 0 shown as Stopped.
        click(R.id.next);
        assertEquals(AUDIO + "2.wav", service.getCurrentItem().uri);
        assertEquals("Stopped", status(0));
        click(R.id.prev);
        assertEquals(AUDIO + "1.wav", service.getCurrentItem().uri);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Even when stopped, Next changes the current track, and only the current row's title is
        // bold.
        click(R.id.next);
        assertSame(Typeface.DEFAULT_BOLD, ((TextView) row(1).findViewById(R.id.title)).getTypeface());
        assertNotSame(Typeface.DEFAULT_BOLD, ((TextView) row(0).findViewById(R.id.title)).getTypeface());

        // From the starting mode, the second tap reaches ALL_TRACKS and the third returns to OFF.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode()
    {
        // Each case idles the full duration plus 100 ms, so the track on the last row, index 2,
        // reaches its end.
        menu(R.id.repeat_mode_off);
        select(2, R.string.audio_context_menu_stream);
        idle(AndroidHost.DURATION_MS + 100);
        assertTrue(service.isStopped());

        menu(R.id.repeat_mode_single);
        select(2, R.string.audio_context_menu_stream);
        idle(AndroidHost.DURATION_MS + 100);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // The track is not chosen again: the repeated one runs out once more and, under
        // ALL_TRACKS, wraps from index 2 to 0.
        menu(R.id.repeat_mode_all);
        idle(AndroidHost.DURATION_MS + 100);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void pausingAndStoppingKeepThePositionAndPlayingAgainResumesThere()
    {
        AudioCacheService cache = host.service(AudioCacheService.class);
        select(0, R.string.audio_context_menu_stream);
        // Pausing five seconds in stores the position in the cache, so it is at least 5000 ms.
        idle(5000);
        click(R.id.pause);
        int paused = cache.getProgress(AUDIO + "1.wav");
        assertTrue(paused >= 5000);
        click(R.id.play);
        idle(1000);
        click(R.id.stop);
        int stopped = cache.getProgress(AUDIO + "1.wav");
        // After another second and a stop, the stored position has grown by at least the 1000 ms
        // played, and the row offers Rewind.
        assertTrue(stopped >= paused + 1000);
        assertTrue(contextMenu(0).contains(activity.getString(R.string.audio_context_menu_rewind)));

        // Streaming the row again resumes from the stored position rather than from zero.
        select(0, R.string.audio_context_menu_stream);
        idle(10);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= stopped);
    }

    @Test
    public void aTrackThatFailsIsReportedOnTheScreenAndStops() throws Exception
    {
        // A data-source exception makes episode 2 fail as it starts, and the failure shows in the
        // track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AUDIO + "2.wav"), new IOException("unreachable"));
        select(1, R.string.audio_context_menu_stream);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Episode 2: E", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // For later sources, the player reports an error 1000 ms into playback, so episode 3
        // starts and then fails within the 2000 ms idled.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AndroidHost.DURATION_MS, 10);
            info.scheduleErrorAtOffset(1000, 1, -1004);
            return info;
        });
        select(2, R.string.audio_context_menu_stream);
        idle(2000);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Episode 3: High A", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    private RecyclerView list()
    {
        return activity.findViewById(R.id.recycler);
    }

    private View row(int position)
    {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String status(int position)
    {
        return ((TextView) row(position).findViewById(R.id.status)).getText().toString();
    }

    /**
     * The row's context menu as a long press builds it.
     */
    private ContextMenuBuilder buildContextMenu(int position)
    {
        // createContextMenu fills a fresh ContextMenuBuilder the way a long press would, without
        // showing any menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<String> contextMenu(int position)
    {
        ContextMenuBuilder menu = buildContextMenu(position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
        {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void select(int position, int titleId)
    {
        ContextMenuBuilder menu = buildContextMenu(position);
        // The titles come from a second build of the same menu, and the index found there selects
        // the item in this one.
        MenuItem item = menu.getItem(contextMenu(position).indexOf(activity.getString(titleId)));
        activity.onContextItemSelected(item);
        host.settle();
    }

    private void click(int id)
    {
        // Each action is followed by settle, so started service intents and queued looper work run
        // before the next assertion.
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id)
    {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    private void idle(long millis)
    {
        // Advancing the main looper's clock is what moves playback position and track ends in
        // these tests; settle then delivers what that produced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }
}
