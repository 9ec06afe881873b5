/*
 * Tests three separate features under Robolectric. The first runs against the stub podcast host,
 * gives the metadata retriever a title, and opens the track details dialog for an episode through
 * the activity's context-item handler. The second calls StreamMetadataTask.parse directly on
 * SHOUTcast status lines. The third seeds an AudioCacheMap with one downloaded episode, starts
 * SetRingtoneService twice, and reads the outcomes from local broadcasts and from
 * RingtoneManager's defaults.
 */
package com.draridor.abdulkadirsehitoglu;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.draridor.abdulkadirsehitoglu.stubs.PodcastHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The track details dialog of an episode, the SHOUTcast figures line, and the service that sets
 * an episode as a default sound.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * The first episode's audio uri on the stub host. It keys the metadata given to the retriever,
     * the cache map entry and the first ringtone request.
     */
    private static final String EPISODE1 = "http://localhost:18777/audio/episode1.wav";

    @Test
    public void trackDetailsShowTitleDescriptionAndRetrievedTitle() throws Exception
    {
        PodcastHost podcastHost = new PodcastHost(new File("stubs"));
        podcastHost.start(PodcastHost.PORT);
        try
        {
            AndroidHost host = new AndroidHost();
            // Robolectric's retriever will return this title for the episode's uri, so the dialog
            // has a retrieved title to show.
            ShadowMediaMetadataRetriever.addMetadata(EPISODE1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
            Podcast21777 activity = Robolectric.buildActivity(Podcast21777.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            host.runUntil(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0), 20000);

            // A hand-built item with group 6 and item 0 is passed straight to
            // onContextItemSelected. The test expects it handled and a progress dialog shown at
            // once, then waits up to 5000 ms for the alert dialog that follows.
            RoboMenuItem details = new RoboMenuItem();
            details.setGroupId(6);
            details.setItemId(0);
            assertTrue(activity.onContextItemSelected(details));
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
            // The title line is expected to begin with the feed's episode title and end with the
            // retrieved one. The full text is the assertion message, so a failure shows it.
            assertTrue(title, title.startsWith("Episode 1: A") && title.endsWith("Tone A"));
            assertEquals("Half a second of 440 Hz.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        } finally
        {
            podcastHost.stop();
        }
    }

    @Test
    public void shoutcastLineGivesItsFigures()
    {
        // Fields are read in order: current 12, status 1, peak 40, max 100, unique 9 and bitrate
        // 128. Everything after the sixth comma, later commas included, becomes the stream title,
        // and the surrounding HTML tags are dropped.
        StreamInfo info = StreamMetadataTask.parse("<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
        assertEquals("12 1 40 100 9 128 Artist - Song, live", info.currentListeners + " " + info.status + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " "
                + info.getStreamTitle());

        // Six fields with no title, or a non-numeric figure such as "many", each give the shared
        // empty instance, checked by identity.
        assertSame(StreamInfo.empty(), StreamMetadataTask.parse("12,1,40,100,9,128"));
        assertSame(StreamInfo.empty(), StreamMetadataTask.parse("12,1,many,100,9,128,Song"));
    }

    @Test
    public void setRingtoneServiceCopiesDownloadedEpisodeAndSetsDefault() throws Exception
    {
        AndroidHost host = new AndroidHost();
        Context context = RuntimeEnvironment.getApplication();
        // The downloaded copy lives in the cache dir. The map points the episode uri at it and
        // marks it DOWNLOADED, which gives the service audio to copy.
        File download = new File(context.getCacheDir(), "episode1_download.wav");
        Files.copy(new File("stubs/podcast/audio/episode1.wav").toPath(), download.toPath());
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setFilePath(EPISODE1, download.getPath());
        map.setStatus(EPISODE1, CacheItem.CacheState.DOWNLOADED);
        // The map is registered under this name for the length of the test; finally registers null
        // in its place.
        AudioCacheService.registerCacheMap("Podcast21777_cache.dat", map);
        List<String> results = new ArrayList<>();
        // Both outcome actions are collected in arrival order. The default category is added so
        // broadcasts carrying it still match the filter.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                results.add(intent.getAction());
            }
        }, filter);
        try
        {
            // A downloaded episode becomes the notification sound.
            context.startService(ringtoneIntent(context, EPISODE1, RingtoneManager.TYPE_NOTIFICATION));
            // One broadcast means the first request has finished, and its action must be the
            // success action.
            host.runUntil(() -> results.size() == 1, 5000);
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(0));
            // The new default notification sound must resolve to a media row under the
            // notifications directory, whose bytes equal the downloaded file.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            try (Cursor row = context.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null);
                 InputStream copy = context.getContentResolver().openInputStream(sound))
            {
                assertTrue(row.moveToFirst());
                assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
                assertArrayEquals(Files.readAllBytes(download.toPath()), copy.readAllBytes());
            }

            // An episode that was never downloaded has no audio to copy.
            context.startService(ringtoneIntent(context, "http://localhost:18777/audio/episode2.wav", RingtoneManager.TYPE_ALARM));
            // Episode 2 has no entry in the map, so the service is expected to report an error and
            // leave the alarm default unset.
            host.runUntil(() -> results.size() == 2, 5000);
            assertEquals(SetRingtoneService.ACTION_ERROR, results.get(1));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        } finally
        {
            // Registers null under the same name, in place of the test's map.
            AudioCacheService.registerCacheMap("Podcast21777_cache.dat", null);
        }
    }

    /**
     * Builds a service intent carrying an item with only its uri set, plus the RingtoneManager
     * type to set: TYPE_NOTIFICATION for the first request, TYPE_ALARM for the second.
     */
    private static Intent ringtoneIntent(Context context, String uri, int type)
    {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, builder.build());
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        return intent;
    }
}
