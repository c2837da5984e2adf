package com.sytato.songs.fatnahits;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, with its title and description; the current track's row is
 * activated. A tap reports the row to the click listener. A long press opens the activity's
 * context menu, filled by the context menu listener, so that a choice reaches the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.audio_list_item_title);
            description = itemView.findViewById(R.id.audio_list_item_description);
            itemView.setOnClickListener(this);
            // A view with this listener opens the window's context menu on a long press.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override public void onClick(View v) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    } // end class TrackViewHolder
}
