/*
 * Drives Podcast21777 and AudioCacheService under AndroidHost against the local podcast host. The
 * tests cover downloads from the episode context menu, the loading, merging and saving of cache
 * files, a sync that runs on after its screen stops, and the downloader's failure and cancel
 * paths. setUp clears the static cache registry, starts the server and makes a new AndroidHost.
 * start opens the screen and waits for three rows, longPress and status act on those rows, and
 * seed writes cache files before a start. Results are awaited through runUntil or settle, which
 * run started services and the main looper.
 */
package com.draridor.abdulkadirsehitoglu;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.TextView;

import com.draridor.abdulkadirsehitoglu.CacheItem.CacheState;
import com.draridor.abdulkadirsehitoglu.stubs.PodcastHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The episode context menu's downloads, the cache file across starts, and how the
 * downloader ends a failed or cancelled download.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private static final String APP = "com.draridor.abdulkadirsehitoglu.";
    /**
     * Episode URIs are this prefix plus a number counted from 1 and ".wav", so row 0 is EPISODE +
     * "1.wav".
     */
    private static final String EPISODE = "http://localhost:18777/audio/episode";

    private final Context context = RuntimeEnvironment.getApplication();
    private final PodcastHost podcastHost = new PodcastHost(new File("stubs"));
    private AndroidHost host;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception
    {
        // The cache registry is static: earlier tests' maps are dropped.
        AudioCacheService.registerCacheMap("Podcast21777_cache.dat", null);
        podcastHost.start(PodcastHost.PORT);
        // The host is built after the server starts; its constructor mounts storage and resets the
        // support broadcast manager, so no receivers or services carry over from an earlier test.
        host = new AndroidHost();
    }

    @After
    public void tearDown()
    {
        podcastHost.stop();
    }

    @Test
    public void contextMenuDownloadsPlaysAndDeletes()
    {
        start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> seen = new ArrayList<>();
        // One receiver hears both the cache's status changes and the downloader's progress
        // broadcasts.
        IntentFilter filter = new IntentFilter(APP + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction(APP + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                // The service's receiver, registered earlier, has put the progress in its notification.
                String now = intent.getAction().endsWith("PROGRESS") ? "of " + shadowOf(notifications)
                    .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX)
                    : intent.getStringExtra(APP + "extra.STATUS");
                // Each distinct value is kept once in first-seen order, so many progress
                // broadcasts collapse into one "of N" entry and the list can be compared as a
                // sequence.
                if (!seen.contains(now)) {
                    seen.add(now);
                }
            }
        }, filter);

        longPress(0, "Download");
        host.runUntil(() -> cache.getStatus(EPISODE + "1.wav") == CacheState.DOWNLOADED, 10000);
        // The progress maximum must be 8044, the file length checked below; once it is removed,
        // exactly the three states must remain, in order.
        assertTrue(seen.toString(), seen.remove("of 8044"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), seen);
        // The stored file is found by its name under getCacheDirectory; its 8044 bytes match the
        // progress maximum.
        File file = new File(cache.getFilePath(EPISODE + "1.wav"));
        assertEquals(8044, new File(cache.getCacheDirectory(), file.getName()).length());
        assertEquals("Downloaded", status(0));

        // A downloaded row's menu offers Delete download and no plain Download; the returned
        // titles are those shown before the choice.
        assertFalse(longPress(0, "Delete download").contains("Download"));
        host.settle();
        assertFalse(file.exists());
        assertEquals(context.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        // Closed without a choice, the menu is only read: with the file deleted, Download is
        // offered again.
        assertTrue(longPress(0, null).contains("Download"));

        // Download and play must end with the service playing episode 2 from its file, so
        // isStreaming is false.
        longPress(1, "Download and play");
        AudioService audio = host.service(AudioService.class);
        host.runUntil(audio::isPlaying, 10000);
        assertEquals(EPISODE + "2.wav", audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        // Stopped a second in, the track keeps its position and offers rewind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        longPress(1, "Stop");
        host.settle();
        assertTrue(longPress(1, null).contains("Rewind"));
        // Asked again for a file it holds, the service starts no download and shows nothing.
        assertTrue(cache.downloadFile(EPISODE + "2.wav", false));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cacheFileIsLoadedMergedWithTheOldOneAndSaved() throws Exception
    {
        // Seeds two cache files: the current Podcast21777_cache.dat holding episode 1 and
        // audio_cache.dat holding episode 2, each downloaded at 1500 ms.
        seed("Podcast21777_cache.dat", EPISODE + "1.wav");
        seed("audio_cache.dat", EPISODE + "2.wav");
        // Kept in memory before the screen makes the cache file current.
        host.service(AudioCacheService.class).setProgress(EPISODE + "3.wav", 700);
        // Starting the screen must read both files, show both rows as Downloaded, and delete
        // audio_cache.dat once its entry is merged.
        ActivityController<Podcast21777> controller = start();
        host.runUntil(() -> "Downloaded".equals(status(0)) && "Downloaded".equals(status(1)), 10000);
        assertFalse(context.getFileStreamPath("audio_cache.dat").exists());

        // Stopping the screen saves the merged map: both files, episode 2's 1500 ms from the old
        // file, and the 700 ms set before the screen started.
        controller.pause().stop();
        host.settle();
        AudioCacheMap saved = AudioCacheLoader.load(context, "Podcast21777_cache.dat");
        assertTrue(saved.isStored(EPISODE + "1.wav") && saved.isStored(EPISODE + "2.wav"));
        assertEquals(1500, saved.getProgress(EPISODE + "2.wav"));
        assertEquals(700, saved.getProgress(EPISODE + "3.wav"));
    }

    @Test
    public void aCacheSyncLeftRunningWhenTheScreenStopsFinishesWithTheService() throws Exception
    {
        seed("Podcast21777_cache.dat", EPISODE + "2.wav");
        ActivityController<Podcast21777> controller = start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        List<Runnable> syncs = new ArrayList<>();
        // From here AsyncTasks are only queued in syncs, not run, so the test decides when and on
        // which thread a sync runs.
        ShadowPausedAsyncTask.overrideExecutor(syncs::add);
        controller.pause().stop().restart().resume();
        host.settle();
        // Binding both services starts two syncs; stopping cancels only the last one.
        assertTrue(syncs.size() >= 2);

        // The first row's file is gone: the sync marks it, and that mark holds the sync while the
        // screen stops.
        cache.setStatus(EPISODE + "1.wav", CacheState.DOWNLOADED);
        // held opens when the sync thread reaches the listener; stopped keeps that thread waiting
        // until the screen has stopped, so the stop falls in the middle of the sync.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        Thread main = Thread.currentThread();
        // Only calls from threads other than main are held, so status changes made on the main
        // thread during the stop pass through at once.
        AudioCacheService.getCacheMap("Podcast21777_cache.dat").listener = (key, state) -> {
            if (Thread.currentThread() != main) {
                held.countDown();
                try {
                    stopped.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        // A throwable from the sync thread is kept here so the main thread can assert on it after
        // join.
        Throwable[] failure = new Throwable[1];
        Thread sync = new Thread(() -> {
            try {
                // Runs the first queued sync off the main thread, as the executor would have done.
                syncs.get(0).run();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        sync.start();
        assertTrue(held.await(10, TimeUnit.SECONDS));
        // The screen stops while the sync waits in the listener; only afterwards is the sync let
        // go.
        controller.pause().stop();
        stopped.countDown();
        sync.join(10000);
        assertNull(failure[0]);
        // The sync finishes despite the stop: episode 1, whose file is missing, ends with no
        // state, and episode 2 keeps its cached flag.
        assertEquals(CacheState.NONE, cache.getStatus(EPISODE + "1.wav"));
        assertTrue(cache.getItem(EPISODE + "2.wav").cached);
    }

    @Test
    public void downloaderFailsOnHtmlOrDeadHostAndCancels() throws Exception
    {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A server on a free port sends 100 writes of 1000 bytes, filling the declared length of
        // 100000 over about ten seconds.
        HttpServer slowHost = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slowHost.createContext("/", exchange -> {
            // A kilobyte each 0.1 s, so the download is still running when it is cancelled.
            exchange.sendResponseHeaders(200, 100000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // The downloader hung up.
            }
        });
        slowHost.start();
        String slow = "http://localhost:" + slowHost.getAddress().getPort() + "/slow.wav";
        String dead;
        // The port is taken and closed again before use, so the URL points at a port nothing was
        // listening on a moment ago.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = "http://localhost:" + socket.getLocalPort() + "/dead.wav";
        }
        // The HTML page from the podcast host and the closed port must end in ERROR; the slow
        // download is cancelled once DOWNLOADING and must end in CANCELLED.
        for (String uri : new String[] {"http://localhost:18777/page.html", dead, slow}) {
            cache.downloadFile(uri, false);
            if (uri.equals(slow)) {
                host.runUntil(() -> cache.getStatus(uri) == CacheState.DOWNLOADING, 10000);
                cache.cancelDownload(uri);
            }
            host.runUntil(() -> cache.getStatus(uri) == (uri.equals(slow) ? CacheState.CANCELLED : CacheState.ERROR), 10000);
            // Whichever way a download ends, neither its file nor its .part file may be left.
            assertFalse(cache.isStored(uri));
            assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        slowHost.stop(0);
    }

    /**
     * Builds the screen through setup and waits up to 20 s for the feed's three rows; list is kept
     * for longPress and status.
     */
    private ActivityController<Podcast21777> start()
    {
        ActivityController<Podcast21777> controller = Robolectric.buildActivity(Podcast21777.class).setup();
        list = controller.get().findViewById(R.id.recycler);
        host.runUntil(() -> list.getChildCount() == 3, 20000);
        return controller;
    }

    /** Long-presses a row and chooses the entry titled choice, or closes the menu when null. */
    private List<String> longPress(int row, String choice)
    {
        // The long press shows the menu as an AlertDialog, taken here as the latest one.
        list.getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(menu).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        if (choice == null) {
            menu.dismiss();
        } else {
            // Fails with the titles shown when the wanted entry is absent.
            assertTrue(titles + " lacks " + choice, titles.contains(choice));
            shadowOf(menu).clickOnItem(titles.indexOf(choice));
        }
        return titles;
    }

    private String status(int row)
    {
        return ((TextView) list.getChildAt(row).findViewById(R.id.status)).getText().toString();
    }

    /** Writes a cache file holding uri as downloaded, with its file present, at 1.5 s. */
    private void seed(String cacheFile, String uri) throws Exception
    {
        // createFilePath gives the path the map would use for uri; an empty file is made there.
        AudioCacheMap map = new AudioCacheMap(10, null);
        File file = new File(map.createFilePath(uri));
        // The non-short-circuit | runs both calls, and the check passes when either the directory
        // or the file was newly made.
        assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
        map.setFilePath(uri, file.getPath());
        map.setPersistent(uri, true);
        map.setProgressAndStatus(uri, 1500, CacheState.DOWNLOADED);
        AudioCacheSaver.save(context, cacheFile, map);
    }
}
