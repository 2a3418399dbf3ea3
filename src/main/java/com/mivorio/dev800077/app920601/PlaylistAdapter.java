/*
 * Binds a Playlist to RecyclerView rows built from the given layout, which must contain row_title,
 * row_description and row_current views. Listeners are attached once per holder and read the
 * holder's adapter position when they fire, so recycled rows report their current position.
 * populateCacheMenu builds a track's context menu from its type and from its state in the player
 * and the cache service. The group id encodes the action and the item id the track's position.
 */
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
        // A null playlist empties the list. Redrawing every row also moves the current-track
        // marker.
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
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row's
                // position is unknown, and the listener receives it as is.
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
        // Not null-checked. Binding happens only for positions below getItemCount, which is 0
        // while there is no playlist.
        AudioItem item = playlist.getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(item.title);
        ((TextView) holder.itemView.findViewById(R.id.row_description)).setText(item.description);
        // INVISIBLE keeps the marker's space, so titles stay aligned whether or not a row is
        // current.
        holder.itemView.findViewById(R.id.row_current).setVisibility(
                playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Adds the player and cache actions that the screens' onContextItemSelected take for the track
     * (groups 11 to 19).
     */
    static void populateCacheMenu(ContextMenu menu, int position, Playlist playlist, AudioService player,
            AudioCacheService cache) {
        AudioItem item = playlist.getItem(position);
        // Without a cache service, cacheState is null, so no cancel entry is offered.
        CacheItem.CacheState cacheState = cache != null ? cache.getCacheItem(item.url).state : null;
        boolean cached = cache != null && cache.isInCache(item.url);
        // Download entries are offered only for downloadable, non-live tracks that are not yet
        // cached.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached) {
            // Each entry's item id is the position, so onContextItemSelected can find the track
            // from getItemId.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_add_to_cache);
        }
        if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play uses the same label for both kinds, but group 15 marks a live stream and group 14
        // any other track.
        menu.add(item.type.isLiveStream() ? 15 : 14, position, 0, R.string.audio_context_menu_play);
        // Pause and stop appear only when this playlist is the player's, this row is current, and
        // the player is prepared.
        if (player != null && playlist.isSameAs(player.getPlaylist()) && playlist.isCurrentIndex(position)
                && player.isPrepared()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (player != null && !item.type.isLiveStream()) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        // Delete is offered only for a track that is already in the cache.
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }
}
