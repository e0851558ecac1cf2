/*
 * Adapts a Playlist to a list view using the row layout the screen passes in, and reuses convert
 * views. Each row looks up its ids and fills only those present, so a layout may leave any of them
 * out. setPlaylist swaps the source and refreshes the list; with no playlist the list is empty.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist track, in the screen's own row layout: row_title, row_description and
 * row_state, the mark on the current track that shows the player's state.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() { return playlist != null ? playlist.size() : 0; }

    @Override
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled completely, including the state mark, so nothing from its
        // previous track stays.
        View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        AudioItem item = (AudioItem) getItem(position);
        TextView title = (TextView) row.findViewById(R.id.row_title);
        if (title != null) {
            title.setText(item.getTitle());
        }
        TextView description = (TextView) row.findViewById(R.id.row_description);
        if (description != null) {
            description.setText(item.getGenre());
        }
        ImageView state = (ImageView) row.findViewById(R.id.row_state);
        if (state != null) {
            if (playlist.isCurrentIndex(position)) {
                state.setImageResource(stateIcon(playlist.getPlayerState()));
                state.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the space, so titles line up whether or not a
                // row is current.
                state.setVisibility(View.INVISIBLE);
            }
        }
        return row;
    }

    /**
     * Stopped, and any state not listed, falls to the default mark.
     */
    static int stateIcon(PlayerState state) {
        switch (state) {
            case Playing:
                return android.R.drawable.ic_media_play;
            case Paused:
                return android.R.drawable.ic_media_pause;
            case Preparing:
                return android.R.drawable.ic_popup_sync;
            default:
                return android.R.drawable.radiobutton_on_background;
        }
    }
}
