/*
 * Reads rows straight from the shared Playlist, which the adapter neither copies nor changes. The
 * item count and the row contents come from it on every bind. Click and context-menu events become
 * row positions and go to the two listeners, either of which may be null. setPlaylist redraws
 * every row. A change in playerState or in the current index shows only after the rows are bound
 * again, and the adapter never starts that itself.
 */
package com.bradator.jordansandhupunjabisongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in list order, so a row position is the track's index. The current
 * track shows a playing or paused marker following playlist.playerState.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** A row of the layout given to the adapter: row_title, row_description, row_state. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Any layout works if it has TextViews with the ids row_title, row_description and row_state,
     * since the ViewHolder looks them up.
     */
    private final int rowLayoutRes;
    /**
     * May be null; every read checks for this, giving no rows and blank bindings.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the old and new lists share no positions the adapter could map.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null when there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder here, not on each bind. They read the position
        // when the event happens, because a holder is reused for other rows.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION comes back while the row is being removed, or when the data has
                // changed and layout has not caught up. The click is then ignored rather than sent
                // with a stale index.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null)
                    clickListener.onItemClicked(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextMenuListener != null)
                    contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;

        // A null item clears the texts, so a reused row shows nothing of its previous track.
        holder.title.setText(item != null ? item.title : null);

        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE lets the title take the row's space when there is no description.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        // Only the current row reads playerState, so at most one row shows a marker. For example,
        // current index 2 with Paused puts the paused marker on row 2 alone.
        AudioService.State playerState = playlist != null && playlist.isCurrentIndex(position)
                ? playlist.playerState : null;
        if (playerState == AudioService.State.Playing) {
            holder.state.setText(R.string.audio_row_playing_marker);
            // The spoken description comes from its own string, separate from the shown marker
            // text.
            holder.state.setContentDescription(holder.itemView.getContext().getString(R.string.audio_row_playing));
            holder.state.setVisibility(View.VISIBLE);
        } else if (playerState == AudioService.State.Paused) {
            holder.state.setText(R.string.audio_row_paused_marker);
            holder.state.setContentDescription(holder.itemView.getContext().getString(R.string.audio_row_paused));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setText(null);
            holder.state.setContentDescription(null);
            // INVISIBLE rather than GONE keeps the marker's room, so rows line up whether or not
            // they hold the current track.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}
