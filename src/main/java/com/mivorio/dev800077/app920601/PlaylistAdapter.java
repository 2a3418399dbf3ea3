package com.mivorio.dev800077.app920601;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description and marks the current
 * track. A tap and a long-press (the track's context menu) go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface ContextMenuCreator {
        void populateTrackMenu(ContextMenu menu, int position);
    }

    public interface ItemClickListener {
        void onTrackClicked(int position);
    }

    private final Context context;
    private final ContextMenuCreator menuCreator;
    private final ItemClickListener clickListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ContextMenuCreator menuCreator, ItemClickListener clickListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.menuCreator = menuCreator;
        this.clickListener = clickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(
                LayoutInflater.from(context).inflate(rowLayout, parent, false)) { };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuCreator.populateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(item.title);
        ((TextView) holder.itemView.findViewById(R.id.row_description)).setText(item.description);
        holder.itemView.findViewById(R.id.row_current).setVisibility(
                playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
