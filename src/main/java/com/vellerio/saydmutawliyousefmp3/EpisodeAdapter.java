/*
 * Binds Playlist items to episode_row views: each bind reads the item at the position, formats its
 * date through DateParser and DateUtils, and takes the status first from the cache manager's state
 * for the item URL, then from the playlist's playback state for the current row. Holders read
 * their own adapter position when an event fires, and setPlaylist and setCacheService both force a
 * full rebind, so every change of source or service redraws all rows.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * One row per episode of the Podcast32546 playlist: title, publication date relative to now, a
 * short description and the cache status label. The current episode's row is activated. A click
 * opens the episode and a long press opens the episode context menu; the listeners get the row's
 * adapter position, which is the track index.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    public interface OnItemSelectedListener {
        void openEpisode(int position);
    }

    public interface OnItemContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used for the label strings and held for the adapter's lifetime.
     */
    private final Context context;
    private final OnItemSelectedListener selectedListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Null makes the list empty, since getItemCount and getItem both check it before use.
     */
    private Playlist playlist;
    private AudioCacheManager cacheService;

    /**
     * The cache service may be null; the rows then show no cache status.
     */
    public EpisodeAdapter(Context context, OnItemSelectedListener selectedListener,
                          OnItemContextMenuListener contextMenuListener, Playlist playlist,
                          AudioCacheManager cacheService) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheService = cacheService;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind, since the adapter cannot tell which rows differ between the old and new
        // playlist.
        notifyDataSetChanged();
    }

    /**
     * Null drops the reference, so the rows never read a released service.
     */
    public void setCacheService(AudioCacheManager cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no playlist or the position is out of range.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_row, parent, false);
        // The holder is captured instead of the bind position, so the click and menu handlers read
        // the position that holds when the event fires, even after rows move.
        final ViewHolder holder = new ViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is
                // pending removal, and that value is passed on as it is.
                selectedListener.openEpisode(holder.getAdapterPosition());
            }
        });
        // Nothing registers the recycler for context menus, so each row builds its own menu.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }

        holder.titleText.setText(item.title);

        // A pubDate is shown relative to now, as on the episode screen; an empty one hides the date.
        String pubDateString = "";
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date published = DateParser.parse(item.pubDate);
            Date now = new Date();
            // Minute resolution with abbreviated units and months; the span is measured against
            // the clock at bind time, so it changes only when the row is rebound.
            pubDateString = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        }
        holder.dateText.setText(pubDateString);
        holder.dateText.setVisibility(pubDateString.length() > 0 ? View.VISIBLE : View.GONE);

        if (item.description != null && item.description.length() > 0) {
            holder.descriptionText.setText(item.description);
            holder.descriptionText.setVisibility(View.VISIBLE);
        } else {
            // Clearing the text as well as hiding it keeps a recycled row from carrying another
            // episode's description.
            holder.descriptionText.setText("");
            holder.descriptionText.setVisibility(View.GONE);
        }

        // The current row is marked by its activated state. Its status is the cache label, or,
        // where the cache gives none, Playing or Paused from the playlist's playback state.
        boolean current = playlist.isCurrentIndex(position);
        // Activation is set on every bind, true or false, so a recycled row never stays marked.
        holder.itemView.setActivated(current);

        String status = "";
        // Without a cache service, only the playback fallback below can set a status.
        if (cacheService != null) {
            // getLabel gives "" for NONE, STOPPED and READY.
            status = cacheService.getState(item.url).getLabel(context);
        }
        // The fallback applies only to the current row with no cache label; for example, a current
        // row whose cache state is NONE shows Playing while the playlist is Preparing.
        if (status.length() == 0 && current) {
            AudioService.PlaybackState state = playlist.state;
            // Preparing counts as Playing, and any state other than Playing, Preparing and Paused
            // leaves the status empty and hidden.
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                status = context.getString(R.string.status_playing);
            } else if (state == AudioService.PlaybackState.Paused) {
                status = context.getString(R.string.status_paused);
            }
        }
        holder.statusText.setText(status);
        holder.statusText.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks each view up once when the row is created, so binds only set text and visibility.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView dateText;
        final TextView descriptionText;
        final TextView statusText;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            dateText = (TextView) itemView.findViewById(R.id.date_text);
            descriptionText = (TextView) itemView.findViewById(R.id.description_text);
            statusText = (TextView) itemView.findViewById(R.id.status_text);
        }
    }
}
