/*
 * Binds the tracks of a Playlist to RecyclerView rows: each row shows a title, an optional
 * description and, on the current row only, a playback status. The playlist reference is the only
 * state that changes. getItemCount, getItem and onBindViewHolder read it when asked, and only
 * setPlaylist triggers a refresh, so a new current index or playback state appears only after the
 * caller notifies the adapter. Each holder gets its listeners once, and they pass the position at
 * event time to the two constructor callbacks.
 */
package com.vellerio.saydmutawliyousefmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the Audio126242 playlist: title and description. The current track's row is
 * activated, and its status text follows the playlist's playback state. A click plays the track
 * and a long press opens the track context menu; the listeners get the row's adapter position,
 * which is the track index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClicked(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    /**
     * Both listeners are called without null checks, so they must be non-null. The playlist may be
     * null, and then the list is empty.
     */
    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because any count or content may have changed. Passing null empties
        // the list.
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_row, parent, false);
        // The holder is final so the anonymous listeners can capture it. They read its position
        // when the event fires, so they stay correct after the holder is recycled for another row.
        final ViewHolder holder = new ViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
                // removed or an update is pending, so the callback can receive -1.
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        // Nothing registers the recycler for context menus, so each row builds its own menu.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item means there is no playlist or the position is out of range, and returning
        // here leaves the row's views as they were. Getting past this check also guarantees that
        // playlist is non-null for isCurrentIndex below.
        if (item == null) {
            return;
        }

        if (item.title != null && item.title.length() > 0) {
            holder.titleText.setText(item.title);
        } else {
            holder.titleText.setText(R.string.track_has_no_title);
        }

        if (item.description != null && item.description.length() > 0) {
            holder.descriptionText.setText(item.description);
            holder.descriptionText.setVisibility(View.VISIBLE);
        } else {
            // Holders are reused, so clearing and hiding here keeps a row with no description from
            // showing the previous row's text or taking up space.
            holder.descriptionText.setText("");
            holder.descriptionText.setVisibility(View.GONE);
        }

        // The current row is marked by its activated state; its status shows Playing or Paused.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);

        String status = "";
        if (current) {
            AudioService.PlaybackState state = playlist.state;
            // Preparing counts as playing, so the row already reads Playing while the track gets
            // ready. Any other state leaves the status empty, and the view is then hidden.
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                status = context.getString(R.string.status_playing);
            } else if (state == AudioService.PlaybackState.Paused) {
                status = context.getString(R.string.status_paused);
            }
        }
        holder.statusText.setText(status);
        holder.statusText.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView descriptionText;
        final TextView statusText;

        /**
         * The three views are looked up once per inflated row, so binding does not search the
         * layout again.
         */
        ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            descriptionText = (TextView) itemView.findViewById(R.id.description_text);
            statusText = (TextView) itemView.findViewById(R.id.status_text);
        }
    }
}
