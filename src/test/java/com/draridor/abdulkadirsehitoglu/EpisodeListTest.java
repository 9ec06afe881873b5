/*
 * Starts Podcast21777 against the local podcast host and checks several things: the episode list
 * built from the feed, the episode screen a row opens, the saved playlist used by a later start,
 * and refreshes that fail, succeed, or finish after the screen stops. startList builds the screen
 * and waits for three episodes, and adapter reads the list's adapter for these checks.
 */
package com.draridor.abdulkadirsehitoglu;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.draridor.abdulkadirsehitoglu.stubs.PodcastHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The episode list and the episode screen, through Podcast21777 as it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest
{
    private final PodcastHost podcastHost = new PodcastHost(new File("stubs"));
    private AndroidHost host;
    private ActivityController<Podcast21777> controller;

    @Before
    public void setUp() throws Exception
    {
        podcastHost.start(PodcastHost.PORT);
        host = new AndroidHost();
    }

    @After
    public void tearDown()
    {
        podcastHost.stop();
    }

    private Podcast21777 startList()
    {
        controller = Robolectric.buildActivity(Podcast21777.class).setup();
        Podcast21777 activity = controller.get();
        // The 20 s covers fetching the feed and binding the three rows.
        host.runUntil(() -> adapter(activity).getItemCount() == 3, 20000);
        return activity;
    }

    private static EpisodeAdapter adapter(Podcast21777 activity)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Until the list has an adapter, an unattached EpisodeAdapter is returned so the polling
        // in startList reads a count instead of dereferencing null.
        return (list.getAdapter() != null) ? (EpisodeAdapter) list.getAdapter() : new EpisodeAdapter(activity, null, null, null, null);
    }

    @Test
    public void listsTheFeedsEpisodesAndOpensOne()
    {
        Podcast21777 activity = startList();
        AudioItem first = adapter(activity).getItem(0);
        assertEquals("Episode 1: A", first.title);
        assertEquals("http://localhost:18777/audio/episode1.wav", first.uri);
        assertEquals("Test Tones Podcast", first.album);
        // Loading the feed also writes the playlist file checked here.
        assertTrue(activity.getFileStreamPath("Podcast21777_playlist.json").exists());

        // The click only records the start of Podcast21777_Episode, so the recorded intent is used
        // to build that screen by hand.
        activity.onItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast21777_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast21777_Episode episode = Robolectric.buildActivity(Podcast21777_Episode.class, intent).setup().get();
        assertEquals("Episode 2: E", ((TextView) episode.findViewById(R.id.episode_title)).getText().toString());
        assertEquals(adapter(activity).getItem(1).description,
                ((TextView) episode.findViewById(R.id.episode_description)).getText().toString());
    }

    @Test
    public void aStartWithinADayLoadsTheSavedPlaylistWithoutTheHost()
    {
        // The first start fetches the feed and saves the playlist. It is destroyed and settled
        // before the host stops, so the second start has only the saved file to read.
        ActivityController<Podcast21777> first = Robolectric.buildActivity(Podcast21777.class).setup();
        host.runUntil(() -> adapter(first.get()).getItemCount() == 3, 20000);
        first.pause().stop().destroy();
        host.settle();
        podcastHost.stop();

        Podcast21777 second = startList();
        assertEquals("Episode 3: High A", adapter(second).getItem(2).title);
    }

    @Test
    public void refreshExpandsAgainAndAFeedThatFailsStopsTheSpinner() throws Exception
    {
        Podcast21777 activity = startList();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        // With the host stopped, the refresh fails. The action view expanded as a spinner must
        // collapse once the status is ERROR_EXPANDING, and the three rows stay.
        podcastHost.stop();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil(() -> Podcast21777_PlaylistManager.readStatus(activity) == PlaylistStatus.ERROR_EXPANDING, 20000);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, adapter(activity).getItemCount());

        podcastHost.start(PodcastHost.PORT);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.runUntil(() -> Podcast21777_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED, 20000);
        assertFalse(refresh.isActionViewExpanded());

        // Refreshed and left at once: the stopped player takes the new list without the screen.
        Playlist before = Podcast21777_PlaylistManager.getLastPlaylist();
        // The wait ends when the manager holds a new playlist object, which the running
        // AudioService must then share.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        controller.pause().stop();
        host.runUntil(() -> Podcast21777_PlaylistManager.getLastPlaylist() != before, 20000);
        assertSame(Podcast21777_PlaylistManager.getLastPlaylist(), host.service(AudioService.class).getPlaylist());
    }
}
