/*
 * Drives the preferences screen under Robolectric with native graphics, so views really paint. The
 * first test starts the stub podcast host, opens the podcast activity and follows its preferences
 * menu item into PodcastPreferences. It then changes the default play mode through the list
 * dialog, checks the row summary and the stored value before and after, and leaves with the home
 * button. The second test inflates two layouts, applies window insets and reads pixels to check
 * that the scrim color covers the inset bands and not the middle.
 */
package com.draridor.abdulkadirsehitoglu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ListView;

import com.draridor.abdulkadirsehitoglu.stubs.PodcastHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preferences screen opened from the podcast screen's menu, and the scrim layouts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest
{
    @Test
    public void menuOpensPreferencesAndPlayModeFollowsChoice() throws Exception
    {
        PodcastHost podcastHost = new PodcastHost(new File("stubs"));
        podcastHost.start(PodcastHost.PORT);
        try
        {
            AndroidHost host = new AndroidHost();
            // setup runs the activity through create, start and resume, so its options menu exists
            // before it is clicked.
            Podcast21777 podcast = Robolectric.buildActivity(Podcast21777.class).setup().get();
            host.settle();
            // The menu click is expected to start an activity. That started intent is then used to
            // build PodcastPreferences, as Android would have.
            assertTrue(shadowOf(podcast).clickMenuItem(R.id.preferences));
            Intent intent = shadowOf(podcast).getNextStartedActivity();
            PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
            host.settle();

            Toolbar toolbar = preferences.findViewById(R.id.toolbar);
            // The toolbar carries the screen's title and a navigation icon, the button the later
            // home click stands for.
            assertEquals(preferences.getString(R.string.options_menu_preferences), toolbar.getTitle());
            assertNotNull(toolbar.getNavigationIcon());

            PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                    .findFragmentById(R.id.podcast_pref_content);
            // Before any choice, both the row summary and the value read through
            // getDefaultPlayMode say stream.
            ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
            assertEquals(preferences.getString(R.string.play_mode_stream), playMode.getSummary());
            assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));

            // Tap the row, then the second entry of the dialog it opens.
            fragment.getListView().findViewHolderForAdapterPosition(0).itemView.performClick();
            host.settle();
            // The latest dialog is the list dialog the preference row opened. Clicking position 1
            // with id 1 picks its second entry, the download mode.
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            choices.performItemClick(choices.getChildAt(1), 1, 1);
            host.settle();
            // Both the summary on the row and the value read back through getDefaultPlayMode
            // follow the new choice.
            assertEquals(preferences.getString(R.string.play_mode_download), playMode.getSummary());
            assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));

            // The home item is expected to finish the preferences screen.
            shadowOf(preferences).clickMenuItem(android.R.id.home);
            assertTrue(preferences.isFinishing());
        } finally
        {
            podcastHost.stop();
        }
    }

    @Test
    public void scrimLayoutsPaintTheirDrawableOverTheInsets()
    {
        // The activity only supplies a themed context and the scrim color. The two layouts are
        // inflated detached from it.
        Activity activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        int scrim = ContextCompat.getColor(activity, R.color.colorPrimaryDark);
        for (int layout : new int[] { R.layout.podcast_preferences_layout, R.layout.audio_main })
        {
            View root = LayoutInflater.from(activity).inflate(layout, null);
            // Measured and laid out at exactly 200 by 400 before insets arrive, so the scrim bands
            // fall at known pixels.
            root.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 200, 400);
            // Insets of 10 left, 30 top, 20 right and 40 bottom leave four bands to paint with the
            // scrim: y below 30, y from 360, x below 10, and x from 180.
            root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 30, 20, 40)).build());
            Bitmap bitmap = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Each sample lies in one band: (100,15) top, (100,380) bottom, (5,200) left and
            // (190,200) right. The center (100,200) lies in none of them and must not be the scrim
            // color.
            assertEquals(scrim, bitmap.getPixel(100, 15));
            assertEquals(scrim, bitmap.getPixel(100, 380));
            assertEquals(scrim, bitmap.getPixel(5, 200));
            assertEquals(scrim, bitmap.getPixel(190, 200));
            assertNotEquals(scrim, bitmap.getPixel(100, 200));
        }
    }
}
