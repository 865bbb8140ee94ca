/*
 * Binds a Playlist to a RecyclerView, one row per track, inflated from the layout id given to the
 * constructor. onCreateViewHolder wires each new holder's tap and context-menu events to the two
 * listeners, and it reads the row's position only when the event fires. onBindViewHolder fills the
 * title and state icon from the playlist. The playlist may be null, which gives an empty list, or
 * it may be replaced through setPlaylist, which rebinds every row.
 */
package com.dratatec.mcdavomusicas;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A row per track, from the screen's row layout: the title and, for the current track, its play
 * state. A tap plays, a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds the title and state views once for each inflated row, so rebinding a recycled row
     * doesn't search its view tree again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            state = row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in every row, so all bound rows are invalidated and rebound.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each listener reads the position when its event happens, not when the holder is made, so
        // a recycled holder reports the row it shows now. While the list is changing this can be
        // RecyclerView.NO_POSITION, and that value is passed on to the listener unchanged.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the track's uri.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Rows other than the current one count as Stopped. For the current row, Paused shows the
        // pause icon and any other state except Stopped shows the play icon. Stopped hides the
        // icon with INVISIBLE, which keeps its space in the row.
        AudioService.State state = playlist.isCurrent(position) ? playlist.playerState : AudioService.State.Stopped;
        holder.state.setVisibility(state == AudioService.State.Stopped ? View.INVISIBLE : View.VISIBLE);
        holder.state.setImageResource(state == AudioService.State.Paused ?
                android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
