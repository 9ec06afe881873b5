/*
 * Displays a single episode: onCreate takes the playlist last kept by
 * Podcast21777_PlaylistManager, picks the item at the intent's index and fills the action bar,
 * title view and description view from it. A missing playlist or item, or missing fields, become
 * empty strings, so the screen still opens.
 */
package com.draridor.abdulkadirsehitoglu;

import android.os.Bundle;
import android.support.v4.text.HtmlCompat;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

/**
 * Shows one episode of the playlist last published by Podcast21777_PlaylistManager: the item
 * at the intent's TRACK_INDEX, with its title and its description (HTML from the feed).
 */
public class Podcast21777_Episode extends AndromoActivity
{
    /**
     * Set once in onCreate and read by getEpisodeTitle; null when there is no playlist or no item,
     * and every reader treats that as empty.
     */
    private AudioItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Playlist playlist = Podcast21777_PlaylistManager.getLastPlaylist();
        // Yields -1 when the intent carries no TRACK_INDEX extra; the value goes to getItem
        // unchanged.
        int trackIndex = getIntent().getIntExtra("TRACK_INDEX", -1);
        item = playlist != null ? playlist.getItem(trackIndex) : null;

        String title = getEpisodeTitle();
        ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            // An empty episode title falls back to the activity's own title string.
            bar.setTitle(title.length() > 0 ? title : getString(R.string.Podcast21777_activity_title));
        }
        ((TextView) findViewById(R.id.episode_title)).setText(title);
        // Feed descriptions are HTML, so they are rendered with legacy mode rather than shown as
        // raw markup.
        String description = item != null && item.description != null ? item.description : "";
        ((TextView) findViewById(R.id.episode_description)).setText(
                HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    private String getEpisodeTitle()
    {
        return item != null && item.title != null ? item.title : "";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.podcast_episode);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Reports "" to analytics when no episode was found.
        return getEpisodeTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Episode";
    }
}
