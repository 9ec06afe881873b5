/*
 * Checks Playlist and its manager under Robolectric in three tests. The first saves a small built
 * playlist to a file with a timestamp. It then sends the manager a load intent carrying the file
 * name and a one-day maximum age, and polls the status the manager publishes, expecting NOT_FOUND,
 * FRESH or STALE according to age. The second expands a feed served by the stub host into
 * episodes, then expands it again after the host stops. The third walks next and previous on a
 * two-item list under each repeat and advance mode.
 */
package com.draridor.abdulkadirsehitoglu;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.draridor.abdulkadirsehitoglu.stubs.PodcastHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the episode list rests on: the saved playlist and its age, feed expansion, and the
 * current position under each repeat mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * The save calls and the load intent both use this one name, so each load reads what the
     * preceding save wrote.
     */
    private static final String FILE = "Podcast21777_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). It is the maximum age passed to every load,
     * and saved timestamps are set half a day or two days back against it.
     */
    private static final long DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist with the given id and count items, each with a localhost .mp3 uri and the
     * title "Track i" taken from its index; a count of 0 gives an empty item list.
     */
    private static Playlist playlist(String id, int count)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = id;
        builder.items = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "http://localhost/" + i + ".mp3";
            item.title = "Track " + i;
            builder.items.add(item.build());
        }
        return builder.build();
    }

    /**
     * Asks the playlist manager to load the file and waits for the status it should end in.
     */
    private void load(AndroidHost host, PlaylistStatus expected)
    {
        // The status is read back from the manager's published status, not returned from the
        // service. So the test polls until it equals the expected one, for up to 10000 ms.
        Intent intent = new Intent("com.draridor.abdulkadirsehitoglu.Podcast21777.PlaylistManager.action.LOAD", null,
                context, Podcast21777_PlaylistManager.class);
        intent.putExtra("com.draridor.abdulkadirsehitoglu.PlaylistManager.extra.FILENAME", FILE);
        intent.putExtra("com.draridor.abdulkadirsehitoglu.PlaylistManager.extra.MAX_AGE_MILLISECS", DAY);
        context.startService(intent);
        host.runUntil(() -> Podcast21777_PlaylistManager.readStatus((ContextWrapper) context) == expected, 10000);
    }

    @Test
    public void savedFileLoadsBackWhileFreshOnly() throws Exception
    {
        AndroidHost host = new AndroidHost();
        // Nothing has been saved yet in this test, so the first load is expected to end in
        // NOT_FOUND.
        load(host, PlaylistStatus.NOT_FOUND);

        Playlist saved = playlist("feed", 2);
        // Half a day old against a one-day limit, so the load should report FRESH and expose a
        // playlist equal to the saved one in id, items and timestamp.
        saved.timestamp = System.currentTimeMillis() - DAY / 2;
        new Playlist.PlaylistFile(saved).save(context, FILE);
        load(host, PlaylistStatus.FRESH);
        Playlist loaded = Podcast21777_PlaylistManager.getLastPlaylist();
        assertTrue(loaded.isSameAs(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.timestamp, loaded.timestamp);

        // The same file rewritten as two days old exceeds the one-day limit, so the same load now
        // ends in STALE.
        saved.timestamp = System.currentTimeMillis() - 2 * DAY;
        new Playlist.PlaylistFile(saved).save(context, FILE);
        load(host, PlaylistStatus.STALE);
    }

    @Test
    public void expansionTurnsTheFeedIntoEpisodesAndFailsWithTheFeed() throws Exception
    {
        String[] feed = {"http://localhost:18777/podcast.xml"};
        String[] type = {"PODCAST"};
        PodcastHost podcastHost = new PodcastHost(new File("stubs"));
        podcastHost.start(PodcastHost.PORT);
        Playlist expanded;
        try
        {
            // Every argument gets the same one-entry feed array and type. The host is stopped in
            // finally, so the port is freed even if expansion throws.
            expanded = new Playlist.PlaylistExpander("id", "name").expand(feed, feed, feed, type).toPlaylist();
        } finally
        {
            podcastHost.stop();
        }
        // The stub feed yields three episodes. The third one's fields and downloadability are
        // checked, with its date parsed back by DateParser and compared in epoch milliseconds.
        assertEquals(3, expanded.size());
        AudioItem third = expanded.getItem(2);
        assertEquals("Episode 3: High A", third.title);
        assertEquals("http://localhost:18777/audio/episode3.wav", third.uri);
        assertEquals("Guest Tuner", third.artist);
        assertEquals("Test Tones Podcast", third.album);
        assertTrue(third.isDownloadable());
        assertEquals(1737363600000L, DateParser.parse(third.year).getTime());

        // The host is stopped now, so the same expansion cannot fetch the feed and toPlaylist is
        // expected to give null.
        assertNull(new Playlist.PlaylistExpander("id", "name").expand(feed, feed, feed, type).toPlaylist());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        Playlist list = playlist("a", 2);
        // Two tracks, current at the last. With OFF, an automatic advance stops and returns false,
        // while a manual one wraps to index 0.
        list.setCurrentIndex(1);
        list.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK an automatic advance keeps the current track: it returns true and the
        // index stays 0.
        assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(1);
        // ALL_TRACKS wraps both ways: next from 1 goes to 0, and previous from 0 goes back to 1.
        assertTrue(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(1, list.getCurrentIndex());

        // Sameness is asserted to follow the id: the same id with no items matches, while a
        // different id with the same two items does not.
        assertTrue(list.isSameAs(playlist("a", 0)));
        assertFalse(list.isSameAs(playlist("b", 2)));
    }
}
