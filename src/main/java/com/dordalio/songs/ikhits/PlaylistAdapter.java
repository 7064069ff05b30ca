/*
 * Binds each track of a Playlist to a row of a RecyclerView and highlights the current track with
 * a background colour, the selected state and a bold title. Row clicks and long-press context
 * menus go to the caller's listener and menu provider with the row's adapter position. A null
 * playlist shows no rows, and setPlaylist swaps the list and redraws every row.
 */
package com.dordalio.songs.ikhits;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface OnItemClickListener
    {
        void onItemClicked(int index);
    }

    public interface ContextMenuProvider
    {
        void onBuildContextMenu(ContextMenu menu, int index);
    }

    /**
     * Background colour of the current track's row.
     */
    private static final int CURRENT_ROW_COLOR = 0xFFBBDEFB;

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final ContextMenuProvider menuProvider;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           ContextMenuProvider menuProvider, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuProvider = menuProvider;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds all rows, which also moves the current-track highlight.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index)
    {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // An index out of range binds empty text rather than failing.
        holder.title.setText((item != null) ? item.title : "");
        holder.description.setText((item != null) ? item.description : "");
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        holder.itemView.setSelected(current);
        // Every row gets its colour set, with 0 clearing it, because a recycled row may still
        // carry the highlight of an earlier track.
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition can be RecyclerView.NO_POSITION, which is -1, while the adapter
            // is updating; getItem returns null for it.
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
        {
            // Gets the same position value as onClick; the provider fills the menu for that index.
            menuProvider.onBuildContextMenu(menu, getAdapterPosition());
        }
    }
}
