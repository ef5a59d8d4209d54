/*
 * Feeds a RecyclerView from a Playlist. The item count and each row's title and description come
 * from the current playlist, and each row view is inflated from the layout id passed in. Each
 * RowHolder registers itself on its row for taps and context-menu creation, and forwards both to
 * the two listeners given to the constructor, along with the row's current adapter position.
 * setPlaylist swaps the data and rebinds every row. While the playlist is null, the list shows no
 * rows.
 */
package com.valredex.musicaoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as one row per track (title and description) in the given row layout. A tap
 * on a row reports its position; a long press opens the context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int adapterIndex);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row. It must contain views with the ids row_title and
     * row_description, which RowHolder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Makes the RecyclerView ask getItemCount again and rebind all visible rows; without it
        // the rows of the old playlist would stay on screen.
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        // Returns null when no playlist is set; otherwise the index is passed straight to the
        // playlist.
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the row layout's own layout params are applied.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time rather than stored at bind time, because holders
            // are reused for other rows. It can be NO_POSITION (-1) while the data is being
            // changed.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
