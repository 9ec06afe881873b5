/*
 * Binds a Playlist's items to RecyclerView rows. For each row, onBindViewHolder fetches the item
 * at that position, shows its title in bold when it is the playlist's current index, and turns the
 * AudioCache state of the item's uri into a string resource, hiding the status view when there is
 * none. The playlist and cache can be replaced later through the setters, and each replacement
 * rebinds every row. Row clicks and long presses go to the ViewHolder, which looks up its current
 * adapter position and passes it to the listeners given to the constructor.
 */
package com.draridor.abdulkadirsehitoglu;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's episodes: the title (bold for the playlist's current item) and the
 * item's cache state. A click reports the row's position; a long press opens a context menu
 * that the context menu listener fills, and its selections reach the activity's
 * onContextItemSelected.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;
    private AudioCache audioCache;

    public EpisodeAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, AudioCache audioCache)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist may differ in length, order and current
        // index.
        notifyDataSetChanged();
    }

    public void setAudioCache(AudioCache audioCache)
    {
        this.audioCache = audioCache;
        // Statuses come from the cache on each bind, so rows are rebound to show the new cache's
        // states.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null.
     */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(inflater.inflate(R.layout.episode_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // With a null playlist this is never reached, because getItemCount then reports 0 rows.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        // A real resource id is never 0, so 0 stands for "no status". It stays 0 when there is no
        // item or no cache.
        int status = 0;
        if (item != null && audioCache != null)
        {
            status = getStatusText(audioCache.getStatus(item.uri));
        }
        if (status != 0)
        {
            holder.status.setText(status);
            holder.status.setVisibility(View.VISIBLE);
        } else
        {
            // Holders are recycled, so a row that showed a status for an earlier item must have it
            // cleared and hidden here.
            holder.status.setText("");
            holder.status.setVisibility(View.GONE);
        }
    }

    /**
     * The string resource naming a cache state, or 0 for none.
     */
    private static int getStatusText(CacheItem.CacheState state)
    {
        if (state == null)
        {
            // Switching on a null enum throws NullPointerException, so a null state is handled
            // before the switch.
            return 0;
        }
        switch (state)
        {
            case QUEUED:
                return R.string.status_queued;
            case DOWNLOADING:
                return R.string.status_downloading;
            case DOWNLOADED:
                return R.string.status_downloaded;
            case READY:
                return R.string.status_ready;
            case PLAYING:
                return R.string.status_playing;
            case STREAMING:
                return R.string.status_streaming;
            case PAUSED:
                return R.string.status_paused;
            case STOPPED:
                return R.string.status_stopped;
            case CANCELLED:
                return R.string.status_cancelled;
            case ERROR:
                return R.string.status_error;
            default:
                // NONE lands here, so an item that has no cache entry shows no status line.
                return 0;
        }
    }

    /**
     * An inner, non-static class, so each holder can reach the adapter's click and context menu
     * listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView status;

        ViewHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.title);
            status = row.findViewById(R.id.status);
            row.setOnClickListener(this);
            // A view's own listener builds its context menu on a long press; the window hands
            // the chosen item to the activity's onContextItemSelected.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // The position is read at click time, not at bind time, so it stays correct after
            // items move. It is NO_POSITION while the row is being removed or a layout update is
            // pending, and the click is then dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
            {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            // As in onClick, a row with no adapter position never reaches the listener.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
            {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
